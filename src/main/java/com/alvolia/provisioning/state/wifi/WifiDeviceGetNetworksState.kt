/*
 * Fetches the Wi-Fi networks a provisioning device has scanned and publishes them to the view
 * model. Both start and refresh clear viewModel.wifiDevices and, only while the phone is joined to
 * one fixed SSID, download scan_results.txt on an IO coroutine. Each parsed record is appended and
 * a fresh copy of the list is posted; success follows the parse, while a non-success HTTP code or
 * any exception calls failure, which offers refresh.
 */
package com.alvolia.provisioning.state.wifi

import android.net.wifi.WifiManager

import com.raltetec.R
import com.alvolia.data.model.Constants
import com.alvolia.provisioning.ProvisioningViewModelBase
import com.alvolia.provisioning.model.WifiDevice
import com.alvolia.provisioning.state.base.ProvisioningState

import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.schedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber

class WifiDeviceGetNetworksState(
    override val viewModel: ProvisioningViewModelBase
) : ProvisioningState(viewModel) {

    /**
     * The returned task runs an empty body after one millisecond on a non-daemon Timer, so this
     * state sets no timeout of its own.
     */
    override fun initTimer(): TimerTask {
        val timer = Timer(false)
        return timer.schedule(1) {}
    }

    override fun start() {
        super.start()
        getDeviceWifiNetworks()
    }

    override fun success() {
        super.success()
    }

    override fun refresh() {
        super.refresh()
        getDeviceWifiNetworks()
    }

    override fun failure() {
        super.failure()

        _refreshAvailable.postValue(true)

        // WifiManager reports the SSID wrapped in double quotes, hence the quotes inside the
        // literal.
        if (viewModel.wifiManager.connectionInfo.ssid != "\"JOTTO_CONFIG_AP\"") {
            _description.postValue(R.string.provisioning_state_device_get_network_description_not_connected)
        } else {
            _description.postValue(R.string.provisioning_state_failed)
        }
    }

    private fun getDeviceWifiNetworks() {
        // Clears earlier results before any check, so a failed or repeated attempt never shows
        // stale networks.
        viewModel.wifiDevices.postValue(listOf())

        if (viewModel.wifiManager.connectionInfo.ssid != "\"JOTTO_CONFIG_AP\"") {
            _description.postValue(R.string.provisioning_state_device_get_network_description_not_connected)
            failure()
            return
        }

        val devices = mutableListOf<WifiDevice>()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val client = OkHttpClient()
                val request = Request
                    .Builder()
                    .url(Constants.RALTETEC_PROVISIONING_BASE_URL + "scan_results.txt")
                    .build()
                val response = client.newCall(request).execute()
                response.use {
                    if (response.isSuccessful) {
                        val body = response.body?.string()
                        body?.let {
                            // Example: "|x;Home;6;WPA2;-60|" yields one record; field 0 is
                            // ignored, 1 is the SSID, 2 an integer, 3 the security type, 4 an RSSI
                            // scaled to 0..99 by calculateSignalLevel.
                            val records = body.split('|').filter { record -> record.isNotBlank() }
                            for (record in records) {
                                val fields = record.split(";")
                                devices.add(
                                    WifiDevice(
                                        fields[1],
                                        "",
                                        fields[2].toInt(),
                                        WifiDevice.SecurityType.parse(fields[3]),
                                        WifiManager.calculateSignalLevel(fields[4].toInt(), 100)
                                    )
                                )
                                // provide some time to pass between each item
                                delay(25)
                                // A copy of the list is republished after every record so the UI
                                // fills in one network at a time.
                                viewModel.wifiDevices.postValue(devices.toList())
                            }
                        }
                    } else {
                        // return@launch skips success, and response.use still closes the response.
                        failure()
                        return@launch
                    }
                    // Also reached when the body is null, so an empty result counts as success.
                    success()
                }

            } catch (e: Exception) {
                // Short records or non-numeric fields throw here, and networks posted before the
                // bad record stay visible.
                Timber.e(e)
                failure()
            }
        }
    }
}
