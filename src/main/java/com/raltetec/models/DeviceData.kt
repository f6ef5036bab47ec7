/*
 * Maps a row of the user_devices DynamoDB table, keyed by thingId and indexed by username, to a
 * serializable object. Up to three device names sit in slots UD1 to UD3. Lookups go from slot key
 * or number to name, and from name back to key. version and accountStatus are not stored. They are
 * derived from gatewayVersion and status.
 */
package com.raltetec.models

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable
import java.io.Serializable

@DynamoDBTable(tableName = "user_devices")
class DeviceData : Serializable {
    @get:DynamoDBHashKey(attributeName = "thingId")
    var thingId: String? = null

    @get:DynamoDBIndexHashKey(attributeName = "username", globalSecondaryIndexName = "username-index")
    var username: String? = null

    @get:DynamoDBAttribute(attributeName = "status")
    var status: Int? = null

    @get:DynamoDBAttribute(attributeName = "device1")
    var deviceName1: String? = null
        set(value) {
            var v = value
            // An empty name is stored as null, so activeDeviceNum and the lookups treat that slot
            // as unused.
            if ("".contentEquals(value)) v = null
            field = v
        }

    @get:DynamoDBAttribute(attributeName = "device2")
    var deviceName2: String? = null
        set(value) {
            var v = value
            if ("".contentEquals(value)) v = null
            field = v
        }

    @get:DynamoDBAttribute(attributeName = "device3")
    var deviceName3: String? = null
        set(value) {
            var v = value
            if ("".contentEquals(value)) v = null
            field = v
        }

    @get:DynamoDBAttribute(attributeName = "wifiAp")
    var wifiAp: String? = null

    @get:DynamoDBAttribute(attributeName = "gatewayVersion")
    var gatewayVersion: String? = null

    @get:DynamoDBAttribute(attributeName = "snsArn")
    var snsArn: String? = null

    @DynamoDBIgnore
    var version: Version? = null
        get() = Version.parse(gatewayVersion)
        set(version) {
            field = version
            gatewayVersion = version?.toString()
        }

    fun getSpecificDeviceName(key: String): String? {
        when (key) {
            "UD1" -> {
                return deviceName1
            }
            "UD2" -> {
                return deviceName2
            }
            "UD3" -> {
                return deviceName3
            }
            else -> {
                return null
            }
        }
    }

    fun getSpecificDeviceName(index: Int): String? {
        // Index 2 becomes "UD2". Any index outside 1 to 3 gives null.
        return getSpecificDeviceName("UD$index")
    }

    fun getSpecificDeviceIndexKey(name: String): String? {
        // Slots are checked in order and the first match wins. If two slots share a name, the
        // lower key is returned.
        if (name == deviceName1) return "UD1"
        else if (name == deviceName2) return "UD2"
        else if (name == deviceName3) return "UD3"
        else return null
    }


    @DynamoDBIgnore
    var accountStatus: AccountStatus = AccountStatus.None
        get() = when (status) {
            0 -> AccountStatus.Disabled
            1 -> AccountStatus.Enabled
            else -> AccountStatus.None
        }
        set(value) {
            field = value
            status = when (value) {
                AccountStatus.Enabled -> 1
                AccountStatus.Disabled -> 0
                AccountStatus.None -> -1
            }
        }

    /**
     * Counts the non-null slots, so the result ranges from 0 to 3.
     */
    fun activeDeviceNum(): Int {
        var num = 0
        if (deviceName1 != null) {
            num++
        }
        if (deviceName2 != null) {
            num++
        }
        if (deviceName3 != null) {
            num++
        }
        return num
    }
    
    enum class AccountStatus {
        Disabled,
        Enabled,
        None
    }
}
