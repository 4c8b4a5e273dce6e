/*
 * Holds app-wide state for the process. A static instance, set in onCreate, serves the static
 * edition checks. The app keeps a single binding to MeasurementService and a list of listeners
 * told when that service connects or its tracking state changes. bindMeasurementService binds at
 * most once at a time; once connected, later calls repost the connected notice instead. Test mode
 * and the installation ID live in the preference store, and the community account is made once in
 * onCreate.
 */
package ch.galmevel.windooble.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.community.CommunityAccount;
import ch.galmevel.windooble.android.measuring.MeasurementService;

import common.AppSettings;
import preferences.PreferenceStore;

/**
 * The app: its edition, the bound {@link MeasurementService} and who listens for it, test mode,
 * the installation ID and the community account.
 */
public class Application extends android.app.Application {

    /** Told when the measurement service is bound, and when its tracking state changes. */
    public interface Listener {
        void onMeasurementServiceConnected(MeasurementService service);

        void onMeasurementServiceChanged();
    }

    private static final String KEY_INSTALLATION_ID = "installation_id";

    /**
     * Set in onCreate; the static methods that read it fail before then.
     */
    private static Application instance;

    /**
     * Keeps insertion order, and addListener refuses duplicates, so each listener is told once per
     * event, in the order added.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MeasurementService measurementService;
    /**
     * True from a successful bindService call until the connection is lost. It stops a second bind
     * while the first is still waiting.
     */
    private boolean binding;
    private CommunityAccount communityAccount;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's in-process LocalBinder, so the service object is used
            // directly.
            measurementService = ((MeasurementService.LocalBinder) binder).getService();
            notifyConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            measurementService = null;
            // Cleared so that the next bindMeasurementService binds again.
            binding = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        communityAccount = new CommunityAccount(this);
    }

    /** The BL-1000 edition, chosen at build time by the resource value {@code bl1000}. */
    public static boolean isBl1000() {
        // Reads the resource on each call through the static instance, so it works only after
        // onCreate.
        return instance.getResources().getBoolean(R.bool.bl1000);
    }

    /** The tracking edition is the BL-1000 edition. */
    public static boolean isTrackingEdition() {
        return isBl1000();
    }

    /** The user's settings, or null when the fragment has no activity. */
    public static AppSettings getSettings(Fragment fragment) {
        return fragment.getActivity() != null ? new AppSettings(fragment.getActivity()) : null;
    }

    /**
     * Binds the measurement service. When it is bound already, the listeners are told again after
     * the current call returns, so that one added right after this call hears it too.
     */
    public void bindMeasurementService() {
        if (measurementService != null) {
            // Posting instead of calling directly lets a caller bind and then add its listener in
            // the same step and still be told.
            handler.post(this::notifyConnected);
        } else if (!binding) {
            // bindService returns false when the service can't be bound. binding then stays false,
            // and the next call tries again.
            binding = bindService(new Intent(this, MeasurementService.class), connection, BIND_AUTO_CREATE);
        }
    }

    public MeasurementService getMeasurementService() {
        return measurementService;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Called by the measurement service when tracking starts or stops. */
    public void notifyMeasurementServiceChanged() {
        // The list is copied first, so a listener may add or remove listeners while being told.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onMeasurementServiceChanged();
        }
    }

    private void notifyConnected() {
        // A posted notice can run after a disconnect; it is dropped then.
        if (measurementService == null) {
            return;
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onMeasurementServiceConnected(measurementService);
        }
    }

    public boolean isTestMode() {
        return PreferenceStore.get(this).getBoolean(getString(R.string.pref_test_mode), false);
    }

    public void setTestMode(boolean testMode) {
        PreferenceStore.get(this).edit().putBoolean(getString(R.string.pref_test_mode), testMode).apply();
    }

    /** A random ID, made once and kept in the preference store. */
    public String getInstallationId() {
        SharedPreferences preferences = PreferenceStore.get(this);
        String id = preferences.getString(KEY_INSTALLATION_ID, null);
        // The first call makes and stores the ID. apply writes in the background, but later reads
        // in this process see the value at once.
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_INSTALLATION_ID, id).apply();
        }
        return id;
    }

    public CommunityAccount getCommunityAccount() {
        return communityAccount;
    }
}
