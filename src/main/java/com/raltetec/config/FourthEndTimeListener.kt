/*
 * Reacts to a pick in the fourth range's end spinner by giving the fourth range the picked time as
 * its end, keeping its start. It then redraws the bar with all four ranges.
 */
package com.raltetec.config

import android.widget.AdapterView
import com.raltetec.views.rangeseekbar.MultiRangeSeekBar
import com.raltetec.views.spinner.SpinnerTimeRangeAdapter
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

class FourthEndTimeListener(private val initialized: Ref.BooleanRef, private val fragment: RaltetecCalendarSettingsFragment, private val allTimesAdapter: SpinnerTimeRangeAdapter
) : Function2<AdapterView<*>?, Int, Unit> {

    override fun invoke(parent: AdapterView<*>?, position: Int) {
        val time = parent?.getItemAtPosition(position) as MultiRangeSeekBar.Time
        // While the shared flag is false, a pick changes only this range. After the flag is set,
        // ranges before and after are first shifted around the picked time and its index in the
        // full time list.
        if(initialized.element) {
            fragment.shiftFromFourthBackward(time, allTimesAdapter.getPosition(time))
            fragment.shiftFromFourthForward(time, allTimesAdapter.getPosition(time))
        }
        fragment.fourthTimeRange = MultiRangeSeekBar.TimeRange(startTime = fragment.fourthTimeRange.startTime, endTime = time)
        fragment.calendarRangeBar.setSlots(fragment.firstTimeRange, fragment.secondTimeRange, fragment.thirdTimeRange, fragment.fourthTimeRange)
    }
}
