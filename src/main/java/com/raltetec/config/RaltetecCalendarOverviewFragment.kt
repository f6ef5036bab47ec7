/*
 * Fills the dialog from the shadow text given as an argument, and again from each later message
 * passed to updateData. The parser turns a shadow into one preset per weekday and, for each of
 * four calendars, time ranges paired with temperatures; spinners, range bars, texts and edit
 * buttons are matched by list index. After a save, disableCalendarSettingsButtons locks the edit
 * buttons until a device report arrives through updateData or 30 seconds pass, whichever comes
 * first.
 */
package com.raltetec.config

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.raltetec.R
import com.raltetec.models.Preset
import com.raltetec.views.rangeseekbar.MultiRangeSeekBar
import dagger.hilt.android.AndroidEntryPoint
import org.json.JSONObject
import timber.log.Timber
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Dialog with the calendar each weekday uses and the four calendars' time ranges and temperatures.
 * A day's calendar is saved through updateCalendarOverview; a calendar's edit button opens its
 * editor through calendarConfigMode.
 */
@AndroidEntryPoint(DialogFragment::class)
class RaltetecCalendarOverviewFragment : Hilt_RaltetecCalendarOverviewFragment() {

    @Inject
    lateinit var iotMessageParser: IIotMessageParser

    /**
     * The host activity, cast in onAttach and cleared in onDetach; clicks while it is null do
     * nothing.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * The last shadow with a "reported" section, first taken from the arguments; onCreateView
     * draws from it, so a rebuilt view shows the latest report.
     */
    private var shadowData: String = ""
    private var thingName: String = ""
    private var thingRef: String = ""

    /**
     * Filled in onCreateView; the four calendar lists share one order, so index i is calendar i +
     * 1 in each.
     */
    private lateinit var daySpinners: List<Spinner>
    private lateinit var calendarBars: List<MultiRangeSeekBar>
    private lateinit var calendarTemperatures: List<TextView>
    private lateinit var calendarEditButtons: List<ImageButton>
    private lateinit var waitingText: TextView
    private lateinit var disconnectedLayout: View
    /**
     * The pending unlock task, kept so that a newer lock or an early report can cancel it.
     */
    private var settingsButtonsEnableTimer: TimerTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            shadowData = it.getString(ARG_SHADOW_MESSAGE, "")
            thingName = it.getString(ARG_THING_NAME, "")
            thingRef = it.getString(ARG_THING_REF, "")
        }
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Light)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_calendar_overview, container, false)
        view.findViewById<Toolbar>(R.id.toolbar_fragment)?.let { toolbar ->
            toolbar.findViewById<View>(R.id.toolbar_back).setOnClickListener { dismiss() }
            toolbar.findViewById<CheckedTextView>(R.id.fragment_title).setText(R.string.calendar_overview)
        }
        daySpinners = DAY_SPINNERS.map { view.findViewById(it) }
        calendarBars = CALENDAR_BARS.map { view.findViewById(it) }
        calendarTemperatures = CALENDAR_TEMPERATURES.map { view.findViewById(it) }
        calendarEditButtons = CALENDAR_EDIT_BUTTONS.map { view.findViewById(it) }
        waitingText = view.findViewById(R.id.text_calendar_waiting)
        disconnectedLayout = view.findViewById(R.id.layout_disconnected_device)

        // Spinner positions are preset ordinals: each adapter lists descriptions in values()
        // order, so setSelection(preset.ordinal) in show and presets[selectedItemPosition] on save
        // refer to the same preset.
        val presets = Preset.values()
        daySpinners.forEach { spinner ->
            spinner.adapter = ArrayAdapter(requireContext(), R.layout.toolbar_spinner_text_item, presets.map { it.description })
                .apply { setDropDownViewResource(R.layout.simple_spinner_dropdown_item) }
        }
        // Calendars are numbered from 1 for the listener: the second button sends "2".
        calendarEditButtons.forEachIndexed { index, button ->
            button.setOnClickListener { listener?.calendarConfigMode((index + 1).toString()) }
        }
        view.findViewById<Button>(R.id.button_save_calendar_overview).setOnClickListener {
            // Saves all seven days at once, Sunday first, as their currently selected presets.
            listener?.updateCalendarOverview(daySpinners.map { presets[it.selectedItemPosition] })
        }
        show(shadowData)
        return view
    }

    /** Shows the days' calendars and the calendars' ranges of a shadow with a "reported" section. */
    private fun show(shadow: String) {
        val days = iotMessageParser.getPresetsList(shadow, thingRef, thingName)
        // No calendar block (or a broken one): the disconnected notice instead of the calendars
        disconnectedLayout.visibility = if (days.size < daySpinners.size) View.VISIBLE else View.GONE
        // take keeps extra entries from indexing past the seven spinners.
        days.take(daySpinners.size).forEachIndexed { day, preset -> daySpinners[day].setSelection(preset.ordinal) }
        for (calendar in 1..calendarBars.size) {
            val ranges = iotMessageParser.getPreset(shadow, thingRef, thingName, calendar)
            // A calendar with fewer than four ranges leaves its bar and text as they were; only
            // the first four ranges go to the bar.
            if (ranges.size < 4) continue
            // after layout: the bar places its ranges by its width
            calendarBars[calendar - 1].post {
                calendarBars[calendar - 1].setSlots(ranges[0].first, ranges[1].first, ranges[2].first, ranges[3].first)
            }
            calendarTemperatures[calendar - 1].text = ranges.joinToString("  ") { "${it.first.startTime}-${it.first.endTime} ${it.second} °C" }
        }
    }

    /**
     * A message from the device (flag false) is shown when it has a "reported" section, and frees the
     * edit buttons. A payload this app built (flag true) holds only "desired": it is shown as a
     * preview of the edit just made.
     */
    fun updateData(message: String?, fromEdit: Boolean) {
        if (!isAdded || message == null) return
        try {
            val state = JSONObject(message).getJSONObject("state")
            if (fromEdit && state.has("desired")) {
                // The desired section is rewrapped as "reported" so show and the parser read it
                // like a device report. shadowData and the button lock stay as they are, so the
                // preview lasts until the device reports. A fromEdit message without "desired"
                // falls through and is handled like a device message.
                show(JSONObject().put("state", JSONObject().put("reported", state.getJSONObject("desired"))).toString())
            } else if (state.has("reported")) {
                shadowData = message
                show(message)
                enableCalendarSettingsButtons()
            }
        } catch (e: Exception) {
            // A message that is not JSON or has no "state" object is only logged.
            Timber.e(e)
        }
    }

    /** Locks the edit buttons while a saved calendar reaches the device, 30 s at most. */
    fun disableCalendarSettingsButtons() {
        if (!isAdded) return
        calendarEditButtons.forEach { it.isEnabled = false }
        waitingText.visibility = View.VISIBLE
        // Cancelling the earlier task means only the latest save's timer can unlock the buttons.
        settingsButtonsEnableTimer?.cancel()
        val task = object : TimerTask() {
            override fun run() {
                // The timer runs on its own thread, so the views are changed on the activity's UI
                // thread; with no activity nothing happens.
                activity?.runOnUiThread { enableCalendarSettingsButtons() }
            }
        }
        // Each call starts a new Timer; 30 seconds is 30000 ms.
        Timer("disable", false).schedule(task, TimeUnit.SECONDS.toMillis(30))
        settingsButtonsEnableTimer = task
    }

    private fun enableCalendarSettingsButtons() {
        // A report before the timeout cancels the pending task so it does not run later.
        settingsButtonsEnableTimer?.cancel()
        calendarEditButtons.forEach { it.isEnabled = true }
        waitingText.visibility = View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnFragmentInteractionListener; any other host makes this cast
        // throw.
        listener = context as OnFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        private const val ARG_SHADOW_MESSAGE = "shadow_message"
        private const val ARG_THING_NAME = "thing_name"
        private const val ARG_THING_REF = "thing_ref"

        /** Index 0 is Sunday, as in the shadow's calendar block. */
        private val DAY_SPINNERS = listOf(
            R.id.spinner_day_sunday, R.id.spinner_day_monday, R.id.spinner_day_tuesday, R.id.spinner_day_wednesday,
            R.id.spinner_day_thursday, R.id.spinner_day_friday, R.id.spinner_day_saturday
        )
        private val CALENDAR_BARS = listOf(R.id.bar_calendar_1, R.id.bar_calendar_2, R.id.bar_calendar_3, R.id.bar_calendar_4)
        private val CALENDAR_TEMPERATURES = listOf(
            R.id.text_calendar_1_temperatures, R.id.text_calendar_2_temperatures,
            R.id.text_calendar_3_temperatures, R.id.text_calendar_4_temperatures
        )
        private val CALENDAR_EDIT_BUTTONS = listOf(
            R.id.button_edit_calendar_1, R.id.button_edit_calendar_2, R.id.button_edit_calendar_3, R.id.button_edit_calendar_4
        )

        /**
         * The values go in the arguments Bundle, which the fragment keeps, so onCreate reads them
         * back after the fragment is recreated.
         */
        @JvmStatic
        fun newInstance(shadowMessage: String, thingName: String, thingRef: String) =
            RaltetecCalendarOverviewFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SHADOW_MESSAGE, shadowMessage)
                    putString(ARG_THING_NAME, thingName)
                    putString(ARG_THING_REF, thingRef)
                }
            }
    }
}
