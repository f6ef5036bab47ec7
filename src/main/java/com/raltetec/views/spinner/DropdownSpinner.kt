/*
 * Lets a caller register a two-argument lambda instead of a full OnItemSelectedListener; each call
 * to onItemChanged replaces the listener set before.
 */
package com.raltetec.views.spinner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner

/**
 * A drop-down spinner that hands each selection, the first one included, to one callback.
 */
class DropdownSpinner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatSpinner(context, attrs) {

    /**
     * Passes on only the parent and position; the row view and id are dropped.
     */
    fun onItemChanged(callback: (AdapterView<*>?, Int) -> Unit) {
        onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                callback(parent, position)

            // Losing the selection never reaches the callback.
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }
}
