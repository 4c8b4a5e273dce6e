/*
 * Maps each sensor model to the set of characteristics it measures. It finds a model either from
 * an advertised device name or as the first model able to measure a given characteristic. Both
 * lookups walk values() in declaration order, so the order of the constants decides which model
 * wins when several match.
 */
package common;

import java.util.EnumSet;
import java.util.Set;

import characteristics.Characteristic;

import static characteristics.Characteristic.*;

/**
 * The sensor models, each with the characteristics that it measures. The sensor advertises its
 * model in its name ("BL-300" and so on).
 */
public enum SkywatchModel {
    GALMEVEL_BL_300("BL-300", EnumSet.of(BATTERY_LEVEL, TRUE_WIND_SPEED, TEMPERATURE)),
    GALMEVEL_BL_400("BL-400", EnumSet.of(BATTERY_LEVEL, TRUE_WIND_SPEED, TEMPERATURE, HUMIDITY, PRESSURE)),
    /**
     * allOf covers every Characteristic, so this model also measures any constant added to that
     * enum later.
     */
    GALMEVEL_BL_500("BL-500", EnumSet.allOf(Characteristic.class));

    private final String name;
    private final Set<Characteristic> characteristics;

    SkywatchModel(String name, Set<Characteristic> characteristics) {
        this.name = name;
        this.characteristics = characteristics;
    }

    public boolean supports(Characteristic characteristic) {
        return characteristics.contains(characteristic);
    }

    /** The first model, in this order, that measures the characteristic, or null. */
    public static SkywatchModel findSupporting(Characteristic characteristic) {
        // The models are listed from the smallest set to the largest, so the first match is the
        // smallest model that measures it: HUMIDITY gives GALMEVEL_BL_400, BATTERY_LEVEL gives
        // GALMEVEL_BL_300, and only GALMEVEL_BL_500 matches TRUE_WIND_DIRECTION.
        for (SkywatchModel model : values()) {
            if (model.supports(characteristic)) {
                return model;
            }
        }
        return null;
    }

    /** The model that a device name names, or null. */
    public static SkywatchModel fromDeviceName(String deviceName) {
        for (SkywatchModel model : values()) {
            // Matching is by substring, so any name that contains "BL-400" matches
            // GALMEVEL_BL_400; a null name skips every model and the result is null.
            if (deviceName != null && deviceName.contains(model.name)) {
                return model;
            }
        }
        return null;
    }
}
