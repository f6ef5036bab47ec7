package com.raltetec.app

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.fragment.app.Fragment

import com.raltetec.R
import com.raltetec.utility.PreferenceHelper

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

/**
 * First-run introduction to away mode, shown by MainActivity in place of the thermostat view.
 * Continue marks the intro as seen, asks for the location permission away mode needs, and
 * shows the thermostat.
 */
@AndroidEntryPoint(Fragment::class)
class WelcomeFragment : Hilt_WelcomeFragment(R.layout.fragment_welcome) {

    @Inject
    lateinit var preferenceHelper: PreferenceHelper

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.button_welcome_start).setOnClickListener {
            preferenceHelper[PreferenceHelper.AWAY_WELCOME_FIRST_RUN] = false
            val activity = requireActivity() as MainActivity
            activity.requestLocationPermissions()
            activity.loadRaltetecFragment()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = WelcomeFragment()
    }
}
