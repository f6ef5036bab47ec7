package com.raltetec.views.spinner

import android.content.Context
import android.widget.ArrayAdapter
import java.util.Locale

/**
 * The countries of the phone's locales by display name, each once, in alphabetical order.
 */
class SpinnerLocaleAdapter(context: Context) : ArrayAdapter<String>(
    context,
    android.R.layout.simple_spinner_item,
    Locale.getAvailableLocales().map { it.displayCountry }.filter { it.isNotEmpty() }.distinct().sorted()
) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
