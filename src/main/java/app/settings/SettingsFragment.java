/*
 * Shows a preference screen and keeps each entry's summary in step with the stored values, opening
 * dialogs or activities when certain entries are tapped. onCreatePreferences loads the XML and
 * caches the entries it needs. onCreate reaches it through super.onCreate, then hides categories
 * by edition and attaches click handlers. onResume rebuilds every summary, and while the fragment
 * is started, shared-preference changes update one summary at a time. The three wind thresholds
 * are edited through WindThresholdDialogListener, which stores the float and calls back into
 * updateThresholdSummaries to flag values that break their required ordering.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.ui.settings.CommunityAccountLoginActivity;
import ch.galmevel.windooble.android.ui.settings.TestModeActivity;
import ch.galmevel.windooble.android.ui.terms.TermsActivity;

import preferences.PreferenceStore;

/**
 * Displays the {@link Application}'s preferences and allows the user to
 * change them.<p>
 * 
 * The resource ID of a preferences screen XML file can optionally be supplied
 * as the argument {@link #PREFERENCES_RES_ID_KEY} to display the preferences
 * contained in that preferences screen instead of {@link R.xml#preferences}.
 * That way one can reuse the logic in this fragment with a different
 * preferences screen.
 */
public class SettingsFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * Argument key for an XML resource ID; the class-name prefix keeps it apart from other
     * argument keys in the same Bundle.
     */
    public static final String PREFERENCES_RES_ID_KEY = SettingsFragment.class.
        getName() + ".PREFERENCES_RES_ID"; 
    
    /**
     * Created in onCreate on the main thread and used only to delay resetTapCount.
     */
    private Handler handler;
    /**
     * Number of version taps in the current streak; only resetTapCount sets it back to zero.
     */
    private int tapCount;
    /**
     * Cached entries: any may be null when the loaded screen has no entry for that key, so every
     * use checks first.
     */
    private Preference accountPref;
    private CheckBoxPreference communityPref;
    private Preference emailPref;
    private Preference nicknamePref;
    private Preference termsPref;
    private Preference versionPref;
    private Preference installationIdPref;
    private Preference testModePref;
    private Preference warningThresholdPref;
    private Preference dangerThresholdPref;
    private Preference normalThresholdPref;
    /**
     * Categories removed in onCreate depending on the edition; also null when absent from the
     * loaded XML.
     */
    private PreferenceCategory sharingCategory;
    private PreferenceCategory alertsCategory;
    private PreferenceCategory trackingCategory;
    
    /**
     * Posted one second after each version tap; if it runs, no tap came in time and the streak
     * restarts.
     */
    private Runnable resetTapCount = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
        }
    };
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(getPreferencesResId());
        // The casts assume the XML declares these keys with those preference types; a different
        // type there would throw ClassCastException.
        communityPref = (CheckBoxPreference) findPreference(R.string.pref_sharing_community);
        accountPref = findPreference(R.string.pref_community_account_username);
        nicknamePref = findPreference(R.string.pref_sharing_nickname);
        emailPref = findPreference(R.string.pref_sharing_email);
        versionPref = findPreference(R.string.pref_about_version);
        installationIdPref = findPreference(R.string.pref_about_installation_id);
        termsPref = findPreference(R.string.pref_about_terms);
        testModePref = findPreference(R.string.pref_test_mode);
        sharingCategory = (PreferenceCategory) findPreference(R.string.pref_sharing);
        alertsCategory = (PreferenceCategory) findPreference(R.string.pref_alerts);
        warningThresholdPref = findPreference(R.string.pref_alerts_wind_warning_threshold);
        dangerThresholdPref = findPreference(R.string.pref_alerts_wind_danger_threshold);
        normalThresholdPref = findPreference(R.string.pref_alerts_wind_normal_threshold);
        trackingCategory = (PreferenceCategory) findPreference(R.string.pref_tracking);
    }
    
    /**
     * Uses the value of the argument {@link #PREFERENCES_RES_ID_KEY} obtained
     * from {@link #getArguments()} to determine which preferences screen XML file
     * to load. If it can't be found, {@link R.xml#preferences} is used.
     * 
     * @return the resource ID of the preferences screen XML file to use
     */
    private int getPreferencesResId() {
        // Arguments may be null when the fragment was created without a Bundle, which falls
        // through to the default screen.
        final Bundle extras = getArguments();
        if (extras != null && extras.containsKey(PREFERENCES_RES_ID_KEY)) {
            return extras.getInt(PREFERENCES_RES_ID_KEY);
        }
        return R.xml.preferences;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the preference views with the settings theme
        return super.onCreateView(inflater.cloneInContext(new ContextThemeWrapper(
                getActivity(), R.style.SettingsTheme)), container, savedInstanceState);
    }

    /**
     * super.onCreate must come first: PreferenceFragmentCompat calls onCreatePreferences from it,
     * which fills the cached fields used below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Tracking edition hides sharing and keeps alerts and tracking; any other edition does the
        // reverse.
        if (Application.isTrackingEdition() && sharingCategory != null) {
            getPreferenceScreen().removePreference(sharingCategory);
        }
        if (!Application.isTrackingEdition() && alertsCategory != null) {
            getPreferenceScreen().removePreference(alertsCategory);
        }
        if (!Application.isTrackingEdition() && trackingCategory != null) {
            getPreferenceScreen().removePreference(trackingCategory);
        }
        if (accountPref != null) {
            // Each listener returns true so the click counts as handled and the entry does nothing
            // else.
            accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openCommunityLogin();
                    return true;
                }
            });
        }
        if (installationIdPref != null) {
            installationIdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showInstallationId();
                    return true;
                }
            });
        }
        if (termsPref != null) {
            termsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openTerms();
                    return true;
                }
            });
        }
        if (versionPref != null) {
            versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    handleVersionTap();
                    return true;
                }
            });
        }
        if (testModePref != null) {
            testModePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openTestMode();
                    return true;
                }
            });
        }
        // Threshold entries share one listener class, parameterised by the string resource ID of
        // their key.
        setThresholdClickListener(R.string.pref_alerts_wind_warning_threshold);
        setThresholdClickListener(R.string.pref_alerts_wind_danger_threshold);
        setThresholdClickListener(R.string.pref_alerts_wind_normal_threshold);
    }

    private void openTestMode() {
        startActivity(new Intent(getActivity(), TestModeActivity.class));
    }

    /**
     * Activates the test mode once the version entry has been tapped seven times
     * with less than a second between the taps.
     */
    private void handleVersionTap() {
        if (getAppInstance().isTestMode()) {
            return;
        }
        handler.removeCallbacks(resetTapCount);
        handler.postDelayed(resetTapCount, 1000);
        if (++tapCount == 7) {
            activateTestMode();
        }
    }

    private void activateTestMode() {
        getAppInstance().setTestMode(true);
        // Refreshes the About group at once so the test-mode entry appears without leaving the
        // screen.
        updateTestModeVisibility();
        Toast.makeText(getContext(),
                R.string.pref_about_test_mode_activated, Toast.LENGTH_SHORT).show();
    }

    private void openTerms() {
        final Intent intent = new Intent(getActivity(), TermsActivity.class);
        // Opens the terms read-only, without requiring acceptance.
        intent.putExtra(TermsActivity.EXTRA_VIEW_ONLY, true);
        intent.putExtra(TermsActivity.EXTRA_ACCEPT_REQUIRED, false);
        startActivity(intent);
    }

    private void showInstallationId() {
        // Nothing is shown while the application has no installation ID yet.
        final String installationId = ((Application) getActivity().getApplication()).getInstallationId();
        if (installationId != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.pref_about_full_installation_id);
            builder.setMessage(installationId.toUpperCase());
            builder.show();
        }
    }

    private void openCommunityLogin() {
        final Intent intent = new Intent(getActivity(), CommunityAccountLoginActivity.class);
        // Request code 1 must match the check in onActivityResult, or a successful login won't
        // refresh the summary.
        startActivityForResult(intent, 1);
    }
    
    @Override
    public void onResume() {
        // Summaries are rebuilt here because changes made while the fragment was stopped, for
        // example in the login activity, reached no listener.
        super.onResume();
        refreshSummaries();
    }

    private Application getAppInstance() {
        return (Application) getActivity().getApplication();
    }

    /**
     * Registers this fragment for changes of the preferences.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop so the listener is registered only while the fragment is started.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Unregisters this fragment from changes of the preferences.
     */
    @Override
    public void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Resolves a string resource to the key used in the XML; returns null when the screen has no
     * such entry.
     */
    private Preference findPreference(int stringResId) {
        return findPreference(getString(stringResId));
    }

    /**
     * Iterates over all preferences and refreshes their summaries.
     */
    private void refreshSummaries() {
        // Only keys that already have a stored value are visited; entries never written keep their
        // XML summary until one of the explicit calls below covers them.
        for (final String key : getPreferenceScreen().getSharedPreferences().getAll().keySet()) {
            final Preference preference = findPreference(key);
            if (preference != null) {
                updateSummary(preference);
            }
        }
        updateNicknameSummary();
        updateEmailSummary();
        updateCommunityAccountSummary();
        updateAboutSummaries();
        updateTestModeVisibility();
        // Each threshold first gets its plain summary; updateThresholdSummaries then runs last so
        // any ordering error replaces it.
        updateThresholdSummary(warningThresholdPref);
        updateThresholdSummary(dangerThresholdPref);
        updateThresholdSummary(normalThresholdPref);
        updateThresholdSummaries();
    }

    private void updateAboutSummaries() {
        if (versionPref != null) {
            try {
                final PackageInfo packageInfo = getActivity().getPackageManager().
                        getPackageInfo(getActivity().getPackageName(), 0);
                // Produces text such as "2.3 build 41" from the package's versionName and
                // versionCode.
                versionPref.setSummary(packageInfo.versionName+" build "+packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package is expected to be found; this fallback keeps the summary
                // from staying empty.
                versionPref.setSummary("N/A");
            }
        }
        if (installationIdPref != null) {
            final String installationId = ((Application) getActivity().getApplication()).getInstallationId();
            if (installationId != null) {
                // The summary keeps only the part before the first hyphen, so "ab12-cd34-ef56"
                // becomes "AB12"; tapping shows the full uppercase ID.
                installationIdPref.setSummary(installationId.replaceFirst("-.*", "").toUpperCase());
            }
        }
    }

    private void updateTestModeVisibility() {
        if (testModePref == null) {
            return;
        }
        // The test-mode entry lives in the About category, which is looked up by key and assumed
        // present whenever testModePref is.
        final PreferenceCategory aboutPreferenceGroup = getPreferenceScreen()
                .findPreference(getString(R.string.pref_about));
        if (getAppInstance().isTestMode()) {
            // This is null when the entry is not currently in the group, which prevents adding it
            // twice.
            final Preference testModePrefInGroup = aboutPreferenceGroup.findPreference(getString(R.string.pref_test_mode));
            if (testModePrefInGroup == null) {
                aboutPreferenceGroup.addPreference(testModePref);
            }
        } else {
            // Removing an entry that isn't in the group leaves the group unchanged, so this branch
            // needs no membership check.
            aboutPreferenceGroup.removePreference(testModePref);
        }
    }

    private void updateCommunityAccountSummary() {
        if (accountPref == null) {
            return;
        }
        // Always shows the same italic placeholder, whatever the login state.
        accountPref.setSummary(italicSummary(getString(R.string.pref_community_account_placeholder)));
    }

    private void updateEmailSummary() {
        if (emailPref == null) {
            return;
        }
        final SharedPreferences p = PreferenceStore.get(getActivity());
        final String email = p.getString(getString(R.string.pref_sharing_email), null);
        // Null, empty or whitespace-only addresses count as unset and show the italic placeholder.
        if (email == null || email.trim().isEmpty()) {
            emailPref.setSummary(italicSummary(getString(R.string.pref_account_email_placeholder)));
        } else {
            emailPref.setSummary(email);
        }
    }

    private void updateNicknameSummary() {
        if (nicknamePref == null) {
            return;
        }
        final SharedPreferences p = PreferenceStore.get(getActivity());
        final String nickname = p.getString(getString(R.string.pref_sharing_nickname), null);
        // Same rule as the e-mail: blank nicknames fall back to the placeholder.
        if (nickname == null || nickname.trim().isEmpty()) {
            nicknamePref.setSummary(italicSummary(getString(R.string.pref_account_nickname_placeholder)));
        } else {
            nicknamePref.setSummary(nickname);
        }
    }

    private SpannableString italicSummary(String text) {
        final SpannableString s = new SpannableString(text);
        // The span covers the whole text, so the entire summary renders in italics.
        s.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, s.length(), 0);
        return s;
    }

    private void updateSummary(Preference p) {
        if (p == null) {
            return;
        }
        // Nickname, e-mail and thresholds have dedicated formatting; other keys fall to the
        // generic branch.
        if (nicknamePref != null && nicknamePref.getKey().equals(p.getKey())) {
            updateNicknameSummary();
        } else if (emailPref != null && emailPref.getKey().equals(p.getKey())) {
            updateEmailSummary();
        } else if (isThresholdKey(p.getKey())) {
            updateThresholdSummary(p);
        } else {
            CharSequence summary;
            if (p instanceof ListPreference) {
                // List entries show the selected entry's label rather than its stored value.
                summary = ((ListPreference) p).getEntry();
            } else if (p instanceof EditTextPreference) {
                summary = ((EditTextPreference) p).getText();
            } else {
                // Other types, such as check boxes, keep the summary they already have.
                return;
            }
            p.setSummary(summary);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // An e-mail change also refreshes the community account before the summary is updated.
        if (getString(R.string.pref_sharing_email).equals(key)) {
            refreshCommunityAccount();
        }
        updateSummary(findPreference(key));
    }

    /**
     * Refreshes the community account when the e-mail of the account changes.
     */
    private void refreshCommunityAccount() {
        final Activity activity = getActivity();
        // The callback can arrive after the fragment is detached, when there is no activity to
        // reach the application.
        if (activity == null) {
            return;
        }
        ((Application) activity.getApplication()).getCommunityAccount()
                .refresh(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a login from request 1 updates the summary. Any other result leaves it as is.
        if (1 == requestCode && CommunityAccountLoginActivity.RESULT_LOGGED_IN == resultCode) {
            updateCommunityAccountSummary();
        }
    }

    private boolean isThresholdKey(String k) {
        return getString(R.string.pref_alerts_wind_warning_threshold).equals(k) ||
                getString(R.string.pref_alerts_wind_danger_threshold).equals(k) ||
                getString(R.string.pref_alerts_wind_normal_threshold).equals(k);
    }

    /**
     * A stored value of -1 (the default) or any negative value means unset and shows the italic
     * placeholder; 0 or above shows the number, e.g. 12.5 becomes "12.5".
     */
    private void updateThresholdSummary(Preference p) {
        if (p == null) {
            return;
        }
        float threshold = PreferenceStore.get(getContext()).getFloat(p.getKey(), -1f);
        final CharSequence summary = threshold >= 0f ? Float.toString(threshold) :
                italicSummary(getString(R.string.pref_alerts_wind_threshold_placeholder));
        p.setSummary(summary);
    }

    /**
     * For the three alert thresholds wind normal, wind warning and wind danger,
     * the values cannot be just any: normal must be below warning and danger, and
     * warning must be below danger. Where this doesn't hold, the summary shows an error.
     */
    final void updateThresholdSummaries() {
        // Missing thresholds read as -1, and every comparison below first requires the values
        // involved to be 0 or above, so an unset threshold is never flagged.
        float normal = PreferenceStore.get(getContext()).getFloat(getString(R.string.pref_alerts_wind_normal_threshold), -1f);
        float warning = PreferenceStore.get(getContext()).getFloat(getString(R.string.pref_alerts_wind_warning_threshold), -1f);
        float danger = PreferenceStore.get(getContext()).getFloat(getString(R.string.pref_alerts_wind_danger_threshold), -1f);
        if (normalThresholdPref != null && normal >= 0f && ((warning >= 0f && normal >= warning) || (danger >= 0f && normal >= danger))) {
            // at least one of the other thresholds is not above normal; hence, explain with the summary:
            normalThresholdPref.setSummary(getDisabledSummary(R.string.pref_alerts_wind_normal_threshold_too_high, normal));
        } else {
            updateThresholdSummary(normalThresholdPref);
        }
        // Warning checks normal first, so when both conditions fail only the lower-than-normal
        // message shows. Example: normal 10, warning 8, danger 20 flags normal and warning, while
        // danger keeps its plain summary.
        if (warningThresholdPref != null && warning >= 0f && normal >= 0f && warning <= normal) {
            warningThresholdPref.setSummary(getDisabledSummary(R.string.pref_alerts_wind_warning_lower_than_normal_error, warning, normal));
        } else if (warningThresholdPref != null && warning >= 0f && danger >= 0f && warning >= danger) {
            warningThresholdPref.setSummary(getDisabledSummary(R.string.pref_alerts_wind_warning_higher_than_danger_error, warning, danger));
        } else {
            updateThresholdSummary(warningThresholdPref);
        }
        // Danger is compared only with normal here; a danger at or below warning is reported on
        // the warning entry.
        if (dangerThresholdPref != null && danger >= 0f && normal >= 0f && danger <= normal) {
            dangerThresholdPref.setSummary(getDisabledSummary(R.string.pref_alerts_wind_danger_lower_than_normal_error, danger, normal));
        } else {
            updateThresholdSummary(dangerThresholdPref);
        }
    }

    /**
     * Obtains the disabled color from the resources and applies it as a {@link ForegroundColorSpan}
     * to a {@link SpannableString} with all the text obtained from formatting the resource text with <code>resId</code>
     * using the <code>formatArgs</code> given to this method.
     */
    private CharSequence getDisabledSummary(int resId, Object... formatArgs) {
        final SpannableString result = new SpannableString(getString(resId, formatArgs));
        // The span covers the whole formatted text so the error reads as disabled.
        final ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.preference_disabled));
        result.setSpan(colorSpan, 0, result.length(), 0);
        return result;
    }

    /**
     * Maps a threshold's string resource ID to its cached entry; any other ID is a programming
     * error and throws.
     */
    private Preference findThresholdPreference(int thresholdPrefId) {
        switch (thresholdPrefId) {
        case R.string.pref_alerts_wind_normal_threshold:
            return normalThresholdPref;
        case R.string.pref_alerts_wind_warning_threshold:
            return warningThresholdPref;
        case R.string.pref_alerts_wind_danger_threshold:
            return dangerThresholdPref;
        default:
            throw new IllegalArgumentException("Unknown wind alert threshold preference ID "+thresholdPrefId);
        }
    }

    private void setThresholdClickListener(int thresholdPrefId) {
        final Preference thresholdPref = findThresholdPreference(thresholdPrefId);
        if (thresholdPref == null) {
            return;
        }
        // The listener gets the fragment so it can read strings and refresh summaries after
        // saving.
        thresholdPref.setOnPreferenceClickListener(new WindThresholdDialogListener(this, thresholdPrefId));
    }

    /**
     * Gives the dialog title for a threshold; same IDs and error rule as findThresholdPreference.
     */
    final int getThresholdLabelRes(int thresholdPrefId) {
        switch (thresholdPrefId) {
        case R.string.pref_alerts_wind_normal_threshold:
            return R.string.pref_alerts_wind_normal_threshold_label;
        case R.string.pref_alerts_wind_warning_threshold:
            return R.string.pref_alerts_wind_warning_threshold_label;
        case R.string.pref_alerts_wind_danger_threshold:
            return R.string.pref_alerts_wind_danger_threshold_label;
        default:
            throw new IllegalArgumentException("Unknown wind alert threshold preference ID "+thresholdPrefId);
        }
    }
}
