package com.raltetec.util

import com.amazonaws.http.HttpClient
import com.amazonaws.http.HttpRequest
import com.amazonaws.http.HttpResponse
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Adapts the AWS SDK HttpClient interface to one shared OkHttp client; shutdown does nothing.
 */
class AwsOkHttpClient : HttpClient {
    val okHttpClient = OkHttpClient()

    override fun shutdown() {
    }

    override fun execute(request: HttpRequest): HttpResponse {
        // Left open: the SDK reads the content and then closes it.
        return okHttpClient.newCall(request.toOkHttpRequest()).execute().toHttpResponse()
    }

    /**
     * Carries over the method, URI, headers and content (an empty body for a method that needs one).
     */
    fun HttpRequest.toOkHttpRequest(): Request {
        return Request.Builder()
            .url(uri.toString())
            .headers(headers.toHeaders())
            .method(method, if (method == "GET" || method == "HEAD") null else (content?.readBytes() ?: ByteArray(0)).toRequestBody())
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
