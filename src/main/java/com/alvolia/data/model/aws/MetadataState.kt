/*
 * Wraps a Metadata object with integer timestamp and version values, each read by Gson from its
 * same-named key.
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

data class MetadataState (
    @SerializedName("metadata")
    val metadata: Metadata,

    @SerializedName("timestamp")
    val timestamp: Int,

    @SerializedName("version")
    val version: Int
)
