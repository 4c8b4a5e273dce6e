/*
 * Reads the three unit choices from the shared preference store once, when it is constructed, and
 * answers which unit each UnitType is shown in, so a new instance is needed to see later changes.
 * Missing keys fall back to m/s, °C and hPa, and humidity has no stored choice, so it always gets
 * percent.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

import ch.galmevel.windooble.android.bl1000.R;

import preferences.PreferenceStore;
import units.Unit;
import units.UnitType;

/**
 * The user's unit for each unit type, as the settings screen stores it (metric by default).
 */
public class AppSettings {

    private final Unit speedUnit;
    private final Unit temperatureUnit;
    private final Unit pressureUnit;

    public AppSettings(Context context) {
        SharedPreferences preferences = PreferenceStore.get(context);
        // Each stored value must be the exact name of a Unit constant, because Unit.valueOf throws
        // IllegalArgumentException for any other string; a screen writing these keys has to store
        // names such as M_S or KNOTS.
        speedUnit = Unit.valueOf(preferences.getString(context.getString(R.string.pref_units_speed), Unit.M_S.name()));
        temperatureUnit = Unit.valueOf(preferences.getString(context.getString(R.string.pref_units_temperature), Unit.CELSIUS.name()));
        pressureUnit = Unit.valueOf(preferences.getString(context.getString(R.string.pref_units_pressure), Unit.HPA.name()));
    }

    public Unit getUnit(UnitType unitType) {
        switch (unitType) {
            case SPEED:
                return speedUnit;
            case TEMPERATURE:
                return temperatureUnit;
            case PRESSURE:
                return pressureUnit;
            // HUMIDITY ends up here because it has no stored preference.
            default:
                return Unit.PERCENT;
        }
    }
}
