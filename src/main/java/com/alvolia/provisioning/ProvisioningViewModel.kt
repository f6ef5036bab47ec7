/*
 * Runs the device provisioning flow for a thermostat or gateway as a sequence of state objects
 * held by ProvisioningStateMachine. Each state reports completion through provisioningStepDone,
 * which chooses the next state from provisioningMode and provisioningType. manualProcedure and
 * refresh let the UI advance or redo the current step. saveDeviceData checks the device names
 * entered for a new gateway against the user's existing devices before building a DeviceData and
 * handing it to postDeviceData. Mode, type, names, errors and flags are fields inherited from
 * ProvisioningViewModelBase and shared by all these methods.
 */
package com.alvolia.provisioning

import android.location.LocationManager
import android.net.wifi.WifiManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.raltetec.R
import com.raltetec.config.IIotMessageParser
import com.raltetec.models.DeviceData
import com.raltetec.models.json.BoilerModel
import com.raltetec.service.ImmergasService
import com.raltetec.util.CognitoProvider
import com.alvolia.core.Event
import com.alvolia.core.utility.IPreferenceHelper
import com.alvolia.core.utility.InternetUtil
import com.alvolia.core.utility.PermissionUtil
import com.alvolia.provisioning.model.ProvisioningMode
import com.alvolia.provisioning.model.ProvisioningType
import com.alvolia.provisioning.state.CreateCertificateAndThingState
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
import com.alvolia.service.BluetoothManager
import kotlinx.coroutines.launch
import timber.log.Timber
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * Hilt supplies the dependencies, and most of them are passed straight to the base class. The
 * state machine is also kept here so this class can set the next state. iotMessageParser is only
 * forwarded to the base class.
 */
@HiltViewModel
class ProvisioningViewModel @Inject constructor(
    override val internetUtil: InternetUtil,
    override val permissionUtil: PermissionUtil,
    override val iPreferenceHelper: IPreferenceHelper,
    override val locationManager: LocationManager,
    override val wifiManager: WifiManager,
    override val bluetoothManager: BluetoothManager,
    iotMessageParser: IIotMessageParser,
    private val provisioningStateMachine: ProvisioningStateMachine,
    val immergasService: ImmergasService
) : ProvisioningViewModelBase(
    internetUtil,
    permissionUtil,
    iPreferenceHelper,
    locationManager,
    wifiManager,
    bluetoothManager,
    iotMessageParser,
    provisioningStateMachine
) {
    val boilerModels = MutableLiveData<List<BoilerModel>>()
    /**
     * The selected boiler model: in saveDeviceData, an id of 1502 makes the account Enabled, and
     * any other id, or no selection, makes it Disabled.
     */
    val boilerModel = MutableLiveData<BoilerModel>()

    /**
     * Only NEW_THERMOSTAT and NEW_GATEWAY modes do anything; any other mode leaves the launched
     * coroutine with no effect.
     */
    override fun saveDeviceData() = viewModelScope.launch {
        if(provisioningMode.value == ProvisioningMode.NEW_THERMOSTAT) {
            updateNewDevice()
        } else if(provisioningMode.value == ProvisioningMode.NEW_GATEWAY) {
            //MULTI DEVICE
            if (firstDeviceVisibility.value == true && firstDevice.value.isNullOrBlank()) {
                firstDeviceError.postValue(R.string.error_device_name_required)
                return@launch
            }
            if (secondDeviceVisibility.value == true && secondDevice.value.isNullOrBlank()) {
                secondDeviceError.postValue(R.string.error_device_name_required)
                return@launch
            }
            if (thirdDeviceVisibility.value == true && thirdDevice.value.isNullOrBlank()) {
                thirdDeviceError.postValue(R.string.error_device_name_required)
                return@launch
            }
            // Any return@launch inside this apply block ends the coroutine, so postDeviceData
            // below is reached only if every name check passed.
            val deviceData = DeviceData().apply {
                thingId = this@ProvisioningViewModel.thingId.value
                username = CognitoProvider.getCurrUser()
                wifiAp = this@ProvisioningViewModel.wifiDevice.value?.SSID
                version = this@ProvisioningViewModel.version.value
                accountStatus =
                    if (this@ProvisioningViewModel.boilerModel.value?.id == 1502) DeviceData.AccountStatus.Enabled else DeviceData.AccountStatus.Disabled

                // A null or empty device list falls to the else branch. Otherwise a name is kept
                // only if it is blank or getSpecificDeviceIndexKey returns null for every existing
                // device; the same value is reassigned on each pass. Example: with two devices
                // where only the second already uses "Kitchen" as its first name, the first pass
                // sets deviceName1, and the second pass posts the error and aborts the whole save.
                if (CognitoProvider.myDevices != null && CognitoProvider.myDevices.size > 0) {
                    CognitoProvider.myDevices.forEach { device ->
                        if (firstDevice.value.isNullOrBlank() || device.getSpecificDeviceIndexKey(
                                firstDevice.value ?: ""
                            ) == null) {
                            // On this path a blank name is still copied, so deviceName1 may hold
                            // null or blank text.
                            deviceName1 = firstDevice.value
                        } else {
                            this@ProvisioningViewModel.firstDeviceError.postValue(R.string.error_device_name)
                            return@launch
                        }
                        if (secondDevice.value.isNullOrBlank() || device.getSpecificDeviceIndexKey(
                                secondDevice.value ?: ""
                            ) == null) {
                            deviceName2 = secondDevice.value
                        } else {
                            this@ProvisioningViewModel.secondDeviceError.postValue(R.string.error_device_name)
                            return@launch
                        }
                        if (thirdDevice.value.isNullOrBlank() || device.getSpecificDeviceIndexKey(
                                thirdDevice.value ?: ""
                            ) == null) {
                            deviceName3 = thirdDevice.value
                        } else {
                            this@ProvisioningViewModel.thirdDeviceError.postValue(R.string.error_device_name)
                            return@launch
                        }
                    }
                } else {
                    // With no existing devices, only non-blank names are copied; blank slots keep
                    // whatever DeviceData starts with.
                    if (!firstDevice.value.isNullOrBlank()) {
                        deviceName1 = firstDevice.value
                        Timber.d("First device is: %s", firstDevice.value)
                    }
                    if (!secondDevice.value.isNullOrBlank()) {
                        deviceName2 = secondDevice.value
                        Timber.d("Second device is: %s", secondDevice.value)
                    }
                    if (!thirdDevice.value.isNullOrBlank()) {
                        deviceName3 = thirdDevice.value
                        Timber.d("Third device is: %s", thirdDevice.value)
                    }
                }
            }
            postDeviceData(deviceData)
        }
    }

    /**
     * Transition table. TurnOnDevice leads to RetrieveLocation. RetrieveLocation leads to
     * Bluetooth discovery or a WiFi prompt when updating WiFi, and to CreateCertificateAndThing
     * otherwise. That leads to RetrieveBoilerModels. A Bluetooth connection leads to GetNetworks.
     * A finished data exchange moves to WaitForDeviceResponse or signals onUpdateWifi. Any state
     * not listed here is ignored.
     */
    override fun provisioningStepDone(state: ProvisioningState) = viewModelScope.launch {
        if (state is TurnOnDeviceState) {
            provisioningStateMachine.setState(RetrieveLocationState(this@ProvisioningViewModel))
        } else if (state is RetrieveLocationState) {
            if (provisioningMode.value == ProvisioningMode.UPDATE_WIFI) {
                when (provisioningType.value) {
                    ProvisioningType.BLUETOOTH -> {
                        provisioningStateMachine.setState(
                            BluetoothDeviceDiscoverState(
                                this@ProvisioningViewModel
                            )
                        )
                        // Refresh is enabled here so the UI can call refresh on the discovery
                        // state.
                        canRefresh.postValue(true)
                    }
                    ProvisioningType.WIFI -> {
                        // No new state is set on the WiFi route: the machine stays in
                        // RetrieveLocationState and waits for manualProcedure, which then moves to
                        // WifiDeviceGetNetworksState.
                        onStatusChanged.postValue(
                            Event(
                                Pair(
                                    R.string.provisioning_state_connect_to_wifi_device,
                                    R.string.provisioning_state_connect_to_wifi_device_description
                                )
                            )
                        )

                        canManuallyProceed.postValue(true)
                        canRefresh.postValue(false)
                    }
                    else -> return@launch
                }
            } else {
                provisioningStateMachine.setState(
                    CreateCertificateAndThingState(
                        this@ProvisioningViewModel
                    )
                )
            }
        } else if (state is CreateCertificateAndThingState) {
            // Nothing in this method reacts when RetrieveBoilerModelsState completes.
            provisioningStateMachine.setState(RetrieveBoilerModelsState(this@ProvisioningViewModel))
        } else if (state is BluetoothExchangeDataState || state is WifiDeviceExchangeDataState) {
            if (provisioningMode.value == ProvisioningMode.NEW_GATEWAY) {
                // For a new gateway, the flow continues by waiting for the device to answer after
                // the data exchange.
                provisioningStateMachine.setState(WaitForDeviceResponseState(this@ProvisioningViewModel))
            } else if (provisioningMode.value == ProvisioningMode.UPDATE_WIFI) {
                // When only the WiFi is being updated, the flow ends here with a one-shot Event
                // carrying null as its payload.
                onUpdateWifi.postValue(Event(null))
            }
        } else if (state is BluetoothDeviceConnectState) {
            provisioningStateMachine.setState(BluetoothDeviceGetNetworksState(this@ProvisioningViewModel))
        } else if (state is BluetoothDeviceDiscoverState) {
            when (provisioningType.value) {
                ProvisioningType.BLUETOOTH -> {
                    // A device is auto-selected only when the scan returns exactly one result.
                    // With zero or several results the machine stays in discovery, and the user
                    // must choose a device or proceed manually.
                    if (bluetoothManager.scanResults.value?.size == 1) {
                        val deviceRef = bluetoothManager.scanResults.value?.get(0)
                        Timber.i("Auto-selected bluetooth device: %s", deviceRef?.name)
                        // Assigned directly rather than posted, so the value is already set when
                        // the connect state is installed on the next line.
                        bluetoothDevice.value = deviceRef
                        provisioningStateMachine.setState(
                            BluetoothDeviceConnectState(
                                this@ProvisioningViewModel
                            )
                        )
                    }
                }
                // Discovery on the WiFi route shows the same prompt and waits for manual proceed,
                // as in the location step.
                ProvisioningType.WIFI -> {
                    onStatusChanged.postValue(
                        Event(
                            Pair(
                                R.string.provisioning_state_connect_to_wifi_device,
                                R.string.provisioning_state_connect_to_wifi_device_description
                            )
                        )
                    )

                    canManuallyProceed.postValue(true)
                    canRefresh.postValue(false)
                }
                else -> return@launch
            }
        } else if (state is WaitForDeviceResponseState) {
            // The device's response completes gateway provisioning, so the policy is attached to
            // the user and refresh is enabled again.
            attachPolicyToUser()
            canRefresh.postValue(true)
        }
    }

    /**
     * Sends caller-built data without the name checks that saveDeviceData performs.
     */
    fun updateWifi(deviceData: DeviceData) {
        postDeviceData(deviceData)
    }

    override fun manualProcedure() = viewModelScope.launch {
        // Manual proceeding is accepted only from these states. In every other state the call is
        // ignored.
        when (provisioningState.value) {
            is TurnOnDeviceState -> {
                provisioningStateMachine.setState(RetrieveLocationState(this@ProvisioningViewModel))
                // Manual proceed is turned off after use, so a repeated tap does not restart the
                // location step.
                canManuallyProceed.postValue(false)
            }
            is BluetoothDeviceDiscoverState, is RetrieveLocationState -> {
                // From discovery, or from location in a WiFi update on the WiFi route, proceeding
                // manually switches to the WiFi route and skips Bluetooth connection.
                provisioningStateMachine.setState(
                    WifiDeviceGetNetworksState(
                        this@ProvisioningViewModel
                    )
                )
                // The manual proceed flag is cleared again, because the WiFi network step now
                // drives the flow.
                canManuallyProceed.postValue(false)
            }
            else -> return@launch
        }
    }

    /**
     * Delegates to the current state's own refresh. When no state is set, the safe call makes this
     * do nothing.
     */
    override fun refresh() = viewModelScope.launch {
        provisioningState.value?.refresh()
    }
}
