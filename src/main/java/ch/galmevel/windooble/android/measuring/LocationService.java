/*
 * Tracks the latest GPS fix for MeasurementService and announces each new fix by a local broadcast
 * that carries no data. Receivers then ask getLocationStatus for a snapshot. Updates start only
 * with the location permission, either from start() or as a side effect of isAvailable. started
 * keeps them from being requested twice.
 */
package ch.galmevel.windooble.android.measuring;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import helpers.LocationPermissions;

/**
 * Location updates from the GPS provider, once the location permission is there.
 */
public class LocationService implements LocationListener {

    public static final String EVENT_LOCATION_CHANGED = "local.LocationService.EVENT_LOCATION_CHANGED";

    /** Whether a fix has come in since the updates started. */
    public static class LocationStatus {
        private final Location location;

        LocationStatus(Location location) {
            this.location = location;
        }

        public boolean isReady() {
            return location != null;
        }

        public Location getLocation() {
            return location;
        }

        @Override
        public String toString() {
            // Rounded to five decimals; a latitude of 1.234567 prints as 1.23457. The default
            // locale is used, so the decimal separator may be a comma.
            return location == null ? "-" : String.format("%.5f, %.5f", location.getLatitude(), location.getLongitude());
        }
    }

    private final Context context;
    private final LocationManager locationManager;
    private boolean started;
    /**
     * Kept after stop(), so a new status still holds the last fix.
     */
    private Location location;

    LocationService(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts the updates unless they run already or the permission is missing. */
    @SuppressLint("MissingPermission")
    void start() {
        if (!started && LocationPermissions.hasPermission(context)) {
            // Updates come every second, with no minimum distance, on the main looper, so location
            // is only written on that thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
            started = true;
        }
    }

    void stop() {
        locationManager.removeUpdates(this);
        // Clearing started lets a later start() request updates again.
        started = false;
    }

    /** Whether the permission is there and the provider enabled; the updates start then. */
    public boolean isAvailable() {
        boolean available = LocationPermissions.hasPermission(context)
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (available) {
            // start() guards itself, so calling this repeatedly requests updates only once.
            start();
        }
        return available;
    }

    public LocationStatus getLocationStatus() {
        return new LocationStatus(location);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // The broadcast carries no location; receivers read it through getLocationStatus.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(EVENT_LOCATION_CHANGED));
    }
}
