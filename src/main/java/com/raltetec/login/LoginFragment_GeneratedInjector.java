package com.raltetec.login;

/**
 * Dagger calls this to fill the injected fields of a LoginFragment.
 */
public interface LoginFragment_GeneratedInjector {
  void injectLoginFragment(LoginFragment loginFragment);
}
