package com.alvolia.data.model

import java.util.concurrent.TimeUnit

object Constants {
    /**
     * Two minutes expressed in milliseconds, 120000.
     */
    val SCAN_WAIT_TIME = TimeUnit.MINUTES.toMillis(2)
    /**
     * The device's own address on its access point; the JVM setting provisioning.baseUrl points
     * it elsewhere (the stand-in device of a run on a computer).
     */
    val RALTETEC_PROVISIONING_BASE_URL: String = System.getProperty("provisioning.baseUrl", "http://192.168.0.1/")
    const val RALTETEC_PROVISIONING_SSID = "RALTETEC_CONFIG_AP"
    const val RALTETEC_NETWORK_PASSWORD = "12345678"
    /**
     * Both ranges are inclusive: 2500 is MODEL_TRIO, and 2501 falls in neither.
     */
    val MODEL_TRIO: IntRange = 2001..2500
    val MODEL_MAGIS: IntRange = 3001..3500
    const val SCAN_LIMIT = 4
    const val MAX_SCAN_LIMIT = 10
}
