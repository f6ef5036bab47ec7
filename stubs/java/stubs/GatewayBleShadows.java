// Stands in for: the Bluetooth LE radio between the phone and the gateway (GatewayDevice), on Robolectric's
// Bluetooth shadows. Discovery finds the gateway (unless GatewayDevice.bluetooth(false)); a GATT connection
// to it offers the device's service and connects; each read and write goes to GatewayDevice and is
// answered a moment later on another thread, as a device's answer comes back on the radio's thread
// (Robolectric's own shadows answer at once, inside the call). The answer takes 100 ms, a few connection
// intervals of a real link.
// Registered in src/test/resources/robolectric.properties (shadows=...).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GatewayBleShadows {
    private static final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gateway-radio");
        t.setDaemon(true);
        return t;
    });

    private GatewayBleShadows() { }

    private static void later(Runnable answer) {
        radio.schedule(answer, 100, TimeUnit.MILLISECONDS);
    }

    /** Discovery reports the gateway, named and ready to take a GATT connection. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            if (!GatewayDevice.bluetooth()) return started;
            Context context = RuntimeEnvironment.getApplication();
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(GatewayDevice.ADDRESS);
            shadowOf(device).setName(GatewayDevice.NAME);
            shadowOf(device).setGattConnectionInterceptor(gatt -> {
                shadowOf(gatt).addDiscoverableService(service());
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                later(() -> shadowOf(gatt).notifyConnection(GatewayDevice.ADDRESS));
            });
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            // Found half a second later, on the radio's thread (a looper's delay would wait for the test's clock)
            radio.schedule(() -> context.sendBroadcast(found), 500, TimeUnit.MILLISECONDS);
            return started;
        }

        private static BluetoothGattService service() {
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString(GatewayDevice.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int[] ids = {GatewayDevice.SSID, GatewayDevice.PASSWORD, GatewayDevice.GEOLOC, GatewayDevice.MODEL,
                    GatewayDevice.RECORDS, GatewayDevice.MAC, GatewayDevice.FIRMWARE, GatewayDevice.SAVE};
            for (int id : ids) service.addCharacteristic(characteristic(id));
            for (int id = GatewayDevice.NETWORKS; id <= GatewayDevice.NETWORKS_END; id++) {
                service.addCharacteristic(characteristic(id));
            }
            return service;
        }

        private static BluetoothGattCharacteristic characteristic(int id) {
            return new BluetoothGattCharacteristic(UUID.fromString(GatewayDevice.uuid(id)),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        }
    }

    /** The gateway's answers: reads, writes and the MTU exchange come back on the radio's thread. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            later(() -> {
                characteristic.setValue(GatewayDevice.bleRead(characteristic.getUuid().toString().toUpperCase()));
                readIncomingCharacteristic(characteristic);
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue().clone();
            later(() -> {
                GatewayDevice.bleWrite(characteristic.getUuid().toString().toUpperCase(), data);
                writeIncomingCharacteristic(characteristic);
            });
            return true;
        }

        @Implementation
        @Override
        protected boolean requestMtu(int mtu) {
            later(() -> super.requestMtu(mtu));
            return true;
        }
    }
}
