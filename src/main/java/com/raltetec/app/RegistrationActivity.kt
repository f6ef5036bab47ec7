/*
 * Runs a device-registration form: it fills some fields from the launching Intent's extras, checks
 * that the mandatory fields are filled, and verifies the serial number through ImmergasService. If
 * the check passes, it builds a RegistrationData and sends it. If that succeeds, it marks the
 * passed DeviceData as enabled, saves it through CognitoProvider, and moves on to MainActivity.
 * Two spinners keep currentLocale and the province selection current, and sendUserData reads them
 * at submit time. The continue button and loading overlay are shared state across the flow: they
 * are locked when submission starts and restored on every failure branch.
 */
package com.raltetec.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltetec.R
import com.raltetec.models.DeviceData
import com.raltetec.models.json.City
import com.raltetec.service.ImmergasService
import com.raltetec.service.RegistrationData
import com.raltetec.util.CognitoProvider
import com.raltetec.views.spinner.SpinnerCityAdapter
import com.raltetec.views.spinner.SpinnerLocaleAdapter
import com.alvolia.core.extensions.exhaustive
import com.alvolia.core.result.Result
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import javax.inject.Inject

@AndroidEntryPoint(AppCompatActivity::class)
class RegistrationActivity : Hilt_RegistrationActivity(R.layout.activity_registration) {

    private lateinit var serialNumberEditText: EditText
    private lateinit var checkSerialEditText: EditText
    private lateinit var mobilePhoneEditText: EditText
    private lateinit var postalCodeEditText: EditText
    private lateinit var boilerModelEditText: EditText
    private lateinit var deviceMacAddressEditText: EditText
    private lateinit var firstNameEditText: EditText
    private lateinit var lastNameEditText: EditText
    private lateinit var emailAddressEditText: EditText
    private lateinit var provinceSpinner: Spinner
    private lateinit var countrySpinner: Spinner

    /**
     * Starts as the device's configured locale and is replaced on each country selection;
     * sendUserData reads only its country code.
     */
    private lateinit var currentLocale: Locale
    /**
     * Starts as the first entry of cities.json and follows the province spinner.
     */
    private lateinit var currentCity: City

    private lateinit var continueButton: Button
    private lateinit var loadingLayout: ConstraintLayout

    @Inject
    lateinit var immergasService: ImmergasService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 24 the configuration holds a locale list and the first entry is the primary
        // one; older versions expose a single locale field.
        currentLocale =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                resources.configuration.locales[0]
            else
                resources.configuration.locale

        countrySpinner = findViewById<Spinner>(R.id.spinner_country).apply {
            adapter = SpinnerLocaleAdapter(this@RegistrationActivity)
            // The initial selection is matched by the locale's display country name (for example
            // "Italy"), and it is set before the listener below is attached.
            setSelection((adapter as SpinnerLocaleAdapter).getPosition(currentLocale.displayCountry), true)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Picks the first available locale whose display country equals the selected
                    // label, so any of several locales for the same country may win; first()
                    // throws if none matches.
                    currentLocale = Locale.getAvailableLocales().first {
                        it.displayCountry == parent?.getItemAtPosition(position) as String
                    }
                }
            }

        }

        // first() throws if cities.json holds an empty list, so the asset must contain at least
        // one city.
        val cities = getCities()
        currentCity = cities.first()
        provinceSpinner = findViewById<Spinner>(R.id.spinner_province).apply {
            adapter = SpinnerCityAdapter(this@RegistrationActivity, cities)
            setSelection(0)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The province adapter holds City objects, so the selected item is cast
                    // straight back to City.
                    currentCity = parent?.getItemAtPosition(position) as City
                }
            }
        }

        serialNumberEditText = findViewById(R.id.editText_serialNumber)
        checkSerialEditText = findViewById(R.id.editText_serialCheck)
        mobilePhoneEditText = findViewById(R.id.editText_mobilePhone)
        postalCodeEditText = findViewById(R.id.editText_postalCode)

        // Read-only and filled from the extra. If the extra is missing, setText(null) leaves the
        // field empty, and the mandatory check below then blocks every submit.
        boilerModelEditText = findViewById<EditText>(R.id.editText_boilerModel).apply {
            setText(intent.getStringExtra(ARG_BOILER_MODEL))
            isEnabled = false
        }

        // Shown for reference only; the MAC address sent later is read again from the Intent, not
        // from this field.
        deviceMacAddressEditText = findViewById<EditText>(R.id.editText_macAddress).apply {
            setText(intent.getStringExtra(ARG_MAC_ADDRESS))
            isEnabled = false
        }

        firstNameEditText = findViewById(R.id.editText_firstName)
        lastNameEditText = findViewById(R.id.editText_lastName)
        // Prefilled from the extra but left editable, so the submitted email is whatever the user
        // leaves here.
        emailAddressEditText = findViewById<EditText>(R.id.editText_emailAddress).apply {
            setText(intent.getStringExtra(ARG_EMAIL_ADDRESS))
        }
        loadingLayout = findViewById(R.id.layout_loading)
        continueButton = findViewById<Button>(R.id.button_next_registration).apply {
            setOnClickListener {
                // Requires eight fields to be non-empty; the MAC field is not among them. isEmpty
                // is used, so a field holding only spaces counts as filled.
                if (boilerModelEditText.text.toString().isEmpty() || serialNumberEditText.text.toString()
                        .isEmpty() || checkSerialEditText.text.toString().isEmpty() ||
                    firstNameEditText.text.toString().isEmpty() || lastNameEditText.text.toString()
                        .isEmpty() || mobilePhoneEditText.text.toString().isEmpty() || postalCodeEditText.text.toString()
                        .isEmpty()
                    || emailAddressEditText.text.toString().isEmpty()
                ) {
                    Toast.makeText(
                        this@RegistrationActivity,
                        R.string.mandatory_fields,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    //-------------------------------------------------------
                    // Serial number verification
                    //-------------------------------------------------------
                    isEnabled = false
                    // The button is disabled and the overlay shown before the service call to
                    // block double submits; every failure path must undo both.
                    loadingLayout.visibility = View.VISIBLE

                    // The call returns its Result directly inside the click listener, so the
                    // verification finishes before the branch below runs.
                    val serialCheckResult = immergasService.checkSerialNumber(
                        serialNumberEditText.text.toString(),
                        checkSerialEditText.text.toString()
                    )

                    when (serialCheckResult) {
                        is Result.Success<Unit> -> {
                            // Send data to immergas server.
                            sendUserData()

                        }
                        is Result.Failure<String> -> {
                            // Show the error reason in toast
                            Toast.makeText(
                                this@RegistrationActivity,
                                R.string.incorrect_serial,
                                Toast.LENGTH_LONG
                            ).show()

                            // Restores the form so the user can correct the serial and try again.
                            isEnabled = true
                            loadingLayout.visibility = View.GONE
                        }
                    }.exhaustive
                }
            }
        }
    }

    /**
     * Reads the whole asset into memory and parses it with Gson. The anonymous TypeToken keeps the
     * List<City> element type, which erasure would otherwise lose.
     */
    private fun getCities(): List<City> {
        //opening cities.json file
        val jsonString = assets.open("cities.json").bufferedReader().use { it.readText() }
        return Gson().fromJson(jsonString, object : TypeToken<List<City>>() {}.type)
    }

    /**
     * Called only after a successful serial check. It rereads the form and Intent, sends the
     * registration, and on success persists the device state. Missing string extras become empty
     * strings rather than failing.
     */
    private fun sendUserData() {
        //-------------------------------------------------------
        // Serial
        //-------------------------------------------------------
        val serialNumber: String = serialNumberEditText.text.toString()
        val serialCheck: String = checkSerialEditText.text.toString()

        //-------------------------------------------------------
        // Thing details
        //-------------------------------------------------------
        val thingName: String = intent.getStringExtra(ARG_THING_NAME) ?: ""
        val gatewayVersion: String = intent.getStringExtra(ARG_GATEWAY_VERSION) ?: ""
        val thingVersion1: String = intent.getStringExtra(ARG_THING_VERSION_1) ?: ""
        val thingVersion2: String = intent.getStringExtra(ARG_THING_VERSION_2) ?: ""
        val thingVersion3: String = intent.getStringExtra(ARG_THING_VERSION_3) ?: ""

        //-------------------------------------------------------
        // User data
        //-------------------------------------------------------
        val mobilePhone: String = mobilePhoneEditText.text.toString()
        val firstName: String = firstNameEditText.text.toString()
        val lastName: String = lastNameEditText.text.toString()
        val macAddress: String = intent.getStringExtra(ARG_MAC_ADDRESS) ?: ""

        //-------------------------------------------------------
        // Address details
        //-------------------------------------------------------
        val country: String = currentLocale.country ?: ""
        // Province is taken from the spinner's current item, cast to City as in the listener
        // above.
        val province: String = (provinceSpinner.selectedItem as City).province
        val postalCode: String = postalCodeEditText.text.toString()

        //-------------------------------------------------------
        // User emails
        //-------------------------------------------------------
        val emailAddress: String = emailAddressEditText.text.toString()

        //-------------------------------------------------------
        // Boiler model
        //-------------------------------------------------------
        val boilerModel: String = intent.getStringExtra(ARG_BOILER_MODEL) ?: ""
        val boilerModelId: String = intent.getStringExtra(ARG_BOILER_MODEL_ID) ?: ""

        //-------------------------------------------------------
        // Geolocalization Data
        //-------------------------------------------------------
        val latitude = intent.getStringExtra(ARG_LATITUDE) ?: ""
        val longitude = intent.getStringExtra(ARG_LONGITUDE) ?: ""

        // Arguments are positional, so their order must match RegistrationData's constructor
        // exactly; the email address is passed into three consecutive slots.
        val registrationData = RegistrationData(
            serialNumber,
            serialCheck,
            thingName,
            gatewayVersion,
            thingVersion1,
            thingVersion2,
            thingVersion3,
            mobilePhone,
            firstName,
            lastName,
            macAddress,
            country,
            province,
            postalCode,
            emailAddress,
            emailAddress,
            emailAddress,
            boilerModel,
            boilerModelId,
            latitude,
            longitude
        )

        // On failure the server's reason text is shown; on success the stored device record is
        // updated before navigating.
        when (val result = immergasService.sendUserData(registrationData)) {
            is Result.Success<Unit> -> {
                // The extra must be a Serializable DeviceData. If it is absent, the cast of null
                // throws. Its account status is set to Enabled before saving.
                val data = (intent?.getSerializableExtra(ARG_DEVICE_DATA_OBJ) as DeviceData).apply {
                    accountStatus = DeviceData.AccountStatus.Enabled
                }
                CognitoProvider.saveDeviceData(data, object : CognitoProvider.Callback {
                    override fun success(ob: Any) {
                        // finish removes this form from the back stack, so Back from MainActivity
                        // does not return to registration.
                        val intent = Intent(this@RegistrationActivity, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

                    // CognitoProvider calls back on its own thread, so the toast goes to the UI thread.
                    override fun failure(error: String) = runOnUiThread {
                        Toast.makeText(
                            this@RegistrationActivity,
                            R.string.error_general,
                            Toast.LENGTH_SHORT
                        ).show()

                        // Same restore as the other failure branches, so the user can resubmit.
                        continueButton.isEnabled = true
                        loadingLayout.visibility = View.GONE
                    }
                })
            }
            is Result.Failure<String> -> {
                // Unlike the serial-check failure, which shows a fixed string, this shows the
                // reason string returned by the service.
                Toast.makeText(this, result.reason, Toast.LENGTH_SHORT).show()

                continueButton.isEnabled = true
                loadingLayout.visibility = View.GONE
            }
        }.exhaustive
    }

    /**
     * Extra keys that the launching code must use when building the Intent; each key's value
     * equals its name.
     */
    companion object {
        const val ARG_THING_NAME: String = "ARG_THING_NAME"
        const val ARG_GATEWAY_VERSION: String = "ARG_GATEWAY_VERSION"
        const val ARG_THING_VERSION_1: String = "ARG_THING_VERSION_1"
        const val ARG_THING_VERSION_2: String = "ARG_THING_VERSION_2"
        const val ARG_THING_VERSION_3: String = "ARG_THING_VERSION_3"
        const val ARG_MAC_ADDRESS: String = "ARG_MAC_ADDRESS"
        const val ARG_BOILER_MODEL_ID: String = "ARG_BOILER_MODEL_ID"
        const val ARG_BOILER_MODEL: String = "ARG_BOILER_MODEL"

        const val ARG_LATITUDE: String = "ARG_LATITUDE"
        const val ARG_LONGITUDE: String = "ARG_LONGITUDE"
        const val ARG_EMAIL_ADDRESS: String = "ARG_EMAIL_ADDRESS"

        /**
         * The value under this key must be a Serializable DeviceData, because sendUserData casts
         * it without a null check.
         */
        const val ARG_DEVICE_DATA_OBJ : String = "ARG_DEVICE_DATA_OBJ"
    }
}
