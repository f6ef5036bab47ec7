package com.raltetec.models.json

import com.google.gson.annotations.SerializedName

/**
 * Used to keep the association between a [city] and a [province]
 */
data class City(
    @SerializedName("city") val city: String,
    @SerializedName("province") val province: String
) {
    /**
     * Renders the city and then the province in parentheses, e.g. "Turin (TO)".
     */
    override fun toString(): String {
        return "$city ($province)"
    }
}
