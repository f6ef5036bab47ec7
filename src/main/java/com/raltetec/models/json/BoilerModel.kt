package com.raltetec.models.json

import com.google.gson.annotations.SerializedName

/**
 * Used to match a [model] of a boiler and its categorized [id]
 * @property id must be an [Int] between 0 and 65535
 */
data class BoilerModel(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val model: String
) {
    init {
        // Ids must fit in an unsigned 16-bit value; construction throws IllegalArgumentException
        // otherwise.
        require(id in 0..0xFFFF) { this::id.toString() + " must be between 0 and 65535" }
    }
}
