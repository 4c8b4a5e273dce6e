/*
 * Optionally starts tracking on first creation, then refreshes the tracking description once a
 * second while in the foreground. The stop button ends tracking and closes. The refresh loop
 * starts in onResume and is removed in onPause.
 */
package ch.galmevel.windooble.android.ui.tracking;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;

import helpers.TrackingHelper;

/**
 * The tracking screen of the standard edition: starts tracking when {@link #EXTRA_START} says so,
 * shows the elapsed time and point count, and stops tracking.
 */
public class TrackingActivity extends AppCompatActivity {

    public static final String EXTRA_START = "ch.galmevel.windooble.android.ui.tracking.EXTRA_START";

    /**
     * Bound to the main looper, so refresh runs on the UI thread and may touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView info;
    private MeasurementService service;

    /**
     * Reschedules itself 1000 ms after each run, so one call keeps it going until the callbacks
     * are removed.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            info.setText(TrackingHelper.describe(TrackingActivity.this, service));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = ((Application) getApplication()).getMeasurementService();
        // The saved-state check keeps a recreation, such as a rotation, from starting tracking a
        // second time.
        if (service != null && savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_START, false)) {
            service.startTracking();
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        info = new TextView(this);
        Button stop = new Button(this);
        stop.setText(R.string.tracking_stop);
        // Without a service, the button only closes the screen.
        stop.setOnClickListener(v -> {
            if (service != null) {
                service.stopTracking();
            }
            finish();
        });
        layout.addView(info);
        layout.addView(stop);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running once right away fills the text at once and starts the one-second loop.
        refresh.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this, the loop would keep running and holding the activity after it leaves the
        // screen.
        handler.removeCallbacks(refresh);
    }
}
