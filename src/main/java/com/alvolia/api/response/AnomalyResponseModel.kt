package com.alvolia.api.response

import com.google.gson.annotations.SerializedName
import com.raltetec.models.json.Anomaly

/**
 * Container JSON class to get a list of Anomalies from the API
 */
data class AnomalyResponseModel(
    @SerializedName("fileVersion")
    val fileVersion: Int,
    @SerializedName("anomalies")
    val anomalies: List<Anomaly>
)
