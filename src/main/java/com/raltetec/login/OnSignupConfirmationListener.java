package com.raltetec.login;

/**
 * Required interface for activities hosting the signup confirmation.
 */
public interface OnSignupConfirmationListener {
    void onSignupConfirmationWithEmail(String email);
    /**
     * Called only after Cognito accepts the code and the pending-confirmation entry is removed.
     */
    void onSignupConfirmed();
}
