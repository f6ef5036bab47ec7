/*
 * Shows one device's set temperatures, thermostat mode and today's preset, parsed from shadow
 * JSON, and pushes each edit back to the device shadow. onCreate reads four bundle strings, and
 * onCreateView parses them through iotMessageParser into raltetecTemperature and raltetecSchedule,
 * then binds the views. A single BottomPopup serves every set button, and selectedSet tells its
 * listener which value it is editing. Each applied value updates the model and calls sendChanges,
 * which builds a payload, updates the shadow through CognitoProvider and notifies the host
 * listener. updateData refreshes the labels from later messages and shares
 * calendarButtonEnableTimer with disableCalendarButton to control the calendar overview button.
 */
package com.raltetec.config

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.raltetec.R
import com.raltetec.app.MainActivity
import com.raltetec.models.BoilerMode
import com.raltetec.models.RaltetecSchedule
import com.raltetec.models.RaltetecTemperature
import com.raltetec.util.CognitoProvider
import com.raltetec.util.Constants
import com.raltetec.views.popup.BottomPopup
import com.alvolia.core.extensions.setVisible
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import org.json.JSONObject

/**
 * Dialog for one device's schedule and set temperatures. The shadow JSON comes in through
 * newInstance and later through updateData. Every applied edit is written back through sendChanges.
 */
@AndroidEntryPoint(DialogFragment::class)
class RaltetecScheduleFragment : Hilt_RaltetecScheduleFragment() {
    /**
     * Stays null until a docking status of 0, 1 or 2 is seen; while null, the toggle button
     * changes nothing but still calls updateShadow.
     */
    private var thermostatMode: RaltetecFragment.ThermostatMode? = null

    /**
     * Set from the host context in onAttach and cleared in onDetach, so every ?. call made after
     * detach is dropped.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Raw shadow JSON; updateData replaces it only when the new message has state.reported.
     */
    private var shadowData: String = ""
    private var thingName: String = ""
    private var shadowName: String = ""
    /**
     * Passed to the parser and to CognitoProvider, and compared with "UD1" to decide the sanitary
     * and offset layout visibility.
     */
    private var thingRef: String = ""

    /**
     * Holds only the task from the latest disableCalendarButton call, so updateData can cancel
     * that pending re-enable.
     */
    private var calendarButtonEnableTimer: TimerTask? = null
    /**
     * Null when the parser finds no schedule; the back button then dismisses without sending, and
     * sendChanges requires it non-null.
     */
    private var raltetecSchedule: RaltetecSchedule? = null
    /**
     * Changed in place by popup applies and the mode toggle, and replaced by a freshly parsed
     * object in updateData.
     */
    private var raltetecTemperature: RaltetecTemperature? = null
    internal lateinit var calendarOverviewButton: ImageButton
    private lateinit var calendarOverviewText: TextView
    private lateinit var calendarCurrentText: TextView
    private lateinit var ambientTempTextView: TextView
    private lateinit var ecoTemperatureTextView: TextView
    private lateinit var sanitaryTempTextView: TextView
    private lateinit var boilerFlowTempTextView: TextView
    private lateinit var boilerFlowTempOffsetTextView: TextView
    private lateinit var toggleModeTextView: TextView
    private lateinit var toggleModeButton: ImageButton

    /**
     * Set by each set button just before it shows the shared popup; the popup listener reads it
     * for the value range and the apply target.
     */
    private var selectedSet: SelectedSet? = null

    @Inject
    lateinit var iotMessageParser: IIotMessageParser

    /**
     * One entry per value the shared popup can edit.
     */
    enum class SelectedSet {
        ECO_TEMP,
        SANITARY_TEMP,
        BOILER_FLOW_TEMP,
        BOILER_FLOW_OFFSET_TEMP
    }

    /**
     * Missing bundle keys leave empty strings; STYLE_NO_FRAME with Theme_Light draws the dialog
     * without a frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            shadowData = it.getString(ARG_SHADOW_DATA, "")
            thingName = it.getString(ARG_SHADOW_THING_NAME, "")
            shadowName = it.getString(ARG_SHADOW, "")
            thingRef = it.getString(ARG_SHADOW_THING_REF, "")
        }
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Light)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_schedule_raltetec,
            container,
            false,
        )

        setHasOptionsMenu(true)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_fragment)
        if (toolbar != null) {
            val backButton = toolbar.findViewById<View>(R.id.toolbar_back)
            backButton.setOnClickListener {
                // Sending with dismiss = true hands closing to the host through fastUpdateShadow,
                // instead of calling dismissChrono here.
                if (raltetecSchedule == null) dismissChrono() else sendChanges(true)
            }

            val title = toolbar.findViewById<CheckedTextView>(R.id.fragment_title)
            title.text = shadowName + " " + getString(R.string.schedule)
        }

        // show or hide sanitary temperature set button
        val layoutSanitaryTemp = view.findViewById<View>(R.id.layout_sanitary_temperature)
        // INVISIBLE keeps the layout's space. For models 1501 to 2000, the loop below overrides
        // this choice.
        layoutSanitaryTemp.visibility = if (thingRef == "UD1") View.VISIBLE else View.INVISIBLE

        // Temperature is parsed first because its tempOff feeds parseSchedule; 4.5 is used when
        // either one is null.
        raltetecTemperature = iotMessageParser.parseTemperature(shadowData, thingRef, thingName)
        raltetecSchedule =
            iotMessageParser.parseSchedule(shadowData, thingRef, thingName, raltetecTemperature?.tempOff ?: 4.5f)

        // no schedule: show the disconnected device layout
        if (raltetecSchedule == null) {
            val layoutDisconnectedDevice = view.findViewById<View>(R.id.layout_disconnected_device)
            layoutDisconnectedDevice.visibility = View.VISIBLE
            // Returning here leaves the lateinit views unset, so an exception in a later
            // updateData call is caught and logged.
            return view
        }

        // models 1501-2000: show these layouts only while the mode is active
        val layoutViews = arrayOf(
            view.findViewById<View>(R.id.layout_sanitary_temperature),
            view.findViewById<View>(R.id.layout_boiler_flow),
            view.findViewById<View>(R.id.layout_boiler_flow_offset),
        )

        // Only models 1501 to 2000 are changed; other models keep their layout visibility.
        // Example: modello 1600 with modalitaAttiva false sets all three layouts to GONE, even the
        // sanitary one that was made VISIBLE for UD1.
        for (layoutView in layoutViews) {
            val modelRange = 1501..2000
            raltetecTemperature?.modello?.let {
                if (modelRange.contains(it)) {
                    layoutView.visibility = if (raltetecTemperature?.modalitaAttiva == true) View.VISIBLE else View.GONE
                }
            }
        }

        // Only COOLING picks the cooling labels; any other mode, including null, shows the heating
        // labels.
        val boilerMode = raltetecTemperature?.modalita

        // eco temperature set text
        view.findViewById<TextView>(R.id.label_eco_temperature).text =
            getString(if (boilerMode == BoilerMode.COOLING) R.string.set_cooling else R.string.set_heating)

        // heating/cooling mode
        view.findViewById<TextView>(R.id.text_heating_mode).text =
            getString(if (boilerMode == BoilerMode.COOLING) R.string.cooling else R.string.heating)

        // ambient temperature
        ambientTempTextView = view.findViewById<TextView>(R.id.text_ambient_temperature).also {
            it.text = "${raltetecTemperature?.ambientTemperature} °C"
        }

        // eco temperature
        ecoTemperatureTextView = view.findViewById<TextView>(R.id.text_eco_temperature)

        // sanitary temperature
        sanitaryTempTextView = view.findViewById<TextView>(R.id.text_sanitary_temperature)

        // boiler flow temperature
        boilerFlowTempTextView = view.findViewById<TextView>(R.id.text_boiler_flow)

        // boiler flow offset temperature
        boilerFlowTempOffsetTextView = view.findViewById<TextView>(R.id.text_boiler_flow_offset)

        // configurable bottom popup
        val bottomPopup = BottomPopup<Float?>()
        // Each button handler reads storedValue, moves it by one step, clamps it and stores it
        // back; the popup shows the returned text and later passes the final value to
        // onApplyClicked.
        bottomPopup.listener = object : BottomPopup.Listener<Float?> {
            // Returns (min, max, step). Eco is fixed at 4.5 to 40 in 0.5 steps, sanitary and
            // boiler flow use the device-reported limits in whole degrees, and the offset uses the
            // companion limits.
            private fun getRangeData(selectedSet: SelectedSet): Triple<Float, Float, Float> {
                return when (selectedSet) {
                    SelectedSet.ECO_TEMP -> Triple(4.5f, 40.0f, 0.5f)
                    SelectedSet.SANITARY_TEMP -> {
                        val min = raltetecTemperature?.minSanitary!!.toFloat()
                        val max = raltetecTemperature?.maxSanitary!!.toFloat()
                        Triple(min, max, 1f)
                    }
                    SelectedSet.BOILER_FLOW_TEMP -> {
                        val min = raltetecTemperature?.minBoilerFlow!!.toFloat()
                        val max = raltetecTemperature?.maxBoilerFlow!!.toFloat()
                        Triple(min, max, 1f)
                    }
                    SelectedSet.BOILER_FLOW_OFFSET_TEMP -> Triple(MIN_BOILER_FLOW_OFFSET, MAX_BOILER_FLOW_OFFSET, 1f)
                }
            }

            override fun onMinusClicked(): Pair<String, Float?> {
                // A null selectedSet falls back to the eco range. Example: eco at 4.5, minus 0.5
                // gives 4.0, which is clamped back to 4.5.
                val (min, max, step) = getRangeData(selectedSet ?: SelectedSet.ECO_TEMP)
                val newValue = (bottomPopup.storedValue!! - step).coerceIn(min, max)

                bottomPopup.storedValue = newValue
                // Eco text shows the Float with its decimal, such as "21.5 °C". The other values
                // are truncated by toInt, so 45.0 shows as "45 °C".
                return if (selectedSet == SelectedSet.ECO_TEMP) Pair("$newValue °C", newValue)
                else Pair("${newValue.toInt()} °C", newValue)
            }

            override fun onPlusClicked(): Pair<String, Float?> {
                val (min, max, step) = getRangeData(selectedSet ?: SelectedSet.ECO_TEMP)
                // Example: sanitary maximum 60 with a stored value of 60 gives 61, which is
                // clamped to 60, so the display stays at the limit.
                val newValue = (bottomPopup.storedValue!! + step).coerceIn(min, max)

                bottomPopup.storedValue = newValue
                return if (selectedSet == SelectedSet.ECO_TEMP) Pair("$newValue °C", newValue)
                else Pair("${newValue.toInt()} °C", newValue)
            }

            // Updates the matching label and model field, then sends at once, so every apply is
            // its own shadow write.
            override fun onApplyClicked(finalValue: Float?) {
                when (selectedSet) {
                    null -> throw NotImplementedError()
                    SelectedSet.ECO_TEMP -> {
                        // Locale.US keeps a dot as the decimal separator whatever the device
                        // locale is.
                        ecoTemperatureTextView.text = String.format(Locale.US, "%.1f", finalValue) + " °C"
                        raltetecTemperature?.setTempOff(Constants.getInt(finalValue ?: 5.0f))
                    }
                    SelectedSet.SANITARY_TEMP -> {
                        sanitaryTempTextView.text = "${finalValue?.toInt()} °C"
                        raltetecTemperature?.setSanitaryTemp(Constants.getInt(finalValue ?: 35.0f))
                    }
                    SelectedSet.BOILER_FLOW_TEMP -> {
                        boilerFlowTempTextView.text = "${finalValue?.toInt()} °C"
                        raltetecTemperature?.setSetMandata(Constants.getInt(finalValue ?: 35.0f))
                    }
                    SelectedSet.BOILER_FLOW_OFFSET_TEMP -> {
                        boilerFlowTempOffsetTextView.text = "${finalValue?.toInt()} °C"
                        raltetecTemperature?.offsetMandata = finalValue ?: 35f
                    }
                }

                // The default dismiss = false keeps the dialog open after the send.
                sendChanges()
            }
        }

        // eco temperature set button
        val textSetEco = view.findViewById<View>(R.id.button_set_eco)
        ecoTemperatureTextView?.text = "${raltetecTemperature?.tempOff ?: 5.0f} °C"
        // Each set button follows the same order: choose selectedSet, load the current value and
        // text into the popup, make it non-cancelable, then show it.
        textSetEco.setOnClickListener {
            val ecoTemp: Float = raltetecTemperature?.tempOff ?: 5.0f
            selectedSet = SelectedSet.ECO_TEMP
            bottomPopup.storedValue = ecoTemp
            bottomPopup.storedText = String.format(Locale.US, "%.1f", ecoTemp) + " °C"
            bottomPopup.isCancelable = false
            bottomPopup.show(parentFragmentManager, TAG)
        }

        // sanitary temperature set button
        sanitaryTempTextView.text = "${raltetecTemperature?.tempSanitario?.toInt() ?: 35} °C"
        val textSetSanitary = view.findViewById<View>(R.id.button_set_sanitary)
        textSetSanitary.setOnClickListener {
            // Falls back to the device minimum when no sanitary temperature is reported.
            val sanitaryTemp: Float? = raltetecTemperature?.tempSanitario ?: raltetecTemperature?.minSanitary
            selectedSet = SelectedSet.SANITARY_TEMP
            bottomPopup.storedValue = sanitaryTemp
            bottomPopup.storedText = "${sanitaryTemp?.toInt()} °C"
            bottomPopup.isCancelable = false
            bottomPopup.show(parentFragmentManager, TAG)
        }

        // boiler flow temperature set button
        boilerFlowTempTextView.text = "${raltetecTemperature?.setMandata?.toInt() ?: 35} °C"
        val textSetBoilerFlow = view.findViewById<View>(R.id.button_set_boiler_flow)
        textSetBoilerFlow.setOnClickListener {
            // Falls back to the device minimum when no boiler flow set point is reported.
            val boilerFlowTemp: Float? = raltetecTemperature?.setMandata ?: raltetecTemperature?.minBoilerFlow
            selectedSet = SelectedSet.BOILER_FLOW_TEMP
            bottomPopup.storedValue = boilerFlowTemp
            bottomPopup.storedText = "${boilerFlowTemp?.toInt()} °C"
            bottomPopup.isCancelable = false
            bottomPopup.show(parentFragmentManager, TAG)
        }

        // boiler flow temperature offset set button
        boilerFlowTempOffsetTextView.text = "${raltetecTemperature?.offsetMandata?.toInt() ?: -15} °C"
        val textSetBoilerFlowOffset = view.findViewById<View>(R.id.button_set_boiler_flow_offset)
        textSetBoilerFlowOffset.setOnClickListener {
            // Uses the same -15 fallback that the offset label shows.
            val boilerFlowTempOffset: Float = raltetecTemperature?.offsetMandata ?: MIN_BOILER_FLOW_OFFSET
            selectedSet = SelectedSet.BOILER_FLOW_OFFSET_TEMP
            bottomPopup.storedValue = boilerFlowTempOffset
            bottomPopup.storedText = "${boilerFlowTempOffset.toInt()} °C"
            bottomPopup.isCancelable = false
            bottomPopup.show(parentFragmentManager, TAG)
        }

        // calendar overview button
        calendarOverviewButton = view.findViewById<ImageButton>(R.id.button_calendar_overview).also {
            // The host handles the overview; this fragment only forwards the click.
            it.setOnClickListener { listener?.calendarOverviewMode() }
        }

        // calendar overview text
        calendarOverviewText = view.findViewById(R.id.text_calendar_overview)

        // current calendar text
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so today - 1 gives index 0 to 6, and
        // the list needs at least seven entries. Example: Wednesday is 4, which reads index 3.
        calendarCurrentText = view.findViewById<TextView>(R.id.text_current_calendar).also {
            it.text =
                iotMessageParser.getPresetsList(shadowData, thingRef, thingName)[today - 1].description
        }

        // mode text / button
        toggleModeTextView = view.findViewById(R.id.text_mode)
        // MANUAL goes to AUTOMATIC (docking 1); AUTOMATIC and SEMI_AUTOMATIC both go to MANUAL
        // (docking 0). This button never selects semi-automatic.
        toggleModeButton = view.findViewById<ImageButton>(R.id.button_toggle_mode).also {
            it.setOnClickListener {
                // toggle
                when (thermostatMode) {
                    RaltetecFragment.ThermostatMode.MANUAL -> {
                        raltetecTemperature?.dockingStatus = 1
                        thermostatMode = RaltetecFragment.ThermostatMode.AUTOMATIC
                        toggleModeTextView.text = getString(R.string.automatic)
                    }
                    RaltetecFragment.ThermostatMode.AUTOMATIC -> {
                        raltetecTemperature?.dockingStatus = 0
                        thermostatMode = RaltetecFragment.ThermostatMode.MANUAL
                        toggleModeTextView.text = getString(R.string.manual)
                    }
                    RaltetecFragment.ThermostatMode.SEMI_AUTOMATIC -> {
                        raltetecTemperature?.dockingStatus = 0
                        thermostatMode = RaltetecFragment.ThermostatMode.MANUAL
                        toggleModeTextView.text = getString(R.string.manual)
                    }

                    else -> {}
                }

                // The host gets the current objects even when the mode was null and nothing
                // changed.
                listener?.updateShadow(raltetecTemperature, raltetecSchedule)
            }
        }

        // Docking status 0, 1 and 2 map to manual, automatic and semi-automatic. Any other value,
        // such as the 3 set in sendChanges, leaves the label and mode as they were.
        when (raltetecTemperature?.dockingStatus) {
            0 -> {
                toggleModeTextView.text = getString(R.string.manual)
                thermostatMode = RaltetecFragment.ThermostatMode.MANUAL
            }
            1 -> {
                toggleModeTextView.text = getString(R.string.automatic)
                thermostatMode = RaltetecFragment.ThermostatMode.AUTOMATIC
            }
            2 -> {
                toggleModeTextView.text = getString(R.string.semiauto)
                thermostatMode = RaltetecFragment.ThermostatMode.SEMI_AUTOMATIC
            }
        }

        // models 3001-3500 (other than UD1): hide the boiler flow offset
        thingRef?.let {
            // This range does not overlap 1501 to 2000, so it never conflicts with the earlier
            // visibility loop.
            val modelRange = 3001..3500
            raltetecTemperature?.modello?.let { modello ->
                if (modelRange.contains(modello) && it != "UD1") {
                    view.findViewById<View>(R.id.layout_boiler_flow_offset).setVisible(false)
                }
            }
        }

        // models 3001-3500: show boiler flow with the cooling label
        thingRef?.let {
            val modelRange = 3001..3500
            raltetecTemperature?.modello?.let { modello ->
                if (modelRange.contains(modello)) {
                    view.findViewById<View>(R.id.layout_boiler_flow).setVisible(true)
                    view.findViewById<TextView>(R.id.label_boiler_overflow).text =
                        getString(R.string.schedule_set_cooling_boiler_overflow)
                }
            }
        }

        return view
    }

    /**
     * Merges the current schedule and temperature into the shadow string stored for this thing, as
     * a complete payload with nothing removed and no away reset, then sends it and informs the
     * host.
     */
    private fun sendChanges(dismiss: Boolean = false) {
        // build the updated shadow payload
        val message = CognitoProvider.getShadowString(thingName, thingRef)
        val output = iotMessageParser.getPayload(
            payload = message,
            thingRef = thingRef,
            schedule = raltetecSchedule!!,
            temperature = raltetecTemperature!!,
            remove = false,
            complete = true,
            thingId = thingName,
            resetAwayStatus = IIotMessageParser.ResetAwayStatus.NONE,
        )

        if (output.isNotEmpty()) {
            // Newlines are removed before both the check and the send.
            val sanitizedOutput = output.replace("\n", "")

            // skip the shadow update while the payload holds unset ("-") values
            if (!sanitizedOutput.contains("\"-\""))
                CognitoProvider.updateShadowString(thingName, thingRef, sanitizedOutput)

            // Set after the payload is built, so the sent data is unchanged, but the objects
            // passed to fastUpdateShadow carry 3.
            raltetecTemperature?.dockingStatus = 3
        }

        // Called even when the payload is empty; dismiss is forwarded for the host to act on.
        listener?.fastUpdateShadow(raltetecTemperature, raltetecSchedule, dismiss)
    }

    fun dismissChrono() {
        (activity as MainActivity).scheduleFragment = null
        dismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host does not implement
        // OnFragmentInteractionListener.
        listener = context as OnFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun disableCalendarButton() {
        calendarOverviewButton.isEnabled = false
        calendarOverviewText.visibility = View.VISIBLE
        // Each call starts a new non-daemon Timer thread that fires once after 30 seconds.
        val timer = Timer("disable", false)
        val delay = TimeUnit.SECONDS.toMillis(30)
        val task = object : TimerTask() {
            override fun run() {
                // The timer runs off the main thread, so the re-enable is posted to the UI thread,
                // and it is skipped once the fragment has no activity. Only the button is
                // re-enabled; the overview text stays visible until updateData hides it.
                activity?.runOnUiThread {
                    calendarOverviewButton.isEnabled = true
                }
            }
        }
        timer.schedule(task, delay)
        calendarButtonEnableTimer = task
    }

    /**
     * Any exception, such as a JSONException when the message has no "state" object, is logged,
     * and the labels stay as they were.
     */
    fun updateData(message: String?) {
        try {
            val json = JSONObject(message).getJSONObject("state")
            // Messages without state.reported skip the refresh, but the docking status of the
            // current model is still applied below.
            if (json.has("reported")) {
                val temperatureInfo = iotMessageParser.parseTemperature(message ?: "", thingRef, thingName)
                shadowData = message ?: ""
                // Only the temperature is parsed again; the schedule stays as parsed in
                // onCreateView.
                raltetecTemperature = temperatureInfo
                // ambient temperature
                ambientTempTextView.text = "${raltetecTemperature?.ambientTemperature} °C"

                // eco temperature
                ecoTemperatureTextView.text = "${raltetecTemperature?.tempOff ?: 5.0f} °C"

                // sanitary temperature
                sanitaryTempTextView.text = "${raltetecTemperature?.tempSanitario?.toInt() ?: raltetecTemperature?.minSanitary} °C"

                // boiler temperature
                boilerFlowTempTextView.text = "${raltetecTemperature?.setMandata?.toInt() ?: raltetecTemperature?.minBoilerFlow} °C"

                // boiler temperature offset
                boilerFlowTempOffsetTextView.text = "${raltetecTemperature?.offsetMandata?.toInt() ?: MIN_BOILER_FLOW_OFFSET} °C"

                // current day calendar
                val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
                calendarCurrentText.text =
                    iotMessageParser.getPresetsList(shadowData, thingRef, thingName)[today - 1].description

                // enable calendar overview button
                activity?.runOnUiThread {
                    calendarOverviewButton.isEnabled = true
                    calendarOverviewText.visibility = View.INVISIBLE
                    calendarButtonEnableTimer?.cancel()
                }
            }

            // Same mapping as in onCreateView; a status of 3 leaves the label and mode unchanged.
            when (raltetecTemperature?.dockingStatus) {
                0 -> {
                    toggleModeTextView.text = getString(R.string.manual)
                    thermostatMode = RaltetecFragment.ThermostatMode.MANUAL
                }
                1 -> {
                    toggleModeTextView.text = getString(R.string.automatic)
                    thermostatMode = RaltetecFragment.ThermostatMode.AUTOMATIC
                }
                2 -> {
                    toggleModeTextView.text = getString(R.string.semiauto)
                    thermostatMode = RaltetecFragment.ThermostatMode.SEMI_AUTOMATIC
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "updateData: ", e)
        }
    }

    companion object {
        /**
         * Used as both the log tag and the popup's fragment tag.
         */
        private val TAG = RaltetecScheduleFragment::class.simpleName
        private const val ARG_SHADOW = "arg_shadow"
        private const val ARG_SHADOW_DATA = "arg_shadow_data"
        private const val ARG_SHADOW_THING_NAME = "arg_shadow_thing_name"
        private const val ARG_SHADOW_THING_REF = "arg_shadow_thing_ref"
        /**
         * The offset popup clamps to these bounds, and the minimum is also the label's fallback.
         */
        private const val MIN_BOILER_FLOW_OFFSET = -15f
        private const val MAX_BOILER_FLOW_OFFSET = 15f

        @JvmStatic
        fun newInstance(
            name: String, thingName: String, thingRef: String, data: String
        ): RaltetecScheduleFragment = RaltetecScheduleFragment().apply {
            // Stored as fragment arguments so onCreate can read them, even after the fragment is
            // recreated. name goes to ARG_SHADOW, which becomes the title prefix.
            arguments = Bundle().apply {
                putString(ARG_SHADOW, name)
                putString(ARG_SHADOW_DATA, data)
                putString(ARG_SHADOW_THING_NAME, thingName)
                putString(ARG_SHADOW_THING_REF, thingRef)
            }
        }
    }
}
