/*
 * Stand-in for Fabric's CrashlyticsCore (see Crashlytics): a caught exception goes to the Android log.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    public void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal exception", throwable);
    }
}
