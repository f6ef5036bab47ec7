/*
 * Maps true to View.VISIBLE and false to View.GONE, never INVISIBLE.
 */
package com.alvolia.ui.converters

import android.view.View

@Suppress("unused")
object VisibilityConverter {
    @JvmStatic
    fun booleanToVisibility(value: Boolean): Int {
        return if (value) View.VISIBLE else View.GONE
    }
}
