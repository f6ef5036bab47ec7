package com.raltetec.login;

/**
 * Hilt entry point that injects SignupFragment; generated code implements it.
 */
public interface SignupFragment_GeneratedInjector {
  void injectSignupFragment(SignupFragment signupFragment);
}
