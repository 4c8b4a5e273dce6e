/*
 * Drives tracking from the live screen: it switches the start and info menu items, refreshes the
 * info item's title with the elapsed time through the host's Handler, and starts, describes and
 * stops tracking. The refresh keeps exactly one scheduled Runnable, stored in the host, so that
 * stopUpdates can cancel it; the loop ends only through stopUpdates or when tracking has stopped.
 * The two intents open TrackingActivity, with or without the start flag.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.ui.tracking.TrackingActivity;

import host.LiveHost;

/**
 * Tracking from the live screen: the menu items, the elapsed time on the tracking info item, and
 * starting, showing and stopping tracking (a dialog in the BL-1000 edition, the tracking screen
 * in the standard edition).
 */
public final class TrackingHelper {

    private TrackingHelper() {
    }

    /** The start item while not tracking, the info item while tracking. */
    public static void updateMenu(Menu menu, MeasurementService service) {
        // Exactly one of the two items is visible at a time, chosen by isTracking.
        menu.findItem(R.id.action_tracking_start).setVisible(!service.isTracking());
        menu.findItem(R.id.action_tracking_info).setVisible(service.isTracking());
    }

    /** Shows the elapsed time on the tracking info item, refreshed every second while tracking. */
    public static void updateTrackingInfo(final LiveHost host, final MeasurementService service) {
        // Cancelling first keeps a single pending refresh, even when this is called again before
        // the last one has run; once tracking has ended the method returns here and the loop
        // stops.
        stopUpdates(host);
        if (service == null || !service.isTracking()) {
            return;
        }
        MenuItem item = host.getTrackingInfoItem();
        if (item != null) {
            // formatElapsedTime gives mm:ss below one hour, so 3 seconds show as 00:03.
            item.setTitle(DateUtils.formatElapsedTime(service.getTrackingSession().getElapsedSeconds()));
        }
        // Each run schedules the next one a second later, so the title advances once a second for
        // as long as tracking lasts.
        Runnable next = () -> updateTrackingInfo(host, service);
        host.setPendingRunnable(next);
        host.getHandler().postDelayed(next, 1000);
    }

    public static void stopUpdates(LiveHost host) {
        // Clearing the stored runnable lets a later call see that nothing is pending.
        if (host.getPendingRunnable() != null) {
            host.getHandler().removeCallbacks(host.getPendingRunnable());
            host.setPendingRunnable(null);
        }
    }

    public static void startTracking(Context context, LiveHost host, MeasurementService service) {
        // The menu is not updated here.
        service.startTracking();
        Toast.makeText(context, R.string.tracking_started, Toast.LENGTH_SHORT).show();
    }

    /** The elapsed time and point count, or that tracking is not running. */
    public static String describe(Context context, MeasurementService service) {
        // A null service counts as not tracking. While tracking, the text gets the elapsed time
        // and the session's point count, for example "Tracking for 00:03, 1 points".
        return service == null || !service.isTracking() ? context.getString(R.string.tracking_not_running)
                : context.getString(R.string.tracking_info,
                DateUtils.formatElapsedTime(service.getTrackingSession().getElapsedSeconds()),
                service.getTrackingSession().getPointCount());
    }

    public static void showTrackingInfo(Context context, final LiveHost host, final MeasurementService service) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.live_menu_tracking_info)
                .setMessage(describe(context, service))
                .setPositiveButton(R.string.tracking_stop, (dialog, which) -> {
                    // Stop also ends the refresh loop, so no runnable keeps posting after tracking
                    // has stopped; Cancel only closes the dialog.
                    service.stopTracking();
                    stopUpdates(host);
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    public static Intent createStartTrackingIntent(Activity activity) {
        // The same intent as the info one, with EXTRA_START set to true.
        return createTrackingInfoIntent(activity).putExtra(TrackingActivity.EXTRA_START, true);
    }

    public static Intent createTrackingInfoIntent(Activity activity) {
        return new Intent(activity, TrackingActivity.class);
    }
}
