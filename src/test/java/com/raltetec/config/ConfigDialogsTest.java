/*
 * Covers the settings, schedule and calendar dialogs as MainActivity opens them. Setup seeds a
 * confirmed Cognito user, a DynamoDB device named "Hall" and a gateway shadow under per-test
 * names. Each test signs in, opens MainActivity and reaches a dialog through the navigation menu
 * or the schedule button, then finds it by fragment tag. It drives the dialog's controls and polls
 * the shadow's reported state with await. Reported blocks are base64 strings that the test decodes
 * and checks byte by byte; temperatures are compared in tenths of a degree and calendar times in
 * quarter hours from midnight.
 */
package com.raltetec.config;

import static com.raltetec.AppRun.await;
import static com.raltetec.AppRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import com.alvolia.provisioning.ProvisioningActivity;
import com.alvolia.provisioning.model.ProvisioningMode;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltetec.AppRun;
import com.raltetec.R;
import com.raltetec.app.MainActivity;
import com.raltetec.app.SplashScreenActivity;
import com.raltetec.app.WelcomeActivity;
import com.raltetec.login.LoginActivity;
import com.raltetec.models.DeviceData;
import com.raltetec.util.CognitoProvider;
import com.raltetec.utility.PreferenceHelper;
import com.raltetec.views.rangeseekbar.MultiRangeSeekBar;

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
import stubs.IotDataStub;
import stubs.RestApiStub;

/** The settings, schedule and calendar dialogs, opened as MainActivity opens them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDialogsTest {
    /**
     * Counts setups across the class so every test works on its own user and thing names.
     */
    private static int run;
    private String user;
    private String thing;
    private MainActivity main;

    @Before
    public void seedUser() throws Exception {
        AppRun.fresh();
        run++;
        user = "config" + run + "@mail.test";
        thing = "gw-config-" + run;
        CognitoStub.addConfirmedUser(user, "Passw0rd1", user, "Cleo");
        DynamoDbStub.putDevice(thing, user, "Hall");
        GatewayStub.seed(thing);
        // The flag is written with commit(), which writes at once, so it is in place before any
        // MainActivity is built.
        prefs().edit().putBoolean("AWAY_WELCOME_FIRST_RUN", false).commit();
    }


    /**
     * The preferences file named "Raltetec"; the tests write flags and the last selected device
     * here before MainActivity opens.
     */
    private static android.content.SharedPreferences prefs() {
        return ApplicationProvider.getApplicationContext().getSharedPreferences("Raltetec", Context.MODE_PRIVATE);
    }


    /**
     * Keeps the activity in the main field, which the dialog and assertion helpers read, so this
     * must run before any of them. Idling afterwards lets work posted during creation finish.
     */
    private MainActivity openMain(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private MainActivity openMain() {
        return openMain(AppRun.signIn(user));
    }

    /**
     * Idles first so a pending fragment transaction commits, then fails with the tag in the
     * message if the fragment is missing or its dialog is not showing. The cast is unchecked, so a
     * wrong type only fails where the caller uses the result.
     */
    private <T extends DialogFragment> T dialog(String tag) {
        ShadowLooper.idleMainLooper();
        @SuppressWarnings("unchecked")
        T fragment = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " shown", fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing());
        return fragment;
    }

    private RaltetecSettingsFragment openSettings() {
        openMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        return dialog("settings");
    }

    private RaltetecScheduleFragment openSchedule() {
        openMain();
        // The schedule dialog is opened from the button on MainActivity's raltetecFragment, not
        // from the menu.
        main.raltetecFragment.scheduleButton.performClick();
        return dialog("schedule");
    }

    /** Opens the shared bottom popup with {@code button}, steps it up once and applies. */
    private void stepUp(DialogFragment owner, int button) {
        owner.requireView().findViewById(button).performClick();
        // The popup is looked up under the owner's simple class name as its tag, so one helper
        // serves both the schedule and the calendar editor.
        DialogFragment popup = dialog(owner.getClass().getSimpleName());
        popup.requireView().findViewById(R.id.popup_button_plus).performClick();
        popup.requireView().findViewById(R.id.popup_button_apply).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles so the confirmation dialog is shown, clicks its positive button, then idles again so
     * the confirmed action's posted work runs.
     */
    private static void yes() {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String reported(String key) {
        JsonObject reported = JsonParser.parseString(IotDataStub.shadow(thing)).getAsJsonObject()
                .getAsJsonObject("state").getAsJsonObject("reported");
        // Returns null when the key is absent from state.reported, so callers can tell a missing
        // block from an empty one.
        return reported.has(key) ? reported.get(key).getAsString() : null;
    }

    private byte[] block(String key) {
        // The MIME decoder skips line breaks in the base64 text, which the basic decoder would
        // reject.
        return Base64.getMimeDecoder().decode(reported(key));
    }

    @Test
    public void renameSavesTheNameAndRenamesTheSpinner() {
        RaltetecSettingsFragment settings = openSettings();
        ((EditText) settings.requireView().findViewById(R.id.edit_thermostat_name)).setText("Studio");
        settings.requireView().findViewById(R.id.button_thermostat_update).performClick();
        // The rename completes asynchronously, so the test polls until the toolbar spinner's first
        // item reads "Studio" before checking the stored name.
        await(() -> "Studio".equals(((Spinner) main.findViewById(R.id.spinner_toolbar)).getItemAtPosition(0)));
        assertEquals("Studio", DynamoDbStub.devicesOf(user).get(0).get("device1"));
    }

    @Test
    public void assistanceSwitchSendsTheFlagAtOnce() {
        byte[] ud1 = block("UD1");
        ud1[18] |= 0x40;                                                   // a boiler mode that offers assistance
        // The changed block is re-encoded and reported before the settings open, since the test
        // expects the assistance group to be visible right after opening.
        GatewayStub.report(thing, "{\"UD1\":\"" + Base64.getEncoder().encodeToString(ud1) + "\"}");
        RaltetecSettingsFragment settings = openSettings();
        assertEquals(View.VISIBLE, settings.requireView().findViewById(R.id.group_assistance).getVisibility());
        settings.requireView().findViewById(R.id.switch_assistance).performClick();
        // Waits until byte 24 of the UDVER block reads 1, then checks that the remote support icon
        // is shown on the main screen.
        await(() -> block("UDVER")[24] == 1);
        assertTrue(main.findViewById(R.id.image_remote_support).isShown());
    }

    @Test
    public void wifiUpdateStartsProvisioningForThisGateway() {
        RaltetecSettingsFragment settings = openSettings();
        settings.requireView().findViewById(R.id.button_wifi_update).performClick();
        // The Wi-Fi update asks for confirmation first; provisioning is only started after the
        // positive button.
        yes();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProvisioningActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ProvisioningMode.UPDATE_WIFI, intent.getSerializableExtra("ARG_PROVISIONING_MODE"));
        assertEquals(thing, intent.getStringExtra("ARG_THING_ID"));
    }

    @Test
    public void awayRegistrationMarksThisPhoneAndKeepsTheDistance() {
        // Robolectric reports these permissions as granted to any check the app makes, so the
        // register flow runs without a prompt.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        RaltetecSettingsFragment settings = openSettings();
        TextView register = settings.requireView().findViewById(R.id.button_register_device);
        register.performClick();
        // After registering, the same button shows the deregister label.
        assertEquals(main.getString(R.string.away_deregister_device), register.getText().toString());
        ((EditText) settings.requireView().findViewById(R.id.text_away_distance)).setText("250");
        settings.requireView().findViewById(R.id.button_away_distance_update).performClick();
        // The stored distance is read back through PreferenceHelper for this thing; the test
        // expects 100,000 m after 250 is entered.
        assertEquals(100_000f, new PreferenceHelper(main).getCurrentAwayPreferences(thing).getDistanceInMeters(), 0f);
        ((EditText) settings.requireView().findViewById(R.id.text_away_distance)).setText("");   // no number: nothing saved
        settings.requireView().findViewById(R.id.button_away_distance_update).performClick();
        assertEquals(100_000f, new PreferenceHelper(main).getCurrentAwayPreferences(thing).getDistanceInMeters(), 0f);
        // Advances the main looper clock by five seconds so tasks delayed within that window run,
        // then polls for bit 0 of byte 58 in UD1.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> (block("UD1")[58] & 1) == 1);
    }

    @Test
    public void deletingTheGatewayWipesItEverywhereAndOpensWelcome() {
        // Seeds a REST registration for this gateway so the delete has one to remove.
        RestApiStub.addRegistration(thing, "AB12345");
        RaltetecSettingsFragment settings = openSettings();
        settings.requireView().findViewById(R.id.toolbar_delete).performClick();
        yes();
        Intent intent = next(main);
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(RestApiStub.registration(thing));
        assertTrue(DynamoDbStub.devicesOf(user).isEmpty());
        // The empty string checked here differs from a missing key, which reported would return as
        // null.
        await(() -> "".equals(reported("UD1")));               // the gateway answers a moment later
    }

    @Test
    public void deletingOneThermostatKeepsTheGateway() {
        // Copies the UD1 blocks into UD2 so the gateway reports a second thermostat with the same
        // data.
        GatewayStub.report(thing, "{\"UD2\":\"" + reported("UD1") + "\",\"UD2_C\":\"" + reported("UD1_C") + "\"}");
        // With "Bedroom" saved as the last device before MainActivity opens, the test expects the
        // delete to remove Bedroom and keep Hall.
        prefs().edit().putString("last_device", "Bedroom").commit();
        // Sign-in comes first because the gateway record is then taken from
        // CognitoProvider.myDevices.
        Intent intent = AppRun.signIn(user);
        // a second thermostat named on this gateway, saved as provisioning saves it
        DeviceData gateway = CognitoProvider.myDevices.get(0);
        gateway.setDeviceName2("Bedroom");
        // A one-element array lets the anonymous callback set a flag that the await lambda can
        // read, since captured locals must be effectively final.
        boolean[] saved = new boolean[1];
        CognitoProvider.saveDeviceData(gateway, new CognitoProvider.Callback() {
            @Override public void success(Object ob) { saved[0] = true; }
            @Override public void failure(String error) { }
        });
        await(() -> saved[0]);
        // Reuses the intent from the earlier sign-in instead of signing in again.
        openMain(intent);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        RaltetecSettingsFragment settings = dialog("settings");
        settings.requireView().findViewById(R.id.toolbar_delete).performClick();
        yes();
        Spinner spinner = main.findViewById(R.id.spinner_toolbar);
        // Polls until the toolbar spinner is down to one item, since the removal finishes
        // asynchronously.
        await(() -> spinner.getCount() == 1);
        assertEquals("Hall", spinner.getItemAtPosition(0));
        assertEquals("Hall", DynamoDbStub.devicesOf(user).get(0).get("device1"));
        assertNull(DynamoDbStub.devicesOf(user).get(0).get("device2"));
        await(() -> "".equals(reported("UD2")));
    }

    @Test
    public void scheduleDialogSendsTheEcoTemperatureAndTheMode() {
        RaltetecScheduleFragment schedule = openSchedule();
        stepUp(schedule, R.id.button_set_eco);                            // 16.0 -> 16.5
        assertEquals("16.5 °C", ((TextView) schedule.requireView().findViewById(R.id.text_eco_temperature)).getText().toString());
        // 16.5 °C is sent as 165 tenths; the byte is masked with 0xFF because a Java byte is
        // signed, and 165 would otherwise read as -91.
        await(() -> (block("UD1")[26] & 0xFF) == 165);
        schedule.requireView().findViewById(R.id.button_toggle_mode).performClick();   // automatic -> manual
        assertEquals(main.getString(R.string.manual), ((TextView) schedule.requireView().findViewById(R.id.text_mode)).getText().toString());
        // Advances the clock five seconds so delayed work runs, then waits until the low two bits
        // of byte 22 are both 0.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> (block("UD1")[22] & 0x03) == 0);
    }

    private RaltetecCalendarOverviewFragment openOverview() {
        RaltetecScheduleFragment schedule = openSchedule();
        schedule.requireView().findViewById(R.id.button_calendar_overview).performClick();
        return dialog("calendarOverview");
    }

    @Test
    public void calendarOverviewSavesEachDaysCalendar() {
        RaltetecCalendarOverviewFragment overview = openOverview();
        Spinner monday = overview.requireView().findViewById(R.id.spinner_day_monday);
        // Monday starts on "Cal 1"; index 2 is expected to be saved as calendar 3 in byte 1 of
        // UD1_C.
        assertEquals("Cal 1", monday.getSelectedItem());
        monday.setSelection(2);
        overview.requireView().findViewById(R.id.button_save_calendar_overview).performClick();
        await(() -> block("UD1_C")[1] == 3);
        assertEquals(2, block("UD1_C")[0]);                                // Sunday kept
    }

    private RaltetecCalendarSettingsFragment openEditor(int calendar) {
        RaltetecCalendarOverviewFragment overview = openOverview();
        // Maps calendar numbers 1 to 4 onto their edit buttons through calendar - 1, so any other
        // number throws ArrayIndexOutOfBoundsException.
        int[] edit = {R.id.button_edit_calendar_1, R.id.button_edit_calendar_2, R.id.button_edit_calendar_3, R.id.button_edit_calendar_4};
        overview.requireView().findViewById(edit[calendar - 1]).performClick();
        return dialog("calendarSchedule");
    }

    private static void saveOnBack(RaltetecCalendarSettingsFragment editor) {
        // Back on the editor's dialog raises a confirmation, and yes() accepts it to save.
        editor.getDialog().onBackPressed();
        yes();
    }

    @Test
    public void calendarEditorSavesTheRangeTemperatureOnBack() {
        RaltetecCalendarSettingsFragment editor = openEditor(2);           // weekend: 7:00-10:00 21.0 ...
        stepUp(editor, R.id.button_set_temp_1);
        assertEquals("21.5 °C", ((TextView) editor.requireView().findViewById(R.id.text_temp_1)).getText().toString());
        saveOnBack(editor);
        // 21.5 °C is saved as 215 tenths, masked because the byte is signed.
        await(() -> (block("UD1_C")[34] & 0xFF) == 215);
        // Times are quarter hours from midnight: 28 × 15 = 420 minutes = 7:00 and 40 × 15 = 600
        // minutes = 10:00, so the edited range keeps its hours.
        assertEquals(28, block("UD1_C")[32]);
        assertEquals(40, block("UD1_C")[33]);
    }

    @Test
    public void movingARangeEndPushesTheNextRangeAndTheSaveSendsQuarterHours() {
        RaltetecCalendarSettingsFragment editor = openEditor(1);           // 6:00-8:00, 8:00-17:00, 17:00-22:00, 22:00-23:00
        long editable = System.currentTimeMillis() + 1500;                  // the editor takes edits after a second
        // Spins on the wall clock, not the looper, because the editor's one-second delay is
        // measured in real time.
        await(() -> System.currentTimeMillis() > editable);
        ((Spinner) editor.requireView().findViewById(R.id.spinner_range1_end)).setSelection(40);   // 8:00 -> 10:00
        // Idles 100 ms of looper time so the selection listener can push the second range's start.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(new MultiRangeSeekBar.Time(10, 0),
                ((Spinner) editor.requireView().findViewById(R.id.spinner_range2_start)).getSelectedItem());
        saveOnBack(editor);
        // 40 in byte 17 is 10:00, the new end of the first range.
        await(() -> block("UD1_C")[17] == 40);
        assertEquals(40, block("UD1_C")[20]);                              // second range starts at 10:00
        assertEquals(68, block("UD1_C")[21]);                              // and still ends at 17:00
    }
}
