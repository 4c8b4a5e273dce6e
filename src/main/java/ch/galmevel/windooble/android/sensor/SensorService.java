/*
 * Drives one GATT connection through its steps. connect closes any previous connection and opens a
 * new one, and onConnectionStateChange starts service discovery. onServicesDiscovered turns on
 * local notification delivery and queues one descriptor write per characteristic found. Each
 * onDescriptorWrite sends the next write, and an empty queue marks the sensor active. Callbacks
 * are posted to the main looper and ignored unless they belong to the current gatt. Every failure
 * goes through fail(), which closes, records the code and broadcasts.
 */
package ch.galmevel.windooble.android.sensor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import characteristics.Characteristic;
import characteristics.CharacteristicExtras;
import characteristics.CharacteristicGroup;
import characteristics.MeasuredValue;
import common.SkywatchModel;

/**
 * The connection to one sensor over GATT: it discovers the services, subscribes to every known
 * characteristic that the sensor offers (one descriptor write at a time), keeps the latest value
 * of each and broadcasts each change and each change of its state. GATT callbacks are handled on
 * the main thread.
 */
public class SensorService extends BluetoothGattCallback {

    public static final String EVENT_SENSOR_STATE_CHANGED = "local.SensorService.EVENT_SENSOR_STATE_CHANGED";
    public static final String EVENT_CHANGED = "local.BluetoothCharacteristicManager.EVENT_CHANGED";
    public static final String EXTRA_ERROR_CODE = "local.SensorService.EXTRA_ERROR_CODE";

    /** Error codes: 0 the connection was lost, 1 no Environmental Sensing service, 2 none of its
     * known characteristics, 3 a notification could not be enabled, 5 Bluetooth is off. */
    private static final int NO_ERROR = -1;

    /**
     * Writing ENABLE_NOTIFICATION_VALUE to this descriptor is what turns on a characteristic's
     * notifications.
     */
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** What the sensor details screen shows. */
    public static class SensorInfo implements Serializable {
        public String name;
        public String address;
        public SkywatchModel model;
        public Integer batteryLevel;
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * EnumMap iterates in the enum's declaration order, whatever order the values arrive in.
     * connect clears it.
     */
    private final Map<Characteristic, MeasuredValue> values = new EnumMap<>(Characteristic.class);
    /**
     * Android GATT takes one outstanding write at a time, so descriptors wait here until the
     * previous write is confirmed.
     */
    private final Queue<BluetoothGattDescriptor> pendingWrites = new ArrayDeque<>();
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * True from connect until setup completes or fails. active becomes true only after every
     * descriptor write succeeded; both false with an error code set means failed.
     */
    private boolean initializing;
    private boolean active;
    private int errorCode = NO_ERROR;

    public SensorService(Context context) {
        this.context = context;
    }

    public void connect(BluetoothDevice device) {
        // Closing first makes the old connection's late callbacks fail the g != gatt check.
        close();
        this.device = device;
        values.clear();
        errorCode = NO_ERROR;
        active = false;
        initializing = true;
        // With Bluetooth off, no connection is tried and the state broadcast carries code 5.
        if (!((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
            fail(5);
            return;
        }
        // autoConnect is false, so this is a direct attempt now; callbacks arrive on this object.
        gatt = device.connectGatt(context, false, this);
        // This first broadcast carries NO_ERROR while initializing is true.
        broadcastState();
    }

    /** Ends the connection; an open or opening connection counts as lost. */
    public void disconnect() {
        // Checked before close() nulls gatt. Disconnecting with no connection sends no broadcast
        // and keeps the previous error code.
        boolean connected = gatt != null;
        close();
        if (connected) {
            fail(0);
        }
    }

    private void close() {
        pendingWrites.clear();
        if (gatt != null) {
            // gatt is nulled before disconnect and close, so any callback they cause counts as
            // belonging to an old connection.
            BluetoothGatt closing = gatt;
            gatt = null;
            closing.disconnect();
            closing.close();
        }
    }

    private void fail(int code) {
        // fail also closes, so it can be called from any step. The code stays until the next
        // connect.
        close();
        errorCode = code;
        initializing = false;
        active = false;
        broadcastState();
    }

    public boolean isInitializing() {
        return initializing;
    }

    public boolean isActive() {
        return active;
    }

    public boolean hasError() {
        return errorCode != NO_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public MeasuredValue getValue(Characteristic characteristic) {
        return values.get(characteristic);
    }

    /** The latest value of each characteristic that has one, in the characteristics' order. */
    public Collection<MeasuredValue> getValues() {
        // A view backed by the map, so it shows later values as they arrive.
        return values.values();
    }

    public Context getContext() {
        return context;
    }

    public String getAddress() {
        return device != null ? device.getAddress() : null;
    }

    public SkywatchModel getModel() {
        return device != null ? SkywatchModel.fromDeviceName(device.getName()) : null;
    }

    public SensorInfo getSensorInfo() {
        SensorInfo info = new SensorInfo();
        info.name = device.getName();
        info.address = device.getAddress();
        info.model = getModel();
        MeasuredValue battery = values.get(Characteristic.BATTERY_LEVEL);
        // null until a battery value has arrived.
        info.batteryLevel = battery != null ? (int) battery.getValue() : null;
        return info;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // Posted so that all state changes happen on the main thread; the check inside drops
        // callbacks from a closed connection.
        handler.post(() -> {
            if (g != gatt) {
                return;
            }
            // A connected state with an error status matches neither branch and changes nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // false means discovery could not start. It is reported with code 1, like a
                // missing service.
                if (!g.discoverServices()) {
                    fail(1);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                fail(0);
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        handler.post(() -> {
            if (g != gatt) {
                return;
            }
            // Without the Environmental Sensing service the sensor is refused, even if other known
            // groups are present.
            if (g.getService(CharacteristicGroup.ENVIRONMENTAL_SENSING.getUuid()) == null) {
                fail(1);
                return;
            }
            boolean environmental = false;
            // Known characteristics of any group are subscribed. At least one must belong to
            // Environmental Sensing, or setup fails with code 2.
            for (Characteristic characteristic : Characteristic.values()) {
                BluetoothGattService service = g.getService(characteristic.getGroup().getUuid());
                // A missing service or characteristic only skips that one, so the sensor need not
                // offer them all.
                BluetoothGattCharacteristic c = service != null ? service.getCharacteristic(characteristic.getUuid()) : null;
                if (c == null) {
                    continue;
                }
                BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIGURATION);
                // setCharacteristicNotification only turns on delivery on this side. The
                // descriptor write queued below is what makes the sensor send.
                if (descriptor == null || !g.setCharacteristicNotification(c, true)) {
                    fail(3);
                    return;
                }
                environmental |= characteristic.getGroup() == CharacteristicGroup.ENVIRONMENTAL_SENSING;
                pendingWrites.add(descriptor);
            }
            if (!environmental) {
                fail(2);
            } else {
                writeNextDescriptor();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void writeNextDescriptor() {
        BluetoothGattDescriptor descriptor = pendingWrites.poll();
        // An empty queue means every write was confirmed, so setup is complete and the active
        // state is broadcast.
        if (descriptor == null) {
            initializing = false;
            active = true;
            broadcastState();
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // false means the write was never sent, so no onDescriptorWrite will come to move the
            // queue on.
            if (!gatt.writeDescriptor(descriptor)) {
                fail(3);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        handler.post(() -> {
            if (g != gatt) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(3);
            } else {
                // The next write goes out only after the previous one is confirmed.
                writeNextDescriptor();
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        // Decoding and storing happen on the main looper, like every other state change.
        handler.post(() -> onNotification(g, c.getUuid(), value));
    }

    /** Before API 33 the value comes in the characteristic. */
    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        // The value is read here, before the post, so the posted work gets this notification's
        // bytes.
        onCharacteristicChanged(g, c, c.getValue());
    }

    private void onNotification(BluetoothGatt g, UUID uuid, byte[] bytes) {
        Characteristic characteristic = Characteristic.forUuid(uuid);
        // Unknown UUIDs and values that don't decode are dropped without a broadcast.
        MeasuredValue value = characteristic != null ? characteristic.decode(bytes) : null;
        if (g != gatt || value == null) {
            return;
        }
        // Only the latest value of each characteristic is kept.
        values.put(characteristic, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(EVENT_CHANGED)
                .putExtra(CharacteristicExtras.EXTRA_CHARACTERISTIC, characteristic)
                .putExtra(CharacteristicExtras.EXTRA_VALUE, value));
    }

    private void broadcastState() {
        // State broadcasts carry only the error code; receivers read initializing and active from
        // this object.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(EVENT_SENSOR_STATE_CHANGED)
                .putExtra(EXTRA_ERROR_CODE, errorCode));
    }
}
