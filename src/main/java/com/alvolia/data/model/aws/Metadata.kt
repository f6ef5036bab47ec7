/*
 * Gson model pairing desired and reported metadata, read from the JSON keys "desired" and
 * "reported".
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

data class Metadata(
    @SerializedName("desired")
    val desired: MetadataDesired,
    @SerializedName("reported")
    val reported: MetadataReported
)
