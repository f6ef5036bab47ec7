/*
 * Defines the contract for turning IoT message strings into temperature, schedule and preset
 * models and for building outgoing payload strings from those models. Several preset-related
 * methods carry default bodies that return an empty string or array, so an implementation only
 * overrides them where it supports presets. The nested classes hold decoded device state. Their
 * subclasses fill it through parseData and turn it back into text through getASCIIData.
 */
package com.raltetec.config

import com.raltetec.models.BoilerMode
import com.raltetec.models.RaltetecSchedule
import com.raltetec.models.RaltetecTemperature
import com.raltetec.models.Preset
import com.raltetec.views.rangeseekbar.MultiRangeSeekBar

/**
 * An interface which will parse IOT messages
 */
interface IIotMessageParser {

    /**
     * The default body ignores every argument and yields an empty payload. Callers of an
     * implementation that does not override it get "" rather than an error.
     */
    fun getPayloadForPreset(payload: String, thingRef: String, thingId: String, temperature: RaltetecTemperature, schedule: RaltetecSchedule,
                            day: Int, timeRangeList: List<MultiRangeSeekBar.TimeRange>, temperaturesList: List<Float>,
                            presetList: List<Preset>,
                            timeRangesChanged: Boolean,
                            temperaturesChanged: Boolean,
                            presetsChanged: Boolean): String {
        return ""
    }

    /**
     * Unless overridden, this returns a zero-length array for any presetNum, so callers must
     * handle an empty result.
     */
    fun getPreset(message : String, thingRef: String, thingId: String, presetNum : Int) : Array<Pair<MultiRangeSeekBar.TimeRange, Float>>  {
        return arrayOf()
    }

    /**
     * Unless overridden, this returns an empty array, so a parser without preset support reports
     * no presets.
     */
    fun getPresetsList(message: String, thingRef: String, thingId: String): Array<Preset> {
        return arrayOf()
    }

    fun parseTemperature(message: String, thingRef: String, thingId: String): RaltetecTemperature

    fun getPayloadAssistance(payload: String, assistance : Boolean, complete: Boolean) : String

    fun parseSchedule(message: String, thingRef: String, thingId: String, tempOff: Float): RaltetecSchedule

    /**
     * resetAwayStatus defaults to NONE, so call sites that omit it compile unchanged.
     */
    fun getPayload(payload: String, thingRef: String, schedule: RaltetecSchedule, temperature: RaltetecTemperature, remove : Boolean,
                   complete: Boolean, thingId: String, resetAwayStatus: ResetAwayStatus = ResetAwayStatus.NONE): String

    fun checkIfSensor(message : String, thingId : String) : Boolean

    fun checkIfSensorFromShadow(message : String, ref : String, thingId: String) : Boolean

    enum class ResetAwayStatus {
        NONE, RESET_DEVICE, RESET_STATUS, RESET_HOURS
    }

    class StatoRaltetec {
        var stato: Int = 0
    }

    /**
     * Both properties are derived from the one packed stato integer. For example, stato 0x43 gives
     * statoCrono 3 (bits 0–1) and statoRle 1 (bit 6 shifted down), so statoCrono ranges 0..3 and
     * statoRle is 0 or 1.
     */
    open class StatoDocking {

        /**
         * Being protected, stato can only be assigned by subclasses, which is why the class is
         * open.
         */
        protected var stato: Int = 0

        val statoCrono: Int
            get() = this.stato and 0x03

        val statoRle: Int
            get() = (this.stato and 0x40) shr 6
    }

    /**
     * The fields are protected and start at zero, false, OFF or fresh state objects. They hold
     * meaningful values only after a subclass's parseData has run.
     */
    abstract class UnionData {

        protected var allarmi: Int = 0
        protected var meteo: Int = 0
        protected var modelloStufa: Int = 0
        protected var tempAmbiente: Int = 0
        protected var umidita: Int = 0
        protected var tempSet: Int = 0
        protected var tempPercepita: Int = 0
        protected var livelloBatteria: Int = 0
        protected var tempEsterna: Int = 0

        protected var tempOff: Int = 0
        protected var tempDifferenzialeSup: Int = 0
        protected var tempDifferenzialeInf: Int = 0
        protected var tempDifferenziale: Int = 0
        protected var power: Int = 0
        protected var statoStufa: Int = 0

        protected var releError: Boolean = false
        protected var otError: Boolean = false
        protected var modalitaAttiva: Boolean = false
        protected var modalita: BoilerMode = BoilerMode.OFF

        protected var statoRaltetec = StatoRaltetec()
        protected var statoDocking = StatoDocking()
        protected var isV2Gateway: Boolean = false
        protected var isV3Gateway: Boolean = false

        abstract fun getASCIIData(thingId: String): String

        abstract fun parseData(dataString: String, thingId: String): Boolean

        // Combines two bytes into a 16-bit value: first is the low byte, second the high byte
        fun toDevice(first: Int, second: Int): Int = (second and 0x00FF shl 8 or (first and 0x00FF))
    }

    data class Slot(var timeStart: Int, var timeEnd : Int, var temperature: Int)

    /**
     * equals and hashCode are overridden because a data class compares array properties by
     * reference. contentEquals compares slots element by element using Slot's generated equals.
     */
    data class Day(val slots: Array<Slot>) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // This rejects null and any object of another class before the cast below.
            if (javaClass != other?.javaClass) return false

            other as Day

            if (!slots.contentEquals(other.slots)) return false

            return true
        }

        override fun hashCode(): Int {
            return slots.contentHashCode()
        }
    }

    abstract class Chrono {
        /**
         * Seven days of four slots, all zeroed. The initializer lambda runs per element, so each
         * slot is a separate object and can be mutated independently.
         */
        protected var weekChronoValues: Array<Day> = Array(7) { Day(Array(4) { Slot(0, 0, 0) }) }

        abstract fun parseData(dataString: String, isV2Gateway: Boolean): Boolean

        abstract fun getASCIIData(thingId: String): String

        /**
         * Builds one line per slot for all seven days in order, 28 lines by default. The index i
         * restarts at 0 for each day, no day boundary is marked, and timeEnd is not printed.
         */
        open fun print(): String {
            var log = "{"
            for (schedule in weekChronoValues) {
                for (i in 0 until schedule.slots.size) {
                    val slot = schedule.slots.get(i)
                    log += "\nSlot $i: ${slot.timeStart}, ${slot.temperature}"
                }
            }
            log += "}"
            return log
        }
    }

    abstract class UdverData {
        protected var assistance = 0

        abstract fun parseData(dataString: String): Boolean
        abstract fun getAsciiData(dataString: String): String
    }
}
