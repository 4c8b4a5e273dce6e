/*
 * Key strings under which the change broadcast carries the Characteristic and its MeasuredValue.
 */
package characteristics;

/**
 * The extras of the characteristic change broadcast.
 */
public final class CharacteristicExtras {

    public static final String EXTRA_CHARACTERISTIC = "characteristics.EXTRA_CHARACTERISTIC";
    public static final String EXTRA_VALUE = "characteristics.EXTRA_VALUE";

    private CharacteristicExtras() {
    }
}
