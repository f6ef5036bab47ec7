/*
 * Runs the device provisioning screen on top of ProvisioningActivityBase, with
 * ProvisioningViewModel holding the shared state as LiveData. onCreate picks the first step from
 * the provisioning mode, feeds the boiler model list from the view model and registers observers
 * for Wi-Fi updates and saved data. For each ProvisioningState passed to updateCurrentStatus, the
 * screen swaps the list adapter and posts that step's status texts. The selection callbacks for
 * boiler models, Bluetooth devices and Wi-Fi networks store the choice in the view model and then
 * set the next state. When data is saved, Bluetooth is disconnected and the user is sent to the
 * main or registration screen, depending on the mode.
 */
package com.alvolia.provisioning

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.raltetec.R
import com.raltetec.app.MainActivity
import com.raltetec.app.RegistrationActivity
import com.raltetec.models.DeviceData
import com.raltetec.models.json.BoilerModel
import com.raltetec.unregistered.BoilerModelListAdapter
import com.raltetec.util.CognitoProvider
import com.raltetec.utility.PreferenceHelper
import com.alvolia.core.Event
import com.alvolia.core.extensions.setVisible
import com.alvolia.provisioning.model.ProvisioningMode.NEW_GATEWAY
import com.alvolia.provisioning.model.ProvisioningMode.NEW_THERMOSTAT
import com.alvolia.provisioning.model.ProvisioningMode.UPDATE_WIFI
import com.alvolia.provisioning.model.ProvisioningType
import com.alvolia.provisioning.model.ProvisioningType.BLUETOOTH
import com.alvolia.provisioning.model.ProvisioningType.WIFI
import com.alvolia.provisioning.model.WifiDevice
import com.alvolia.provisioning.state.RetrieveBoilerModelsState
import com.alvolia.provisioning.state.RetrieveLocationState
import com.alvolia.provisioning.state.TurnOnDeviceState
import com.alvolia.provisioning.state.base.ProvisioningState
import com.alvolia.provisioning.state.bluetooth.BluetoothDeviceConnectState
import com.alvolia.provisioning.state.bluetooth.BluetoothDeviceDiscoverState
import com.alvolia.provisioning.state.bluetooth.BluetoothDeviceGetNetworksState
import com.alvolia.provisioning.state.bluetooth.BluetoothExchangeDataState
import com.alvolia.provisioning.state.wifi.WaitForDeviceResponseState
import com.alvolia.provisioning.state.wifi.WifiDeviceExchangeDataState
import com.alvolia.provisioning.state.wifi.WifiDeviceGetNetworksState
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Hilt generates Hilt_ProvisioningActivity as a subclass of ProvisioningActivityBase, so this
 * class gets the base behaviour plus injection by extending the generated class; the layout id is
 * passed up through the generated constructor.
 */
@AndroidEntryPoint(ProvisioningActivityBase::class)
class ProvisioningActivity :
    Hilt_ProvisioningActivity(R.layout.activity_provisioning) {
    /**
     * Activity-scoped through viewModels(), so the same instance survives rotation while the
     * observers below are registered again on each onCreate.
     */
    override val viewModel: ProvisioningViewModel by viewModels()
    /**
     * Assigned in onCreate; updateCurrentStatus reads it in the RetrieveBoilerModelsState branch,
     * so that method must not run before onCreate has set it or lateinit throws.
     */
    private lateinit var boilerModelListAdapter: BoilerModelListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set on every onCreate, including recreation, so any WIFI type stored earlier is
        // overwritten; the WIFI branches further down only run if the type is changed after this
        // line.
        viewModel.provisioningType.value = ProvisioningType.BLUETOOTH

        // Boiler models
        boilerModelListAdapter = BoilerModelListAdapter(::onBoilerModelSelected)
        // Each emitted list replaces the adapter's data; taps in that adapter come back through
        // onBoilerModelSelected.
        viewModel.boilerModels.observe(this) {
            boilerModelListAdapter.setData(it)
        }

        // The first step depends on the mode: UPDATE_WIFI and NEW_GATEWAY start at
        // TurnOnDeviceState, NEW_THERMOSTAT hands off to checkNewDevice, and a null or other mode
        // starts nothing here.
        when (viewModel.provisioningMode.value) {
            // The setup is passed as a callback, so it runs only when onRequestDisableMobileData
            // invokes it; refresh is turned off and manual proceed turned on, so the user moves on
            // once the device is on.
            UPDATE_WIFI, NEW_GATEWAY -> onRequestDisableMobileData {
                viewModel.setState(TurnOnDeviceState(viewModel))

                viewModel.canRefresh.postValue(false)
                viewModel.canManuallyProceed.postValue(true)
                viewModel.onStatusChanged.postValue(
                    Event(
                        Pair(
                            R.string.all_empty,
                            R.string.provisioning_state_turn_on_device
                        )
                    )
                )
            }
            NEW_THERMOSTAT -> {
                viewModel.checkNewDevice()
            }
            else -> {}
        }

        viewModel.onUpdateWifi.observe(this) {
            // This observer is registered inside the onUpdateWifi observer, so nothing is sent
            // until onUpdateWifi has fired. After that, every true value from internetUtil calls
            // updateWifi again; a later onUpdateWifi replaces the observer instead of adding one.
            viewModel.internetUtil.removeObservers(this)
            viewModel.internetUtil.observe(this) {
                // Only update once an internet connection is available
                if (it) {
                    // A null thingId becomes an empty name. If fromThingName returns null, wifiAp
                    // is not set and updateWifi is skipped, so nothing is sent for that
                    // connectivity change.
                    val data =  CognitoProvider.fromThingName(viewModel.thingId.value ?: "")
                    // wifiAp takes the SSID stored by onWifiDeviceSelected, or null if no network
                    // was stored.
                    data?.wifiAp = viewModel.wifiDevice.value?.SSID
                    data?.let {
                        viewModel.updateWifi(it)
                    }
                }
            }
        }

        // Bluetooth is disconnected in every mode before routing. Each navigating branch calls
        // finish(), so Back does not return to this screen.
        viewModel.onDataSaved.observe(this) {
            viewModel.bluetoothManager.disconnect()

            // A null or other mode only disconnects and leaves this screen open.
            when (viewModel.provisioningMode.value) {
                UPDATE_WIFI -> {
                    // Only UPDATE_WIFI shows a confirmation toast before opening the main screen.
                    Toast.makeText(this, R.string.wifi_updated_msg, Toast.LENGTH_SHORT).show()

                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
                NEW_THERMOSTAT -> {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
                NEW_GATEWAY -> {
                    val intent: Intent

                    // Boiler model 1502 skips the registration step
                    if (viewModel.boilerModel.value?.id == 1502) {
                        intent = Intent(this, MainActivity::class.java)
                    } else {
                        val preferenceHelper = PreferenceHelper(this)
                        intent = Intent(this, RegistrationActivity::class.java)

                        intent.run {
                            putExtra(RegistrationActivity.ARG_BOILER_MODEL, viewModel.boilerModel.value?.model)
                            // With no boiler model this becomes the text "null", because toString
                            // on a null Int? yields that; the latitude and longitude extras behave
                            // the same way without a location, while the version extra stays null.
                            putExtra(RegistrationActivity.ARG_BOILER_MODEL_ID, viewModel.boilerModel.value?.id.toString())
                            putExtra(RegistrationActivity.ARG_MAC_ADDRESS, viewModel.macAddress.value)
                            // The e-mail stored under PREF_REMB_EMAIL is passed on, with an empty
                            // string when the preference is absent.
                            putExtra(RegistrationActivity.ARG_EMAIL_ADDRESS, preferenceHelper.get(PreferenceHelper.PREF_REMB_EMAIL, "") as String?)
                            putExtra(RegistrationActivity.ARG_GATEWAY_VERSION, viewModel.version.value?.toString())

                            // The three calls parse the same iotMessage with the keys UD1, UD2 and
                            // UD3 and keep only the versione field. A missing message is parsed as
                            // an empty string, and a missing result or version becomes an empty
                            // extra. thingId.value!! throws if no thing id was stored before data
                            // was saved in this mode.
                            val temperature =
                                viewModel.iotMessageParser.parseTemperature(
                                    viewModel.iotMessage.value
                                        ?: "", "UD1", viewModel.thingId.value!!
                                )
                            putExtra(
                                RegistrationActivity.ARG_THING_VERSION_1,
                                temperature?.versione?.toString() ?: ""
                            )

                            val radioTemperature =
                                viewModel.iotMessageParser.parseTemperature(
                                    viewModel.iotMessage.value
                                        ?: "", "UD2", viewModel.thingId.value!!
                                )
                            putExtra(
                                RegistrationActivity.ARG_THING_VERSION_2,
                                radioTemperature?.versione?.toString() ?: ""
                            )

                            val analogTemperature =
                                viewModel.iotMessageParser.parseTemperature(
                                    viewModel.iotMessage.value
                                        ?: "", "UD3", viewModel.thingId.value!!
                                )
                            putExtra(
                                RegistrationActivity.ARG_THING_VERSION_3,
                                analogTemperature?.versione?.toString() ?: ""
                            )

                            putExtra(RegistrationActivity.ARG_THING_NAME, viewModel.thingId.value)

                            putExtra(
                                RegistrationActivity.ARG_LATITUDE,
                                viewModel.location.value?.latitude.toString()
                            )
                            putExtra(
                                RegistrationActivity.ARG_LONGITUDE,
                                viewModel.location.value?.longitude.toString()
                            )

                            // The event payload is read with peekContent and cast to DeviceData,
                            // so in NEW_GATEWAY mode onDataSaved must carry a DeviceData or the
                            // cast throws ClassCastException.
                            putExtra(
                                RegistrationActivity.ARG_DEVICE_DATA_OBJ,
                                it.peekContent() as DeviceData
                            )
                        }
                    }

                    startActivity(intent)
                    finish()
                }
                else -> {}
            }
        }
    }

    /**
     * The adapter is reset first, so only the discover, boiler model and network-list steps show a
     * list and every other state clears it. Fields a branch does not post keep their earlier
     * values; for example, statusTitle stays unchanged in the boiler model, discover and connect
     * steps. States not matched below post no text at all.
     */
    override fun updateCurrentStatus(provisioningState: ProvisioningState) {
        recyclerView.adapter = if (provisioningState is BluetoothDeviceDiscoverState) {
            bluetoothDeviceListAdapter
        } else {
            null
        }

        when (provisioningState) {
            is RetrieveLocationState -> {
                // postValue applies each value later on the main thread, so observers see the
                // texts after this method returns rather than during it.
                viewModel.status.postValue(SpannableString.valueOf(getString(R.string.provisioning_state_retrieve_location)))
                viewModel.statusTitle.postValue(SpannableString.valueOf(getString(R.string.all_empty)))
                viewModel.statusDescription.postValue(
                    SpannableString.valueOf(
                        getString(R.string.provisioning_state_retrieve_location_description)
                    )
                )
            }
            is RetrieveBoilerModelsState -> {
                // Replaces the null adapter set above, so the boiler model list appears for this
                // step.
                recyclerView.adapter = boilerModelListAdapter
                viewModel.status.postValue(
                    SpannableString.valueOf(
                        getString(
                            R.string.provisioning_state_retrieve_boiler_models
                        )
                    )
                )
                viewModel.statusDescription.postValue(
                    SpannableString.valueOf(
                        getString(
                            R.string.provisioning_state_retrieve_boiler_models_description
                        )
                    )
                )
            }
            is BluetoothDeviceDiscoverState -> {
                viewModel.status.postValue(
                    SpannableString.valueOf(
                        getString(
                            R.string.provisioning_state_discover_bletooth_devices
                        )
                    )
                )
                viewModel.statusDescription.postValue(SpannableString.valueOf(getString(R.string.all_empty)))
            }
            is BluetoothDeviceConnectState -> {
                viewModel.status.postValue(
                    SpannableString.valueOf(
                        getString(
                            R.string.provisioning_state_connecting_to_bluetooth_device
                        )
                    )
                )
                viewModel.statusDescription.postValue(SpannableString.valueOf(getString(R.string.all_empty)))
            }
            is BluetoothDeviceGetNetworksState, is WifiDeviceGetNetworksState -> {
                // Both transports share the network list and the same texts; only the state that
                // fetched the networks differs.
                recyclerView.adapter = wifiDeviceListAdapter
                viewModel.status.postValue(
                    SpannableString.valueOf(
                        getString(
                            R.string.provisioning_state_device_get_network
                        )
                    )
                )
                viewModel.statusTitle.postValue(SpannableString.valueOf(getString(R.string.choose_network)))
                viewModel.statusDescription.postValue(
                    SpannableString.valueOf(
                        getString(
                            R.string.provisioning_state_device_get_network_description
                        )
                    )
                )
            }
            is BluetoothExchangeDataState, is WifiDeviceExchangeDataState -> {
                // Both exchange states show the same progress text and clear the title and
                // description.
                viewModel.status.postValue(
                    SpannableString.valueOf(
                        getString(
                            R.string.progress_setup_message
                        )
                    )
                )
                viewModel.statusTitle.postValue(SpannableString.valueOf(getString(R.string.all_empty)))
                viewModel.statusDescription.postValue(SpannableString.valueOf(getString(R.string.all_empty)))
            }
            is WaitForDeviceResponseState -> {
                viewModel.status.postValue(
                    SpannableString.valueOf(
                        getString(
                            R.string.provisioning_state_wait_for_device
                        )
                    )
                )
                viewModel.statusTitle.postValue(SpannableString.valueOf(getString(R.string.all_empty)))
                viewModel.statusDescription.postValue(
                    SpannableString.valueOf(
                        getString(
                            R.string.provisioning_state_wait_for_device_description
                        )
                    )
                )
            }
            else -> {}
        }
    }

    /**
     * Stores the chosen model, then continues by transport. Bluetooth starts device discovery.
     * Wi-Fi only posts instructions to connect to the device, turns manual proceed on and refresh
     * off, and sets no new state.
     */
    private fun onBoilerModelSelected(boilerModel: BoilerModel?) {
        Timber.d("Selected boiler model: %s", boilerModel.toString())

        viewModel.boilerModel.postValue(boilerModel)

        // setState runs in a new coroutine on the main dispatcher, so it executes after this
        // method returns; this scope is not tied to the activity lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            when (viewModel.provisioningType.value) {
                BLUETOOTH -> {
                    viewModel.setState(BluetoothDeviceDiscoverState(viewModel))
                }
                WIFI -> {
                    viewModel.onStatusChanged.postValue(Event(Pair(R.string.provisioning_state_connect_to_wifi_device, R.string.provisioning_state_connect_to_wifi_device_description)))

                    viewModel.canManuallyProceed.postValue(true)
                    viewModel.canRefresh.postValue(false)
                }
                else -> {}
            }
        }
    }

    /**
     * Asks for the network password in a dialog. On OK it stores a copy of the network with that
     * password and starts the data exchange for the current transport; Cancel only closes the
     * dialog.
     */
    override fun onWifiDeviceSelected(wifiDevice: WifiDevice?) {
        Timber.d("Selected wifi network: %s", wifiDevice.toString())

        val customConnectionDialogView: View = LayoutInflater.from(this).inflate(
            R.layout.dialog_device_item,
            null, false
        )
        // Despite the variable name this holds the TextInputLayout; the typed text is read through
        // its editText.
        val textInputEditTextPassword =
            customConnectionDialogView.findViewById<TextInputLayout>(R.id.edit_text_password)

        // For OPEN networks the field is hidden, but the OK handler still reads it, so the stored
        // password is whatever text the hidden field holds.
        if (wifiDevice?.securityType == WifiDevice.SecurityType.OPEN) {
            textInputEditTextPassword.setVisible(false)
        }

        MaterialAlertDialogBuilder(this)
            .setView(customConnectionDialogView)
            .setTitle(wifiDevice?.SSID)
            .setPositiveButton(R.string.ok) { dialogInterface, _ ->
                viewModel.wifiDevice.postValue(wifiDevice?.copy(password = textInputEditTextPassword.editText?.text.toString()))

                // The exchange state follows the transport; with a null or other type no state is
                // set and the dialog simply closes.
                when (viewModel.provisioningType.value) {
                    WIFI -> viewModel.setState(WifiDeviceExchangeDataState(viewModel))
                    BLUETOOTH -> viewModel.setState(BluetoothExchangeDataState(viewModel))
                    else -> {}
                }

                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }.show()
    }

    /**
     * Stores the tapped device, then moves to BluetoothDeviceConnectState on the main dispatcher;
     * a null device is still stored and the connect state is still set.
     */
    override fun onBluetoothDeviceSelected(bluetoothDevice: BluetoothDevice?) {
        Timber.d("Selected bluetooth device: %s", bluetoothDevice.toString())

        viewModel.bluetoothDevice.postValue(bluetoothDevice)

        CoroutineScope(Dispatchers.Main).launch {
            viewModel.setState(BluetoothDeviceConnectState(viewModel))
        }
    }

    companion object {
        const val ARG_BOILER_MODEL = "ARG_BOILER_MODEL"
    }
}
