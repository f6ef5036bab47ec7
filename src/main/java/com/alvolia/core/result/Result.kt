package com.alvolia.core.result

/**
 * The outcome of an operation: a [Success] with its value or a [Failure] with its reason, which may
 * be null.
 */
sealed class Result<out V, out E> {
    data class Success<out V>(val value: V) : Result<V, Nothing>()
    data class Failure<out E>(val reason: E?) : Result<Nothing, E>()
}
