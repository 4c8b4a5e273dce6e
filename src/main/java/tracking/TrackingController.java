/*
 * Runs the dialog that saves one measurement: show builds a message from every current sensor
 * value and the location status, and Save records a point into the tracking session. The dialog
 * survives screen changes: onPause dismisses it without ending the flow, and attach and
 * onActivityResult show it again, possibly for a new host and listener. Once Save or Cancel has
 * been chosen, done stays true and the dialog never returns.
 */
package tracking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.measuring.TrackingSession;

import characteristics.MeasuredValue;
import common.AppSettings;
import host.LiveHost;

/**
 * Saves one measurement: a dialog shows the current values and location; Save adds them to the
 * tracking session. The dialog goes away on pause and comes back on attach.
 */
public class TrackingController {

    public interface Listener {
        void onFinished();

        void onCancelled();
    }

    private final TrackingSession session;
    private final MeasurementService service;
    private LiveHost host;
    private Listener listener;
    private AlertDialog dialog;
    /**
     * Set once by finish and never reset, so one controller serves a single save.
     */
    private boolean done;

    public TrackingController(LiveHost host, TrackingSession session, MeasurementService service, Listener listener) {
        this.host = host;
        this.session = session;
        this.service = service;
        this.listener = listener;
    }

    public void start() {
        show();
    }

    public void onPause() {
        if (dialog != null) {
            // The cancel listener is removed before dismissing, and the field is cleared so that
            // the next show builds a fresh dialog.
            dialog.setOnCancelListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    public void attach(LiveHost host, Listener listener) {
        // The host and listener of a recreated screen replace the old ones, so later context
        // lookups and callbacks go to the new screen.
        this.host = host;
        this.listener = listener;
        show();
    }

    /** Back from another screen: the dialog comes back. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        show();
    }

    private void show() {
        // This guard lets start, attach and onActivityResult all call show without stacking
        // dialogs or reopening a finished save.
        if (done || dialog != null) {
            return;
        }
        Context context = host.getHostContext();
        // Settings are read again on every show, so unit changes made elsewhere appear when the
        // dialog comes back.
        AppSettings settings = new AppSettings(context);
        StringBuilder message = new StringBuilder();
        for (MeasuredValue value : service.getSensorService().getValues()) {
            // One line per value, as label, colon and value with unit (for example "Temperature:
            // 20.0 °C"), followed by a last line with the location status.
            message.append(context.getString(value.getCharacteristic().getLabelRes())).append(": ")
                    .append(value.formatWithUnit(settings, context)).append('\n');
        }
        message.append(context.getString(R.string.save_location, service.getLocationService().getLocationStatus()));
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.save_title)
                .setMessage(message)
                .setPositiveButton(R.string.save_button, (d, which) -> {
                    // finish runs before recording, so nothing can reopen the dialog while the
                    // point is saved. The toast with the session's point count appears only when
                    // recordPoint returns true, but onFinished is called either way.
                    finish();
                    if (service.recordPoint()) {
                        Toast.makeText(context, context.getString(R.string.save_done, session.getPointCount()), Toast.LENGTH_SHORT).show();
                    }
                    listener.onFinished();
                })
                .setNegativeButton(R.string.common_cancel, (d, which) -> cancel())
                .setOnCancelListener(d -> cancel())
                .show();
    }

    private void finish() {
        done = true;
        dialog = null;
    }

    private void cancel() {
        // Both the Cancel button and cancelling the dialog end here; the flow is marked done
        // before the listener hears of it.
        finish();
        listener.onCancelled();
    }
}
