package com.alvolia.shared

/**
 * Implemented by objects that listen to changes in data
 */
interface IUpdatable {
    /**
     * Receives each change as a single message string and returns nothing.
     */
    fun update(message: String)
}
