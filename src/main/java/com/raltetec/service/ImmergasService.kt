package com.raltetec.service

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.alvolia.api.response.AnomalyResponseModel
import com.alvolia.api.response.BoilerModelResponseModel
import com.alvolia.core.api.ApiEmptyResponse
import com.alvolia.core.api.ApiErrorResponse
import com.alvolia.core.api.ApiResponse
import com.alvolia.core.api.ApiSuccessResponse
import com.alvolia.core.result.Result
import com.google.gson.Gson
import com.raltetec.BuildConfig
import com.raltetec.models.json.Anomaly
import com.raltetec.models.json.BoilerModel
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Client of the maker's REST API at [BuildConfig.API_BASE_URL]. Every call is a form POST naming
 * its action with the API credentials; the client's BuildVersionInterceptor adds the app build.
 * Calls run on the service's own threads: the ones that return a result wait for it there, so
 * callers on the main thread do no network work themselves.
 */
class ImmergasService(private val okHttpClient: OkHttpClient) {

    private val executor = Executors.newCachedThreadPool()

    /** The boiler models a gateway can be set up for. */
    val boilerModels: Result<List<BoilerModel>, String>
        get() = when (val response = call<BoilerModelResponseModel>(ACTION_BOILER_MODELS)) {
            is ApiSuccessResponse -> Result.Success(response.body.boilers)
            is ApiEmptyResponse -> Result.Failure(EMPTY_RESPONSE)
            is ApiErrorResponse -> Result.Failure(response.errorMessage)
        }

    /**
     * Downloads the anomaly table in the background and keeps it in the app's files, where
     * [getAnomalies] reads it.
     */
    fun downloadAnomalies(context: Context) {
        val file = File(context.applicationContext.filesDir, ANOMALIES_FILE)
        executor.execute {
            when (val response = request<AnomalyResponseModel>(ACTION_ANOMALIES)) {
                is ApiSuccessResponse -> file.writeText(Gson().toJson(response.body))
                is ApiEmptyResponse -> Timber.w("Anomalies: $EMPTY_RESPONSE")
                is ApiErrorResponse -> Timber.e("Anomalies download failed: ${response.errorMessage}")
            }
        }
    }

    /** The anomaly table last downloaded; no network work. */
    fun getAnomalies(context: Context): Result<List<Anomaly>, String> {
        val file = File(context.filesDir, ANOMALIES_FILE)
        if (!file.exists()) return Result.Failure("No anomalies downloaded yet")
        return try {
            Result.Success(Gson().fromJson(file.readText(), AnomalyResponseModel::class.java).anomalies)
        } catch (e: Exception) {
            Result.Failure(e.toString())
        }
    }

    /**
     * Downloads the user manual into the app's download folder, off the main thread, then asks
     * the system to open it, handing the viewer a content URI from the app's FileProvider.
     */
    fun downloadManual(context: Context) {
        val appContext = context.applicationContext
        executor.execute {
            try {
                val file = File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), MANUAL_FILE)
                post(ACTION_MANUAL).use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    file.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                }
                Handler(Looper.getMainLooper()).post {
                    val uri = FileProvider.getUriForFile(appContext, appContext.packageName + ".files", file)
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/pdf")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    appContext.startActivity(intent)
                }
            } catch (e: Exception) {
                Timber.e(e, "Manual download failed")
            }
        }
    }

    /** Asks the server whether [serialCheck] is the check code of [serialNumber]. */
    fun checkSerialNumber(serialNumber: String, serialCheck: String): Result<Unit, String> =
        status(ACTION_CHECK_SERIAL, "GJCMAT" to serialNumber, "SERIALCHECK" to serialCheck)

    /** Registers the owner and the installation of a new gateway. */
    fun sendUserData(data: RegistrationData): Result<Unit, String> = status(
        ACTION_SEND_USER_DATA,
        "GJCMAT" to data.serialNumber,
        "SERIALCHECK" to data.serialCheck,
        "THINGNAME" to data.thingName,
        "GJVGAT" to data.gatewayVersion,
        "GJVTH1" to data.firstThingVersion,
        "GJVTH2" to data.secondThingVersion,
        "GJVTH3" to data.thirdThingVersion,
        "GJNTEC" to data.mobilePhone,
        "GJRAS2" to data.firstName,
        "GJRAS1" to data.lastName,
        "GJMAAD" to data.macAddress,
        "GJCDNA" to data.countryCode,
        "GJPROV" to data.provinceCode,
        "GJCAP" to data.postalCode,
        "GJENT1" to data.primaryNotificationEmailAddress,
        "GJENT2" to data.secondaryNotificationEmailAddress,
        "GJEMAI" to data.emailAddress,
        "BOILERMODEL" to data.boilerModel,
        "GJTIDI" to data.boilerModelId,
        "LATITUDE" to data.latitude,
        "LONGITUDE" to data.longitude
    )

    /** Deletes what the server holds for the gateway [thingId]. */
    fun wipeUserData(thingId: String): Result<Unit, String> = status(ACTION_WIPE_USER_DATA, "THINGNAME" to thingId)

    /**
     * A call answered by a message: "ERR-nn=text (code)." is a refusal, whose text becomes the
     * failure reason; any other message is success.
     */
    private fun status(action: String, vararg fields: Pair<String, String>): Result<Unit, String> =
        when (val response = call<UserDataDownloadModel>(action, *fields)) {
            is ApiSuccessResponse ->
                if (response.body.message.startsWith(ERROR_PREFIX)) Result.Failure(response.body.message)
                else Result.Success(Unit)
            is ApiEmptyResponse -> Result.Failure(EMPTY_RESPONSE)
            is ApiErrorResponse -> Result.Failure(response.errorMessage)
        }

    /** Runs [request] on the service's threads and waits for its answer. */
    private inline fun <reified T> call(action: String, vararg fields: Pair<String, String>): ApiResponse<T> =
        executor.submit(Callable { request<T>(action, *fields) }).get()

    private inline fun <reified T> request(action: String, vararg fields: Pair<String, String>): ApiResponse<T> =
        try {
            post(action, *fields).use { ApiResponse.create<T>(it) }
        } catch (e: Exception) {
            ApiResponse.create(e)
        }

    private fun post(action: String, vararg fields: Pair<String, String>): okhttp3.Response {
        val body = FormBody.Builder()
            .add("ACTION", action)
            .add("USER", BuildConfig.API_USER)
            .add("PASS", BuildConfig.API_PASS)
        fields.forEach { (key, value) -> body.add(key, value) }
        val request = Request.Builder().url(BuildConfig.API_BASE_URL).post(body.build()).build()
        return okHttpClient.newCall(request).execute()
    }

    companion object {
        const val MANUAL_FILE = "manual.pdf"
        const val ANOMALIES_FILE = "anomalies.json"
        private const val ERROR_PREFIX = "ERR"
        private const val EMPTY_RESPONSE = "Empty response"
        private const val ACTION_MANUAL = "MANUAL"
        private const val ACTION_ANOMALIES = "ANOMALIES"
        private const val ACTION_BOILER_MODELS = "BOILER_MODELS"
        private const val ACTION_CHECK_SERIAL = "CHECK_SERIAL"
        private const val ACTION_SEND_USER_DATA = "SEND_USER_DATA"
        private const val ACTION_WIPE_USER_DATA = "WIPE_USER_DATA"
    }
}
