/*
 * Discovers nearby Bluetooth Classic devices whose name contains DEVICE_NAME and publishes the
 * growing list through scanResults. startScan registers the receiver before it starts adapter
 * discovery, and stopScan cancels discovery before it unregisters. When the device has no
 * Bluetooth adapter, both calls only register or unregister the receiver.
 */
package com.raltetec.provisioning

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import timber.log.Timber

class BluetoothScanner(private val context: Context) : IDeviceScanner<BluetoothDevice> {

    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val intentFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return
                    Timber.d(device.name)
                    // Devices are matched by MAC address, so a device that is reported again is
                    // not added a second time.
                    val existed = scanResultsTemp.find { it.address == device.address }
                    // Devices with a null name never match, and the name match is case-sensitive.
                    if (existed == null && device.name != null && device.name.contains(
                            DEVICE_NAME
                        )
                    ) {
                        scanResultsTemp.add(device)
                        // The whole accumulated list is posted, not just the new device.
                        _scanResults.postValue(scanResultsTemp)
                        return
                    }
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> {

                    Timber.d("connected")
                }
            }
        }
    }

    /**
     * Nothing clears this list, so devices found in earlier scans stay in the results of later
     * scans.
     */
    private val scanResultsTemp = mutableListOf<BluetoothDevice>()
    private val _scanResults = MutableLiveData<List<BluetoothDevice>>()
    override val scanResults: LiveData<List<BluetoothDevice>> = _scanResults

    override fun startScan() {
        context.registerReceiver(scanReceiver, intentFilter)
        bluetoothAdapter?.startDiscovery()
    }

    override fun stopScan() {
        bluetoothAdapter?.cancelDiscovery()
        // unregisterReceiver throws when the receiver is not registered; catching it lets stopScan
        // be called without a prior startScan.
        try {
            context.unregisterReceiver(scanReceiver)
        } catch (e: Exception) {
            Timber.e(e, "Receiver already unregistered")
        }
    }

    companion object {
        private const val DEVICE_NAME = "J_CONFIG"
    }
}
