/*
 * Picks the runtime permissions that Bluetooth use needs on the running API level, checks them,
 * asks for them through a fragment, and asks the user to turn Bluetooth on. LocationPermissions
 * and NotificationPermissions reuse the granted check. Both requests are asynchronous: the answers
 * come back to the fragment's permission-result and activity-result callbacks under the request
 * code passed in.
 */
package helpers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.bl1000.R;

/**
 * The Bluetooth permissions (scan and connect from API 31, fine location before) and the
 * request to turn Bluetooth on.
 */
public final class BluetoothPermissions {

    private BluetoothPermissions() {
    }

    static String[] permissions() {
        // From API 31 (S) the scan and connect permissions replace location; before that,
        // Bluetooth scanning needs fine location.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /** Whether every one of the permissions is granted. */
    static boolean granted(Context context, String... permissions) {
        // Stops at the first permission that is not granted; with no permissions passed the loop
        // does nothing and the result is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissions(Context context) {
        return granted(context, permissions());
    }

    @SuppressWarnings("deprecation")
    public static void requestPermissions(Fragment fragment, int requestCode) {
        fragment.requestPermissions(permissions(), requestCode);
    }

    public static boolean isEnabled(BluetoothAdapter adapter) {
        // A null adapter counts as disabled instead of throwing.
        return adapter != null && adapter.isEnabled();
    }

    @SuppressWarnings("deprecation")
    public static void requestEnable(Fragment fragment, int requestCode) {
        // The user's answer arrives in the fragment's onActivityResult with this requestCode.
        fragment.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    public static void showPermissionsRequired(Context context) {
        Toast.makeText(context, R.string.permission_bluetooth_required, Toast.LENGTH_LONG).show();
    }
}
