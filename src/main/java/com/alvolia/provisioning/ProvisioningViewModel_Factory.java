package com.alvolia.provisioning;

import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.raltetec.config.IIotMessageParser;
import com.raltetec.service.ImmergasService;
import com.alvolia.core.utility.IPreferenceHelper;
import com.alvolia.core.utility.InternetUtil;
import com.alvolia.core.utility.PermissionUtil;
import com.alvolia.service.BluetoothManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new ProvisioningViewModel on every get() call from nine providers.
 */
public final class ProvisioningViewModel_Factory implements Factory<ProvisioningViewModel> {
  private final Provider<InternetUtil> internetUtilProvider;

  private final Provider<PermissionUtil> permissionUtilProvider;

  private final Provider<IPreferenceHelper> iPreferenceHelperProvider;

  private final Provider<LocationManager> locationManagerProvider;

  private final Provider<WifiManager> wifiManagerProvider;

  private final Provider<BluetoothManager> bluetoothManagerProvider;

  private final Provider<IIotMessageParser> iotMessageParserProvider;

  private final Provider<ProvisioningStateMachine> provisioningStateMachineProvider;

  private final Provider<ImmergasService> immergasServiceProvider;

  /**
   * Providers are kept unresolved, so no dependency is created until get() runs.
   */
  public ProvisioningViewModel_Factory(Provider<InternetUtil> internetUtilProvider,
      Provider<PermissionUtil> permissionUtilProvider,
      Provider<IPreferenceHelper> iPreferenceHelperProvider,
      Provider<LocationManager> locationManagerProvider,
      Provider<WifiManager> wifiManagerProvider,
      Provider<BluetoothManager> bluetoothManagerProvider,
      Provider<IIotMessageParser> iotMessageParserProvider,
      Provider<ProvisioningStateMachine> provisioningStateMachineProvider,
      Provider<ImmergasService> immergasServiceProvider) {
    this.internetUtilProvider = internetUtilProvider;
    this.permissionUtilProvider = permissionUtilProvider;
    this.iPreferenceHelperProvider = iPreferenceHelperProvider;
    this.locationManagerProvider = locationManagerProvider;
    this.wifiManagerProvider = wifiManagerProvider;
    this.bluetoothManagerProvider = bluetoothManagerProvider;
    this.iotMessageParserProvider = iotMessageParserProvider;
    this.provisioningStateMachineProvider = provisioningStateMachineProvider;
    this.immergasServiceProvider = immergasServiceProvider;
  }

  @Override
  public ProvisioningViewModel get() {
    // Each provider is queried once per call, in constructor order; whether it hands back a shared
    // or fresh object depends on that binding's scope.
    return newInstance(internetUtilProvider.get(), permissionUtilProvider.get(), iPreferenceHelperProvider.get(), locationManagerProvider.get(), wifiManagerProvider.get(), bluetoothManagerProvider.get(), iotMessageParserProvider.get(), provisioningStateMachineProvider.get(), immergasServiceProvider.get());
  }

  /**
   * Only wraps the providers; nothing is resolved here.
   */
  public static ProvisioningViewModel_Factory create(
      Provider<InternetUtil> internetUtilProvider,
      Provider<PermissionUtil> permissionUtilProvider,
      Provider<IPreferenceHelper> iPreferenceHelperProvider,
      Provider<LocationManager> locationManagerProvider,
      Provider<WifiManager> wifiManagerProvider,
      Provider<BluetoothManager> bluetoothManagerProvider,
      Provider<IIotMessageParser> iotMessageParserProvider,
      Provider<ProvisioningStateMachine> provisioningStateMachineProvider,
      Provider<ImmergasService> immergasServiceProvider) {
    return new ProvisioningViewModel_Factory(internetUtilProvider, permissionUtilProvider, iPreferenceHelperProvider, locationManagerProvider, wifiManagerProvider, bluetoothManagerProvider, iotMessageParserProvider, provisioningStateMachineProvider, immergasServiceProvider);
  }

  /**
   * The argument order must match the ProvisioningViewModel constructor. All nine types differ, so
   * a mismatch fails to compile rather than passing a value to the wrong parameter.
   */
  public static ProvisioningViewModel newInstance(InternetUtil internetUtil,
      PermissionUtil permissionUtil, IPreferenceHelper iPreferenceHelper,
      LocationManager locationManager, WifiManager wifiManager,
      BluetoothManager bluetoothManager, IIotMessageParser iotMessageParser,
      ProvisioningStateMachine provisioningStateMachine, ImmergasService immergasService) {
    return new ProvisioningViewModel(internetUtil, permissionUtil, iPreferenceHelper, locationManager, wifiManager, bluetoothManager, iotMessageParser, provisioningStateMachine, immergasService);
  }
}
