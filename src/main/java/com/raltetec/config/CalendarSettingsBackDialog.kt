/*
 * Replaces the back action of the calendar settings screen with a yes/no prompt to save changes.
 * Declining dismisses the settings fragment without sending anything on; accepting collects the
 * four range temperatures, rebuilds the schedule from the device shadow, builds a preset payload,
 * and passes it to the calendar overview. It then sends the time ranges and temperatures to the
 * fragment's listener and dismisses the fragment.
 */
package com.raltetec.config

import android.app.Dialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.raltetec.R
import com.raltetec.app.MainActivity
import com.raltetec.util.CognitoProvider

class CalendarSettingsBackDialog(private val fragment : RaltetecCalendarSettingsFragment, activity: FragmentActivity, theme: Int) : Dialog(activity, theme) {

    /**
     * super.onBackPressed is not called, so back never closes this dialog by itself. It closes
     * only when a button's handler calls fragment.dismiss(), and cancelling the prompt without
     * choosing leaves the settings screen open.
     */
    override fun onBackPressed() {
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(fragment.resources.getString(R.string.save_changes))
            .setNegativeButton(fragment.resources.getString(R.string.no)) { _, _ ->
                fragment.dismiss()

            }
            .setPositiveButton(fragment.resources.getString(R.string.si)) { _, _ ->
                val ranges = mutableListOf(fragment.firstRangeTemp,
                    fragment.secondRangeTemp,
                    fragment.thirdRangeTemp,
                    fragment.fourthRangeTemp)

                // Falls back to 4.5 degrees as the off temperature when none is known
                val calendarSchedule = fragment.iotMessageParser.parseSchedule(
                    CognitoProvider.getShadowString(fragment.thingName, fragment.thingRef),
                    fragment.thingRef,
                    fragment.thingName,
                    fragment.raltetecTemperature?.tempOff ?: 4.5f
                )

                // Without a parsed temperature no payload is built; the overview then keeps its
                // data, and the listener below still gets the ranges.
                var presetPayload = fragment.raltetecTemperature?.let { fragment.iotMessageParser.getPayloadForPreset(
                    fragment.shadowData,
                    fragment.thingRef,
                    fragment.thingName,
                    it,
                    calendarSchedule,
                    fragment.calendar,
                    fragment.calendarRangeBar.timeRanges,
                    ranges,
                    mutableListOf(),
                    true,
                    true,
                    false
                ) }

                (fragment.activity as MainActivity).calendarOverviewFragment.updateData(presetPayload, true)
                // Skipped when no listener is set, but the overview update above and the dismiss
                // below still run, so the screen closes either way.
                fragment.listener?.updateCalendar(fragment.calendarRangeBar.timeRanges,
                    ranges)
                fragment.dismiss()
            }.show()
    }
}
