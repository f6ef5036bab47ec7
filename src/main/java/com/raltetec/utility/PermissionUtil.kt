/*
 * Checks and requests the location and storage permissions the app needs, choosing the set by
 * Android version. hasLocationPermissions wants fine and coarse location below Android 10 and adds
 * background location from 10 on. The two requestLocationPermissions overloads, one for a Fragment
 * host and one for an Activity host, return early when that check passes. Otherwise they ask for
 * the next missing group under REQUEST_CODE_LOCATION_PERMISSION, so on Android 11 and later the
 * full grant takes two rounds.
 */
package com.raltetec.utility

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import com.raltetec.R
import pub.devrel.easypermissions.EasyPermissions

object PermissionUtil {

    /**
     * Sent with each location request so the host's permission result can be matched to it.
     */
    const val REQUEST_CODE_LOCATION_PERMISSION = 0

    const val REQUEST_CODE_STORAGE_PERMISSION = 1

    /**
     * True only when every listed permission is granted; below Android 10 background location is
     * not a separate permission, so only fine and coarse are checked.
     */
    fun hasLocationPermissions(context: Context) =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            EasyPermissions.hasPermissions(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        } else {
            EasyPermissions.hasPermissions(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        }

    /** From Android 10 (Q) storage is scoped: the app's own download folder needs no permission (33+ never grants it). */
    fun hasStoragePermissions(context: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || EasyPermissions.hasPermissions(
        context,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * From Android 11 (R) the system rejects a request that asks for background location together
     * with fine and coarse: those come first, and background location alone in a later request.
     */
    fun asksForegroundFirst(context: Context) = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !EasyPermissions.hasPermissions(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    fun <T : Fragment> requestLocationPermissions(
        context: Context,
        host: T
    ) {
        if (hasLocationPermissions(context)) return

        // Example: on Android 12 with nothing granted, asksForegroundFirst is true, so fine and
        // coarse are requested; once they are granted, the next call reaches the background-only
        // branch. Below Android 10 this branch always runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || asksForegroundFirst(context)) {
            EasyPermissions.requestPermissions(
                host,
                context.getString(R.string.permission_rationale),
                REQUEST_CODE_LOCATION_PERMISSION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            EasyPermissions.requestPermissions(
                host,
                context.getString(R.string.permission_rationale),
                REQUEST_CODE_LOCATION_PERMISSION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            EasyPermissions.requestPermissions(
                host,
                context.getString(R.string.permission_rationale),
                REQUEST_CODE_LOCATION_PERMISSION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        }
    }

    /**
     * Makes the same decision as the Fragment overload. The rationale can be overridden, but
     * because it comes before host, callers that keep the default must pass host by name.
     */
    fun <T : Activity> requestLocationPermissions(
        context: Context,
        rationale: String = context.getString(R.string.permission_rationale),
        host: T
    ) {
        if (hasLocationPermissions(context)) return

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || asksForegroundFirst(context)) {
            EasyPermissions.requestPermissions(
                host,
                rationale,
                REQUEST_CODE_LOCATION_PERMISSION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            EasyPermissions.requestPermissions(
                host,
                rationale,
                REQUEST_CODE_LOCATION_PERMISSION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            EasyPermissions.requestPermissions(
                host,
                rationale,
                REQUEST_CODE_LOCATION_PERMISSION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        }
    }
}
