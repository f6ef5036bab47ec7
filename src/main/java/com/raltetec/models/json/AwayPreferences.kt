package com.raltetec.models.json

import com.google.gson.annotations.SerializedName

/**
 * Used to get and set various options relating to the away notification feature
 * @param [deviceIndex] Index of the device these preferences refer to
 * @param [distanceInMeters] Distance the user needs to be from the beacon in real world terms before the away notification is triggered
 * @param [retryCounter] The number of retries left before the away notification is triggered on the next beacon reading
 */
data class AwayPreferences(
    var deviceIndex: Int,
    @SerializedName("distance")
    var distanceInMeters: Float,
    var retryCounter: Int)
