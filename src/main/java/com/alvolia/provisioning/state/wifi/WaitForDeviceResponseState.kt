/*
 * Waits for a provisioning device to report over MQTT and turns its reported state into view-model
 * updates. Whenever internet is available, start and refresh reconnect MQTT through
 * CognitoProvider with a callback that ignores other things. The first matching message calls
 * success once. A five-minute timer or an MQTT error leads to failure, which drops the connection
 * and offers a refresh.
 */
package com.alvolia.provisioning.state.wifi

import android.util.Base64

import com.raltetec.R
import com.raltetec.util.CognitoProvider
import com.alvolia.core.Event
import com.alvolia.provisioning.ProvisioningViewModelBase
import com.alvolia.provisioning.state.base.ProvisioningState

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.schedule

import okhttp3.internal.and

import org.json.JSONObject

import timber.log.Timber

class WaitForDeviceResponseState(override val viewModel: ProvisioningViewModelBase) : ProvisioningState(viewModel) {

    /**
     * Set after the first matching message, so success runs only once per state instance.
     */
    private var policyAttached: Boolean = false

    private var mqttCallback: CognitoProvider.MqttNotificationCallback = object :
        CognitoProvider.MqttNotificationCallback {
        override fun message(thingId: String?, message: String?, fromDevice: Boolean) {
            if (viewModel.thingId.value != thingId) return
            Timber.d(message)
            viewModel.iotMessage.postValue(message)
            // A null or non-JSON message, or one without state.reported, makes org.json throw
            // here.
            val reported = JSONObject(message ?: "")
                .getJSONObject("state")
                .getJSONObject("reported")
            val firstDeviceName = if (reported.has("UD1")) reported.getString(
                "UD1"
            ) else ""
            val secondDeviceName = if (reported.has("UD2")) reported.getString(
                "UD2"
            ) else ""
            val thirdDeviceName = if (reported.has("UD3")) reported.getString(
                "UD3"
            ) else ""
            // Any non-blank UD1, UD2 or UD3 shows its device slot and stops the progress
            // indicator. Only UD1 also clears the status texts.
            if (firstDeviceName.isNotBlank()) {
                viewModel.firstDeviceVisibility.postValue(true)
                viewModel.onStatusChanged.postValue(Event(Pair(R.string.all_empty, R.string.all_empty)))
                _inProgress.postValue(false)
            }
            if (secondDeviceName.isNotBlank()) {
                viewModel.secondDeviceVisibility.postValue(true)
                _inProgress.postValue(false)
            }
            if (thirdDeviceName.isNotBlank()) {
                viewModel.thirdDeviceVisibility.postValue(true)
                _inProgress.postValue(false)
            }
            // UDVER is decoded only while no MAC address is stored. Indices 0 through 6 are used,
            // so at least seven bytes are needed. Bytes print without zero padding, so 0x0A, 0x1B
            // gives "A:1B".
            if (reported.has("UDVER")) {
                if (viewModel.macAddress.value.isNullOrBlank()) {
                    val bytes: ByteArray = Base64.decode(reported.getString("UDVER"), Base64.DEFAULT)
                    if (bytes.size > 6) {
                        val macAddress = mutableListOf<String>()
                        for (i in 0..6) {
                            macAddress.add(Integer.toHexString(bytes[i] and 0xFF))
                        }
                        viewModel.macAddress.postValue(macAddress.joinToString(":") {
                                it.uppercase()
                            })
                    }
                }
            }
            // On the first message this runs after the UD checks, so its true overrides any false
            // they posted until the next message arrives.
            if (!policyAttached) {
                success()
                _inProgress.postValue(true)
                policyAttached = true
            }
        }

        override fun failure(thingId: String?, error: String?) {
            failure()
        }
    }

    override fun initTimer(): TimerTask = Timer().schedule(TIMEOUT_MQTT_RESPONSE) {
        failure()
        _description.postValue(R.string.provisioning_state_failed)
    }

    override fun start() {
        super.start()
        // Every true value from internetUtil starts a new reconnect, so regaining connectivity
        // retries without a manual refresh.
        viewModel.internetUtil.observe(this) {
            if (it) {
                waitForDeviceMqttEvent()
            }
        }
    }

    override fun success() {
        super.success()
        _refreshAvailable.postValue(false)
    }

    override fun refresh() {
        super.refresh()
        waitForDeviceMqttEvent()
    }

    override fun failure() {
        super.failure()
        // Because each failure disconnects, a later refresh or internet event must reconnect from
        // scratch.
        CognitoProvider.disconnectMqtt()
        _refreshAvailable.postValue(true)
    }

    private fun waitForDeviceMqttEvent() {
        if (!viewModel.internetUtil.isInternetAvailable()) {
            failure()
            return
        }
        CognitoProvider.reconnectMqtt(mqttCallback, viewModel.thingId.value)
    }

    private companion object {
        private val TIMEOUT_MQTT_RESPONSE = TimeUnit.MINUTES.toMillis(5)
    }

}
