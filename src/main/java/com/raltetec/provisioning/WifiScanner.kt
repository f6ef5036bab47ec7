/*
 * Starts a Wi-Fi scan and signals through scanResults that the scan finished. startScan registers
 * the receiver for SCAN_RESULTS_AVAILABLE_ACTION and then asks WifiManager to scan. stopScan only
 * unregisters the receiver, so each call to it must follow a startScan.
 */
package com.raltetec.provisioning

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class WifiScanner(private val context: Context) : IDeviceScanner<ScanResult> {

    /**
     * The system services come from applicationContext, while the receiver is registered on the
     * given context.
     */
    private val wifiManager: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager: ConnectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val intentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) TODO("VERSION.SDK_INT < M")
            // The extra is false when the scan produced no new results; in that case nothing is
            // posted and observers see no change.
            val success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            // Scan results are not read; a completed scan publishes an empty list
            if (success) {
                _scanResults.postValue(emptyList())
            }
        }
    }
    private val _scanResults = MutableLiveData<List<ScanResult>>()
    override val scanResults: LiveData<List<ScanResult>> = _scanResults

    override fun startScan() {
        context.registerReceiver(scanReceiver, intentFilter)
        wifiManager.startScan()
    }

    override fun stopScan() {
        // Unlike BluetoothScanner, nothing catches the exception thrown when the receiver is not
        // registered.
        context.unregisterReceiver(scanReceiver)
    }
}
