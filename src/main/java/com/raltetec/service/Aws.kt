/*
 * Wraps sign-in with remembered credentials and two data loads behind suspend functions that
 * return a Boolean or a Result. login reuses the pool's current user and the saved email and
 * password, and stores the session on success. The loaders pass results through and drop any
 * failure detail.
 */
package com.raltetec.service

import android.content.Context

import com.amazonaws.internal.keyvaluestore.AWSKeyValueStore
import com.raltetec.util.CognitoProvider
import com.raltetec.utility.PreferenceHelper
import com.alvolia.core.extensions.exhaustive
import com.alvolia.core.result.Result
import com.alvolia.core.result.Result.Failure
import com.alvolia.core.result.Result.Success

import timber.log.Timber

@Suppress("BlockingMethodInNonBlockingContext")
class Aws(private val context: Context) {
    val preferenceHelper = PreferenceHelper(context)

    suspend fun login() : Boolean {
        val currentUser = CognitoProvider.getPool().currentUser

        Timber.d("login(), userId: ${currentUser.userId}")
        // With no current user id there is nothing to authenticate, so login returns false before
        // reading stored credentials.
        if(currentUser.userId == null) {
            return false
        }

        CognitoProvider.setUser(currentUser.userId)
        val rememberedUser = preferenceHelper.get(PreferenceHelper.PREF_REMB_EMAIL, "")
        // The password is read from an AWSKeyValueStore, not plain preferences; a missing password
        // or email becomes an empty string.
        val rememberedPsw = AWSKeyValueStore(context, PreferenceHelper.PREF_REMB_STORE, true).get(PreferenceHelper.PREF_REMB_PASS) ?: ""
        return when (val result = authenticate(currentUser, rememberedUser, rememberedPsw)) {
            is Success -> {
                // Only a successful authentication stores its session on CognitoProvider.
                CognitoProvider.setCurrSession(context, result.value)
                true
            }
            is Failure -> false
        }.exhaustive
    }

    /**
     * Loads the list of devices.
     */
    suspend fun initialize() : Result<List<String>, Unit> {
        val result = getDevices()
        return when (result) {
            is Success -> {
                Success(result.value)
            }
            is Failure -> Failure(null)
        }.exhaustive
    }

    /**
     * Loads the first shadow of the given thing, or an empty string if it has none.
     */
    suspend fun loadFirstShadow(thingId : String) : Result<String, Unit> {
        val result = getFirstShadow(thingId)
        return when (result) {
            is Success -> {
                // A null shadow becomes an empty string, so a success never carries null.
                Success(result.value ?: "")
            }
            is Failure -> Failure(null)
        }.exhaustive
    }
}
