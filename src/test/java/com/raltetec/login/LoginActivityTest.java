/*
 * Drives the login screen end to end under Robolectric, typing into fields and clicking buttons
 * the way a user would. Before each test, AppRun.fresh runs, the splash screen is opened, and the
 * login activity is built from the intent the splash screen started. The type, click and signIn
 * helpers fill the form and idle the main looper, and signIn waits until an attempt ends in a
 * started activity, a toast or the confirmation form. Users and their confirmation or reset codes
 * come from CognitoStub, so each test seeds the accounts it needs. Tests that rebuild the screen
 * reassign activity, and one also reassigns controller, so the helpers act on the new screen.
 */
package com.raltetec.login;

import static com.raltetec.AppRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.amazonaws.internal.keyvaluestore.AWSKeyValueStore;
import com.raltetec.AppRun;
import com.raltetec.R;
import com.raltetec.app.SplashScreenActivity;
import com.raltetec.utility.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import stubs.CognitoStub;

/** The sign-in jobs through the login screen that the launcher opens, against the Cognito stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Kept so a test can drive the screen's lifecycle (pause, stop, destroy); it must be replaced
     * whenever a test builds a new login screen that it will later leave.
     */
    private ActivityController<LoginActivity> controller;
    /**
     * The screen that every helper looks views up in; a test that builds a new screen must
     * reassign it, or the helpers keep acting on the old one.
     */
    private LoginActivity activity;

    @Before
    public void openLoginFromLauncher() throws ReflectiveOperationException {
        AppRun.fresh();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Idled before reading the next started activity, so that a start the splash screen posted
        // to the main looper has run.
        ShadowLooper.idleMainLooper();
        // The login screen is built from the very intent the splash screen started rather than a
        // bare one, so it gets whatever that launch path puts in it.
        controller = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The looper is idled after the click so that work the click posted to the main thread, such
     * as a toast or a form change, has run before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }


    /**
     * String.valueOf turns a missing toast into the text "null", so a comparison with the expected
     * text fails instead of throwing.
     */
    private String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private Intent signIn(String email, String password) {
        // Clears the toast of an earlier attempt; otherwise the wait below would end at once on a
        // stale toast.
        ShadowToast.reset();
        type(R.id.login_username_input, email);
        type(R.id.login_password_input, password);
        click(R.id.parse_login_button);
        // A one-element array lets the lambda below keep the intent it finds, since a lambda
        // cannot assign a local variable.
        Intent[] next = new Intent[1];
        // Stops at the first of three outcomes: a started activity, a toast, or the confirmation
        // form. The result is null unless an activity was started.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                || ShadowToast.getTextOfLatestToast() != null || activity.findViewById(R.id.signup_confirm_submit) != null);
        return next[0];
    }

    @Test
    public void signInKeepsUserDetailsAndCertificateThenRestarts() {
        CognitoStub.addConfirmedUser("bea@mail.test", "Passw0rd1", "bea@mail.test", "Bea");
        // Turns remember me on before signing in, so the password gets stored.
        click(R.id.parse_remember);

        // The email is typed in a different case from the stored one and still signs in.
        Intent next = signIn("Bea@Mail.test", "Passw0rd1");

        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        android.content.SharedPreferences prefs = activity.getSharedPreferences("Raltetec", Context.MODE_PRIVATE);
        assertEquals("Bea", prefs.getString("raltetec_user_name", null));
        assertTrue(new File(activity.getFilesDir(), "iot_keystore").exists());
        // the password is remembered encrypted, not in plain text, and forgotten with the option
        AWSKeyValueStore store = new AWSKeyValueStore(activity, PreferenceHelper.PREF_REMB_STORE, true);
        assertEquals(null, prefs.getString("remember_me_psw", null));
        assertEquals("Passw0rd1", store.get(PreferenceHelper.PREF_REMB_PASS));
        // A second click on the checkbox turns the option off again.
        click(R.id.parse_remember);
        assertEquals(null, store.get(PreferenceHelper.PREF_REMB_PASS));
    }

    @Test
    public void certificateFailureEndsTheLoading() {
        CognitoStub.addConfirmedUser("ida@mail.test", "Passw0rd1", "ida@mail.test", "Ida");
        // signed in, but offline when the client certificate is made
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(null, signIn("ida@mail.test", "Passw0rd1"));
        assertEquals(activity.getString(R.string.communication_error), toast());
        // The loading dialog that the sign-in showed must be closed once the certificate step
        // fails, not left on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Clicks {@code id}, leaves the screen at once, and lets the request it started answer. */
    private void leaveWhileRequestRuns(int id) {
        // Threads alive before the click; whatever is alive afterwards and not in this set is
        // taken as started by the request.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        activity.findViewById(id).performClick();
        // The screen is destroyed right after the click, before the request's answer can reach it.
        controller.pause().stop().destroy();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        // Waits until every new thread has ended, that is, until the request has answered. Idling
        // the looper then runs the callbacks it posted against the destroyed screen, and the test
        // passes only if they throw nothing.
        await(() -> started.stream().noneMatch(Thread::isAlive));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signInErrors() {
        CognitoStub.addConfirmedUser("carl@mail.test", "Passw0rd1", "carl@mail.test", "Carl");
        // A wrong password and an unknown user both give the same toast, so the screen does not
        // tell which one was wrong.
        assertEquals(null, signIn("carl@mail.test", "Wrong0pass"));
        assertEquals(activity.getString(R.string.com_parse_ui_parse_login_invalid_credentials_toast), toast());

        assertEquals(null, signIn("nobody@mail.test", "Passw0rd1"));
        assertEquals(activity.getString(R.string.com_parse_ui_parse_login_invalid_credentials_toast), toast());
    }

    @Test
    public void signUpChecksTheFormThenConfirmsTheCode() {
        click(R.id.parse_signup_button);
        type(R.id.signup_email_input, "dora@mail.test");
        type(R.id.signup_name_input, "Dora");
        // A six-character password is refused with the invalid-password toast.
        type(R.id.signup_password_input, "short1");
        type(R.id.signup_confirm_password_input, "short1");
        click(R.id.checkBox_privacy);
        click(R.id.create_account);
        assertEquals(activity.getString(R.string.exception_invalid_pass), toast());

        type(R.id.signup_password_input, "Passw0rd1");
        // The password is now accepted, but the confirmation differs, which reaches the mismatch
        // check.
        type(R.id.signup_confirm_password_input, "Passw0rd2");
        click(R.id.create_account);
        assertEquals(activity.getString(R.string.com_parse_ui_mismatch_confirm_password_toast), toast());

        type(R.id.signup_confirm_password_input, "Passw0rd1");
        click(R.id.create_account);
        // The answer to the sign-up arrives asynchronously, so the test waits for the confirmation
        // form to replace the sign-up form.
        await(() -> activity.findViewById(R.id.signup_confirm_submit) != null);

        // A code other than the one CognitoStub issued gives the code-mismatch toast.
        type(R.id.signup_confirmation_input, "000000");
        click(R.id.signup_confirm_submit);
        await(() -> activity.getString(R.string.exception_code_mismatch).equals(toast()));

        // The code CognitoStub issued for this address confirms the account.
        type(R.id.signup_confirmation_input, CognitoStub.confirmationCode("dora@mail.test"));
        click(R.id.signup_confirm_submit);
        await(() -> activity.getString(R.string.user_confirmed, "dora@mail.test").equals(toast()));

        // After confirming, the screen returns to the login form, and the new account can sign in.
        await(() -> activity.findViewById(R.id.parse_login_button) != null);
        assertEquals(SplashScreenActivity.class.getName(), signIn("dora@mail.test", "Passw0rd1").getComponent().getClassName());
    }

    @Test
    public void failuresThatAnswerAfterTheScreenIsLeftAreDropped() {
        // Gil already exists, so the first sign-up below fails only after the screen is gone.
        CognitoStub.addConfirmedUser("gil@mail.test", "Passw0rd1", "gil@mail.test", "Gil");
        fillSignUp("gil@mail.test");
        leaveWhileRequestRuns(R.id.create_account);             // the user exists: sign-up fails
        // A fresh screen built from a bare intent, because the old one was destroyed; controller
        // is replaced too, since leaveWhileRequestRuns destroys through it.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        // Hal is new, so this sign-up succeeds and reaches the confirmation form, whose wrong code
        // is then left unanswered on screen.
        fillSignUp("hal@mail.test");
        click(R.id.create_account);
        await(() -> activity.findViewById(R.id.signup_confirm_submit) != null);
        type(R.id.signup_confirmation_input, "000000");
        leaveWhileRequestRuns(R.id.signup_confirm_submit);      // a wrong code: confirmation fails
    }

    /**
     * Fills a valid sign-up form for the email without submitting it; the name is always Gil and
     * the privacy box gets ticked.
     */
    private void fillSignUp(String email) {
        click(R.id.parse_signup_button);
        type(R.id.signup_email_input, email);
        type(R.id.signup_name_input, "Gil");
        type(R.id.signup_password_input, "Passw0rd1");
        type(R.id.signup_confirm_password_input, "Passw0rd1");
        click(R.id.checkBox_privacy);
    }

    @Test
    public void unconfirmedUserIsSentToTheCodeThatCanBeSentAgain() {
        click(R.id.parse_signup_button);
        type(R.id.signup_email_input, "eva@mail.test");
        type(R.id.signup_name_input, "Eva");
        type(R.id.signup_password_input, "Passw0rd1");
        type(R.id.signup_confirm_password_input, "Passw0rd1");
        click(R.id.checkBox_privacy);
        click(R.id.create_account);
        await(() -> activity.findViewById(R.id.signup_confirm_submit) != null);

        // A new login screen, as after reopening the app, while the account just signed up is
        // still unconfirmed.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Signing in with the unconfirmed account starts no activity and shows the confirmation
        // form instead.
        assertEquals(null, signIn("eva@mail.test", "Passw0rd1"));
        assertNotNull(activity.findViewById(R.id.signup_confirm_submit));

        // Asks for a new code; the toast names the address in masked form and the delivery medium.
        click(R.id.resend_confirm_req);
        await(() -> activity.getString(R.string.confirmation_sent, "e***@mail.test", "EMAIL").equals(toast()));
    }

    @Test
    public void forgotPasswordSetsANewOneThatSignsIn() {
        CognitoStub.addConfirmedUser("finn@mail.test", "Passw0rd1", "finn@mail.test", "Finn");
        click(R.id.parse_login_help);
        type(R.id.login_help_email_input, "finn@mail.test");
        click(R.id.login_help_submit);
        // The first submit only requests the reset code; the new-password field appears once that
        // request answers.
        await(() -> activity.findViewById(R.id.login_help_pass_input).isShown());

        // The second submit, carrying the code CognitoStub issued and a new password, completes
        // the reset.
        type(R.id.login_help_confirmation_input, CognitoStub.passwordResetCode("finn@mail.test"));
        type(R.id.login_help_pass_input, "N3wpassword");
        click(R.id.login_help_submit);
        await(() -> activity.getString(R.string.password_change_success).equals(toast()));
        await(() -> activity.findViewById(R.id.parse_login_button) != null);

        assertEquals(SplashScreenActivity.class.getName(), signIn("finn@mail.test", "N3wpassword").getComponent().getClassName());
    }

    @Test
    public void privacyLinkOpensTheBrowser() {
        click(R.id.parse_signup_button);
        android.widget.TextView link = activity.findViewById(R.id.privacy_link);
        ((android.text.Spanned) link.getText()).getSpans(0, link.length(), android.text.style.ClickableSpan.class)[0].onClick(link);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Checks only that an address is given, not which one.
        assertNotNull(browser.getData());
    }
}
