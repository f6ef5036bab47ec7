package com.alvolia.model.provisioning

import java.util.UUID

/**
 * Holds the [uuid], [data] and [status] reported for a Bluetooth operation
 */
data class BluetoothResult(
    val uuid: UUID,
    val data: ByteArray?,
    val status: Int
)
