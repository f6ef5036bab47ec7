/*
 * Holds twenty-one string fields describing a registration: serial number and check, three thing
 * versions plus gateway version, owner contacts and emails, MAC address, regional codes, boiler
 * model and coordinates.
 */
package com.raltetec.service

/**
 * As a data class, equality and copy cover every field, and latitude and longitude stay strings
 * with no parsing.
 */
data class RegistrationData(
    val serialNumber: String,
    val serialCheck: String,
    val thingName: String,
    val gatewayVersion: String,
    val firstThingVersion: String,
    val secondThingVersion: String,
    val thirdThingVersion: String,
    val mobilePhone: String,
    val firstName: String,
    val lastName: String,
    val macAddress: String,
    val countryCode: String,
    val provinceCode: String,
    val postalCode: String,
    val primaryNotificationEmailAddress: String,
    val secondaryNotificationEmailAddress: String,
    val emailAddress: String,
    val boilerModel: String,
    val boilerModelId: String,
    val latitude: String,
    val longitude: String
)
