/*
 * Reacts to a pick in the first range's start spinner. It sets the first range to start at the
 * picked time while keeping its end, then pushes all four ranges to the range bar so the bar
 * matches the spinners.
 */
package com.raltetec.config

import android.widget.AdapterView
import com.raltetec.views.rangeseekbar.MultiRangeSeekBar
import com.raltetec.views.spinner.SpinnerTimeRangeAdapter
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

class FirstStartTimeListener(private val initialized: Ref.BooleanRef, private val fragment: RaltetecCalendarSettingsFragment, private val allTimesAdapter: SpinnerTimeRangeAdapter) :
        Function2<AdapterView<*>?, Int, Unit> {


    override fun invoke(parent: AdapterView<*>?, position: Int) {
        val time = parent?.getItemAtPosition(position) as MultiRangeSeekBar.Time
        // Other ranges are shifted only once the shared flag is true. The end time is read after
        // these calls, so any change they make to it survives.
        if(initialized.element) {
            fragment.shiftFromFirstBackward(time, allTimesAdapter.getPosition(time))
            fragment.shiftFromFirstForward(time, allTimesAdapter.getPosition(time))
        }
        fragment.firstTimeRange = MultiRangeSeekBar.TimeRange(startTime = time, endTime = fragment.firstTimeRange.endTime)
        fragment.calendarRangeBar.setSlots(fragment.firstTimeRange, fragment.secondTimeRange, fragment.thirdTimeRange, fragment.fourthTimeRange)
    }
}
