package com.alvolia.data.model

import com.amazonaws.auth.CognitoCachingCredentialsProvider

/**
 * Holds the credentials and identity of the currently logged in user.
 */
object LoggedInUser {
    var credentials: CognitoCachingCredentialsProvider? = null
    var displayName: String = ""
    var userId: String = ""
    /**
     * Only displayName is printed; userId and credentials stay out of the output.
     */
    override fun toString(): String {
        return "LoggedInUser(displayName: $displayName)"
    }
}
