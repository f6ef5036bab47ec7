/*
 * Connects to the Bluetooth device selected in the view model. The step finishes only when the
 * manager reports an MTU change, not when the connection is made. A timer fails the step and
 * disconnects if that takes too long.
 */
package com.alvolia.provisioning.state.bluetooth

import com.raltetec.RaltetecApplication
import com.raltetec.util.Constants
import com.alvolia.provisioning.ProvisioningViewModelBase
import com.alvolia.provisioning.state.base.ProvisioningState

import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.schedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class BluetoothDeviceConnectState(
    override val viewModel: ProvisioningViewModelBase
) : ProvisioningState(viewModel)  {

    override fun initTimer(): TimerTask {
        // Timer(false) runs the task once on a non-daemon thread after BLUETOOTH_CONNECT_TIMEOUT.
        // The failure() it calls cancels this task through the base class.
        return Timer(false).schedule(Constants.BLUETOOTH_CONNECT_TIMEOUT) {
            failure()
            Timber.d("Cannot connect to device: timeout")
        }
    }

    override fun start() {
        super.start()
        connectToDevice()
    }

    override fun refresh() {
        super.refresh()
        connectToDevice()
    }

    override fun success() {
        super.success()
    }

    override fun failure() {
        super.failure()
        // A failed connect offers no refresh, unlike the discovery step.
        _refreshAvailable.postValue(false)
        // Drops the connection whether failure came from the timeout or from a missing device.
        viewModel.bluetoothManager.disconnect()
    }

    private fun connectToDevice() {
        // The work runs on an IO dispatcher thread, so success() and failure() can be called off
        // the main thread. The base class's postValue calls allow this.
        CoroutineScope(Dispatchers.IO).launch {
            viewModel.bluetoothDevice.value?.let { btDevice ->
                // Connecting alone does not finish the step. success() waits for the MTU change
                // callback, set before connect asks for the MTU.
                viewModel.bluetoothManager.mtuChanged = {
                    success()
                }
                val isConnected = viewModel.bluetoothManager.connect(btDevice, RaltetecApplication.getContext()!!, true)

                if (isConnected) {
                    Timber.d("connected to device")
                } else
                {
                    Timber.d("could not connect to device")
                    // The step is not failed here; the timeout calls failure() later. Clearing the
                    // callback stops a later MTU change from marking success.
                    viewModel.bluetoothManager.mtuChanged = null
                }
            } ?: failure()
        }
    }
}
