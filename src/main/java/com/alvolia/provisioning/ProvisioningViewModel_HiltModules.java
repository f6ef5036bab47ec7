package com.alvolia.provisioning;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ProvisioningViewModel_HiltModules {
  private ProvisioningViewModel_HiltModules() {
  }

  /**
   * Adds this view model's key to the set of known view-model keys.
   */
  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must equal the StringKey in BindsModule; the two are matched by this exact string.
      return "com.alvolia.provisioning.ProvisioningViewModel";
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.alvolia.provisioning.ProvisioningViewModel")
    public abstract ViewModel binds(ProvisioningViewModel vm);
  }
}
