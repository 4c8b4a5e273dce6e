/*
 * Shows the test-mode preference screen, whose switch lets the user leave test mode.
 * onCreatePreferences loads the XML and caches the switch; onCreate attaches a change listener
 * that, when the switch is turned off, shows a notice and finishes the host activity.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import ch.galmevel.windooble.android.bl1000.R;

/**
 * Unlike SettingsFragment, this screen always loads the same XML resource.
 */
public class TestModeFragment extends PreferenceFragmentCompat {

    private SwitchPreferenceCompat testModePref;

    private Preference findPreference(int stringResId) {
        return findPreference(getString(stringResId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first: super.onCreate calls onCreatePreferences, which assigns testModePref
        // used on the next line.
        super.onCreate(savedInstanceState);
        testModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only switching off acts; switching on is simply stored.
                if (!(Boolean) newValue) {
                    Toast.makeText(getContext(),
                            R.string.pref_about_test_mode_deactivated, Toast.LENGTH_LONG).show();
                    exitTestMode();
                }
                // Returning true lets the switch store the new value before the activity finishes.
                return true;
            }
        });
    }

    private void exitTestMode() {
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the preference views with the settings theme
        return super.onCreateView(inflater.cloneInContext(new ContextThemeWrapper(
                getActivity(), R.style.SettingsTheme)), container, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.test_mode_preferences);
        testModePref = (SwitchPreferenceCompat) findPreference(R.string.pref_test_mode);
    }
}
