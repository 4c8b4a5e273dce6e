/*
 * Shows calibration instructions and a Done button. Done marks the current sensor's address as
 * calibrated through CompassHelper and returns RESULT_OK.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.measuring.MeasurementService;

import helpers.CompassHelper;

/**
 * Tells how to calibrate the connected sensor's compass; "Done" keeps the sensor as calibrated.
 */
public class SensorCompassCalibrationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(R.string.calibration_text);
        Button done = new Button(this);
        done.setText(R.string.calibration_done);
        done.setOnClickListener(v -> {
            MeasurementService service = ((Application) getApplication()).getMeasurementService();
            // With no measurement service running, nothing is recorded, yet the result is still
            // RESULT_OK.
            if (service != null) {
                CompassHelper.setCalibrated(this, service.getSensorService().getAddress());
            }
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(text);
        layout.addView(done);
        setContentView(layout);
    }
}
