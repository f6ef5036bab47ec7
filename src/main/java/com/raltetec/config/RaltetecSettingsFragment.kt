/*
 * Shows a full-screen settings dialog for one thermostat slot of a gateway. It covers renaming,
 * the Wi-Fi access point, the remote-assistance toggle, Wi-Fi reprovisioning, away-mode
 * registration and distance, and device deletion. onCreate reads the newInstance arguments.
 * onCreateView then parses shadowData into temperature and schedule models through
 * iotMessageParser, loads DeviceData from CognitoProvider by thingName, and wires every control.
 * Shadow and device changes go out through the host listener, which is set in onAttach and cleared
 * in onDetach. Away preferences are kept per thingName in PreferenceHelper, and a location grant
 * with request code 0 finishes away registration.
 */
package com.raltetec.config

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.raltetec.R
import com.raltetec.app.MainActivity
import com.raltetec.models.DeviceData
import com.raltetec.models.RaltetecSchedule
import com.raltetec.models.RaltetecTemperature
import com.raltetec.models.json.AwayPreferences
import com.raltetec.service.ImmergasService
import com.raltetec.util.CognitoProvider
import com.raltetec.util.Constants
import com.raltetec.utility.PermissionUtil
import com.raltetec.utility.PreferenceHelper
import com.alvolia.core.extensions.exhaustive
import com.alvolia.core.extensions.setVisible
import com.alvolia.core.result.Result
import com.alvolia.provisioning.ProvisioningActivity
import com.alvolia.provisioning.ProvisioningActivityBase
import com.alvolia.provisioning.model.ProvisioningMode
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

/**
 * use the [RaltetecSettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
@AndroidEntryPoint(DialogFragment::class)
class RaltetecSettingsFragment : Hilt_RaltetecSettingsFragment(), EasyPermissions.PermissionCallbacks {
    // args
    var shadowName = ""
    /**
     * Raw shadow payload. It is parsed in onCreateView and also handed unchanged to the assistance
     * payload builder and to the provisioning activity.
     */
    private var shadowData = ""
    private var thingName = ""
    /**
     * Slot key inside the gateway. "UD1" enables the away controls and the worker restart on back
     * press, and sends deletion down the full gateway path.
     */
    private var thingRef = ""
    /**
     * Last assistance payload built by the switch. When it is not blank, the toolbar back arrow
     * sends it again before dismissing; the system back press in onCreateDialog does not send it.
     */
    private var newPayload = ""
    private var wifiTextView: TextView? = null
    /**
     * Loaded by thingName in onCreateView and possibly null, so every use goes through a safe
     * call. A rename edits it in place before saving it whole.
     */
    private var deviceData: DeviceData? = null
    /**
     * Parsed from shadowData. Away registration edits its activeAwayDevices array in place, and
     * the whole object is then sent back through updateShadow.
     */
    private var raltetecTemperature: RaltetecTemperature? = null
    /**
     * Parsed once and never edited here. It only travels with the temperature model in each
     * updateShadow call.
     */
    private var raltetecSchedule: RaltetecSchedule? = null

    /**
     * These three lateinit views are assigned only in initializeAwayControls, which runs only when
     * thingRef is "UD1". Code that touches them must run for that slot.
     */
    private lateinit var awayDistanceEditText: EditText
    private lateinit var registerDeviceButton: Button
    private lateinit var updateAwayDistanceButton: Button

    // events
    var listener: OnFragmentInteractionListener? = null

    private lateinit var thermostatNameEditText: EditText
    private var assistanceSwitch: SwitchCompat? = null
    /**
     * Mirrors the switch state and is sent together with newPayload to updateRemoteAssistance.
     */
    private var isAssistanceChecked = false

    private var resetAwayDevices: Button? = null
    /**
     * Assigned after the name TextWatcher is attached; the watcher only reads it on later edits.
     */
    private lateinit var updateThermostatNameButton: Button
    private lateinit var updateWifiButton: Button

    // inject
    @Inject lateinit var iotMessageParser: IIotMessageParser
    /**
     * Stores AwayPreferences keyed by thingName, where deviceIndex -1 marks this phone as not
     * registered.
     */
    @Inject lateinit var preferenceHelper: PreferenceHelper
    /**
     * Its wipeUserData call is used only on the full-delete path in removeDevice.
     */
    @Inject lateinit var immergasService: ImmergasService

    /**
     * Reads the four arguments written by newInstance. A missing string becomes "", so later
     * comparisons such as thingRef == "UD1" simply fail.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            shadowName = bundle.getString(ARG_SHADOW) ?: ""
            shadowData = bundle.getString(ARG_SHADOW_DATA) ?: ""
            thingName = bundle.getString(ARG_SHADOW_THING_NAME) ?: ""
            thingRef = bundle.getString(ARG_SHADOW_THING_REF) ?: ""
        }
        // Sets a frameless style with Theme_Light; onCreateDialog passes this same theme to its
        // Dialog.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Light)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Anonymous Dialog whose back press may restart the away worker before closing.
        return object : Dialog(requireContext(), theme) {
            /**
             * The super back handling is skipped; the explicit dismiss() at the end closes the
             * dialog instead.
             */
            @SuppressLint("MissingSuperCall")
            override fun onBackPressed() {
                //resume the scanning if the away mode is enabled
                if (thingRef == "UD1") {
                    // Restarts the worker only when all three hold: the slot is UD1, this phone is
                    // registered for away on thingName, and awayMode equals 2.
                    if (preferenceHelper.isCurrentDeviceRegisteredForAway(thingName)) {
                        // The host must be MainActivity for this cast to succeed.
                        val mainActivity = activity as MainActivity
                        if (raltetecTemperature?.awayMode == 2 && mainActivity.raltetecFragment != null) {
                            mainActivity.raltetecFragment?.startWorker(true)
                        }
                    }
                }

                dismiss()
            }
        }
    }

    /**
     * Order matters here: the models and deviceData are loaded before any control is wired,
     * because the switch, the Wi-Fi text and the name logic read them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_settings_raltetec, container, false)
        setHasOptionsMenu(true)

        // Setup toolbar //
        val toolbar: Toolbar = view.findViewById(R.id.toolbar_fragment)
        // Resends the pending assistance payload, if any, then closes.
        toolbar.findViewById<ImageView>(R.id.toolbar_back).setOnClickListener {
            if (newPayload.isNotBlank()) {
                listener?.updateRemoteAssistance(thingName, newPayload, isAssistanceChecked)
            }
            dismiss()
        }
        // Starts the delete flow, which first checks connectivity.
        toolbar.findViewById<ImageView>(R.id.toolbar_delete).setOnClickListener { removeDevice() }
        // Title is shadowName and the action_settings string joined by one space.
        toolbar.findViewById<CheckedTextView>(R.id.fragment_title).text =
            String.format("%s %s", shadowName, getString(R.string.action_settings))

        // Parses the temperature model first, because its tempOff is the fallback argument for the
        // schedule parse below.
        raltetecTemperature =
            iotMessageParser.parseTemperature(shadowData, thingRef, thingName)
        // When the temperature parse gives null, 0.0f is passed in place of tempOff.
        raltetecSchedule = iotMessageParser.parseSchedule(
            shadowData,
            thingRef,
            thingName,
            raltetecTemperature?.tempOff ?: 0.0f
        )


        // May be null when no device matches thingName. The rename, Wi-Fi and delete paths then
        // act on null.
        deviceData =
            CognitoProvider.fromThingName(thingName)

        // assistance - only shown when modalitaAttiva is set
        val assistanceSection = view.findViewById<Group>(R.id.group_assistance)
        // Only an explicit true shows the assistance group; false or a null model hides it.
        assistanceSection.visibility =
            if (raltetecTemperature?.modalitaAttiva == true) View.VISIBLE else View.GONE

        // settings - name
        thermostatNameEditText = view.findViewById<EditText>(R.id.edit_thermostat_name).apply {
            // Filled before the watcher is attached, so this initial text does not trigger
            // onTextChanged.
            setText(shadowName)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Checks the raw, untrimmed text against every name in myDevices, while the click
                // handler trims. So " Foo" can enable the button when "Foo" already exists, and
                // the click then rejects it as a duplicate.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val nameExists = CognitoProvider.myDevices.any {
                        it.getSpecificDeviceIndexKey(s.toString()) != null
                    }
                    // name must not be blank and must not be a duplicate
                    updateThermostatNameButton.isEnabled = !s.isNullOrBlank() && !nameExists
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        }

        // settings - wifi
        wifiTextView = view.findViewById<TextView>(R.id.text_wifi_details).apply {
            // Shows the stored access point name, or nothing when deviceData is null.
            text = deviceData?.wifiAp
        }

        // settings - assistance
        assistanceSwitch = view.findViewById<SwitchCompat?>(R.id.switch_assistance).apply {
            // Set before the listener is attached, so the initial state sends no payload.
            isChecked = raltetecTemperature?.remoteAssistance ?: false
            setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                isAssistanceChecked = isChecked
                // Each toggle rebuilds the payload from the original shadowData, not from the
                // previous payload.
                newPayload = iotMessageParser.getPayloadAssistance(shadowData, isAssistanceChecked, false)
                // Sent immediately on every toggle; the back arrow may send the last one once
                // more.
                listener?.updateRemoteAssistance(thingName, newPayload, isAssistanceChecked)
            }
        }

        // settings - buttons
        updateThermostatNameButton = view.findViewById<Button>(R.id.button_thermostat_update).apply {
            // Stays disabled until an edit produces a non-blank name that is not a duplicate.
            isEnabled = false
            setOnClickListener {
                // the name must be unique
                val newName = thermostatNameEditText.text.toString().trim()
                // Input made only of spaces trims to empty and gets the required-name error.
                if (newName.isEmpty()) {
                    thermostatNameEditText.error = getString(R.string.error_device_name_required)
                } else {
                    // An unchanged name does nothing at all and shows no message.
                    val hasChanged = newName != shadowName
                    if (hasChanged) {
                        // if not a duplicate
                        val nameExists = CognitoProvider.myDevices.any {
                            it.getSpecificDeviceIndexKey(newName) != null
                        }
                        if (!nameExists) {
                            // save the name
                            when (deviceData?.getSpecificDeviceIndexKey(shadowName)) {
                                "UD1" -> deviceData?.deviceName1 = newName
                                "UD2" -> deviceData?.deviceName2 = newName
                                "UD3" -> deviceData?.deviceName3 = newName
                            }

                            // save in cognito
                            listener?.startProcess(getString(R.string.progress_save_shadow))
                            // Both callbacks hop to the UI thread. After detach, activity is null
                            // and nothing is shown.
                            CognitoProvider.saveDeviceData(deviceData, object : CognitoProvider.Callback {
                                override fun success(ob: Any?) {
                                    activity?.runOnUiThread {
                                        listener?.stopProcess()
                                        // shadowName itself is not updated, so a second rename in
                                        // the same dialog still compares against the original
                                        // name.
                                        listener?.updateDeviceName(shadowName, newName)
                                        Toast.makeText(activity, R.string.updated_msg, Toast.LENGTH_SHORT).show()
                                    }
                                }

                                override fun failure(error: String?) {
                                    activity?.runOnUiThread {
                                        listener?.stopProcess()
                                        Toast.makeText(activity, R.string.not_updated_msg, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                        } else {
                            thermostatNameEditText.error = getString(R.string.error_device_name)
                        }
                    }
                }
            }
        }

        // Asks for confirmation, then opens ProvisioningActivity in UPDATE_WIFI mode.
        updateWifiButton = view.findViewById<Button>(R.id.button_wifi_update).apply {
            setOnClickListener {
                val builder = AlertDialog.Builder(requireActivity())
                // This sets the fragment's own isCancelable, because Button has no such property.
                // From this click on, the settings dialog cannot be cancelled.
                isCancelable = false
                builder.setTitle(getString(R.string.update_wifi_title))
                builder.setMessage(getString(R.string.update_wifi_desc))
                builder.setNegativeButton("NO") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                builder.setPositiveButton("START") { _: DialogInterface?, _: Int ->
                    val provisioningIntent = Intent(activity, ProvisioningActivity::class.java).apply {
                        // Sends the thing id, which may be null, plus the raw shadow, so the
                        // provisioning flow can rebuild the device message.
                        putExtra(ProvisioningActivityBase.ARG_THING_ID, deviceData?.thingId)
                        putExtra(ProvisioningActivityBase.ARG_IOT_MESSAGE, shadowData)
                        putExtra(ProvisioningActivityBase.ARG_PROVISIONING_MODE, ProvisioningMode.UPDATE_WIFI)
                    }
                    startActivity(provisioningIntent)
                }
                builder.create().show()
            }
        }

        // Proximity only for Unit 1
        // show the away group only on the first device
        val awayGroup = view.findViewById<Group>(R.id.group_away)
        // Away controls exist only for UD1, so the away lateinit fields stay unset on the other
        // slots.
        if (thingRef == "UD1") {
            awayGroup.setVisible(true)
            initializeAwayControls(view)
        } else {
            awayGroup.setVisible(false)
        }

        return view
    }

    /**
     * The host must implement OnFragmentInteractionListener, or this cast throws.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as OnFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    // Proximity
    @SuppressLint("SetTextI18n")
    private fun initializeAwayControls(rootView: View) {
        // Device Register
        registerDeviceButton = rootView.findViewById<Button>(R.id.button_register_device).apply {
            // The label reflects whether this phone is registered for away on thingName.
            text = if (preferenceHelper.isCurrentDeviceRegisteredForAway(thingName)) {
                getString(R.string.away_deregister_device)
            } else {
                getString(R.string.away_register_device)
            }
            setOnClickListener {
                // Uses the stored preferences, or creates and stores the default (deviceIndex -1,
                // 100.0f metres, 0).
                val preference =
                    if (preferenceHelper.getCurrentAwayPreferences(thingName) != null) {
                        preferenceHelper.getCurrentAwayPreferences(thingName)!!
                    } else {
                        AwayPreferences(-1, 100.0f, 0).apply {
                            preferenceHelper.addOrUpdateAwayPreferences(thingName, this)
                        }
                    }
                // check if there is evidence of it already being registered
                val isRegistered = preference.deviceIndex != -1
                // Deregistering only changes local preferences and the label; no shadow update is
                // sent.
                if (isRegistered) {
                    preference.deviceIndex = -1;
                    preferenceHelper.addOrUpdateAwayPreferences(thingName, preference)
                    // Update title
                    text = getString(R.string.away_register_device)
                } else {
                    // check disclosure
                    if (!PermissionUtil.hasLocationPermissions(requireContext())) {
                        // Without location permission, a disclosure is shown first. OK requests
                        // permission, and a grant completes registration in onPermissionsGranted.
                        MaterialAlertDialogBuilder(requireContext())
                            .setMessage(R.string.away_disclosure)
                            .setPositiveButton(R.string.ok) { dialog, _ ->
                                PermissionUtil.requestLocationPermissions(
                                    requireContext(),
                                    this@RaltetecSettingsFragment
                                )
                                dialog.dismiss()
                            }
                            .show()
                    } else {
                        // register current device
                        preference.deviceIndex = 0
                        // Registration always uses index 0 and edits the same preference object
                        // before storing it.
                        preferenceHelper.addOrUpdateAwayPreferences(thingName, preference)
                        // Update
                        raltetecTemperature?.activeAwayDevices?.fill(false)
                        // Clears every slot and then marks slot 0; for example, [true, true,
                        // false] becomes [true, false, false]. The result is then pushed to the
                        // shadow.
                        raltetecTemperature?.activeAwayDevices?.set(0, true);
                        listener?.updateShadow(raltetecTemperature, raltetecSchedule)
                        text = getString(R.string.away_deregister_device)
                    }
                }
            }
        }

        // manage settings
        awayDistanceEditText = rootView.findViewById<EditText>(R.id.text_away_distance).apply {
            // Loads or creates the preferences. The default 100.0f metres appears in the field as
            // 0.1 km.
            var awayPreferences = preferenceHelper.getCurrentAwayPreferences(thingName)
            if (awayPreferences == null) {
                awayPreferences = AwayPreferences(-1, 100.0f, 0)
                preferenceHelper.addOrUpdateAwayPreferences(thingName, awayPreferences)
            }
            text.apply {
                // Inside this block setText resolves to the EditText, so the field shows
                // distanceInMeters divided by 1000.
                setText((awayPreferences.distanceInMeters / 1000).toString())
            }
        }
        updateAwayDistanceButton = rootView.findViewById<Button>(R.id.button_away_distance_update).apply {
            setOnClickListener {
                // The field is read in kilometres, clamped to 0.1–100 and stored in metres. Typing
                // 250 gives 100.0 km, saved as 100000 m; typing 0.05 gives 0.1 km, saved as 100 m.
                // The clamped value is written back so the field shows what was stored. A field
                // that holds no number saves nothing.
                val distance: Float = (awayDistanceEditText.text.toString().toFloatOrNull() ?: return@setOnClickListener).coerceIn(0.1f, 100f)
                awayDistanceEditText.setText(distance.toString())
                // Read fresh and copied, so deviceIndex and the other fields stay as stored and
                // only distanceInMeters changes.
                val awayPreferences = preferenceHelper.getCurrentAwayPreferences(thingName)
                preferenceHelper.addOrUpdateAwayPreferences(thingName, awayPreferences?.copy(distanceInMeters = distance * 1000))
            }
        }
    }


    /**
     * Hands the result to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Request code 0 is the away-registration location request.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            0 -> {
                registerCurrentAwayDevice()
            }
        }
    }

    /**
     * Resets the label, then either sends the user to app settings on a permanent denial or asks
     * again. Each plain denial therefore brings another request.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            0 -> {
                registerDeviceButton.text = getString(R.string.away_register_device)
            }
        }

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        } else {
            when (requestCode) {
                0 -> {
                    PermissionUtil.requestLocationPermissions(
                        requireContext(),
                        this
                    )
                }
            }
        }
    }

    private fun removeAwayDevice(index: Int, button: Button?) {
        val awayPreference = preferenceHelper.getCurrentAwayPreferences(thingName)
        awayPreference?.run {
            if (this.deviceIndex == index) {
                // update title
                registerDeviceButton.text = getString(R.string.away_register_device)
                // update in memory and storage
                preferenceHelper.addOrUpdateAwayPreferences(
                    thingName,
                    this.copy(deviceIndex = -1)
                )
            }
        }

        // update selected
        button?.isEnabled = false
        raltetecTemperature?.activeAwayDevices?.set(index, false)
        raltetecTemperature?.awayDevicesStatus?.set(index, false)
        listener?.updateShadow(raltetecTemperature, raltetecSchedule)
    }

    /**
     * Does nothing when this phone is already registered. Otherwise it repeats the direct
     * registration steps: slot 0 only, stored index 0, and a shadow push.
     */
    private fun registerCurrentAwayDevice() {
        val isCurrentRegistered = preferenceHelper.isCurrentDeviceRegisteredForAway(thingName)
        // check for secondary device
        if (!isCurrentRegistered) {
            raltetecTemperature?.activeAwayDevices?.fill(false)
            raltetecTemperature?.activeAwayDevices?.set(0, true);
            // hard coded to index zero
            preferenceHelper.getCurrentAwayPreferences(thingName).run {
                // Copies the stored preferences with deviceIndex 0, keeping their distance.
                preferenceHelper.addOrUpdateAwayPreferences(thingName, this?.copy(deviceIndex = 0))
            }
            // push the change to the shadow
            listener?.updateShadow(raltetecTemperature, raltetecSchedule)
            // The label changes only after the shadow update has been handed to the listener.
            registerDeviceButton.text = getString(R.string.away_deregister_device)
        }
    }

    private fun updateAwayDistanceText(progress: Int): String {
        fun formatMetersToString(s: Int): String {
            val n = s % 1000
            return if (n > 0) "${n}m" else "${s / 1000}km"
        }
        return ""
    }

    /**
     * When offline, it returns at once; the lambda given to isConnected calls removeDevice again.
     */
    private fun removeDevice() {
        // if no internet connection
        if (!Constants.isConnected(activity) {
                // try again when back in online
                removeDevice()
            }) {
            return
        }
        // Logs modello, which decides below whether the user data wipe is skipped.
        Timber.d("gateway model: " + raltetecTemperature?.modello)
        val builder = AlertDialog.Builder(requireActivity())
        // Like the Wi-Fi button, this makes the settings dialog non-cancelable from here on.
        isCancelable = false
        builder.setTitle(getString(R.string.delete_device))
        builder.setNegativeButton("NO") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
        // The full gateway path runs when this is the only active device or when this is UD1.
        // Otherwise only this thingRef slot is removed through deleteRaltetec.
        if (deviceData?.activeDeviceNum() == 1 || thingRef == "UD1") {
            // Full path: deletes the whole gateway, after a user data wipe unless modello is 1502.
            builder.setMessage(getString(R.string.delete_device_msg2))
            builder.setPositiveButton("YES") { _: DialogInterface?, _: Int ->
                if (raltetecTemperature?.modello == 1502) {
                    // When modello equals 1502, the wipe is skipped and the gateway delete runs
                    // directly.
                    deleteGateway()
                } else {
                    // wipeUserData returns its Result straight away. A null deviceData or thingId
                    // gives null, which falls to the failure toast below.
                    when (val result = deviceData?.thingId?.let(immergasService::wipeUserData)) {
                        is Result.Success -> {
                            listener?.startProcess(getString(R.string.delete_data))
                            deleteGateway()
                        }
                        is Result.Failure -> {
                            // A failure whose reason matches this exact string still goes on to
                            // delete the gateway; any other reason stops with a toast.
                            if (result.reason == "ERR-08=thing name inesistente (WF024).") {
                                deleteGateway()
                            } else {
                                activity?.runOnUiThread {
                                    listener?.stopProcess()
                                    Toast.makeText(
                                        activity,
                                        R.string.not_deleted_device,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                        // Reached when there was no thing id to wipe.
                        null -> {
                            activity?.runOnUiThread {
                                listener?.stopProcess()
                                Toast.makeText(
                                    activity,
                                    R.string.not_deleted_device,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }.exhaustive
                }
            }
        } else {
            // Partial path: removes only this thingRef slot from deviceData.
            builder.setMessage(getString(R.string.delete_device_msg))
            builder.setPositiveButton("YES") { _: DialogInterface?, _: Int ->
                listener?.startProcess(getString(R.string.delete_data))
                CognitoProvider.deleteRaltetec(
                    deviceData,
                    thingRef,
                    object : CognitoProvider.Callback {
                        // Success reports a slot-only delete with false and closes this dialog.
                        // Unlike failure, it is not posted to the UI thread.
                        override fun success(ob: Any?) {
                            listener?.onDeleteDevice(false)
                            dialog?.dismiss()
                        }

                        override fun failure(error: String?) {
                            activity?.runOnUiThread {
                                listener?.stopProcess()
                                Toast.makeText(
                                    activity,
                                    R.string.not_deleted_device,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    })
            }
        }
        builder.create().show()
    }

    /**
     * Shared end of the full-delete path. Success reports true to the host and closes this dialog.
     */
    private fun deleteGateway() {
        CognitoProvider.deleteGateway(
            deviceData,
            object : CognitoProvider.Callback {
                override fun success(ob: Any?) {
                    listener?.onDeleteDevice(true)
                    dialog?.dismiss()
                }

                override fun failure(error: String?) {
                    activity?.runOnUiThread {
                        listener?.stopProcess()
                        Toast.makeText(activity, R.string.not_deleted_device, Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Bundle keys used only by newInstance and onCreate.
     */
    companion object {
        private const val ARG_SHADOW = "arg_shadow"
        private const val ARG_SHADOW_DATA = "arg_shadow_data"
        private const val ARG_SHADOW_THING_NAME = "arg_shadow_thing_name"
        private const val ARG_SHADOW_THING_REF = "arg_shadow_thing_ref"

        /**
         * Factory method to create instance of this fragment using the provided parameters.
         *
         * @param name Shadow name.
         * @param thingName Thing name.
         * @param thingRef Thing reference.
         * @param data Shadow data.
         * @return A new instance of fragment RaltetecSettingsFragment.
         */
        @JvmStatic
        fun newInstance(
            name: String,
            thingName: String,
            thingRef: String,
            data: String
        ): RaltetecSettingsFragment {
            // Arguments go into the fragment's Bundle, which survives recreation, so onCreate
            // reads the same values again after a restore.
            return RaltetecSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SHADOW, name)
                    putString(ARG_SHADOW_DATA, data)
                    putString(ARG_SHADOW_THING_NAME, thingName)
                    putString(ARG_SHADOW_THING_REF, thingRef)
                }
            }
        }
    }

}
