package com.raltetec.service

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.raltetec.models.DeviceData
import com.raltetec.util.CognitoProvider
import com.alvolia.core.result.Result
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

/**
 * Suspends until the first GPS fix, or returns null if GPS is disabled meanwhile. Updates are
 * removed after the first callback, since resuming the continuation twice throws
 * IllegalStateException. With GPS on and no fix it stays suspended.
 */
suspend fun getLocationOld(context: Context): Location? {
    return suspendCoroutine { cont ->
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                cont.resume(location);
                locationManager?.removeUpdates(this);
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {
                cont.resume(null)
                locationManager.removeUpdates(this)
            }
        }

        // Needs location permission, or this throws SecurityException. Callbacks run on the main
        // looper whatever thread the caller uses; 10 ms and 10 m are the minimum time and distance
        // between updates.
        locationManager?.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            10,
            10f,
            locationListener,
            Looper.getMainLooper()
        )
    }
}
/**
 * Resolves to the raw shadow string; error detail is dropped, so Failure always carries null.
 */
suspend fun getFirstShadow(thingId: String): Result<String, Unit> {
    return suspendCoroutine { cont ->
        CognitoProvider.getShadow(thingId, object : CognitoProvider.ShadowUpdateCallback {
            override fun message(shadowString: String) {
                cont.resume(Result.Success(shadowString))
            }

            override fun failure(error: String?) {
                Timber.e("loadFirstShadow() - failure()")
                cont.resume(Result.Failure(null))
            }
        })
    }
}

/**
 * A null result counts as empty and yields Failure. Entries with a null thingId are dropped, so
 * Success can still hold an empty list.
 */
suspend fun getDevices(): Result<List<String>, String> {
    return suspendCoroutine { cont ->

        CognitoProvider.getDeviceData(object : CognitoProvider.Callback {
            override fun success(result: Any?) {
                val devices =
                    if (result != null) result as List<DeviceData> else emptyList()

                if (devices.isNotEmpty()) {
                    cont.resume(Result.Success(devices.mapNotNull { it.thingId }))
                } else {
                    cont.resume(Result.Failure("There are no devices in this account"))
                }
            }

            override fun failure(error: String?) {
                Timber.e("getDeviceData() - failure()")
                cont.resume(Result.Failure("Error"))
            }
        })
    }
}

/**
 * Default empty credentials suit a cached session. If the SDK asks for credentials and either one
 * is empty, the task is not continued and no result is delivered.
 */
suspend fun authenticate(
    user: CognitoUser,
    email: String = "",
    password: String = "",
): Result<CognitoUserSession, String> {
    return suspendCoroutine { cont ->
        user.getSessionInBackground(object : AuthenticationHandler {
            override fun onSuccess(userSession: CognitoUserSession, newDevice: CognitoDevice?) {
                Timber.i("Auth success -> ${user.userId}")

                cont.resume(Result.Success(userSession))
            }

            override fun getAuthenticationDetails(
                authenticationContinuation: AuthenticationContinuation?,
                userId: String?
            ) {
                Timber.i("Provide credentials to login")

                if ((email.isEmpty() || password.isEmpty())) {
                    return
                }

                val authenticationDetails =
                    AuthenticationDetails(email, password, null)

                // Pass the user sign-in credentials to the continuation
                authenticationContinuation?.setAuthenticationDetails(authenticationDetails)

                // Allow the sign-in to continue
                authenticationContinuation?.continueTask()
            }

            // Accounts that require MFA always resolve to Failure; the continuation is left
            // unanswered.
            override fun getMFACode(multiFactorAuthenticationContinuation: MultiFactorAuthenticationContinuation?) {
                val error = "Not yet implemented"
                Timber.w("getMFACode - $error")
                cont.resume(Result.Failure(error))
            }

            override fun authenticationChallenge(continuation: ChallengeContinuation?) {
                val error = "Not yet implemented"
                Timber.w("authenticationChallenge - $error")
                cont.resume(Result.Failure(error))
            }

            override fun onFailure(exception: Exception?) {
                Timber.e(exception, "Auth failure")
                // A missing exception or message gives Failure with an empty string.
                cont.resume(Result.Failure(exception?.message ?: ""))
            }
        })
    }
}
