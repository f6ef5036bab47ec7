/*
 * Turns BluetoothGatt reads and writes into suspend calls that start the GATT operation, then wait
 * on a channel of BluetoothResult values for the one tagged with the characteristic's UUID.
 * Results for other UUIDs are taken from the channel and dropped. Other code must feed GATT
 * callback results into the channel; on timeout, reads throw BluetoothTimeoutException and writes
 * return false.
 */
package com.alvolia.extensions

import android.bluetooth.BluetoothGatt
import com.alvolia.model.provisioning.BluetoothResult
import com.alvolia.model.provisioning.BluetoothTimeoutException
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * The timeout, in milliseconds, bounds the whole receive loop, not each receive.
 */
suspend fun BluetoothGatt.waitForResult(channel: Channel<BluetoothResult>, uuid: UUID, timeout: Long): BluetoothResult =

    withTimeoutOrNull(timeout) {

        var response: BluetoothResult
        do {
            response = channel.receive()
        } while (response.uuid != uuid)
        response
    } ?: throw BluetoothTimeoutException()

/**
 * True only if the matching result reports GATT_SUCCESS.
 */
suspend fun waitForResponse(channel: Channel<BluetoothResult>, uuid: UUID, timeout: Long): Boolean =

    withTimeoutOrNull(timeout) {

        var response: BluetoothResult
        do {
            response = channel.receive()
        } while (response.uuid != uuid)
        response.status == BluetoothGatt.GATT_SUCCESS
    } ?: false

suspend fun BluetoothGatt.readCharacteristic(

    channel: Channel<BluetoothResult>,
    serviceUUID: UUID,
    characteristicUUID: UUID,
    timeout: Long
): BluetoothResult {

    readCharacteristic(getService(serviceUUID).getCharacteristic(characteristicUUID))
    return waitForResult(channel, characteristicUUID, timeout)
}

suspend fun BluetoothGatt.writeCharacteristic(

    channel: Channel<BluetoothResult>,
    serviceUUID: UUID,
    characteristicUUID: UUID,
    data: ByteArray,
    timeout: Long
): Boolean {

    val characteristic = getService(serviceUUID).getCharacteristic(characteristicUUID)
    // The data is set on the characteristic before writeCharacteristic sends it.
    characteristic.value = data
    writeCharacteristic(characteristic)
    return waitForResponse(channel, characteristicUUID, timeout)
}
