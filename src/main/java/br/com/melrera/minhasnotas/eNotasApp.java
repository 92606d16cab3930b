package br.com.melrera.minhasnotas;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps itself so that DAOs and helpers reach a Context without one handed in.
 */
public class eNotasApp extends Application {

    private static eNotasApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static eNotasApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    /**
     * The Play public key for in-app billing, read from the string resource billing_key.
     */
    public static String getBillingKey() {
        return getContext().getString(R.string.billing_key);
    }
}
