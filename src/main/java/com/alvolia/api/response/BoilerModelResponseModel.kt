package com.alvolia.api.response

import com.google.gson.annotations.SerializedName
import com.raltetec.models.json.BoilerModel

/**
 * Container JSON class to get a list of BoilerModels from the API
 */
data class BoilerModelResponseModel(
    @SerializedName("fileVersion")
    val fileVersion: Int,
    @SerializedName("models")
    val boilers: List<BoilerModel>
)
