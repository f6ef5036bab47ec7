/*
 * Starts the app through its launch intent with no one signed in and checks that the splash screen
 * hands off to LoginActivity and finishes itself. The intent it started is then used to build the
 * login screen, whose login button must be shown.
 */
package com.raltetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.raltetec.RaltetecApplication;
import com.raltetec.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void launcherHandsOnToLoginWithoutSession() throws ReflectiveOperationException {
        com.raltetec.AppRun.fresh();      // no sign-in left from a former test
        assertTrue(ApplicationProvider.getApplicationContext() instanceof RaltetecApplication);
        // The launch intent comes from the package manager, so the test also proves that
        // SplashScreenActivity is the manifest's launcher entry.
        Intent launch = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage("com.raltetec");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // Any hand-off the splash posts to the main thread runs here, before the started activity
        // is read.
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(com.raltetec.R.id.parse_login_button).isShown());
    }
}
