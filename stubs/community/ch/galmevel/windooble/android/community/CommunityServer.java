/*
 * Keeps accounts in a static in-memory map keyed by trimmed, lower-cased e-mail; logIn compares
 * passwords exactly.
 */
package ch.galmevel.windooble.android.community;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the community server, a sign-in service that is not part of this project. It keeps
 * its accounts in memory and knows none until {@link #register} is called (by a test or the start
 * example).
 */
public final class CommunityServer {

    private static final Map<String, String[]> ACCOUNTS = new HashMap<>();

    private CommunityServer() {
    }

    public static synchronized void register(String email, String password, String userName) {
        ACCOUNTS.put(email.trim().toLowerCase(), new String[] {password, userName});
    }

    /** The user name of the account with this e-mail, or null. */
    public static synchronized String findUserName(String email) {
        String[] account = ACCOUNTS.get(email.trim().toLowerCase());
        return account != null ? account[1] : null;
    }

    /** The user name when e-mail and password match an account, else null. */
    public static synchronized String logIn(String email, String password) {
        String[] account = ACCOUNTS.get(email.trim().toLowerCase());
        return account != null && account[0].equals(password) ? account[1] : null;
    }
}
