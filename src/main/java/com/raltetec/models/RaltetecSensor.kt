/*
 * Holds sensor readings as mutable fields; the string property appends a Celsius suffix, so 45
 * reads "45C°".
 */
package com.raltetec.models

class RaltetecSensor {
    var pelletLevel = 0
    var distant = 0
    var batteryLevel = 0
    var position: String? = null
    var notificationLevel = 0
    var taraturaSerbatoio = 0
    var temperatureSerbatoio = 0
    var attivaTaratura = 0
    val temperatureSerbatoioAsString: String?
        get() = "${temperatureSerbatoio}C°"
}
