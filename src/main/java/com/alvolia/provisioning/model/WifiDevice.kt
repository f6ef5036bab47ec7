/*
 * Immutable Wi-Fi network record whose nested SecurityType.parse maps exact uppercase names to
 * constants, falling back to NONE.
 */
package com.alvolia.provisioning.model

data class WifiDevice(

    val SSID: String,

    val password: String = "",

    val securityTypeNum: Int = 0,

    val securityType: SecurityType = SecurityType.NONE,

    val signalLevel: Int
) {

    enum class SecurityType {

        WEP,

        WPA,

        WPA2,

        OPEN,

        NONE;

        companion object {

            /**
             * Matching is case-sensitive, so "wpa2" or any unlisted name such as "WPA3" yields
             * NONE.
             */
            fun parse(value: String) = when (value) {
                "WEP" -> WEP
                "WPA" -> WPA
                "WPA2" -> WPA2
                "OPEN" -> OPEN
                else -> NONE
            }
        }
    }
}
