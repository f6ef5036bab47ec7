/*
 * A one-shot WorkManager job that re-enqueues the away-location worker and then posts a
 * low-importance notice of the restart. doWork first cancels work tagged with the away worker's
 * tag. It then enqueues a fresh AwayLocationWorker as unique work under that same name with
 * REPLACE, delayed by TOLERANCE minutes.
 */
package com.raltetec.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.raltetec.R
import java.util.concurrent.TimeUnit
import timber.log.Timber

class RestartWorker(private val context: Context, params: WorkerParameters) :
    Worker(context, params) {
    /**
     * Restarts the away-location chain and tells the user so. The away worker's own gate cancels
     * all work, this one included, once the phone is no longer registered for away.
     */
    override fun doWork(): Result {
        startAwayLocationWorker()
        generateSimpleNotification("Away riavviato")
        return Result.success()
    }

    private fun startAwayLocationWorker() {
        // cancelAllWorkByTag reaches only requests carrying this tag. The request built below adds
        // no tag and is tracked by unique work name instead.
        WorkManager.getInstance(context).cancelAllWorkByTag(AwayLocationWorker.TAG)
        // With TOLERANCE at 2, the new away worker first runs no sooner than two minutes after
        // this call.
        val awayLocationWorkRequest = OneTimeWorkRequest.Builder(AwayLocationWorker::class.java)
            .setInitialDelay(TOLERANCE.toLong(), TimeUnit.MINUTES)
            .build()
        // REPLACE cancels any pending or running work under this unique name before queuing the
        // new request, so at most one stays scheduled.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                AwayLocationWorker.TAG,
                ExistingWorkPolicy.REPLACE,
                awayLocationWorkRequest
            )
    }

    private fun generateSimpleNotification(message: String?) {
        Timber.d("generateSimpleNotification()")
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val appTitle = context.getString(R.string.app_name)
        // Notification channels exist only from API 26. Creating a channel whose ID already exists
        // does not add a second one, so each run may call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    appTitle,
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        val bigTextStyle =
            NotificationCompat.BigTextStyle().setBigContentTitle(appTitle)
        // DEFAULT_ALL asks for the default sound, vibration and lights. On a channel-based system,
        // the channel's importance governs how intrusive the notice is.
        val notification = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
            .setStyle(bigTextStyle)
            .setContentTitle(appTitle)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_away_active)
            .setDefaults(Notification.DEFAULT_ALL)
            .setOngoing(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        // The fixed ID of 2 makes each later restart replace the previous notice rather than stack
        // a new one.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val NOTIFICATION_ID = 2
        private const val NOTIFICATION_CHANNEL_ID = "smartech_restart_worker_channel"
        /**
         * JvmField exposes TAG as a plain static field to Java callers. The "RW" fallback applies
         * only if simpleName returns null.
         */
        @JvmField
        val TAG: String = RestartWorker::class.simpleName ?: "RW"
        const val TIME_DELAY: Long = 15
        /**
         * Minutes of initial delay set on the away-location request.
         */
        const val TOLERANCE = 2
    }
}
