/*
 * One schedule time slot with its times, limits and temperature. Gateway V2 input is scaled by 15
 * on construction, and the getReal methods divide by 15 again to give the raw units back.
 */
package com.raltetec.models

import com.raltetec.util.Constants

class RaltetecSlot {
    var index = 0
    var realSlot = false
    var gatewayV2 = false
    var startTime = 0
    var endTime = 0
    var minStartTime = 0
    var maxEndTime = 0
    var temperature = 0f

    constructor(
        realSlot: Boolean,
        startTime: Int,
        endTime: Int,
        temperature: Int,
        index: Int,
        gatewayV2: Boolean,
        minStartTime: Int,
        maxEndTime: Int
    ) {
        this.realSlot = realSlot
        this.index = index
        this.gatewayV2 = gatewayV2
        this.temperature = Constants.getFloat(temperature)
        // Gateway V2 times arrive in 15-minute units
        if (this.gatewayV2) {
            this.startTime = startTime * 15
            this.endTime = endTime * 15
            this.minStartTime = minStartTime * 15
            this.maxEndTime = maxEndTime * 15
        } else {
            this.startTime = startTime
            this.endTime = endTime
            this.minStartTime = minStartTime
            this.maxEndTime = maxEndTime
        }
        this.temperature = Constants.getFloat(temperature)
    }

    /**
     * Integer division truncates, so a non-V2 start of 100 yields 6.
     */
    fun getRealStartTime(): Int {
        return startTime / 15
    }

    fun getRealEndTime(): Int {
        return endTime / 15
    }
    fun getRealMinStartTime(): Int {
        return minStartTime / 15
    }

    fun getRealMaxEndTime(): Int {
        return maxEndTime / 15
    }

    /**
     * Each unit is a quarter degree, so 1440 gives 360 and 720 gives 180.
     */
    fun getStartTimeAngle(): Float {
        return startTime * 0.25f
    }

    fun getEndTimeAngle(): Float {
        return endTime * 0.25f
    }

    /**
     * Only real slots contribute; the sum is truncated to Int after the float temperature is
     * added, so 60, 120 and 21.5 give 2 * 201 = 402.
     */
    override fun hashCode(): Int {
        return if (realSlot) {
            2 * (startTime + endTime + temperature).toInt()
        } else 0
    }
}
