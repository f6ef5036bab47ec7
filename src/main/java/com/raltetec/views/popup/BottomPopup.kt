/*
 * Shows a bottom sheet that edits a value of any type by asking a listener for the next text and
 * value on each plus or minus press. Each answer replaces storedText, storedValue and the shown
 * text. Apply hands storedValue to the listener and closes the sheet, while Close just closes it.
 * The fields are read only when the view is created or Apply is pressed, so a start text or value
 * must be set before showing. Holding a button repeats its step through repeatedHandler.
 */
package com.raltetec.views.popup

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.raltetec.R

/**
 *
 * @details BottomSheet popup with minus and plus buttons to edit a value
 */
class BottomPopup<T> : BottomSheetDialogFragment() {

    /**
     * Each pair is the text to show and the new value; a null pair clears both stored fields and
     * the shown text.
     */
    interface Listener<T> {
        fun onPlusClicked(): Pair<String?, T>?
        fun onMinusClicked(): Pair<String?, T>?
        fun onApplyClicked(finalValue: T?)
    }

    private lateinit var plusButton: ImageButton
    private lateinit var minusButton: ImageButton
    var listener : Listener<T>? = null
    var storedValue : T? = null
    var storedText : String? = ""
    /**
     * Handler() binds to the looper of the thread that creates the fragment, so the repeat
     * runnables run on that thread.
     */
    var repeatedHandler : Handler = Handler()

    /**
     * @details Inflates the popup layout
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_popup_layout, container, false)
    }

    /**
     * @details Sets up the text and the minus, plus, close and apply buttons
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val popupTextView = view.findViewById<TextView>(R.id.popup_text)
        popupTextView.text = storedText

        minusButton =  view.findViewById<ImageButton>(R.id.popup_button_minus).apply {

            // Steps once, then reposts itself, so stepping continues every REPEAT_TIMER ms until
            // the touch listener removes it.
            val runnable : Runnable = object : Runnable {
                override fun run() {
                    val pair = listener?.onMinusClicked()
                    this@BottomPopup.storedText = pair?.first
                    this@BottomPopup.storedValue = pair?.second
                    popupTextView.text = storedText
                    repeatedHandler.postDelayed(this, REPEAT_TIMER)
                }
            }

            // A single press also marks minus as the active button through the on and off images;
            // repeated steps leave the images as they are.
            setOnClickListener {
                val pair = listener?.onMinusClicked()
                this@BottomPopup.storedText = pair?.first
                this@BottomPopup.storedValue = pair?.second
                popupTextView.text = storedText
                minusButton.setBackgroundResource(R.drawable.ic_action_minus_on)
                plusButton.setBackgroundResource(R.drawable.ic_action_plus_off)
            }
            // Returning false leaves the long press unconsumed, so the click listener also runs
            // once on release.
            setOnLongClickListener {
                repeatedHandler.post(runnable)
                false
            }
            // Stops the repeat when the finger lifts or the gesture is cancelled; returning false
            // lets the click and long-click handling carry on.
            setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        repeatedHandler.removeCallbacks(runnable)
                    }
                }
                false
            }
        }

        plusButton =  view.findViewById<ImageButton>(R.id.popup_button_plus).apply {

            // Same repeat loop as for minus, asking the listener for the plus step.
            val runnable : Runnable = object : Runnable {
                override fun run() {
                    val pair = listener?.onPlusClicked()
                    this@BottomPopup.storedText = pair?.first
                    this@BottomPopup.storedValue = pair?.second
                    popupTextView.text = storedText
                    repeatedHandler.postDelayed(this, REPEAT_TIMER)
                }
            }

            // A single plus press marks plus as active and minus as inactive.
            setOnClickListener {
                val pair = listener?.onPlusClicked()
                this@BottomPopup.storedText = pair?.first
                this@BottomPopup.storedValue = pair?.second
                popupTextView.text = storedText
                plusButton.setBackgroundResource(R.drawable.ic_action_plus_on)
                minusButton.setBackgroundResource(R.drawable.ic_action_minus_off)
            }

            setOnLongClickListener {
                repeatedHandler.post(runnable)
                false
            }
            setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        repeatedHandler.removeCallbacks(runnable)
                    }
                }
                false
            }
        }

        view.findViewById<ImageButton>(R.id.popup_button_close).setOnClickListener {
            this@BottomPopup.dismiss()
        }
        view.findViewById<ImageButton>(R.id.popup_button_apply).setOnClickListener {
            // Passes the last stored value, which is the one set before showing if no button was
            // pressed.
            listener?.onApplyClicked(this@BottomPopup.storedValue)
            this@BottomPopup.dismiss()
        }
    }

    companion object {
        /**
         * Delay in milliseconds between repeated steps while a button is held.
         */
        const val REPEAT_TIMER : Long = 150
    }
}
