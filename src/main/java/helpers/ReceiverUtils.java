/*
 * Wraps a one-method listener in a BroadcastReceiver and registers it with LocalBroadcastManager
 * for a list of actions. It also sets a view's background from a colour resource.
 */
package helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's local broadcasts, and a view's background colour.
 */
public final class ReceiverUtils {

    public interface Listener {
        void onReceive(Intent intent);
    }

    private ReceiverUtils() {
    }

    public static BroadcastReceiver createReceiver(final Listener listener) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The Context that the system passes is dropped; listeners get only the intent.
                listener.onReceive(intent);
            }
        };
    }

    /** Registers the receiver for the actions with the LocalBroadcastManager. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String... actions) {
        // With no actions the filter matches nothing, so the receiver never fires.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // LocalBroadcastManager delivers only broadcasts sent through it inside this process, and
        // the receiver has to be unregistered through the same manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void setBackgroundColor(Context context, View view, int colorRes) {
        // The resource id is resolved to a colour int first; passed straight to
        // setBackgroundColor, the id would be read as a colour value.
        view.setBackgroundColor(ContextCompat.getColor(context, colorRes));
    }
}
