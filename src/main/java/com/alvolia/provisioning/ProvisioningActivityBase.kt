/*
 * Base activity for a device provisioning screen. It binds the shared provisioning layout to a
 * view model that subclasses supply, restores or reads the thing id, IoT message, type and mode,
 * then turns the view model's LiveData events into UI actions: dialogs, system settings screens,
 * permission requests and certificate creation through CognitoProvider. Subclasses handle device
 * taps from the two list adapters and render each provisioning state through updateCurrentStatus.
 * Answers from settings screens and permission grants come back as a refresh() on the current
 * provisioning state. Several observers post into viewModel.status and statusDescription, and
 * whichever posts later replaces the shown text.
 */
package com.alvolia.provisioning

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ImageSpan
import android.widget.LinearLayout

import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.databinding.DataBindingUtil

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputLayout
import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult
import com.raltetec.R
import com.raltetec.databinding.ActivityProvisioningBinding
import com.raltetec.util.CognitoProvider
import com.alvolia.core.Event
import com.alvolia.core.utility.PermissionUtil.Companion.PERMISSION_BLUETOOTH
import com.alvolia.core.utility.PermissionUtil.Companion.PERMISSION_LOCATION
import com.alvolia.provisioning.model.ProvisioningMode
import com.alvolia.provisioning.model.ProvisioningType
import com.alvolia.provisioning.model.WifiDevice
import com.alvolia.provisioning.state.RetrieveLocationState
import com.alvolia.provisioning.state.base.ProvisioningState
import com.alvolia.provisioning.state.bluetooth.BluetoothDeviceGetNetworksState
import com.alvolia.provisioning.state.bluetooth.BluetoothExchangeDataState
import com.alvolia.provisioning.state.wifi.WaitForDeviceResponseState
import com.alvolia.provisioning.state.wifi.WifiDeviceGetNetworksState
import com.alvolia.ui.adapter.DeviceListAdapter
import com.alvolia.ui.view.EmptyRecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

@SuppressLint("SetTextI18n")
abstract class ProvisioningActivityBase : AppCompatActivity, EasyPermissions.PermissionCallbacks {

    /**
     * Framework-created activities use this constructor.
     */
    constructor() : super()

    /**
     * onCreate then calls DataBindingUtil.setContentView with R.layout.activity_provisioning,
     * which replaces any layout set from this id.
     */
    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    // region Properties

    protected abstract val viewModel: ProvisioningViewModelBase

    /**
     * All view references below are assigned in onCreate, so reading them before onCreate throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var rootView: CoordinatorLayout
    protected lateinit var toolbar: MaterialToolbar
    protected lateinit var progressIndicator: LinearProgressIndicator
    protected lateinit var deviceInputLayout: LinearLayout
    protected lateinit var firstDeviceTextInput: TextInputLayout
    protected lateinit var secondDeviceTextInput: TextInputLayout
    protected lateinit var thirdDeviceTextInput: TextInputLayout
    protected lateinit var saveDevicesButton: MaterialButton
    protected lateinit var recyclerView: EmptyRecyclerView
    /**
     * The Wi-Fi adapter is filled from viewModel.wifiDevices and the Bluetooth adapter from the
     * Bluetooth scan results. This class fills both but never assigns either one to recyclerView.
     */
    protected lateinit var wifiDeviceListAdapter: DeviceListAdapter<WifiDevice>
    protected lateinit var bluetoothDeviceListAdapter: DeviceListAdapter<BluetoothDevice>

    // endregion

    // region Methods

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding: ActivityProvisioningBinding =
            DataBindingUtil.setContentView(this, R.layout.activity_provisioning)
        // Without a lifecycle owner, LiveData expressions in the layout would not update the
        // views.
        binding.lifecycleOwner = this
        binding.viewModel = viewModel

        // On recreation, the four values written by onSaveInstanceState are read back under the
        // same keys. Both enums are cast straight to their types.
        if (savedInstanceState != null) {
            viewModel.thingId.value = savedInstanceState.getString(ARG_THING_ID)
            viewModel.iotMessage.value = savedInstanceState.getString(ARG_IOT_MESSAGE)
            viewModel.provisioningType.value =
                savedInstanceState.getSerializable(ARG_PROVISIONING_TYPE) as ProvisioningType
            viewModel.provisioningMode.value =
                savedInstanceState.getSerializable(ARG_PROVISIONING_MODE) as ProvisioningMode
        } else {
            // On a fresh start, the type is always WIFI. The mode falls back to NEW_GATEWAY when
            // the extra is missing or is not a ProvisioningMode.
            viewModel.thingId.value = intent.getStringExtra(ARG_THING_ID)
            viewModel.iotMessage.value = intent.getStringExtra(ARG_IOT_MESSAGE)
            viewModel.provisioningType.value = ProvisioningType.WIFI
            viewModel.provisioningMode.value =
                intent.getSerializableExtra(ARG_PROVISIONING_MODE) as? ProvisioningMode
                    ?: ProvisioningMode.NEW_GATEWAY
        }

        rootView = findViewById(R.id.coord_provisioning)
        toolbar = findViewById(R.id.toolbar_provisioning)
        progressIndicator = findViewById(R.id.progress_provisioning)
        deviceInputLayout = findViewById(R.id.layout_provisioning_devices)
        firstDeviceTextInput = findViewById(R.id.input_layout_provisioning_first_device)
        secondDeviceTextInput = findViewById(R.id.input_layout_provisioning_second_device)
        thirdDeviceTextInput = findViewById(R.id.input_layout_provisioning_third_device)
        saveDevicesButton = findViewById(R.id.button_provisioning_save)
        recyclerView = findViewById(R.id.data_provisioning)
        recyclerView.setHasFixedSize(true)
        recyclerView.setEmptyView(findViewById(R.id.layout_provisioning_status))
        // Taps in either list go to the abstract handlers that subclasses implement.
        wifiDeviceListAdapter = DeviceListAdapter { device -> onWifiDeviceSelected(device) }
        bluetoothDeviceListAdapter = DeviceListAdapter { device -> onBluetoothDeviceSelected(device) }

        viewModel.wifiDevices.observe(this) { devices ->
            wifiDeviceListAdapter.setData(devices)
        }

        viewModel.bluetoothManager.scanResults.observe(this) { results ->
            bluetoothDeviceListAdapter.setData(results)
        }

        // Only OK opens the system location settings. That result returns with
        // REQUEST_LOCATION_SERVICE, which makes onActivityResult refresh the current state.
        viewModel.onRequestEnableLocation.observe(this) {
            MaterialAlertDialogBuilder(this).setMessage(R.string.gps_enabled_msg)
                .setNegativeButton(R.string.cancel) { d, _ -> d.dismiss() }
                .setPositiveButton(R.string.ok) { d, _ ->
                    startActivityForResult(
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        REQUEST_LOCATION_SERVICE
                    )
                    d.dismiss()
                }.show()
        }

        // The result code is not checked. Whether the user enables Bluetooth or declines,
        // onActivityResult refreshes the state so it can check the adapter again.
        viewModel.onRequestEnableBluetooth.observe(this) {
            startActivityForResult(
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                REQUEST_BLUETOOTH
            )
        }

        // The outcome arrives through EasyPermissions in onPermissionsGranted or
        // onPermissionsDenied, not here.
        viewModel.onRequestLocationPermission.observe(this) {
            viewModel.permissionUtil.requestLocationPermission(
                this,
                getString(R.string.all_location_required)
            )
        }

        viewModel.onLocationPermissionGranted.observe(this) {
            Timber.d("Location permission granted!")
        }

        viewModel.onRequestBluetoothPermission.observe(this) {
            viewModel.permissionUtil.requestBluetoothPermission(
                this,
                getString(R.string.all_bluetooth_required)
            )
        }

        viewModel.onBluetoothPermissionGranted.observe(this) {
            Timber.d("Bluetooth permission granted!")
        }

        // peekContent reads the payload without marking the event handled. The result is therefore
        // forwarded on every delivery, including the replay LiveData gives a new observer after
        // the activity is recreated.
        viewModel.onProvisioningStepDone.observe(this) { result ->
            viewModel.provisioningStepDone(result.peekContent())
        }

        // The two CognitoProvider calls are chained: the device certificate is requested only
        // after the client certificate succeeds. Each outcome goes back to the view model with
        // postValue, so callbacks on any thread can report it.
        viewModel.onCreateCertificateRequest.observe(this) {
            // First get the client certificate, then create the device certificate
            CognitoProvider.getClientCertificate(this, object :
                CognitoProvider.Callback {
                override fun success(ob: Any?) {
                    // On success, the payload is cast to CreateKeysAndCertificateResult and
                    // wrapped in Result.Success.
                    CognitoProvider.createDeviceCertificate(object : CognitoProvider.Callback {
                        override fun success(ob: Any?) {
                            viewModel.onCreateCertificateDone.postValue(
                                com.alvolia.core.result.Result.Success(
                                    ob as CreateKeysAndCertificateResult
                                )
                            )
                        }

                        // A failure at either step posts Failure(null). The error text is only
                        // logged, so the view model cannot tell which step failed.
                        override fun failure(error: String) {
                            Timber.e(error)
                            viewModel.onCreateCertificateDone.postValue(
                                com.alvolia.core.result.Result.Failure(null)
                            )
                        }
                    })
                }

                override fun failure(error: String) {
                    Timber.e(error)
                    viewModel.onCreateCertificateDone.postValue(
                        com.alvolia.core.result.Result.Failure(null)
                    )
                }
            })
        }

        // The event carries a pair of string resource ids: first is the status title and second is
        // its description. Both are resolved here and posted together.
        viewModel.onStatusChanged.observe(this) { e ->
            CoroutineScope(Dispatchers.Main).launch {
                viewModel.status.postValue(SpannableString.valueOf(getString(e.peekContent().first)))
                viewModel.statusDescription.postValue(
                    SpannableString.valueOf(
                        getString(
                            e.peekContent().second
                        )
                    )
                )
            }
        }

        // Each observed value is a string resource id, shown as the error on the matching input
        // field.
        viewModel.firstDeviceError.observe(this) { error ->
            firstDeviceTextInput.error = getString(error)
        }

        viewModel.secondDeviceError.observe(this) { error ->
            secondDeviceTextInput.error = getString(error)
        }

        viewModel.thirdDeviceError.observe(this) { error ->
            thirdDeviceTextInput.error = getString(error)
        }

        // Each of the three visibility observers counts visible device slots. It uses the fresh
        // value for its own slot and the current values for the other two, so the plural always
        // covers all three. For example, first true, second true and third false gives 2, which
        // selects the quantity-2 form of provisioning_device_detected. A slot whose value is still
        // null counts as hidden.
        viewModel.firstDeviceVisibility.observe(this) { isVisible ->
            var devices = 0

            if (isVisible) {
                devices++
            }

            if (viewModel.secondDeviceVisibility.value == true) {
                devices++
            }

            if (viewModel.thirdDeviceVisibility.value == true) {
                devices++
            }

            viewModel.status.postValue(
                SpannableString.valueOf(
                    resources.getQuantityString(
                        R.plurals.provisioning_device_detected,
                        devices
                    )
                )
            )
            // The description is reset to all_empty whenever the detected count changes.
            viewModel.statusDescription.postValue(SpannableString.valueOf(getString(R.string.all_empty)))
        }

        // Same count as for the first slot, with the second slot taking the fresh value.
        viewModel.secondDeviceVisibility.observe(this) { isVisible ->
            var devices = 0

            if (viewModel.firstDeviceVisibility.value == true) {
                devices++
            }

            if (isVisible) {
                devices++
            }

            if (viewModel.thirdDeviceVisibility.value == true) {
                devices++
            }

            viewModel.status.postValue(
                SpannableString.valueOf(
                    resources.getQuantityString(
                        R.plurals.provisioning_device_detected,
                        devices
                    )
                )
            )
            viewModel.statusDescription.postValue(SpannableString.valueOf(getString(R.string.all_empty)))
        }

        // Same count as for the first slot, with the third slot taking the fresh value.
        viewModel.thirdDeviceVisibility.observe(this) { isVisible ->
            var devices = 0

            if (viewModel.firstDeviceVisibility.value == true) {
                devices++
            }

            if (viewModel.secondDeviceVisibility.value == true) {
                devices++
            }

            if (isVisible) {
                devices++
            }

            viewModel.status.postValue(
                SpannableString.valueOf(
                    resources.getQuantityString(
                        R.plurals.provisioning_device_detected,
                        devices
                    )
                )
            )
            viewModel.statusDescription.postValue(SpannableString.valueOf(getString(R.string.all_empty)))
        }

        // Each new state exposes its own description and refreshAvailable LiveData. Those are
        // observed with this activity as owner, and then the subclass renders the state.
        viewModel.provisioningState.observe(this) { state ->
            state.description.observe(this) { descriptionId ->
                if (getString(descriptionId).contains("%image%")) {
                    // The first '%' in the raw text marks where "%image%" begins. After the
                    // placeholder is removed, the character just before that position is covered
                    // by the refresh drawable. For example, "Press %image%" gives replaceIndex 6,
                    // the stripped text is "Press ", and the span covers index 5, the trailing
                    // space. The placeholder must not start the string, and no other '%' may come
                    // before it.
                    val txt = getString(descriptionId)
                    val replaceIndex = txt.indexOf('%')
                    val descriptionText = getString(descriptionId).replace("%image%", "")
                    val span = SpannableString(descriptionText)
                    val imageSpan = ImageSpan(applicationContext, R.drawable.btn_refresh_text)
                    span.setSpan(imageSpan, replaceIndex - 1, replaceIndex, 0)
                    viewModel.statusDescription.postValue(span)
                } else {
                    viewModel.statusDescription.postValue(
                        SpannableString.valueOf(
                            getString(
                                descriptionId
                            )
                        )
                    )
                }
            }

            // Refresh is offered only while the current view-model state is one of the five listed
            // types, and only if that state allows it. The check reads provisioningState.value,
            // not the state that emitted, so every other state posts false.
            state.refreshAvailable.observe(this) { isAllowed ->
                viewModel.canRefresh.postValue(
                    when (viewModel.provisioningState.value) {
                        is RetrieveLocationState, is WifiDeviceGetNetworksState, is BluetoothDeviceGetNetworksState, is BluetoothExchangeDataState, is WaitForDeviceResponseState -> isAllowed
                        else -> false
                    }
                )
            }

            // Called after the observers are registered, so the subclass renders a state whose
            // description and refresh flags are already being observed.
            updateCurrentStatus(state)
        }
    }

    /**
     * The keys are shared with the intent extras, so onCreate can read either source the same way.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(ARG_THING_ID, viewModel.thingId.value)
        outState.putString(ARG_IOT_MESSAGE, viewModel.iotMessage.value)
        outState.putSerializable(ARG_PROVISIONING_TYPE, viewModel.provisioningType.value)
        outState.putSerializable(ARG_PROVISIONING_MODE, viewModel.provisioningMode.value)
        super.onSaveInstanceState(outState)
    }

    /**
     * EasyPermissions' app-settings screen, the location settings screen and the Bluetooth enable
     * prompt all end the same way. The result code is ignored, and the current state re-checks
     * conditions through refresh().
     */
    @CallSuper
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE,
            REQUEST_LOCATION_SERVICE,
            REQUEST_BLUETOOTH -> {
                viewModel.provisioningState.value?.refresh()
            }
        }
    }

    @CallSuper
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // EasyPermissions maps the raw grant results to onPermissionsGranted and
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * The permanent-denial check comes first. In that case the app settings dialog is shown, and
     * returning from it goes through DEFAULT_SETTINGS_REQ_CODE in onActivityResult. Otherwise the
     * same permission is requested again, so the user is asked until they grant or permanently
     * deny it. Other request codes are ignored.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        when {
            EasyPermissions.somePermissionPermanentlyDenied(this, perms) -> AppSettingsDialog.Builder(
                this
            ).build().show()
            requestCode == PERMISSION_LOCATION -> viewModel.permissionUtil.requestLocationPermission(
                this,
                getString(R.string.all_location_required)
            )
            requestCode == PERMISSION_BLUETOOTH -> viewModel.permissionUtil.requestBluetoothPermission(
                this,
                getString(R.string.all_bluetooth_required)
            )
        }
    }

    /**
     * A grant for either known code posts the matching event and refreshes the current state so it
     * can continue. Any other request code is ignored.
     */
    @CallSuper
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        when (requestCode) {
            PERMISSION_LOCATION -> {
                viewModel.onLocationPermissionGranted.postValue(Event(null))
                viewModel.provisioningState.value?.refresh()
            }
            PERMISSION_BLUETOOTH -> {
                viewModel.onBluetoothPermissionGranted.postValue(Event(null))
                viewModel.provisioningState.value?.refresh()
            }
        }
    }

    /**
     * The dialog cannot be cancelled and offers only OK, so the user cannot decline. The action
     * runs before the dialog is dismissed. Subclasses may override this to show their own prompt.
     */
    protected open fun onRequestDisableMobileData(action: () -> Unit) {
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.provisioning_data_alert)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                action()
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * The device may be null, as passed by the adapter callback.
     */
    abstract fun onWifiDeviceSelected(wifiDevice: WifiDevice?)

    abstract fun onBluetoothDeviceSelected(bluetoothDevice: BluetoothDevice?)

    /**
     * Called once for each new provisioning state emitted by the view model.
     */
    abstract fun updateCurrentStatus(provisioningState: ProvisioningState)

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    // endregion

    // region Companion Object

    companion object {
        /**
         * These keys serve as both intent extra names and saved-state keys.
         */
        const val ARG_THING_ID = "ARG_THING_ID"
        const val ARG_IOT_MESSAGE = "ARG_IOT_MESSAGE"
        const val ARG_PROVISIONING_TYPE = "ARG_PROVISIONING_TYPE"
        const val ARG_PROVISIONING_MODE = "ARG_PROVISIONING_MODE"
        /**
         * These request codes are matched in onActivityResult to trigger a state refresh.
         */
        private const val REQUEST_LOCATION_SERVICE = 100
        private const val REQUEST_BLUETOOTH = 101
    }

    // endregion

}
