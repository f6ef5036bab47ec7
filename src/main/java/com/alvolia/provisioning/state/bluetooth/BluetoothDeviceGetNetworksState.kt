/*
 * Reads the Wi-Fi networks that a connected Bluetooth provisioning device reports and publishes
 * them to the view model's wifiDevices list. Both start and refresh run the read. The read first
 * checks the connected device's name and fails at once if it does not match. Otherwise it reads
 * one characteristic per configured UUID on an IO coroutine.
 */
package com.alvolia.provisioning.state.bluetooth

import android.net.wifi.WifiManager

import com.raltetec.R
import com.raltetec.util.Constants
import com.alvolia.model.provisioning.BluetoothResult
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

import timber.log.Timber

class BluetoothDeviceGetNetworksState(override val viewModel: ProvisioningViewModelBase) :
    ProvisioningState(viewModel) {

    /**
     * No timeout is used here: the task fires once after one millisecond and does nothing.
     */
    override fun initTimer(): TimerTask = Timer().schedule(1) {}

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

    /**
     * The connection check picks the message, so a missing or wrong device gets its own text
     * instead of the generic failure.
     */
    override fun failure() {
        super.failure()
        _refreshAvailable.postValue(true)
        if (!isSpecificDeviceConnected(viewModel.bluetoothDevice.value?.name)) {
            _description.postValue(R.string.provisioning_state_device_get_network_description_not_connected)
        } else {
            _description.postValue(R.string.provisioning_state_failed)
        }
    }

    /**
     * False for a null or blank name, so a missing device value counts as not connected.
     */
    private fun isSpecificDeviceConnected(deviceName: String?): Boolean = !deviceName.isNullOrBlank() && deviceName == Constants.BLUETOOTH_DEVICE_NAME

    private fun getDeviceWifiNetworks() {
        // Cleared first so a refresh never shows networks left from an earlier read.
        viewModel.wifiDevices.postValue(emptyList())
        if (!isSpecificDeviceConnected(viewModel.bluetoothDevice.value?.name)) {
            _description.postValue(R.string.provisioning_state_device_get_network_description_not_connected)
            failure()
            return
        }
        val devices = mutableListOf<WifiDevice>()
        CoroutineScope(Dispatchers.IO).launch {
            viewModel.bluetoothManager.apply {
                this.discoverServices()
                // Characteristics are read one after another in the constant's order. A null
                // result is only logged, and the loop goes on with the next UUID.
                Constants.BLUETOOTH_UUID_WIFI_NETWORKS.forEach { characteristicId ->
                    val result: BluetoothResult? = this.readCharacteristic(Constants.BLUETOOTH_UUID_SERVICE, characteristicId)
                    val bytes: ByteArray? = result?.data
                    if (result == null) {
                        Timber.w("Cannot read characteristic")
                    } else {
                        if (bytes != null && bytes.isNotEmpty()) {
                            // First byte is the signal level, followed by a zero-terminated network name
                            val signalLevel = bytes[0]
                            var networkName = ""
                            // Example: the bytes -60, 72, 111, 109, 101, 0 give signal level -60
                            // and the name "Home". Each byte becomes one char, and without a
                            // terminator the name runs to the end of the array.
                            for (index in 1 until bytes.size) {
                                if (bytes[index].toInt() == 0) break
                                networkName += bytes[index].toInt().toChar()
                            }
                            Timber.d("%s - Signal level: %s, network name: %s", characteristicId.toString(), signalLevel, networkName)
                            // Only negative readings are kept. calculateSignalLevel maps them onto
                            // levels 0 to 99.
                            if (signalLevel < 0) {
                                devices.add(
                                    WifiDevice(
                                        networkName,
                                        "",
                                        signalLevel = WifiManager.calculateSignalLevel(signalLevel.toInt(), 100)
                                    )
                                )
                                // A copy of the list is posted after each addition, so observers see
                                // it grow while the list itself is only changed on this thread.
                                delay(25)
                                viewModel.wifiDevices.postValue(devices.toList())
                            }
                            // Called once per non-empty characteristic, not once per pass. So
                            // success can repeat, or follow a failure from an earlier UUID.
                            success()
                        } else {
                            failure()
                        }
                    }
                }
            }
        }
    }
}
