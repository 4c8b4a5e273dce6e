/*
 * Builds a text from the SensorInfo passed as an extra, plus a button that finishes with
 * RESULT_CHOOSE_ANOTHER_SENSOR.
 */
package ch.galmevel.windooble.android.ui.sensor;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.sensor.SensorService;

/**
 * Shows the sensor info; "choose another sensor" closes with result code 2, so that the live
 * screen opens the sensor list.
 */
public class SensorDetailsActivity extends AppCompatActivity {

    public static final String EXTRA_SENSOR_INFO = "ch.galmevel.windooble.android.ui.sensor.EXTRA_SENSOR_INFO";
    public static final int RESULT_CHOOSE_ANOTHER_SENSOR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must pass this extra; every field below is read from it.
        SensorService.SensorInfo info = (SensorService.SensorInfo) getIntent().getSerializableExtra(EXTRA_SENSOR_INFO);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        // A battery level of 80 shows as "80 %"; a null level shows the common "not available"
        // string.
        text.setText(getString(R.string.sensor_details, info.name, info.address, info.model,
                info.batteryLevel != null ? info.batteryLevel + " %" : getString(R.string.common_na)));
        Button chooseAnother = new Button(this);
        chooseAnother.setText(R.string.live_choose_another_sensor);
        chooseAnother.setOnClickListener(v -> {
            // Leaving through back instead returns the default result, so only this button asks
            // for another sensor.
            setResult(RESULT_CHOOSE_ANOTHER_SENSOR);
            finish();
        });
        layout.addView(text);
        layout.addView(chooseAnother);
        setContentView(layout);
    }
}
