package com.raltetec.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.raltetec.BuildConfig
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.io.File
import kotlin.concurrent.thread

/**
 * Client of the maker's REST API at [BuildConfig.API_BASE_URL]. Every call is a form POST naming
 * its action with the API credentials; the client's BuildVersionInterceptor adds the app build.
 */
class ImmergasService(private val okHttpClient: OkHttpClient) {

    /**
     * Downloads the user manual into the app's download folder, off the main thread, then asks
     * the system to open it.
     */
    fun downloadManual(context: Context) {
        val appContext = context.applicationContext
        thread {
            try {
                val file = File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), MANUAL_FILE)
                post(ACTION_MANUAL).use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    file.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                }
                Handler(Looper.getMainLooper()).post {
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(file), "application/pdf")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    appContext.startActivity(intent)
                }
            } catch (e: Exception) {
                Timber.e(e, "Manual download failed")
            }
        }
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
        private const val ACTION_MANUAL = "MANUAL"
    }
}
