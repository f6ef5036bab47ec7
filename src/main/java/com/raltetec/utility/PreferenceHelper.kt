/*
 * Wraps the app's private SharedPreferences file, named after the app, with typed get and set
 * operators and key removal. Per-thing away settings are kept as one JSON object under PREF_AWAY.
 * The away methods read that string through get, parse it with Gson into a map keyed by thing id,
 * and write the whole map back through set. With a null context there is no file, so every read
 * returns its default and every write or removal returns false.
 */
package com.raltetec.utility

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltetec.R
import com.raltetec.models.json.AwayPreferences

class PreferenceHelper(context: Context?) {

    private val sharedPreferences: SharedPreferences? =
        context?.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)

    /**
     * The type of defValue picks the getter. Any other type, null included, always yields
     * defValue. A key stored with a different type makes SharedPreferences throw
     * ClassCastException.
     */
    operator fun <T> get(key: String, defValue: T): T {
        if (sharedPreferences == null) {
            return defValue
        }
        var value: T
        when (defValue) {
            is Set<*> -> {
                value = sharedPreferences.getStringSet(key, defValue as Set<String>) as T
            }
            is String -> {
                value = sharedPreferences.getString(key, defValue) as T
            }
            is Boolean -> {
                value = sharedPreferences.getBoolean(key, defValue) as T
            }
            is Float -> {
                value = sharedPreferences.getFloat(key, defValue) as T
            }
            is Int -> {
                value = sharedPreferences.getInt(key, defValue) as T
            }
            is Long -> {
                value = sharedPreferences.getLong(key, defValue) as T
            }
            else -> value = defValue
        }
        return value
    }

    operator fun <T> set(key: String, value: T): Boolean {
        // An empty key, or a value of an unsupported type (null included), writes nothing and
        // returns false.
        if (key.isNotEmpty()) {
            if (sharedPreferences != null) {
                val editor = sharedPreferences.edit()
                if (editor != null) {
                    when (value) {
                        is Set<*> -> {
                            editor.putStringSet(key, value as Set<String>)
                        }
                        is String -> {
                            editor.putString(key, value)
                        }
                        is Boolean -> {
                            editor.putBoolean(key, value)
                        }
                        is Float -> {
                            editor.putFloat(key, value)
                        }
                        is Int -> {
                            editor.putInt(key, value)
                        }
                        is Long -> {
                            editor.putLong(key, value)
                        }
                        else -> return false
                    }
                    // commit writes synchronously and returns whether the change was stored.
                    return editor.commit()
                }
            }
        }
        return false
    }

    fun remove(key: String): Boolean {
        var toReturn = false
        if (sharedPreferences != null) {
            val editor = sharedPreferences.edit()
            editor?.apply {
                // Inside apply, remove resolves to the Editor's own remove rather than this
                // method, because the Editor is the innermost receiver.
                remove(key)?.apply {
                    toReturn = commit()
                }
            }
        }
        return toReturn
    }

    /**
     * Removes all keys in one edit and one commit; with no keys it still commits and returns that
     * result.
     */
    fun remove(vararg keys: String): Boolean {
        if (sharedPreferences != null) {
            val editor = sharedPreferences.edit()
            editor?.apply {
                keys.forEach {
                    remove(it)
                }
                return commit()
            }
        }
        return false
    }

    /**
     * A missing record or a null deviceIndex counts as -1, giving false; any other index, 0
     * included, means registered.
     */
    fun isCurrentDeviceRegisteredForAway(thingId: String): Boolean = (getCurrentAwayPreferences(thingId)?.deviceIndex?: -1) != -1


    fun getCurrentAwayPreferences(thingId: String): AwayPreferences?  {
        // An empty stored value means nothing was saved yet. It is seeded with {} so later parses
        // yield an empty map, and null is returned.
        if (get(PREF_AWAY, "") == "") {
            set(PREF_AWAY, "{}")
            return null
        }
        val typeToken = object : TypeToken<Map<String, AwayPreferences>>() {}.type
        val preferences: Map<String, AwayPreferences> = Gson().fromJson(get(PREF_AWAY, ""), typeToken)

        // Null when thingId has no entry.
        return preferences[thingId]
    }

    fun addOrUpdateAwayPreferences(thingId: String, newAwayPreferences: AwayPreferences?) {
        if (get(PREF_AWAY, "") == "") set(PREF_AWAY, "{}")
        // A null record leaves the store unchanged apart from the seeding above.
        newAwayPreferences?: return
        val typeToken = object : TypeToken<Map<String, AwayPreferences>>() {}.type
        // Nothing to update when nothing could be stored (no preferences file: an empty string).
        val preferences: MutableMap<String, AwayPreferences> = Gson().fromJson(get(PREF_AWAY, ""), typeToken) ?: return

        // Replaces any earlier record for the same thingId; the whole map is then serialized and
        // saved.
        preferences[thingId] = newAwayPreferences
        set(PREF_AWAY, Gson().toJson(preferences))
    }

    fun removeAwayPreference(thingId: String) {
        // Blank means nothing is stored, so there is nothing to remove. An absent thingId leaves
        // the map as it is, but the map is still written back.
        if (get(PREF_AWAY, "").isBlank()) return
        val typeToken = object : TypeToken<Map<String, AwayPreferences>>() {}.type
        val preferences: MutableMap<String, AwayPreferences> = Gson().fromJson(get(PREF_AWAY, ""), typeToken)
        preferences.remove(thingId)
        set(PREF_AWAY, Gson().toJson(preferences))
    }

    /**
     * Key names for get and set, except PREF_REMB_STORE; PREF_AWAY holds the JSON map used by the
     * away methods.
     */
    companion object {
        const val PREF_AWAY = "PREF_AWAY"
        const val PREF_USERNAME = "raltetec_user_name"
        const val PREF_REMB_EMAIL = "remember_me_user"
        const val PREF_REMB_PASS = "remember_me_psw"
        /** Not a key: the encrypted store (AWSKeyValueStore) that holds PREF_REMB_PASS in place of this file. */
        const val PREF_REMB_STORE = "Raltetec.remember"
        const val PREF_GCM_TOKEN = "GCM_TOKEN"
        const val PREF_GO_TO_BACKGROUND_TIME = "gotoBackgroundTime"
        const val WORKER_COUNT = "WORKER_COUNT"
        const val PREF_LAST_DEVICE = "last_device"
        const val PREF_LAST_DEVICE_KEY = "last_device_key"
        const val PREF_FOREGROUND_ENABLED = "PREF_FOREGROUND_ENABLED"
        const val PREF_SNS_ENDPOINT = "SNS_ENDPOINT_ARN"
        const val AWAY_WELCOME_FIRST_RUN = "AWAY_WELCOME_FIRST_RUN"
    }
}
