/*
 * Drives ProvisioningActivity under Robolectric from each screen that starts it: WelcomeActivity,
 * the MainActivity drawer, the settings dialog and MainActivity's reaction to a new thermostat.
 * Each screen is built from the intent the screen before it started, read through AppRun.next. The
 * helpers share the screen field and read the view model's LiveData to see how far a flow got.
 * Outcomes are checked on the gateway side with GatewayDevice.config and on the cloud side with
 * DynamoDbStub.devicesOf.
 */
package com.alvolia.provisioning;

import static com.raltetec.AppRun.await;
import static com.raltetec.AppRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.alvolia.provisioning.model.WifiDevice;
import com.alvolia.provisioning.state.RetrieveLocationState;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.raltetec.AppRun;
import com.raltetec.R;
import com.raltetec.app.MainActivity;
import com.raltetec.app.RegistrationActivity;
import com.raltetec.app.SplashScreenActivity;
import com.raltetec.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Map;

import stubs.CognitoStub;
import stubs.DynamoDbStub;
import stubs.GatewayDevice;
import stubs.GatewayStub;
import stubs.MqttStub;

/** Provisioning jobs from the screens that open ProvisioningActivity, against the device and cloud stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningActivityTest {
    private static int run;
    private String user;
    /**
     * Each test sets this before calling the helpers below, which all read it.
     */
    private ProvisioningActivity screen;

    @Before
    public void phoneAndUser() throws Exception {
        // AppRun.fresh starts the stubs and clears the app's statics, so it runs before the stubs
        // are seeded with this test's user.
        AppRun.fresh();
        GatewayDevice.reset();
        run++;
        user = "prov" + run + "@mail.test";
        CognitoStub.addConfirmedUser(user, "Passw0rd1", user, "Pia");
        Application app = ApplicationProvider.getApplicationContext();
        // Permissions, Bluetooth and location are all on before any screen opens, so no system
        // prompt stops a flow unless a test turns one off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // The active network gets the internet capability, so the app sees the phone as online.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
    }



    /**
     * Throws ClassCastException if the latest dialog is not the app's AlertDialog.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the row of the provisioning list that shows {@code text}. */
    private void pick(String text) {
        RecyclerView list = screen.findViewById(R.id.data_provisioning);
        // One-slot array so the lambda can hand the row back; await keeps idling the looper until
        // a row is laid out, and if several rows match the last one wins.
        View[] row = new View[1];
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].performClick();
    }

    /**
     * Depth-first search for a TextView whose characters equal text exactly; contentEquals
     * compares characters, not CharSequence types.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Data alert, "device is on", then a location fix while the screen waits for one. */
    private void startWithLocation() {
        // The alert must already be the latest dialog when this runs, so this is called straight
        // after the screen is built.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View proceed = screen.findViewById(R.id.fab_provisioning_manual);
        await(proceed::isShown);
        proceed.performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.46);
        fix.setLongitude(9.19);
        LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // The fix is offered again on each pass while the view model is in RetrieveLocationState;
        // the loop stops once the view model holds a location, or fails after await's minute.
        await(() -> {
            if (screen.getViewModel().getProvisioningState().getValue() instanceof RetrieveLocationState) shadowOf(lm).simulateLocation(fix);
            return screen.getViewModel().getLocation().getValue() != null;
        });
    }

    private void chooseNetwork(String ssid, String password) {
        // Clicking the network row opens the password dialog; the password is typed as given,
        // empty included.
        pick(ssid);
        TextInputLayout field = dialog().findViewById(R.id.edit_text_password);
        field.getEditText().setText(password);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The networks the device listed (unused slots and records skipped), and that its certificate and key reached it whole. */
    private void assertExchange(String networks) {
        // One "SSID TYPE;" per network in list order, so a single string checks names, security
        // types and order: two open networks give "HomeNet NONE;Guest NONE;".
        StringBuilder listed = new StringBuilder();
        for (WifiDevice network : screen.getViewModel().getWifiDevices().getValue()) {
            listed.append(network.getSSID()).append(' ').append(network.getSecurityType()).append(';');
        }
        assertEquals(networks, listed.toString());
        // The certificate and key held by the view model must equal those GatewayDevice was given.
        assertEquals(screen.getViewModel().getCertificate().getValue(), GatewayDevice.config("certificate"));
        assertEquals(screen.getViewModel().getCertificateKey().getValue(), GatewayDevice.config("key"));
    }

    @Test
    public void bluetoothSetUpOfANewGatewaySavesItAndOpensRegistration() {
        // Signs in without a gateway, so the start lands on WelcomeActivity, whose add-gateway
        // button starts the screen built next.
        Activity first = Robolectric.buildActivity(com.raltetec.app.WelcomeActivity.class, AppRun.signIn(user)).setup().get();
        first.findViewById(R.id.button_add_gateway).performClick();
        screen = Robolectric.buildActivity(ProvisioningActivity.class, next(first)).setup().get();
        startWithLocation();
        // Picks the device row by its shown name, then the home network and its password.
        pick("Condensing boiler 24 kW");
        chooseNetwork("HomeNet", "secret pass");
        TextInputLayout second = screen.findViewById(R.id.input_layout_provisioning_second_device);
        await(second::isShown);
        ((TextInputLayout) screen.findViewById(R.id.input_layout_provisioning_first_device)).getEditText().setText("Living room");
        // The first save is expected to be refused while the second name is empty; only the save
        // after the error leads on.
        screen.findViewById(R.id.button_provisioning_save).performClick();
        await(() -> second.getError() != null);              // each thermostat needs a name
        second.getEditText().setText("Bedroom");
        screen.findViewById(R.id.button_provisioning_save).performClick();

        // After a new gateway the screen goes on to RegistrationActivity.
        Intent registration = next(screen);
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals("HomeNet", GatewayDevice.config("ssid"));
        assertExchange("HomeNet NONE;Guest NONE;");
        // The first saved record for the user must carry the view model's thing id, and device2
        // holds the second thermostat's name.
        Map<String, String> saved = DynamoDbStub.devicesOf(user).get(0);
        assertEquals(screen.getViewModel().getThingId().getValue(), saved.get("thingId"));
        assertEquals("Bedroom", saved.get("device2"));
    }

    /** A signed-in user with gateway {@code thing} on the main screen. */
    private MainActivity main(String thing) {
        // Seeds both stubs with one gateway named Hall and marks the away intro as seen; commit
        // writes the flag before MainActivity is built, and the looper is idled once so the
        // start's posted work runs.
        DynamoDbStub.putDevice(thing, user, "Hall");
        GatewayStub.seed(thing);
        ApplicationProvider.getApplicationContext().getSharedPreferences("Raltetec", Context.MODE_PRIVATE)
                .edit().putBoolean("AWAY_WELCOME_FIRST_RUN", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppRun.signIn(user)).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void wifiSetUpThroughTheDeviceAccessPointOpensTheMainScreen() throws InterruptedException {
        // The gateway offers no Bluetooth and the phone's adapter is off, so this run passes
        // through the turn-on prompt before falling back to the access point.
        GatewayDevice.bluetooth(false);
        BluetoothAdapter.getDefaultAdapter().disable();
        MainActivity main = main("gw-prov-" + run);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_new_device, 0);
        screen = Robolectric.buildActivity(ProvisioningActivity.class, next(main)).setup().get();
        startWithLocation();
        pick("Gateway without boiler link");
        Intent askBluetooth = next(screen);                  // Bluetooth is off: turned on from the prompt, the search runs again
        BluetoothAdapter.getDefaultAdapter().enable();
        // The prompt is answered with RESULT_OK only after the adapter is on, as the system would.
        shadowOf(screen).receiveResult(askBluetooth, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        View proceed = screen.findViewById(R.id.fab_provisioning_manual);
        // Wall time, not looper time; with up to a minute more in await below, the wait covers
        // that timeout.
        Thread.sleep(30_000);                                // Bluetooth discovery gives up after a minute
        await(proceed::isShown);
        // The phone's Wi-Fi reports the gateway's configuration access point as its connection
        // before proceed is pressed.
        WifiInfo ap = ShadowWifiInfo.newInstance();
        shadowOf(ap).setSSID("JOTTO_CONFIG_AP");
        shadowOf(screen.getSystemService(WifiManager.class)).setConnectionInfo(ap);
        proceed.performClick();
        // The password holds a space, & and +; the check after saving shows it reached
        // GatewayDevice unchanged.
        chooseNetwork("HomeNet", "secret pass&1+");
        TextInputLayout first = screen.findViewById(R.id.input_layout_provisioning_first_device);
        await(first::isShown);
        first.getEditText().setText("Hall");
        ((TextInputLayout) screen.findViewById(R.id.input_layout_provisioning_second_device)).getEditText().setText("Attic");
        screen.findViewById(R.id.button_provisioning_save).performClick();
        await(() -> first.getError() != null);               // "Hall" names the user's other thermostat
        // The refused save wrote nothing: the user still has only the gateway seeded by main.
        assertEquals(1, DynamoDbStub.devicesOf(user).size());
        first.getEditText().setText("Studio");
        screen.findViewById(R.id.button_provisioning_save).performClick();

        assertEquals(MainActivity.class.getName(), next(screen).getComponent().getClassName());
        assertEquals("secret pass&1+", GatewayDevice.config("password"));
        // On this path the security types come as WPA2 and OPEN, where the Bluetooth test saw NONE
        // for both.
        assertExchange("HomeNet WPA2;Guest OPEN;");
        // Two records: the gateway seeded by main and the one just set up.
        assertEquals(2, DynamoDbStub.devicesOf(user).size());
    }

    @Test
    public void newThermostatOnTheGatewayIsNamedAndSaved() {
        String thing = "gw-prov-" + run;
        MainActivity main = main(thing);
        // The report below is published once, so the test waits until the app is subscribed.
        await(() -> MqttStub.subscribed("$aws/things/" + thing + "/shadow/update/accepted"));
        GatewayStub.report(thing, "{\"UD2\":{\"ambient\":19.5}}");        // a thermostat joins slot 2
        // MainActivity answers the new slot by starting ProvisioningActivity; the screen is built
        // from that intent.
        screen = Robolectric.buildActivity(ProvisioningActivity.class, next(main)).setup().get();
        TextInputLayout second = screen.findViewById(R.id.input_layout_provisioning_second_device);
        await(second::isShown);
        // Only the new slot's name field is offered.
        assertFalse(screen.findViewById(R.id.input_layout_provisioning_first_device).isShown());
        second.getEditText().setText("Hall");                // the name of the gateway's first thermostat
        screen.findViewById(R.id.button_provisioning_save).performClick();
        await(() -> second.getError() != null);
        second.getEditText().setText("Kitchen");
        ConnectivityManager cm = screen.getSystemService(ConnectivityManager.class);
        // Kept so the phone can be put back online after the failed save.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);             // saving fails while the phone is offline, and says so
        screen.findViewById(R.id.button_provisioning_save).performClick();
        // String.valueOf turns a null status into "null", so the wait goes on until a status text
        // is set and equals the failure string.
        await(() -> screen.getString(R.string.provisioning_state_failed).contentEquals(String.valueOf(screen.getViewModel().getStatusDescription().getValue())));
        shadowOf(cm).setActiveNetworkInfo(online);
        screen.findViewById(R.id.button_provisioning_save).performClick();

        Intent after;                                        // (MainActivity may have opened this screen twice)
        // Skips every ProvisioningActivity start until the first start of another screen.
        do after = next(screen); while (after.getComponent().getClassName().equals(ProvisioningActivity.class.getName()));
        assertEquals(MainActivity.class.getName(), after.getComponent().getClassName());
        assertEquals("Kitchen", DynamoDbStub.devicesOf(user).get(0).get("device2"));
    }

    @Test
    public void wifiUpdateFromTheSettingsGivesTheGatewayTheNewNetwork() {
        String thing = "gw-prov-" + run;
        // Settings opens as a dialog fragment from the drawer; its Wi-Fi update button asks for
        // confirmation, and confirming makes MainActivity start ProvisioningActivity.
        MainActivity main = main(thing);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment settings = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("settings");
        settings.requireView().findViewById(R.id.button_wifi_update).performClick();
        ShadowLooper.idleMainLooper();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen = Robolectric.buildActivity(ProvisioningActivity.class, next(main)).setup().get();
        startWithLocation();
        // Guest with an empty password.
        chooseNetwork("Guest", "");

        // The gateway's network and the device record's wifiAp both become Guest.
        assertEquals(MainActivity.class.getName(), next(screen).getComponent().getClassName());
        assertEquals("Guest", GatewayDevice.config("ssid"));
        assertEquals("Guest", DynamoDbStub.devicesOf(user).get(0).get("wifiAp"));
    }
}
