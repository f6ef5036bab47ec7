package com.alvolia.core.extensions

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Makes a `when` used as a statement exhaustive. */
val <T> T.exhaustive: T
    get() = this

/** Posts a new value, so it may be used from any thread. */
operator fun <T> MutableLiveData<T>.plusAssign(value: T) = postValue(value)

/** "#RGB" or "RGB" as "#RRGGBB"; longer forms get their "#" and are kept. */
fun String.shortHexToFullHexColor(): String {
    val hex = removePrefix("#")
    return "#" + if (hex.length == 3) hex.map { "$it$it" }.joinToString("") else hex
}

/** The next location fix of [provider]; cancel the coroutine to stop waiting. */
@SuppressLint("MissingPermission")
suspend fun getCurrentLocation(locationManager: LocationManager, provider: String): Location? =
    suspendCancellableCoroutine { continuation ->
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                locationManager.removeUpdates(this)
                if (continuation.isActive) continuation.resume(location)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }
        locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        continuation.invokeOnCancellation { locationManager.removeUpdates(listener) }
    }
