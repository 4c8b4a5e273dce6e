/*
 * Each service expands its 16-bit number through Characteristic.uuid16, on the same base UUID as
 * the characteristics.
 */
package characteristics;

import java.util.UUID;

/**
 * The GATT services that the sensor's characteristics belong to.
 */
public enum CharacteristicGroup {
    ENVIRONMENTAL_SENSING(0x181A),
    BATTERY(0x180F);

    private final UUID uuid;

    CharacteristicGroup(int assignedNumber) {
        this.uuid = Characteristic.uuid16(assignedNumber);
    }

    public UUID getUuid() {
        return uuid;
    }
}
