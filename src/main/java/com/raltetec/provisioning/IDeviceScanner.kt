/*
 * Common contract that lets callers start a scan, stop it and observe its results for any item
 * type.
 */
package com.raltetec.provisioning

import androidx.lifecycle.LiveData

interface IDeviceScanner<T> {
    fun startScan()
    fun stopScan()
    val scanResults: LiveData<List<T>>
}
