package com.raltetec;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.raltetec.util.CognitoProvider;

import dagger.hilt.android.HiltAndroidApp;

/**
 * The app. WorkManager starts from here on first use, with its default configuration.
 */
@HiltAndroidApp(Application.class)
public class RaltetecApplication extends Hilt_RaltetecApplication implements Configuration.Provider {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Work started without a screen (boot, WorkManager) signs in through the pool too.
        CognitoProvider.init(context);
    }

    public static Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
