/*
 * Maps the fixed presets to their display labels, and looks one up by exact label match.
 */
package com.raltetec.models

import kotlin.jvm.JvmStatic

enum class Preset(val description: String) {
    Preset1("Cal 1"),
    Preset2("Cal 2"),
    Preset3("Cal 3"),
    Preset4("Cal 4"),
    None("-");

    companion object {
        @JvmStatic
        fun fromDescription(description: String): Preset {
            for (preset in values()) {
                if (preset.description == description) {
                    return preset
                }
            }
            // Any label that matches no preset, such as "Cal 5", also yields None.
            return None
        }
    }
}
