package com.raltetec.app;

import static com.raltetec.AppRun.await;
import static com.raltetec.AppRun.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;

import com.raltetec.AppRun;
import com.raltetec.R;
import com.raltetec.login.LoginActivity;
import com.raltetec.models.DeviceData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.CognitoStub;
import stubs.DynamoDbStub;
import stubs.RestApiStub;

/** R1: the owner form that provisioning opens for a new gateway, against the REST API and DynamoDB stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {
    private static int run;
    private String thing;
    private RegistrationActivity activity;

    @Before
    public void openFormAsProvisioningDoes() throws ReflectiveOperationException {
        // Clears app state first, so no sign-in from a former test leaks into this one.
        AppRun.fresh();
        run++;
        thing = "gw-reg-" + run;
        DeviceData data = new DeviceData();
        data.setThingId(thing);
        data.setUsername("reg" + run + "@mail.test");
        data.setDeviceName1("Living room");
        // The username placed in the DeviceData is also sent as the e-mail extra; the success test
        // expects that same address back in the GJEMAI field.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), RegistrationActivity.class)
                .putExtra("ARG_BOILER_MODEL", "Condensing boiler 24 kW").putExtra("ARG_BOILER_MODEL_ID", "101")
                .putExtra("ARG_MAC_ADDRESS", "AA:BB:CC:DD:EE:FF").putExtra("ARG_EMAIL_ADDRESS", data.getUsername())
                .putExtra("ARG_GATEWAY_VERSION", "1.2.0").putExtra("ARG_THING_VERSION_1", "3")
                .putExtra("ARG_THING_VERSION_2", "").putExtra("ARG_THING_VERSION_3", "").putExtra("ARG_THING_NAME", thing)
                .putExtra("ARG_LATITUDE", "45.4642").putExtra("ARG_LONGITUDE", "9.19").putExtra("ARG_DEVICE_DATA_OBJ", data);
        // setup() runs the activity through create, start and resume, so the form is laid out
        // before any field is typed into.
        activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        // Drops toasts raised while the form was created, so getTextOfLatestToast reports only
        // what the test's click caused.
        ShadowToast.reset();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills every text field with valid values; the check code passed in decides whether the
     * serial is accepted, and the country and province spinners are left as they are.
     */
    private void fill(String serial, String check) {
        type(R.id.editText_serialNumber, serial);
        type(R.id.editText_serialCheck, check);
        type(R.id.editText_firstName, "Mia");
        type(R.id.editText_lastName, "Rossi");
        type(R.id.editText_mobilePhone, "3331234567");
        type(R.id.editText_postalCode, "20100");
    }

    private void send() {
        activity.findViewById(R.id.button_next_registration).performClick();
        // The click's work may be posted to the main thread, so the looper is idled before any
        // toast or started activity is checked.
        ShadowLooper.idleMainLooper();
    }

    /** Signs the form's user in through the launcher, as the app is before provisioning. */
    private void signIn(String user) {
        CognitoStub.addConfirmedUser(user, "Passw0rd1", user, "Mia");
        AppRun.signIn(user);
    }


    @Test
    public void sendsTheOwnerAndSavesTheGatewayThenOpensMain() {
        String user = "reg" + run + "@mail.test";
        signIn(user);
        Spinner country = activity.findViewById(R.id.spinner_country);
        // The country is picked by looking up "Italy" in the spinner's own adapter, so the test
        // does not depend on where it sits in the list.
        country.setSelection(((android.widget.ArrayAdapter<String>) country.getAdapter()).getPosition("Italy"));
        ((Spinner) activity.findViewById(R.id.spinner_province)).setSelection(2);
        // Idles the main looper so the spinner selection callbacks run before the form is filled
        // and sent.
        ShadowLooper.idleMainLooper();
        fill("GW123456", RestApiStub.checkCode("GW123456"));

        send();
        Intent next = next(activity);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Map<String, String> sent = RestApiStub.registration(thing);
        // With Italy and province index 2 selected, the test expects the codes "IT" and "AN" in
        // the sent fields.
        assertEquals("IT", sent.get("GJCDNA"));
        assertEquals("AN", sent.get("GJPROV"));
        assertEquals(user, sent.get("GJEMAI"));
        assertEquals("AA:BB:CC:DD:EE:FF", sent.get("GJMAAD"));
        // A status of "1" on the signed-in user's first device record shows that the gateway was
        // saved after the registration went through.
        assertEquals("1", DynamoDbStub.devicesOf(user).get(0).get("status"));
    }

    @Test
    public void anEmptyFieldIsNotSent() {
        fill("GW123456", RestApiStub.checkCode("GW123456"));
        type(R.id.editText_postalCode, "");
        send();
        assertEquals(activity.getString(R.string.mandatory_fields), ShadowToast.getTextOfLatestToast());
        assertNull(RestApiStub.registration(thing));
    }

    @Test
    public void aWrongCheckCodeIsRefused() {
        fill("GW123456", "00".equals(RestApiStub.checkCode("GW123456")) ? "01" : "00");
        send();
        assertEquals(activity.getString(R.string.incorrect_serial), ShadowToast.getTextOfLatestToast());
        assertNull(RestApiStub.registration(thing));
    }

    @Test
    public void theServersRefusalIsShownAndTheFormStaysOpen() {
        RestApiStub.addRegistration("gw-other-" + run, "GW654321");
        fill("GW654321", RestApiStub.checkCode("GW654321"));
        send();
        // The server's error text is expected as the toast word for word.
        assertEquals("ERR-05=matricola gia registrata (WF031).", ShadowToast.getTextOfLatestToast());
        // The next button must be enabled again after the refusal, so the owner can correct the
        // form and resend.
        assertEquals(true, activity.findViewById(R.id.button_next_registration).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
