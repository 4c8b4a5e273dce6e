/*
 * Checks, under Robolectric, how characteristic bytes are decoded, how measured values are
 * converted to the units chosen in preferences, and which wind alert levels ValueTracker reports.
 * Each test commits the preferences it needs through PreferenceStore before it sends the readings
 * that depend on them.
 */
package characteristics;

import static org.junit.Assert.*;

import android.content.Context;
import ch.galmevel.windooble.android.ui.live.ValueTracker;
import common.AppSettings;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import preferences.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void decodesAsTheGattSpecificationDefines() {
        // The expected values read the bytes little-endian. 0xFDF3 as a signed 16-bit number is
        // -525, times 0.01 gives -5.25. Two 0xFF bytes read unsigned give 65535 × 0.01 = 655.35.
        // 0x000F7602 is 1013250 tenths of a pascal, which is 1013.25 hPa.
        assertEquals(-5.25, Characteristic.TEMPERATURE.decode(new byte[] {(byte) 0xF3, (byte) 0xFD}).getValue(), 1e-9);
        assertEquals(655.35, Characteristic.TRUE_WIND_SPEED.decode(new byte[] {-1, -1}).getValue(), 1e-9);
        assertEquals(1013.25, Characteristic.PRESSURE.decode(new byte[] {0x02, 0x76, 0x0F, 0}).getValue(), 1e-9);
        assertEquals(7, Characteristic.UV_INDEX.decode(new byte[] {7}).getValue(), 0);
        // A one-byte humidity payload is expected to decode to null, not to a value.
        assertNull(Characteristic.HUMIDITY.decode(new byte[] {1}));
    }

    @Test
    public void convertsToTheUsersUnits() {
        assertEquals("-40.0", new MeasuredValue(Characteristic.TEMPERATURE, -40).format(new AppSettings(context)));
        PreferenceStore.get(context).edit().putString("pref_units_speed", "KM_H").putString("pref_units_temperature", "FAHRENHEIT")
                .putString("pref_units_pressure", "INHG").commit();
        AppSettings settings = new AppSettings(context);
        // 10 m/s × 3.6 = 36 km/h.
        assertEquals("36.0", new MeasuredValue(Characteristic.TRUE_WIND_SPEED, 10).format(settings));
        // -40 is the same in Celsius and Fahrenheit, so the string stays the same after the unit
        // change.
        assertEquals("-40.0", new MeasuredValue(Characteristic.TEMPERATURE, -40).format(settings));
        // 1013.25 hPa is about 29.92 inHg, so the integer value is expected to be rounded, not
        // truncated.
        assertEquals(30, new MeasuredValue(Characteristic.PRESSURE, 1013.25).getIntValue(settings));
        assertEquals("55 %", new MeasuredValue(Characteristic.HUMIDITY, 55).formatWithUnit(settings, context));
    }

    @Test
    public void windLevelRisesAtWarningAndDangerAndFallsOnlyBelowNormal() {
        List<Integer> levels = new ArrayList<>();
        ValueTracker tracker = new ValueTracker(context);
        tracker.setListener((level, muted) -> levels.add(level));
        AppSettings settings = new AppSettings(context);
        tracker.onWindSpeed(new MeasuredValue(Characteristic.TRUE_WIND_SPEED, 9), settings);
        tracker.start();
        for (double speed : new double[] {9, 4, 1}) {
            tracker.onWindSpeed(new MeasuredValue(Characteristic.TRUE_WIND_SPEED, speed), settings);
        }
        assertEquals(List.of(), levels); // no thresholds set
        PreferenceStore.get(context).edit().putFloat("pref_alerts_wind_normal_threshold", 2)
                .putFloat("pref_alerts_wind_warning_threshold", 5).putFloat("pref_alerts_wind_danger_threshold", 8).commit();
        // With normal 2, warning 5 and danger 8: 6 raises the level to 1 and 9 raises it to 2.
        // Then 4 and 6 leave it at 2, and 1 drops it to 0. The listener is expected to fire only
        // on changes.
        for (double speed : new double[] {6, 9, 4, 6, 1}) {
            tracker.onWindSpeed(new MeasuredValue(Characteristic.TRUE_WIND_SPEED, speed), settings);
        }
        assertEquals(List.of(1, 2, 0), levels);
        PreferenceStore.get(context).edit().remove("pref_alerts_wind_normal_threshold").commit();
        // Without a normal threshold, 6 gives 1, and 4, which is below warning, already gives 0.
        for (double speed : new double[] {6, 4}) {
            tracker.onWindSpeed(new MeasuredValue(Characteristic.TRUE_WIND_SPEED, speed), settings);
        }
        assertEquals(List.of(1, 2, 0, 1, 0), levels);
    }
}
