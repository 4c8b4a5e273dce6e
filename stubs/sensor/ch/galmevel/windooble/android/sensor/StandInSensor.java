/*
 * Plays a weather sensor through Robolectric Bluetooth shadows. On connection, the interceptor
 * makes the services discoverable and posts the connection callback to the main looper, so it
 * arrives only once that looper runs. send encodes readings little-endian and notifies only a
 * connected, subscribed app.
 */
package ch.galmevel.windooble.android.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the Bluetooth LE weather sensor, a device, played through Robolectric's Bluetooth
 * shadows: it advertises the Environmental Sensing service, accepts the GATT connection, offers
 * the Environmental Sensing and Battery services with the characteristics given, and notifies
 * the readings given to it, encoded as the GATT specification encodes each characteristic.
 */
public class StandInSensor {

    /** Characteristics (assigned numbers); readings in the specification's units: °C, %, Pa, m/s, degrees. */
    public static final int TEMPERATURE = 0x2A6E, HUMIDITY = 0x2A6F, PRESSURE = 0x2A6D,
            WIND_SPEED = 0x2A70, WIND_DIRECTION = 0x2A71, UV_INDEX = 0x2A76, BATTERY_LEVEL = 0x2A19;
    public static final int[] ALL = {TEMPERATURE, HUMIDITY, PRESSURE, WIND_SPEED, WIND_DIRECTION, UV_INDEX, BATTERY_LEVEL};
    private static final int ESS = 0x181A, BATTERY_SERVICE = 0x180F, CLIENT_CONFIGURATION = 0x2902;

    public final BluetoothDevice device;
    private final Map<Integer, BluetoothGattCharacteristic> offered = new LinkedHashMap<>();
    private BluetoothGatt gatt;

    public StandInSensor(String name, String address, int... characteristics) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService ess = new BluetoothGattService(uuid(ESS), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService battery = new BluetoothGattService(uuid(BATTERY_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int id : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(uuid(CLIENT_CONFIGURATION),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            (id == BATTERY_LEVEL ? battery : ess).addCharacteristic(c);
            offered.put(id, c);
        }
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(ess);
            shadowOf(g).addDiscoverableService(battery);
            offered.values().forEach(shadowOf(g)::allowCharacteristicNotification);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(address));
        });
    }

    private static UUID uuid(int assignedNumber) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", assignedNumber));
    }

    /** Advertises (name and Environmental Sensing service) to the scans running now and later. */
    public void advertise() {
        byte[] name = device.getName().getBytes();
        byte[] record = new byte[6 + name.length];
        System.arraycopy(new byte[] {3, 0x03, (byte) ESS, (byte) (ESS >> 8), (byte) (name.length + 1), 0x09}, 0, record, 0, 6);
        System.arraycopy(name, 0, record, 6, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Notifies a reading, if the app subscribed to that characteristic. */
    public void send(int characteristic, double value) {
        // Pressure takes four bytes at 0.1 Pa, UV index and battery take one byte at 1, and the
        // rest take two bytes at 0.01. So 101325 Pa is sent as raw 1013250.
        int size = characteristic == PRESSURE ? 4 : characteristic == UV_INDEX || characteristic == BATTERY_LEVEL ? 1 : 2;
        double resolution = characteristic == PRESSURE ? 0.1 : size == 1 ? 1 : 0.01;
        long raw = Math.round(value / resolution);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (raw >> (8 * i));
        }
        BluetoothGattCharacteristic c = offered.get(characteristic);
        if (gatt != null && shadowOf(gatt).isConnected() && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                c.getDescriptor(uuid(CLIENT_CONFIGURATION)).getValue())) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, bytes);
        }
    }

    /** Drops the connection, as a sensor out of range does. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
