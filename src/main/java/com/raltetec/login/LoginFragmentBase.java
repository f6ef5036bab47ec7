/*
 * Shared helpers for the login fragments: long toasts, forwarding of loading start and finish to
 * an OnLoadingListener when one is set, a check for an activity that is gone, and one mapping from
 * Cognito exceptions to user messages.
 */
package com.raltetec.login;

import android.util.Log;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.ExpiredCodeException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.TooManyRequestsException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.raltetec.R;

/**
 * Base of the login screens: toasts, the host's loading indicator and the messages for
 * Cognito's errors.
 */
public abstract class LoginFragmentBase extends Fragment {
    /**
     * While null, loadingStart and loadingFinish do nothing.
     */
    protected OnLoadingListener onLoadingListener;

    /**
     * Uses the runtime subclass's name, so each login screen logs under its own tag.
     */
    protected String getLogTag() {
        return getClass().getSimpleName();
    }

    protected void showToast(@StringRes int id) {
        Toast.makeText(getActivity(), id, Toast.LENGTH_LONG).show();
    }

    protected void showToast(CharSequence text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    protected void loadingStart() {
        // The spinner is shown by default.
        loadingStart(true);
    }

    protected void loadingStart(boolean showSpinner) {
        if (onLoadingListener != null) {
            onLoadingListener.onLoadingStart(showSpinner);
        }
    }

    protected void loadingFinish() {
        if (onLoadingListener != null) {
            onLoadingListener.onLoadingFinish();
        }
    }

    /**
     * Lets late callbacks check before they touch the UI: true when the fragment has no activity
     * or its activity is destroyed.
     */
    protected boolean isActivityDestroyed() {
        FragmentActivity activity = getActivity();
        return activity == null || activity.isDestroyed();
    }

    /**
     * Shows the message that fits a Cognito error, or the fallback message.
     */
    protected void manageCognitoErrors(Exception e, String fallbackMessage) {
        // Each error is logged with the fallback text, whichever message is then shown.
        Log.e(getLogTag(), fallbackMessage, e);
        // Unknown user and wrong password share one message, so the toast does not say which one
        // was wrong.
        if (e instanceof UserNotFoundException || e instanceof NotAuthorizedException) {
            showToast(R.string.com_parse_ui_parse_login_invalid_credentials_toast);
        } else if (e instanceof UsernameExistsException) {
            showToast(R.string.exception_username_exists);
        } else if (e instanceof InvalidPasswordException) {
            showToast(R.string.exception_invalid_pass);
        } else if (e instanceof CodeMismatchException) {
            showToast(R.string.exception_code_mismatch);
        } else if (e instanceof ExpiredCodeException) {
            showToast(R.string.exception_expired_code);
        } else if (e instanceof LimitExceededException || e instanceof TooManyRequestsException) {
            showToast(R.string.exception_limit_exceeded);
        } else if (e instanceof AmazonClientException && !(e instanceof com.amazonaws.AmazonServiceException)) {
            showToast(R.string.communication_error);
        } else {
            // Any other error shows the caller's message.
            showToast(fallbackMessage);
        }
    }
}
