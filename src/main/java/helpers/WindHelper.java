/*
 * Reads the latest true wind direction from the sensor and lists the characteristics that have a
 * live chart.
 */
package helpers;

import java.util.Arrays;
import java.util.List;

import ch.galmevel.windooble.android.measuring.MeasurementService;

import characteristics.Characteristic;
import characteristics.MeasuredValue;

/**
 * The wind direction, and the characteristics that have a live chart.
 */
public final class WindHelper {

    private WindHelper() {
    }

    /** The latest true wind direction in degrees, or null. */
    public static Double getWindDirection(MeasurementService service) {
        // A null service, or no direction reading yet, gives null; the boxed Double lets callers
        // tell this apart from 0 degrees.
        MeasuredValue value = service != null ? service.getSensorService().getValue(Characteristic.TRUE_WIND_DIRECTION) : null;
        return value != null ? value.getValue() : null;
    }

    public static List<Characteristic> getChartCharacteristics() {
        // The list is fixed-size, so add or remove throws UnsupportedOperationException;
        // BATTERY_LEVEL is not among the entries.
        return Arrays.asList(Characteristic.TRUE_WIND_SPEED, Characteristic.TRUE_WIND_DIRECTION,
                Characteristic.TEMPERATURE, Characteristic.HUMIDITY, Characteristic.PRESSURE, Characteristic.UV_INDEX);
    }
}
