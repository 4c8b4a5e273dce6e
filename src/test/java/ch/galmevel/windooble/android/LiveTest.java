/*
 * Robolectric tests of the live screen against a StandInSensor: discovery and connecting, the
 * shown readings and battery title, lost connections, choosing another sensor, wind alerts, live
 * charts, measures that a model lacks, compass calibration, tracking and saving. Host starts the
 * app and offers tap, click, pump and advance to drive the UI and run posted work. Several checks
 * differ by edition through Application.isBl1000.
 */
package ch.galmevel.windooble.android;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.sensor.StandInSensor;
import ch.galmevel.windooble.android.ui.live.LiveChartsActivity;
import ch.galmevel.windooble.android.ui.sensor.SensorCompassCalibrationActivity;
import ch.galmevel.windooble.android.ui.sensor.SensorDetailsActivity;
import ch.galmevel.windooble.android.ui.tracking.TrackingActivity;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import preferences.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    /**
     * A BL-500 that sends every characteristic, so every box on the live screen has a source.
     */
    StandInSensor sensor = new StandInSensor("BL-500", "00:11:22:33:44:55", StandInSensor.ALL);
    Host host;

    void connect() {
        // The calibrated flag for the sensor's address is stored first. A BL-500 measures wind
        // direction, so without the flag, connecting would open the calibration screen, as
        // compassCalibrationOpensOnlyUntilDone shows.
        PreferenceStore.get(RuntimeEnvironment.getApplication()).edit().putBoolean("compass_calibrated_00:11:22:33:44:55", true).commit();
        host = new Host().start();
        sensor.advertise();
        host.pump();
    }

    String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    ShadowActivity.IntentForResult started() {
        // null when no activity has been started for a result since the last call.
        return shadowOf(host.activity).getNextStartedActivityForResult();
    }

    Activity open(Class<? extends Activity> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.pump();
    }

    @Test
    public void connectsAndShowsTheReadings() {
        host = new Host().start();
        assertTrue(host.screen(), host.screen().contains("Searching for sensors"));
        sensor.advertise();
        host.pump();
        // A single advertising sensor connects without a choice dialog.
        assertFalse(host.screen().contains("[dialog]"));
        sensor.send(StandInSensor.TEMPERATURE, -2.5);
        sensor.send(StandInSensor.HUMIDITY, 55);
        sensor.send(StandInSensor.PRESSURE, 101320);
        sensor.send(StandInSensor.WIND_SPEED, 4.2);
        sensor.send(StandInSensor.UV_INDEX, 7);
        sensor.send(StandInSensor.WIND_DIRECTION, 90);
        sensor.send(StandInSensor.BATTERY_LEVEL, 80);
        // Advancing one second lets the screen's refresh show the readings.
        host.advance(1000);
        assertEquals("-2.5", text(R.id.live_temperature_value));
        assertEquals("55", text(R.id.live_humidity_value));
        // The pressure is sent as 101320 and shown as 1013.2, divided by 100; humidity shows
        // without decimals.
        assertEquals("1013.2", text(R.id.live_pressure_value));
        assertEquals("4.2", text(R.id.live_wind_value));
        // The battery reading reaches the info item's title through SensorMenus.
        assertTrue(host.screen().contains("Sensor info (battery 80 %)"));
        if (Application.isBl1000()) {
            assertEquals(405f, host.activity.findViewById(R.id.live_wind_direction_arrow).getRotation(), 0.1f);
        } else {
            assertEquals("7", text(R.id.live_uv_index_value));
        }
    }

    @Test
    public void cancellingDiscoveryShowsNoSensorFound() {
        host = new Host().start();
        // Cancelling the discovery dialog ends the search with an error, and the choose-another
        // button stays hidden.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        host.pump();
        assertEquals("No sensor found.", text(R.id.live_error));
        assertEquals(View.GONE, host.activity.findViewById(R.id.live_choose_another_sensor).getVisibility());
    }

    @Test
    public void refusedPermissionShowsItsMessage() {
        host = new Host();
        // With allow set to false the host refuses the permissions, so starting shows the
        // Bluetooth permission toast.
        host.allow = false;
        host.start();
        assertEquals("Bluetooth permissions are required.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void droppedConnectionShowsTheErrorAndRetryReconnects() {
        connect();
        sensor.drop();
        host.pump();
        assertEquals("The sensor is disconnected.", text(R.id.live_error));
        // Retry reconnects; once a new reading arrives, the error box is gone and the value is
        // shown.
        host.click("Retry");
        sensor.send(StandInSensor.TEMPERATURE, 20);
        host.pump();
        assertEquals(View.GONE, host.activity.findViewById(R.id.live_error_container).getVisibility());
        assertEquals("20.0", text(R.id.live_temperature_value));
    }

    @Test
    public void sensorDetailsLeadToAnotherSensor() {
        connect();
        // This sensor advertises only after the first one has been given up, so the list offered
        // then holds both sensors.
        StandInSensor other = new StandInSensor("BL-400", "00:11:22:33:44:66", StandInSensor.TEMPERATURE);
        host.tap(R.id.action_info);
        ShadowActivity.IntentForResult details = started();
        Activity screen = open(SensorDetailsActivity.class, details.intent);
        assertTrue(Host.texts(screen).contains("Model: GALMEVEL_BL_500"));
        Host.click(screen.getWindow().getDecorView(), "Choose another sensor");
        // Result code 2 from the details screen makes the live screen search again.
        assertEquals(2, shadowOf(screen).getResultCode());
        shadowOf(host.activity).receiveResult(details.intent, 2, null);
        other.advertise();
        host.pump();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, list.getListView().getAdapter().getCount());
        // The list order is not fixed, so the BL-400 entry is found by its label.
        shadowOf(list).clickOnItem(list.getListView().getAdapter().getItem(0).toString().startsWith("BL-400") ? 0 : 1);
        host.pump();
        other.send(StandInSensor.TEMPERATURE, 12);
        host.pump();
        assertEquals("12.0", text(R.id.live_temperature_value));
    }

    @Test
    public void windLevelsRaiseAlertsUnlessMuted() {
        assumeTrue(Application.isBl1000()); // only this layout hands wind speeds to the value tracker
        // With thresholds of 2, 5 and 8 m/s, a speed of 6 is a warning and 9 is a danger.
        PreferenceStore.get(RuntimeEnvironment.getApplication()).edit().putFloat("pref_alerts_wind_normal_threshold", 2)
                .putFloat("pref_alerts_wind_warning_threshold", 5).putFloat("pref_alerts_wind_danger_threshold", 8).commit();
        connect();
        NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
        String[] alerts = {"Wind warning: 6.0 m/s", "Wind danger: 9.0 m/s", "Wind danger: 9.0 m/s", "Wind danger: 9.0 m/s"};
        double[] speeds = {6, 9, 4, 1};
        for (int i = 0; i < speeds.length; i++) {
            sensor.send(StandInSensor.WIND_SPEED, speeds[i]);
            host.pump();
            // After the speed falls to 4 and then 1, the first notification still carries the
            // danger title.
            assertEquals(alerts[i], shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        }
        host.tap(R.id.action_alerts_toggle);
        // With alerts muted, the toggle reads Unmute alerts and no notification is posted for 6
        // m/s, but the wind box still takes the warning colour.
        assertTrue(host.screen().contains("Unmute alerts"));
        notifications.cancelAll();
        sensor.send(StandInSensor.WIND_SPEED, 6);
        host.pump();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(ContextCompat.getColor(host.activity, R.color.wind_speed_warning),
                ((ColorDrawable) host.activity.findViewById(R.id.live_wind_box).getBackground()).getColor());
    }

    @Test
    public void tappingAMeasureOpensItsLiveChart() {
        connect();
        sensor.send(StandInSensor.TEMPERATURE, 20);
        host.pump();
        host.activity.findViewById(R.id.live_temperature_box).performClick();
        ShadowActivity.IntentForResult chart = started();
        Activity screen = open(LiveChartsActivity.class, chart.intent);
        sensor.send(StandInSensor.TEMPERATURE, 21);
        host.pump();
        // The chart opened at 20 also receives the later 21, so it lists both values.
        assertTrue(Host.texts(screen), Host.texts(screen).contains("20.0 °C\n21.0 °C"));
    }

    @Test
    public void aMeasureTheModelLacksOffersToBuyTheModelNeeded() {
        StandInSensor basic = new StandInSensor("BL-300", "00:11:22:33:44:77", StandInSensor.TEMPERATURE, StandInSensor.WIND_SPEED);
        host = new Host().start();
        basic.advertise();
        host.pump();
        host.activity.findViewById(R.id.live_humidity_box).performClick();
        // The BL-300 lacks humidity. The dialog names the BL-400, the first model in SkywatchModel
        // order that measures it, and its positive button opens a shop page with ACTION_VIEW.
        assertTrue(host.screen().contains("This measure needs a Galmevel BL-400 sensor."));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent buy = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("http://localhost/shop", buy.getDataString());
    }

    @Test
    public void compassCalibrationOpensOnlyUntilDone() {
        // No calibrated flag is stored here, so connecting the BL-500 starts the calibration
        // screen.
        host = new Host().start();
        sensor.advertise();
        host.pump();
        ShadowActivity.IntentForResult calibration = started();
        assertEquals(SensorCompassCalibrationActivity.class.getName(), calibration.intent.getComponent().getClassName());
        Activity screen = open(SensorCompassCalibrationActivity.class, calibration.intent);
        // Done stores the flag, so reconnecting after the drop starts nothing.
        Host.click(screen.getWindow().getDecorView(), "Done");
        sensor.drop();
        host.pump();
        host.click("Retry");
        assertNull(started());
    }

    @Test
    public void tracksFromTheMenu() {
        connect();
        host.tap(R.id.action_tracking_start);
        // The standard edition tracks on TrackingActivity, which Stop finishes; the BL-1000
        // edition tracks in place, with the info item's title counting the seconds.
        if (!Application.isBl1000()) {
            ShadowActivity.IntentForResult start = started();
            Activity screen = open(TrackingActivity.class, start.intent);
            assertTrue(Host.texts(screen), Host.texts(screen).contains("Tracking for 00:00"));
            Host.click(screen.getWindow().getDecorView(), "Stop");
            assertTrue(screen.isFinishing());
        } else {
            android.view.Menu menu = host.menu();
            // Three simulated seconds let TrackingHelper's one-second refresh run three times,
            // giving 00:03.
            host.advance(3000);
            assertEquals("00:03", menu.findItem(R.id.action_tracking_info).getTitle().toString());
            host.tap(R.id.action_tracking_info);
            assertTrue(host.screen(), host.screen().contains("Tracking for 00:03, 1 points"));
            // The dialog's positive button stops tracking, after which the start item shows again.
            clickDialog(AlertDialog.BUTTON_POSITIVE);
        }
        assertTrue(host.screen().contains("Start tracking"));
    }

    @Test
    public void savesAMeasurementWithItsLocation() throws Exception {
        connect();
        if (Application.isBl1000()) {
            // The BL-1000 edition hides saving, so the rest of this test applies only to the
            // standard edition.
            assertFalse(host.menu().findItem(R.id.action_save).isVisible());
            return;
        }
        sensor.send(StandInSensor.TEMPERATURE, 20);
        host.tap(R.id.action_save);
        // Without location permission, the unavailable dialog comes first.
        assertTrue(host.screen().contains("Location unavailable"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        shadowOf(host.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = host.activity.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.tap(R.id.action_save);
        // With permission and GPS on but no fix yet, the confirm dialog asks whether to save
        // anyway; cancelling it saves nothing.
        assertTrue(host.screen().contains("No location yet"));
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.95);
        fix.setLongitude(7.45);
        shadowOf(locations).simulateLocation(fix);
        host.pump();
        host.tap(R.id.action_save);
        // Once a fix exists, the save dialog opens directly and lists each value with its unit.
        assertTrue(host.screen(), host.screen().contains("Temperature: 20.0 °C"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        String saved = new String(Files.readAllBytes(host.app.getMeasurementService().getTrackingSession().getFile().toPath()));
        // The session file holds one line of semicolon-separated fields: a number, the latitude,
        // the longitude and the values as NAME=value.
        assertTrue(saved, saved.matches("\\d+;46.95;7.45;TEMPERATURE=20.0\n"));
    }
}
