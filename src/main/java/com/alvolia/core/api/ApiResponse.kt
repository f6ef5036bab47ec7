package com.alvolia.core.api

import com.google.gson.Gson
import okhttp3.Response

/**
 * Common class used by API responses.
 * @param T the type of the response object
 */
@Suppress("unused") // T is used in extending classes
sealed class ApiResponse<T> {
    companion object {
        fun <T> create(error: Throwable?): ApiErrorResponse<T> {
            return ApiErrorResponse(error?.message ?: "unknown error")
        }

        inline fun <reified T> create(response: Response): ApiResponse<T> {
            return if (response.isSuccessful) {
                val body = response.body
                val bodyString = body?.string() ?: ""
                if (body == null || bodyString.isEmpty() || response.code == 204) {
                    ApiEmptyResponse()
                } else {
                    val data: T = Gson().fromJson(bodyString, T::class.java)
                    ApiSuccessResponse.create(data, response.headers["link"])
                }
            } else {
                ApiErrorResponse(response.message)
            }
        }
    }
}
