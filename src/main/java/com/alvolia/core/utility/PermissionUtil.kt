/*
 * Reports whether the location and Bluetooth permissions are granted and whether each radio is
 * switched on, and asks for each permission group through EasyPermissions. Each group is checked
 * and requested as a whole, never one permission at a time.
 */
package com.alvolia.core.utility

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.os.Build
import androidx.core.location.LocationManagerCompat
import pub.devrel.easypermissions.EasyPermissions

/**
 * Location and Bluetooth permissions and switches, for the provisioning steps. The requests use
 * the request codes the provisioning screen answers to.
 */
class PermissionUtil(private val context: Context) {

    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * From Android 12 (API level S) Bluetooth scanning and connecting are runtime permissions;
     * older versions use the BLUETOOTH and BLUETOOTH_ADMIN pair.
     */
    private val bluetoothPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
    }

    /**
     * True only when every permission in the array is granted.
     */
    fun hasLocationPermission(): Boolean = EasyPermissions.hasPermissions(context, *locationPermissions)

    fun hasBluetoothPermission(): Boolean = EasyPermissions.hasPermissions(context, *bluetoothPermissions)

    fun isLocationEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    fun isBluetoothEnabled(): Boolean {
        // A missing Bluetooth service or adapter, as on a device without Bluetooth, counts as
        // switched off.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        return bluetoothManager?.adapter?.isEnabled == true
    }

    /**
     * The user's answer comes back to the activity under PERMISSION_LOCATION; the rationale is the
     * text EasyPermissions shows when it needs to explain the request.
     */
    fun requestLocationPermission(activity: Activity, rationale: String) =
        EasyPermissions.requestPermissions(activity, rationale, PERMISSION_LOCATION, *locationPermissions)

    fun requestBluetoothPermission(activity: Activity, rationale: String) =
        EasyPermissions.requestPermissions(activity, rationale, PERMISSION_BLUETOOTH, *bluetoothPermissions)

    companion object {
        const val PERMISSION_LOCATION = 0
        const val PERMISSION_BLUETOOTH = 2
    }
}
