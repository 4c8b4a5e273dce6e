/*
 * Immutable pair of a characteristic and a base-unit value. getValue(settings) converts it through
 * the unit that the settings choose for its type. format and formatWithUnit build display text on
 * top of that conversion. The parcel form lets readings travel as broadcast extras.
 */
package characteristics;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import common.AppSettings;
import units.UnitType;

/**
 * One decoded reading of a characteristic, kept in the base unit of its type.
 */
public class MeasuredValue implements Parcelable {

    private final Characteristic characteristic;
    private final double value;

    public MeasuredValue(Characteristic characteristic, double value) {
        this.characteristic = characteristic;
        this.value = value;
    }

    public Characteristic getCharacteristic() {
        return characteristic;
    }

    /** The value in the base unit (m/s, °C, %, hPa, degrees or a plain number). */
    public double getValue() {
        return value;
    }

    /** The value in the user's unit. */
    public double getValue(AppSettings settings) {
        // A characteristic without a unit type returns the base value unchanged.
        return characteristic.getUnitType() == null ? value
                : characteristic.getUnitType().getUnit(settings).convert(value);
    }

    public int getIntValue(AppSettings settings) {
        // Math.round rounds halves up: 2.5 gives 3 and −2.5 gives −2.
        return (int) Math.round(getValue(settings));
    }

    /** The value in the user's unit, without the unit's label. */
    public String format(AppSettings settings) {
        // One decimal gives the pattern "%.1f", so 21.456 shows as "21.5", or "21,5" in a locale
        // with a decimal comma.
        return String.format(Locale.getDefault(), "%." + characteristic.getDecimals() + "f", getValue(settings));
    }

    /** The value in the user's unit, followed by the unit's label where it has a unit. */
    public String formatWithUnit(AppSettings settings, Context context) {
        UnitType unitType = characteristic.getUnitType();
        return format(settings) + (unitType != null ? " " + unitType.getUnit(settings).getLabel(context) : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum name is written first and the double second; createFromParcel must read them in
        // the same order.
        dest.writeString(characteristic.name());
        dest.writeDouble(value);
    }

    public static final Creator<MeasuredValue> CREATOR = new Creator<MeasuredValue>() {
        @Override
        public MeasuredValue createFromParcel(Parcel source) {
            return new MeasuredValue(Characteristic.valueOf(source.readString()), source.readDouble());
        }

        @Override
        public MeasuredValue[] newArray(int size) {
            return new MeasuredValue[size];
        }
    };
}
