/*
 * Reads the device's MAC address and version over Bluetooth, then writes provisioning data to the
 * gateway and waits for it to confirm the save. Every read and write goes to characteristics of
 * BLUETOOTH_UUID_SERVICE, and the values sent come from the view model's LiveData. Results go back
 * as postValue calls on the view model's macAddress and version and on the inherited description
 * and refreshAvailable. getDataSuccess records whether the MAC read worked, so that refresh
 * resumes at the write phase. A timer task from initTimer fails the state if the exchange outlasts
 * its budget.
 */
package com.alvolia.provisioning.state.bluetooth

import android.annotation.SuppressLint
import com.raltetec.BuildConfig
import com.raltetec.R
import com.raltetec.models.Version
import com.raltetec.util.Constants.BLUETOOTH_UUID_BOILER_MODEL
import com.raltetec.util.Constants.BLUETOOTH_UUID_GEOLOC
import com.raltetec.util.Constants.BLUETOOTH_UUID_MAC_ADDRESS
import com.raltetec.util.Constants.BLUETOOTH_UUID_SAVE
import com.raltetec.util.Constants.BLUETOOTH_UUID_SERVICE
import com.raltetec.util.Constants.BLUETOOTH_UUID_THING_ID
import com.raltetec.util.Constants.BLUETOOTH_UUID_VERSION
import com.raltetec.util.Constants.BLUETOOTH_UUID_WIFI_PASSWORD
import com.raltetec.util.Constants.BLUETOOTH_UUID_WIFI_SSID
import com.raltetec.util.Constants.BLUETOOTH_WRITE_TIMEOUT
import com.alvolia.extensions.toByteArray
import com.alvolia.extensions.toText
import com.alvolia.provisioning.ProvisioningViewModel
import com.alvolia.provisioning.model.ProvisioningMode
import com.alvolia.provisioning.state.base.ProvisioningState
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class BluetoothExchangeDataState(
    override val viewModel: ProvisioningViewModel
) : ProvisioningState(viewModel) {
    /**
     * Set only after a non-blank MAC address is read, and never reset here, so every later refresh
     * skips the reads.
     */
    private var getDataSuccess = false
    private val nOfCharacteristics = 5

    /**
     * The timeout scales with the characteristic count. If BLUETOOTH_WRITE_TIMEOUT were 2000 ms,
     * the task would fire after 2000 × 5 = 10000 ms. Only the task is returned; the Timer object
     * is not kept.
     */
    override fun initTimer(): TimerTask {
        val timer = Timer()
        val delay = BLUETOOTH_WRITE_TIMEOUT * nOfCharacteristics
        val task = object : TimerTask() {
            override fun run() {
                // When the timer fires, this runs failure() and then posts the same refresh flag
                // and failure message again, from the timer's thread.
                failure()
                _refreshAvailable.postValue(true)
                _description.postValue(R.string.provisioning_state_failed)
            }
        }
        timer.schedule(task, delay)
        return task
    }

    /**
     * The base start runs first, and only then is the read coroutine launched.
     */
    override fun start() = super.start().also { getDataFromDevice() }

    override fun success() = super.success().also {}

    /**
     * Chooses the phase to retry. If no MAC address was read, both phases are retried. Otherwise
     * only the writes are resent.
     */
    override fun refresh() =
        super.refresh().also { if (!getDataSuccess) getDataFromDevice() else sendDataToDevice() }

    /**
     * Uses postValue because it is called from IO coroutines and from the timer thread, not from
     * the main thread.
     */
    override fun failure() = super.failure().also {
        _refreshAvailable.postValue(true)
        _description.postValue(R.string.provisioning_state_failed)
    }

    @SuppressLint("MissingPermission")
    private fun getDataFromDevice() {
        // Uses a new standalone IO scope, so nothing here cancels the coroutine when the state
        // ends.
        CoroutineScope(Dispatchers.IO).launch {
            val bluetoothManager = viewModel.bluetoothManager

            //Get MAC address
            val macAddressResult = bluetoothManager.readCharacteristic(
                BLUETOOTH_UUID_SERVICE,
                BLUETOOTH_UUID_MAC_ADDRESS
            )

            // A null result or null data skips the block without any failure. getDataSuccess stays
            // false, no writes start, and only the timer can end the state. A blank MAC address
            // fails at once.
            macAddressResult?.data?.apply {
                val macAddress = this.toText()

                if (macAddress.isBlank()) {
                    failure()
                    return@launch
                }

                viewModel.macAddress.postValue(macAddress)
                getDataSuccess = true
                // Launches its own coroutine, so the writes run at the same time as the version
                // read below, not after it.
                sendDataToDevice()
            }

            //Get version
            val versionResult = bluetoothManager.readCharacteristic(
                BLUETOOTH_UUID_SERVICE,
                BLUETOOTH_UUID_VERSION
            )

            // Same rule as the MAC read: a missing result is ignored and a blank one fails. A
            // failure here does not stop writes that have already started.
            versionResult?.data?.apply {
                val version = this.toText()

                if (version.isBlank()) {
                    failure()
                    return@launch
                }

                viewModel.version.postValue(Version.parse(version))
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun sendDataToDevice() {
        CoroutineScope(Dispatchers.IO).launch {
            val bluetoothManager = viewModel.bluetoothManager

            // Certificate, key, thing id, endpoint and boiler model are sent only when the mode is
            // NEW_GATEWAY.
            if (viewModel.provisioningMode.value == ProvisioningMode.NEW_GATEWAY) {
                //Set cert to be sent
                Timber.i("Writing certificate")
                val certificate = viewModel.certificate.value ?: ""
                // The certificate is split into 100-byte chunks. A 250-byte certificate gives
                // chunks of 100, 100 and 50 bytes, sent as frames tagged 50, 51 and 52. A null
                // certificate becomes empty, so no frames are written.
                val certBytes = certificate.toByteArray().toList().chunked(100)
                delay(500L)

                for (i in certBytes.indices) {
                    // Each frame is one tag byte, then the chunk, then a zero terminator. Frames
                    // share the THING_ID characteristic and are told apart by the tag.
                    bluetoothManager.writeCharacteristic(
                        BLUETOOTH_UUID_SERVICE,
                        BLUETOOTH_UUID_THING_ID,
                        byteArrayOf((i + 50).toByte()) + certBytes[i].toByteArray() + 0.toByte()
                    )

                    // Waits 25 ms between frames so that consecutive writes are spaced out.
                    delay(25L)
                }
                delay(500L)

                //Set cert key to be sent
                Timber.i("Writing certificate key")
                val certificateKey = viewModel.certificateKey.value ?: ""
                val certKeyBytes = certificateKey.toByteArray().toList().chunked(100)

                // Key frames use tags that start at 100, so the first key chunk is tagged 100.
                for (i in certKeyBytes.indices) {
                    bluetoothManager.writeCharacteristic(
                        BLUETOOTH_UUID_SERVICE,
                        BLUETOOTH_UUID_THING_ID,
                        byteArrayOf((i + 100).toByte()) + certKeyBytes[i].toByteArray() + 0.toByte()
                    )

                    delay(25L)
                }

                //Set thing id to be sent
                val thingId = viewModel.thingId.value ?: ""
                Timber.i("Writing thing id: %s", viewModel.thingId.value)
                // Tag 0 marks the thing id frame on the same characteristic.
                bluetoothManager.writeCharacteristic(
                    BLUETOOTH_UUID_SERVICE,
                    BLUETOOTH_UUID_THING_ID,
                    byteArrayOf(0) + thingId.toByteArray() + 0.toByte()
                )

                //Set endpoint id to be sent; byte 1 means end point
                Timber.i("Writing endpoint")
                val endPoint = BuildConfig.CUSTOMER_SPECIFIC_ENDPOINT.toByteArray()
                bluetoothManager.writeCharacteristic(
                    BLUETOOTH_UUID_SERVICE,
                    BLUETOOTH_UUID_THING_ID,
                    byteArrayOf(1) + endPoint + 0.toByte()
                )

                //Set boiler model to be sent
                val boilerModelId = viewModel.boilerModel.value?.id.toString()
                // Unlike the other THING_ID frames, this write has no tag byte, only a zero
                // terminator.
                bluetoothManager.writeCharacteristic(
                    BLUETOOTH_UUID_SERVICE,
                    BLUETOOTH_UUID_BOILER_MODEL,
                    boilerModelId.toByteArray() + 0.toByte()
                )
            }

            if (viewModel.provisioningMode.value == ProvisioningMode.UPDATE_WIFI)
            //Wait only if mode is UPDATE_WIFI
                delay(500L)

            //Set location to be sent
            val location = viewModel.location.value
            // The location has no zero terminator, and a null location writes an empty array.
            val locationBytes = location?.toByteArray() ?: byteArrayOf()
            Timber.i("Writing location: %s", viewModel.location.value?.toString())
            bluetoothManager.writeCharacteristic(
                BLUETOOTH_UUID_SERVICE,
                BLUETOOTH_UUID_GEOLOC,
                locationBytes
            )

            //Set Wi-Fi name to be sent
            val wifiSSid = viewModel.wifiDevice.value?.SSID
            // The SSID and the password end with a zero byte. If there is no Wi-Fi device, each
            // write sends an empty array.
            val wifiSSidBytes = wifiSSid?.toByteArray()?.plus(0) ?: byteArrayOf()
            Timber.i("Writing Wi-Fi SSID: %s", wifiSSid)
            bluetoothManager.writeCharacteristic(
                BLUETOOTH_UUID_SERVICE,
                BLUETOOTH_UUID_WIFI_SSID,
                wifiSSidBytes
            )

            //Set Wi-Fi password to be sent
            val wifiPassword = viewModel.wifiDevice.value?.password
            val wifiPasswordBytes = wifiPassword?.toByteArray()?.plus(0) ?: byteArrayOf()
            Timber.i("Writing Wi-Fi password")
            bluetoothManager.writeCharacteristic(
                BLUETOOTH_UUID_SERVICE,
                BLUETOOTH_UUID_WIFI_PASSWORD,
                wifiPasswordBytes
            )

            //Read save status from gateway
            var dataFromGatewayResult = bluetoothManager.readCharacteristic(
                BLUETOOTH_UUID_SERVICE,
                BLUETOOTH_UUID_SAVE
            )

            Timber.i("Waiting to save the sent data")
            //Poll until the gateway reports 0xAA or returns no data
            while (dataFromGatewayResult?.data?.let { it.firstOrNull() != 0xAA.toByte() } == true) {
                dataFromGatewayResult = bluetoothManager.readCharacteristic(
                    BLUETOOTH_UUID_SERVICE,
                    BLUETOOTH_UUID_SAVE
                )
            }
            // No data means the gateway never confirmed, so nothing is saved
            if (dataFromGatewayResult?.data == null) {
                failure()
                return@launch
            }

            // After the gateway has reported 0xAA, writes this fixed two-byte value to the save
            // characteristic.
            bluetoothManager.writeCharacteristic(
                BLUETOOTH_UUID_SERVICE,
                BLUETOOTH_UUID_SAVE,
                byteArrayOf(0x7B.toByte(), 0x00.toByte())
            )
            Timber.i("Saved successfully")


            // Reached only after the save write has been issued. The failure paths above return
            // before this line.
            success()
        }
    }
}
