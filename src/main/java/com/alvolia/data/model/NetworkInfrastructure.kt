/*
 * Describes a scanned Wi-Fi network: names, signal level, optional password and a security type
 * parsed from text.
 */
package com.alvolia.data.model

data class NetworkInfrastructure(
    val SSID: String,
    val BSSID: String,
    val signalLevel: Int,
    val password: String = "",
    val securityType: SecurityType = SecurityType.NONE,
) {
    enum class SecurityType {
        WPA,
        WPA2,
        WEP,
        NONE;

        companion object {
            /**
             * Matching is exact and case-sensitive; "wpa2" or any unknown label gives NONE.
             */
            fun parse(value: String): SecurityType =
                when (value) {
                    "WEP" ->
                        WEP
                    "WPA" ->
                        WPA
                    "WPA2" ->
                        WPA2
                    else ->
                        NONE
                }
        }
    }
}
