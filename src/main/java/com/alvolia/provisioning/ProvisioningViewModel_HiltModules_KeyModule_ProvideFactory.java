package com.alvolia.provisioning;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder delays creating the single shared instance until the first create(); class
    // initialization runs once.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if the module method returns null; here it always returns a constant.
    return Preconditions.checkNotNullFromProvides(ProvisioningViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProvisioningViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
