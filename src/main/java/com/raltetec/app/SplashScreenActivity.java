/*
 * Chooses the first screen. With no stored user, login opens; otherwise a background session check
 * either falls back to login or goes on to the device list. An empty list leads to the welcome
 * screen, and otherwise one shadow request goes out per device and the main screen opens once each
 * request has answered or failed. Every navigation goes through open, which also finishes the
 * splash.
 */
package com.raltetec.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.raltetec.R;
import com.raltetec.login.LoginActivity;
import com.raltetec.models.DeviceData;
import com.raltetec.util.CognitoProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Launcher: sets up the Cognito user pool, then opens the login screen when there is no valid
 * session, or loads the user's devices and their shadows and opens the main screen.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        CognitoProvider.init(getApplicationContext());

        CognitoUser user = CognitoProvider.getPool().getCurrentUser();
        if (user.getUserId() == null) {
            openLogin();
            return;
        }
        // Any callback other than onSuccess means the stored session can't be used without the
        // user's input, so each of them opens the login screen.
        user.getSessionInBackground(new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
                // The user and session are handed to CognitoProvider first; the device request is
                // made only after that.
                CognitoProvider.setUser(user.getUserId());
                CognitoProvider.setCurrSession(getApplicationContext(), userSession);
                loadDevices();
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
                openLogin();
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
                openLogin();
            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
                openLogin();
            }

            @Override
            public void onFailure(Exception exception) {
                openLogin();
            }
        });
    }

    private void loadDevices() {
        CognitoProvider.getDeviceData(new CognitoProvider.Callback() {
            @Override
            public void success(Object data) {
                @SuppressWarnings("unchecked")
                List<DeviceData> devices = (List<DeviceData>) data;
                // An account without devices goes to the welcome screen, and no shadows are
                // fetched.
                if (devices.isEmpty()) {
                    open(WelcomeActivity.class);
                    return;
                }
                // Counts the shadow replies still outstanding. Success and failure both decrement,
                // so a failed shadow does not block the start, and only the reply that brings the
                // count to zero opens the main screen: with 3 devices the counts go 2, 1, 0 and
                // the third reply opens it, once. AtomicInteger keeps the count right if replies
                // arrive on different threads.
                AtomicInteger pending = new AtomicInteger(devices.size());
                for (DeviceData device : devices) {
                    CognitoProvider.getShadow(device.getThingId(), new CognitoProvider.ShadowUpdateCallback() {
                        @Override
                        public void message(String message) {
                            if (pending.decrementAndGet() == 0) open(MainActivity.class);
                        }

                        @Override
                        public void failure(String error) {
                            if (pending.decrementAndGet() == 0) open(MainActivity.class);
                        }
                    });
                }
            }

            @Override
            public void failure(String error) {
                // A device list that can't be loaded is handled like an unusable session.
                openLogin();
            }
        });
    }

    private void openLogin() {
        open(LoginActivity.class);
    }

    /**
     * Posting to the UI thread lets callbacks call this from any thread; finish removes the splash
     * so Back does not return to it.
     */
    private void open(Class<?> activity) {
        runOnUiThread(() -> {
            startActivity(new Intent(this, activity));
            finish();
        });
    }
}
