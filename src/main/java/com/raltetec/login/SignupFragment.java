/*
 * Sign-up screen: it reads an email, password, confirmation and optional name, checks them in a
 * fixed order and registers the user with the Cognito user pool in the background. The host
 * activity must implement the success, confirmation and loading listeners, which onAttach binds
 * before any callback runs. Sign-up results come back through signUpHandler, which either reports
 * success or hands the lowercased email to the confirmation flow. A stored
 * "confirmationWaitingUser" preference reopens a dialog on every view creation until the user
 * picks OK or Cancel.
 */
package com.raltetec.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult;
import com.raltetec.R;
import com.raltetec.util.CognitoProvider;
import com.raltetec.util.Constants;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dagger.hilt.android.AndroidEntryPoint;

@AndroidEntryPoint(LoginFragmentBase.class)
public class SignupFragment extends Hilt_SignupFragment
    implements View.OnClickListener {

    /**
     * Argument keys written by newInstance and read back in onCreateView to prefill the email and
     * password fields.
     */
    public static final String USERNAME = "com.parse.ui.SignupFragment.USERNAME";
    public static final String PASSWORD = "com.parse.ui.SignupFragment.PASSWORD";
    private static final String TAG = "SignupFragment";
    /**
     * Hook for signup success
     */
    public interface OnSignUpSuccessListener {
        /**
         * Called only when the sign-up result reports the user as already confirmed.
         */
        void onSignUpSuccess();
    }
    private static final String USER_OBJECT_NAME_FIELD = "name";
    /**
     * Checked before Constants.validPassword, which also requires at least 8 characters, so both
     * failures show the same message.
     */
    private static final int DEFAULT_MIN_PASSWORD_LENGTH = 8;

    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText nameField;
    private Button createAccountButton;
    private CheckBox privacyCheckBox;
    private TextView privacyLink;
    private TextView privacyDescriptionText;

    private OnSignUpSuccessListener onSignUpSuccessListener;
    private OnSignupConfirmationListener onSignupConfirmationListener;

    /**
     * Lowercased email from the last onClick; signUpHandler reads it later because the callback
     * does not receive the entered address.
     */
    private String username;

    /**
     * Holds the "confirmationWaitingUser" key that onCreateView reads and the dialog's Cancel
     * button removes.
     */
    private SharedPreferences prefs;
    /**
     * Kept so both dialog buttons and onDestroyView can dismiss the same dialog.
     */
    private AlertDialog userDialog;

    /**
     * The arguments are put on a new Bundle built from configOptions, so the caller's bundle does
     * not get the two extra keys.
     */
    public static SignupFragment newInstance(Bundle configOptions, String username, String password) {
        SignupFragment signupFragment = new SignupFragment();
        Bundle args = new Bundle(configOptions);
        args.putString(USERNAME, username);
        args.putString(PASSWORD, password);
        signupFragment.setArguments(args);
        return signupFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences("RaltetecApp",
            Context.MODE_PRIVATE);
        Bundle args = getArguments();
        // This local shadows the username field and only prefills the email box; the field is set
        // in onClick.
        String username = args.getString(SignupFragment.USERNAME);
        String password = args.getString(SignupFragment.PASSWORD);

        View v = inflater.inflate(R.layout.signup_fragment,
            parent, false);
        passwordField = v.findViewById(R.id.signup_password_input);
        confirmPasswordField = v.findViewById(R.id.signup_confirm_password_input);
        emailField = v.findViewById(R.id.signup_email_input);
        nameField = v.findViewById(R.id.signup_name_input);
        createAccountButton = v.findViewById(R.id.create_account);
        privacyCheckBox = v.findViewById(R.id.checkBox_privacy);
        privacyLink = v.findViewById(R.id.privacy_link);
        // The whole word becomes one clickable span, so tapping any of its letters opens the
        // privacy page in a browser.
        SpannableString clickableLink = new SpannableString("Privacy");
        clickableLink.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/app-privacy/#italiano"));
                startActivity(browserIntent);
            }
        }, 0, clickableLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyLink.setText(clickableLink);
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());

        privacyDescriptionText = v.findViewById(R.id.text_privacy_description);
        // The description's text comes from the layout; without LinkMovementMethod any links in it
        // would not respond to taps.
        privacyDescriptionText.setMovementMethod(LinkMovementMethod.getInstance());

        emailField.setText(username);
        passwordField.setText(password);

        createAccountButton.setOnClickListener(this);
        // Starts disabled and follows the checkbox; onClick also re-checks the box.
        createAccountButton.setEnabled(false);
        privacyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> createAccountButton.setEnabled(isChecked));

        // While the key is set, the dialog reappears every time the view is created, including
        // after rotation.
        if (prefs.getString("confirmationWaitingUser", null) != null){
            showDialogMessage(getString(R.string.confirm_user_dialog_message, prefs.getString("confirmationWaitingUser", null)), prefs.getString("confirmationWaitingUser", null));
        }
        return v;
    }

    /**
     * Strips square brackets and makes each bracketed part clickable. Each match shifts later text
     * left by 2, so the start subtracts earlier brackets and the end also subtracts this match's
     * pair. For "Read [terms] and [policy]" the matches are 5..12 and 17..25, giving spans 5..10
     * and 15..21 in "Read terms and policy".
     */
    private void addClickableTextPart(TextView textView, String strPart) {
        ArrayList<int[]> spansIndexes = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\[(.+?)\\]").matcher(strPart);
        int startShift = 0;
        int endShift = 0;
        while (matcher.find()) {
            endShift += 2;
            spansIndexes.add(new int[]{matcher.start() - startShift, matcher.end() - endShift});
            startShift += 2;
        }
        // Every bracket is removed here, including any outside a matched pair.
        SpannableString spannable = new SpannableString(strPart.replaceAll("\\[|\\]", ""));
        for (int[] spanIndex : spansIndexes) {
            spannable.setSpan(getPrivacyClickableSpan(),
                spanIndex[0], spanIndex[1],
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A new span per range is needed, because setting the same span object again on a Spannable
     * moves it instead of adding a second range.
     */
    private ClickableSpan getPrivacyClickableSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/app-privacy/#italiano"));
                startActivity(browserIntent);
            }
        };
    }

    @Override
    public void onAttach(Context activity) {
        // Each missing interface throws at once, so a host must implement all three before the
        // fragment can attach.
        super.onAttach(activity);
        if (activity instanceof OnSignUpSuccessListener) {
            onSignUpSuccessListener = (OnSignUpSuccessListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement OnLoginSuccessListener");
        }
        if (activity instanceof OnSignupConfirmationListener) {
            onSignupConfirmationListener = (OnSignupConfirmationListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement OnSignupConfirmationListener");
        }
        if (activity instanceof OnLoadingListener) {
            onLoadingListener = (OnLoadingListener) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement OnLoadingListener");
        }
    }

    /**
     * Sign up the user based on the text fields in this fragment
     */
    public void onClick(View v) {
        // Lowercased so the sign-up username, the email attribute and the value later passed to
        // confirmation all match.
        username = emailField.getText().toString().toLowerCase();
        String password = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        // Stays null when the layout has no name field; then the empty-name check is skipped and
        // no given_name attribute is sent.
        String name = null;
        if (nameField != null) {
            name = nameField.getText().toString();
        }
        // Returns with no message; the disabled button normally prevents reaching here.
        if (!privacyCheckBox.isChecked()){
            return;
        }

        // Validate the sign up data
        if (username.length() == 0) {
            // Only the first failing check in this chain shows a toast, so the user fixes one
            // problem at a time.
            showToast(R.string.com_parse_ui_no_email_toast);
        } else if (!Constants.isEmailValid(username)){
            showToast(getResources().getString(R.string.com_parse_ui_invalid_email_toast));
        } else if (password.length() == 0) {
            showToast(R.string.com_parse_ui_no_password_toast);
        } else if (password.length() < DEFAULT_MIN_PASSWORD_LENGTH) {
            showToast(getResources().getString(R.string.exception_invalid_pass));
        } else if (!Constants.validPassword(password)) {
            showToast(getResources().getString(R.string.exception_invalid_pass));
        } else if (confirmPassword.length() == 0) {
            showToast(R.string.com_parse_ui_reenter_password_toast);
        } else if (!password.equals(confirmPassword)) {
            showToast(R.string.com_parse_ui_mismatch_confirm_password_toast);
            // Selects the mismatched confirmation so the next keystroke replaces it.
            confirmPasswordField.selectAll();
            confirmPasswordField.requestFocus();
        } else if (name != null && name.length() == 0) {
            showToast(R.string.com_parse_ui_no_name_toast);
        } else {

            // Populate the attributes for the user object
            CognitoUserAttributes userAttributes = new CognitoUserAttributes();
            userAttributes.addAttribute("email", username);
            if (name != null) {
                userAttributes.addAttribute("given_name", name);
            }
            // Started before the background call; every handler path ends it unless the activity
            // is already destroyed.
            loadingStart();
            // No validation data is passed; the result arrives on signUpHandler, not on this
            // thread's return.
            CognitoProvider.getPool().signUpInBackground(username, password, userAttributes, null, signUpHandler);
        }
    }

    SignUpHandler signUpHandler = new SignUpHandler() {
        @Override
        public void onSuccess(CognitoUser user, SignUpResult signUpResult) {
            // Stops before touching the listeners or the loading state once the host is gone.
            if (isActivityDestroyed()) {
                return;
            }
            loadingFinish();
            // An unconfirmed user goes to the confirmation screen with the username stored in
            // onClick.
            if(signUpResult.isUserConfirmed()){
                onSignUpSuccessListener.onSignUpSuccess();
            }else{
                onSignupConfirmationListener.onSignupConfirmationWithEmail(username);
            }
        }

        @Override
        public void onFailure(Exception exception) {
            if (isActivityDestroyed()) {
                return;
            }
            loadingFinish();
            // The given string is the fallback message for errors that manageCognitoErrors does
            // not map.
            manageCognitoErrors(exception, getString(R.string.com_parse_ui_signup_failed_unknown_toast));
        }
    };

    /**
     * The dialog goes with the view; onCreateView shows it again while the user still awaits
     * confirmation.
     */
    @Override
    public void onDestroyView() {
        // Dismissing here prevents the dialog from outliving its window; onCreateView shows it
        // again if still needed.
        if (userDialog != null) {
            userDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void showDialogMessage(String message, String username) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirmation_code);
        builder.setMessage(message)
            .setNeutralButton("OK", (dialog, id) -> {
                try {
                    // Exceptions from dismissing are ignored so the navigation or preference
                    // removal below still runs.
                    userDialog.dismiss();
                } catch (Exception ignored){}
                // OK keeps the preference, so the dialog shows again the next time the view is
                // created.
                onSignupConfirmationListener.onSignupConfirmationWithEmail(username);
            })
            .setNegativeButton(R.string.cancel, (dialog, id) -> {
                try {
                    userDialog.dismiss();
                } catch (Exception ignored){}
                // Removing the key is the only way shown here to stop the dialog from reappearing.
                prefs.edit().remove("confirmationWaitingUser").apply();
            });

        userDialog = builder.create();
        userDialog.show();
    }
}
