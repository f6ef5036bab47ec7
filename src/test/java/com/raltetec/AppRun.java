package com.raltetec;

import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import androidx.work.impl.WorkManagerImpl;

import com.raltetec.util.CognitoProvider;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.Stubs;

/** What each test of the app does first, and how it waits for the app's background work. */
public final class AppRun {
    private AppRun() {
    }

    /**
     * Starts the stand-ins, and forgets what a former test left in CognitoProvider's and WorkManager's
     * statics (a phone's process starts without it; Robolectric keeps statics from test to test).
     */
    public static void fresh() throws ReflectiveOperationException {
        Stubs.start();
        // a phone has an id (the app's MQTT client id); Robolectric's has none
        Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-android-id");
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
}
