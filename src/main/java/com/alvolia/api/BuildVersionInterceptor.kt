package com.alvolia.api

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import kotlin.jvm.Throws
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

/**
 * OkHttp interceptor that adds the installed APK build version as a "BUILD" form field to the request body
 */
class BuildVersionInterceptor(private val context: Context) : Interceptor {

    @Throws(
        PackageManager.NameNotFoundException::class,
        IOException::class,
        CloneNotSupportedException::class
    )
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val headerBody = FormBody.Builder()
            .add("BUILD", getAppBuildVersion())
            .build()
        /** extracting existing formBody  */
        val modifiedBody = StringBuilder()
        modifiedBody.append(request.body?.bodyToString().orEmpty())
        if (modifiedBody.isNotEmpty()) modifiedBody.append('&')
        modifiedBody.append(headerBody.bodyToString())
        /** creating final body with original and extra parameter  */
        val finalBody = modifiedBody.toString().toFormBody()
        /** overriding with new body  */
        val ongoing: Request = request.newBuilder().post(finalBody).build()
        return chain.proceed(ongoing)
    }

    /**
     * Gets the Installed version of this package (from PackageName)
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getAppBuildVersion(): String {
        val packInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return "" + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packInfo.longVersionCode.toString().padStart(5, '0')
        } else {
            packInfo.versionCode.toString().padStart(5, '0')
        }
    }

    /**
     * Convert the Body to a String
     */
    private fun RequestBody.bodyToString(): String {
        return try {
            val buffer = Buffer()
            this.writeTo(buffer)
            buffer.readUtf8()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Convert the String to a Form Body
     */
    @Throws(UnsupportedEncodingException::class)
    private fun String.toFormBody(): FormBody {
        val builder: FormBody.Builder = FormBody.Builder()
        for (s in split('&')) {
            val keyValue = s.split('=')
            builder.add(
                URLDecoder.decode(keyValue[0], "UTF-8"),
                URLDecoder.decode(keyValue[1], "UTF-8")
            )
        }
        return builder.build()
    }
}
