/*
 * Gson maps a response's "msgtext" and "records" JSON keys onto message and userData.
 */
package com.raltetec.service

import com.google.gson.annotations.SerializedName
import com.raltetec.models.json.UserData

data class UserDataDownloadModel(
    @SerializedName("msgtext")
    val message: String,
    @SerializedName("records")
    val userData: UserData
)
