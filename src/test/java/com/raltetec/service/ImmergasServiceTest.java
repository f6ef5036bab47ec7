/*
 * Checks two downloads as the app's screens show them: the manual opened from the login screen,
 * and the anomaly table behind the main screen's alarm banner. Each test starts from AppRun.fresh.
 * The login screen is reached through the splash screen, and the main screen through the intent
 * AppRun.signIn returns once a user, a device and a gateway report have been seeded in the stubs.
 */
package com.raltetec.service;

import static com.raltetec.AppRun.await;
import static com.raltetec.AppRun.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.raltetec.AppRun;
import com.raltetec.R;
import com.raltetec.app.MainActivity;
import com.raltetec.app.SplashScreenActivity;
import com.raltetec.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.CognitoStub;
import stubs.DynamoDbStub;
import stubs.GatewayStub;
import stubs.Stubs;

/** The REST API's jobs seen on the app's screens: the manual from the login screen, the alarm banner of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ImmergasServiceTest {
    private Context app;

    @Before
    public void fresh() throws ReflectiveOperationException {
        AppRun.fresh();
        app = ApplicationProvider.getApplicationContext();
    }


    /**
     * Builds the login screen from the intent the splash screen starts, as on a normal launch.
     */
    private LoginActivity login() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        return Robolectric.buildActivity(LoginActivity.class, next(splash)).setup().get();
    }

    @Test
    public void manualButtonOpensTheDownloadedPdf() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.manual_download_button).performClick();

        Intent view = next(login);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The app that views the file is granted read access to the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content://com.raltetec.files/downloads/manual.pdf", view.getData().toString());
        File manual = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "manual.pdf");
        // The saved file must match, byte for byte, the manual the stub serves from
        // rest/manual.pdf.
        assertArrayEquals(Files.readAllBytes(Stubs.dir().resolve("rest/manual.pdf")), Files.readAllBytes(manual.toPath()));
    }

    @Test
    public void alarmCodeOfTheShadowShowsItsAnomaly() {
        String user = "alarm@mail.test";
        CognitoStub.addConfirmedUser(user, "Passw0rd1", user, "Mia");
        DynamoDbStub.putDevice("gw-alarm", user, "Hall");
        GatewayStub.seed("gw-alarm");
        // Alarm 10 in UD1 is shown by the banner below as E010 with its description.
        GatewayStub.report("gw-alarm", "{\"UD1\":{\"alarm\":10}}");
        // commit writes synchronously, so the main screen started next reads the welcome flag as
        // false.
        app.getSharedPreferences("Raltetec", Context.MODE_PRIVATE).edit().putBoolean("AWAY_WELCOME_FIRST_RUN", false).commit();
        Intent main = AppRun.signIn(user);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // the first start downloads the anomaly table; the screen shows it from the next start on
        await(() -> new File(app.getFilesDir(), ImmergasService.ANOMALIES_FILE).exists());

        // A second main screen from the same intent reads the anomaly file that the first start
        // saved.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(again.findViewById(R.id.layout_alarm).isShown());
        assertEquals("E010 Low system pressure", ((TextView) again.findViewById(R.id.text_alarm)).getText().toString());
        assertEquals("Top up the heating circuit.", ((TextView) again.findViewById(R.id.text_alarm_description)).getText().toString());
    }
}
