/*
 * Steps a Float temperature popup and applies its result to the calendar settings fragment. Plus
 * and minus move the popup's stored value by 0.5, kept within 4.5 to 30 °C, and return the label
 * and value to show. Apply writes the final value into the text view and temperature field of
 * whichever interval the fragment has selected.
 */
package com.raltetec.config

import com.raltetec.views.popup.BottomPopup
import java.util.Locale

internal class BottomPopupListener(
    private val popup: BottomPopup<Float>,
    private val fragment: RaltetecCalendarSettingsFragment
) : BottomPopup.Listener<Float> {
    override fun onMinusClicked(): Pair<String, Float> {
        // storedValue must be set before any click, because !! throws on null. Example: 4.5 - 0.5
        // = 4.0 is clamped back to 4.5.
        val newValue = (popup.storedValue!! - 0.5f).coerceIn(4.5f, 30f)
        popup.storedValue = newValue
        return "$newValue °C" to newValue
    }

    override fun onPlusClicked(): Pair<String, Float> {
        val newValue = (popup.storedValue!! + 0.5f).coerceIn(4.5f, 30f)
        popup.storedValue = newValue
        return "$newValue °C" to newValue
    }

    override fun onApplyClicked(finalValue: Float?) {
        // With no interval selected, apply does nothing. Otherwise only the chosen interval's
        // label and stored temperature change, and they always change together.
        when (fragment.selectedInterval) {
            null -> {}
            RaltetecCalendarSettingsFragment.SelectedInterval.FIRST -> run {
                // Locale.US keeps a dot as the decimal separator. A null finalValue is shown and
                // stored as 5.
                fragment.firstRangeTempTextView.text =
                    String.format(Locale.US, "%.1f", finalValue ?: 5f) + " °C"
                fragment.firstRangeTemp = finalValue ?: 5f
            }
            RaltetecCalendarSettingsFragment.SelectedInterval.SECOND -> run {
                fragment.secondRangeTempTextView.text =
                    String.format(Locale.US, "%.1f", finalValue ?: 5f) + " °C"
                fragment.secondRangeTemp = finalValue ?: 5f
            }
            RaltetecCalendarSettingsFragment.SelectedInterval.THIRD -> run {
                fragment.thirdRangeTempTextView.text =
                    String.format(Locale.US, "%.1f", finalValue ?: 5f) + " °C"
                fragment.thirdRangeTemp = finalValue ?: 5f
            }
            RaltetecCalendarSettingsFragment.SelectedInterval.FOURTH -> run {
                fragment.fourthRangeTempTextView.text =
                    String.format(Locale.US, "%.1f", finalValue ?: 5f) + " °C"
                fragment.fourthRangeTemp = finalValue ?: 5f
            }
        }
    }
}
