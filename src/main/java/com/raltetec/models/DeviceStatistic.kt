/*
 * Maps one reading in the user_device_data DynamoDB table, keyed by id, with secondary indexes on
 * username, deviceCode and thingId. The thingANDtime index pairs thingId with time as its range
 * key, so one thing's readings can be queried in time order. Temperatures are held as strings.
 * Humidity and LED status are integers that default to 0.
 */
package com.raltetec.models

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexRangeKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable

@DynamoDBTable(tableName = "user_device_data")
class DeviceStatistic {
    @get:DynamoDBIndexHashKey(attributeName = "username", globalSecondaryIndexName = "username-index")
    var username: String? = null

    @get:DynamoDBIndexHashKey(attributeName = "deviceCode", globalSecondaryIndexName = "devicecode-index")
    var deviceCode: String? = null

    @get:DynamoDBIndexHashKey(attributeName = "thingId", globalSecondaryIndexName = "thingANDtime")
    var thingId: String? = null

    @get:DynamoDBIndexRangeKey(attributeName = "time", globalSecondaryIndexName = "thingANDtime")
    var time: Long = 0
    @get:DynamoDBAttribute(attributeName = "internalHumidity")
    var internalHumidity = 0
    @get:DynamoDBAttribute(attributeName = "ledStatus")
    var ledStatus = 0

    @get:DynamoDBHashKey(attributeName = "id")
    var id: String? = null

    @get:DynamoDBAttribute(attributeName = "tempAmbient")
    var tempAmbient: String? = null

    @get:DynamoDBAttribute(attributeName = "tempExt")
    var tempExt: String? = null

    @get:DynamoDBAttribute(attributeName = "tempSet")
    var tempSet: String? = null
}
