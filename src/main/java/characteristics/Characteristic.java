/*
 * Each constant pairs a 16-bit assigned number, expanded into a full UUID by uuid16, with its
 * service group, unit type, byte size, signedness, resolution, display decimals and label. decode
 * turns a notification's bytes into a MeasuredValue. forUuid maps an incoming UUID back to its
 * constant, and forGroup lists the constants of one service in declaration order.
 */
package characteristics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ch.galmevel.windooble.android.bl1000.R;

import units.UnitType;

/**
 * The GATT characteristics that the sensor notifies, each decoded as the GATT specification
 * defines it: little-endian integers of the given size, times the given resolution, in the base
 * unit of its type (m/s, °C, %, hPa).
 */
public enum Characteristic {
    BATTERY_LEVEL(0x2A19, CharacteristicGroup.BATTERY, null, 1, false, 1, 0, R.string.live_battery),
    UV_INDEX(0x2A76, CharacteristicGroup.ENVIRONMENTAL_SENSING, null, 1, false, 1, 0, R.string.live_uv_index),
    /**
     * No unit type, so the degrees stay unconverted.
     */
    TRUE_WIND_DIRECTION(0x2A71, CharacteristicGroup.ENVIRONMENTAL_SENSING, null, 2, false, 0.01, 0, R.string.live_wind_direction),
    TRUE_WIND_SPEED(0x2A70, CharacteristicGroup.ENVIRONMENTAL_SENSING, UnitType.SPEED, 2, false, 0.01, 1, R.string.live_wind),
    TEMPERATURE(0x2A6E, CharacteristicGroup.ENVIRONMENTAL_SENSING, UnitType.TEMPERATURE, 2, true, 0.01, 1, R.string.live_temperature),
    HUMIDITY(0x2A6F, CharacteristicGroup.ENVIRONMENTAL_SENSING, UnitType.HUMIDITY, 2, false, 0.01, 0, R.string.live_humidity),
    // 0.1 Pa per step, kept in hPa
    PRESSURE(0x2A6D, CharacteristicGroup.ENVIRONMENTAL_SENSING, UnitType.PRESSURE, 4, false, 0.001, 1, R.string.live_pressure);

    private final UUID uuid;
    private final CharacteristicGroup group;
    private final UnitType unitType;
    private final int size;
    private final boolean signed;
    private final double resolution;
    private final int decimals;
    private final int labelRes;

    Characteristic(int assignedNumber, CharacteristicGroup group, UnitType unitType, int size,
                   boolean signed, double resolution, int decimals, int labelRes) {
        this.uuid = uuid16(assignedNumber);
        this.group = group;
        this.unitType = unitType;
        this.size = size;
        this.signed = signed;
        this.resolution = resolution;
        this.decimals = decimals;
        this.labelRes = labelRes;
    }

    /**
     * Places the number in the Bluetooth base UUID: 0x2A6E gives
     * 00002a6e-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid16(int assignedNumber) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", assignedNumber));
    }

    public UUID getUuid() {
        return uuid;
    }

    public CharacteristicGroup getGroup() {
        return group;
    }

    /** The unit type, or null for a plain number (UV index, degrees, battery percent). */
    public UnitType getUnitType() {
        return unitType;
    }

    public int getDecimals() {
        return decimals;
    }

    public int getLabelRes() {
        return labelRes;
    }

    /** Decodes a notification's bytes, or gives null when there are fewer than the format needs. */
    public MeasuredValue decode(byte[] bytes) {
        // Bytes beyond size are ignored.
        if (bytes == null || bytes.length < size) {
            return null;
        }
        long raw = 0;
        for (int i = 0; i < size; i++) {
            // Little-endian assembly: {0x34, 0x12} gives 0x1234 = 4660, which is 46.60 at
            // resolution 0.01. Masking with 0xFFL stops a byte's sign from spreading into the
            // long.
            raw |= (bytes[i] & 0xFFL) << (8 * i);
        }
        // Two's complement for signed formats: with size 2, raw 0xFF38 = 65336 is at least 32768,
        // so it becomes 65336 − 65536 = −200, that is −2.00 °C.
        if (signed && raw >= 1L << (8 * size - 1)) {
            raw -= 1L << (8 * size);
        }
        return new MeasuredValue(this, raw * resolution);
    }

    public static Characteristic forUuid(UUID uuid) {
        // A linear scan; an unknown UUID gives null, which callers must handle.
        for (Characteristic characteristic : values()) {
            if (characteristic.uuid.equals(uuid)) {
                return characteristic;
            }
        }
        return null;
    }

    public static List<Characteristic> forGroup(CharacteristicGroup group) {
        List<Characteristic> result = new ArrayList<>();
        for (Characteristic characteristic : values()) {
            // ENVIRONMENTAL_SENSING yields six constants, BATTERY one.
            if (characteristic.group == group) {
                result.add(characteristic);
            }
        }
        return result;
    }
}
