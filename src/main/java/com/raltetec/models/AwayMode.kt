/*
 * Away mode options, each paired with an integer code.
 */
package com.raltetec.models

enum class AwayMode(val value: Int) {
    OFF(0),
    MANUAL(1),
    GEOLOC(2),
    ESCAPE(3)
}
