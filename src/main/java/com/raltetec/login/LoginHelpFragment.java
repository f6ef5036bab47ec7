/*
 * Runs a two-step password reset against the user pool from CognitoProvider. The first submit
 * sends the entered email to forgotPasswordInBackground. When the SDK calls getResetCode, the
 * handler stores the continuation, sets emailSent and swaps the email field for password and code
 * fields. The next submit fills that continuation with the new password and code and calls
 * continueTask, and the same handler then reports onSuccess or onFailure. The host activity
 * receives the success and must implement OnLoadingListener and OnLoginHelpSuccessListener.
 */
package com.raltetec.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.raltetec.R;
import com.raltetec.util.CognitoProvider;
import com.raltetec.util.Constants;

/**
 * Extension of LoginFragmentBase that provides functionality to reset the password.
 *
 * Layout from login_help_fragment.xml.
 */
public class LoginHelpFragment extends LoginFragmentBase implements View.OnClickListener {

    private static final String LOG_TAG = "LoginHelpFragment";
    private EditText emailField;
    private TextView instructionsTextView;
    private EditText passField;
    private EditText codeField;
    /**
     * Set by getForgotPasswordCode when the SDK asks for the reset code, and only read once
     * emailSent is true.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation;

    //Listener the activity that shows this login help fragment.
    private OnLoginHelpSuccessListener onLoginHelpSuccessListener;
    private Button submitButton;
    /**
     * Chooses which step onClick performs: false sends the reset request, true submits the code
     * and new password. It is only ever set to true, inside getResetCode, so it never returns to
     * false within this instance.
     */
    private boolean emailSent = false;

    public static LoginHelpFragment newInstance(Bundle loginFragmentBaseArguments) {
        LoginHelpFragment fragment = new LoginHelpFragment();
        fragment.setArguments(loginFragmentBaseArguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_help_fragment, container, false);

        instructionsTextView = v.findViewById(R.id.login_help_instructions);
        emailField = v.findViewById(R.id.login_help_email_input);
        passField = v.findViewById(R.id.login_help_pass_input);
        codeField = v.findViewById(R.id.login_help_confirmation_input);
        submitButton = v.findViewById(R.id.login_help_submit);
        submitButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts are checked in turn, OnLoadingListener first, and an activity lacking either
        // interface makes attach fail with IllegalArgumentException.
        if (!(activity instanceof OnLoadingListener)) {
            throw new IllegalArgumentException("Activity must implemement OnLoadingListener");
        }
        onLoadingListener = (OnLoadingListener) activity;

        if (!(activity instanceof OnLoginHelpSuccessListener)) {
            throw new IllegalArgumentException("Activity must implemement OnLoginHelpSuccessListener");
        }
        onLoginHelpSuccessListener = (OnLoginHelpSuccessListener) activity;
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public void onClick(View v) {
        if(!emailSent) {
            String email = emailField.getText().toString().toLowerCase();
            // These accounts keep their mixed-case addresses instead of the lowercased input
            if ("CustomerOne@Mail.example".equalsIgnoreCase(email))
                email = "CustomerOne@Mail.example";
            else if ("CustomerTwo@Mail.example".equalsIgnoreCase(email))
                email = "CustomerTwo@Mail.example";
            else if ("CustomerThree@Mail.example".equalsIgnoreCase(email))
                email = "CustomerThree@Mail.example";

            // Checks run in order: empty input shows one toast, an address Constants.isEmailValid
            // rejects shows another, and only a passing address starts the request.
            if (email.length() == 0) {
                showToast(R.string.com_parse_ui_no_email_toast);
            } else if (!Constants.isEmailValid(email)) {
                showToast(getResources().getString(R.string.com_parse_ui_invalid_email_toast));
            } else {
                loadingStart();
                CognitoUser user = CognitoProvider.getPool().getUser(email);
                // The result arrives later on forgotPasswordHandler, through getResetCode or
                // onFailure.
                user.forgotPasswordInBackground(forgotPasswordHandler);
            }
        } else {
            String password = passField.getText().toString();
            String code = codeField.getText().toString();

            // The code is checked for emptiness first, then the password, then the
            // Constants.validPassword rule. The first failing check shows its toast and nothing is
            // sent.
            if (code.length() == 0) showToast(R.string.no_conf_code);
            else if (password.length() == 0) showToast(R.string.com_parse_ui_no_password_toast);
            else if (!Constants.validPassword(password)) showToast(getResources().getString(R.string.exception_invalid_pass));
            else {
                // Relies on the continuation stored by getForgotPasswordCode, which ran in the
                // same callback that made emailSent true.
                forgotPasswordContinuation.setPassword(password);
                forgotPasswordContinuation.setVerificationCode(code);
                forgotPasswordContinuation.continueTask();
            }
        }
    }

    /**
     * Shared by both steps: getResetCode answers the first request, onSuccess follows
     * continueTask, and onFailure can follow either. Each callback returns at once when
     * isActivityDestroyed() is true, leaving views and the listener untouched.
     */
    ForgotPasswordHandler forgotPasswordHandler = new ForgotPasswordHandler() {
        @Override
        public void onSuccess() {
            if (isActivityDestroyed()) {
                return;
            }
            loadingFinish();
            showToast(R.string.password_change_success);

            onLoginHelpSuccessListener.onLoginHelpSuccess();
        }

        @Override
        public void getResetCode(ForgotPasswordContinuation forgotPasswordContinuation) {
            if (isActivityDestroyed()) {
                return;
            }
            loadingFinish();
            // Set before the views change so the next click takes the code-and-password branch.
            emailSent = true;
            getForgotPasswordCode(forgotPasswordContinuation);
        }

        @Override
        public void onFailure(Exception exception) {
            if (isActivityDestroyed()) {
                return;
            }
            loadingFinish();
            manageCognitoErrors(exception, getString(R.string.forgot_pass_failed));
        }
    };

    private void getForgotPasswordCode(ForgotPasswordContinuation forgotPasswordContinuation) {
        this.forgotPasswordContinuation = forgotPasswordContinuation;

        emailField.setVisibility(View.GONE);
        passField.setVisibility(View.VISIBLE);
        codeField.setVisibility(View.VISIBLE);

        // The instructions are filled from the continuation's delivery details, giving the
        // destination and delivery medium of the sent code.
        CognitoUserCodeDeliveryDetails details = forgotPasswordContinuation.getParameters();
        instructionsTextView.setText(getString(R.string.password_reset_instruction, details.getDestination(), details.getDeliveryMedium()));
    }

    /**
     * Required interface for hosting activities.
     */
    public interface OnLoginHelpSuccessListener {
        void onLoginHelpSuccess();
    }
}
