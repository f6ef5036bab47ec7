/*
 * Draws a rotary dial whose inner image turns with a 0–100 percentage, and lets the user change
 * that percentage by dragging around the view's centre. The touch handler turns each drag into a
 * cursor angle snapped to 61 steps per turn, and each step it moves adds or subtracts 100/51
 * percent, clamped to 0–100. onDraw reads that same percentage to rotate the image, and ACTION_UP
 * stores the angle the next drag resumes from.
 */
package com.raltetec.views.dial

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.raltetec.R

class DialView : View {

    private val TAG = DialView::class.simpleName

    companion object {
        /**
         * Rotation of the inner image at 0%; with the 270-degree sweep in onDraw, 100% lands at
         * +135 degrees.
         */
        private const val OFFSET_ANGLE = -135f
        /**
         * Snap size for the cursor: 61 steps per full turn, about 5.9 degrees each.
         */
        private const val STEP_ANGLE = (360f / 61f)
        /**
         * Percent per snapped step; 51 steps span the whole 0–100 range.
         */
        private const val STEP_PERCENTAGE = (100f / 51f)
    }

    private var percentage = 0f
    private var innerDialImage: VectorDrawableCompat? = null
    private var outerDialImage: VectorDrawableCompat? = null
    /**
     * Touch angle in radians at ACTION_DOWN, measured from the view centre; since screen y points
     * down, the angle grows clockwise.
     */
    private var startAngle = 0f
    private var endAngle = 0f
    private var cursorAngle = 0f
    private var oldCursorAngle: Float = 0f
    /**
     * Snapped cursor angle at the last ACTION_UP; the next drag adds its sweep to this, so the
     * cursor does not jump back.
     */
    private var releaseAngle = 0f
    private var imageMatrix: Matrix? = null

    interface DialViewDataChanged {
        fun onPercentageChanged(percentage: Float)
    }

    var listener: DialViewDataChanged? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Reads the inner and outer images from styleable indices 0 and 1; the array is recycled
        // in finally even if creation throws.
        val attributesArray = context.obtainStyledAttributes(attrs, R.styleable.DialView)

        try {
            val innerDialId = attributesArray.getResourceId(0, 0)
            this.innerDialImage = VectorDrawableCompat.create(attributesArray.resources, innerDialId, context.theme)
            val outerDialId = attributesArray.getResourceId(1, 0)
            this.outerDialImage = VectorDrawableCompat.create(attributesArray.resources, outerDialId, context.theme)
        } finally {
            attributesArray.recycle()
        }
    }

    /**
     * Sets the percentage from code and redraws; the listener is not called.
     */
    fun setPercentage(value: Float) {
        this.percentage = value
        invalidate()
    }

    fun setOnDataChanged(listener: (Float) -> Unit) {
        this.listener = object : DialViewDataChanged {
            override fun onPercentageChanged(percentage: Float) = listener(percentage)
        }
    }

    override fun onDraw(canvas: Canvas) {
        outerDialImage?.setBounds(0, 0, this.width, this.height)
        outerDialImage?.draw(canvas)

        canvas.save()
        // For example, 50% gives -135 + 135 = 0 degrees and 100% gives 135 degrees, about the view
        // centre; save and restore keep this rotation off the fixed outer image.
        canvas.rotate(OFFSET_ANGLE + ((percentage / 100) * 270), this.width / 2f, this.height / 2f)

        innerDialImage?.setBounds(0, 0, this.width, this.height)
        innerDialImage?.draw(canvas)

        canvas.restore()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        imageMatrix = Matrix()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every action, including a null event, returns true, so the view keeps getting the whole
        // gesture.
        return when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                startAngle = Math.atan2((event.y - (this.height / 2)).toDouble(), (event.x - (this.width / 2)).toDouble()).toFloat()
                true
            }
            MotionEvent.ACTION_MOVE -> {
                endAngle = Math.atan2((event.y - (this.height / 2)).toDouble(), (event.x - (this.width / 2)).toDouble()).toFloat()
                // Adds the drag sweep, converted from radians to degrees, to the release angle.
                cursorAngle = releaseAngle + ((endAngle - startAngle) / Math.PI * 180).toFloat()
                // Snap the cursor to the nearest step and keep it within [0, 360)
                cursorAngle = STEP_ANGLE * Math.rint((cursorAngle / STEP_ANGLE).toDouble()).toFloat()
                cursorAngle %= 360f
                if (cursorAngle < 0)
                    cursorAngle += 360f
                 when {
                    // Only a change of less than half a turn counts. Going from 5.9 to 11.8 is one
                    // step and adds about 1.96%. Crossing 0/360, for example from 354.1 to 0,
                    // differs by 354.1, so neither branch runs and the percentage stays.
                    oldCursorAngle < cursorAngle && cursorAngle - oldCursorAngle < 180f -> {
                        percentage += ((cursorAngle - oldCursorAngle) * STEP_PERCENTAGE) / STEP_ANGLE
                        percentage = if (percentage > 100f) 100f else percentage
                    }
                    oldCursorAngle > cursorAngle && oldCursorAngle - cursorAngle < 180f -> {
                        percentage -= ((oldCursorAngle - cursorAngle) * STEP_PERCENTAGE) / STEP_ANGLE
                        percentage = if (percentage < 0f) 0f else percentage
                    }
                }
                // Called on every move, even when the percentage did not change.
                listener?.onPercentageChanged(percentage)
                oldCursorAngle = cursorAngle
                invalidate()
                true
            }
            MotionEvent.ACTION_UP -> {
                releaseAngle = this.cursorAngle
                true
            }
            else -> true
        }
    }
}
