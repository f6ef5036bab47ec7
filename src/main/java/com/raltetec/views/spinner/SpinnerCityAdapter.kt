package com.raltetec.views.spinner

import android.content.Context
import android.widget.ArrayAdapter
import com.raltetec.models.json.City

/**
 * The cities of the province spinner, each shown as "City (PR)".
 */
class SpinnerCityAdapter(context: Context, cities: List<City>) :
    ArrayAdapter<City>(context, android.R.layout.simple_spinner_item, cities) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
