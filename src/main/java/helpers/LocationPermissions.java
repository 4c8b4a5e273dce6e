/*
 * Checks and requests the location permission that tracking and saving need, reusing the granted
 * check of BluetoothPermissions.
 */
package helpers;

import android.Manifest;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.bl1000.R;

/**
 * The fine location permission, which tracking and saving need.
 */
public final class LocationPermissions {

    private LocationPermissions() {
    }

    public static boolean hasPermission(Context context) {
        // Only fine location counts, so a user who grants just the coarse permission still fails
        // this check.
        return BluetoothPermissions.granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @SuppressWarnings("deprecation")
    public static void requestPermission(Fragment fragment, int requestCode) {
        // Coarse location is requested together with fine; the answer reaches the fragment's
        // onRequestPermissionsResult under requestCode.
        fragment.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
    }

    public static void showPermissionRequired(Context context) {
        Toast.makeText(context, R.string.permission_location_required, Toast.LENGTH_LONG).show();
    }
}
