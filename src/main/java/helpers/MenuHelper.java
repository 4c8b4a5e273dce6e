/*
 * Sets the title of a menu's alerts toggle item from the muted flag that ValueTracker reads for
 * the context.
 */
package helpers;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.ui.live.ValueTracker;

/**
 * The alerts item of the live menu shows whether alerts are muted.
 */
public final class MenuHelper {

    private MenuHelper() {
    }

    public static void updateMenu(Menu menu, Context context) {
        MenuItem item = menu.findItem(R.id.action_alerts_toggle);
        // A menu without this item is left unchanged.
        if (item != null) {
            item.setTitle(ValueTracker.isMuted(context) ? R.string.live_menu_alerts_muted : R.string.live_menu_alerts_on);
        }
    }
}
