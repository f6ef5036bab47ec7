/*
 * Checks work the app runs without the user: a WorkManager worker that reads the phone's position
 * and sets or clears its away flag in the gateway's reported state, a restart worker that enqueues
 * that worker again, and the boot broadcast that schedules or cancels both. Each test starts from
 * AppRun.fresh with its own user and thing names. It seeds the stubs, then opens the main screen,
 * enqueues work or sends the broadcast. It then waits on the latest notification, the thing's
 * reported UD1 block and the WorkManager state of each unique work.
 */
package com.raltetec.service;

import static com.raltetec.AppRun.await;
import static com.raltetec.AppRun.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.location.LocationManager;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.amazonaws.internal.keyvaluestore.AWSKeyValueStore;
import com.google.gson.JsonParser;
import com.raltetec.AppRun;
import com.raltetec.R;
import com.raltetec.app.MainActivity;
import com.raltetec.app.SplashScreenActivity;
import com.raltetec.login.LoginActivity;
import com.raltetec.models.json.AwayPreferences;
import com.raltetec.utility.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Base64;
import java.util.List;

import stubs.CognitoStub;
import stubs.DynamoDbStub;
import stubs.GatewayStub;
import stubs.IotDataStub;

/** B1 away-location work (worker, restart, boot) and B2 push endpoint, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Counts tests in this JVM; it is static so it survives the new instance JUnit creates for
     * each test.
     */
    private static int run;
    private Application app;
    private String user;
    private String thing;

    @Before
    public void fresh() throws ReflectiveOperationException {
        AppRun.fresh();
        run++;
        app = ApplicationProvider.getApplicationContext();
        user = "bg" + run + "@mail.test";
        thing = "gw-bg-" + run;
    }


    /** A signed-in start to the main screen of a gateway at home (near Milan) in location away mode. */
    private MainActivity openMain() {
        CognitoStub.addConfirmedUser(user, "Passw0rd1", user, "Mia");
        DynamoDbStub.putDevice(thing, user, "Hall");
        GatewayStub.seed(thing);
        // UD1 is reported with away set to 2, which the comment above calls location away mode.
        GatewayStub.report(thing, "{\"UD1\":{\"away\":2}}");
        // Set false before the screen opens; the boot tests set it true, which boot needs in order
        // to schedule the away work.
        new PreferenceHelper(app).set("AWAY_WELCOME_FIRST_RUN", false);
        // AppRun.signIn returns the intent with which the main screen starts after signing in.
        Intent main = AppRun.signIn(user);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** This phone, online and registered (settings) for the away mode of {@code thing}, 1 km around home. */
    private void registerForAway() {
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities carrying only INTERNET make the active network count as online; the offline
        // test replaces them with empty ones.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), internet);
        new PreferenceHelper(app).addOrUpdateAwayPreferences(thing, new AwayPreferences(0, 1000f, 0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Opens the main screen, which starts the away worker, with this phone reported {@code away} or not,
     * and gives the worker's GPS request {@code lat, lon}.
     */
    private void runAwayWorkerAt(double lat, double lon, boolean away) {
        registerForAway();
        openMain();
        if (away) {                                          // as a former run far from home left it
            // Decodes the reported UD1 block, sets bit 0 of byte 59 (the bit awayFlag reads) and
            // reports the block back, so the worker starts from a phone already flagged away.
            byte[] ud1 = Base64.getMimeDecoder().decode(reportedUd1());
            ud1[59] |= 1;
            GatewayStub.report(thing, "{\"UD1\":\"" + Base64.getEncoder().encodeToString(ud1) + "\"}");
        }
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // GPS is enabled, and the test waits for the worker's listener, because a simulated fix
        // reaches only listeners already registered.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        await(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        gps.simulateLocation(fix);
        // The worker has handled the fix once it posts a notification starting with the distance
        // text.
        await(() -> notification().startsWith("Distanza"));
    }

    private String notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The text of the last notification posted, or an empty string when there is none, so
        // callers can use startsWith and equals without a null check.
        return all.isEmpty() ? "" : String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The away status bit of this phone (slot 0) in the thermostat's reported block. */
    private boolean awayFlag() {
        return (Base64.getMimeDecoder().decode(reportedUd1())[59] & 1) != 0;
    }

    private String reportedUd1() {
        // Reads state.reported.UD1 from the thing's shadow JSON; it must be a base64 string here
        // for getAsString to succeed.
        return JsonParser.parseString(IotDataStub.shadow(thing)).getAsJsonObject().getAsJsonObject("state")
                .getAsJsonObject("reported").get("UD1").getAsString();
    }

    private WorkInfo.State state(String uniqueName) throws Exception {
        // get() blocks until WorkManager answers; the method returns the state of the last
        // WorkInfo, or null when the name was never enqueued.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    @Test
    public void awayWorkerFlagsThePhoneAwayWhenFarAndRunsAgainLater() throws Exception {
        runAwayWorkerAt(41.9028, 12.4964, false);    // Rome
        // Rome is about 477 km from home, far beyond the 1 km radius, so the phone gets flagged
        // away, and the work stays ENQUEUED for its next run.
        assertEquals("Distanza: 477.03km", notification());
        await(this::awayFlag);
        assertEquals(WorkInfo.State.ENQUEUED, state(AwayLocationWorker.TAG));
    }

    @Test
    public void awayWorkerLeavesThePhoneHomeWhenNear() {
        runAwayWorkerAt(45.4645, 9.1905, true);
        // About 50 m from home lies inside the 1 km radius, so a phone that was flagged away is
        // set home again.
        assertEquals("Distanza: 0.05km", notification());
        await(() -> !awayFlag());                        // the gateway answers the worker's update a second later
    }

    @Test
    public void awayWorkerOfflineSaysSoAndTriesAgainLater() throws Exception {
        registerForAway();
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Empty capabilities remove INTERNET, so the worker sees no connection, posts the offline
        // text and keeps its work enqueued.
        shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        openMain();
        await(() -> "Internet non dispoinbile".equals(notification()));
        assertEquals(WorkInfo.State.ENQUEUED, state(AwayLocationWorker.TAG));
    }

    @Test
    public void awayWorkerWithoutASessionOrRememberedPasswordSaysTheLoginFailed() {
        openMain();                                       // signed in without "remember me"
        registerForAway();                                // after the screen, so it starts no worker of its own that
                                                          // could cache the session again while it is removed
        AWSKeyValueStore cache = new AWSKeyValueStore(app, "CognitoIdentityProviderCache", true);
        for (String key : app.getSharedPreferences("CognitoIdentityProviderCache", Context.MODE_PRIVATE).getAll().keySet()) {
            if (key.endsWith("Token.encrypted")) cache.remove(key.substring(0, key.length() - ".encrypted".length()));
        }
        // Runs the worker once; with no tokens and no remembered password, it ends in the
        // login-failed notification.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(AwayLocationWorker.class));
        await(() -> "Errore login".equals(notification()));
    }

    @Test
    public void awayModeKeepsTheRestartWorkThatBootScheduled() throws Exception {
        // The device key and the pending welcome are what boot needs to schedule both works, as
        // the last test shows.
        new PreferenceHelper(app).set("last_device_key", thing);
        registerForAway();
        new PreferenceHelper(app).set("AWAY_WELCOME_FIRST_RUN", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        openMain();                                       // in away mode: the screen (re)starts the away worker
        ShadowLooper.idleMainLooper();
        // The restart work that boot enqueued is still ENQUEUED after the main screen restarts the
        // away worker.
        assertEquals(WorkInfo.State.ENQUEUED, state(RestartWorker.TAG));
    }

    @Test
    public void restartWorkerStartsTheAwayWorkerAgain() throws Exception {
        OneTimeWorkRequest restart = OneTimeWorkRequest.from(RestartWorker.class);
        WorkManager.getInstance(app).enqueue(restart);
        await(() -> "Away riavviato".equals(notification()));
        // The state helper throws checked exceptions, which the wait condition cannot, so any such
        // exception is wrapped.
        await(() -> {
            try {
                return state(AwayLocationWorker.TAG) == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void bootSchedulesTheAwayWorkWhileTheWelcomeIsPendingAndCancelsItOtherwise() throws Exception {
        PreferenceHelper prefs = new PreferenceHelper(app);
        prefs.set("last_device_key", thing);
        registerForAway();
        prefs.set("AWAY_WELCOME_FIRST_RUN", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(WorkInfo.State.ENQUEUED, state(AwayLocationWorker.TAG));
        assertEquals(WorkInfo.State.ENQUEUED, state(RestartWorker.TAG));

        // With the first value changed from 0 to -1, a second boot cancels both unique works
        // instead of scheduling them.
        prefs.addOrUpdateAwayPreferences(thing, new AwayPreferences(-1, 1000f, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(WorkInfo.State.CANCELLED, state(AwayLocationWorker.TAG));
        assertEquals(WorkInfo.State.CANCELLED, state(RestartWorker.TAG));
    }
}
