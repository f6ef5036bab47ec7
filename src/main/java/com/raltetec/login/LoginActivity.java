/*
 * Hosts the sign-in flow in one fragment container, swapping the login, sign-up, help and
 * confirmation screens as each fragment reports back through the listener interfaces this activity
 * implements. Options from the activity's manifest metadata and intent extras are merged once in
 * onCreate and handed to every fragment it creates. A successful login opens the splash screen and
 * ends this activity. A progress dialog and a destroyed flag are shared across the callbacks.
 */
package com.raltetec.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.raltetec.R;
import com.raltetec.app.SplashScreenActivity;
import com.raltetec.util.Constants;

import dagger.hilt.android.AndroidEntryPoint;

@AndroidEntryPoint(AppCompatActivity.class)
public class LoginActivity extends Hilt_LoginActivity
        implements LoginFragment.LoginFragmentListener, LoginHelpFragment.OnLoginHelpSuccessListener, OnLoginSuccessListener,
        OnLoadingListener, OnSignupConfirmationListener, SignupFragment.OnSignUpSuccessListener {
    public static final String LOG_TAG = "LoginActivity";
    private final int fragmentContainer = R.id.content_login;
    private ProgressDialog progressDialog;
    private boolean destroyed = false;
    private Bundle configOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        configOptions = getMergedOptions();

        // Runs only on a fresh start. After recreation the fragment manager restores the previous
        // fragment, and a new LoginFragment would replace it.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = LoginFragment.newInstance(configOptions);
            transaction.replace(fragmentContainer, fragment);
            transaction.commit();
        }

        // The commit above is asynchronous, so the container from this layout exists by the time
        // the transaction runs.
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // isDestroyed reports this flag, so it turns true only once onDestroy has run.
        destroyed = true;
    }

    @Override
    public void onSignUpClicked(final String username, final String password) {
        // The lambda is passed to isConnected as its retry action and calls this method again with
        // the same credentials.
        if (Constants.isConnected(this, () -> onSignUpClicked(username, password))) {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            Fragment signupFragment = SignupFragment
                    .newInstance(configOptions, username, password);
            transaction.replace(fragmentContainer, signupFragment);
            transaction.commit();
        }
    }

    @Override
    public void onLoginHelpClicked() {
        if (Constants.isConnected(this, () -> onLoginHelpClicked())) {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            Fragment loginHelpFragment = LoginHelpFragment.newInstance(configOptions);
            transaction.replace(fragmentContainer, loginHelpFragment);
            // Pushed on the back stack so that onLoginHelpSuccess can pop back to the login
            // screen.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onLoginSuccess() {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        startActivity(intent);
        // finish removes the login activity, so Back from the splash screen does not return here.
        finish();
    }

    @Override
    public void onLoginHelpSuccess() {
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onSignUpSuccess() {
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onSignupConfirmationWithEmail(String email) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = SignupConfirmFragment.newInstance(configOptions, email);
        transaction.replace(fragmentContainer, fragment);
        transaction.commit();
    }

    @Override
    public void onSignupConfirmed() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = LoginFragment.newInstance(configOptions);
        transaction.replace(fragmentContainer, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onLoadingStart(boolean dialog) {
        // With dialog false, no spinner is shown. The spinner is indeterminate and cannot be
        // cancelled by the user, so it stays until onLoadingFinish or onDestroy dismisses it.
        if (dialog) {
            // Show a progress spinner
            progressDialog = ProgressDialog.show(this, null,
                    getString(R.string.loading_data),
                    true, false);
        }
    }

    @Override
    public void onLoadingFinish() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Manifest metaData is added first and intent extras second, so an extra with the same key
     * overrides the metadata value. A missing activity entry is logged, and only the extras are
     * used.
     */
    private Bundle getMergedOptions() {
        Bundle mergedOptions = new Bundle();

        ActivityInfo activityInfo = null;
        try {
            activityInfo = getPackageManager().getActivityInfo(
                    getComponentName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.w(LOG_TAG, exception.getMessage());
        }

        if (activityInfo != null && activityInfo.metaData != null) {
            mergedOptions.putAll(activityInfo.metaData);
        }
        if (getIntent().getExtras() != null) {
            mergedOptions.putAll(getIntent().getExtras());
        }

        return mergedOptions;
    }
}
