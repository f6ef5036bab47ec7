package com.raltetec.service

/**
 * The phone's push messaging client: it gives the token by which SNS reaches this app on this
 * phone. Which client the phone has is a setting: the system property [SETTING] names the class
 * (with a no-argument constructor) that implements this interface.
 */
interface PushClient {

    /** The push token of this app for the sender [senderId]; throws when none can be had. */
    fun getToken(senderId: String): String

    companion object {
        const val SETTING = "raltetec.pushClient"

        /** The client named by [SETTING]. */
        @JvmStatic
        fun get(): PushClient {
            val name = System.getProperty(SETTING)
                ?: throw IllegalStateException("No push client: the setting $SETTING is empty")
            return Class.forName(name, true, PushClient::class.java.classLoader)
                .getDeclaredConstructor().newInstance() as PushClient
        }
    }
}
