/*
 * Shows and edits one thermostat entry, picked by thingRef, inside a device's IoT shadow JSON.
 * newInstance puts the shadow name, thing name, thingRef and the first shadow JSON into the
 * arguments. onCreate reads them back and saves the last device to preferences. onCreateView
 * parses temperature and schedule, binds the views and wires the dial, boiler-mode buttons, away
 * dialog and schedule button. Later messages come in through update, which parses again and
 * redraws only when the entry changed; user edits go out through interactionListener.updateShadow,
 * and away mode 2 drives a WorkManager location job.
 */
package com.raltetec.config

import com.alvolia.shared.MainFragmentBase
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.raltetec.R
import com.raltetec.app.MainActivity
import com.raltetec.models.BoilerMode
import com.raltetec.models.RaltetecSchedule
import com.raltetec.service.AwayLocationWorker
import com.raltetec.service.ImmergasService
import com.raltetec.util.CognitoProvider
import com.raltetec.utility.PermissionUtil
import com.raltetec.utility.PreferenceHelper
import com.raltetec.views.dial.DialView
import com.alvolia.core.extensions.visible
import com.alvolia.core.extensions.shortHexToFullHexColor
import com.alvolia.core.result.Result

import dagger.hilt.android.AndroidEntryPoint

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlin.math.round

import org.json.JSONObject

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

@AndroidEntryPoint(MainFragmentBase::class)
class RaltetecFragment : Hilt_RaltetecFragment(R.layout.fragment_raltetec), EasyPermissions.PermissionCallbacks {

    @Inject
    lateinit var iotMessageParser: IIotMessageParser

    @Inject
    lateinit var immergasService: ImmergasService

    @Inject
    lateinit var preferenceHelper: PreferenceHelper

    /**
     * Shown in place of mainLayout whenever temperature or schedule can't be parsed; update also
     * treats its visibility as a reason to redraw even when the values have not changed.
     */
    private lateinit var disconnectedLayout: RelativeLayout
    private lateinit var mainLayout: ConstraintLayout
    private lateinit var dialView: DialView
    private lateinit var externalTemperatureImage: ImageView
    private lateinit var alarmCodeText: TextView
    private lateinit var alarmDescriptionText: TextView
    private lateinit var lastUpdatedText: TextView
    private lateinit var relayOffImage: ImageView
    private lateinit var modeChillImage: ImageButton
    private lateinit var thermostatModeText: TextView
    private lateinit var awayButton: ImageButton
    /**
     * Captured from the target text in onCreateView; generateCenterSpannableText puts this color
     * back, while a dial drag paints the text black until the next redraw.
     */
    private lateinit var targetTemperatureDefaultTextColor: ColorStateList
    lateinit var scheduleButton: Button
    private var thingName: String? = null
    private var thingRef: String? = null

    /**
     * The pending task that re-enables the schedule button, kept so a confirming update can cancel
     * it and schedule a shorter one.
     */
    private var scheduleButtonEnableTimer: TimerTask? = null

    private var locale: Locale? = null
    /**
     * Set by a boiler-mode tap and cleared when the re-enable task runs; update only shortens the
     * wait while this is true.
     */
    var didChangeBoilerMode = false
    /**
     * Stays true until onCreateView has parsed both temperature and schedule and bound every view.
     */
    var noContent = true
        private set
    /**
     * Assigned only in update from dockingStatus; the dial listener reads it to switch AUTOMATIC
     * to SEMI_AUTOMATIC.
     */
    private var thermostatMode: ThermostatMode? = null
    val permissionUtil = PermissionUtil

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // EasyPermissions turns the raw result into the onPermissionsGranted or
        // onPermissionsDenied callbacks below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            0 -> {
                val raltetecTemperature = raltetecTemperature
                // The worker is restarted only if the entry is still in away mode 2 when the grant
                // arrives; any other state leaves the work queue untouched.
                if (raltetecTemperature == null || raltetecTemperature.awayMode != 2) return
                startWorker(true)
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // If the user has blocked the prompt for good, the only way left is the system settings
        // screen; otherwise request code 0 is asked again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        } else {
            when (requestCode) {
                0 -> {
                    permissionUtil.requestLocationPermissions(requireContext(), this)
                }
            }
        }
    }

    /**
     * Applies a mode locally and sends it at once, then shows the chosen button in its
     * not-confirmed style until a shadow update redraws it with refreshBoilerModeImages.
     */
    private fun setBoilerMode(boilerMode: BoilerMode) {
        didChangeBoilerMode = true
        raltetecTemperature?.modalita = boilerMode
        interactionListener?.updateShadow(raltetecTemperature, raltetecSchedule)
        // Locks the schedule button for 30 seconds, or for less once update sees the device report
        // the same mode.
        disableScheduleButton()
        when (boilerMode) {
            BoilerMode.OFF -> {
                modeOffImage.setImageResource(R.drawable.btn_off_not_confirmed)
                modeSummerImage.setImageResource(R.drawable.btn_summer_unselected)
                modeWinterImage.setImageResource(R.drawable.btn_winter_unselected)
                modeChillImage.setImageResource(R.drawable.btn_chill_unselected)
            }
            BoilerMode.SUMMER -> {
                modeOffImage.setImageResource(R.drawable.btn_off_unselected)
                modeSummerImage.setImageResource(R.drawable.btn_summer_not_confirmed)
                modeWinterImage.setImageResource(R.drawable.btn_winter_unselected)
                modeChillImage.setImageResource(R.drawable.btn_chill_unselected)
            }
            BoilerMode.WINTER -> {
                modeOffImage.setImageResource(R.drawable.btn_off_unselected)
                modeSummerImage.setImageResource(R.drawable.btn_summer_unselected)
                modeWinterImage.setImageResource(R.drawable.btn_winter_not_confirmed)
                modeChillImage.setImageResource(R.drawable.btn_chill_unselected)
            }
            BoilerMode.COOLING -> {
                modeOffImage.setImageResource(R.drawable.btn_off_unselected)
                modeSummerImage.setImageResource(R.drawable.btn_summer_unselected)
                modeWinterImage.setImageResource(R.drawable.btn_winter_unselected)
                modeChillImage.setImageResource(R.drawable.btn_chill_not_confirmed)
            }
            else -> {}
        }
    }

    /**
     * Draws the mode buttons from the mode the device reported, with the chosen one in its
     * selected style; a null or unmatched mode leaves all four images as they are.
     */
    private fun refreshBoilerModeImages() {
        when (raltetecTemperature?.modalita) {
            BoilerMode.OFF -> {
                modeOffImage.setImageResource(R.drawable.btn_off_selected)
                modeSummerImage.setImageResource(R.drawable.btn_summer_unselected)
                modeWinterImage.setImageResource(R.drawable.btn_winter_unselected)
                modeChillImage.setImageResource(R.drawable.btn_chill_unselected)
            }
            BoilerMode.SUMMER -> {
                modeOffImage.setImageResource(R.drawable.btn_off_unselected)
                modeSummerImage.setImageResource(R.drawable.btn_summer_selected)
                modeWinterImage.setImageResource(R.drawable.btn_winter_unselected)
                modeChillImage.setImageResource(R.drawable.btn_chill_unselected)
            }
            BoilerMode.WINTER -> {
                modeOffImage.setImageResource(R.drawable.btn_off_unselected)
                modeSummerImage.setImageResource(R.drawable.btn_summer_unselected)
                modeWinterImage.setImageResource(R.drawable.btn_winter_selected)
                modeChillImage.setImageResource(R.drawable.btn_chill_unselected)
            }
            BoilerMode.COOLING -> {
                modeOffImage.setImageResource(R.drawable.btn_off_unselected)
                modeSummerImage.setImageResource(R.drawable.btn_summer_unselected)
                modeWinterImage.setImageResource(R.drawable.btn_winter_unselected)
                modeChillImage.setImageResource(R.drawable.btn_chill_selected)
            }
            else -> {}
        }
    }

    /**
     * Controlla che il gateway sia raggiungibile controllando l'OTA della stringa JSON
     */
    private fun checkGatewayIsAlive() {

        // A non-zero timestamp takes the first branch, which shows the last update time instead of
        // alarms; zero means the alarm lookup runs.
        val otaTimestamp = CognitoProvider.getGatewayUpdateTime(shadowData)

        // Hidden first so that every early return below, and the timestamp branch, leaves no stale
        // alarm on screen.
        alarmLayout.visibility = View.INVISIBLE

        if(otaTimestamp != 0L){
            //gateway NON raggiungibile
            val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", locale)
            val otaGatewayDate = Date(otaTimestamp)
            lastUpdatedText.visibility = View.VISIBLE
            lastUpdatedText.text = getText(R.string.last_update).toString() + " " + dateFormat.format(otaGatewayDate)
        } else {
            //gateway raggiungibile
            lastUpdatedText.visibility = View.INVISIBLE

            // When the lookup does not return Result.Success, no text is set but the alarm layout
            // is still made visible at the end.
            val anomaliesResult = immergasService.getAnomalies(requireContext())

            if (anomaliesResult is Result.Success) {
                val anomalies = anomaliesResult.value

                // Order matters: an OT error with active mode wins over a relay error, and both
                // win over the numeric alarm code. A relay error on a thingRef other than UD1 to
                // UD3, or an alarm of 0, returns and leaves the layout hidden.
                val anomaly = when {
                    raltetecTemperature?.otError == true && raltetecTemperature?.modalitaAttiva == true ->
                        anomalies.firstOrNull { it.faultCode == 31 }
                    raltetecTemperature?.releError == true -> {
                        when (thingRef) {
                            "UD1" -> anomalies.firstOrNull { it.faultCode == 150 }
                            "UD2" -> anomalies.firstOrNull { it.faultCode == 151 }
                            "UD3" -> anomalies.firstOrNull { it.faultCode == 152 }
                            else -> return
                        }
                    }
                    raltetecTemperature?.alarm == 0 -> return
                    else -> anomalies.firstOrNull { it.faultCode == raltetecTemperature?.alarm }
                }

                Timber.d("anomaly: (${anomaly?.faultCode}) - ${anomaly?.text1En}")

                anomaly?.let { a ->
                    alarmCodeText.setTextColor(Color.parseColor(a.color1.shortHexToFullHexColor()))
                    val lang = locale?.language ?: "en"
                    // The code is padded to three digits, so faultCode 31 shows as "E031" followed
                    // by the title in the locale's language, or English when no locale is set.
                    alarmCodeText.text = "E${a.faultCode.toString().padStart(3, '0')} ${a.getTitleLocalizedMessage(lang)}"
                    alarmDescriptionText.setTextColor(Color.parseColor(a.color2.shortHexToFullHexColor()))
                    alarmDescriptionText.text = a.getDescriptionLocalizedMessage(lang)
                }
            }

            // Reached even when no anomaly matched, which shows the layout with whatever text it
            // held before.
            alarmLayout.visibility = View.VISIBLE
        }

    }

    fun refreshChrono(schedule: RaltetecSchedule?) {
        // Only stores the schedule; nothing is redrawn here, and it is sent with the next
        // updateShadow.
        this.raltetecSchedule = schedule
    }

    fun disableScheduleButton(){
        scheduleButton.isEnabled = false
        // Timer tasks run on a background thread, so the button change is posted back to the UI
        // thread; once the fragment has no activity the task does nothing.
        scheduleButtonEnableTimer = object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    scheduleButton.isEnabled = true
                    didChangeBoilerMode = false
                }
            }
        }
        // Each call starts a new non-daemon Timer that runs this one task after 30 000 ms.
        Timer("disable", false).schedule(scheduleButtonEnableTimer, TimeUnit.SECONDS.toMillis(30))
    }

    /**
     * Expects a shadow message with state.reported holding the thingRef value and its "_C"
     * companion; a missing key throws and is caught below, and then stopProcess still runs.
     */
    override fun update(message: String) {
        try {
            val state=JSONObject(message).getJSONObject("state")
            if(state.has("reported")) {
                val reportedJson = state.getJSONObject("reported")

                val tempVal: String = reportedJson.getString(thingRef)
                val tempCVal: String = reportedJson.getString(thingRef + "_C")

                // If the old shadow can't be read, both stay empty, so any non-empty reported
                // value counts as changed and forces a redraw.
                var prevTempVal = ""
                var prevTempCVal = ""
                try {
                    val oldShadowJson =
                        JSONObject(shadowData).getJSONObject("state").getJSONObject("reported")
                    prevTempVal = oldShadowJson.getString(thingRef)
                    prevTempCVal = oldShadowJson.getString(thingRef + "_C")
                } catch (e: Exception) {
                    Timber.e(
                        e,
                        String.format("updateData: couldn't retrieve %s infos", thingRef)
                    )
                }

                // The non-null assertions throw when the arguments lacked thingRef or thingName;
                // the outer catch handles that like a bad message.
                val parsedTemp = iotMessageParser.parseTemperature(message, thingRef!!, thingName!!)

                // aggiorna solo se i valori sono cambiati, se c'è un sensore o se il dispositivo risultava disconnesso
                if (tempCVal != prevTempCVal ||
                    tempVal != prevTempVal || parsedTemp?.sensor != null || disconnectedLayout.visibility == View.VISIBLE){
                    if (parsedTemp != null) {
                        Timber.w("Modalita corrente: %s", raltetecTemperature?.modalita.toString())
                        Timber.w("Modalita letta: %s", parsedTemp.modalita.toString())
                        // Compared before raltetecTemperature is replaced, so the local mode set
                        // by a tap is checked against the reported one. A match cuts the remaining
                        // lock to 10 seconds.
                        if (raltetecTemperature?.modalita == parsedTemp.modalita && didChangeBoilerMode) {
                            scheduleButtonEnableTimer?.cancel()
                            scheduleButtonEnableTimer = object : TimerTask() {
                                override fun run() {
                                    activity?.runOnUiThread {
                                        scheduleButton.isEnabled = true
                                    }
                                    didChangeBoilerMode = false
                                }
                            }
                            Timer("disable", false).schedule(scheduleButtonEnableTimer, TimeUnit.SECONDS.toMillis(10))
                        }
                        // The accepted message becomes the baseline for the next change check and
                        // the timestamp source for checkGatewayIsAlive.
                        shadowData = message
                        raltetecTemperature = parsedTemp
                        // The schedule is parsed with the new entry's tempOff, so it always
                        // matches the temperature just parsed.
                        raltetecSchedule = iotMessageParser.parseSchedule(
                            shadowData ?: "",
                            thingRef ?: "",
                            thingName ?: "",
                            parsedTemp.tempOff
                        )

                        // These early returns leave update before interactionListener.stopProcess
                        // is called.
                        if (raltetecTemperature == null || raltetecSchedule == null) {
                            disconnectedLayout.visibility = View.VISIBLE
                            mainLayout.visibility = View.GONE
                            return
                        } else {
                            disconnectedLayout.visibility = View.GONE
                            mainLayout.visibility = View.VISIBLE

                            // External temperatures inside outOfRangeTemp, or a null one that
                            // falls back to 0, are compared against the range and shown as dashes
                            // when they fall inside it.
                            if (outOfRangeTemp.contains(raltetecTemperature?.externalTemperature ?: 0f)) {
                                externalTemperatureText.text = "---"
                            } else {
                                externalTemperatureText.text =
                                    (raltetecTemperature?.externalTemperature.toString() + "°")
                            }

                            // A dockingStatus other than 0, 1 or 2 leaves both the text and
                            // thermostatMode as they were.
                            when (raltetecTemperature?.dockingStatus) {
                                0 -> {
                                    thermostatModeText.text = getText(R.string.manual_short)
                                    thermostatMode = ThermostatMode.MANUAL
                                }

                                1 -> {
                                    thermostatModeText.text = getText(R.string.automatic_short)
                                    thermostatMode = ThermostatMode.AUTOMATIC
                                }

                                2 -> {
                                    thermostatModeText.text = getText(R.string.semiauto_short)
                                    thermostatMode = ThermostatMode.SEMI_AUTOMATIC
                                }
                            }
                            externalTemperatureImage.setImageResource(raltetecTemperature?.meteoImg ?: 0)

                            relayOffImage.visibility = if(raltetecTemperature?.showFlame() == true) View.VISIBLE else View.GONE
                            // Maps the target onto 0..100 across MIN to MAX, 25.5 degrees in all:
                            // a target of 20 gives (20 - 4.5) / 25.5 × 100 ≈ 60.8. A null target
                            // falls back to MIN and gives 0.
                            dialView.setPercentage(((raltetecTemperature?.targetTemperature?.coerceIn(0f, MAX_TEMP_CELSIUS) ?: MIN_TEMP_CELSIUS) - MIN_TEMP_CELSIUS) / (MAX_TEMP_CELSIUS - MIN_TEMP_CELSIUS) * 100f)
                            generateCenterSpannableText(false, 0f)

                            // awayMode and the dialog index run in opposite order: mode 2 is item
                            // 0, mode 1 is item 1, and mode 0 or anything else is item 2.
                            when (raltetecTemperature?.awayMode) {
                                0 -> selectedAwayItem = 2
                                1 -> selectedAwayItem = 1
                                2 -> selectedAwayItem = 0
                                else -> selectedAwayItem = 2
                            }
                            awayButton.setImageResource(
                                if (raltetecTemperature?.awayMode == 0)
                                    R.drawable.ic_away_inactive
                                else R.drawable.ic_away_active
                            )

                            // Called after the main view is visible, so the alarm or last-update
                            // line reflects the message just accepted.
                            checkGatewayIsAlive()
                            refreshBoilerModeImages()
                        }
                    } else {
                        return
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached after any exception and after messages that needed no redraw or had no reported
        // section.
        interactionListener?.stopProcess()
    }

    /**
     * onSelected picks newValue, the value the user is dragging, over the stored target; the
     * ambient value is always read from the stored entry.
     */
    private fun generateCenterSpannableText(onSelected: Boolean, newValue: Float) {
        val currentAmbientTemp: Float = raltetecTemperature?.ambientTemperature ?: 0f
        val currentSetTemp: Float = if (!onSelected) raltetecTemperature?.targetTemperature ?: MIN_TEMP_CELSIUS else newValue

        if (outOfRangeTemp.contains(currentAmbientTemp)) {
            ambientTemperatureText.text = "--- °C"
        } else {
            ambientTemperatureText.text = "$currentAmbientTemp °C"
        }
        targetTemperatureText.text = "Set: $currentSetTemp °C"
        targetTemperatureText.setTextColor(targetTemperatureDefaultTextColor)
    }

    private var shadowName: String? = null
    /**
     * Holds the last accepted shadow JSON, first from the arguments and then from update.
     */
    private var shadowData: String? = null
    /**
     * Index of the checked item in the away dialog, always derived from awayMode before the dialog
     * opens.
     */
    private var selectedAwayItem = 0

    override fun onDetach() {
        super.onDetach()
        (activity as MainActivity?)?.removeUpdatable(this)
        interactionListener = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the hosting context does not implement OnFragmentInteractionListener.
        interactionListener = context as OnFragmentInteractionListener?
        (activity as MainActivity?)?.addUpdatable(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity != null)
            // Nothing is read or saved without an activity or arguments, and then shadowName,
            // shadowData, thingRef and thingName all stay null.
            activity?.getSharedPreferences("Raltetec", Context.MODE_PRIVATE)?.edit()?.let { editor ->
                arguments?.let {
                    shadowName = it.getString(ARG_SHADOW)
                    shadowData = it.getString(ARG_SHADOW_DATA)
                    thingRef = it.getString(ARG_SHADOW_THING_REF)
                    thingName = it.getString(ARG_SHADOW_THING_NAME)
                    // shadowName is saved as the last device under PREF_LAST_DEVICE.
                    editor.putString(PreferenceHelper.PREF_LAST_DEVICE, shadowName)
                    // The thing id, as MainActivity stores it and the away worker reads it.
                    editor.putString(PreferenceHelper.PREF_LAST_DEVICE_KEY, thingName)
                    editor.apply()
                }
            }
        // From API 24 the first configured locale is used; older versions have only the single
        // deprecated locale field.
        locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales[0]
        } else{
            @Suppress("DEPRECATION")
            resources.configuration.locale
        }
    }

    /**
     * awayMode is the dialog index, not the shadow value: index 0 sets mode 2, index 1 sets mode
     * 1, and index 2 sets mode 0.
     */
    private fun handleAwayModeChoice(awayMode: Int, context: Context) {
        when (awayMode) {
            0 -> {
                awayButton.setImageResource(R.drawable.ic_away_active)
                raltetecTemperature?.awayMode = 2
                interactionListener?.updateShadow(raltetecTemperature, raltetecSchedule)
                // When the device is not registered for away, startWorker(false) only cancels the
                // existing location work.
                startWorker(thingName?.let { preferenceHelper.isCurrentDeviceRegisteredForAway(it) } == true)
            }
            1 -> {
                awayButton.setImageResource(R.drawable.ic_away_active)
                // Mode 1 is applied locally at once, but the shadow is sent only when OK is
                // pressed; Cancel leaves mode 1 set locally but unsent.
                raltetecTemperature?.awayMode = 1
                val dialogView = LayoutInflater.from(context).inflate(R.layout.fragment_away_hour_selection, null, false)
                val npAwayHoursInput = dialogView.findViewById<NumberPicker>(R.id.away_hours_input)
                // The picker limits the away period to between 1 and 96 hours.
                npAwayHoursInput.minValue = 1
                npAwayHoursInput.maxValue = 96
                MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.choose_away_hours)
                    .setView(dialogView)
                    .setPositiveButton(R.string.ok) { di, _ ->
                        raltetecTemperature?.awayHours = npAwayHoursInput.value
                        interactionListener?.updateShadow(raltetecTemperature, raltetecSchedule)
                        di.dismiss()
                    }
                    .setNegativeButton(R.string.cancel) { di, _ ->
                        di.dismiss()
                    }
                    .show()
            }
            2 -> {
                awayButton.setImageResource(R.drawable.ic_away_inactive)
                // Both the unique work and any tagged work are cancelled, so no location job
                // outlives turning away off.
                WorkManager.getInstance(requireContext()).cancelUniqueWork(AwayLocationWorker.TAG)
                WorkManager.getInstance(requireContext()).cancelAllWorkByTag(AwayLocationWorker.TAG)
                raltetecTemperature?.awayMode = 0
                interactionListener?.updateShadow(raltetecTemperature, raltetecSchedule)
            }
        }
    }

    fun startWorker(autoStart: Boolean){
        // Cancelling first means each call clears earlier jobs, even when autoStart is false.
        WorkManager.getInstance(requireContext()).cancelUniqueWork(AwayLocationWorker.TAG)
        WorkManager.getInstance(requireContext()).cancelAllWorkByTag(AwayLocationWorker.TAG)
        val workRequest = OneTimeWorkRequestBuilder<AwayLocationWorker>()
            .addTag(AwayLocationWorker.TAG)
            .build()
        // REPLACE keeps at most one job under this unique name.
        if (autoStart)
            WorkManager.getInstance(requireContext()).enqueueUniqueWork(
                AwayLocationWorker.TAG,
                ExistingWorkPolicy.REPLACE,
                workRequest)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_raltetec, container, false)

        // Both layouts start in their connected state; the parse below may swap them.
        disconnectedLayout = layout.findViewById(R.id.layout_disconnected_device)
        disconnectedLayout.visibility = View.GONE
        
        mainLayout = layout.findViewById(R.id.activity_home)
        mainLayout.visibility = View.VISIBLE
        
        thermostatModeText = layout.findViewById(R.id.text_thermostat_mode)
        
        dialView = layout.findViewById(R.id.layout_temperature_dial)
        dialView.setOnDataChanged { newValue ->
            val newSelectedTemp = round(51f * newValue / 100f) * 0.5f + MIN_TEMP_CELSIUS
            generateCenterSpannableText(true, newSelectedTemp)
            raltetecTemperature?.targetTemperature = newSelectedTemp
            // A manual dial change while in AUTOMATIC moves the entry to SEMI_AUTOMATIC
            // (dockingStatus 2) before the shadow is sent.
            if (thermostatMode == ThermostatMode.AUTOMATIC) {
                thermostatMode = ThermostatMode.SEMI_AUTOMATIC
                thermostatModeText.text = getText(R.string.semiauto_short)
                raltetecTemperature?.dockingStatus = 2
            }
            // Black marks a value the user has changed; the next generateCenterSpannableText call
            // puts the default color back.
            targetTemperatureText.setTextColor(Color.BLACK)

            interactionListener?.updateShadow(raltetecTemperature, raltetecSchedule)
        }
        
        externalTemperatureImage = layout.findViewById(R.id.img_ext_temp)

        externalTemperatureText = layout.findViewById(R.id.text_temp_ext)
        
        alarmLayout = layout.findViewById(R.id.layout_alarm)
        alarmCodeText = layout.findViewById(R.id.text_alarm)
        alarmDescriptionText = layout.findViewById(R.id.text_alarm_description)
        lastUpdatedText = layout.findViewById(R.id.text_update_time)

        raltetecTemperature = iotMessageParser.parseTemperature(shadowData ?: "", thingRef ?: "", thingName ?: "")

        // Without a parsed temperature, the schedule is parsed with 4.5 as tempOff, the same as
        // MIN_TEMP_CELSIUS.
        raltetecSchedule = iotMessageParser.parseSchedule(shadowData ?: "", thingRef ?: "", thingName ?: "", raltetecTemperature?.tempOff ?: 4.5f)

        // On a failed parse only the views bound above exist; the away, mode, schedule and
        // temperature-text views are bound only in the else branch.
        if (raltetecTemperature == null || raltetecSchedule == null) {
            disconnectedLayout.visibility = View.VISIBLE
            mainLayout.visibility = View.GONE
        } else {

            awayButton = layout.findViewById(R.id.away_button)
            awayButton.setImageResource(
                if (raltetecTemperature?.awayMode == 0)
                    R.drawable.ic_away_inactive
                else R.drawable.ic_away_active
            )
            // The away control exists only for thingRef "UD1"; showAwayModeDialog checks the same
            // thing.
            awayButton.visible = thingRef == "UD1"
            awayButton.setOnClickListener {
                showAwayModeDialog(it.context)
            }

            if (raltetecTemperature?.awayMode == 2) {
                // A registered device without location permission asks for it first;
                // onPermissionsGranted then starts the worker.
                if (thingName?.let { preferenceHelper.isCurrentDeviceRegisteredForAway(it) } == true
                    && !permissionUtil.hasLocationPermissions(requireContext())
                ) {
                    permissionUtil.requestLocationPermissions(requireContext(), this)
                } else {
                    startWorker(thingName?.let { preferenceHelper.isCurrentDeviceRegisteredForAway(it) } == true)
                }
            }

            modeLayout = layout.findViewById(R.id.layout_boiler_mode)
            modeLayout.visibility = if(raltetecTemperature?.visualizzaModalita == true) View.VISIBLE else View.GONE


            modeOffImage = layout.findViewById(R.id.mode_off)
            modeOffImage.setOnClickListener {
                setBoilerMode(BoilerMode.OFF)
            }

            modeSummerImage = layout.findViewById(R.id.mode_summer)
            modeSummerImage.setOnClickListener {
                setBoilerMode(BoilerMode.SUMMER)
            }

            modeWinterImage = layout.findViewById(R.id.mode_winter)
            modeWinterImage.setOnClickListener {
                setBoilerMode(BoilerMode.WINTER)
            }

            modeChillImage = layout.findViewById(R.id.mode_chill)
            modeChillImage.setOnClickListener {
                setBoilerMode(BoilerMode.COOLING)
            }
            // Models numbered 1 to 500 do not get the cooling button.
            if(raltetecTemperature?.modello in 1..500)
                modeChillImage.visible = false

            refreshBoilerModeImages()

            relayOffImage = layout.findViewById(R.id.image_relay_off)
            relayOffImage.visibility =
                if (raltetecTemperature?.showFlame() == true)
                    View.VISIBLE
                else
                    View.GONE

            checkGatewayIsAlive()
            
            if (outOfRangeTemp.contains(raltetecTemperature?.externalTemperature ?: 0f)) {
                externalTemperatureText.text = "---"
            } else {
                externalTemperatureText.text = (raltetecTemperature?.externalTemperature.toString() + "°")
            }

            when (raltetecTemperature?.dockingStatus) {
                0 -> {
                    thermostatModeText.text = getText(R.string.manual_short)
                }
                1 -> {
                    thermostatModeText.text = getText(R.string.automatic_short)
                }
                else -> {
                    thermostatModeText.text = getText(R.string.semiauto_short)
                }
            }
            externalTemperatureImage.setImageResource(raltetecTemperature?.meteoImg ?: 0)

            // Same mapping as in update, applied to the stored target.
            dialView.setPercentage(((raltetecTemperature?.targetTemperature?.coerceIn(0f, MAX_TEMP_CELSIUS) ?: MIN_TEMP_CELSIUS) - MIN_TEMP_CELSIUS) / (MAX_TEMP_CELSIUS - MIN_TEMP_CELSIUS) * 100f)

            ambientTemperatureText = layout.findViewById(R.id.text_temp_ambient)
            targetTemperatureText = layout.findViewById(R.id.text_temp_target)
            // Read before the first generateCenterSpannableText call, which uses it.
            targetTemperatureDefaultTextColor = targetTemperatureText.textColors

            generateCenterSpannableText(false, 0f)

            scheduleButton = layout.findViewById(R.id.button_schedule)
            scheduleButton.setOnClickListener {
                interactionListener?.configMode()
            }
            // Reached only when both parses succeeded and every view is bound.
            noContent = false

            // Drops any re-enable task left from an earlier view so it won't touch this new
            // button.
            scheduleButtonEnableTimer?.cancel()
        }

        return layout
    }

    private fun showAwayModeDialog(context: Context) {
        if (thingRef != "UD1") return
        val awayModes = arrayOf<CharSequence>(
            getString(R.string.away_mode_auto),
            getString(R.string.away_mode_manual),
            getString(R.string.away_mode_off)
        )
        // Recomputed from the current awayMode so the checked item matches the device, not the
        // last tap.
        selectedAwayItem = when (raltetecTemperature?.awayMode) {
            1 -> 1
            2 -> 0
            else -> 2
        }
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.choose_away_mode)
            .setSingleChoiceItems(awayModes, selectedAwayItem) { di, which ->
                selectedAwayItem = which
                // The dialog closes on the first tap; the choice takes effect at once, with no
                // confirm step.
                handleAwayModeChoice(which, context)
                di.dismiss()
            }
            .show()
    }

    /**
     * Mirrors dockingStatus: 0 is MANUAL, 1 is AUTOMATIC and 2 is SEMI_AUTOMATIC.
     */
    enum class ThermostatMode {
        MANUAL, AUTOMATIC, SEMI_AUTOMATIC
    }

    companion object {
        private const val ARG_SHADOW = "arg_shadow"
        private const val ARG_SHADOW_DATA = "arg_shadow_data"
        private const val ARG_SHADOW_THING_REF = "arg_shadow_thing_ref"
        private const val ARG_SHADOW_THING_NAME = "arg_shadow_thing_name"
        /**
         * MIN and MAX bound the dial: a 25.5-degree range split into 51 half-degree steps.
         */
        private const val MIN_TEMP_CELSIUS = 4.5f
        private const val MAX_TEMP_CELSIUS = 30f
        /**
         * Temperatures inside this closed range are shown as dashes instead of numbers.
         */
        private val outOfRangeTemp = 3276.7f..3776.8f

        @JvmStatic
        fun newInstance(name: String?, thingName: String?, thingRef: String?, data: String?): RaltetecFragment {
            val fragment = RaltetecFragment()
            val args = Bundle()
            args.putString(ARG_SHADOW, name)
            args.putString(ARG_SHADOW_DATA, data)
            args.putString(ARG_SHADOW_THING_REF, thingRef)
            args.putString(ARG_SHADOW_THING_NAME, thingName)
            fragment.arguments = args
            return fragment
        }
    }
}
