package com.alvolia.core.api

/**
 * separate class for successful responses with a body, and the response's "link" header if any
 */
data class ApiSuccessResponse<T>(val body: T, val linkHeader: String?) : ApiResponse<T>() {
    companion object {
        fun <T> create(body: T, linkHeader: String?): ApiSuccessResponse<T> = ApiSuccessResponse(body, linkHeader)
    }
}
