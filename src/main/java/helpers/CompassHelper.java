/*
 * Tells whether the connected sensor still needs its compass calibrated, keeping one boolean
 * preference per sensor address.
 */
package helpers;

import android.content.Context;

import ch.galmevel.windooble.android.sensor.SensorService;

import characteristics.Characteristic;
import common.SkywatchModel;
import preferences.PreferenceStore;

/**
 * Whether the connected sensor's compass still needs calibrating; kept per sensor address.
 */
public final class CompassHelper {

    private static final String KEY_PREFIX = "compass_calibrated_";

    private CompassHelper() {
    }

    public static boolean isCalibrationRequired(Context context, SensorService sensorService) {
        SkywatchModel model = sensorService != null ? sensorService.getModel() : null;
        // Only models that measure TRUE_WIND_DIRECTION need calibration, and among the listed
        // models that is GALMEVEL_BL_500 alone; a null service or an unknown model means no
        // calibration. The flag is read under KEY_PREFIX followed by the sensor's address.
        return model != null && model.supports(Characteristic.TRUE_WIND_DIRECTION)
                && !PreferenceStore.get(context).getBoolean(KEY_PREFIX + sensorService.getAddress(), false);
    }

    public static void setCalibrated(Context context, String address) {
        // apply writes to disk asynchronously, but the in-memory value is already updated for the
        // next isCalibrationRequired call.
        PreferenceStore.get(context).edit().putBoolean(KEY_PREFIX + address, true).apply();
    }
}
