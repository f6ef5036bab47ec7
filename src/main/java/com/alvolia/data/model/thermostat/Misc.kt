/*
 * Holds thermostat fault flags plus the current alarm, which defaults to None.
 */
package com.alvolia.data.model.thermostat

class Misc {
    var openThermError: Boolean = false
    var relayError: Boolean = false
    var remoteAssistance: Boolean = false
    var alarm: Alarm = Alarm.None
}
