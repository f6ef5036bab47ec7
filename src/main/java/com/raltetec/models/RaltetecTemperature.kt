/*
 * Holds one status snapshot of the heating device: readings, boiler limits, modes and an optional
 * sensor. The four constructor temperatures and the values given to the three Int setters pass
 * through Constants.getFloat before they are stored, while the other fields are set directly.
 * meteoImg combines the meteo code with the current hour to choose a weather drawable.
 */
package com.raltetec.models

import com.raltetec.R
import com.raltetec.util.Constants
import java.util.Calendar

class RaltetecTemperature(
    ambientTemperature: Int,
    targetTemperature: Int,
    externalTemperature: Int,
    perceivedTemperature: Int,
    var ambientHumidity: Int,
    var dockingStatus: Int,
    var flameStatus: Int
) {
    var activeAwayDevices = BooleanArray(2)
    var awayDevicesStatus = BooleanArray(2)
    var versione = ""
    var latitude = 0.0f
    var longitude = 0.0f
    var ambientTemperature = 0f
    var targetTemperature = 0f
    var externalTemperature = 0f
    var perceivedTemperature = 0f
    var awayHours = 0
    var awayMode = 0
    var alarm = 0
    var otError = false
    var releError = false
    var maxBoilerFlow = 0.0f
    var minBoilerFlow = 0.0f
    var tempSanitario = 0.0f
    var tempOff = 0.0f
    var setMandata = 0.0f
    var offsetMandata = 0.0f
    var stufaStatus = 0
    var tempAntigelo = 0
    var antilegionella = 0
    var modalita: BoilerMode? = null
    var remoteAssistance: Boolean? = false
    var modalitaAttiva: Boolean? = false
    var bandaProporzionaleMTA = 0
    var tempoIntegrativoMTA = 0
    var modalitaConfirm: BoilerMode? = null
    var tempWaterMin = 0
    var visualizzaModalita = false
    var tempMinOtc = 0
    var tempMaxOtc = 0
    var modello = 0
    var meteo = 2
    var maxSanitary: Float = 0.0F
    var minSanitary: Float = 0.0F
    var sensor: RaltetecSensor? = null

    /**
     * Runs after the property initializers above, so these converted values replace the 0f
     * defaults.
     */
    init {
        this.ambientTemperature = Constants.getFloat(ambientTemperature)
        this.targetTemperature = Constants.getFloat(targetTemperature)
        this.externalTemperature = Constants.getFloat(externalTemperature)
        this.perceivedTemperature = Constants.getFloat(perceivedTemperature)
    }

    fun showFlame(): Boolean {
        // Only the value 1 shows a flame; any other status hides it.
        return flameStatus == 1
    }

    private val isNight: Boolean
        get() {
            val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
            // Hours 0 to 5 and 19 to 23 count as night, so 18:59 still counts as day.
            return hour < 6 || hour > 18
        }
    val meteoImg: Int
        get() {
            var res = R.drawable.meteo_1

            // Code -1 gives 0 as no image, and codes not listed keep the day default, so 5 gives
            // meteo_1 while 0 at 20:00 gives meteo_1_n.
            when (meteo) {
                -1             -> res = 0
                0, 1           -> res = if (isNight) R.drawable.meteo_1_n else R.drawable.meteo_1
                2              -> res = R.drawable.meteo_2
                3              -> res = R.drawable.meteo_3
                4              -> res = R.drawable.meteo_4
                9, 10          -> res = R.drawable.meteo_9
                11             -> res = R.drawable.meteo_11
                13             -> res = R.drawable.meteo_13
            }
            return res
        }

    /**
     * Takes an Int, so it overloads the Float setter that the tempOff property already has.
     */
    fun setTempOff(tempOff: Int) {
        this.tempOff = Constants.getFloat(tempOff)
    }

    fun setSetMandata(setMandata: Int) {
        this.setMandata = Constants.getFloat(setMandata)
    }

    fun setSanitaryTemp(tempSanitario: Int) {
        this.tempSanitario = Constants.getFloat(tempSanitario)
    }
}
