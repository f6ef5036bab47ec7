package com.alvolia.model.provisioning

/**
 * Thrown when a Bluetooth operation gets no result in time.
 */
class BluetoothTimeoutException : Exception()
