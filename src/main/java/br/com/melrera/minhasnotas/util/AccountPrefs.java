package br.com.melrera.minhasnotas.util;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The Google account chosen in the app and what sign-in told about it (user name and picture),
 * kept in the default shared preferences next to the sync state of PrefUtils. LoginHelper writes
 * it; MainActivity, SyncAdapter and DeleteAllActivity read it.
 */
public class AccountPrefs {
    /**
     * Account type of the chosen account; the sync adapter is declared for the same type.
     */
    public static final String ACCOUNT_TYPE = "com.google";

    private static final String PREF_ACTIVE_ACCOUNT = "pref_active_account";
    private static final String PREF_USER_NAME = "pref_user_name";
    private static final String PREF_USER_IMAGE_URL = "pref_user_image_url";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean hasActiveAccount(Context context) {
        return !TextUtils.isEmpty(getActiveAccountName(context));
    }

    /**
     * Name (email) of the chosen account, or null when none is stored.
     */
    public static String getActiveAccountName(Context context) {
        return prefs(context).getString(PREF_ACTIVE_ACCOUNT, null);
    }

    /**
     * The chosen account as an {@link Account}, or null when none is stored.
     */
    public static Account getActiveAccount(Context context) {
        String accountName = getActiveAccountName(context);
        return TextUtils.isEmpty(accountName) ? null : new Account(accountName, ACCOUNT_TYPE);
    }

    /**
     * Storing another account than the one stored drops the profile of the previous one.
     */
    public static void setActiveAccount(Context context, String accountName) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (!TextUtils.equals(accountName, getActiveAccountName(context))) {
            editor.remove(PREF_USER_NAME).remove(PREF_USER_IMAGE_URL);
        }
        editor.putString(PREF_ACTIVE_ACCOUNT, accountName).commit();
    }

    public static String getUserName(Context context) {
        return prefs(context).getString(PREF_USER_NAME, null);
    }

    public static String getUserImageUrl(Context context) {
        return prefs(context).getString(PREF_USER_IMAGE_URL, null);
    }

    /**
     * Stores the profile sign-in reported; a null value removes the stored one.
     */
    public static void setUserProfile(Context context, String userName, String imageUrl) {
        prefs(context).edit()
                .putString(PREF_USER_NAME, userName)
                .putString(PREF_USER_IMAGE_URL, imageUrl)
                .commit();
    }

    /**
     * Forgets the account and its profile. The sync state goes with it; the next sign-in picks an
     * account anew, and that newly authenticated account gets automatic sync set up again.
     */
    public static void clearActiveAccount(Context context) {
        prefs(context).edit()
                .remove(PREF_ACTIVE_ACCOUNT)
                .remove(PREF_USER_NAME)
                .remove(PREF_USER_IMAGE_URL)
                .commit();
        resetSyncState(context);
    }

    /**
     * Back to "never synced": last attempt and success times cleared, and the stored periodic
     * interval cleared so that SyncHelper.updateSyncInterval registers the periodic sync again.
     */
    public static void resetSyncState(Context context) {
        PrefUtils.clearSyncAttempted(context);
        PrefUtils.clearSyncSucceeded(context);
        PrefUtils.setSyncInterval(context, 0);
    }
}
