/*
 * Gson model wrapping a MetadataState under the JSON key "state".
 */
package com.alvolia.data.model.aws

import com.google.gson.annotations.SerializedName

data class AwsIotMetadata(
    @SerializedName("state")
    val state: MetadataState
)
