/*
 * Checks and requests the notification permission, which exists only from API 33. It also builds
 * the two dialogs shown when a measurement is saved without a usable location. Each dialog is
 * shown at once and returned, so the caller can keep it or dismiss it. The buttons only call the
 * listeners passed in.
 */
package helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.measuring.LocationService;

/**
 * The notification permission (API 33 and later), and the dialogs of saving a measurement.
 */
public final class NotificationPermissions {

    private NotificationPermissions() {
    }

    public static boolean hasPermission(Context context) {
        // Below API 33 (TIRAMISU) notifications need no runtime permission, so the check passes
        // without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || BluetoothPermissions.granted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    @SuppressWarnings("deprecation")
    public static void requestPermission(Fragment fragment, int requestCode) {
        // The answer reaches the fragment's onRequestPermissionsResult under requestCode.
        fragment.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, requestCode);
    }

    public static void showPermissionRequired(Context context) {
        Toast.makeText(context, R.string.permission_notification_required, Toast.LENGTH_LONG).show();
    }

    /** Asks whether to save although the location has no fix yet. */
    public static AlertDialog showConfirmDialog(Activity activity, LocationService.LocationStatus status,
                                                DialogInterface.OnClickListener onConfirm,
                                                DialogInterface.OnClickListener onCancel) {
        // The status fills a placeholder in the message through its string form, giving texts such
        // as "No location yet". No cancel listener is set, so cancelling the dialog with back runs
        // neither onConfirm nor onCancel; only the Cancel button runs onCancel.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.location_not_ready_title)
                .setMessage(activity.getString(R.string.location_not_ready_message, status))
                .setPositiveButton(R.string.save_button, onConfirm)
                .setNegativeButton(R.string.common_cancel, onCancel)
                .show();
    }

    /** Tells that the location is unavailable (no permission or the provider is off). */
    public static AlertDialog showUnavailableDialog(Activity activity, DialogInterface.OnClickListener onClick,
                                                    DialogInterface.OnCancelListener onCancel) {
        // Here OK runs onClick and cancelling the dialog, for example with back, runs onCancel, so
        // the caller hears of either outcome.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.location_unavailable_title)
                .setMessage(R.string.location_unavailable_message)
                .setPositiveButton(R.string.common_ok, onClick)
                .setOnCancelListener(onCancel)
                .show();
    }
}
