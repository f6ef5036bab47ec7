package com.raltetec.models.json

import com.google.gson.annotations.SerializedName

/**
 * Used to abstract the JSON user data
 * Hence, also contains the field names as defined in the JSON
 *[lastName] User's last name
 *[firstName] User's first name
 *[phoneNumber] User's phone number
 *[postalCode] User's postal code
 *[country] User's country
 *[province] User's province
 *[emailAddress] User's email address
 *[primaryNotificationEmailAddress] The main email address to send notifications to
 *[secondaryNotificationEmailAddress] Secondary email address to send notifications to
 *[serialNumber] Serial number of the boiler
 *[boilerModelId] The model of the boiler as shown by [BoilerModel.id] and as opposed to [BoilerModel.model]
 *[gatewayMacAddress] MAC address of the Gateway this user is currently paired to if applicable
 *[gatewayVersion] Software version of paired Gateway if applicable
 *[ud1Version] Software version of the boiler's UD1 if applicable
 *[ud2Version] Software version of the boiler's UD2 if applicable
 *[ud3Version] Software version of the boiler's UD3 if applicable
 *[username] User's account name
 * @constructor Creates a user object containing all the configuration data
 *
 */
data class UserData(
    @SerializedName("GJRAS1") val lastName: String,
    @SerializedName("GJRAS2") val firstName: String,
    @SerializedName("GJNTEC") val phoneNumber: String,
    @SerializedName("GJCAP") val postalCode: String,
    @SerializedName("GJCDNA") val country: String,
    @SerializedName("GJPROV") val province: String,
    @SerializedName("GJEMAI") val emailAddress: String,
    @SerializedName("GJENT1") val primaryNotificationEmailAddress: String,
    @SerializedName("GJENT2") val secondaryNotificationEmailAddress: String,
    @SerializedName("GJCMAT") val serialNumber: String,
    @SerializedName("GJTIDI") val boilerModelId: String,
    @SerializedName("GJMAAD") val gatewayMacAddress: String,
    @SerializedName("GJVGAT") val gatewayVersion: String,
    @SerializedName("GJVTH1") val ud1Version: String,
    @SerializedName("GJVTH2") val ud2Version: String,
    @SerializedName("GJVTH3") val ud3Version: String,
    @SerializedName("USERNAME") val username : String
)
