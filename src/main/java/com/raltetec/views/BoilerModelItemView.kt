package com.raltetec.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.raltetec.R
import com.raltetec.models.json.BoilerModel

/**
 *
 * @details Basic item view for Boiler Model
 */
class BoilerModelItemView : ConstraintLayout {

    private lateinit var modelTextView: TextView

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * @details Callback after the view has been inflated
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // The text view is looked up only here, so setBoilerModel must not run before inflation
        // finishes, or the lateinit access throws.
        modelTextView = findViewById(R.id.text_model)
    }

    /**
     * @details Set Boiler Model to the view
     */
    fun setBoilerModel(boilerModel: BoilerModel?) {
        // A null model, or a null model field, clears the text.
        modelTextView.text = boilerModel?.model
    }
}
