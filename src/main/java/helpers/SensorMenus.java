/*
 * Puts the connected sensor's battery level into the title of the live menu's info item.
 */
package helpers;

import android.view.Menu;
import android.view.MenuItem;

import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.sensor.SensorService;

import characteristics.Characteristic;
import characteristics.MeasuredValue;

/**
 * The sensor info item of the live menu shows the sensor's battery level.
 */
public final class SensorMenus {

    private SensorMenus() {
    }

    public static void updateMenu(Menu menu, SensorService sensorService) {
        MenuItem item = menu.findItem(R.id.action_info);
        MeasuredValue battery = sensorService.getValue(Characteristic.BATTERY_LEVEL);
        // If there is no battery reading yet, or the menu lacks the item, the title stays as it
        // was.
        if (item != null && battery != null) {
            // The cast truncates, so a level of 80.9 shows as 80.
            item.setTitle(sensorService.getContext().getString(R.string.live_menu_info_battery, (int) battery.getValue()));
        }
    }
}
