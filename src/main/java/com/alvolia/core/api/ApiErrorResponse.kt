package com.alvolia.core.api

/**
 * separate class for failed responses, carrying the error message
 * @param errorMessage
 */
data class ApiErrorResponse<T>(val errorMessage: String) : ApiResponse<T>()
