/*
 * Base fragment that, while attached, registers itself as an IUpdatable with a MainActivityBase
 * host and keeps the host as its OnFragmentInteractionListener, dropping both on detach.
 * Subclasses assign the view fields, hold the temperature and schedule models, and implement
 * update to react to messages.
 */
package com.alvolia.shared

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.raltetec.config.OnFragmentInteractionListener
import com.raltetec.models.RaltetecSchedule
import com.raltetec.models.RaltetecTemperature

abstract class MainFragmentBase : Fragment, IUpdatable {

    protected var interactionListener: OnFragmentInteractionListener? = null
    /**
     * These are not assigned here; reading any view field before a subclass sets it throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var ambientTemperatureText: TextView
    protected lateinit var targetTemperatureText: TextView
    protected lateinit var externalTemperatureText: TextView
    protected lateinit var alarmText: TextView
    protected lateinit var alarmLayout: ViewGroup
    protected lateinit var humidityText: TextView
    protected lateinit var humidityImage: ImageView
    protected lateinit var humidityLayout: ViewGroup
    protected lateinit var modeHeatingImage: ImageButton
    protected lateinit var modeWinterImage: ImageButton
    protected lateinit var modeSummerImage: ImageButton
    protected lateinit var modeOffImage: ImageButton
    protected lateinit var toggleModeLayoutImage: ImageButton
    protected lateinit var modeLayout: ViewGroup

    /**
     * Both stay null until a subclass stores a model.
     */
    protected var raltetecTemperature: RaltetecTemperature? = null
    protected var raltetecSchedule: RaltetecSchedule? = null

    constructor() : super()

    constructor(contentLayoutId: Int) : super(contentLayoutId)

    override fun onDetach() {
        super.onDetach()
        // This mirrors onAttach, so the host's list does not keep a detached fragment.
        interactionListener = null
        (context as? MainActivityBase)?.removeUpdatable(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host is not an OnFragmentInteractionListener; only a
        // MainActivityBase host gets this fragment added as an updatable.
        interactionListener = context as OnFragmentInteractionListener
        (context as? MainActivityBase)?.addUpdatable(this)
    }

    abstract override fun update(message: String)

}
