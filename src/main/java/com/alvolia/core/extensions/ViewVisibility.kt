package com.alvolia.core.extensions

import android.view.View

/** Whether the view is shown; false hides it without keeping its space. */
var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
