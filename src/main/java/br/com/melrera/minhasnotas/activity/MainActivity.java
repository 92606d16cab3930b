/*
 * Runs the app's main screen: a navigation drawer that swaps tab fragments, a sign-in path gated
 * by an in-app purchase, and a display of the sync-adapter state. On creation the billing helper
 * is set up and then queries the inventory; the result decides whether login may go on or an
 * active account must be signed out. Sign-in is handed to the login helper, whose callbacks
 * rebuild the drawer with an account header and a sticky sync-status footer. A sync status
 * observer, registered only between onResume and onPause, drives the swipe spinner and that
 * footer. The field hasSyncPurchase gates sign-in, billingReady gates billing result handling, and
 * the drawer is rebuilt whenever the account changes.
 */
package br.com.melrera.minhasnotas.activity;

import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.eNotasApp;
import br.com.melrera.minhasnotas.databinding.SwipeContainerBinding;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.mapping.DisciplinaParser;
import br.com.melrera.minhasnotas.persistence.mapping.ParserException;
import br.com.melrera.minhasnotas.provider.ProviderContract;
import br.com.melrera.minhasnotas.sync.SyncHelper;
import br.com.melrera.minhasnotas.ui.model2.NavigationItems;
import br.com.melrera.minhasnotas.util.AccountPrefs;
import br.com.melrera.minhasnotas.util.AppLogger;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.LoginHelper;
import br.com.melrera.minhasnotas.util.PlayServicesChecker;
import br.com.melrera.minhasnotas.util.PrefUtils;
import br.com.melrera.minhasnotas.util.billing.BillingHelper;
import br.com.melrera.minhasnotas.util.billing.BillingResult;
import br.com.melrera.minhasnotas.util.billing.Inventory;
import br.com.melrera.minhasnotas.util.billing.Purchase;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, LoginHelper.LoginListener, Drawer.OnDrawerItemClickListener {

    /**
     * Stays null until a signed-in account is shown; setupDrawer(true, ...) attaches it, so it
     * must be built first by setupAccountHeader.
     */
    private com.mikepenz.materialdrawer.AccountHeader accountHeader = null;
    private Drawer drawer = null;
    /**
     * Built once by buildDrawerItems and reused for every drawer rebuild, so the identifiers stay
     * the same across sign-in and sign-out.
     */
    private List<com.mikepenz.materialdrawer.model.interfaces.IDrawerItem> drawerItems = new ArrayList<>();
    private CharSequence title;
    private Fragment currentFragment;
    /**
     * Email of the account the header shows, or null when signed out; switchAccount compares it to
     * skip rebuilding for the same account.
     */
    private String currentAccountEmail;
    /**
     * Handle from addStatusChangeListener, kept so onPause can unregister the observer; null while
     * paused.
     */
    private Object syncObserverHandle;
    /**
     * True once the inventory or a finished purchase reports the "sync" item; signIn, startLogin
     * and the refresh action all check it.
     */
    private boolean hasSyncPurchase;
    /**
     * Set only after billing setup or a query or purchase succeeds; startLogin trusts a false
     * hasSyncPurchase only when this is true, and billing activity results are handled only while
     * it is true.
     */
    private boolean billingReady;
    /**
     * Lets a merely pending sync show the spinner when the user asked for it; the observer clears
     * it once no sync is active or pending.
     */
    private boolean manualSyncRequested;
    /**
     * Sticky footer item showing sync state; null in the signed-out drawer, which makes
     * updateSyncState skip the footer.
     */
    private com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem<?> syncStatusItem;
    private LoginHelper loginHelper;
    private SignInButton signInButton;
    private ProgressBar loginProgress;
    private TextView loginText;
    /**
     * Mirrors the progress shown in the drawer header; the inventory listener reads it to resume a
     * login that began before billing answered.
     */
    boolean loginInProgress;
    BillingHelper billingHelper;
    SwipeContainerBinding binding;
    private FirebaseAnalytics analytics;

    /**
     * Runs after the inventory query that setup starts, and decides whether a login may continue
     * or an existing account must go.
     */
    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

            Log.d("MainActivity", "Query inventory finished.");

            // A null helper means onDestroy already ran, so the result is dropped.
            if (billingHelper == null) {
                return;
            }

            if (result.isFailure()) {
                Log.d("MainActivity", "Failed to query inventory: " + result);
                return;
            }

            Log.d("MainActivity", "Query inventory was successful.");
            billingReady = true;

            // The product id "sync" is the one item this screen looks for.
            hasSyncPurchase = inventory.hasPurchase("sync");
            Log.d("MainActivity", "User is " + (hasSyncPurchase ? "SYNC" : "NOT SYNC"));

            // A login started before the inventory came back is re-run through startLogin, which
            // now sees the real purchase state and either goes on or stops.
            if (loginInProgress) {
                startLogin();
            } else {
                // Without the purchase, an account left active from before is signed out, which
                // also cancels its sync and rebuilds the drawer.
                if (!hasSyncPurchase && AccountPrefs.hasActiveAccount(getApplicationContext())) {
                    signOut();
                }
            }

            Log.d("MainActivity", "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Handles the result of launchPurchaseFlow; on a successful "sync" purchase it thanks the
     * user, records the purchase and goes straight into login.
     */
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d("MainActivity", "Purchase finished: " + result + ", purchase: " + purchase);

            if (billingHelper == null) {
                return;
            }

            if (result.isFailure()) {
                Log.d("MainActivity", "Error purchasing: " + result);
                return;
            }

            Log.d("MainActivity", "Purchase successful.");
            billingReady = true;

            if (purchase.getSku().equals("sync")) {
                Log.d("MainActivity", "Purchase is premium upgrade. Congratulating user.");
                showMessage(R.string.thank_you, R.string.msg_buy_finished);
                // Set before startLogin, because startLogin returns early when billing is ready
                // and this flag is false.
                hasSyncPurchase = true;

                startLogin();

                logSyncPurchase();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is created with it.
        setTheme(R.style.Theme_Minhasnotas);
        super.onCreate(savedInstanceState);
        // Navigation items are loaded first because buildDrawerItems and onItemClick index into
        // NavigationItems.items.
        NavigationItems.load(this);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        setSupportActionBar(binding.toolbar.toolbar);
        binding.swipeContainer.setOnRefreshListener(this);
        binding.swipeContainer.setColorSchemeColors(ContextCompat.getColor(this, R.color.minhasnotas_color_light));
        // The pull gesture stays off; the spinner is driven only by updateSyncState from the sync
        // observer.
        binding.swipeContainer.setEnabled(false);

        PrefUtils.loadGradeSettings(MainActivity.this);
        title = getTitle();

        // Starts with the signed-out drawer; the signed-in one is built later by switchAccount
        // after a login callback.
        setupDrawer(false, savedInstanceState);

        // Only a fresh start selects the default tab; on recreation the saved drawer state and the
        // fragment manager restore the previous screen.
        if (savedInstanceState == null) {
            drawer.setSelection(PrefUtils.getDefaultTab(MainActivity.this));
        }
        // Picks up a fragment the fragment manager restored into the container after recreation.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);

        analytics = FirebaseAnalytics.getInstance(this);

        // Initializing helpers
        billingHelper = new BillingHelper(this, eNotasApp.getBillingKey());
        Log.d("MainActivity", "Init setup.");

        try {
            // Setup is asynchronous; a failure only logs, which leaves billingReady false, so
            // startLogin does not treat the missing purchase as final.
            billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    Log.d("MainActivity", "Setup finished.");

                    if (!result.isSuccess()) {
                        // There was a problem setting up billing.
                        Log.d("MainActivity", "Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (billingHelper == null) return;
                    billingReady = true;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d("MainActivity", "Setup successful. Querying inventory.");
                    billingHelper.queryInventory(inventoryListener);
                }
            });
        } catch (RuntimeException e) {
            // An exception thrown while starting setup is reported and the screen carries on
            // without billing.
            Crashlytics.logException(e);
        }

        // A message passed in the launching intent is shown once in a dialog, and the extra is
        // removed so the same intent does not show it again.
        if (getIntent().hasExtra("msg")) {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                    .title(R.string.aviso)
                    .content(getIntent().getStringExtra("msg"))
                    .positiveText(android.R.string.ok)
                    .show();
            getIntent().removeExtra("msg");
        }

        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26, so older devices skip this; recreating a
        // channel with the same id on every start is harmless to the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String channelId = getString(R.string.channel_id);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id string is used both as the id and as the visible name.
            NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void logSyncPurchase() {
        // Logs the purchase event on the UI thread; any exception from the analytics call is
        // printed and ignored so the purchase flow is not interrupted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Answers.getInstance().logPurchase(
                            new PurchaseEvent()
                                    .putItemId("sync")
                                    .putItemPrice(BigDecimal.valueOf(5.0))
                                    .putCurrency(Currency.getInstance(new Locale("pt", "BR")))
                                    .putItemName("Sincronização")
                                    .putItemType("PRO")
                                    .putSuccess(true));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void showMessage(@StringRes int title, @StringRes int message) {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .positiveText(android.R.string.ok)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Disposing can throw IllegalArgumentException, which is printed and ignored; the field is
        // then nulled so late billing callbacks see null and return early.
        try {
            if (billingHelper != null) billingHelper.dispose();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        billingHelper = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh action syncs when the purchase is known or an account is already active, and
        // otherwise offers the purchase.
        if (item.getItemId() == R.id.action_refresh) {
            if (hasSyncPurchase || AccountPrefs.hasActiveAccount(MainActivity.this)) {
                requestManualSync();
            } else {
                showBuyDialog();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers the sync purchase; only the positive button starts the purchase flow, the negative
     * one just closes the dialog.
     */
    private void showBuyDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                .title(R.string.title_sync)
                .content(R.string.msg_buy_sync)
                .positiveText(R.string.buy)
                .negativeText(R.string.close)
                .negativeColorRes(R.color.secondary_text_default_material_light)
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                        launchPurchaseFlow();
                    }
                })
                .show();
    }

    /**
     * Starts the purchase of "sync" with request code 10001 and purchaseListener; any Throwable is
     * reported and shown as an error dialog instead of crashing.
     */
    private void launchPurchaseFlow() {
        try {
            if (billingHelper != null) {
                billingHelper.launchPurchase(this, "sync", 10001, purchaseListener, "");
            }
        } catch (Throwable e) {
            Crashlytics.logException(e);
            showMessage(R.string.erro, R.string.error_impossivel_iniciar_compra);
        }
    }

    /**
     * Builds the signed-in drawer header from the stored user name, the account email and, when
     * stored, the user image URL.
     */
    private void setupAccountHeader(Bundle savedInstanceState, Account account) {
        String userName = AccountPrefs.getUserName(this);

        String userCoverImageUrl = AccountPrefs.getUserImageUrl(this);
        com.mikepenz.materialdrawer.model.interfaces.IProfile header = new ProfileDrawerItem()
                .withName(userName != null ? userName : "")
                .withEmail(account.name);
        // withIcon returns the builder's own type, so the result is cast back to IProfile.
        if (userCoverImageUrl != null) {
            header = (com.mikepenz.materialdrawer.model.interfaces.IProfile) header.withIcon(Uri.parse(userCoverImageUrl));
        }

        accountHeader = new com.mikepenz.materialdrawer.AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.img_header)
                .withTranslucentStatusBar(true)
                .withSelectionListEnabledForSingleProfile(false)
                .withCompactStyle(true)
                .addProfiles(header, new ProfileSettingDrawerItem()
                        .withName("Remover conta")
                        .withIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_settings_grey_24dp, getTheme()))
                        .withIdentifier(123L))
                .withOnAccountHeaderListener(new com.mikepenz.materialdrawer.AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, com.mikepenz.materialdrawer.model.interfaces.IProfile profile, boolean current) {
                        // Only the remove-account entry reacts; returning false leaves the
                        // header's own handling in place.
                        if (profile.getIdentifier() == 123L) {
                            signOut();
                        }

                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();
    }

    /**
     * Cancels the account's sync, forgets the active account, logs out of the login helper and
     * swaps the drawer back to the signed-out header.
     */
    private void signOut() {
        SyncHelper.cancelSync(AccountPrefs.getActiveAccount(getApplicationContext()));
        AccountPrefs.clearActiveAccount(this);
        if (loginHelper != null) {
            loginHelper.logout();
        }

        currentAccountEmail = null;
        // The open drawer is closed before it is replaced, and its saved state is passed to the
        // rebuild to keep the current selection.
        if (isDrawerOpen()) {
            drawer.closeDrawer();
        }
        setupDrawer(false, drawer.saveInstanceState(new Bundle()));
    }

    /**
     * Gives each navigation tab its list index as identifier, then settings, liked and help the
     * next three numbers; with 4 tabs those are 0 to 3, then 4, 5 and 6, and the sync footer later
     * takes 7.
     */
    private void buildDrawerItems() {
        // The list is built once; later calls keep the existing items.
        if (!drawerItems.isEmpty()) return;

        int count = 0;
        for (NavigationItems.NavigationItem navigationItem : NavigationItems.items) {
            drawerItems.add(new PrimaryDrawerItem()
                    .withName(navigationItem.tag)
                    .withIcon(navigationItem.listIcon)
                    .withIconTintingEnabled(true)
                    .withIdentifier(count));
            count++;
        }

        drawerItems.add(new com.mikepenz.materialdrawer.model.DividerDrawerItem());
        drawerItems.add(new PrimaryDrawerItem()
                .withName(R.string.settings)
                .withIcon(R.drawable.ic_settings_grey_24dp)
                .withSelectable(false)
                .withIdentifier(count++));
        drawerItems.add(new PrimaryDrawerItem()
                .withName(R.string.liked)
                .withIcon(R.drawable.ic_favorite_grey_24dp)
                .withSelectable(false)
                .withIdentifier(count++));
        drawerItems.add(new PrimaryDrawerItem()
                .withName(R.string.help)
                .withIcon(R.drawable.ic_help_grey_24dp)
                .withSelectable(false)
                .withIdentifier(count));
    }

    /**
     * Rebuilds the whole drawer from drawerItems; loggedInUser picks between the account header
     * with a sync footer and the sign-in header.
     */
    private void setupDrawer(boolean loggedInUser, Bundle savedInstanceState) {
        buildDrawerItems();
        com.mikepenz.materialdrawer.DrawerBuilder drawerBuilder = new com.mikepenz.materialdrawer.DrawerBuilder()
                .withActivity(this)
                .withToolbar(binding.toolbar.toolbar)
                .addDrawerItems(drawerItems.toArray(new com.mikepenz.materialdrawer.model.interfaces.IDrawerItem[0]))
                .withOnDrawerItemClickListener(this)
                .withSavedInstance(savedInstanceState)
                .withActionBarDrawerToggleAnimated(true);
        // The signed-in branch needs accountHeader already built, which switchAccount does just
        // before calling this.
        if (loggedInUser) {
            long msLastSync = PrefUtils.getLastSyncSucceeded(this);
            // A last-sync time of 0 means no sync has succeeded yet, so the footer says it never
            // synced.
            if (msLastSync == 0) {
                syncStatusItem = new SecondaryDrawerItem()
                        .withName("Nunca foi sincronizado")
                        .withIdentifier(NavigationItems.items.size() + 3)
                        .withIcon(FontAwesome.Icon.faw_refresh)
                        .withSelectable(false);
            } else {
                String lastSync = FormatUtils.formatDateTime(msLastSync);
                syncStatusItem = new SecondaryDrawerItem()
                        .withName("Sincronizado em " + lastSync)
                        .withIdentifier(NavigationItems.items.size() + 3)
                        .withIcon(FontAwesome.Icon.faw_refresh)
                        .withSelectable(false);
            }

            drawerBuilder.addStickyDrawerItems(new com.mikepenz.materialdrawer.model.DividerDrawerItem(), syncStatusItem);
            drawer = drawerBuilder.withAccountHeader(accountHeader).build();
        } else {
            // Nulling the footer stops updateSyncState from touching a drawer that has none.
            syncStatusItem = null;
            drawer = drawerBuilder.withHeader(R.layout.header).build();
            signInButton = (SignInButton) drawer.getHeader().findViewById(R.id.sign_in_button);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signIn();
                }
            });
            loginProgress = (ProgressBar) drawer.getHeader().findViewById(R.id.login_progress);
            loginText = (TextView) drawer.getHeader().findViewById(R.id.login_text);
            // Also resets loginInProgress to false, since the fresh header starts with the button
            // shown.
            setLoginProgressVisible(false);
        }

        drawer.getDrawerLayout().setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.deep_orange_900));
        // Before Lollipop the drawer layout cannot color the status bar, so AppUtils sets it
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.deep_orange_900));
        }
    }

    /**
     * Sign-in is allowed when the purchase is known or an account is already active; otherwise the
     * purchase dialog is shown.
     */
    private void signIn() {
        if (hasSyncPurchase || AccountPrefs.hasActiveAccount(MainActivity.this)) {
            startLogin();
        } else {
            showBuyDialog();
        }
    }

    /**
     * Keeps loginInProgress and the header views in step: the button hides while the progress bar
     * and text show, and the reverse; each view may be null when the signed-in drawer is showing.
     */
    private void setLoginProgressVisible(boolean visible) {
        loginInProgress = visible;
        if (signInButton != null) {
            signInButton.setVisibility(loginInProgress ? View.GONE : View.VISIBLE);
        }
        if (loginProgress != null) {
            loginProgress.setVisibility(loginInProgress ? View.VISIBLE : View.GONE);
        }
        if (loginText != null) {
            loginText.setVisibility(loginInProgress ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only a confirmed missing purchase blocks login; while billing is not ready the login goes
     * ahead, and the inventory listener calls this again once it knows.
     */
    private void startLogin() {
        if (!hasSyncPurchase && billingReady) {
            if (AccountPrefs.hasActiveAccount(getApplicationContext())) {
                signOut();
            }

            return;
        }

        // Marks the login as in progress before anything else, so an inventory result arriving
        // meanwhile re-runs this method.
        setLoginProgressVisible(true);
        String accountName = AccountPrefs.getActiveAccountName(this);
        AppLogger.log("MainActivity", "Starting login process.");
        if (TextUtils.isEmpty(accountName)) {
            AppLogger.log("MainActivity", "No active account, pick one.");
        } else {
            AppLogger.log("MainActivity", "Chosen account: " + accountName);
        }

        // A helper for the same account is restarted rather than replaced.
        if (loginHelper != null && loginHelper.getAccountName() != null &&
                loginHelper.getAccountName().equals(accountName)) {
            AppLogger.log("MainActivity", "Helper already set up; simply starting it.");
            loginHelper.start();
            return;
        }

        AppLogger.log("MainActivity", "Starting login process with account " + accountName);
        // A helper for another account, or with no account, is stopped if running and dropped
        // before a new one is made.
        if (loginHelper != null) {
            AppLogger.log("MainActivity", "Tearing down old Helper, was " + loginHelper.getAccountName());
            if (loginHelper.isStarted()) {
                AppLogger.log("MainActivity", "Stopping old Helper");
                loginHelper.stop();
            }

            loginHelper = null;
        }
        AppLogger.log("MainActivity", "Creating and starting new Helper with account: " + accountName);
        // With no stored account name the helper is built without one, so the user picks an
        // account.
        if (accountName != null) {
            loginHelper = new LoginHelper(this, this, accountName);
        } else {
            loginHelper = new LoginHelper(this, this);
        }
        loginHelper.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Drawer and header both write their state into the bundle before the platform saves it,
        // so withSavedInstance can restore them.
        outState = drawer.saveInstanceState(outState);
        if (accountHeader != null) {
            outState = accountHeader.saveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
        if (drawerItem != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

            int maxNavigationItems = NavigationItems.items.size();
            // For a tab, an existing fragment with the tab's name as tag is reused; otherwise a
            // new one is created from the tab's class and replaces the container.
            if (drawerItem.getIdentifier() < maxNavigationItems) {
                NavigationItems.NavigationItem navigationItem = NavigationItems.items.get((int) drawerItem.getIdentifier());
                setTitle(navigationItem.tag);

                currentFragment = findFragment(navigationItem.tag);
                if (null == currentFragment) {
                    currentFragment = Fragment.instantiate(MainActivity.this, navigationItem.targetClass.getName());
                    showFragment(currentFragment, navigationItem.tag);
                }
                return false;
            } else {
                if (drawerItem.getIdentifier() == maxNavigationItems) {
                    startActivity(new Intent(this, SettingsActivity.class));
                    return false;
                } else if (drawerItem.getIdentifier() == maxNavigationItems + 2) {
                    startActivity(new Intent(this, HelpActivity.class));
                    return false;
                } else if (drawerItem.getIdentifier() == maxNavigationItems + 1) {
                    // The liked dialog offers rating in the store app or sharing a text about the
                    // app.
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                            .title(R.string.liked)
                            .content(R.string.liked_content)
                            .positiveText(R.string.rating)
                            .negativeText(R.string.action_share_caps)
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                                    rateIntent.setData(Uri.parse("market://details?id=br.com.example.minhasnotas"));
                                    startActivity(rateIntent);
                                }
                            })
                            .onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    String shareBody = "Aplicativo muito útil para universitários! Dá uma olhada: http://play.google.com/store/apps/details?id=br.com.example.minhasnotas";
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "e-Notas");
                                    startActivity(sharingIntent);
                                }
                            })
                            .show();
                    return false;
                }

                // Any other item (the sync status entry) triggers a manual sync
                requestManualSync();
            }
        }

        // A null item, or the sync footer, returns true, the value reporting the click as consumed
        // to the drawer library.
        return true;
    }

    private Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void showFragment(Fragment fragment, String tag) {
        // The tag passed here is the same one findFragment looks up on later clicks.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then leaves the screen only from the default tab; from any
        // other tab it returns to the default tab instead.
        if (isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (drawer == null || drawer.getCurrentSelection() == PrefUtils.getDefaultTab(MainActivity.this)) {
            super.onBackPressed();
        } else {
            if (drawer != null) {
                drawer.setSelection(PrefUtils.getDefaultTab(MainActivity.this));
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        if (binding.toolbar.toolbar != null) {
            binding.toolbar.toolbar.setTitle(this.title);
        }
    }

    public boolean isDrawerOpen() {
        return drawer != null && drawer.isDrawerOpen();
    }

    /**
     * Rebuilds the header and the signed-in drawer for this account unless they already show it;
     * nothing happens when no account is active.
     */
    private void switchAccount(String accountName) {
        if (isAccountHeaderCurrent(accountName)) {
            return;
        }

        Account account = AccountPrefs.getActiveAccount(this);
        if (account != null) {
            currentAccountEmail = accountName;
            setupAccountHeader(null, account);

            // A drawer that was open is reopened after the rebuild so the switch does not close
            // it.
            boolean wasOpen = isDrawerOpen();
            if (wasOpen) {
                drawer.closeDrawer();
            }
            setupDrawer(true, drawer.saveInstanceState(new Bundle()));
            if (wasOpen) {
                drawer.openDrawer();
            }
        }
    }

    private boolean isAccountHeaderCurrent(String accountName) {
        // True only when the stored email equals the given name, a header exists, and its first
        // profile has a non-empty email.
        return !(currentAccountEmail == null || !currentAccountEmail.equals(accountName) || accountHeader == null) && !TextUtils.isEmpty(accountHeader.getProfiles().get(0).getEmail().getText());
    }

    /**
     * Requests a sync for the active account; it does nothing without an account or while a sync
     * is already running for the app's provider authority.
     */
    public void requestManualSync() {
        Account account = AccountPrefs.getActiveAccount(this);
        if (account == null) {
            return;
        }

        if (ContentResolver.isSyncActive(account, "br.com.example.minhasnotas.provider")) {
            AppLogger.log("MainActivity", "Ignoring manual sync request because a sync is already in progress.");
            return;
        }

        // Set before the request so a pending sync already shows the spinner when the observer
        // reports it.
        manualSyncRequested = true;
        AppLogger.log("MainActivity", "Requesting manual data refresh.");
        SyncHelper.requestManualSync(account);
    }

    @Override
    public void onStart() {
        AppLogger.log("MainActivity", "onStart");
        super.onStart();
        // A stored account means the user signed in before, so login restarts on every start;
        // startLogin still checks the purchase.
        if (AccountPrefs.getActiveAccount(this) != null) {
            startLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        PlayServicesChecker.checkPlayServices(this);

        // Called once by hand so the spinner and footer are correct at once, before any change
        // arrives from the platform.
        syncStatusObserver.onStatusChanged(0);
        // Listens for both pending and active sync changes, the two states the observer reads.
        final int mask = ContentResolver.SYNC_OBSERVER_TYPE_PENDING |
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE;
        syncObserverHandle = ContentResolver.addStatusChangeListener(mask, syncStatusObserver);
    }

    @Override
    protected void onPause() {
        // Unregistered on pause so the observer does not update the UI while the screen is hidden.
        if (syncObserverHandle != null) {
            ContentResolver.removeStatusChangeListener(syncObserverHandle);
            syncObserverHandle = null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        AppLogger.log("MainActivity", "onStop");
        // The helper is stopped here and restarted by onStart through startLogin.
        if (loginHelper != null) {
            loginHelper.stop();
        }

        super.onStop();
    }

    /**
     * Login helper callback once account info is loaded; a device that never synced gets its first
     * sync here, then the drawer switches to the account.
     */
    @Override
    public void onPlusInfoLoaded(String accountName) {
        AppLogger.log("MainActivity", "onPlusInfoLoaded " + accountName);

        if (PrefUtils.getLastSyncSucceeded(this) == 0) {
            refreshScheduleData();
            requestManualSync();  // first sync
        }

        setLoginProgressVisible(false);
        switchAccount(accountName);
    }

    @Override
    public void onAuthSuccess(String accountName, boolean newlyAuthenticated) {
        // Builds the platform account from the name and the app's account type for the sync calls
        // below.
        Account account = new Account(accountName, AccountPrefs.ACCOUNT_TYPE);
        AppLogger.log("MainActivity", "onAuthSucces, account " + accountName
                + ", newlyAuthenticated=" + newlyAuthenticated);

        // Tells observers of the discipline data to reload now that the user is known.
        refreshScheduleData();

        // A new login, or the flag stored when an account was removed, turns on periodic sync and
        // asks for an immediate one; the flag is then cleared so this runs once.
        if (newlyAuthenticated || PrefUtils.isRemoveAccount(this)) {
            // automatically start sync
            AppLogger.log("MainActivity", "Enabling auto sync on content provider for account " + accountName);
            SyncHelper.updateSyncInterval(this, account);
            SyncHelper.requestManualSync(account);
            PrefUtils.setRemoveAccount(this, false);
        }

        setLoginProgressVisible(false);
        switchAccount(accountName);

        // Records the successful login with both analytics services.
        analytics.logEvent(FirebaseAnalytics.Event.LOGIN, Bundle.EMPTY);
        Answers.getInstance().logLogin(new LoginEvent()
                .putSuccess(true)
                .putCustomAttribute("Conta", accountName));
    }

    @Override
    public void onAuthCancelled() {
        setLoginProgressVisible(false);
    }

    /**
     * Clears the progress, reloads the data observers and shows the error text in a long toast;
     * the failure is logged with the message as its attribute.
     */
    @Override
    public void onAuthFailure(String errorMessage) {
        setLoginProgressVisible(false);
        refreshScheduleData();
        Toast.makeText(this, "Não foi possível fazer login com a seguinte conta: " + errorMessage,
                Toast.LENGTH_LONG).show();

        Answers.getInstance().logLogin(new LoginEvent()
                .putSuccess(false)
                .putCustomAttribute("Conta", errorMessage));
    }

    /**
     * notifyChange with no observer and syncToNetwork false makes observers of the discipline URI
     * requery without asking the platform for a sync.
     */
    protected void refreshScheduleData() {
        AppLogger.log("MainActivity", "Refreshing MySchedule data");
        getContentResolver().notifyChange(ProviderContract.DisciplinaContract.CONTENT_URI, null, false);
    }

    /**
     * The swipe gesture is disabled in onCreate, so this listener runs only if something turns it
     * back on.
     */
    @Override
    public void onRefresh() {
        requestManualSync();
    }

    /**
     * Offers the result first to the login helper, then to billing once billing is ready, and only
     * then treats it as a scan result; each handler that claims it ends the chain.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginHelper != null && loginHelper.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        if (!(billingHelper == null || !billingReady)
                && billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        try {
            com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                Log.d("MainActivity", "scanResult " + scanResult);
                // A scan holds a serialized list of disciplines; each parsed one is inserted
                // through the DAO, and a null list inserts nothing and shows no toast.
                List<Disciplina> disciplinas = DisciplinaParser.getInstance().parseList(scanResult.getContents());
                if (disciplinas != null) {
                    for (Disciplina disciplina : disciplinas) {
                        DisciplinaDao.getInstance().insert(disciplina);
                    }
                    Toast.makeText(this, "Disciplina(s) recebida(s) com sucesso", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (ParserException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The platform may call this off the main thread, so all work is posted to the UI thread.
     */
    private SyncStatusObserver syncStatusObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String accountName = AccountPrefs.getActiveAccountName(MainActivity.this);
                    // Without an active account there is nothing to track, so the spinner is
                    // turned off and any pending manual request is forgotten.
                    if (TextUtils.isEmpty(accountName)) {
                        updateSyncState(false);
                        manualSyncRequested = false;
                        return;
                    }

                    Account account = new Account(accountName, AccountPrefs.ACCOUNT_TYPE);
                    boolean active = ContentResolver.isSyncActive(account, "br.com.example.minhasnotas.provider");
                    boolean pending = ContentResolver.isSyncPending(account, "br.com.example.minhasnotas.provider");
                    // Once no sync is active or pending, the manual request is finished and the
                    // flag is cleared.
                    if (!active && !pending) {
                        manualSyncRequested = false;
                    }

                    // The spinner shows for a running sync, or for a pending one only when the
                    // user asked; a pending periodic sync alone leaves it off.
                    updateSyncState(active || (manualSyncRequested && pending));
                }
            });
        }
    };

    /**
     * Drives the swipe spinner and the footer text; while idle the footer shows "never synced" for
     * a last-sync time of 0, or the synced label plus the formatted time.
     */
    protected void updateSyncState(boolean syncActive) {
        if (binding.swipeContainer != null) {
            binding.swipeContainer.setRefreshing(syncActive);
        }

        if (syncStatusItem != null) {
            if (syncActive) {
                syncStatusItem.withName(getString(R.string.msg_syncing_data));
            } else {
                long msLastSync = PrefUtils.getLastSyncSucceeded(this);
                syncStatusItem.withName(msLastSync == 0 ? getString(R.string.msg_never_sync) :
                        getString(R.string.msg_synced)
                                + FormatUtils.formatDateTime(msLastSync));
            }
            // The drawer copies footer items, so the changed item is pushed back to refresh what
            // is shown.
            drawer.updateStickyFooterItem(syncStatusItem);
        }
    }
}
