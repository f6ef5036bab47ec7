/*
 * Draws a 24-hour time bar and up to four filled time ranges on it. The top 30% of the view holds
 * an outlined bar, with hour tick marks below it and labels every three hours. setSlots turns each
 * TimeRange into a quarter-hour pixel span, stores it in one of four FullBar slots and requests a
 * redraw. onDraw reads those slots, so setSlots is the only path by which ranges reach the screen.
 * timeRanges hands the stored ranges back in slot order.
 */
package com.raltetec.views.rangeseekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.view.doOnNextLayout
import com.raltetec.R
import java.util.ArrayList

/**
 * The fill colour is read from the MultiRangeSeekBar styleable attributes; everything else about
 * the look is fixed in code.
 */
class MultiRangeSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {
    private val TAG = MultiRangeSeekBar::class.simpleName

    /**
     * Shared by the bar outline paint and the range fill paint, so outline and fills always have
     * the same colour.
     */
    private var fillColor: Int

    // The text size used to draw the hour text
    private var textSize: Float

    private var textPaint: Paint
    private var textRect: Rect


    private var barEmptyRectF: RectF
    private var barEmptyPaint: Paint

    /**
     * Holds the pixel rectangle and the source range for each slot; setSlots writes left and
     * right, and onDraw writes top and bottom.
     */
    private var barFullList: Array<FullBar>
    private var barFullPaint: Paint


    private var linesPaint: Paint
    private var linesPoints: FloatArray


    init {
        // Obtain the properties from Attribute Set
        val a = context.obtainStyledAttributes(attrs, R.styleable.MultiRangeSeekBar)
        // Falls back to red when the layout does not set fillColor.
        fillColor = a.getColor(R.styleable.MultiRangeSeekBar_fillColor, Color.RED)
        a.recycle()


        textRect = Rect()
        // 10dp becomes 10 px at density 1 and 30 px at density 3, so label size follows screen
        // density.
        textSize = dpToPx(this, 10f)
        textPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            color = Color.DKGRAY
            textSize = this@MultiRangeSeekBar.textSize
            textAlign = Paint.Align.CENTER
        }


        barEmptyRectF = RectF()
        barEmptyPaint = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = 5f
            color = fillColor
        }


        // There are exactly four slots. setSlots fills indexes 0 to 3, and timeRanges returns
        // them in that order.
        barFullList = Array(4) { FullBar(RectF(0f, 0f, 0f, height * BAR_HEIGHT_FACTOR), TimeRange.empty) }
        barFullPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            color = fillColor
        }


        linesPaint = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeWidth = 3f
            color = Color.GRAY
        }

        linesPoints = FloatArray(96)
    }

    private companion object {
        // Height factor of the seekbar
        private const val BAR_HEIGHT_FACTOR = 0.3f

        // Offset between hour text and the bar
        private const val TEXT_OFFSET = 5f

        /**
         * Tick ends are computed as height divided by these values. With a height of 100, the bar
         * ends at 30, SMALL ticks run 30–40 and MEDIUM ticks run 30–50.
         */
        const val BIG_LINES_HEIGHT = 0.625f
        const val MEDIUM_LINES_HEIGHT = 2f
        const val SMALL_LINES_HEIGHT = 2.5f
    }

    /**
     * A time of day in whole quarter hours. Hours 0–24 and quarters 0–4 are accepted, so slot
     * positions fall within 0–100 quarters.
     */
    data class Time(val hour: Int, val quarter: Int) {
        companion object {
            val empty = Time(0, 0)
        }

        init {
            // Out-of-range values throw IllegalArgumentException at construction, so a bad Time
            // never reaches setSlots.
            require(hour in 0..24) { "Hour must be between 0 and 24" }
            require(quarter in 0..4) { "An hour quarter must be between 0 and 4" }
        }

        override fun equals(other: Any?): Boolean {
            if (other !is Time) return false
            return hour == other.hour && quarter == other.quarter
        }

        /**
         * Orders by hour first and uses quarter only to break ties. For example, 07:45 (7,3) is
         * less than 08:00 (8,0).
         */
        operator fun compareTo(other: Time): Int {
            return if (hour > other.hour || hour == other.hour && quarter > other.quarter) {
                1
            } else if (hour < other.hour || hour == other.hour && quarter < other.quarter) {
                -1
            } else {
                0
            }
        }

        /**
         * Each quarter is worth 15 minutes and both parts are zero-padded. For example, Time(7, 2)
         * prints as "07:30".
         */
        override fun toString(): String =
            "${hour.toString().padStart(2, '0')}:${((quarter % 4) * 15).toString().padStart(2, '0')}"

        override fun hashCode(): Int {
            // Uses the same two fields as equals, so equal Times hash alike in sets and maps.
            return hour * 31 + quarter
        }
    }

    class TimeRange(val startTime: Time, val endTime: Time) {
        companion object {
            val empty = TimeRange(Time.empty, Time.empty)
        }
    }

    /**
     * rect is mutable and reused across draws rather than reallocated; timeRange is replaced on
     * each setSlots call.
     */
    class FullBar(val rect: RectF, var timeRange: TimeRange)


    /**
     * Converts density independent pixels to pixels, depending on screen density.
     */
    private fun dpToPx(view: View, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, view.resources.displayMetrics)


    /**
     * Drawing order matters: outline first, then ticks and labels, then fills last, so the filled
     * ranges paint over the outline.
     */
    override fun onDraw(canvas: Canvas) {
        /**
         * Recomputed on every draw so the bar follows size changes without an onSizeChanged hook.
         */
        barEmptyRectF.apply {
            left = 0f
            top = 0f
            right = width.toFloat()
            bottom = height * BAR_HEIGHT_FACTOR
        }
        canvas.drawRect(barEmptyRectF, barEmptyPaint)


        /**
         * Builds 23 segments of four floats each (x0, y0, x1, y1), one per hour from 1 to 23, at x
         * = width·h/24. Hours divisible by 3 use MEDIUM and reach lower; the rest use SMALL.
         */
        linesPoints = floatArrayOf(
            // Hour 1
            width / 24f,
            barEmptyRectF.bottom,
            width / 24f,
            height / SMALL_LINES_HEIGHT,

            // Hour 2
            width / 12f,
            barEmptyRectF.bottom,
            width / 12f,
            height / SMALL_LINES_HEIGHT,

            // Hour 3
            width / 8f,
            barEmptyRectF.bottom,
            width / 8f,
            height / MEDIUM_LINES_HEIGHT,

            // Hour 4
            width / 6f,
            barEmptyRectF.bottom,
            width / 6f,
            height / SMALL_LINES_HEIGHT,

            // Hour 5
            width * 5 / 24f,
            barEmptyRectF.bottom,
            width * 5 / 24f,
            height / SMALL_LINES_HEIGHT,

            // Hour 6
            width * 6/ 24f,
            barEmptyRectF.bottom,
            width * 6/ 24f,
            height/MEDIUM_LINES_HEIGHT,

            // Hour 7
            width * 7/ 24f,
            barEmptyRectF.bottom,
            width * 7/ 24f,
            height / SMALL_LINES_HEIGHT,

            // Hour 8
            width/3f,
            barEmptyRectF.bottom,
            width/3f,
            height/SMALL_LINES_HEIGHT,

            // Hour 9
            width*9/24f,
            barEmptyRectF.bottom,
            width*9/24f,
            height/MEDIUM_LINES_HEIGHT,

            // Hour 10
            width*10/24f,
            barEmptyRectF.bottom,
            width*10/24f,
            height/SMALL_LINES_HEIGHT,

            // Hour 11
            width*11/24f,
            barEmptyRectF.bottom,
            width*11/24f,
            height/SMALL_LINES_HEIGHT,

            // Hour 12
            width/2f,
            barEmptyRectF.bottom,
            width/2f,
            height/MEDIUM_LINES_HEIGHT,

            // Hour 13
            width*13/24f,
            barEmptyRectF.bottom,
            width*13/24f,
            height/SMALL_LINES_HEIGHT,

            // Hour 14
            width*14/24f,
            barEmptyRectF.bottom,
            width*14/24f,
            height/SMALL_LINES_HEIGHT,

            // Hour 15
            width*15/24f,
            barEmptyRectF.bottom,
            width*15/24f,
            height/MEDIUM_LINES_HEIGHT,

            // Hour 16
            width*16/24f,
            barEmptyRectF.bottom,
            width*16/24f,
            height/SMALL_LINES_HEIGHT,

            // Hour 17
            width*17/24f,
            barEmptyRectF.bottom,
            width*17/24f,
            height/SMALL_LINES_HEIGHT,

            // Hour 18
            width*18/24f,
            barEmptyRectF.bottom,
            width*18/24f,
            height/MEDIUM_LINES_HEIGHT,

            // Hour 19
            width*19/24f,
            barEmptyRectF.bottom,
            width*19/24f,
            height/SMALL_LINES_HEIGHT,

            // Hour 20
            width*20/24f,
            barEmptyRectF.bottom,
            width*20/24f,
            height/SMALL_LINES_HEIGHT,

            // Hour 21
            width*21/24f,
            barEmptyRectF.bottom,
            width*21/24f,
            height/MEDIUM_LINES_HEIGHT,

            // Hour 22
            width*22/24f,
            barEmptyRectF.bottom,
            width*22/24f,
            height/SMALL_LINES_HEIGHT,

            // Hour 23
            width*23/24f,
            barEmptyRectF.bottom,
            width*23/24f,
            height/SMALL_LINES_HEIGHT
        )
        canvas.drawLines(linesPoints, linesPaint)


        /**
         * Labels only the hours that have MEDIUM ticks, centred on the tick because textAlign is
         * CENTER.
         */
        arrayOf(3, 6, 9, 12, 15, 18, 21).forEach { hour ->
            val formattedHour = "${hour.toString().padStart(2, '0')}:00"

            // Store bounds information in textRect to draw the text correctly
            textPaint.getTextBounds(formattedHour, 0, formattedHour.length, textRect)
            // The text height is measured for each label and added, so the baseline sits one text
            // height below mid-height. Adding TEXT_OFFSET then keeps the glyphs clear of the tick
            // ends at height/2.
            val hourTextYPos = height / 2f + textRect.height()
            canvas.drawText(
                formattedHour, (width / 24f * hour), hourTextYPos + TEXT_OFFSET, textPaint
            )
        }



        /**
         * Only the vertical extent is set here; the horizontal extent comes from setSlots, which
         * needs the width to be known.
         */
        barFullList.forEach {
            it.rect.apply {
                top = 0f
                bottom = height * BAR_HEIGHT_FACTOR
            }
            canvas.drawRect(it.rect, barFullPaint)
        }


    }

    /**
     * The four arguments map to slots 0–3 in order. Each slot goes through the same calculation on
     * a 96-quarter scale across the full width.
     */
    fun setSlots(firstRange: TimeRange, secondRange: TimeRange, thirdRange: TimeRange, fourthRange: TimeRange) {
        // Before the first layout the width is 0, so the positions are set again once it is known.
        if (width == 0) doOnNextLayout { setSlots(firstRange, secondRange, thirdRange, fourthRange) }
        // With width 0, the code below still runs and collapses every rect to x 0–1. The call
        // queued just above repeats this once layout gives a real width.
        barFullList[0].apply {
            timeRange = firstRange
            // Converts a Time to a quarter index. For example, 08:15 gives 8·4+1 = 33, and with
            // width 960 the quarterWidth is 10, so left = 330.
            val startPos = timeRange.startTime.hour * 4 + timeRange.startTime.quarter
            val endPos = timeRange.endTime.hour * 4 + timeRange.endTime.quarter
            val quarterWidth = width/24f/4f

            rect.left = quarterWidth * startPos
            // If end is before start, the span has zero width. If end equals start, the next step
            // widens it to 1 px so a single instant is still visible.
            rect.right = if(endPos > startPos) quarterWidth * endPos else rect.left
            if (endPos == startPos) {
                rect.right = rect.left + 1
            }

        }
        barFullList[1].apply {
            timeRange = secondRange
            val startPos = timeRange.startTime.hour * 4 + timeRange.startTime.quarter
            val endPos = timeRange.endTime.hour * 4 + timeRange.endTime.quarter
            val quarterWidth = width/24f/4f

            rect.left = quarterWidth * startPos
            rect.right = if(endPos > startPos) quarterWidth * endPos else rect.left
            if (endPos == startPos) {
                rect.right = rect.left + 1
            }
        }
        barFullList[2].apply {
            timeRange = thirdRange
            val startPos = timeRange.startTime.hour * 4 + timeRange.startTime.quarter
            val endPos = timeRange.endTime.hour * 4 + timeRange.endTime.quarter
            val quarterWidth = width/24f/4f

            rect.left = quarterWidth * startPos
            rect.right = if(endPos > startPos) quarterWidth * endPos else rect.left
            if (endPos == startPos) {
                rect.right = rect.left + 1
            }
        }
        barFullList[3].apply {
            timeRange = fourthRange
            val startPos = timeRange.startTime.hour * 4 + timeRange.startTime.quarter
            val endPos = timeRange.endTime.hour * 4 + timeRange.endTime.quarter
            val quarterWidth = width/24f/4f

            rect.left = quarterWidth * startPos
            rect.right = if(endPos > startPos) quarterWidth * endPos else rect.left
            if (endPos == startPos) {
                rect.right = rect.left + 1
            }
        }

        // Requests an onDraw pass so the new rects are painted.
        invalidate() // redraw
    }

    /**
     * Builds a new list on each read in slot order 0–3, so changes to the returned list do not
     * affect the view.
     */
    val timeRanges: MutableList<TimeRange>
        get() {
            val result: MutableList<TimeRange> = ArrayList()
            barFullList.forEach {
                result.add(it.timeRange)
            }
            return result
        }

}
