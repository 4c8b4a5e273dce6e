/*
 * Keeps the community user name in the preference store. refresh looks it up by the sharing e-mail
 * saved in the settings, and logIn asks the server with e-mail and password. Both end in
 * setUserName, which removes the key when there is no name.
 */
package ch.galmevel.windooble.android.community;

import android.content.Context;
import android.content.SharedPreferences;

import ch.galmevel.windooble.android.bl1000.R;

import preferences.PreferenceStore;

/**
 * The user's account at the community server: its user name is kept in the preference store.
 */
public class CommunityAccount {

    private final Context context;

    public CommunityAccount(Context context) {
        // Only the application context is kept, so an activity passed in is not held.
        this.context = context.getApplicationContext();
    }

    /**
     * Looks up the account of the current sharing e-mail and keeps its user name, or clears it
     * when the server knows none.
     */
    public void refresh(Context context) {
        SharedPreferences preferences = PreferenceStore.get(context);
        String email = preferences.getString(context.getString(R.string.pref_sharing_email), null);
        // With no e-mail saved, the server is not asked and the stored name is cleared.
        setUserName(email == null ? null : CommunityServer.findUserName(email));
    }

    /**
     * Logs in at the community server and keeps the user name that it answers.
     *
     * @return whether the server accepted the log-in
     */
    public boolean logIn(String email, String password) {
        String userName = CommunityServer.logIn(email, password);
        // A refused log-in leaves any stored name as it was.
        if (userName != null) {
            setUserName(userName);
        }
        return userName != null;
    }

    private void setUserName(String userName) {
        String key = context.getString(R.string.pref_community_account_username);
        SharedPreferences.Editor editor = PreferenceStore.get(context).edit();
        (userName == null ? editor.remove(key) : editor.putString(key, userName)).apply();
    }
}
