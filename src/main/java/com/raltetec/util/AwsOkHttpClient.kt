package com.raltetec.util

import com.amazonaws.http.HttpClient
import com.amazonaws.http.HttpRequest
import com.amazonaws.http.HttpResponse
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Adapts the AWS SDK HttpClient interface to one shared OkHttp client; shutdown does nothing.
 */
class AwsOkHttpClient : HttpClient {
    val okHttpClient = OkHttpClient()

    override fun shutdown() {
    }

    override fun execute(request: HttpRequest): HttpResponse {
        val okHttpRequest = request.toOkHttpRequest()
        return okHttpClient.newCall(okHttpRequest).execute().use { response ->
            response.toHttpResponse()
        }
    }

    /**
     * Carries over only the URI and headers; every call is sent as a GET.
     */
    fun HttpRequest.toOkHttpRequest(): Request {
        return Request.Builder()
            .url(uri.toString())
            .headers(headers.toHeaders())
            .get()
            .build()
    }

    /**
     * A response with no body gives the builder null content.
     */
    fun Response.toHttpResponse(): HttpResponse {
        return HttpResponse.builder()
            .statusCode(code)
            .statusText(message)
            .content(body?.byteStream())
            .build()
    }
}
