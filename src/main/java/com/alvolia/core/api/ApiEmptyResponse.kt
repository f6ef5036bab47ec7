package com.alvolia.core.api

/**
 * separate class for empty or HTTP 204 responses so that we don't throw an exception for NULL
 */
class ApiEmptyResponse<T> : ApiResponse<T>()
