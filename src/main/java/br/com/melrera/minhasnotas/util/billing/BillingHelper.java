package br.com.melrera.minhasnotas.util.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import br.com.melrera.minhasnotas.util.AppLogger;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.LocalBillingService;

import org.json.JSONException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (version 3) through the Play Store's billing service, bound the way apps bound it
 * before the Play billing library. When no such service can be bound (no Play Store), the helper
 * talks to the in-process stand-in {@link LocalBillingService}, which owns nothing and sells
 * nothing.
 * <p>
 * Purchases reported by the store are checked against the app's public key (base64, X.509) when
 * one is given; with an empty key there is nothing to check a signature against, and the store's
 * answer is taken as it is.
 */
public class BillingHelper {
    private static final String TAG = AppLogger.makeLogTag(BillingHelper.class);

    // Store response codes.
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    // Codes of the helper itself.
    public static final int HELPER_REMOTE_EXCEPTION = -1001;
    public static final int HELPER_BAD_RESPONSE = -1002;
    public static final int HELPER_VERIFICATION_FAILED = -1003;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    // Keys of the store's bundles and result intents.
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final Context mContext;
    private final String mPublicKey;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConnection;
    private boolean mSetupDone;
    private boolean mDisposed;

    // The purchase waiting for its activity result.
    private int mPurchaseRequestCode;
    private PurchaseFinishedListener mPurchaseListener;

    public BillingHelper(Activity activity, String publicKey) {
        mContext = activity.getApplicationContext();
        mPublicKey = publicKey;
    }

    /**
     * Binds the billing service and checks that it supports in-app items; the listener hears the
     * outcome once the service is connected.
     */
    public void startSetup(final SetupFinishedListener listener) {
        if (mSetupDone || mServiceConnection != null) {
            throw new IllegalStateException("Billing helper is already set up.");
        }

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mDisposed) return;
                // A connection without a binder is one nothing answers on: the stand-in answers.
                connect(service != null ? service : LocalBillingService.getBinder(), listener);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                AppLogger.logDebug(TAG, "Billing service disconnected.");
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        boolean bound;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            AppLogger.logError(TAG, "Billing service refused the binding.", e);
            bound = false;
        }
        if (!bound) {
            AppLogger.logDebug(TAG, "No Play Store billing service; using the local one.");
            mServiceConnection = null;
            connect(LocalBillingService.getBinder(), listener);
        }
    }

    private void connect(IBinder binder, SetupFinishedListener listener) {
        mService = IInAppBillingService.Stub.asInterface(binder);
        try {
            int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
            if (response != RESULT_OK) {
                listener.onSetupFinished(new BillingResult(response, "In-app billing v3 is not supported."));
                return;
            }
            mSetupDone = true;
            listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
        } catch (RemoteException e) {
            listener.onSetupFinished(new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception during setup."));
        }
    }

    /**
     * Asks the store which in-app items the user owns. Runs on the calling thread.
     */
    public void queryInventory(QueryInventoryListener listener) {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        String continuationToken = null;
        try {
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = getResponseCode(owned);
                if (response != RESULT_OK) {
                    listener.onQueryInventoryFinished(new BillingResult(response, "Error refreshing inventory."), inventory);
                    return;
                }
                ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                if (purchases == null || signatures == null || purchases.size() != signatures.size()) {
                    listener.onQueryInventoryFinished(new BillingResult(HELPER_BAD_RESPONSE, "Bad purchase list in inventory."), inventory);
                    return;
                }
                for (int i = 0; i < purchases.size(); i++) {
                    if (verify(purchases.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(purchases.get(i)));
                    } else {
                        AppLogger.logError(TAG, "Purchase signature does not verify: " + purchases.get(i));
                    }
                }
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            listener.onQueryInventoryFinished(new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."), inventory);
            return;
        } catch (JSONException e) {
            listener.onQueryInventoryFinished(new BillingResult(HELPER_BAD_RESPONSE, "Bad purchase data in inventory."), inventory);
            return;
        }
        listener.onQueryInventoryFinished(new BillingResult(RESULT_OK, "Inventory refreshed."), inventory);
    }

    /**
     * Starts the store's purchase screen for sku; its result comes back to the activity under
     * requestCode and must be handed to {@link #handleActivityResult(int, int, Intent)}. A purchase
     * that can't be started (the store refuses the sale, or its screen can't be shown) throws
     * IllegalStateException: the caller tells the user; the listener hears only started purchases.
     */
    public void launchPurchase(Activity activity, String sku, int requestCode,
                               PurchaseFinishedListener listener, String payload) {
        checkSetupDone("launchPurchase");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = getResponseCode(buyIntentBundle);
            if (response != RESULT_OK) {
                throw new IllegalStateException("Unable to buy item " + sku + " (response " + response + ").");
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            throw new IllegalStateException("Failed to send the purchase intent.", e);
        } catch (RemoteException e) {
            mPurchaseListener = null;
            throw new IllegalStateException("Remote exception while starting the purchase.", e);
        }
    }

    /**
     * @return true when the result was the pending purchase's, false when it belongs to someone
     * else.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
            return false;
        }
        PurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "No data in the purchase result."), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELED, "Purchase cancelled."), null);
        } else if (response != RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (purchaseData == null) {
                listener.onPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "No purchase data in the result."), null);
            } else if (!verify(purchaseData, signature)) {
                listener.onPurchaseFinished(new BillingResult(HELPER_VERIFICATION_FAILED, "Purchase signature does not verify."), null);
            } else {
                try {
                    listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Purchase successful."), new Purchase(purchaseData));
                } catch (JSONException e) {
                    listener.onPurchaseFinished(new BillingResult(HELPER_BAD_RESPONSE, "Bad purchase data."), null);
                }
            }
        }
        return true;
    }

    /**
     * Unbinds the service; the helper is unusable afterwards.
     */
    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
        mService = null;
        if (mServiceConnection != null) {
            ServiceConnection connection = mServiceConnection;
            mServiceConnection = null;
            mContext.unbindService(connection);
        }
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("Billing helper is not set up; can't " + operation + ".");
        }
    }

    /**
     * The store sends the code as an int, some versions as a long; a missing one means OK.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle != null ? bundle.get(RESPONSE_CODE) : null;
        if (code == null && bundle != null) return RESULT_OK;
        if (code instanceof Number) return ((Number) code).intValue();
        return HELPER_BAD_RESPONSE;
    }

    /**
     * Checks the store's signature of purchaseData against the app's public key. Without a key
     * there is nothing to check against and the store's word stands.
     */
    private boolean verify(String purchaseData, String signature) {
        if (TextUtils.isEmpty(mPublicKey)) {
            return true;
        }
        if (TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(Charset.forName("UTF-8")));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            AppLogger.logError(TAG, "Purchase signature check failed.", e);
            return false;
        }
    }
}
