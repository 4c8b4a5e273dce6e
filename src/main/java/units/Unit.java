/*
 * Lists the units that readings are shown in. convert maps a value in its type's base unit
 * linearly, as value times factor plus offset, and getLabel resolves the unit's display string.
 */
package units;

import android.content.Context;

import ch.galmevel.windooble.android.bl1000.R;

/**
 * A unit that readings are shown in. Each converts from the base unit of its type: m/s, °C, hPa
 * and %.
 */
public enum Unit {
    M_S(R.string.unit_m_s, 1, 0),
    KM_H(R.string.unit_km_h, 3.6, 0),
    /**
     * 10 m/s times 3600/1852 is about 19.44 knots.
     */
    KNOTS(R.string.unit_knots, 3600 / 1852.0, 0),
    CELSIUS(R.string.unit_celsius, 1, 0),
    /**
     * 20 °C becomes 20 × 1.8 + 32 = 68 °F.
     */
    FAHRENHEIT(R.string.unit_fahrenheit, 1.8, 32),
    HPA(R.string.unit_hpa, 1, 0),
    /**
     * 1013.25 hPa divided by 33.8639 is about 29.92 inHg.
     */
    INHG(R.string.unit_inhg, 1 / 33.8639, 0),
    PERCENT(R.string.unit_percent, 1, 0);

    private final int labelRes;
    private final double factor;
    private final double offset;

    Unit(int labelRes, double factor, double offset) {
        this.labelRes = labelRes;
        this.factor = factor;
        this.offset = offset;
    }

    public String getLabel(Context context) {
        return context.getString(labelRes);
    }

    public double convert(double baseValue) {
        return baseValue * factor + offset;
    }
}
