/*
 * Runs the app from the launcher through sign-in into MainActivity under Robolectric and checks
 * what each main-screen job leaves on the screen, in the app's preferences and in the stubs. Each
 * test starts from AppRun.fresh with its own user and gateway id. openMain sets the away-intro
 * flag and signs in, gateway seeds DynamoDbStub and GatewayStub with one id, and listening is
 * called before any GatewayStub.report whose effect a test waits for. Looper time is advanced with
 * ShadowLooper where the app waits on timers.
 */
package com.raltetec.app;

import static com.raltetec.AppRun.await;
import static com.raltetec.AppRun.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.alvolia.provisioning.ProvisioningActivity;
import com.alvolia.provisioning.model.ProvisioningMode;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.material.navigation.NavigationView;
import com.raltetec.AppRun;
import com.raltetec.BuildConfig;
import com.raltetec.R;
import com.raltetec.config.RaltetecFragment;
import com.raltetec.login.LoginActivity;
import com.raltetec.util.CognitoProvider;
import com.raltetec.views.dial.DialView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import stubs.CognitoStub;
import stubs.DynamoDbStub;
import stubs.GatewayStub;
import stubs.MqttStub;
import stubs.SnsStub;

/** The start and the main-screen jobs through the launcher, sign-in and MainActivity, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static int run;
    private String user;
    private String thing;
    private MainActivity main;

    @Before
    public void seedUser() throws Exception {
        AppRun.fresh();
        run++;
        user = "main" + run + "@mail.test";
        thing = "gw-main-" + run;
        CognitoStub.addConfirmedUser(user, "Passw0rd1", user, "Mia");
    }



    /**
     * The app's preference file; writes use commit, so they are on disk before the next screen
     * reads them.
     */
    private SharedPreferences prefs() {
        return ApplicationProvider.getApplicationContext().getSharedPreferences("Raltetec", Context.MODE_PRIVATE);
    }


    private MainActivity openMain(boolean welcomeSeen) {
        // The flag stores the reverse of welcomeSeen: true means the away intro is still to show.
        prefs().edit().putBoolean("AWAY_WELCOME_FIRST_RUN", !welcomeSeen).commit();
        Intent intent = AppRun.signIn(user);
        // The start opens WelcomeActivity instead when the user has no device, so callers seed a
        // gateway first.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work the start posted to the main looper before the test reads the screen.
        ShadowLooper.idleMainLooper();
        return main;
    }

    private void gateway(String id, String name) {
        // The same id goes into DynamoDbStub under this user and into GatewayStub, so the device
        // record and the gateway match.
        DynamoDbStub.putDevice(id, user, name);
        GatewayStub.seed(id);
    }

    /** Waits until the app listens to the thing's accepted shadow updates (a change is published once). */
    private void listening() {
        await(() -> MqttStub.subscribed("$aws/things/" + thing + "/shadow/update/accepted"));
    }

    private String text(int id) {
        return String.valueOf(((TextView) main.findViewById(id)).getText());
    }

    @Test
    public void signedInStartLoadsDevicesAndShadowsIntoTheMainScreen() {
        gateway(thing, "Living room");
        openMain(true);
        // The action bar title is the device name from DynamoDbStub, and the fragment is shown
        // with content.
        assertEquals("Living room", String.valueOf(main.getSupportActionBar().getTitle()));
        assertTrue(main.raltetecFragment.isAdded());
        assertFalse(main.raltetecFragment.getNoContent());
    }

    @Test
    public void signedInStartWithoutDeviceOpensWelcome() {
        // No gateway is seeded, so the signed-in start opens WelcomeActivity.
        Intent intent = AppRun.signIn(user);
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        welcome.findViewById(R.id.button_add_gateway).performClick();
        Intent provisioning = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ProvisioningActivity.class.getName(), provisioning.getComponent().getClassName());
        // The mode travels as a Serializable extra.
        assertEquals(ProvisioningMode.NEW_GATEWAY, provisioning.getSerializableExtra("ARG_PROVISIONING_MODE"));
    }

    @Test
    public void signedInStartStoresThePushEndpointOnTheDevices() throws Exception {
        gateway(thing, "Hall");
        openMain(true);
        // The endpoint is written to the device record in the background, so the test waits for
        // the snsArn key.
        await(() -> DynamoDbStub.devicesOf(user).get(0).containsKey("snsArn"));
        String arn = DynamoDbStub.devicesOf(user).get(0).get("snsArn");
        assertTrue(SnsStub.endpoints().containsKey(arn));
        // the endpoint reaches this phone: its GCM token
        String token = InstanceID.getInstance(ApplicationProvider.getApplicationContext())
                .getToken(BuildConfig.GCM_SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        // The endpoint and the GCM_TOKEN preference both hold the same token.
        assertEquals(token, SnsStub.endpoints().get(arn).get("Token"));
        assertEquals(token, prefs().getString("GCM_TOKEN", null));
    }

    @Test
    public void spinnerListsThermostatsAndStartsOnTheLastOne() {
        gateway(thing, "Kitchen");
        gateway(thing + "b", "Bedroom");
        // last_device names the thermostat to start on: Bedroom is listed first though Kitchen was
        // seeded first.
        prefs().edit().putString("last_device", "Bedroom").commit();
        openMain(true);
        Spinner spinner = main.findViewById(R.id.spinner_toolbar);
        assertEquals(2, spinner.getCount());
        assertEquals("Bedroom", spinner.getItemAtPosition(0));

        // Choosing Kitchen stores its name as last_device and its id, the one without the b
        // suffix, as last_device_key.
        spinner.setSelection(1);
        await(() -> "Kitchen".equals(prefs().getString("last_device", null)) && main.raltetecFragment.isAdded());
        assertEquals(thing, prefs().getString("last_device_key", null));
    }

    @Test
    public void statusComesFromTheShadow() {
        gateway(thing, "Hall");
        openMain(true);
        // The texts come from the shadow GatewayStub.seed wrote, shown with one decimal and their
        // units.
        assertEquals("20.5 °C", text(R.id.text_temp_ambient));
        assertEquals("Set: 21.0 °C", text(R.id.text_temp_target));
        assertEquals("8.5°", text(R.id.text_temp_ext));
        assertEquals(main.getString(R.string.automatic_short), text(R.id.text_thermostat_mode));
        assertTrue(main.findViewById(R.id.image_relay_off).isShown());
    }

    @Test
    public void refreshAsksTheGatewayToRepublish() {
        gateway(thing, "Hall");
        openMain(true);
        // the start asks the gateway to republish once; the button asks again
        await(() -> main.findViewById(R.id.action_refresh).isEnabled() && GatewayStub.republishes(thing) > 0);
        int asked = GatewayStub.republishes(thing);
        main.findViewById(R.id.action_refresh).performClick();
        ShadowLooper.idleMainLooper();
        // The button is disabled straight after the click.
        assertFalse(main.findViewById(R.id.action_refresh).isEnabled());
        await(() -> GatewayStub.republishes(thing) > asked);
        // the republished shadow (live, or fetched after 20 s) closes the progress dialog; the button is back after 10 s
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(main.findViewById(R.id.action_refresh).isEnabled());
    }

    @Test
    public void refreshThatSetsAnEmptyScheduleFlagEndsTheLoading() {
        gateway(thing, "Hall");
        openMain(true);
        listening();
        // Sends ambient 20.5 with an empty UD1_C, then waits until the cached shadow holds that
        // empty value.
        GatewayStub.report(thing, "{\"UD1\":{\"ambient\":20.5},\"UD1_C\":\"\"}");
        await(() -> CognitoProvider.getShadowString(thing, "UD1").contains("\"UD1_C\":\"\""));
        await(() -> main.findViewById(R.id.action_refresh).isEnabled());
        CognitoProvider.disconnectMqtt();        // no live message closes the dialog
        main.findViewById(R.id.action_refresh).performClick();
        // With MQTT down, only the fetch after 20 s can close the dialog; 21 s of looper time
        // passes it.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void liveMessageUpdatesTheScreen() {
        gateway(thing, "Hall");
        openMain(true);
        // One publish changes the ambient text, so the subscription must be in place first.
        listening();
        GatewayStub.report(thing, "{\"UD1\":{\"ambient\":23.5}}");
        await(() -> "23.5 °C".equals(text(R.id.text_temp_ambient)));
    }

    @Test
    public void dialSendsTheSetPointAfterTheDebounce() {
        gateway(thing, "Hall");
        openMain(true);
        DialView dial = main.findViewById(R.id.layout_temperature_dial);
        dial.getListener().onPercentageChanged(68.7f);      // 4.5 + 0.5 * round(51 * 0.687) = 22.0
        assertEquals("Set: 22.0 °C", text(R.id.text_temp_target));
        // 5 s of looper time passes the debounce, after which GatewayStub's summary shows the set
        // point.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> GatewayStub.summary(thing).contains("set 22.0"));
    }

    @Test
    public void modeButtonSendsTheBoilerMode() {
        gateway(thing, "Hall");
        openMain(true);
        main.findViewById(R.id.mode_summer).performClick();
        // Summer mode disables the schedule button at once, before anything is sent.
        assertFalse(main.raltetecFragment.scheduleButton.isEnabled());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> GatewayStub.summary(thing).contains("mode SUMMER"));
    }

    @Test
    public void manualAwayModeSendsTheHours() {
        gateway(thing, "Hall");
        openMain(true);
        main.findViewById(R.id.away_button).performClick();
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        modes.getListView().performItemClick(null, 1, 1);     // manual
        ShadowLooper.idleMainLooper();
        AlertDialog hours = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) hours.findViewById(R.id.away_hours_input)).setValue(3);
        hours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The same 5 s of looper time lets the away command go out.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> GatewayStub.summary(thing).contains("away 1"));
    }

    @Test
    public void firstRunShowsTheAwayIntroOnce() {
        gateway(thing, "Hall");
        // The flag stays true, so the welcome start button shows.
        openMain(false);
        assertTrue(main.findViewById(R.id.button_welcome_start).isShown());
        main.findViewById(R.id.button_welcome_start).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing it clears the flag and shows the schedule button.
        assertFalse(prefs().getBoolean("AWAY_WELCOME_FIRST_RUN", true));
        assertTrue(main.findViewById(R.id.button_schedule).isShown());
        // Android 11+ takes background location only in a request of its own, after fine and coarse
        String[] foreground = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        assertArrayEquals(foreground, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(main.getApplication()).grantPermissions(foreground);
        // Called directly the second time; with fine and coarse granted it asks for background
        // location alone.
        main.requestLocationPermissions();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void newThermostatOnTheGatewayOpensProvisioning() {
        gateway(thing, "Hall");
        openMain(true);
        listening();
        // Slot 2 gets a 100-byte block with only bytes 0 and 14 set and a 112-byte all-zero
        // schedule, both Base64-encoded.
        byte[] block = new byte[100];
        block[0] = (byte) 200;
        block[14] = 3;                                       // not a sensor (1)
        // a thermostat joins with its block and its schedule (the app caches a slot that arrives with both)
        GatewayStub.report(thing, "{\"UD2\":\"" + Base64.getEncoder().encodeToString(block)
                + "\",\"UD2_C\":\"" + Base64.getEncoder().encodeToString(new byte[112]) + "\"}");
        // MainActivity opens ProvisioningActivity for this gateway in NEW_THERMOSTAT mode.
        Intent intent = next(main);
        assertEquals(ProvisioningActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(thing, intent.getStringExtra("ARG_THING_ID"));
        assertEquals(ProvisioningMode.NEW_THERMOSTAT, intent.getSerializableExtra("ARG_PROVISIONING_MODE"));
    }

    @Test
    public void drawerAddsADeviceSharesAndLogsOut() {
        gateway(thing, "Hall");
        openMain(true);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Each drawer item's start is read at once with getNextStartedActivity, without waiting.
        nav.getMenu().performIdentifierAction(R.id.nav_new_device, 0);
        assertEquals(ProvisioningActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout finishes MainActivity and removes last_device_key.
        assertTrue(main.isFinishing());
        assertFalse(prefs().contains("last_device_key"));
        // the session is gone: a start from the launcher asks for the login again (once the sign-out is through)
        await(() -> LoginActivity.class.getName().equals(
                next(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()).getComponent().getClassName()));
    }
}
