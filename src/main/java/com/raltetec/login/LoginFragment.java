/*
 * Drives the sign-in screen. It reads the user name and password and authenticates them against a
 * Cognito user pool. On success it saves the remembered credentials, loads the user details and
 * requests a client certificate before telling the activity the login is done. Each step starts
 * the next from its callback: authenticationHandler calls getDetails, detailsHandler calls
 * createClientCertificate, and that callback ends with loadingFinish and loginSuccess. The
 * username and password fields are shared between the click handler and these callbacks. The
 * fragment also offers a manual download that needs storage permissions, requested through
 * EasyPermissions.
 */
package com.raltetec.login;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.internal.keyvaluestore.AWSKeyValueStore;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.raltetec.R;
import com.raltetec.service.ImmergasService;
import com.raltetec.util.CognitoProvider;
import com.raltetec.util.Constants;
import com.raltetec.utility.PermissionUtil;
import com.raltetec.utility.PreferenceHelper;

import java.util.List;

import dagger.hilt.android.AndroidEntryPoint;
import javax.inject.Inject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Fragment for the user login screen.
 */
@AndroidEntryPoint(LoginFragmentBase.class)
public class LoginFragment extends Hilt_LoginFragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Injected by Hilt and used only by openAppManual.
     */
    @Inject public ImmergasService immergasService;
    private static final String LOG_TAG = "LoginFragment";
    private SharedPreferences sPref;
    /**
     * Holds the remembered password under PREF_REMB_PASS, while sPref holds the remember flag and
     * the last e-mail.
     */
    private AWSKeyValueStore pswStore;

    private View parseLogin;

    private Button parseLoginButton;
    private TextView parseLoginHelpButton;

    private Button parseSignupButton;

    private EditText usernameField;
    private EditText passwordField;
    private CheckBox rememberMe;
    /**
     * Set by the login click and by getUserAuthentication, then read by the authentication
     * callbacks, which run after the click handler has returned.
     */
    private String username;
    private String password;

    private LoginFragmentListener loginFragmentListener;
    private OnSignupConfirmationListener onSignupConfirmationListener;
    private OnLoginSuccessListener onLoginSuccessListener;
    GetDetailsHandler detailsHandler = new GetDetailsHandler() {
        @Override
        public void onSuccess(CognitoUserDetails cognitoUserDetails) {
            if (isActivityDestroyed()) {
                return;
            }
            // If the attributes lack given_name, get returns null, and putString with null acts
            // like removing the key.
            getActivity().getSharedPreferences("Raltetec", Context.MODE_PRIVATE).edit().putString(PreferenceHelper.PREF_USERNAME, cognitoUserDetails.getAttributes().getAttributes().get("given_name")).commit();
            CognitoProvider.setUserDetails(cognitoUserDetails);

            createClientCertificate();
        }

        @Override
        public void onFailure(Exception exception) {
            if (isActivityDestroyed()) {
                return;
            }

            loadingFinish();
            // A failed details request still finishes the login, but it skips the certificate
            // step.
            loginSuccess();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sorts the results into onPermissionsGranted or onPermissionsDenied on
        // this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A permanent denial can no longer be asked for in the app, so the settings dialog is
        // shown instead. Otherwise the request is repeated.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            requestPermissions();
        }
    }

    public interface LoginFragmentListener {
        void onSignUpClicked(String username, String password);
        void onLoginHelpClicked();
        void onLoginSuccess();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The four interfaces are checked in turn and the first one missing throws, so the host
        // activity must implement all of them.
        if (!(context instanceof LoginFragmentListener)) {
            throw new IllegalArgumentException(
                    "Activity must implemement LoginFragmentListener");
        }
        loginFragmentListener = (LoginFragmentListener) context;

        if (!(context instanceof OnSignupConfirmationListener)) {
            throw new IllegalArgumentException(
                    "Activity must implement OnSignupConfirmationListener");
        }

        this.onSignupConfirmationListener = (OnSignupConfirmationListener)context;

        if (!(context instanceof OnLoginSuccessListener)) {
            throw new IllegalArgumentException(
                    "Activity must implemement OnLoginSuccessListener");
        }
        this.onLoginSuccessListener = (OnLoginSuccessListener)context;

        if (!(context instanceof OnLoadingListener)) {
            throw new IllegalArgumentException(
                    "Activity must implemement OnLoadingListener");
        }
        onLoadingListener = (OnLoadingListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_fragment, container, false);
        parseLogin = v.findViewById(R.id.parse_login);
        usernameField = v.findViewById(R.id.login_username_input);
        passwordField = v.findViewById(R.id.login_password_input);
        parseLoginHelpButton = v.findViewById(R.id.parse_login_help);
        parseLoginButton = v.findViewById(R.id.parse_login_button);
        parseSignupButton = v.findViewById(R.id.parse_signup_button);
        rememberMe = v.findViewById(R.id.parse_remember);
        sPref = getActivity().getSharedPreferences("Raltetec", Context.MODE_PRIVATE);
        // The remembered password is kept encrypted with a key from the phone's key store.
        pswStore = new AWSKeyValueStore(getActivity(), PreferenceHelper.PREF_REMB_STORE, true);

        View manualDownload = v.findViewById(R.id.manual_download_button);
        manualDownload.setOnClickListener(view -> {
            openAppManual();
        });

        // The checkbox state is written back at once. Unchecking also deletes the stored password
        // but keeps the saved e-mail.
        rememberMe.setChecked(sPref.getBoolean("remember_me", false));
        rememberMe.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                sPref.edit().putBoolean("remember_me", true).commit();
            } else {
                sPref.edit().putBoolean("remember_me", false).commit();
                pswStore.remove(PreferenceHelper.PREF_REMB_PASS);
            }
        });

        // Both fields are prefilled only while remember_me is set.
        if (sPref.getBoolean("remember_me", false)) {
            usernameField.setText(sPref.getString(PreferenceHelper.PREF_REMB_EMAIL, ""));
            passwordField.setText(pswStore.get(PreferenceHelper.PREF_REMB_PASS));
        }

        // Runs last so the click handlers can use the views found above.
        setUpParseLoginAndSignup();
        return v;
    }

    public static LoginFragment newInstance(Bundle configOptions) {
        LoginFragment loginFragment = new LoginFragment();
        // The merged activity options become the fragment arguments, so they survive recreation.
        loginFragment.setArguments(configOptions);
        return loginFragment;
    }

    private void openAppManual() {
        // Without storage permission the download does not start. Because onPermissionsGranted
        // does nothing, the user has to tap again once the permission is granted.
        if (PermissionUtil.INSTANCE.hasStoragePermissions(requireContext())) {
            immergasService.downloadManual(requireContext());
        } else {
            requestPermissions();
        }
    }

    private void setUpParseLoginAndSignup() {

        // When offline, the anonymous callback reruns this setup on retry. Until then no click
        // handlers are set and the form keeps the visibility the layout gives it.
        if (Constants.isConnected(getActivity(), new Constants.Callback() {
            @Override
            public void tryAgain() {
                setUpParseLoginAndSignup();
            }
        })) {
            parseLogin.setVisibility(View.VISIBLE);

            // Set up the submit button click handler
            parseLoginButton.setOnClickListener(view -> {
                // Lowercasing happens first, which is why the checks below compare ignoring case
                // and then restore the stored spelling.
                username = (usernameField.getText().toString().toLowerCase());
                password = passwordField.getText().toString();
                // A few accounts are registered with a mixed-case user name
                if ("UserOne@Mail.example".equalsIgnoreCase(username)) {
                    username = "UserOne@Mail.example";
                } else if ("ServiceTeam@Heating.example".equalsIgnoreCase(username)) {
                    username = "ServiceTeam@Heating.example";
                } else if ("UserThree@Mail.example".equalsIgnoreCase(username)) {
                    username = "UserThree@Mail.example";
                }
                // Validate the log in data
                if (username.length() == 0) {
                    showToast(R.string.com_parse_ui_no_username_toast);
                } else if (password.length() == 0) {
                    showToast(R.string.com_parse_ui_no_password_toast);
                } else {
                    // Set up a progress dialog
                    loadingStart(true);
                    // The user is recorded in CognitoProvider before the request.
                    // getSessionInBackground reports to authenticationHandler, which may first
                    // call getAuthenticationDetails to get the password.
                    CognitoProvider.setUser(username);
                    CognitoProvider.getPool().getUser(username).getSessionInBackground(authenticationHandler);
                }
            });

            // Set up the signup button click handler
            parseSignupButton.setOnClickListener(view -> {
                // These locals shadow the fields, so sign-up passes the current text without
                // changing the state that the login callbacks use.
                String username = usernameField.getText().toString().toLowerCase();
                String password = passwordField.getText().toString();
                loginFragmentListener.onSignUpClicked(username, password);
            });

            parseLoginHelpButton.setOnClickListener(view -> loginFragmentListener.onLoginHelpClicked());
        }
    }

    private void loginSuccess() {
        onLoginSuccessListener.onLoginSuccess();
    }

    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice newDevice) {
            if (isActivityDestroyed()) {
                return;
            }
            Log.e(LOG_TAG, "Auth Success");
            // A plain-text copy an earlier version stored is removed.
            sPref.edit().putString(PreferenceHelper.PREF_REMB_EMAIL, username).remove(PreferenceHelper.PREF_REMB_PASS).commit();
            // The password goes to the key store only while remember_me is set, while the e-mail
            // is saved either way.
            if (sPref.getBoolean("remember_me", false)) {
                pswStore.put(PreferenceHelper.PREF_REMB_PASS, password);
            }
            // The session is stored before getDetails, which fetches the details of
            // CognitoProvider's current user.
            CognitoProvider.setCurrSession(getActivity(), cognitoUserSession);
            getDetails();
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
            getUserAuthentication(authenticationContinuation, username);
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            // Only a toast is shown here. It is posted to the UI thread because this callback may
            // run off it.
            getActivity().runOnUiThread(() -> {
                showToast("get MFA Code");
            });
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {

        }

        @Override
        public void onFailure(Exception exception) {
            if (isActivityDestroyed()) {
                return;
            }
            loadingFinish();
            // An unconfirmed account goes to the confirmation screen, with the entered name used
            // as the e-mail. Any other error shows a message and selects the password for
            // retyping.
            if (exception instanceof UserNotConfirmedException) {
                onSignupConfirmationListener.onSignupConfirmationWithEmail(username);
            } else {
                manageCognitoErrors(exception, getString(R.string.com_parse_ui_parse_login_invalid_credentials_toast));
                passwordField.selectAll();
                passwordField.requestFocus();
            }
        }
    };

    /**
     * Called when the SDK asks for credentials; a non-null username from the SDK replaces the
     * stored one.
     */
    private void getUserAuthentication(AuthenticationContinuation continuation, String username) {
        if (username != null) {
            this.username = username;
            CognitoProvider.setUser(username);
        }
        // When no password was kept from the click, the field is read again. If it is empty, the
        // method returns without continuing the task.
        if (this.password == null) {
            usernameField.setText(username);
            password = passwordField.getText().toString();
            if (password == null) {
                showToast(R.string.com_parse_ui_no_password_toast);
                return;
            }
            if (password.length() < 1) {
                showToast(R.string.com_parse_ui_no_password_toast);
                return;
            }
        }
        // The third argument, null, passes no validation data.
        AuthenticationDetails authenticationDetails = new AuthenticationDetails(this.username, password, null);
        continuation.setAuthenticationDetails(authenticationDetails);
        continuation.continueTask();
    }

    private void getDetails() {
        // Looks the user up by CognitoProvider's current user, which the login click and
        // getUserAuthentication set.
        CognitoProvider.getPool().getUser(CognitoProvider.getCurrUser()).getDetailsInBackground(detailsHandler);
    }

    private void createClientCertificate() {
        CognitoProvider.getClientCertificate(getActivity(), new CognitoProvider.Callback() {
            @Override
            public void success(Object o) {
                if (isActivityDestroyed()) {
                    return;
                }

                // The certificate callback is not assumed to run on the main thread, so the UI
                // work is posted with runOnUiThread.
                getActivity().runOnUiThread(() -> {
                    loadingFinish();
                    loginSuccess();
                });
            }

            @Override
            public void failure(String exceptionString) {
                if (isActivityDestroyed()) {
                    return;
                }

                // No retry at once: signing in again tries once more.
                getActivity().runOnUiThread(() -> {
                    showToast(R.string.communication_error);
                    loadingFinish();
                });

            }
        });
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Returns early when the permission is already held, so onPermissionsDenied cannot loop after
     * a grant. Otherwise both storage permissions are requested under one request code.
     */
    private void requestPermissions() {
        if (PermissionUtil.INSTANCE.hasStoragePermissions(requireContext())) {
            return;
        }

        EasyPermissions.requestPermissions(this, getString(R.string.file_permission_rationale), PermissionUtil.REQUEST_CODE_STORAGE_PERMISSION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

}
