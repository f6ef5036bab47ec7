package com.alvolia.shared

import android.widget.ImageButton

import androidx.fragment.app.DialogFragment

/**
 * A [DialogFragment] for managing the schedule and schedule programs.
 *
 */
abstract class ScheduleFragmentBase : DialogFragment(), IUpdatable {

    /**
     * Subclasses must assign this before access because it is lateinit.
     */
    protected lateinit var offTemperatureButton: ImageButton

    abstract override fun update(message: String)

}
