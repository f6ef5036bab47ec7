/*
 * Obtains the device location for a provisioning step. It checks location permission and whether
 * location is enabled, then asks the GPS provider first and falls back to the network provider.
 * When a fix arrives, it posts the location to the view model and reports success. The task from
 * initTimer fires once after 30000 ms, marks failure and posts the failed description. Each
 * failure also makes refresh available, and refresh runs the lookup again.
 */
package com.alvolia.provisioning.state

import android.location.Location
import android.location.LocationManager
import com.raltetec.R
import com.alvolia.core.Event
import com.alvolia.core.extensions.getCurrentLocation
import com.alvolia.provisioning.ProvisioningViewModelBase
import com.alvolia.provisioning.state.base.ProvisioningState
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.schedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

class RetrieveLocationState(override val viewModel: ProvisioningViewModelBase) : ProvisioningState(viewModel) {

    private companion object {
        val TIMEOUT_GET_LOCATION = TimeUnit.SECONDS.toMillis(30)
    }

    override fun initTimer(): TimerTask {
        return Timer(false).schedule(TIMEOUT_GET_LOCATION) {
            failure()
            _description.postValue(R.string.provisioning_state_failed)
        }
    }

    override fun start() {
        super.start()
        retrieveLocation()
    }

    override fun success() {
        super.success()
    }

    override fun refresh() {
        super.refresh()
        retrieveLocation()
    }

    override fun failure() {
        super.failure()
        _refreshAvailable.postValue(true)
    }

    private fun retrieveLocation() {
        // A missing permission or disabled location posts a request event and fails at once
        // without starting the lookup, so a later refresh retries the lookup.
        if (!viewModel.permissionUtil.hasLocationPermission()) {
            viewModel.onRequestLocationPermission.postValue(Event(null))
            failure()
            return
        }

        if (!viewModel.permissionUtil.isLocationEnabled()) {
            viewModel.onRequestEnableLocation.postValue(Event(null))
            failure()
            return
        }

        var location: Location? = null
        // The lookup runs on the IO dispatcher, which is why every result is published with
        // postValue rather than setValue.
        CoroutineScope(Dispatchers.IO).launch {
            // GPS gets half the timeout, 15000 ms. On expiry withTimeoutOrNull yields null, and
            // the network fallback runs.
            location = withTimeoutOrNull(TIMEOUT_GET_LOCATION / 2) {
                getCurrentLocation(viewModel.locationManager, LocationManager.GPS_PROVIDER)
            }
            if (location != null) {
                viewModel.location.postValue(location)
                success()
                return@launch
            }

            // Fall back to the network provider when GPS yields no fix
            Timber.w("Could not get location with GPS")
            // The network provider gets the full 30000 ms.
            location = withTimeoutOrNull(TIMEOUT_GET_LOCATION) {
                getCurrentLocation(viewModel.locationManager, LocationManager.NETWORK_PROVIDER)
            }

            // Null here means neither provider gave a fix within its time limit.
            if (location == null) {
                Timber.w("Could not get location with NETWORK")
                failure()
                _description.postValue(R.string.provisioning_state_failed)
            } else {
                viewModel.location.postValue(location)
                success()
            }
        }
    }
}
