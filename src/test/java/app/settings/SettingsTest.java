/*
 * Robolectric tests of the settings screen, opened from the live screen's menu. They cover
 * preference summaries, the e-mail and community account entries, the wind alert threshold dialog,
 * the installation id and terms entries, and the hidden test mode. Some tests hold for only one
 * edition and are skipped in the other through assumptions on Application.isBl1000.
 */
package app.settings;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import androidx.preference.Preference;
import ch.galmevel.windooble.android.Application;
import ch.galmevel.windooble.android.Host;
import ch.galmevel.windooble.android.bl1000.R;
import ch.galmevel.windooble.android.community.CommunityServer;
import ch.galmevel.windooble.android.ui.settings.CommunityAccountLoginActivity;
import ch.galmevel.windooble.android.ui.settings.TestModeActivity;
import ch.galmevel.windooble.android.ui.terms.TermsActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import preferences.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Host host;
    SettingsFragment settings;

    @Before
    public void openSettings() {
        host = new Host().start();
        // Menu.FIRST is the item that opens settings, and the settings fragment fills the
        // activity's content view.
        host.tap(Menu.FIRST);
        settings = (SettingsFragment) host.activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    String summary(String key) {
        Preference preference = settings.findPreference(key);
        // null means the preference is absent in this edition or state; a present preference
        // without a summary becomes the text "null".
        return preference == null ? null : String.valueOf(preference.getSummary());
    }

    Intent click(String key) {
        settings.findPreference(key).performClick();
        // Pumping runs the work the click posted; the return value is the next activity started,
        // or null if the click started none.
        host.pump();
        return shadowOf(host.activity).getNextStartedActivity();
    }

    /**
     * Opens the key's threshold dialog, types the value and presses the given button, so each call
     * simulates one full edit.
     */
    void setThreshold(String key, String value, int button) {
        click(key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.wind_alert_threshold_value)).setText(value);
        dialog.getButton(button).performClick();
        host.pump();
    }

    @Test
    public void opensWithSummariesOfTheEdition() {
        assertEquals("1.0 build 1", summary("pref_about_version"));
        // The summary shows only the part of the id before the first dash, upper-cased, while the
        // entry's dialog shows the whole id.
        assertEquals(host.app.getInstallationId().split("-")[0].toUpperCase(), summary("pref_about_installation_id"));
        // The warning threshold exists only in the BL-1000 edition, the e-mail entry only in the
        // standard edition, and the test mode entry only once test mode is on.
        assertEquals(Application.isBl1000(), summary("pref_alerts_wind_warning_threshold") != null);
        assertEquals(Application.isBl1000() ? null : "No e-mail set", summary("pref_sharing_email"));
        assertNull(summary("pref_test_mode"));
    }

    @Test
    public void emailChangeUpdatesItsSummaryAndTheCommunityAccount() {
        assumeFalse(Application.isBl1000());
        CommunityServer.register("ann@example.org", "secret", "ann");
        // commit stores synchronously, so the change is in the store before the asserts. Storing a
        // registered e-mail fills in its account's username, and switching to another e-mail
        // clears it.
        PreferenceStore.get(host.app).edit().putString("pref_sharing_email", "ann@example.org").commit();
        assertEquals("ann@example.org", summary("pref_sharing_email"));
        assertEquals("ann", PreferenceStore.get(host.app).getString("pref_community_account_username", null));
        PreferenceStore.get(host.app).edit().putString("pref_sharing_email", "bob@example.org").commit();
        assertNull(PreferenceStore.get(host.app).getString("pref_community_account_username", null));
    }

    @Test
    public void accountEntryOpensTheLogin() {
        assumeFalse(Application.isBl1000());
        CommunityServer.register("ann@example.org", "secret", "ann");
        Intent login = click("pref_community_account_username");
        Activity screen = Robolectric.buildActivity(CommunityAccountLoginActivity.class, login).setup().get();
        Host.click(screen.getWindow().getDecorView(), "Log in");
        // Empty fields and then a wrong password each produce a toast; only the right password
        // finishes the screen with result code 1 and stores the username.
        assertEquals("Enter e-mail and password.", ShadowToast.getTextOfLatestToast());
        EditText email = (EditText) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).findFocus();
        ((EditText) email).setText("ann@example.org");
        ((EditText) ((android.view.ViewGroup) email.getParent()).getChildAt(1)).setText("wrong");
        Host.click(screen.getWindow().getDecorView(), "Log in");
        assertEquals("Log-in refused.", ShadowToast.getTextOfLatestToast());
        ((EditText) ((android.view.ViewGroup) email.getParent()).getChildAt(1)).setText("secret");
        Host.click(screen.getWindow().getDecorView(), "Log in");
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals("ann", PreferenceStore.get(host.app).getString("pref_community_account_username", null));
        // Delivering the result back to the settings activity makes it refresh the account entry's
        // summary.
        shadowOf(host.activity).receiveResult(login, 1, null);
        assertEquals("Log in to the community", summary("pref_community_account_username"));
    }

    @Test
    public void thresholdDialogSetsUnsetsAndShowsOrderingErrors() {
        assumeTrue(Application.isBl1000());
        // With normal 10, warning 8 and danger 20, the first two break the required rising order,
        // so both summaries carry an ordering error while the valid danger value shows plainly.
        setThreshold("pref_alerts_wind_normal_threshold", "10", AlertDialog.BUTTON_POSITIVE);
        setThreshold("pref_alerts_wind_warning_threshold", "8", AlertDialog.BUTTON_POSITIVE);
        setThreshold("pref_alerts_wind_danger_threshold", "20", AlertDialog.BUTTON_POSITIVE);
        assertEquals("10.0: not below warning and danger", summary("pref_alerts_wind_normal_threshold"));
        assertEquals("8.0: not above normal 10.0", summary("pref_alerts_wind_warning_threshold"));
        assertEquals("20.0", summary("pref_alerts_wind_danger_threshold"));
        // A blank and a lone dot are not accepted, and the neutral button discards the typed 5, so
        // danger stays 20.0.
        setThreshold("pref_alerts_wind_danger_threshold", " ", AlertDialog.BUTTON_POSITIVE);
        setThreshold("pref_alerts_wind_danger_threshold", ".", AlertDialog.BUTTON_POSITIVE);
        setThreshold("pref_alerts_wind_danger_threshold", "5", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("20.0", summary("pref_alerts_wind_danger_threshold"));
        // The negative button unsets the threshold, which is stored as -1; with normal gone,
        // warning no longer conflicts and its error disappears.
        setThreshold("pref_alerts_wind_normal_threshold", "", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(-1f, PreferenceStore.get(host.app).getFloat("pref_alerts_wind_normal_threshold", 0), 0);
        assertEquals("Not set", summary("pref_alerts_wind_normal_threshold"));
        assertEquals("8.0", summary("pref_alerts_wind_warning_threshold"));
    }

    @Test
    public void installationIdEntryShowsTheWholeId() {
        click("pref_about_installation_id");
        assertEquals(host.app.getInstallationId().toUpperCase(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void termsEntryOpensTheTermsToView() {
        Intent terms = click("pref_about_terms");
        assertTrue(terms.getBooleanExtra(TermsActivity.EXTRA_VIEW_ONLY, false));
        Activity screen = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        assertFalse(Host.texts(screen).contains("Accept"));
    }

    @Test
    public void sevenQuickVersionTapsTurnTestModeOnAndTheTestModeScreenOff() {
        // Six taps followed by a 1.1 s pause leave test mode off, because the pause breaks the
        // run; the tap after the pause plus six more make seven quick taps, which turn it on.
        for (int i = 0; i < 6; i++) {
            click("pref_about_version");
        }
        host.advance(1100);
        click("pref_about_version");
        assertFalse(host.app.isTestMode());
        for (int i = 0; i < 6; i++) {
            click("pref_about_version");
        }
        assertTrue(host.app.isTestMode());
        assertEquals("Test mode activated", ShadowToast.getTextOfLatestToast());
        Intent testMode = click("pref_test_mode");
        TestModeActivity screen = Robolectric.buildActivity(TestModeActivity.class, testMode).setup().get();
        ((TestModeFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("pref_test_mode").performClick();
        assertEquals("Test mode deactivated", ShadowToast.getTextOfLatestToast());
        // Turning test mode off from its own screen finishes that screen, and pausing and resuming
        // settings then removes the test mode entry again.
        assertTrue(screen.isFinishing());
        host.controller.pause().resume();
        assertNull(summary("pref_test_mode"));
    }
}
