/*
 * Reads the same thirteen JSON keys as MetadataDesired, but parses each into a separate type whose
 * name ends in X.
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

/**
 * Property names and annotation keys match MetadataDesired one for one; only the property types
 * differ.
 */
data class MetadataReported (
    @SerializedName("UD1")
    val uD1: UD1X,

    @SerializedName("UD1_C")
    val uD1C: UD1CX,

    @SerializedName("UD2")
    val uD2: UD2X,

    @SerializedName("UD2_C")
    val uD2C: UD2CX,

    @SerializedName("UD3")
    val uD3: UD3X,

    @SerializedName("UD3_C")
    val uD3C: UD3CX,

    @SerializedName("UDCMD")
    val uDCMD: UDCMDX,

    @SerializedName("UDD")
    val uDD: UDDX,

    @SerializedName("UDEVT")
    val uDEVT: UDEVTX,

    @SerializedName("UDL")
    val uDL: UDLX,

    @SerializedName("UDR")
    val uDR: UDRX,

    @SerializedName("UDVER")
    val uDVER: UDVERX,

    @SerializedName("UDW")
    val uDW: UDWX
)
