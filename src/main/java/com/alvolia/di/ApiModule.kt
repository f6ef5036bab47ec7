/*
 * Provides, through Hilt's singleton component, one ImmergasService for the whole app, built on an
 * OkHttp client.
 */
package com.alvolia.di

import android.content.Context
import com.raltetec.service.ImmergasService
import com.alvolia.api.BuildVersionInterceptor
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
class ApiModule {

    @Singleton
    @Provides
    fun provideImmergasService(@ApplicationContext context: Context): ImmergasService {

        // Every call made through this client passes through BuildVersionInterceptor, and this one
        // client is the only one handed to the service.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(BuildVersionInterceptor(context))
            .build()

        return ImmergasService(okHttpClient)
    }
}
