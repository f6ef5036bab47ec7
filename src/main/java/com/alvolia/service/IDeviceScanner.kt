package com.alvolia.service

import androidx.lifecycle.LiveData

/**
 * Implementations publish devices found between startScan and stopScan through scanResults.
 */
interface IDeviceScanner<T> {

    val scanResults: LiveData<List<T>>

    val currentDevice: LiveData<T>

    /**
     * Scans all nearby devices which are visible.
     * This runs only once.
     *
     * @see [stopScan]
     */
    fun startScan()

    /**
     * Stops the scan started by [startScan].
     *
     * @see [startScan]
     */
    fun stopScan()
}
