/*
 * Shows MultiRangeSeekBar.Time values in a spinner, with the app's toolbar text layout when closed
 * and the app's own drop-down row layout when open.
 */
package com.raltetec.views.spinner

import android.content.Context
import android.widget.ArrayAdapter
import com.raltetec.R
import com.raltetec.views.rangeseekbar.MultiRangeSeekBar

/**
 * The quarter-hour times ("HH:mm") of a time-range spinner.
 */
class SpinnerTimeRangeAdapter(context: Context, items: List<MultiRangeSeekBar.Time>) :
    ArrayAdapter<MultiRangeSeekBar.Time>(context, R.layout.toolbar_spinner_text_item, items) {
    init {
        setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
    }
}
