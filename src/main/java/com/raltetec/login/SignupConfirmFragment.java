/*
 * Confirms a newly signed-up user with the code sent to them, using the user pool from
 * CognitoProvider. The user name travels in the fragment arguments from newInstance to
 * onCreateView, where it also fills the instructions. Submitting a non-empty code calls
 * confirmSignUpInBackground with confHandler, and the resend link calls
 * resendConfirmationCodeInBackground with resendConfCodeHandler. On confirmation the handler drops
 * a stored pending-user entry and tells the host activity, which must implement OnLoadingListener
 * and OnSignupConfirmationListener.
 */
package com.raltetec.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.raltetec.R;
import com.raltetec.util.CognitoProvider;

public class SignupConfirmFragment extends LoginFragmentBase implements View.OnClickListener {

    private static final String LOG_TAG = "SignupConfirmFragment";
    private OnSignupConfirmationListener onSignupConfirmationListener;

    private TextView instructionsTextView;
    private Button submitButton;
    private EditText confCode;
    private TextView resendButton;
    /**
     * Read from the arguments in onCreateView; both the confirm and resend calls look up the pool
     * user by this value.
     */
    private String userName;

    public static SignupConfirmFragment newInstance(Bundle loginFragmentBaseArguments, String userName) {
        SignupConfirmFragment fragment = new SignupConfirmFragment();

        // Builds a new Bundle from the base arguments before adding the user name, so the caller's
        // Bundle does not gain the extra key.
        Bundle bundle = new Bundle(loginFragmentBaseArguments);
        bundle.putString(SignupFragment.USERNAME, userName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before any view is built because the instructions text and both click paths need
        // it.
        userName = getArguments().getString(SignupFragment.USERNAME);
        View v = inflater.inflate(R.layout.signup_confirm_fragment, container, false);

        instructionsTextView = v.findViewById(R.id.signup_confirm_instructions);
        instructionsTextView.setText(getString(R.string.request_for_confirmation) + " " + userName);

        submitButton = v.findViewById(R.id.signup_confirm_submit);
        submitButton.setOnClickListener(this);

        confCode = v.findViewById(R.id.signup_confirmation_input);

        resendButton = v.findViewById(R.id.resend_confirm_req);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendConfirmationCode();
            }
        });
        return v;
    }

    private void resendConfirmationCode() {
        // Needs no input from the form: the request uses only the stored user name and reports
        // through resendConfCodeHandler.
        loadingStart();

        CognitoUser user = CognitoProvider.getPool().getUser(userName);
        user.resendConfirmationCodeInBackground(resendConfCodeHandler);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity lacking either interface makes attach fail with IllegalArgumentException,
        // checked in this order.
        if (!(activity instanceof OnLoadingListener)) {
            throw new IllegalArgumentException("Activity must implemement OnLoadingListener");
        }
        onLoadingListener = (OnLoadingListener) activity;

        if (!(activity instanceof OnSignupConfirmationListener)) {
            throw new IllegalArgumentException("Activity must implemement OnSignupConfirmationListener");
        }

        onSignupConfirmationListener = (OnSignupConfirmationListener) activity;
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public void onClick(View v) {
        String confirmation = confCode.getText().toString();

        // An empty code only shows a toast; any other text is sent as typed, without trimming.
        if (confirmation.length() == 0) showToast(R.string.no_conf_code);
        else {
            loadingStart();
            CognitoUser user = CognitoProvider.getPool().getUser(userName);
            // The true argument is the SDK's forced alias creation flag, and the outcome arrives
            // on confHandler.
            user.confirmSignUpInBackground(confirmation, true, confHandler);
        }
    }

    GenericHandler confHandler = new GenericHandler() {
        @Override
        public void onSuccess() {
            // Each callback in this fragment returns early when isActivityDestroyed() is true, so
            // no view, toast or listener is touched.
            if (isActivityDestroyed()) {
                return;
            }

            loadingFinish();
            showToast(getString(R.string.user_confirmed, userName));

            // Removes the pending-confirmation entry from the RaltetecApp preferences; apply() writes
            // asynchronously.
            getActivity().getSharedPreferences("RaltetecApp", Context.MODE_PRIVATE)
                    .edit()
                    .remove("confirmationWaitingUser")
                    .apply();

            // Called after the preference removal is queued, so the host learns of the
            // confirmation last.
            onSignupConfirmationListener.onSignupConfirmed();
        }

        @Override
        public void onFailure(Exception exception) {
            if (isActivityDestroyed()) {
                return;
            }

            loadingFinish();

            manageCognitoErrors(exception, getString(R.string.conf_failed));
        }
    };

    VerificationHandler resendConfCodeHandler = new VerificationHandler() {
        @Override
        public void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium) {
            if (isActivityDestroyed()) {
                return;
            }
            loadingFinish();
            // Moves focus to the code field so the resent code can be typed straight away, and the
            // toast names where and how it was delivered.
            confCode.requestFocus();

            showToast(getString(R.string.confirmation_sent, verificationCodeDeliveryMedium.getDestination(), verificationCodeDeliveryMedium.getDeliveryMedium()));
        }

        @Override
        public void onFailure(Exception exception) {
            if (isActivityDestroyed()) {
                return;
            }
            loadingFinish();

            manageCognitoErrors(exception, getString(R.string.confirmation_sent_failed));
        }
    };
}
