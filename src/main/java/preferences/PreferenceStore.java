/*
 * Gives every caller the same default SharedPreferences, so unit choices, compass calibration
 * flags and alert thresholds share one store with the preference screens.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's one preference store: the default SharedPreferences, which the preference screens
 * write too.
 */
public final class PreferenceStore {

    private PreferenceStore() {
    }

    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
