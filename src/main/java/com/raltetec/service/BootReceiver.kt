/*
 * Rebuilds background work when a broadcast arrives. It first cancels all WorkManager jobs. It
 * enqueues the away-location and restart jobs again only if preferences show that the last device
 * is registered for away mode, an away location is set and the first-run flag is true. Otherwise
 * nothing stays scheduled.
 */
package com.raltetec.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.raltetec.utility.PreferenceHelper

import java.util.concurrent.TimeUnit

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // This cancel runs first, so no earlier job outlives the broadcast, whichever branch runs.
        WorkManager.getInstance(context).cancelAllWork()

        val preferenceHelper = PreferenceHelper(context)
        val lastDevice = preferenceHelper.get(PreferenceHelper.PREF_LAST_DEVICE_KEY, "")
        val deviceRegisteredForAway = preferenceHelper.isCurrentDeviceRegisteredForAway(lastDevice)
        val isAwayLocationSet = preferenceHelper.get(PreferenceHelper.PREF_AWAY, "").isNotEmpty()
        // The flag defaults to true, so a missing preference still allows scheduling.
        val isFirstRun = preferenceHelper.get(PreferenceHelper.AWAY_WELCOME_FIRST_RUN, true)

        if(deviceRegisteredForAway && isAwayLocationSet && isFirstRun) {
            val awayLocationRequest = OneTimeWorkRequestBuilder<AwayLocationWorker>()
                    .addTag(AwayLocationWorker.TAG)
                    .setInitialDelay(2, TimeUnit.MINUTES)
                    .build()

            // The first restart run waits one full TIME_DELAY interval.
            val restartRequest = PeriodicWorkRequestBuilder<RestartWorker>(RestartWorker.TIME_DELAY, TimeUnit.MINUTES)
                .setInitialDelay(RestartWorker.TIME_DELAY, TimeUnit.MINUTES)
                .addTag(RestartWorker.TAG)
                .build()

            val workManager = WorkManager.getInstance(context)
            // Unique names with REPLACE keep at most one job of each kind.
            workManager
                .enqueueUniqueWork(AwayLocationWorker.TAG, ExistingWorkPolicy.REPLACE, awayLocationRequest)
            workManager
                .enqueueUniquePeriodicWork(RestartWorker.TAG, ExistingPeriodicWorkPolicy.REPLACE, restartRequest)
        } else {
            WorkManager.getInstance(context).cancelAllWork()
            WorkManager.getInstance(context).cancelAllWorkByTag(AwayLocationWorker.TAG)
        }
    }
}
