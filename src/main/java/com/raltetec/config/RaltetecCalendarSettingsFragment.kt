/*
 * Shows a frameless dialog for editing one numbered calendar as four daily time ranges, each with
 * a start spinner, an end spinner and a temperature, under a heating or cooling label. onCreate
 * reads the shadow message, thing name, thing ref and calendar number from the arguments.
 * onCreateView parses them through the injected IIotMessageParser, fills the spinners and labels,
 * and wires the callbacks. Once a one-second startup timer sets initFlag, a spinner change
 * rewrites its own range and then calls one forward and one backward shift method. These push
 * later bounds up and earlier bounds down to the chosen time, keeping the four ranges in order,
 * and every change ends by handing all four ranges to the MultiRangeSeekBar.
 */
package com.raltetec.config

import androidx.fragment.app.DialogFragment
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.raltetec.R
import com.raltetec.models.BoilerMode
import com.raltetec.models.RaltetecTemperature
import com.raltetec.views.popup.BottomPopup
import com.raltetec.views.rangeseekbar.MultiRangeSeekBar
import com.raltetec.views.spinner.DropdownSpinner
import com.raltetec.views.spinner.SpinnerTimeRangeAdapter
import com.alvolia.core.extensions.exhaustive
import com.alvolia.core.extensions.getViewsByType
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import java.util.Timer
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlin.concurrent.schedule

/**
 * Hilt generates Hilt_RaltetecCalendarSettingsFragment as a DialogFragment subclass. Extending it
 * lets iotMessageParser be injected when the fragment attaches, which is before onCreateView uses
 * it.
 */
@AndroidEntryPoint(DialogFragment::class)
class RaltetecCalendarSettingsFragment : Hilt_RaltetecCalendarSettingsFragment() {

    /**
     * Names the range the temperature popup was last opened for. Only the four set-temperature
     * buttons assign it, so reading it before any button press throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var selectedInterval: SelectedInterval
    /**
     * Receives all four ranges through setSlots after every spinner change.
     */
    internal lateinit var calendarRangeBar: MultiRangeSeekBar
    /**
     * Hidden as soon as the view is built; nothing in this class makes it visible again.
     */
    private lateinit var disconnectedLayout: ConstraintLayout

    /**
     * Temperatures of the four ranges as parsed from the preset. Each set-temperature button seeds
     * the popup with its own value, formatted to one decimal.
     */
    internal var firstRangeTemp: Float = 0f
    internal var secondRangeTemp: Float = 0f
    internal var thirdRangeTemp: Float = 0f
    internal var fourthRangeTemp: Float = 0f

    /**
     * Show each range's temperature as the raw Float followed by °C, so 21.5f reads "21.5 °C".
     */
    internal lateinit var firstRangeTempTextView: TextView
    internal lateinit var secondRangeTempTextView: TextView
    internal lateinit var thirdRangeTempTextView: TextView
    internal lateinit var fourthRangeTempTextView: TextView

    /**
     * Current start and end of each range. They begin as TimeRange.empty and are filled only by
     * the spinner callbacks in onCreateView; nothing copies the parsed preset's times into them
     * directly. The shift methods read and rebuild them one side at a time.
     */
    internal var firstTimeRange: MultiRangeSeekBar.TimeRange = MultiRangeSeekBar.TimeRange.empty
    internal var secondTimeRange: MultiRangeSeekBar.TimeRange = MultiRangeSeekBar.TimeRange.empty
    internal var thirdTimeRange: MultiRangeSeekBar.TimeRange = MultiRangeSeekBar.TimeRange.empty
    internal var fourthTimeRange: MultiRangeSeekBar.TimeRange = MultiRangeSeekBar.TimeRange.empty
    /**
     * Read from the arguments in onCreate and parsed together with thingRef and thingName in
     * onCreateView.
     */
    internal var shadowData: String = ""
    internal var thingName: String = ""
    internal var thingRef: String = ""
    /**
     * Calendar number from the arguments, 1 when the key is absent. It is passed to getPreset and
     * formatted into the title text.
     */
    internal var calendar: Int = 1
    /**
     * Set in onCreateView; when it is null, the mode label falls back to heating.
     */
    internal var raltetecTemperature: RaltetecTemperature? = null

    /**
     * Start and end spinners per range: first() is the start and last() the end, in the order
     * getViewsByType returned them. The shift methods move them with setSelection.
     */
    private lateinit var firstRangeSpinners: List<DropdownSpinner>
    private lateinit var secondRangeSpinners: List<DropdownSpinner>
    private lateinit var thirdRangeSpinners: List<DropdownSpinner>
    private lateinit var fourthRangeSpinners: List<DropdownSpinner>

    /**
     * Assigned in onCreate by casting the host activity, which throws if there is no activity or
     * it does not implement OnFragmentInteractionListener.
     */
    internal lateinit var listener: OnFragmentInteractionListener

    /**
     * Supplies both the temperature and the preset parsed from the shadow message.
     */
    @Inject
    lateinit var iotMessageParser: IIotMessageParser

    companion object {
        /**
         * Tag under which the temperature popup is shown.
         */
        private val TAG = RaltetecCalendarSettingsFragment::class.simpleName
        /**
         * Bundle keys that newInstance writes and onCreate reads; the two must agree.
         */
        private const val ARG_SHADOW_MESSAGE = "ARG_SHADOW_MESSAGE"
        private const val ARG_THING_NAME = "ARG_THING_NAME"
        private const val ARG_THING_REF = "ARG_THING_REF"
        private const val ARG_CALENDAR = "ARG_CALENDAR"

        /**
         * Packs the values into the arguments Bundle so the framework can restore them when it
         * re-creates the fragment. calendar arrives as text and is parsed here: "2" becomes 2, and
         * non-numeric text throws NumberFormatException before the fragment is returned.
         */
        @JvmStatic
        fun newInstance(
            shadowMessage: String,
            thingName: String,
            thingRef: String,
            calendar: String
        ): RaltetecCalendarSettingsFragment {
            return RaltetecCalendarSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SHADOW_MESSAGE, shadowMessage)
                    putString(ARG_THING_NAME, thingName)
                    putString(ARG_THING_REF, thingRef)
                    putInt(ARG_CALENDAR, calendar.toInt())
                }
            }
        }

        // Selectable times, four steps per hour, from 0:00 up to 24:00
        private val timesList = listOf(
            MultiRangeSeekBar.Time(0, 0),
            MultiRangeSeekBar.Time(0, 1),
            MultiRangeSeekBar.Time(0, 2),
            MultiRangeSeekBar.Time(0, 3),
            MultiRangeSeekBar.Time(1, 0),
            MultiRangeSeekBar.Time(1, 1),
            MultiRangeSeekBar.Time(1, 2),
            MultiRangeSeekBar.Time(1, 3),
            MultiRangeSeekBar.Time(2, 0),
            MultiRangeSeekBar.Time(2, 1),
            MultiRangeSeekBar.Time(2, 2),
            MultiRangeSeekBar.Time(2, 3),
            MultiRangeSeekBar.Time(3, 0),
            MultiRangeSeekBar.Time(3, 1),
            MultiRangeSeekBar.Time(3, 2),
            MultiRangeSeekBar.Time(3, 3),
            MultiRangeSeekBar.Time(4, 0),
            MultiRangeSeekBar.Time(4, 1),
            MultiRangeSeekBar.Time(4, 2),
            MultiRangeSeekBar.Time(4, 3),
            MultiRangeSeekBar.Time(5, 0),
            MultiRangeSeekBar.Time(5, 1),
            MultiRangeSeekBar.Time(5, 2),
            MultiRangeSeekBar.Time(5, 3),
            MultiRangeSeekBar.Time(6, 0),
            MultiRangeSeekBar.Time(6, 1),
            MultiRangeSeekBar.Time(6, 2),
            MultiRangeSeekBar.Time(6, 3),
            MultiRangeSeekBar.Time(7, 0),
            MultiRangeSeekBar.Time(7, 1),
            MultiRangeSeekBar.Time(7, 2),
            MultiRangeSeekBar.Time(7, 3),
            MultiRangeSeekBar.Time(8, 0),
            MultiRangeSeekBar.Time(8, 1),
            MultiRangeSeekBar.Time(8, 2),
            MultiRangeSeekBar.Time(8, 3),
            MultiRangeSeekBar.Time(9, 0),
            MultiRangeSeekBar.Time(9, 1),
            MultiRangeSeekBar.Time(9, 2),
            MultiRangeSeekBar.Time(9, 3),
            MultiRangeSeekBar.Time(10, 0),
            MultiRangeSeekBar.Time(10, 1),
            MultiRangeSeekBar.Time(10, 2),
            MultiRangeSeekBar.Time(10, 3),
            MultiRangeSeekBar.Time(11, 0),
            MultiRangeSeekBar.Time(11, 1),
            MultiRangeSeekBar.Time(11, 2),
            MultiRangeSeekBar.Time(11, 3),
            MultiRangeSeekBar.Time(12, 0),
            MultiRangeSeekBar.Time(12, 1),
            MultiRangeSeekBar.Time(12, 2),
            MultiRangeSeekBar.Time(12, 3),
            MultiRangeSeekBar.Time(13, 0),
            MultiRangeSeekBar.Time(13, 1),
            MultiRangeSeekBar.Time(13, 2),
            MultiRangeSeekBar.Time(13, 3),
            MultiRangeSeekBar.Time(14, 0),
            MultiRangeSeekBar.Time(14, 1),
            MultiRangeSeekBar.Time(14, 2),
            MultiRangeSeekBar.Time(14, 3),
            MultiRangeSeekBar.Time(15, 0),
            MultiRangeSeekBar.Time(15, 1),
            MultiRangeSeekBar.Time(15, 2),
            MultiRangeSeekBar.Time(15, 3),
            MultiRangeSeekBar.Time(16, 0),
            MultiRangeSeekBar.Time(16, 1),
            MultiRangeSeekBar.Time(16, 2),
            MultiRangeSeekBar.Time(16, 3),
            MultiRangeSeekBar.Time(17, 0),
            MultiRangeSeekBar.Time(17, 1),
            MultiRangeSeekBar.Time(17, 2),
            MultiRangeSeekBar.Time(17, 3),
            MultiRangeSeekBar.Time(18, 0),
            MultiRangeSeekBar.Time(18, 1),
            MultiRangeSeekBar.Time(18, 2),
            MultiRangeSeekBar.Time(18, 3),
            MultiRangeSeekBar.Time(19, 0),
            MultiRangeSeekBar.Time(19, 1),
            MultiRangeSeekBar.Time(19, 2),
            MultiRangeSeekBar.Time(19, 3),
            MultiRangeSeekBar.Time(20, 0),
            MultiRangeSeekBar.Time(20, 1),
            MultiRangeSeekBar.Time(20, 2),
            MultiRangeSeekBar.Time(20, 3),
            MultiRangeSeekBar.Time(21, 0),
            MultiRangeSeekBar.Time(21, 1),
            MultiRangeSeekBar.Time(21, 2),
            MultiRangeSeekBar.Time(21, 3),
            MultiRangeSeekBar.Time(22, 0),
            MultiRangeSeekBar.Time(22, 1),
            MultiRangeSeekBar.Time(22, 2),
            MultiRangeSeekBar.Time(22, 3),
            MultiRangeSeekBar.Time(23, 0),
            MultiRangeSeekBar.Time(23, 1),
            MultiRangeSeekBar.Time(23, 2),
            MultiRangeSeekBar.Time(23, 3),
            MultiRangeSeekBar.Time(24, 0)
        )
    }

    /**
     * Identifies a range; initializeSpinnersData maps each value to the text range1 to range4 that
     * it looks for in spinner id names.
     */
    enum class SelectedInterval {
        FIRST, SECOND, THIRD, FOURTH;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            shadowData = it.getString(ARG_SHADOW_MESSAGE, "")
            thingName = it.getString(ARG_THING_NAME, "")
            thingRef = it.getString(ARG_THING_REF, "")
            calendar = it.getInt(ARG_CALENDAR, 1)
        }
        // setStyle has to run before onCreateDialog, which reads the chosen theme back through
        // theme.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Light)
        listener = activity as OnFragmentInteractionListener
    }

    /**
     * Returns a CalendarSettingsBackDialog built from this fragment, the host activity and the
     * theme chosen in onCreate, in place of the default Dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return CalendarSettingsBackDialog(this, requireActivity(), theme)
    }

    /**
     * Finds the two spinners of one range, gives them the shared adapter, selects the parsed start
     * and end times and writes the temperature label. It returns the spinners and the temperature
     * so onCreateView can store them in that range's fields.
     */
    private fun initializeSpinnersData(
        root: View,
        interval: SelectedInterval,
        adapter: ArrayAdapter<MultiRangeSeekBar.Time>,
        intervalData: Pair<MultiRangeSeekBar.TimeRange, Float>,
        tempTextView: TextView
    ): Pair<List<DropdownSpinner>, Float> {
        val intervalName: String =
            when (interval) {
                SelectedInterval.FIRST -> "range1"
                SelectedInterval.SECOND -> "range2"
                SelectedInterval.THIRD -> "range3"
                SelectedInterval.FOURTH -> "range4"
            }.exhaustive

        // Keeps each DropdownSpinner in root whose resource entry name contains the range text;
        // for example, a spinner whose id name contains "range2" goes to SECOND. Every spinner in
        // root needs an id with a resource name, since getResourceName throws
        // Resources.NotFoundException otherwise.
        val listSpinner = root.getViewsByType(DropdownSpinner::class)
            .filterTo(ArrayList<DropdownSpinner>()) {
                it.resources.getResourceName(it.id).contains(intervalName)
        }.onEach {
            it.setAdapter(adapter)
        }
        // first() throws NoSuchElementException when no spinner matched. getPosition finds the
        // time by equality and returns -1 when it is not in timesList. With a single match,
        // first() and last() are the same spinner, and the end selection replaces the start.
        listSpinner.first().setSelection(adapter.getPosition(intervalData.first.startTime))
        listSpinner.last().setSelection(adapter.getPosition(intervalData.first.endTime))
        // Uses Float's default text, so the label keeps every digit, while the popup rounds to one
        // decimal with %.1f.
        tempTextView.text = "${intervalData.second} °C"
        return Pair(listSpinner, intervalData.second)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_raltetec_calendar_settings, container, false)
        disconnectedLayout = root.findViewById(R.id.layout_disconnected_device)
        disconnectedLayout.visibility = View.GONE
        calendarRangeBar = root.findViewById(R.id.mrangebar_calendar)
        firstRangeTempTextView = root.findViewById(R.id.text_temp_1)
        secondRangeTempTextView = root.findViewById(R.id.text_temp_2)
        thirdRangeTempTextView = root.findViewById(R.id.text_temp_3)
        fourthRangeTempTextView = root.findViewById(R.id.text_temp_4)
        // Both parses read the same shadowData, thingRef and thingName. getPreset also takes the
        // calendar number and must return at least four (TimeRange, temperature) pairs, one per
        // range, or the parseData[3] lookup below throws.
        raltetecTemperature = iotMessageParser.parseTemperature(shadowData, thingRef, thingName)
        val parseData = iotMessageParser.getPreset(shadowData, thingRef, thingName, calendar)
        // One popup instance serves all four buttons; each button refills its stored value and
        // text before showing it. BottomPopupListener receives both the popup and this fragment.
        val popup = BottomPopup<Float>()
        popup.listener = BottomPopupListener(popup, this)

        root.findViewById<TextView>(R.id.text_calendar).text = getString(R.string.calendar, calendar)
        root.findViewById<TextView>(R.id.text_heating_mode).text = getText(
            if (raltetecTemperature?.modalita == BoilerMode.COOLING) {
                R.string.cooling
            } else {
                R.string.heating
            }
        )

        // All eight spinners share this adapter, so a position means the same time in every
        // spinner. Position p is timesList[p], with hour p / 4 and step p % 4; for example, 33 is
        // Time(8, 1) and 96 is Time(24, 0). The shift methods rely on this when they pass one pos
        // to spinners of other ranges.
        val arrayAdapter = SpinnerTimeRangeAdapter(requireContext(), timesList)
        // Captured by every spinner callback. It stays false until the timer below sets it, and
        // while false, callbacks update only their own range.
        var initFlag = false

        val firstRangeData: Pair<List<DropdownSpinner>, Float> =
            initializeSpinnersData(
                root,
                SelectedInterval.FIRST,
                arrayAdapter,
                parseData[0],
                firstRangeTempTextView
            )
        // Kept in fields because the shift methods reach other ranges' spinners through them.
        firstRangeSpinners = firstRangeData.first
        firstRangeTemp = firstRangeData.second
        root.findViewById<ImageButton>(R.id.button_set_temp_1).setOnClickListener {
            // Set before the popup opens, so selectedInterval names this range while the popup is
            // showing.
            selectedInterval = SelectedInterval.FIRST
            // Set temperature to popup
            popup.storedValue = firstRangeTemp
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so 21.5
            // becomes "21.5" rather than "21,5".
            val tempStr = String.format(Locale.US, "%.1f", firstRangeTemp)
            popup.storedText = "$tempStr °C"
            // A non-cancelable popup cannot be dismissed with back or an outside tap.
            popup.isCancelable = false
            popup.show(parentFragmentManager, TAG)
        }

        val secondRangeData: Pair<List<DropdownSpinner>, Float> =
            initializeSpinnersData(
                root,
                SelectedInterval.SECOND,
                arrayAdapter,
                parseData[1],
                secondRangeTempTextView
            )
        secondRangeSpinners = secondRangeData.first
        secondRangeTemp = secondRangeData.second
        root.findViewById<ImageButton>(R.id.button_set_temp_2).setOnClickListener {
            // Same steps as the first button, applied to range two.
            selectedInterval = SelectedInterval.SECOND
            // Set temperature to popup
            popup.storedValue = secondRangeTemp
            val tempStr = String.format(Locale.US, "%.1f", secondRangeTemp)
            popup.storedText = "$tempStr °C"
            popup.isCancelable = false
            popup.show(parentFragmentManager, TAG)
        }

        val thirdRangeData: Pair<List<DropdownSpinner>, Float> =
            initializeSpinnersData(
                root,
                SelectedInterval.THIRD,
                arrayAdapter,
                parseData[2],
                thirdRangeTempTextView
            )
        thirdRangeSpinners = thirdRangeData.first
        thirdRangeTemp = thirdRangeData.second
        root.findViewById<ImageButton>(R.id.button_set_temp_3).setOnClickListener {
            selectedInterval = SelectedInterval.THIRD
            // Set temperature to popup
            popup.storedValue = thirdRangeTemp
            val tempStr = String.format(Locale.US, "%.1f", thirdRangeTemp)
            popup.storedText = "$tempStr °C"
            popup.isCancelable = false
            popup.show(parentFragmentManager, TAG)
        }

        val fourthRangeData: Pair<List<DropdownSpinner>, Float> =
            initializeSpinnersData(
                root,
                SelectedInterval.FOURTH,
                arrayAdapter,
                parseData[3],
                fourthRangeTempTextView
            )
        fourthRangeSpinners = fourthRangeData.first
        fourthRangeTemp = fourthRangeData.second
        root.findViewById<ImageButton>(R.id.button_set_temp_4).setOnClickListener {
            selectedInterval = SelectedInterval.FOURTH
            // Set temperature to popup
            popup.storedValue = fourthRangeTemp
            val tempStr = String.format(Locale.US, "%.1f", fourthRangeTemp)
            popup.storedText = "$tempStr °C"
            popup.isCancelable = false
            popup.show(parentFragmentManager, TAG)
        }

        // Each spinner updates its range; the other ranges are only pushed once initialization is over
        firstRangeSpinners.first().onItemChanged { _, position ->
            val time = arrayAdapter.getItem(position) ?: return@onItemChanged
            // Start spinner: only the start is replaced and the end is kept. Example: range one is
            // Time(6, 0) to Time(7, 0) and the start moves to Time(7, 2), position 30. Forward
            // raises the end to Time(7, 2) and sets the end spinner to 30, and it also moves range
            // two's start up to Time(7, 2) if that start is earlier.
            firstTimeRange = MultiRangeSeekBar.TimeRange(time, firstTimeRange.endTime)
            if (initFlag) {
                shiftFromFirstForward(time, position)
                shiftFromFirstBackward(time, position)
            }
            // setSlots always gets all four ranges, including any still TimeRange.empty because
            // their own callbacks have not run yet.
            calendarRangeBar.setSlots(firstTimeRange, secondTimeRange, thirdTimeRange, fourthTimeRange)
        }

        firstRangeSpinners.last().onItemChanged { _, position ->
            val time = arrayAdapter.getItem(position) ?: return@onItemChanged
            // End spinner: forward's own-end check cannot fire here, since the end now equals
            // time. Backward lowers the start when the new end is before it. For example, an end
            // set to Time(5, 0) with start Time(6, 0) turns the range into Time(5, 0) to Time(5,
            // 0).
            firstTimeRange = MultiRangeSeekBar.TimeRange(firstTimeRange.startTime, time)
            if (initFlag) {
                shiftFromFirstForward(time, position)
                shiftFromFirstBackward(time, position)
            }
            calendarRangeBar.setSlots(firstTimeRange, secondTimeRange, thirdTimeRange, fourthTimeRange)
        }

        secondRangeSpinners.first().onItemChanged { _, position ->
            val time = arrayAdapter.getItem(position) ?: return@onItemChanged
            // Range two: forward can reach ranges two to four, and backward ranges one and two.
            secondTimeRange = MultiRangeSeekBar.TimeRange(time, secondTimeRange.endTime)
            if (initFlag) {
                shiftFromSecondForward(time, position)
                shiftFromSecondBackward(time, position)
            }
            calendarRangeBar.setSlots(firstTimeRange, secondTimeRange, thirdTimeRange, fourthTimeRange)
        }

        secondRangeSpinners.last().onItemChanged { _, position ->
            val time = arrayAdapter.getItem(position) ?: return@onItemChanged
            secondTimeRange = MultiRangeSeekBar.TimeRange(secondTimeRange.startTime, time)
            if (initFlag) {
                shiftFromSecondForward(time, position)
                shiftFromSecondBackward(time, position)
            }
            calendarRangeBar.setSlots(firstTimeRange, secondTimeRange, thirdTimeRange, fourthTimeRange)
        }

        thirdRangeSpinners.first().onItemChanged { _, position ->
            val time = arrayAdapter.getItem(position) ?: return@onItemChanged
            // Range three: forward can reach ranges three and four, and backward ranges one to
            // three.
            thirdTimeRange = MultiRangeSeekBar.TimeRange(time, thirdTimeRange.endTime)
            if (initFlag) {
                shiftFromThirdForward(time, position)
                shiftFromThirdBackward(time, position)
            }
            calendarRangeBar.setSlots(firstTimeRange, secondTimeRange, thirdTimeRange, fourthTimeRange)
        }

        thirdRangeSpinners.last().onItemChanged { _, position ->
            val time = arrayAdapter.getItem(position) ?: return@onItemChanged
            thirdTimeRange = MultiRangeSeekBar.TimeRange(thirdTimeRange.startTime, time)
            if (initFlag) {
                shiftFromThirdForward(time, position)
                shiftFromThirdBackward(time, position)
            }
            calendarRangeBar.setSlots(firstTimeRange, secondTimeRange, thirdTimeRange, fourthTimeRange)
        }

        fourthRangeSpinners.first().onItemChanged { _, position ->
            val time = arrayAdapter.getItem(position) ?: return@onItemChanged
            // Range four: forward can only push its own end, while backward can reach every
            // earlier bound and its own start.
            fourthTimeRange = MultiRangeSeekBar.TimeRange(time, fourthTimeRange.endTime)
            if (initFlag) {
                shiftFromFourthForward(time, position)
                shiftFromFourthBackward(time, position)
            }
            calendarRangeBar.setSlots(firstTimeRange, secondTimeRange, thirdTimeRange, fourthTimeRange)
        }

        fourthRangeSpinners.last().onItemChanged { _, position ->
            val time = arrayAdapter.getItem(position) ?: return@onItemChanged
            fourthTimeRange = MultiRangeSeekBar.TimeRange(fourthTimeRange.startTime, time)
            if (initFlag) {
                shiftFromFourthForward(time, position)
                shiftFromFourthBackward(time, position)
            }
            calendarRangeBar.setSlots(firstTimeRange, secondTimeRange, thirdTimeRange, fourthTimeRange)
        }

        // Until this timer fires one second later, spinner callbacks only record their own range
        // and redraw. This keeps selections made while the view is being set up from cascading
        // into the other ranges. The timer runs on its own thread, so initFlag is flipped off the
        // main thread. The timer's thread ends with its one task.
        val initTimer = Timer("initialize", false)
        // The one-second delay counts from this call inside onCreateView, not from when the view
        // is first shown.
        initTimer.schedule(TimeUnit.SECONDS.toMillis(1)) { initFlag = true; initTimer.cancel() }

        return root
    }

    /**
     * Only raises range four's end, when time passes it, since no later range exists. Example: the
     * start moves to Time(22, 0) while the end is Time(21, 0), so the end becomes Time(22, 0).
     */
    internal fun shiftFromFourthForward(time: MultiRangeSeekBar.Time, pos: Int) {
        if (time > fourthTimeRange.endTime) {
            fourthTimeRange = MultiRangeSeekBar.TimeRange(fourthTimeRange.startTime, time)
            fourthRangeSpinners.last().setSelection(pos)
        }
    }

    /**
     * Pulls every bound of ranges one to three, then range four's start, down to time wherever
     * they lie after it, checking in chronological order. Example: range four's start is set to
     * Time(10, 0) while range three runs Time(11, 0) to Time(12, 0), so range three becomes
     * Time(10, 0) to Time(10, 0).
     */
    internal fun shiftFromFourthBackward(time: MultiRangeSeekBar.Time, pos: Int) {
        if (time < firstTimeRange.startTime) {
            // Each field is assigned before its spinner's setSelection, so a callback triggered by
            // that selection, if any, finds the range already at time.
            firstTimeRange = MultiRangeSeekBar.TimeRange(time, firstTimeRange.endTime)
            firstRangeSpinners.first().setSelection(pos)
        }
        if (time < firstTimeRange.endTime) {
            firstTimeRange = MultiRangeSeekBar.TimeRange(firstTimeRange.startTime, time)
            firstRangeSpinners.last().setSelection(pos)
        }
        if (time < secondTimeRange.startTime) {
            secondTimeRange = MultiRangeSeekBar.TimeRange(time, secondTimeRange.endTime)
            secondRangeSpinners.first().setSelection(pos)
        }
        if (time < secondTimeRange.endTime) {
            secondTimeRange = MultiRangeSeekBar.TimeRange(secondTimeRange.startTime, time)
            secondRangeSpinners.last().setSelection(pos)
        }
        if (time < thirdTimeRange.startTime) {
            thirdTimeRange = MultiRangeSeekBar.TimeRange(time, thirdTimeRange.endTime)
            thirdRangeSpinners.first().setSelection(pos)
        }
        if (time < thirdTimeRange.endTime) {
            thirdTimeRange = MultiRangeSeekBar.TimeRange(thirdTimeRange.startTime, time)
            thirdRangeSpinners.last().setSelection(pos)
        }
        // Range four's start already equals time when its start spinner calls this, so this check
        // can fire only for a new end.
        if (time < fourthTimeRange.startTime) {
            fourthTimeRange = MultiRangeSeekBar.TimeRange(time, fourthTimeRange.endTime)
            fourthRangeSpinners.first().setSelection(pos)
        }
    }

    /**
     * Raises range three's end and both bounds of range four to time wherever they lie before it;
     * ranges one and two are never touched.
     */
    internal fun shiftFromThirdForward(
        time: MultiRangeSeekBar.Time,
        pos: Int
    ) {
        if (time > thirdTimeRange.endTime) {
            thirdTimeRange = MultiRangeSeekBar.TimeRange(thirdTimeRange.startTime, time)
            thirdRangeSpinners.last().setSelection(pos)
        }
        if (time > fourthTimeRange.startTime) {
            fourthTimeRange = MultiRangeSeekBar.TimeRange(time, fourthTimeRange.endTime)
            fourthRangeSpinners.first().setSelection(pos)
        }
        if (time > fourthTimeRange.endTime) {
            fourthTimeRange = MultiRangeSeekBar.TimeRange(fourthTimeRange.startTime, time)
            fourthRangeSpinners.last().setSelection(pos)
        }
    }

    /**
     * Lowers both bounds of ranges one and two, and range three's start, to time wherever they lie
     * after it; range four is never touched.
     */
    internal fun shiftFromThirdBackward(time: MultiRangeSeekBar.Time, pos: Int) {
        if (time < firstTimeRange.startTime) {
            firstTimeRange = MultiRangeSeekBar.TimeRange(time, firstTimeRange.endTime)
            firstRangeSpinners.first().setSelection(pos)
        }
        if (time < firstTimeRange.endTime) {
            firstTimeRange = MultiRangeSeekBar.TimeRange(firstTimeRange.startTime, time)
            firstRangeSpinners.last().setSelection(pos)
        }
        if (time < secondTimeRange.startTime) {
            secondTimeRange = MultiRangeSeekBar.TimeRange(time, secondTimeRange.endTime)
            secondRangeSpinners.first().setSelection(pos)
        }
        if (time < secondTimeRange.endTime) {
            secondTimeRange = MultiRangeSeekBar.TimeRange(secondTimeRange.startTime, time)
            secondRangeSpinners.last().setSelection(pos)
        }
        if (time < thirdTimeRange.startTime) {
            thirdTimeRange = MultiRangeSeekBar.TimeRange(time, thirdTimeRange.endTime)
            thirdRangeSpinners.first().setSelection(pos)
        }
    }

    /**
     * Raises range two's end and both bounds of ranges three and four to time wherever they lie
     * before it. Each check sees the fields as earlier checks left them.
     */
    internal fun shiftFromSecondForward(
        time: MultiRangeSeekBar.Time,
        pos: Int
    ) {
        if (time > secondTimeRange.endTime) {
            secondTimeRange = MultiRangeSeekBar.TimeRange(secondTimeRange.startTime, time)
            secondRangeSpinners.last().setSelection(pos)
        }
        if (time > thirdTimeRange.startTime) {
            thirdTimeRange = MultiRangeSeekBar.TimeRange(time, thirdTimeRange.endTime)
            thirdRangeSpinners.first().setSelection(pos)
        }
        if (time > thirdTimeRange.endTime) {
            thirdTimeRange = MultiRangeSeekBar.TimeRange(thirdTimeRange.startTime, time)
            thirdRangeSpinners.last().setSelection(pos)
        }
        if (time > fourthTimeRange.startTime) {
            fourthTimeRange = MultiRangeSeekBar.TimeRange(time, fourthTimeRange.endTime)
            fourthRangeSpinners.first().setSelection(pos)
        }
        if (time > fourthTimeRange.endTime) {
            fourthTimeRange = MultiRangeSeekBar.TimeRange(fourthTimeRange.startTime, time)
            fourthRangeSpinners.last().setSelection(pos)
        }
    }

    /**
     * Lowers both bounds of range one and range two's start to time wherever they lie after it.
     */
    internal fun shiftFromSecondBackward(
        time: MultiRangeSeekBar.Time, pos: Int
    ) {
        if (time < firstTimeRange.startTime) {
            firstTimeRange = MultiRangeSeekBar.TimeRange(time, firstTimeRange.endTime)
            firstRangeSpinners.first().setSelection(pos)
        }
        if (time < firstTimeRange.endTime) {
            firstTimeRange = MultiRangeSeekBar.TimeRange(firstTimeRange.startTime, time)
            firstRangeSpinners.last().setSelection(pos)
        }
        if (time < secondTimeRange.startTime) {
            secondTimeRange = MultiRangeSeekBar.TimeRange(time, secondTimeRange.endTime)
            secondRangeSpinners.first().setSelection(pos)
        }
    }

    /**
     * Raises range one's end and every bound of ranges two to four to time wherever they lie
     * before it. Example: an end set to Time(12, 0) while range two runs Time(10, 0) to Time(11,
     * 0) turns range two into Time(12, 0) to Time(12, 0).
     */
    internal fun shiftFromFirstForward(
        time: MultiRangeSeekBar.Time,
        pos: Int
    ) {
        if (time > firstTimeRange.endTime) {
            firstTimeRange = MultiRangeSeekBar.TimeRange(firstTimeRange.startTime, time)
            firstRangeSpinners.last().setSelection(pos)
        }
        if (time > secondTimeRange.startTime) {
            secondTimeRange = MultiRangeSeekBar.TimeRange(time, secondTimeRange.endTime)
            secondRangeSpinners.first().setSelection(pos)
        }
        if (time > secondTimeRange.endTime) {
            secondTimeRange = MultiRangeSeekBar.TimeRange(secondTimeRange.startTime, time)
            secondRangeSpinners.last().setSelection(pos)
        }
        if (time > thirdTimeRange.startTime) {
            thirdTimeRange = MultiRangeSeekBar.TimeRange(time, thirdTimeRange.endTime)
            thirdRangeSpinners.first().setSelection(pos)
        }
        if (time > thirdTimeRange.endTime) {
            thirdTimeRange = MultiRangeSeekBar.TimeRange(thirdTimeRange.startTime, time)
            thirdRangeSpinners.last().setSelection(pos)
        }
        if (time > fourthTimeRange.startTime) {
            fourthTimeRange = MultiRangeSeekBar.TimeRange(time, fourthTimeRange.endTime)
            fourthRangeSpinners.first().setSelection(pos)
        }
        if (time > fourthTimeRange.endTime) {
            fourthTimeRange = MultiRangeSeekBar.TimeRange(fourthTimeRange.startTime, time)
            fourthRangeSpinners.last().setSelection(pos)
        }
    }

    /**
     * Only range one's own start can lie after a time chosen in range one, since no earlier range
     * exists.
     */
    internal fun shiftFromFirstBackward(
        time: MultiRangeSeekBar.Time, pos: Int
    ) {
        if (time < firstTimeRange.startTime) {
            firstTimeRange = MultiRangeSeekBar.TimeRange(time, firstTimeRange.endTime)
            firstRangeSpinners.first().setSelection(pos)
        }
        // Unlike the other shift methods, this one redraws the bar itself; its callers call
        // setSlots right after as well, so range-one changes redraw twice.
        calendarRangeBar.setSlots(
            firstTimeRange,
            secondTimeRange,
            thirdTimeRange,
            fourthTimeRange
        )
    }
}
