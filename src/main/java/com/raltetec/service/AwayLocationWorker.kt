/*
 * Checks on a repeating schedule how far the phone is from each of the account's devices and
 * writes an away in-range or out-of-range status into that device's shadow. The top-level suspend
 * functions turn callback APIs for location, shadows, devices and sign-in into single results
 * through suspendCoroutine. doWork first queues its own next run, then checks connectivity, login
 * and permissions, takes one GPS fix and parses the "UD1" shadow section of each device.
 * sendLocation turns the fix into a distance and a range verdict, and updateData uses the away
 * preferences kept in PreferenceHelper to decide whether to release this phone's slot or push a
 * shadow update. Every notification shares one id.
 */
package com.raltetec.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.raltetec.R
import com.raltetec.config.IIotMessageParser
import com.raltetec.config.IotMessageParser
import com.raltetec.models.DeviceData
import com.raltetec.models.RaltetecSchedule
import com.raltetec.models.RaltetecTemperature
import com.raltetec.util.CognitoProvider
import com.raltetec.utility.PermissionUtil
import com.raltetec.utility.PreferenceHelper
import com.alvolia.core.extensions.exhaustive
import com.alvolia.core.result.Result
import com.alvolia.core.utility.InternetUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.round
import timber.log.Timber

/**
 * Suspends until the GPS provider delivers one fix, then removes the listener and returns that
 * fix. If the provider is reported disabled, it returns null instead. Updates are requested with a
 * 10 ms minimum interval and a 10 m minimum distance and are delivered on the main looper.
 */
suspend fun getLocationOld(context: Context): Location? {
    return suspendCoroutine { cont ->
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                cont.resume(location);
                locationManager?.removeUpdates(this);
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {
                cont.resume(null)
                locationManager.removeUpdates(this)
            }
        }

        locationManager?.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            10,
            10f,
            locationListener,
            Looper.getMainLooper()
        )
    }
}
/**
 * Returns the shadow text on success and a Failure carrying null on error.
 */
suspend fun getFirstShadow(thingId: String): Result<String, Unit> {
    return suspendCoroutine { cont ->
        CognitoProvider.getShadow(thingId, object : CognitoProvider.ShadowUpdateCallback {
            override fun message(shadowString: String) {
                cont.resume(Result.Success(shadowString))
            }

            override fun failure(error: String?) {
                Timber.e("loadFirstShadow() - failure()")
                cont.resume(Result.Failure(null))
            }
        })
    }
}

/**
 * Returns the thingIds of the account's devices. A null or empty device list becomes a Failure
 * with a message. Devices whose thingId is null are dropped, so a list made only of such devices
 * gives Success with an empty list.
 */
suspend fun getDevices(): Result<List<String>, String> {
    return suspendCoroutine { cont ->

        CognitoProvider.getDeviceData(object : CognitoProvider.Callback {
            override fun success(result: Any?) {
                val devices =
                    if (result != null) result as List<DeviceData> else emptyList()

                if (devices.isNotEmpty()) {
                    cont.resume(Result.Success(devices.mapNotNull { it.thingId }))
                } else {
                    cont.resume(Result.Failure("There are no devices in this account"))
                }
            }

            override fun failure(error: String?) {
                Timber.e("getDeviceData() - failure()")
                cont.resume(Result.Failure("Error"))
            }
        })
    }
}

/**
 * Default empty credentials suit a cached session. If the SDK asks for credentials and either one
 * is empty, the task is not continued and the result is Failure.
 */
suspend fun authenticate(
    user: CognitoUser,
    email: String = "",
    password: String = "",
): Result<CognitoUserSession, String> {
    // Only the handler methods below resume the coroutine; once credentials are supplied,
    // continueTask later leads to onSuccess or onFailure.
    return suspendCoroutine { cont ->
        user.getSessionInBackground(object : AuthenticationHandler {
            override fun onSuccess(userSession: CognitoUserSession, newDevice: CognitoDevice?) {
                Timber.i("Auth success -> ${user.userId}")

                cont.resume(Result.Success(userSession))
            }

            override fun getAuthenticationDetails(
                authenticationContinuation: AuthenticationContinuation?,
                userId: String?
            ) {
                Timber.i("Provide credentials to login")

                if ((email.isEmpty() || password.isEmpty())) {
                    cont.resume(Result.Failure("No credentials"))
                    return
                }

                val authenticationDetails =
                    AuthenticationDetails(email, password, null)

                // Pass the user sign-in credentials to the continuation
                authenticationContinuation?.setAuthenticationDetails(authenticationDetails)

                // Allow the sign-in to continue
                authenticationContinuation?.continueTask()
            }

            // MFA requests and custom challenges are not answered: their continuation is dropped
            // and the call resolves to Failure, so accounts that need them cannot sign in through
            // this function.
            override fun getMFACode(multiFactorAuthenticationContinuation: MultiFactorAuthenticationContinuation?) {
                val error = "Not yet implemented"
                Timber.w("getMFACode - $error")
                cont.resume(Result.Failure(error))
            }

            override fun authenticationChallenge(continuation: ChallengeContinuation?) {
                val error = "Not yet implemented"
                Timber.w("authenticationChallenge - $error")
                cont.resume(Result.Failure(error))
            }

            override fun onFailure(exception: Exception?) {
                Timber.e(exception, "Auth failure")
                // When the exception or its message is null, the Failure carries an empty string.
                cont.resume(Result.Failure(exception?.message ?: ""))
            }
        })
    }
}

/**
 * One-shot worker that queues its own follow-up run each time it passes the registration check,
 * which makes it repeat every TIME_DELAY minutes.
 */
class AwayLocationWorker(private val context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    private val preferenceHelper = PreferenceHelper(context)
    private val permissionUtil = PermissionUtil
    private val internetUtil = InternetUtil(context)
    private val iotMessageParser = IotMessageParser()

    override suspend fun doWork(): ListenableWorker.Result {

        val currentDeviceKey = preferenceHelper.get(PreferenceHelper.PREF_LAST_DEVICE_KEY, "")
        val firstRun =
            preferenceHelper.get(PreferenceHelper.AWAY_WELCOME_FIRST_RUN, true)
        // The chain stops when the last used device is not registered for away or the first-run
        // flag is still set. Every WorkManager job of the app is cancelled and no next run is
        // queued.
        if (!preferenceHelper.isCurrentDeviceRegisteredForAway(currentDeviceKey) || firstRun) {
            WorkManager.getInstance(context).cancelAllWork()
            WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
            return ListenableWorker.Result.success()
        }
        // Counts the runs that pass the check above; the count is kept in preferences across runs.
        preferenceHelper.set(PreferenceHelper.WORKER_COUNT, preferenceHelper.get(PreferenceHelper.WORKER_COUNT, 0) + 1)
        // The next run is queued before any network or GPS work, under the unique name TAG with
        // REPLACE. Because of this order, each early return below still leaves a run scheduled
        // TIME_DELAY minutes later.
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
        val oneTimeWorkRequest = OneTimeWorkRequestBuilder<AwayLocationWorker>()
            .setInitialDelay(TIME_DELAY, TimeUnit.MINUTES)
            .build()

        val op: Operation = WorkManager.getInstance(context)
            .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, oneTimeWorkRequest)

        Timber.d("Worker status: %s", op.result.toString())
        val aws = Aws(context)
        var addresses: List<String> = emptyList()
        // Without connectivity the run ends as success after a warning, because the next run is
        // already queued.
        if (!internetUtil.isInternetAvailable()) {
            generateNotification("Errore", "Internet non dispoinbile", R.drawable.ic_warning)
            return ListenableWorker.Result.success()
        }
        // A failed login or initialize only posts a notification. addresses stays empty, so no
        // device is processed, but the permission check and the GPS fix below still run.
        val isLoginOk = aws.login()
        if (isLoginOk) {
            val result = aws.initialize()
            when (result) {
                is com.alvolia.core.result.Result.Success -> {
                    addresses = result.value
                }
                is com.alvolia.core.result.Result.Failure -> {
                    generateNotification("Errore", "Errore inizializzazione")
                }
            }.exhaustive
        } else {
            generateNotification("Errore", "Errore login")
        }
        if (!permissionUtil.hasLocationPermissions(context)) {
            generateNotification("GPS", "I permessi sono necessari", R.drawable.ic_warning)
            Timber.d("Worker status: %s", op.result.toString())
            return ListenableWorker.Result.success()
        }
        // May suspend until a fix arrives. If the result is null, each address still gets
        // loadFirstShadow, but no distance check runs.
        val currentLocation = getLocationOld(context)
        addresses.forEach { address ->
            if (address.isNotEmpty()) {
                aws.loadFirstShadow(address)
            }
            if (currentLocation != null) {
                try {
                    // Each device is read from the "UD1" section of its shadow. The schedule parse
                    // needs tempOff from the temperature parse, so the order of these two calls
                    // matters. Any exception from parsing or sending becomes a notification, and
                    // the loop moves on to the next address.
                    val shadow = CognitoProvider.getShadowString(address, "UD1")
                    val parsedTemperature =
                        iotMessageParser.parseTemperature(shadow, "UD1", address)
                    val parsedSchedule = iotMessageParser.parseSchedule(
                        shadow,
                        "UD1",
                        address,
                        parsedTemperature.tempOff
                    )
                    sendLocation(currentLocation, parsedTemperature, parsedSchedule, address)
                } catch (e: Exception) {
                    generateNotification("Errore caricamento dati", e.message.toString())
                }
            }
        }
        Timber.d("Worker status: %s", op.result.toString())
        return ListenableWorker.Result.success()
    }

    /**
     * Compares the phone's position with the coordinates stored in the device's temperature data
     * and passes the range verdict to updateData. Missing coordinates become 0,0. A missing away
     * preference makes the threshold 0 m, so any distance that rounds above 0 counts as out of
     * range.
     */
    private fun sendLocation(
        currentLocation: Location,
        parsedTemperature: RaltetecTemperature?,
        parsedSchedule: RaltetecSchedule,
        thingId: String
    ) {
        val destination = Location("")
        val latitude = (parsedTemperature?.latitude ?: 0f).toDouble()
        val longitude = (parsedTemperature?.longitude ?: 0f).toDouble()
        destination.latitude = latitude
        destination.longitude = longitude
        val distance =
            destination.distanceTo(currentLocation)
        val distanceInMeters =
            preferenceHelper.getCurrentAwayPreferences(thingId)?.distanceInMeters ?: 0f

        // Example: a distance of 1234.6 m rounds to 1235, which exceeds a 1000 m threshold, so the
        // device is out of range. The value passed on is round(123.46) / 100 = 1.23, in kilometres
        // with two decimals.
        val isDeviceOutOfRange = round(distance) > distanceInMeters

        updateData(
            thingId,
            parsedTemperature,
            parsedSchedule,
            isDeviceOutOfRange,
            round(distance / 1000 * 100) / 100
        )


        // Uses the shared notification id, so it replaces an "Away disabilitato" notice that
        // updateData may have just posted.
        generateSimpleNotification("Distanza: ${round(distance / 1000 * 100) / 100}km")
    }

    /**
     * Keeps the stored away preference in step with the device shadow. It pushes a shadow update
     * when this phone's range status changes or when away slots above 0 had to be cleared.
     * currentDeviceIndex must be a valid index into both activeAwayDevices and awayDevicesStatus.
     */
    private fun updateData(
        thingId: String,
        parsedTemperature: RaltetecTemperature?,
        parsedSchedule: RaltetecSchedule,
        isDeviceOutOfRange: Boolean,
        distance: Float
    ) {
        var isUpdateNeeded = false

        if (parsedTemperature == null) {
            Timber.w("updateData() -> RaltetecTemperature should not be null")
            return
        }
        val currentDevice = preferenceHelper.getCurrentAwayPreferences(thingId)
        if (currentDevice == null) {
            Timber.w("current device should not be null")
            return
        }
        // -1 marks a phone whose slot has been released, which the branch below does after
        // repeated misses.
        val currentDeviceIndex = currentDevice.deviceIndex
        if (currentDeviceIndex == -1) {
            Timber.w("updateData: currentDeviceIndex should not be $currentDeviceIndex")
            return
        }
        val isDeviceRegistered = preferenceHelper.isCurrentDeviceRegisteredForAway(thingId)
        // When the shadow no longer marks this phone's slot as active, a retry counter goes up
        // instead of the slot being released at once. Any run that finds the slot active, or the
        // phone not registered, sets the counter back to 0. Example: three runs in a row that see
        // the flag off give counts of 1, 2 and 3, and the third run releases the slot.
        if (isDeviceRegistered && !parsedTemperature.activeAwayDevices[currentDeviceIndex]) {
            //incrementa il contatore se non presente, per evitare di cancellare il device se non realemente assente
            preferenceHelper.addOrUpdateAwayPreferences(thingId, preferenceHelper.getCurrentAwayPreferences(thingId)?.apply {
                retryCounter += 1
            })

            // dispositivo rimosso
            if ((preferenceHelper.getCurrentAwayPreferences(thingId)?.retryCounter
                    ?: 0) >= 3
            ) {
                Timber.e("dispositivo eliminato")
                // Releasing the slot sets deviceIndex to -1 and clears the counter; the run then
                // returns without any shadow update.
                preferenceHelper.addOrUpdateAwayPreferences(thingId, preferenceHelper.getCurrentAwayPreferences(thingId)?.copy(deviceIndex = -1, retryCounter = 0))
                val geoConfig = parsedTemperature.activeAwayDevices.joinToString(" ") { state ->
                    val intState = if (state) 1 else 0
                    "[ $intState ]"
                }
                val geoAction = parsedTemperature.awayDevicesStatus.joinToString(" ") { status ->
                    val intStatus = if (status) 1 else 0
                    "[ $intStatus ]"
                }
                return
            }
        } else {
            preferenceHelper.addOrUpdateAwayPreferences(thingId, preferenceHelper.getCurrentAwayPreferences(thingId)?.copy(retryCounter = 0))
        }

        // avviso se l'away non è abilitato
        if (parsedTemperature.awayMode != 2) {
            generateSimpleNotification("Away disabilitato")
        }
        //reset away flag dei dispositivi successivi al primo
        for (i in 0..parsedTemperature.activeAwayDevices.size - 1) {
            if (i > 0 && parsedTemperature.activeAwayDevices[i]) {
                parsedTemperature.activeAwayDevices[i] = false
                parsedTemperature.awayDevicesStatus[i] = false
                isUpdateNeeded = true
            }
        }

        // stato cambiato, update cloud
        if (parsedTemperature.awayDevicesStatus[currentDeviceIndex] != isDeviceOutOfRange) {
            parsedTemperature.awayDevicesStatus[currentDeviceIndex] = isDeviceOutOfRange
            val currentObj = CognitoProvider.getShadowString(thingId, "UD1")
            val payload = iotMessageParser.getPayload(
                currentObj,
                "UD1",
                parsedSchedule,
                parsedTemperature,
                remove = false,
                complete = false,
                thingId = thingId,
                resetAwayStatus = IIotMessageParser.ResetAwayStatus.NONE
            )
            CognitoProvider.updateShadow(
                thingId,
                payload.replace("\n", ""),
                object : CognitoProvider.ShadowUpdateCallback {
                    override fun message(shadowString: String) {
                        SimpleDateFormat("HH:mm:ss", Locale.ITALIAN).format(Calendar.getInstance().time)
                        Timber.d("message() success")
                    }

                    override fun failure(error: String) {
                        Timber.d("message() failure")
                        SimpleDateFormat("HH:mm:ss", Locale.ITALIAN).format(Calendar.getInstance().time)
                    }
                },
            )
        } else {
            // aggiorno anche se non è cambiato nulla, per resettare eventuali dati precedentemente mal interpretati
            if (isUpdateNeeded) {
                val currentObj = CognitoProvider.getShadowString(thingId, "UD1")
                val payload = iotMessageParser.getPayload(
                    currentObj,
                    "UD1",
                    parsedSchedule,
                    parsedTemperature,
                    remove = false,
                    complete = false,
                    thingId = thingId,
                    resetAwayStatus = IIotMessageParser.ResetAwayStatus.NONE
                )
                CognitoProvider.updateShadow(
                    thingId,
                    payload.replace("\n", ""),
                    object : CognitoProvider.ShadowUpdateCallback {
                        override fun message(shadowString: String) {
                            SimpleDateFormat("HH:mm:ss", Locale.ITALIAN).format(Calendar.getInstance().time)
                            Timber.d("message() success")

                            // Sent from the update callback, so it can replace the distance notice
                            // posted later by sendLocation.
                            generateSimpleNotification("Dati aggiornati, Distanza: ${distance}m")
                        }

                        override fun failure(error: String) {
                            Timber.d("message() failure")
                            SimpleDateFormat("HH:mm:ss", Locale.ITALIAN).format(Calendar.getInstance().time)

                        }
                    },
                )
            }
        }
    }

    /**
     * Posts a notification on a low-importance channel. On Android O and later the channel is
     * registered on every call; registering an existing channel id does not create a duplicate.
     * The title is used both as the expanded and the collapsed title, and the body as the content
     * text. An optional PendingIntent makes the notification tappable.
     */
    private fun generateNotification(
        title: String,
        body: String, @DrawableRes icon: Int = R.drawable.ic_away_active,
        contentIntent: PendingIntent? = null, id: Int = NOTIFICATION_ID
    ) {
        Timber.d("generateNotification()")

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = NOTIFICATION_CHANNEL_ID
        val builder: NotificationCompat.Builder
        val name = context.getString(R.string.app_name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW)

            notificationManager.createNotificationChannel(channel)
        }

        val bigStyle = NotificationCompat.BigTextStyle()
        bigStyle.setBigContentTitle(title)

        builder =
            NotificationCompat.Builder(applicationContext, channelId)
                .setStyle(bigStyle).setContentTitle(title).setContentText(body)
                .setSmallIcon(icon)
                .setOngoing(false)
                .setAutoCancel(false)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        contentIntent?.let {
            builder.setContentIntent(it)
        }

        // Every caller here uses the default id, NOTIFICATION_ID, so each notification from this
        // worker replaces the previous one.
        notificationManager.notify(id, builder.build())

    }

    /**
     * Uses the same channel and id as generateNotification, but the title is always the app name
     * and the icon is fixed, so only the body changes.
     */
    private fun generateSimpleNotification(
        body: String,
    ) {
        Timber.d("generateSimpleNotification()")

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = NOTIFICATION_CHANNEL_ID
        val name = context.getString(R.string.app_name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }

        val bigStyle = NotificationCompat.BigTextStyle().setBigContentTitle(name)

        val notification =
            NotificationCompat.Builder(applicationContext, channelId)
                .setStyle(bigStyle)
                .setContentTitle(name)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_away_active)
                .setDefaults(Notification.DEFAULT_ALL)
                .setOngoing(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()

        notificationManager.notify(NOTIFICATION_ID, notification)

    }

    companion object {
        @JvmField
        val TAG: String = AwayLocationWorker::class.simpleName ?: "ALW"
        /**
         * Initial delay, in minutes, of each queued follow-up run.
         */
        const val TIME_DELAY: Long = 2
        private const val NOTIFICATION_ID_EXTRA = 99
        /**
         * The id shared by both notification helpers, so only the latest notification from this
         * worker stays visible.
         */
        private const val NOTIFICATION_ID = 1
        private const val NOTIFICATION_CHANNEL_ID = "smartech_away_location_worker_channel"
    }

}
