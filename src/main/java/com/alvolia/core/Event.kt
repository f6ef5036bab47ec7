package com.alvolia.core

/**
 * A value handed on through LiveData (a step done, an error, a request to the screen). The
 * content may be null, as for an Event<Unit> that only says something happened.
 */
open class Event<out T>(private val content: T?) {
    @Suppress("UNCHECKED_CAST")
    fun peekContent(): T = content as T
}
