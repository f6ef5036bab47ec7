/*
 * Handles a new end time picked for the first interval. Once setup has finished, the fragment
 * shifts the other intervals backward and then forward around the chosen time. After that the
 * first range is rebuilt with its old start and the new end, and the range bar is redrawn from all
 * four ranges.
 */
package com.raltetec.config

import android.widget.AdapterView
import com.raltetec.views.rangeseekbar.MultiRangeSeekBar
import com.raltetec.views.spinner.SpinnerTimeRangeAdapter
import kotlin.jvm.internal.Ref

internal class FirstEndTimeListener(
    private val initialized: Ref.BooleanRef,
    private val fragment: RaltetecCalendarSettingsFragment,
    private val allTimesAdapter: SpinnerTimeRangeAdapter
) : (AdapterView<*>?, Int) -> Unit {
    override fun invoke(view: AdapterView<*>?, position: Int) {
        val selected = view?.getItemAtPosition(position) as MultiRangeSeekBar.Time
        // Until initialized.element is true, no neighbouring interval is shifted. Only the first
        // range and the bar update.
        if (initialized.element) {
            fragment.run {
                shiftFromFirstBackward(selected, allTimesAdapter.getPosition(selected))
                shiftFromFirstForward(selected, allTimesAdapter.getPosition(selected))
            }
        }

        fragment.run {
            firstTimeRange = MultiRangeSeekBar.TimeRange(firstTimeRange.startTime, selected)
            calendarRangeBar.setSlots(firstTimeRange, secondTimeRange, thirdTimeRange, fourthTimeRange)
        }
    }
}
