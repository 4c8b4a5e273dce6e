/*
 * Shows the formatted readings of one characteristic at a time as newline-joined text, with one
 * button per characteristic passed in the intent to switch between them. onCreate builds a list
 * for each of those characteristics and seeds it with the sensor service's latest value, if there
 * is one. The receiver, registered from onStart to onStop, appends each broadcast reading to its
 * list. show then rebuilds the title and the whole text from the list of the shown characteristic.
 */
package ch.galmevel.windooble.android.ui.live;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.measuring.MeasurementService;
import ch.galmevel.windooble.android.sensor.SensorService;

import characteristics.Characteristic;
import characteristics.CharacteristicExtras;
import characteristics.MeasuredValue;
import common.AppSettings;
import helpers.ReceiverUtils;

/**
 * The live chart screen in its plainest form: the readings of the chosen characteristic as they
 * arrive, newest last, and a button for each characteristic passed to switch to it.
 */
public class LiveChartsActivity extends AppCompatActivity implements ReceiverUtils.Listener {

    public static final String EXTRA_CHARACTERISTIC = "ch.galmevel.windooble.android.ui.live.EXTRA_CHARACTERISTIC";
    public static final String EXTRA_CHARACTERISTICS = "ch.galmevel.windooble.android.ui.live.EXTRA_CHARACTERISTICS";

    /**
     * Holds formatted strings in arrival order; a key exists only for characteristics passed in
     * the intent, which is how onReceive drops readings of any other characteristic.
     */
    private final Map<Characteristic, List<String>> readings = new EnumMap<>(Characteristic.class);
    /**
     * Registered in onStart and unregistered in onStop, so readings are appended only while the
     * screen is started.
     */
    private final BroadcastReceiver receiver = ReceiverUtils.createReceiver(this);
    private Characteristic shown;
    private TextView title;
    private TextView list;
    private AppSettings settings;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new AppSettings(this);
        shown = (Characteristic) getIntent().getSerializableExtra(EXTRA_CHARACTERISTIC);
        List<Characteristic> characteristics = (List<Characteristic>) getIntent().getSerializableExtra(EXTRA_CHARACTERISTICS);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttons = new LinearLayout(this);
        layout.addView(buttons);
        MeasurementService service = ((Application) getApplication()).getMeasurementService();
        // With no measurement service running, nothing is seeded and the lists start empty.
        SensorService sensorService = service != null ? service.getSensorService() : null;
        for (final Characteristic characteristic : characteristics) {
            Button button = new Button(this);
            button.setText(characteristic.getLabelRes());
            button.setOnClickListener(v -> show(characteristic));
            buttons.addView(button);
            // The list is created before seeding, so the get below never returns null for this
            // characteristic.
            readings.put(characteristic, new ArrayList<>());
            // The latest known value fills the screen before the next broadcast arrives.
            MeasuredValue latest = sensorService != null ? sensorService.getValue(characteristic) : null;
            if (latest != null) {
                readings.get(characteristic).add(latest.formatWithUnit(settings, this));
            }
        }
        title = new TextView(this);
        list = new TextView(this);
        layout.addView(title);
        layout.addView(list);
        setContentView(layout);
        // Called only after the views exist, because show writes into title and list.
        show(shown);
    }

    /**
     * Also records the choice in shown, which onReceive compares against to decide whether to
     * redraw. For example, the list ["3.2", "3.5"] becomes the text "3.2\n3.5".
     */
    private void show(Characteristic characteristic) {
        shown = characteristic;
        title.setText(characteristic.getLabelRes());
        List<String> values = readings.get(characteristic);
        // A characteristic without a list shows an empty text.
        list.setText(values != null ? String.join("\n", values) : "");
    }

    @Override
    protected void onStart() {
        super.onStart();
        ReceiverUtils.registerReceiver(this, receiver, SensorService.EVENT_CHANGED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onReceive(Intent intent) {
        Characteristic characteristic = (Characteristic) intent.getSerializableExtra(CharacteristicExtras.EXTRA_CHARACTERISTIC);
        MeasuredValue value = intent.getParcelableExtra(CharacteristicExtras.EXTRA_VALUE);
        List<String> values = readings.get(characteristic);
        // Broadcasts for characteristics without a list, or without a value, are ignored.
        if (values != null && value != null) {
            values.add(value.formatWithUnit(settings, this));
            // Readings of hidden characteristics only accumulate; they appear when their button is
            // pressed.
            if (characteristic == shown) {
                show(shown);
            }
        }
    }
}
