/*
 * Defines a suspending key-value store contract with shared key names; getUniqueId uses get and
 * set to create a random UUID once and return the saved one afterwards.
 */
package com.alvolia.core.utility

import java.util.UUID

interface IPreferenceHelper {

    companion object {

        const val PREF_USERNAME = "PREF_USERNAME"
        const val PREF_REMB_EMAIL = "PREF_REMB_EMAIL"
        const val PREF_REMB_PASS = "PREF_REMB_PASS"
        const val PREF_REMB_ME = "PREF_REMB_ME"

        private const val PREF_UNIQUE_UUID = "PREF_UNIQUE_UUID"
    }

    suspend fun <T> get(key: String, defaultValue: T): T

    suspend fun <T> set(key: String, value: T): Boolean

    suspend fun remove(keys: Array<String>): Boolean


    // Returns the stored id, or generates and stores a new one if none exists yet
    suspend fun getUniqueId(): UUID {
        // An empty-string default marks a missing id, and a stored value must parse as a UUID.
        val uuid = get(PREF_UNIQUE_UUID, "")

        if (uuid != "")
            return UUID.fromString(uuid)

        val newUUID = UUID.randomUUID()
        set(PREF_UNIQUE_UUID, newUUID.toString())
        return newUUID
    }

}
