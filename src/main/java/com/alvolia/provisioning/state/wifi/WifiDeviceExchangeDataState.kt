/*
 * Runs the Wi-Fi data exchange step of provisioning over HTTP. It first reads the device's
 * version, then sends the location, the gateway model and certificate material when needed, and
 * finally the Wi-Fi credentials with a connect command. start() begins with the version request.
 * If that request succeeds, it sets getDataSuccess and moves on to sendDataToDevice(). Each phase
 * runs in a new IO coroutine and turns any exception into failure(), which offers a retry.
 */
package com.alvolia.provisioning.state.wifi

import com.raltetec.BuildConfig
import com.raltetec.R
import com.raltetec.models.Version
import com.alvolia.data.model.Constants
import com.alvolia.provisioning.ProvisioningViewModel
import com.alvolia.provisioning.model.ProvisioningMode
import com.alvolia.provisioning.state.base.ProvisioningState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class WifiDeviceExchangeDataState(override val viewModel: ProvisioningViewModel) : ProvisioningState(viewModel) {

    private val client = OkHttpClient()
    /**
     * Set once the version request succeeds, so that refresh() can skip straight to sending data
     * instead of reading the version again.
     */
    private var getDataSuccess = false

    override fun initTimer(): TimerTask {
        val task = object : TimerTask() {
            override fun run() {
                failure()
                _refreshAvailable.postValue(true)
                _description.postValue(R.string.provisioning_state_failed)
            }
        }
        // Each call starts a new non-daemon Timer thread, and the task fires once after one
        // minute.
        Timer(false).schedule(task, TIMEOUT_DATA_EXCHANGE)
        return task
    }

    override fun start() {
        super.start()
        getDataFromDevice()
    }

    override fun success() {
        super.success()
    }

    override fun refresh() {
        super.refresh()
        // A retry resumes at the phase that failed: the whole exchange if the version was never
        // read, otherwise only the sending phase.
        if (!getDataSuccess) getDataFromDevice() else sendDataToDevice()
    }

    override fun failure() {
        super.failure()
        _refreshAvailable.postValue(true)
        _description.postValue(R.string.provisioning_state_failed)
    }

    private fun getDataFromDevice() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = Constants.RALTETEC_PROVISIONING_BASE_URL.toHttpUrl().newBuilder()
                    .addPathSegment("configure")
                url.addEncodedQueryParameter("pc", "JOTTOVERSION")
                val request = Request.Builder().url(url.build()).get().build()
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        viewModel.version.postValue(Version.parse(response.body?.string()))
                    } else error("Version request failed: HTTP ${response.code}")
                }
                // Reached only after a successful response, because error() throws and sends
                // control to the catch block.
                getDataSuccess = true
                sendDataToDevice()
            } catch (e: Exception) {
                Timber.e(e)
                failure()
            }
        }
    }

    private fun sendDataToDevice() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // check() throws on a request the device refused, and the catch below reports failure
                check(getData("pc" to "SETLOCATION", "pv" to "${viewModel.location.value?.latitude};${viewModel.location.value?.longitude}"))
                if (viewModel.provisioningMode.value == ProvisioningMode.NEW_GATEWAY) {
                    check(getData("pc" to "MOD", "pv" to viewModel.boilerModel.value?.id.toString()))
                    // Certificate and key are each uploaded in two chunks split at offset 613
                    check(sendChunkData(0, viewModel.certificate.value?.length ?: 0, viewModel.certificate.value?.substring(0, 613) ?: "", "certificate"))
                    // The second chunk carries the rest of the text, and filesize stays the full
                    // length. A 1200-character certificate goes as 613 characters at offset 0,
                    // then 587 at offset 613, both with filesize 1200.
                    check(sendChunkData(613, viewModel.certificate.value?.length ?: 0, viewModel.certificate.value?.substring(613) ?: "", "certificate"))
                    check(sendChunkData(0, viewModel.certificateKey.value?.length ?: 0, viewModel.certificateKey.value?.substring(0, 613) ?: "", "key"))
                    check(sendChunkData(613, viewModel.certificateKey.value?.length ?: 0, viewModel.certificateKey.value?.substring(613) ?: "", "key"))
                }
                // The connect command is sent last, only after the earlier checks passed.
                check(getData(
                    "as0" to (viewModel.wifiDevice.value?.SSID ?: ""),
                    "at0" to (viewModel.wifiDevice.value?.securityTypeNum ?: 0).toString(),
                    "ap0" to (viewModel.wifiDevice.value?.password ?: ""),
                    "an0" to (viewModel.thingId.value ?: ""),
                    "ah0" to BuildConfig.CUSTOMER_SPECIFIC_ENDPOINT, command = "connect"
                ))
                success()
            } catch (e: Exception) {
                Timber.e(e)
                failure()
            }
        }
    }

    private fun sendChunkData(offset: Int, fileSize: Int, value: String, file: String): Boolean {
        val url = "${Constants.RALTETEC_PROVISIONING_BASE_URL}config/upgrade_chunk.html?offset=$offset&filesize=$fileSize&file=$file".toHttpUrl()
        val requestBody = value.toRequestBody()
        val request: Request = Request.Builder().url(url).post(requestBody).build()
        client.newCall(request).execute().use { response -> return response.isSuccessful }
    }

    /**
     * Sends a GET to the command path with each pair as an escaped query parameter and returns
     * whether the HTTP status was successful. Network exceptions propagate to the caller's catch.
     */
    private fun getData(vararg query: Pair<String, String>, command: String = "configure"): Boolean {
        val url = Constants.RALTETEC_PROVISIONING_BASE_URL.toHttpUrl().newBuilder()
            .addPathSegment(command)
        query.forEach { url.addQueryParameter(it.first, it.second) }
        // Only parameter names are logged, so values such as the Wi-Fi password never reach the
        // log.
        Timber.d("$command ${query.joinToString { it.first }}")
        val request = Request.Builder().url(url.build()).get().build()
        client.newCall(request).execute().use { response ->
            return response.isSuccessful
        }
    }

    private companion object {
        @Deprecated("")
        val TIMEOUT_DATA_EXCHANGE = TimeUnit.MINUTES.toMillis(1)
    }
}
