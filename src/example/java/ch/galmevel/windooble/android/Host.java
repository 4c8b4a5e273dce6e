/*
 * Drives the app under Robolectric the way the Android system would. start() prepares the
 * measurement service and its binding before it launches MainActivity. pump() then idles the main
 * looper, creates and starts every service the app asked for, and answers Bluetooth-enable and
 * permission requests according to allow. The tap, click and advance helpers all end with pump(),
 * so the app has settled when they return; screen() and texts() read back the visible text.
 * start() and pump() share the services map, so each service class is created at most once per
 * Host.
 */
package ch.galmevel.windooble.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import androidx.appcompat.view.menu.MenuBuilder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ch.galmevel.windooble.android.measuring.MeasurementService;

/**
 * The host's part under Robolectric, and no more: it launches MainActivity, creates the app's
 * services when the app binds or starts them, and answers permission and Bluetooth-enable
 * requests as a user tapping "Allow" would (or "Deny", with {@link #allow} false).
 */
public class Host {

    public final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class. A later start request for a known class calls
     * onStartCommand on the existing instance; it is not created a second time.
     */
    public final Map<Class<?>, Service> services = new HashMap<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Read each time pump() answers a request, so changing it between calls changes only the
     * answers to later requests.
     */
    public boolean allow = true;

    public Host start() {
        // The service is created and registered for binding before the activity is built. A
        // bindService made while the activity is set up then receives this binder.
        MeasurementService service = Robolectric.setupService(MeasurementService.class);
        services.put(MeasurementService.class, service);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MeasurementService.class), service.onBind(null));
        // setup() runs create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Work the activity posted during setup, and any requests it made, are handled before
        // start() returns.
        pump();
        return this;
    }

    /** Runs the main looper and answers what the app asked of the system, until nothing is left. */
    public void pump() {
        // Each round idles the looper, delivers all started services, and answers at most one
        // activity request. The loop ends after the first round with no request it recognises. For
        // example, once a permission is answered, the next round sees whatever the app asks for in
        // reaction.
        for (boolean acted = true; acted; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes each intent as it returns it, so this inner loop ends
            // once every start request is delivered. Idling after each one lets that service's
            // posted work run before the next.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type = serviceClass(intent);
                // A class seen for the first time gets Robolectric's full service setup. Flags are
                // always 0 and the start ID always 1.
                services.computeIfAbsent(type, t -> Robolectric.setupService(type)).onStartCommand(intent, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
            ShadowActivity shadow = shadowOf(activity);
            // peek leaves the request queued. A request not recognised below therefore stays in
            // place and ends the loop.
            ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
            String action = started != null ? started.intent.getAction() : null;
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
                // Removed first, so the next round looks at a later request instead of this one
                // again.
                take(shadow);
                // The adapter state changes before the result arrives, so the app finds Bluetooth
                // on exactly when RESULT_OK comes.
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(allow);
                shadow.receiveResult(started.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
                take(shadow);
                String[] permissions = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[permissions.length];
                // Every requested permission gets the same answer. For example, two names with
                // allow false give two PERMISSION_DENIED entries.
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (allow) {
                    // Granting in the shadow application too makes later permission checks agree
                    // with the result delivered below.
                    shadowOf(app).grantPermissions(permissions);
                }
                // Sent under the framework's who-string for permission requests, so the activity
                // routes it to its permission-result callback instead of onActivityResult. The
                // extras carry the names and results as the system would return them.
                shadow.internalCallDispatchActivityResult("@android:requestPermissions:", started.requestCode, Activity.RESULT_OK,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            } else {
                acted = false;
            }
        }
    }

    /** The system took the request: it leaves the lists of started activities. */
    private static void take(ShadowActivity shadow) {
        // The request sits both in the for-result list and in the general list of started
        // activities. Taking it from both leaves neither holding it for a later look.
        shadow.getNextStartedActivityForResult();
        shadow.getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The class comes from the intent's explicit component.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked, so callers of pump() need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass on the main looper, answering the app on the way. */
    public void advance(long millis) {
        // idleFor moves the looper clock forward and runs tasks as they come due; advance(10000),
        // for example, lets a task delayed by 10 seconds fire. pump() then answers whatever those
        // tasks asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** The options menu, as the system builds and prepares it before showing it. */
    public Menu menu() {
        // A fresh menu is built on every call, so its items reflect the activity's current state.
        Menu menu = new MenuBuilder(activity);
        // Creating comes before preparing, as the system does it, so the prepare step can hide or
        // change items that create added.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps an item of the options menu. */
    public void tap(int itemId) {
        // The item is looked up in a freshly built menu. An ID not in it passes null on to the
        // activity.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(itemId));
        pump();
    }

    /** The texts that the screen shows: the visible menu items, the window and the dialog on top. */
    public String screen() {
        // Sections are tagged [menu], [window] and [dialog], and each text is followed by " |".
        // With one visible item "Settings", the result starts "[menu] Settings |[window]".
        StringBuilder out = new StringBuilder("[menu]");
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are left out, so the list matches what a user could open.
            if (menu.getItem(i).isVisible()) {
                out.append(' ').append(menu.getItem(i).getTitle()).append(" |");
            }
        }
        out.append("[window]");
        texts(activity.getWindow().getDecorView(), out);
        // Only the most recent dialog is checked, and only while it still shows; a dismissed
        // dialog adds no section.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString().trim();
    }

    /** Taps the visible view that shows this text, as a user does. */
    public static boolean click(View view, String text) {
        // An invisible view hides its whole subtree, so nothing under it can be tapped.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The text must match exactly, including case. The first match in depth-first order is
        // tapped, and its performClick result is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        // Children are searched in order, so an earlier child wins when two views show the same
        // text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    public void click(String text) {
        // Whether a view was found is ignored; pump() runs either way.
        click(activity.getWindow().getDecorView(), text);
        pump();
    }

    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Uses the same visibility rule as click(): invisible subtrees are skipped and empty texts
     * left out. Parents come before their children in the output.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(' ').append(((TextView) view).getText()).append(" |");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
