package br.com.melrera.minhasnotas.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.plus.model.people.Person;

/**
 * Signs a Google account in: without an account name it lets the user pick one of the device's
 * Google accounts through the platform's account chooser; with one (the account stored in
 * AccountPrefs) it signs that account in again. The account is kept in AccountPrefs, its profile
 * (name and picture) is loaded, and every outcome is reported to the {@link LoginListener}.
 */
public class LoginHelper {
    private static final String TAG = AppLogger.makeLogTag(LoginHelper.class);

    /**
     * Request code of the account chooser; the hosting activity forwards its results to
     * {@link #onActivityResult(int, int, Intent)}. Billing uses 10001.
     */
    public static final int REQUEST_CODE_PICK_ACCOUNT = 9000;

    public interface LoginListener {
        /**
         * The account is signed in and stored; newlyAuthenticated is true when the user has just
         * picked it.
         */
        void onAuthSuccess(String accountName, boolean newlyAuthenticated);

        void onAuthFailure(String errorMessage);

        void onAuthCancelled();

        /**
         * The profile of the signed-in account is stored in AccountPrefs.
         */
        void onPlusInfoLoaded(String accountName);
    }

    private final Activity mActivity;
    private final Context mAppContext;
    private final LoginListener mListener;
    private String mAccountName;
    private boolean mStarted;
    private boolean mPickingAccount;

    public LoginHelper(Activity activity, LoginListener listener, String accountName) {
        mActivity = activity;
        mAppContext = activity.getApplicationContext();
        mListener = listener;
        mAccountName = accountName;
    }

    public LoginHelper(Activity activity, LoginListener listener) {
        this(activity, listener, null);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void start() {
        mStarted = true;
        if (TextUtils.isEmpty(mAccountName)) {
            pickAccount();
        } else {
            AppLogger.log(TAG, "Signing in " + mAccountName);
            signIn(mAccountName, false);
        }
    }

    public void stop() {
        AppLogger.log(TAG, "Stopping helper for " + mAccountName);
        mStarted = false;
    }

    /**
     * Forgets the account; the hosting activity clears AccountPrefs itself.
     */
    public void logout() {
        AppLogger.log(TAG, "Logging out " + mAccountName);
        stop();
        mAccountName = null;
        mPickingAccount = false;
    }

    /**
     * @return true when the result was the account chooser's, false when it belongs to someone
     * else.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PICK_ACCOUNT) {
            return false;
        }

        mPickingAccount = false;
        String accountName = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(accountName)) {
            AppLogger.log(TAG, "Account picked: " + accountName);
            mAccountName = accountName;
            signIn(accountName, true);
        } else {
            AppLogger.log(TAG, "Account picking cancelled.");
            mListener.onAuthCancelled();
        }
        return true;
    }

    private void pickAccount() {
        // A chooser already on screen answers through onActivityResult.
        if (mPickingAccount) {
            return;
        }

        String[] accountTypes = new String[]{AccountPrefs.ACCOUNT_TYPE};
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, null, null, null, null);
        } else {
            intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, false, null, null, null, null);
        }
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
            mPickingAccount = true;
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(TAG, "No account chooser on this device.", e);
            mListener.onAuthFailure(e.getMessage());
        }
    }

    private void signIn(String accountName, boolean newlyAuthenticated) {
        AccountPrefs.setActiveAccount(mAppContext, accountName);
        mListener.onAuthSuccess(accountName, newlyAuthenticated);

        Person person = Person.load(mAppContext, accountName);
        AccountPrefs.setUserProfile(mAppContext, person.getDisplayName(), person.getImageUrl());
        mListener.onPlusInfoLoaded(accountName);
    }
}
