/*
 * Names the quantities that have a unit choice and asks AppSettings for the unit picked for each;
 * HUMIDITY always gets percent.
 */
package units;

import common.AppSettings;

/**
 * The kinds of quantity that the user picks a unit for.
 */
public enum UnitType {
    SPEED, TEMPERATURE, PRESSURE, HUMIDITY;

    public Unit getUnit(AppSettings settings) {
        return settings.getUnit(this);
    }
}
