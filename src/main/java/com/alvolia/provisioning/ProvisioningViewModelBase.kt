/*
 * Shared base ViewModel for a device provisioning flow. It holds the UI events, entered data and
 * status as LiveData, and hands state changes to the injected ProvisioningStateMachine. It talks
 * to CognitoProvider to attach a policy and to save device records. checkNewDevice compares the
 * reported UD1–UD3 values in iotMessage with the stored record for thingId and shows a naming
 * field for each new value. updateNewDevice then validates the entered names, writes them onto
 * that record and saves it through postDeviceData.
 */
package com.alvolia.provisioning

import android.bluetooth.BluetoothDevice
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.text.SpannableString

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult
import com.raltetec.R
import com.raltetec.config.IIotMessageParser
import com.raltetec.models.DeviceData
import com.raltetec.models.Version
import com.raltetec.util.CognitoProvider
import com.alvolia.core.Event
import com.alvolia.core.result.Result
import com.alvolia.core.utility.IPreferenceHelper
import com.alvolia.core.utility.InternetUtil
import com.alvolia.core.utility.PermissionUtil
import com.alvolia.provisioning.model.ProvisioningMode
import com.alvolia.provisioning.model.ProvisioningType
import com.alvolia.provisioning.model.WifiDevice
import com.alvolia.provisioning.state.base.ProvisioningState
import com.alvolia.service.BluetoothManager

import kotlinx.coroutines.Job

import org.json.JSONObject

import timber.log.Timber

/**
 * Subclasses supply the four step methods below, and each returns the coroutine Job that runs the
 * step. This class only wires shared state and the CognitoProvider calls.
 */
abstract class ProvisioningViewModelBase(
        open val internetUtil: InternetUtil,
        open val permissionUtil: PermissionUtil,

        open val iPreferenceHelper: IPreferenceHelper,
        open val locationManager: LocationManager,
        open val wifiManager: WifiManager,
        open val bluetoothManager: BluetoothManager,
        val iotMessageParser: IIotMessageParser,
        private val provisioningStateMachine: ProvisioningStateMachine
) : ViewModel() {
    /** Checks and permission **/
    val onRequestEnableLocation = MutableLiveData<Event<Unit>>()
    val onRequestEnableBluetooth = MutableLiveData<Event<Unit>>()
    val onRequestLocationPermission = MutableLiveData<Event<Unit>>()
    val onLocationPermissionGranted = MutableLiveData<Event<Unit>>()
    val onRequestBluetoothPermission = MutableLiveData<Event<Unit>>()
    val onBluetoothPermissionGranted = MutableLiveData<Event<Unit>>()

    /** Provisioning steps **/
    val onProvisioningStepDone = MutableLiveData<Event<ProvisioningState>>()
    val onCreateCertificateRequest = MutableLiveData<Event<Unit>>()
    val onCreateCertificateDone = MutableLiveData<Result<CreateKeysAndCertificateResult, Unit>>()
    /**
     * Carries a pair of string resource ids. Both CognitoProvider failure paths here post
     * all_empty with provisioning_state_failed.
     */
    val onStatusChanged = MutableLiveData<Event<Pair<Int, Int>>>()
    val onDataSaved = MutableLiveData<Event<Any?>>()

    /** WiFi **/
    val onUpdateWifi = MutableLiveData<Event<Unit>>()

    /** Data **/
    val provisioningMode = MutableLiveData<ProvisioningMode>()
    val provisioningType = MutableLiveData<ProvisioningType>()
    val location = MutableLiveData<Location>()
    val wifiDevices = MutableLiveData<List<WifiDevice>>()
    val wifiDevice = MutableLiveData<WifiDevice>()
    val bluetoothDevice = MutableLiveData<BluetoothDevice>()
    val certificate = MutableLiveData<String>()
    val certificateKey = MutableLiveData<String>()
    val thingId = MutableLiveData<String>()
    val macAddress = MutableLiveData<String>()
    val version = MutableLiveData<Version>()
    val iotMessage = MutableLiveData<String>()
    val firstDevice = MutableLiveData<String>()
    val secondDevice = MutableLiveData<String>()
    val thirdDevice = MutableLiveData<String>()

    /** Status **/
    val status = MutableLiveData<SpannableString>()
    val statusTitle = MutableLiveData<SpannableString>()
    val statusDescription = MutableLiveData<SpannableString>()
    val canManuallyProceed = MutableLiveData<Boolean>()
    val canRefresh = MutableLiveData<Boolean>()
    val canSave = MutableLiveData<Boolean>()
    /**
     * These start false. checkNewDevice sets them true, and updateNewDevice reads them to decide
     * which names are required.
     */
    val firstDeviceVisibility= MutableLiveData<Boolean>(false)
    val secondDeviceVisibility = MutableLiveData<Boolean>(false)
    val thirdDeviceVisibility = MutableLiveData<Boolean>(false)
    /**
     * Hold string resource ids that updateNewDevice posts. They are either
     * error_device_name_required for an empty field or error_device_name for a name already in
     * use.
     */
    val firstDeviceError = MediatorLiveData<Int>()
    val secondDeviceError = MediatorLiveData<Int>()
    val thirdDeviceError = MediatorLiveData<Int>()
    /**
     * Only true values are copied, so this becomes true once any flag turns true and never goes
     * back to false through these sources. While all three flags are false it stays unset (null).
     */
    val deviceLayoutVisibility = MediatorLiveData<Boolean>().apply {
        addSource(firstDeviceVisibility){
            if(it == true){
                value = it
            }
        }
        addSource(secondDeviceVisibility){
            if(it == true){
                value = it
            }
        }
        addSource(thirdDeviceVisibility){
            if(it == true){
                value = it
            }
        }
    }

    /** State machine **/
    fun setState(state: ProvisioningState) = provisioningStateMachine.setState(state)
    val provisioningState = provisioningStateMachine.provisioningState

    /**
     * Each abstract step returns a Job so that callers can track or cancel the work the subclass
     * launches.
     */
    abstract fun provisioningStepDone(state: ProvisioningState): Job
    abstract fun manualProcedure(): Job
    abstract fun saveDeviceData(): Job
    abstract fun refresh(): Job

    /**
     * On success the save action is enabled through canSave. On failure the generic failed status
     * is posted and canSave is left unchanged.
     */
    protected fun attachPolicyToUser(){
        Timber.d("Attach policy to user")

        CognitoProvider.attachPrincipalPolicyToUser(object : CognitoProvider.Callback {
            override fun success(ob: Any?) {
                // postValue is used because it may be called from any thread, not only the main
                // thread.
                canSave.postValue(true)
            }

            override fun failure(error: String?) {
                onStatusChanged.postValue(Event(Pair(R.string.all_empty, R.string.provisioning_state_failed)))
            }

        })
    }

    protected fun postDeviceData(data: DeviceData){

        // On success the result object is handed to observers once, wrapped in an Event; a failure
        // is shown in the status.
        CognitoProvider.saveDeviceData(data,object : CognitoProvider.Callback{
            override fun success(ob: Any?) {
                onDataSaved.postValue(Event(ob))
            }

            override fun failure(error: String?) {
                onStatusChanged.postValue(Event(Pair(R.string.all_empty, R.string.provisioning_state_failed)))
            }

        })
    }

    fun checkNewDevice(){


        // A missing thingId is looked up as an empty name. data can be null, and the checks below
        // treat a null record like one with no names.
        val data: DeviceData? = CognitoProvider.fromThingName(thingId.value ?: "")

        // iotMessage must hold a JSON object with state.reported, otherwise these calls throw
        // JSONException. Keys missing from reported become empty strings below.
        val reported = JSONObject(iotMessage.value ?: "")
            .getJSONObject("state")
            .getJSONObject("reported")
        var UD1 = if(reported.has("UD1")) reported.getString("UD1") else ""
        var UD2 = if(reported.has("UD2")) reported.getString("UD2") else ""
        var UD3 = if(reported.has("UD3")) reported.getString("UD3") else ""

        // A slot opens only when the stored name is blank and the device reports a value. For
        // example, deviceName1 null with UD1 set shows the first field and enables save. With no
        // record at all, every reported slot opens.
        if(data?.deviceName1.isNullOrBlank()) {
            if(!UD1.isNullOrBlank()){
                firstDeviceVisibility.postValue(true)
                canSave.postValue(true)
            }
        }
        if(data?.deviceName2.isNullOrBlank()){
            if(!UD2.isNullOrBlank()){
                secondDeviceVisibility.postValue(true)
                canSave.postValue(true)
            }
        }
        if(data?.deviceName3.isNullOrBlank()){
            if(!UD3.isNullOrBlank()){
                thirdDeviceVisibility.postValue(true)
                canSave.postValue(true)
            }
        }
    }

    /**
     * Checks run in a fixed order: required names for visible fields, then clashes, then the save.
     * The first failure posts its error and returns without saving, so at most one error is posted
     * per call.
     */
    protected fun updateNewDevice(){


        val data: DeviceData? = CognitoProvider.fromThingName(thingId.value ?: "")

        // Example: the first field is visible but empty, so error_device_name_required is posted
        // on firstDeviceError and the second and third fields are not checked.
        if (firstDeviceVisibility.value == true) {
            if (firstDevice.value.isNullOrBlank()) {
                firstDeviceError.postValue(R.string.error_device_name_required)
                return
            }
        }

        if (secondDeviceVisibility.value == true) {
            if (secondDevice.value.isNullOrBlank()) {
                secondDeviceError.postValue(R.string.error_device_name_required)
                return
            }
        }

        if (thirdDeviceVisibility.value == true) {
            if (thirdDevice.value.isNullOrBlank()) {
                thirdDeviceError.postValue(R.string.error_device_name_required)
                return
            }
        }

        // When myDevices is null or empty, the names are written straight onto the record with no
        // per-device checks. Otherwise a name another device or slot already has posts that
        // field's error and nothing is saved; this record's own slot holds the name written on an
        // earlier pass, so a match there is no clash.
        val myDevices = CognitoProvider.myDevices

        if (myDevices != null && myDevices.size > 0) {

            // Each iteration checks all three names against one device and assigns the non-blank
            // names onto data. A clash found on a later device therefore returns after data
            // already holds the new names, but nothing is posted.
            for (deviceData in myDevices) {
                if (!firstDevice.value.isNullOrBlank()) {
                    val key = deviceData.getSpecificDeviceIndexKey(firstDevice.value ?: "")
                    // A non-null key is a clash unless it is this record's own UD1. For example,
                    // if this record already has the entered name under UD1, it passes. The same
                    // name returned for UD2 of this record, or found on any other device, posts
                    // error_device_name.
                    if (key != null && (deviceData !== data || key != "UD1")) {
                        firstDeviceError.postValue(R.string.error_device_name)
                        return
                    }
                }

                if(!firstDevice.value.isNullOrBlank()){
                    data?.deviceName1 = firstDevice.value
                }
                if (!secondDevice.value.isNullOrBlank()) {
                    val key = deviceData.getSpecificDeviceIndexKey(secondDevice.value ?: "")
                    // The same rule applies to the second name: only this record's own UD2 is
                    // allowed to match.
                    if (key != null && (deviceData !== data || key != "UD2")) {
                        secondDeviceError.postValue(R.string.error_device_name)
                        return
                    }
                }
                if(!secondDevice.value.isNullOrBlank()){
                    data?.deviceName2 = secondDevice.value
                }

                if (!thirdDevice.value.isNullOrBlank()) {
                    val key = deviceData.getSpecificDeviceIndexKey(thirdDevice.value ?: "")
                    // The same rule applies to the third name: only this record's own UD3 is
                    // allowed to match.
                    if (key != null && (deviceData !== data || key != "UD3")) {
                        thirdDeviceError.postValue(R.string.error_device_name)
                        return
                    }
                }
                if(!thirdDevice.value.isNullOrBlank()){
                    data?.deviceName3 = thirdDevice.value
                }
            }
        }
        else{
            // With no device list to compare against, each non-blank name is written straight onto
            // the record and logged.
            if(!firstDevice.value.isNullOrBlank()){
                data?.deviceName1 = firstDevice.value
                Timber.d("First device is: %s", firstDevice.value)
            }
            if(!secondDevice.value.isNullOrBlank()){
                data?.deviceName2 = secondDevice.value
                Timber.d("Second device is: %s", secondDevice.value)

            }

            if(!thirdDevice.value.isNullOrBlank()){
                data?.deviceName3 = thirdDevice.value
                Timber.d("Third device is: %s", thirdDevice.value)

            }
        }

        // Nothing is saved or reported when no record exists for thingId. A found record goes to
        // postDeviceData, which posts onDataSaved or the failed status.
        if(data != null) {
            postDeviceData(data)

        }
    }
}
