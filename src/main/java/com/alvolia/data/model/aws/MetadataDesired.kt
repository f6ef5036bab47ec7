/*
 * Holds the thirteen entries of a JSON object, one property per key, with Gson parsing each entry
 * into its own type.
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

/**
 * Gson binds each property to the key in its annotation, so renaming a Kotlin property leaves the
 * JSON keys unchanged.
 */
data class MetadataDesired (
    @SerializedName("UD1")
    val uD1: UD1,

    @SerializedName("UD1_C")
    val uD1C: UD1C,

    @SerializedName("UD2")
    val uD2: UD2,

    @SerializedName("UD2_C")
    val uD2C: UD2C,

    @SerializedName("UD3")
    val uD3: UD3,

    @SerializedName("UD3_C")
    val uD3C: UD3C,

    @SerializedName("UDCMD")
    val uDCMD: UDCMD,

    @SerializedName("UDD")
    val uDD: UDD,

    @SerializedName("UDEVT")
    val uDEVT: UDEVT,

    @SerializedName("UDL")
    val uDL: UDL,

    @SerializedName("UDR")
    val uDR: UDR,

    @SerializedName("UDVER")
    val uDVER: UDVER,

    @SerializedName("UDW")
    val uDW: UDW
)
