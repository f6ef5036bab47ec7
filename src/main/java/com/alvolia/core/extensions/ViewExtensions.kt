package com.alvolia.core.extensions

import android.view.View
import android.view.ViewGroup
import kotlin.reflect.KClass

/** Shows the view, or hides it without keeping its space. */
fun View.setVisible(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

/** The views of [type] in this view and below it, in layout order (depth first, parents first). */
fun <T : View> View.getViewsByType(type: KClass<T>): List<T> {
    val views = mutableListOf<T>()
    if (type.isInstance(this)) {
        @Suppress("UNCHECKED_CAST")
        views.add(this as T)
    }
    if (this is ViewGroup) {
        for (i in 0 until childCount) views.addAll(getChildAt(i).getViewsByType(type))
    }
    return views
}
