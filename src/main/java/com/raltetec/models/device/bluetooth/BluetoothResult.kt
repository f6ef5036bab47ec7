package com.raltetec.models.device.bluetooth

import java.util.UUID

/**
 * Holds the [uuid], [value] and [status] reported for a Bluetooth operation
 */
data class BluetoothResult(
    val uuid: UUID,
    val value: ByteArray?,
    val status: Int
)
