/*
 * Registers Hilt providers for app-wide helpers and Android system services, each scoped
 * @Singleton so one instance lives for the application component. Requests for IPreferenceHelper
 * get a SharedPreferenceHelper and IIotMessageParser resolves to IotMessageParser, while
 * PreferenceHelper is bound as its own concrete type. No provider depends on another; those
 * needing a Context receive the application context.
 */
package com.alvolia.di

import android.content.Context
import android.location.LocationManager
import android.net.wifi.WifiManager
import com.raltetec.config.IIotMessageParser
import com.raltetec.config.IotMessageParser
import com.raltetec.utility.PreferenceHelper
import com.alvolia.core.utility.IPreferenceHelper
import com.alvolia.core.utility.InternetUtil
import com.alvolia.core.utility.PermissionUtil
import com.alvolia.core.utility.SharedPreferenceHelper
import com.alvolia.provisioning.ProvisioningStateMachine
import com.alvolia.service.BluetoothManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
class ApplicationModule {

    @Provides
    @Singleton
    fun provideInternetUtil(@ApplicationContext context: Context): InternetUtil {

        return InternetUtil(context)
    }

    @Provides
    @Singleton
    fun providePermissionUtil(@ApplicationContext context: Context): PermissionUtil {

        return PermissionUtil(context)
    }

    @Provides
    @Singleton
    fun providePreferenceHelper(@ApplicationContext context: Context): PreferenceHelper {

        return PreferenceHelper(context)
    }

    @Provides
    @Singleton
    fun provideIIotMessageParser(): IIotMessageParser {

        return IotMessageParser()
    }

    @Provides
    @Singleton
    fun provideProvisioningStateMachine(): ProvisioningStateMachine {

        // The state machine is built with no arguments, and as a singleton all of its injectors
        // share one instance and its state.
        return ProvisioningStateMachine()
    }

    @Provides
    @Singleton
    fun provideIPreferenceHelper(@ApplicationContext context: Context): IPreferenceHelper {

        return SharedPreferenceHelper(context)
    }

    @Provides
    @Singleton
    fun provideWifiManager(@ApplicationContext context: Context): WifiManager {

        // The lookup goes through applicationContext; if the service is unavailable, the non-null
        // cast throws instead of injecting null.
        return context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    @Provides
    @Singleton
    fun provideLocationManager(@ApplicationContext context: Context): LocationManager {

        return context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    @Provides
    @Singleton
    fun provideBluetoothManager(@ApplicationContext context: Context): BluetoothManager {

        // BluetoothManager here is the app's own class from com.alvolia.service, not the Android
        // system service of the same name.
        return BluetoothManager(context)
    }
}
