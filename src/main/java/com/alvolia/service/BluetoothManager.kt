package com.alvolia.service

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.raltetec.util.Constants
import com.alvolia.extensions.readCharacteristic
import com.alvolia.extensions.writeCharacteristic
import com.alvolia.model.provisioning.BluetoothResult

import java.util.UUID

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

import timber.log.Timber

/**
 * This class represents a manager which connects and keeps the connection to
 * a selected bluetooth device.
 *
 * @param context The current activity context.
 *
 * @constructor Creates an object for a Bluetooth manager with the specified context
 * by defining a BroadcastReceiver.
 */
class BluetoothManager(
    private val context: Context
) : BroadcastReceiver(), IDeviceScanner<BluetoothDevice> {

    /**
     * This is null on hardware without Bluetooth, hence the safe calls on it below.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
    /**
     * Each result is kept until it is read, so one that arrives before its caller waits is not
     * lost. One read or write should be in flight at a time.
     */
    private val channel = Channel<BluetoothResult>(Channel.UNLIMITED)
    private var bluetoothGatt: BluetoothGatt? = null
    private val intentFilter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply { addAction(BluetoothDevice.ACTION_ACL_CONNECTED) }
    private val scanResultsTemp = mutableListOf<BluetoothDevice>()
    private val _scanResults = MutableLiveData<List<BluetoothDevice>>()
    override val scanResults: LiveData<List<BluetoothDevice>> = _scanResults

    private val _currentDevice = MutableLiveData<BluetoothDevice>()
    override val currentDevice: LiveData<BluetoothDevice> = _currentDevice

    /**
     * Invoked from the GATT callback thread, not the main thread.
     */
    var mtuChanged: (() -> Unit)? = null

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return

                Timber.i("Device found: %s", device.name)

                // A device is added only once per address, and only if its name contains
                // "J_CONFIG"; unnamed devices are dropped.
                if (scanResultsTemp.find { it.address == device.address } == null &&
                    device.name != null && device.name.contains(Constants.BLUETOOTH_DEVICE_NAME)
                ) {
                    Timber.d("Found gateway device")
                    scanResultsTemp.add(device)
                    // The same mutable list is posted each time, so observers receive one growing
                    // list instance rather than snapshots.
                    _scanResults.postValue(scanResultsTemp)
                }
            }
            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return

                Timber.i("Connected to device \"%s\"", device.name)
                _currentDevice.postValue(device)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private val bluetoothGattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> Timber.d("connected")
                BluetoothProfile.STATE_DISCONNECTED -> Timber.d("disconnected")
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Reads and writes share one buffered channel, and trySend never suspends on the
            // callback thread.
            channel.trySend(
                BluetoothResult(
                    characteristic.uuid,
                    characteristic.value,
                    status
                )
            )
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            channel.trySend(
                BluetoothResult(
                    characteristic.uuid,
                    characteristic.value,
                    status
                )
            )
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            mtuChanged?.invoke()
        }
    }

    /**
     * Reads a request to GATT characteristic.
     *
     * If the gatt is not available, it skips the request and returns null.
     *
     * @param serviceUUID - Defines the Service universally unique identifier (UUID).
     * @param characteristicUUID - Defines the Characteristic universally unique identifier (UUID).
     *
     * @return [BluetoothResult]
     *
     */
    internal suspend fun readCharacteristic(serviceUUID: UUID, characteristicUUID: UUID): BluetoothResult? {
        // Returns null without sending anything when connect has not set a GATT handle.
        val gatt = bluetoothGatt ?: return null
        return gatt.readCharacteristic(
            channel = channel,
            serviceUUID = serviceUUID,
            characteristicUUID = characteristicUUID,
            timeout = Constants.BLUETOOTH_READ_TIMEOUT
        )
    }

    /**
     * Writes a [data] as request to GATT characteristic.
     *
     * If the gatt is not available, it skips the request and returns null.
     *
     * @param serviceUUID - Defines the Service universally unique identifier (UUID).
     * @param characteristicUUID - Defines the Characteristic universally unique identifier (UUID).
     * @param data - The bytes to write to the characteristic.
     *
     * @return [Boolean] type.
     */
    internal suspend fun writeCharacteristic(serviceUUID: UUID, characteristicUUID: UUID, data: ByteArray): Boolean? {
        val gatt = bluetoothGatt ?: return null
        return gatt.writeCharacteristic(
            channel = channel,
            serviceUUID = serviceUUID,
            characteristicUUID = characteristicUUID,
            data = data,
            timeout = Constants.BLUETOOTH_WRITE_TIMEOUT
        )
    }

    /**
     * Starts service discovery on [bluetoothGatt] and waits until
     * the services list is no longer empty.
     *
     * If the services list takes too long to fill, the wait times out
     * and `false` is returned.
     *
     * @return [Boolean] `false` on timeout or when no services are available.
     *
     */
    @SuppressLint("MissingPermission")
    internal suspend fun discoverServices(): Boolean {
        bluetoothGatt?.discoverServices()
        // Polls every 100 ms until services appear. Reaching the timeout yields false.
        return withTimeoutOrNull(Constants.BLUETOOTH_DEVICE_DISCOVER_TIMEOUT) {
            while(bluetoothGatt?.services?.size == 0) {
                delay(100)
            }
            (bluetoothGatt?.services?.size ?: 0) != 0
        } ?: false
    }

    /**
     * A connect request through Bluetooth Manager class tries to connect to selected
     * companion device.
     *
     * The abbreviation GATT is used for android.bluetooth.BluetoothGatt.
     *
     * @param bluetoothDevice - Stores the bluetoothDevice object described by [BluetoothDevice].
     * @param context - Defines the current [Context] of the activity.
     * @param autoConnect - Passed to connectGatt as its autoConnect flag.
     *
     * @return [Boolean] as a signal, that the connection was successful or not.
     *
     * @see [startScan]
     */
    @SuppressLint("MissingPermission")
    internal suspend fun connect(
        bluetoothDevice: BluetoothDevice,
        context: Context,
        autoConnect: Boolean = false
    ): Boolean = withTimeoutOrNull(Constants.BLUETOOTH_CONNECT_TIMEOUT) {
        // TRANSPORT_LE forces a BLE link on API 23 and above. Older versions use the default
        // transport.
        bluetoothGatt = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothDevice.connectGatt(context, autoConnect, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE)
        } else {
            bluetoothDevice.connectGatt(context, autoConnect, bluetoothGattCallback)
        }

        // Check connection state of BLE device
        while (bluetoothManager.getConnectionState(
                bluetoothDevice,
                BluetoothProfile.GATT
            ) != BluetoothProfile.STATE_CONNECTED
        ) {
            // On timeout the result is false, but bluetoothGatt keeps the handle from connectGatt.
            delay(100)
        }

        // Requests a high connection priority to use a shorter connection interval, once the link
        // is up to take it.
        bluetoothGatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)

        // The MTU is requested only after the link reports connected. Its result arrives later
        // through onMtuChanged, possibly before this function returns.
        bluetoothGatt?.requestMtu(120)
        return@withTimeoutOrNull true
    } ?: false

    /**
     * Disconnects the current conntected device.
     */
    @SuppressLint("MissingPermission")
    internal fun disconnect() {
        // The handle is closed as well, so its client registration is released.
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
    }

    /**
     * Scans all nearby bluetooth devices which are visible.
     * This runs only once.
     *
     * @see [stopScan]
     */
    @SuppressLint("MissingPermission")
    override fun startScan() {
        // The receiver is registered before discovery starts so early ACTION_FOUND broadcasts are
        // not missed.
        context.registerReceiver(this@BluetoothManager, intentFilter)
        bluetoothAdapter?.startDiscovery()
    }

    @SuppressLint("MissingPermission")
    override fun stopScan() {
        bluetoothAdapter?.cancelDiscovery()
        // unregisterReceiver throws if this receiver is not registered. Catching it lets stopScan
        // run twice or before startScan.
        try {
            context.unregisterReceiver(this@BluetoothManager)
        } catch(e: Exception) {
            Timber.e(e, "Receiver already unregistered")
        }
    }
}
