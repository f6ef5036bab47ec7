package com.raltetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import androidx.work.impl.WorkManagerImpl;

import com.raltetec.app.SplashScreenActivity;
import com.raltetec.login.LoginActivity;
import com.raltetec.util.CognitoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.Stubs;

/** What each test of the app does first, and how it waits for the app's background work. */
public final class AppRun {
    private static int phones;
    private AppRun() {
    }

    /**
     * Starts the stand-ins, and forgets what a former test left in CognitoProvider's and WorkManager's
     * statics (a phone's process starts without it; Robolectric keeps statics from test to test).
     */
    public static void fresh() throws ReflectiveOperationException {
        Stubs.start();
        // a phone has an id (the app's MQTT client id); Robolectric's has none. Each test's phone is
        // another, so a former test's client that reconnects can't push this one off the broker.
        Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-" + ++phones);
        CognitoProvider.disconnectMqtt();     // the former test's client would take the broker's session back
        for (String name : new String[] {"userPool", "instance", "user", "currSession", "clientKeyStore", "mqttManager"}) {
            Field field = CognitoProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        CognitoProvider.raltetecShadows.clear();
        CognitoProvider.raltetecTime.clear();
        // WorkManager starts again from this test's Application, not a former test's
        Field workManager = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        workManager.setAccessible(true);
        workManager.set(null, null);
        WorkManagerImpl.setDelegate(null);
    }

    /** Runs the main looper until {@code done}, for a minute at most. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The screen {@code from} starts next. */
    public static Intent next(Activity from) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Launcher -> login ({@code user} with Passw0rd1) -> launcher again: the screen the signed-in start opens. */
    public static Intent signIn(String user) {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(splash)).setup().get();
        ((EditText) login.findViewById(R.id.login_username_input)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_input)).setText("Passw0rd1");
        login.findViewById(R.id.parse_login_button).performClick();
        return next(Robolectric.buildActivity(SplashScreenActivity.class, next(login)).setup().get());
    }
}
