/*
 * Owns one SensorService, LocationService and TrackingSession per service instance; all are made
 * in onCreate and ended in onDestroy. Clients bind through LocalBinder and call the service
 * directly. startTracking begins location updates and the session. trackPoint then records a point
 * and reposts itself at the interval from the preferences until stopTracking removes it. Both
 * start and stop tell the Application's listeners.
 */
package ch.galmevel.windooble.android.measuring;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.sensor.SensorService;

import preferences.PreferenceStore;

/**
 * The bound service that owns the sensor connection, the location updates and the tracking
 * session. While tracking runs, it records a point at the interval set in the settings.
 */
public class MeasurementService extends Service {

    public static final String TRACKING_STARTED = "local.MeasurementService.TRACKING_STARTED";
    private static final String TAG = "MeasurementService";

    public class LocalBinder extends Binder {
        public MeasurementService getService() {
            return MeasurementService.this;
        }
    }

    /**
     * The same binder is returned for every bind, so all clients share one service object.
     */
    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SensorService sensorService;
    private LocationService locationService;
    private TrackingSession trackingSession;

    private final Runnable trackPoint = new Runnable() {
        @Override
        public void run() {
            recordPoint();
            // The interval is stored as text in seconds and is "10" when unset; "30", for example,
            // reposts after 30000 ms.
            String interval = PreferenceStore.get(MeasurementService.this)
                    .getString(getString(R.string.pref_tracking_interval), "10");
            handler.postDelayed(this, Long.parseLong(interval) * 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sensorService = new SensorService(this);
        locationService = new LocationService(this);
        trackingSession = new TrackingSession(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Tracking stops first, so no scheduled point runs after the sensor is disconnected.
        stopTracking();
        sensorService.disconnect();
        locationService.stop();
        super.onDestroy();
    }

    public void connectSensor(BluetoothDevice device) {
        sensorService.connect(device);
    }

    public void disconnectSensor() {
        sensorService.disconnect();
    }

    public SensorService getSensorService() {
        return sensorService;
    }

    public LocationService getLocationService() {
        return locationService;
    }

    public TrackingSession getTrackingSession() {
        return trackingSession;
    }

    public boolean isTracking() {
        return trackingSession.isRunning();
    }

    public void startTracking() {
        // A second start while running does nothing, so trackPoint is never posted twice.
        if (isTracking()) {
            return;
        }
        locationService.start();
        trackingSession.start();
        // Posted rather than called, so the first point is written after startTracking returns.
        handler.post(trackPoint);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TRACKING_STARTED));
        ((Application) getApplication()).notifyMeasurementServiceChanged();
    }

    public void stopTracking() {
        if (!isTracking()) {
            return;
        }
        // Removed before the session stops, so no pending point runs afterwards.
        handler.removeCallbacks(trackPoint);
        trackingSession.stop();
        ((Application) getApplication()).notifyMeasurementServiceChanged();
    }

    /**
     * Adds a point with the current location and the latest values to the tracking session.
     *
     * @return whether it was written
     */
    public boolean recordPoint() {
        try {
            // The location is null before the first fix; the session then writes empty location
            // fields.
            trackingSession.addPoint(locationService.getLocationStatus().getLocation(), sensorService.getValues());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the tracking point", e);
            // A failed write is only logged. The repost in trackPoint still happens, so the next
            // interval tries again.
            return false;
        }
    }
}
