/*
 * Sets the shared boolean flag to true when a Timer runs it.
 */
package com.raltetec.config

import java.util.TimerTask
import kotlin.jvm.internal.Ref

class ScheduleTimerTask(private val initialized: Ref.BooleanRef) : TimerTask() {
    override fun run() {
        initialized.element = true
    }
}
