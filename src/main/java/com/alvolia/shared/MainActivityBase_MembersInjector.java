package com.alvolia.shared;

import com.raltetec.config.IotMessageParser;
import com.alvolia.core.utility.IPreferenceHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets field-injected members on an already constructed MainActivityBase. The fields must not be
 * private, because they are assigned directly from this package.
 */
public final class MainActivityBase_MembersInjector implements MembersInjector<MainActivityBase> {
  private final Provider<IotMessageParser> iotMessageParserProvider;

  private final Provider<IPreferenceHelper> preferenceHelperProvider;

  public MainActivityBase_MembersInjector(Provider<IotMessageParser> iotMessageParserProvider,
      Provider<IPreferenceHelper> preferenceHelperProvider) {
    this.iotMessageParserProvider = iotMessageParserProvider;
    this.preferenceHelperProvider = preferenceHelperProvider;
  }

  public static MembersInjector<MainActivityBase> create(
      Provider<IotMessageParser> iotMessageParserProvider,
      Provider<IPreferenceHelper> preferenceHelperProvider) {
    return new MainActivityBase_MembersInjector(iotMessageParserProvider, preferenceHelperProvider);
  }

  @Override
  public void injectMembers(MainActivityBase instance) {
    // The fields stay null until injectMembers runs, so they cannot be used before injection. The
    // parser is resolved and set before the preference helper.
    injectIotMessageParser(instance, iotMessageParserProvider.get());
    injectPreferenceHelper(instance, preferenceHelperProvider.get());
  }

  /**
   * Takes a concrete IotMessageParser, not the IIotMessageParser interface, so that type must have
   * its own binding.
   */
  public static void injectIotMessageParser(MainActivityBase instance,
      IotMessageParser iotMessageParser) {
    instance.iotMessageParser = iotMessageParser;
  }

  public static void injectPreferenceHelper(MainActivityBase instance,
      IPreferenceHelper preferenceHelper) {
    instance.preferenceHelper = preferenceHelper;
  }
}
