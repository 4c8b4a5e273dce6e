/*
 * onStartCommand maps the start and stop actions to startDiscovery and stopDiscovery. A scan is
 * filtered by the Environmental Sensing service UUID. A timeout posted on the main looper ends
 * every scan after DISCOVERY_TIMEOUT_MS. All results go out through LocalBroadcastManager.
 */
package ch.galmevel.windooble.android.sensor;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import characteristics.CharacteristicGroup;

/**
 * Scans for sensors (devices that offer the Environmental Sensing service) on
 * {@link #EVENT_START_DISCOVERY} and broadcasts each one found once. A scan that finds nothing
 * within {@link #DISCOVERY_TIMEOUT_MS} ends with {@link #EVENT_DISCOVERY_STOPPED}.
 */
public class SensorDiscoveryService extends Service {

    public static final String EVENT_START_DISCOVERY = "local.SensorDiscoveryService.EVENT_START_DISCOVERY";
    public static final String EVENT_STOP_DISCOVERY = "local.SensorDiscoveryService.EVENT_STOP_DISCOVERY";
    public static final String EVENT_DEVICE_DISCOVERED = "local.SensorDiscoveryService.EVENT_DEVICE_DISCOVERED";
    public static final String EVENT_DISCOVERY_STOPPED = "local.SensorDiscoveryService.EVENT_DISCOVERY_STOPPED";
    public static final String EXTRA_DISCOVERED_DEVICE = "local.SensorDiscoveryService.EXTRA_DISCOVERED_DEVICE";
    static final long DISCOVERY_TIMEOUT_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Addresses seen in the current scan. It is cleared at each start, so a device found again in
     * a new scan is broadcast again.
     */
    private final Set<String> found = new HashSet<>();
    /**
     * Non-null only while a scan runs; stopDiscovery uses it to tell whether there is a scan to
     * stop.
     */
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Set.add returns false for a known address, so repeated advertisements give one
            // broadcast.
            if (found.add(result.getDevice().getAddress())) {
                broadcast(new Intent(EVENT_DEVICE_DISCOVERED).putExtra(EXTRA_DISCOVERED_DEVICE, result.getDevice()));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failure ends discovery at once and always reports the stop, even when devices were
            // found.
            stopDiscovery();
            broadcast(new Intent(EVENT_DISCOVERY_STOPPED));
        }
    };

    /**
     * The scan always ends here. With two devices found, for example, no stop event is sent.
     */
    private final Runnable timeout = () -> {
        stopDiscovery();
        if (found.isEmpty()) {
            broadcast(new Intent(EVENT_DISCOVERY_STOPPED));
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (EVENT_START_DISCOVERY.equals(action)) {
            startDiscovery();
        } else if (EVENT_STOP_DISCOVERY.equals(action)) {
            stopDiscovery();
        }
        // Not sticky: if the process is killed, the system does not restart the service to resume
        // a scan.
        return START_NOT_STICKY;
    }

    private void startDiscovery() {
        // A second start restarts the scan and its timeout rather than running two.
        stopDiscovery();
        found.clear();
        // The timeout is posted even when no scanner is available (Bluetooth off gives null). The
        // stop event then still comes after 10 seconds.
        handler.postDelayed(timeout, DISCOVERY_TIMEOUT_MS);
        scanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(CharacteristicGroup.ENVIRONMENTAL_SENSING.getUuid())).build();
            scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        }
    }

    private void stopDiscovery() {
        // Cancels a pending timeout, so an early stop sends no stop event.
        handler.removeCallbacks(timeout);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        stopDiscovery();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
