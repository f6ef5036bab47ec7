package com.raltetec.config

import com.raltetec.models.RaltetecSchedule
import com.raltetec.models.RaltetecTemperature
import com.raltetec.models.Preset
import com.raltetec.views.rangeseekbar.MultiRangeSeekBar

/**
 * Callbacks the calendar settings screens use to push schedule, temperature and device changes.
 */
interface OnFragmentInteractionListener {
    fun calendarOverviewMode()

    fun calendarConfigMode(calendar: String)

    fun updateCalendarOverview(presetList: List<Preset>)

    fun updateCalendar(timeRangeList: List<MultiRangeSeekBar.TimeRange>, temperaturesList: List<Float>)

    /**
     * [temp] temperature set to update
     * [schedule] schedule
     */
    fun fastUpdateShadow(temp: RaltetecTemperature?, schedule: RaltetecSchedule?, dismiss: Boolean)

    /**
     * [temp] temperature set to update
     * [schedule] schedule of the heating unit to update
     */
    fun fastUpdateShadow2(temp: RaltetecTemperature?, schedule: RaltetecSchedule?)

    /**
     * [thingName] thing name of the heating unit
     * [assistancePayload] assistance payload
     * [checked] assistance value
     */
    fun updateRemoteAssistance(thingName: String?, assistancePayload: String, checked: Boolean)

    /**
     * [temp] temperature set to update
     * [schedule] schedule
     */
    fun updateShadow(temp: RaltetecTemperature?, schedule: RaltetecSchedule?)

    fun onDeleteDevice(gateway: Boolean)

    fun updateDeviceName(oldName: String, newName: String)

    /**
     * startProcess and stopProcess bracket a long operation; only startProcess takes a message.
     */
    fun stopProcess()
    fun startProcess(message: String)

    fun refreshFragment()

    fun configMode()
}
