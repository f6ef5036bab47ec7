/*
 * Backs the preference contract with a private SharedPreferences file named after the app_name
 * string resource. get and set pick the typed call from the runtime type of the default or value,
 * covering strings, string sets, booleans, floats and ints; writes use commit, so they block until
 * stored.
 */
package com.alvolia.core.utility

import android.content.Context
import android.content.SharedPreferences
import com.alvolia.resources.R

class SharedPreferenceHelper(
        context: Context
) : IPreferenceHelper {

    private val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.app_name),
            Context.MODE_PRIVATE
    )

    /**
     * Other types, such as Long, return the default without reading, and so does a null default.
     */
    override suspend fun <T> get(key: String, default: T) =
            when (default) {
                is Set<*> -> sharedPreferences.getStringSet(key, default as Set<String>) as T
                is String -> sharedPreferences.getString(key, default) as T
                is Boolean -> sharedPreferences.getBoolean(key, default) as T
                is Float -> sharedPreferences.getFloat(key, default) as T
                is Int -> sharedPreferences.getInt(key, default) as T
                else -> default
            }

    override suspend fun <T> set(key: String, value: T): Boolean {
        if (key.isEmpty())
            return false

        sharedPreferences.edit()?.let {
            // An unsupported value type returns false before anything is written.
            when (value) {
                is String -> it.putString(key, value)
                is Boolean -> it.putBoolean(key, value)
                is Float -> it.putFloat(key, value)
                is Int -> it.putInt(key, value)
                is Set<*> -> it.putStringSet(key, value as Set<String>)
                else -> return false
            }

            return it.commit()
        }

        return false
    }

    override suspend fun remove(keys: Array<String>): Boolean {
        sharedPreferences.edit()?.let {
            // All keys go into one editor, so a single commit applies every removal together.
            keys.forEach { key -> it.remove(key) }
            return it.commit()
        }

        return false
    }


}
