/*
 * Gson model for a desired-state object: each property maps to the upper-case JSON key in its
 * annotation, all as strings except UDEVT, which is read as an Int. Renaming a Kotlin property
 * leaves its JSON key unchanged.
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

data class Desired(
    @SerializedName("UD1")
    val uD1: String,
    @SerializedName("UD1_C")
    val uD1C: String,
    @SerializedName("UD2")
    val uD2: String,
    @SerializedName("UD2_C")
    val uD2C: String,
    @SerializedName("UD3")
    val uD3: String,
    @SerializedName("UD3_C")
    val uD3C: String,
    @SerializedName("UDCMD")
    val uDCMD: String,
    @SerializedName("UDD")
    val uDD: String,
    @SerializedName("UDEVT")
    val uDEVT: Int,
    @SerializedName("UDL")
    val uDL: String,
    @SerializedName("UDR")
    val uDR: String,
    @SerializedName("UDVER")
    val uDVER: String,
    @SerializedName("UDW")
    val uDW: String
)
