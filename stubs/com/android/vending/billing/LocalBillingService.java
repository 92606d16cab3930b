/*
 * Stand-in for the Play Store's in-app billing service (version 3), the service the Play Store
 * app (package com.android.vending) exports under the action
 * "com.android.vending.billing.InAppBillingService.BIND". No Play Store is reachable here, so
 * BillingHelper talks to this in-process binder when no real service binds. It answers as the
 * store answers a user who has paid for nothing: billing is supported for in-app items, no item
 * is owned, and every purchase is refused (the item is not for sale here). Nothing in the app
 * can change that; only test code may record an item as owned, through setOwnedForTests.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static LocalBillingService instance;

    /**
     * Owned skus and when they were bought. Empty unless a test fills it.
     */
    private static final Map<String, Long> owned = new LinkedHashMap<>();

    private LocalBillingService() {
    }

    public static synchronized IBinder getBinder() {
        if (instance == null) {
            instance = new LocalBillingService();
        }
        return instance;
    }

    /**
     * For tests only (the app never calls it): records sku as bought, or forgets it.
     */
    public static synchronized void setOwnedForTests(String sku, boolean isOwned) {
        if (isOwned) {
            owned.put(sku, System.currentTimeMillis());
        } else {
            owned.remove(sku);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle result = new Bundle();
        if (apiVersion < 3 || !ITEM_TYPE_INAPP.equals(type)) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        } else {
            synchronized (LocalBillingService.class) {
                result.putInt("RESPONSE_CODE", owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_ITEM_UNAVAILABLE);
            }
        }
        return result;
    }

    /**
     * All owned items in one page (no continuation token). The stand-in holds no signing key, so
     * the signatures are empty.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        if (apiVersion < 3 || !ITEM_TYPE_INAPP.equals(type)) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> purchases = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (LocalBillingService.class) {
            for (Map.Entry<String, Long> entry : owned.entrySet()) {
                try {
                    purchases.add(new JSONObject()
                            .put("packageName", packageName)
                            .put("productId", entry.getKey())
                            .put("purchaseTime", entry.getValue())
                            .put("purchaseState", 0)
                            .put("developerPayload", "")
                            .put("purchaseToken", packageName + ":" + entry.getKey())
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                skus.add(entry.getKey());
                signatures.add("");
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
