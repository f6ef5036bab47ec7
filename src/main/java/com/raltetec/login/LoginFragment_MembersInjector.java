package com.raltetec.login;

import com.raltetec.service.ImmergasService;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Assigns LoginFragment's service field directly, so that field must stay non-private.
 */
public final class LoginFragment_MembersInjector implements MembersInjector<LoginFragment> {
  private final Provider<ImmergasService> immergasServiceProvider;

  public LoginFragment_MembersInjector(Provider<ImmergasService> immergasServiceProvider) {
    this.immergasServiceProvider = immergasServiceProvider;
  }

  public static MembersInjector<LoginFragment> create(
      Provider<ImmergasService> immergasServiceProvider) {
    return new LoginFragment_MembersInjector(immergasServiceProvider);
  }

  @Override
  public void injectMembers(LoginFragment instance) {
    // The provider is asked on every injection, so the binding's scope decides whether fragments
    // share one service instance.
    injectImmergasService(instance, immergasServiceProvider.get());
  }

  public static void injectImmergasService(LoginFragment instance,
      ImmergasService immergasService) {
    instance.immergasService = immergasService;
  }
}
