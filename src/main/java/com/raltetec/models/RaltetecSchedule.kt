/*
 * Stores heating time slots for each weekday in one map keyed "day_slot", so day 2 slot 5 lives
 * under "2_5". Days are read back as ordered slot lists, copied from one day to another by
 * rebuilding each slot, and compared by content. A sanitary chrono byte array is kept with the
 * slots and counts in equality.
 */
package com.raltetec.models

import com.raltetec.util.Constants
import java.util.Calendar

class RaltetecSchedule {

    private val schedule: MutableMap<String, RaltetecSlot> = mutableMapOf()
    var sanitaryChrono: ByteArray = ByteArray(0)

    /**
     * Slots 0 to 3 always take a place, null when absent, while slots 4 to 10 appear only if
     * stored; keys "2_0", "2_1" and "2_5" give [s0, s1, null, null, s5].
     */
    fun getDaySchedule(day: Int): List<RaltetecSlot?> {
        val daySchedule: MutableList<RaltetecSlot?> = mutableListOf()
        val prefix = "${day}_"
        daySchedule.add(schedule["${prefix}0"])
        daySchedule.add(schedule["${prefix}1"])
        daySchedule.add(schedule["${prefix}2"])
        daySchedule.add(schedule["${prefix}3"])
        for (i in 4..10) {
            if (schedule.containsKey("${prefix}$i")) {
                daySchedule.add(schedule["${prefix}$i"])
            }
        }
        return daySchedule
    }

    val todaySchedule: List<RaltetecSlot?>
        get() {
            // DAY_OF_WEEK counts from Sunday as 1, so the subtraction gives Sunday 0 through
            // Saturday 6.
            val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
            return getDaySchedule(currentDay)
        }

    fun getSlotSchedule(day: Int, slot: Int): RaltetecSlot? {
        val prefix = "${day}_"
        return schedule["$prefix$slot"]
    }

    fun addSchedule(day: Int, slot: Int, raltetecSlot: RaltetecSlot) {
        val prefix = "${day}_"
        schedule["$prefix$slot"] = raltetecSlot
    }

    fun copySlots(fromDay: Int, toDay: Int) {
        val schedule: List<RaltetecSlot?> = getDaySchedule(fromDay)
        val destSchedule: List<RaltetecSlot?> = getDaySchedule(toDay)
        val destPrefix = "${toDay}_"
        // Removal keys come from each slot's own index, so a destination entry is cleared only
        // where its stored index matches its key; null places map to "toDay_null" and remove
        // nothing.
        for (slot in destSchedule) {
            this.schedule.remove("$destPrefix${slot?.index}")
        }
        for (slot in schedule) {
            if (slot == null) continue
            val add: RaltetecSlot
            // Times are passed in 15-minute units because the constructor multiplies them by 15
            // again, so a start of 450 goes in as 30 and comes back as 450.
            if (slot.gatewayV2) {
                add = RaltetecSlot(
                    slot.realSlot,
                    slot.getRealStartTime(),
                    slot.getRealEndTime(),
                    Constants.getInt(slot.temperature),
                    slot.index,
                    slot.gatewayV2,
                    slot.getRealMinStartTime(),
                    slot.getRealMaxEndTime()
                )
            } else {
                add = RaltetecSlot(
                    slot.realSlot,
                    slot.startTime,
                    slot.endTime,
                    Constants.getInt(slot.temperature),
                    slot.index,
                    slot.gatewayV2,
                    slot.getRealMinStartTime(),
                    slot.getRealMaxEndTime()
                )
            }
            this.schedule["$destPrefix${slot.index}"] = add
        }
    }

    /**
     * Equal schedules hold the same keys, with the same times and temperature in each real slot,
     * and the same sanitary chrono. Non-real slots count only as not real, as in hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is RaltetecSchedule) {
            // Because the key sets are equal first, getValue always finds the other slot and does
            // not throw.
            schedule.keys == other.schedule.keys && sanitaryChrono.contentEquals(other.sanitaryChrono) &&
                schedule.all { (key, slot) -> other.schedule.getValue(key).let { it.realSlot == slot.realSlot &&
                    (!slot.realSlot || it.startTime == slot.startTime && it.endTime == slot.endTime && it.temperature == slot.temperature) } }
        } else {
            false
        }
    }

    /**
     * Summing the per-slot hashes makes the result independent of map order, and non-real slots
     * add 0, as equals ignores their times.
     */
    override fun hashCode(): Int {
        var hashCode = 0
        for ((_, value) in schedule) {
            hashCode += value.hashCode()
        }
        return hashCode
    }

}
