/*
 * Single callback a host activity receives after a successful login.
 */
package com.raltetec.login;

public interface OnLoginSuccessListener {
    void onLoginSuccess();
}
