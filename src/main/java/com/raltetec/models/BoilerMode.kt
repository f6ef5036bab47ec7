package com.raltetec.models

import kotlin.jvm.JvmStatic

/**
 * writeValue is 0xFF minus readValue, for example HEATING reads 0x01 and writes 0xFE.
 */
enum class BoilerMode(val readValue: Byte, var writeValue: Int) {
    /** Boiler is disabled.  */
    OFF(0.toByte(), 0xFF),

    /** Boiler is set to heating.  */
    HEATING(0x01.toByte(), 0xFE),

    /** Boiler is set to summer.  */
    SUMMER(0x02.toByte(), 0xFD),

    /** Boiler is set to winter.  */
    WINTER(0x03.toByte(), 0xFC),

    /** Boiler is set to cooling.  */
    COOLING(0x04.toByte(), 0xFB);

    companion object {
        @JvmStatic
        fun fromValue(value: Byte): BoilerMode {
            for (mode in values()) {
                if (mode.readValue == value) {
                    return mode
                }
            }
            return OFF
        }
    }
}
