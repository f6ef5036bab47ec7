/*
 * Enumerates thermostat alarm codes, each with an integer value; None is -1.
 */
package com.alvolia.data.model.thermostat

enum class Alarm(val value: Int) {
    None(-1)
}
