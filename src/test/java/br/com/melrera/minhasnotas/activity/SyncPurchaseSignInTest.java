package br.com.melrera.minhasnotas.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.LocalBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.host.ShadowSyncContentResolver;
import br.com.melrera.minhasnotas.sync.SyncHelper;
import br.com.melrera.minhasnotas.util.AccountPrefs;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J19 and J20: the "sync" purchase and the Google sign-in from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SyncPurchaseSignInTest {
    /**
     * Authority under which the assertions read the account's sync requests, periodic syncs and
     * syncability.
     */
    private static final String AUTHORITY = "br.com.example.minhasnotas.provider";

    /**
     * The owned state is set through a static call, so it is reset after every test to keep one
     * test's purchase out of the next.
     */
    @After
    public void unpaid() {
        LocalBillingService.setOwnedForTests("sync", false);
    }

    /**
     * With nothing owned, both the refresh action and the sign-in button offer the upgrade;
     * accepting it ends in the error dialog for a purchase that could not start, and no account
     * chooser opens.
     */
    @Test
    public void withoutPurchaseSyncAndSignInOfferTheUpgradeWhichTheStoreRefuses() {
        MainActivity activity = start();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0));
        MaterialDialog buy = latestDialog();
        assertEquals(activity.getString(R.string.title_sync), buy.getTitleView().getText().toString());
        buy.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs what the purchase attempt posted, so the error dialog is shown before latestDialog
        // looks.
        ShadowLooper.idleMainLooper();

        MaterialDialog error = latestDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.erro), error.getTitleView().getText().toString());
        assertEquals(activity.getString(R.string.error_impossivel_iniciar_compra), error.getContentView().getText().toString());
        error.dismiss();

        clickSignIn(activity);
        assertEquals(activity.getString(R.string.title_sync), latestDialog().getTitleView().getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(AccountPrefs.hasActiveAccount(activity));
    }

    /**
     * With "sync" owned, sign-in opens a Google-only account chooser; the picked account is
     * stored, shown in the drawer as never synced, gets a sync request and one periodic sync, and
     * removing it from the drawer undoes this.
     */
    @Test
    public void withPurchaseSignInPicksAGoogleAccountAndRemoveAccountSignsOut() {
        LocalBillingService.setOwnedForTests("sync", true);
        MainActivity activity = start();

        clickSignIn(activity);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(chooser);
        assertEquals("com.google", chooser.intent.getStringArrayExtra("allowableAccountTypes")[0]);
        // Hands the chooser's answer back to the activity as a picked account, with the name and
        // type extras AccountManager's chooser returns.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "ana@gmail.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        ShadowLooper.idleMainLooper();

        Account account = new Account("ana@gmail.com", "com.google");
        assertEquals("ana@gmail.com", AccountPrefs.getActiveAccountName(activity));
        List<String> drawer = drawerTexts(activity);
        assertTrue(drawer.toString(), drawer.contains("ana@gmail.com"));
        assertTrue(drawer.toString(), drawer.contains(activity.getString(R.string.msg_never_sync)));
        // syncRequests counts the requestSync calls the shadow saw for this account and authority.
        assertTrue(ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests > 0);
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, AUTHORITY).size());

        click(activity, "ana@gmail.com");
        click(activity, "Remover conta");
        assertFalse(AccountPrefs.hasActiveAccount(activity));
        // Signing out leaves the account marked not syncable, 0, for the authority.
        assertEquals(0, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertNotNull(activity.findViewById(R.id.sign_in_button));
        assertFalse(drawerTexts(activity).contains("ana@gmail.com"));
    }

    /**
     * An account stored beforehand is signed out when billing at start finds "sync" not owned, and
     * the sign-in button shows again.
     */
    @Test
    public void storedAccountIsSignedOutOnceBillingFindsNoPurchase() {
        AccountPrefs.setActiveAccount(RuntimeEnvironment.getApplication(), "ana@gmail.com");
        MainActivity activity = start();

        assertFalse(AccountPrefs.hasActiveAccount(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
    }

    /**
     * Here the test plays the sync manager: it runs the sync asked for at sign-in, then checks the
     * drawer's last-success row and that tapping it requests a manual sync.
     */
    @Test
    public void drawerSyncEntryRequestsASyncAndShowsWhenTheLastOneSucceeded() {
        LocalBillingService.setOwnedForTests("sync", true);
        AccountPrefs.setActiveAccount(RuntimeEnvironment.getApplication(), "ana@gmail.com");
        MainActivity activity = start();
        Account account = new Account("ana@gmail.com", "com.google");
        // The first sync, requested at sign-in, is running.
        assertTrue(drawerTexts(activity).contains(activity.getString(R.string.msg_syncing_data)));

        // What the sync manager does with the first sync requested at sign-in: it runs it and
        // then tells the status listeners.
        Bundle extras = ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras;
        // Runs the sync in-process with the extras the app passed to requestSync; the time it
        // records as the last success is what the drawer formats.
        new SyncHelper(activity, account.name).performSync(new SyncResult(), account, extras);
        // Zeroed so the final check counts only the request made by tapping the drawer row.
        ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests = 0;
        // Every status listener registered through the app's shadow hears that active syncs
        // changed, as the sync manager would tell them once the sync ends.
        for (SyncStatusObserver observer : ShadowSyncContentResolver.observers) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
        ShadowLooper.idleMainLooper();
        // Expected row: the msg_synced text followed by the formatted time of the last successful
        // sync, so it tracks whatever time the sync just stored.
        String synced = activity.getString(R.string.msg_synced) + FormatUtils.formatDateTime(PrefUtils.getLastSyncSucceeded(activity));
        assertTrue(drawerTexts(activity).contains(synced));

        click(activity, synced);
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
        assertTrue(ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
    }

    /**
     * setup() takes the activity through create, start and resume; the looper then runs what was
     * posted meanwhile, so the tests see the screen after its start-up work.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The sign-in button's own button gets the tap. */
    private static void clickSignIn(Activity activity) {
        ((ViewGroup) activity.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Scans the shown dialogs from newest to oldest and returns the first MaterialDialog, or null
     * when none was shown.
     */
    private static MaterialDialog latestDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof MaterialDialog) {
                return (MaterialDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Opens the drawer, as a swipe or the toolbar's button does, and reads it. */
    private static List<String> drawerTexts(Activity activity) {
        DrawerLayout drawerLayout = drawerLayout(activity.getWindow().getDecorView());
        drawerLayout.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        // The slider is the DrawerLayout's second child.
        return texts(drawerLayout.getChildAt(1));
    }

    /**
     * Depth-first search for the first DrawerLayout at or under view; null when there is none, and
     * a leaf view ends the loop at once since it is no ViewGroup.
     */
    private static DrawerLayout drawerLayout(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DrawerLayout found = drawerLayout(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the drawer row (or header) showing text. */
    private static void click(Activity activity, String text) {
        // On failure the message lists every visible text in the window, to show what was there
        // instead.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " not in " + texts(activity.getWindow().getDecorView()), view);
        // Climbs to the nearest ancestor with a click listener, or to a direct child of a
        // RecyclerView, whose row takes the tap.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Non-empty texts in depth-first order; a view that isn't VISIBLE drops its whole subtree,
     * even children that are VISIBLE themselves.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
