/*
 * Keeps the current wind level in a field and changes it only through onWindSpeed, which does
 * nothing until start has been called. The thresholds are read from the preference store on every
 * reading, so changed settings apply from the next value on. A rise posts a notification through
 * alert unless alerts are muted. The listener hears of every level change and every mute toggle.
 * The mute flag lives in the same preferences under KEY_ALERTS_MUTED.
 */
package ch.galmevel.windooble.android.ui.live;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ch.galmevel.windooble.android.bl1000.R;

import characteristics.MeasuredValue;
import common.AppSettings;
import helpers.NotificationPermissions;
import preferences.PreferenceStore;

/**
 * Turns wind speed readings into the wind level with the three thresholds of the settings (in the
 * user's speed unit; a negative one is unset): the level rises to 1 (warning) at or above the
 * warning threshold and to 2 (danger) at or above the danger threshold, and falls back only below
 * the normal threshold. A rise raises an alert unless alerts are muted.
 */
public class ValueTracker {

    public interface Listener {
        void onWindLevelChanged(int levelType, boolean isMuted);
    }

    static final String KEY_ALERTS_MUTED = "alerts_muted";
    private static final String CHANNEL = "wind_alerts";

    private final Context context;
    private Listener listener;
    private boolean started;
    /**
     * 0 normal, 1 warning, 2 danger; starts at 0 and is not reset by stop, so a restart continues
     * from the last level.
     */
    private int level;

    public ValueTracker(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /**
     * Static so that others can read the flag without an instance; it defaults to unmuted.
     */
    public static boolean isMuted(Context context) {
        return PreferenceStore.get(context).getBoolean(KEY_ALERTS_MUTED, false);
    }

    /**
     * Flips the stored flag and reports the unchanged level together with the new flag.
     */
    public void toggleAlerts() {
        boolean muted = !isMuted(context);
        PreferenceStore.get(context).edit().putBoolean(KEY_ALERTS_MUTED, muted).apply();
        if (listener != null) {
            listener.onWindLevelChanged(level, muted);
        }
    }

    public void onWindSpeed(MeasuredValue value, AppSettings settings) {
        if (!started) {
            return;
        }
        SharedPreferences preferences = PreferenceStore.get(context);
        float normal = preferences.getFloat(context.getString(R.string.pref_alerts_wind_normal_threshold), -1f);
        float warning = preferences.getFloat(context.getString(R.string.pref_alerts_wind_warning_threshold), -1f);
        float danger = preferences.getFloat(context.getString(R.string.pref_alerts_wind_danger_threshold), -1f);
        double speed = value.getValue(settings);
        // Example: with warning 6 and danger 10, a speed of 7 gives band 1 and 12 gives band 2. A
        // negative (unset) threshold never matches.
        int band = danger >= 0f && speed >= danger ? 2 : warning >= 0f && speed >= warning ? 1 : 0;
        // Without a normal threshold, the level follows the band down too.
        boolean fallsBack = normal >= 0f ? speed < normal : band == 0;
        // Example with normal 4: from level 2, a speed of 7 gives band 1 but no fall back, so the
        // level stays 2; a speed of 3 falls back to band 0.
        int newLevel = band > level || fallsBack ? band : level;
        if (newLevel == level) {
            return;
        }
        boolean muted = isMuted(context);
        // Only rises notify; a fall reaches the listener without a notification.
        if (newLevel > level && !muted) {
            alert(newLevel, value.formatWithUnit(settings, context));
        }
        level = newLevel;
        if (listener != null) {
            listener.onWindLevelChanged(level, muted);
        }
    }

    @SuppressLint("MissingPermission")
    private void alert(int level, String speed) {
        // Without notification permission, nothing is posted, but the level still changes.
        if (!NotificationPermissions.hasPermission(context)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, context.getString(R.string.pref_category_alerts), NotificationManager.IMPORTANCE_HIGH));
        }
        // The fixed id 1 makes each alert replace the previous one; auto cancel removes it when
        // tapped.
        NotificationManagerCompat.from(context).notify(1, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.live_wind_arrow)
                .setContentTitle(context.getString(level == 2 ? R.string.live_alert_danger : R.string.live_alert_warning, speed))
                .setAutoCancel(true)
                .build());
    }
}
