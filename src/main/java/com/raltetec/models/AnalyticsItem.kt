/*
 * Holds averaged temperature, humidity and status readings for one labelled time group. setItems
 * can nest further items of the same type.
 */
package com.raltetec.models

class AnalyticsItem (
    var groupLabel: String?,
    var time: String?,
    var averageAmbientTemp: Float,
    var averageExternalTemp: Float,
    var averageSetTemp: Float,
    var rleStatus: Int,
    var averageInternalHumidity: Int,
) {
    var setItems: List<AnalyticsItem>? = null
}
