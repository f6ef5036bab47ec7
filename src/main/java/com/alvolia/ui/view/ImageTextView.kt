package com.alvolia.ui.view

import android.content.Context
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.raltetec.R

/**
 * A textview which can accept a %image% declared item in the text.
 * The image is used as an inline icon for assisting the text.
 */
class ImageTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var innerTextImage: VectorDrawableCompat? = null

    override fun setText(text: CharSequence?, type: BufferType?) {
        val textString = text.toString()
        if (textString.contains("%image%")) {
            // Position of the first '%', which after removing the marker is where the text that
            // followed it begins.
            var index = -1
            for (i in textString.indices) {
                if (textString[i] == '%') {
                    index = i
                    break
                }
            }
            // Every occurrence of the marker is removed; only one image is placed.
            val value = "%image%".toRegex().replace(textString, "")
            val textSpan = SpannableString(value)
            val imageSpan = ImageSpan(context, R.drawable.btn_refresh_text)
            // The icon covers the character just before the marker. "Tap %image% now" gives index
            // 4, leaving the space at 3 replaced by the icon. A text that begins with the marker has
            // none before it, so the icon covers its first character, if any.
            val start = maxOf(index - 1, 0)
            textSpan.setSpan(imageSpan, start, minOf(start + 1, value.length), 0)
            // Re-enters this override, which ends because the marker is gone.
            setText(textSpan)
        } else {
            super.setText(text, type)
        }
    }
}
