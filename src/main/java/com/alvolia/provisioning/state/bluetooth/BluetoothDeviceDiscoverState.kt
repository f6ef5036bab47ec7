/*
 * Scans for Bluetooth devices and succeeds as soon as the scan results hold any entry. Before
 * scanning, it checks permissions and enabled services, asks the view model for the first one
 * missing, and fails so the user can refresh. On timeout, the step fails, the provisioning type
 * switches to WIFI and the step is still reported done.
 */
package com.alvolia.provisioning.state.bluetooth

import com.raltetec.util.Constants
import com.alvolia.core.Event
import com.alvolia.provisioning.ProvisioningViewModelBase
import com.alvolia.provisioning.model.ProvisioningType
import com.alvolia.provisioning.state.base.ProvisioningState

import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.schedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class BluetoothDeviceDiscoverState(
    override val viewModel: ProvisioningViewModelBase
) : ProvisioningState(viewModel) {

    override fun initTimer(): TimerTask {
        // Runs once after BLUETOOTH_SCAN_TIMEOUT, unless success() or failure() has already
        // cancelled it.
        return Timer(false).schedule(Constants.BLUETOOTH_SCAN_TIMEOUT) {
            viewModel.bluetoothManager.stopScan()
            failure()
            viewModel.provisioningType.postValue(ProvisioningType.WIFI)
            // Reporting the step done after the switch to WIFI lets the flow move on even though
            // no device was found.
            CoroutineScope(Dispatchers.Main).launch {
                viewModel.onProvisioningStepDone.postValue(Event(this@BluetoothDeviceDiscoverState))
            }
        }
    }

    override fun start() {
        super.start()

        // The observer is registered only here, after super.start() has made the lifecycle
        // STARTED, and refresh() reuses it. LiveData.observe must be called on the main thread, so
        // start() must be too.
        viewModel.bluetoothManager.scanResults.observe( this ) {
            // An empty result list is ignored, so only a found device completes the step.
            if( it.isNotEmpty() ){
                success()
            }
        }

        discoverDevices()
    }

    override fun refresh() {
        super.refresh()
        discoverDevices()
    }

    override fun success() {
        super.success()
        // Scanning stops once a device is found.
        viewModel.bluetoothManager.stopScan()
    }

    override fun failure() {
        super.failure()
        // Refresh stays available so the user can retry after granting a permission or enabling a
        // service.
        _refreshAvailable.postValue(true)
    }

    private fun discoverDevices() {
        // Only the first missing condition is requested per attempt. For example, with location
        // permission missing and Bluetooth off, the first attempt requests the permission and the
        // next refresh asks to enable Bluetooth. Each failure() cancels the timer, and refresh()
        // then starts a new one.
        when {
            !viewModel.permissionUtil.hasLocationPermission() -> {
                viewModel.onRequestLocationPermission.postValue(Event(null))
                failure()
            }
            !viewModel.permissionUtil.hasBluetoothPermission() -> {
                viewModel.onRequestBluetoothPermission.postValue(Event(null))
                failure()
            }
            !viewModel.permissionUtil.isLocationEnabled() -> {
                viewModel.onRequestEnableLocation.postValue(Event(null))
                failure()
            }
            !viewModel.permissionUtil.isBluetoothEnabled() -> {
                viewModel.onRequestEnableBluetooth.postValue(Event(null))
                failure()
            }
            else -> {
                Timber.i("Starting bluetooth scan")
                // Refresh is hidden while the scan is running.
                _refreshAvailable.postValue(false)
                viewModel.bluetoothManager.startScan()
            }
        }
    }
}
