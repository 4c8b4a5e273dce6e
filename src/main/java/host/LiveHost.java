/*
 * Lets the tracking helpers and TrackingController work with the live screen: TrackingHelper
 * refreshes the info item through the handler and keeps its one pending runnable here, and the
 * context is used to build dialogs.
 */
package host;

import android.content.Context;
import android.os.Handler;
import android.view.MenuItem;

/**
 * The live screen as the tracking helpers see it: the tracking info item that they refresh, and
 * the handler and runnable that refresh it.
 */
public interface LiveHost {

    MenuItem getTrackingInfoItem();

    Handler getHandler();

    /**
     * Null when no refresh is scheduled.
     */
    Runnable getPendingRunnable();

    void setPendingRunnable(Runnable runnable);

    Context getHostContext();
}
