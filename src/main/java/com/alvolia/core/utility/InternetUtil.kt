/*
 * Keeps one connectivity callback registered only while this LiveData has active observers:
 * onActive posts the current state and registers it, and onInactive removes it. Values go out
 * through postValue, so the thread the callback runs on does not matter.
 */
package com.alvolia.core.utility

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.LiveData

/**
 * Whether the phone has an Internet connection, now ([isInternetAvailable]) and as it changes
 * (observed as LiveData while it has active observers).
 */
class InternetUtil(context: Context) : LiveData<Boolean>() {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = postValue(true)
        // Losing one network may leave another one active, so the state is read again instead of
        // posting false.
        override fun onLost(network: Network) = postValue(isInternetAvailable())
    }

    /**
     * A connection counts only when there is an active network that declares the Internet
     * capability; a missing network or missing capabilities gives false.
     */
    fun isInternetAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override fun onActive() {
        super.onActive()
        postValue(isInternetAvailable())
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
