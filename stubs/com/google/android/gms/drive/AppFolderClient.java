/*
 * Part of the stand-in for play-services-drive (see Drive): the client GoogleApiClient builds for
 * Drive.API. It stands in for Drive's connection to Google Play services: connecting opens the
 * account's app folder on this machine, so no Play services are needed.
 */
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

final class AppFolderClient implements Api.Client {
    static final String ROOT_PROPERTY = "gms.drive.root";

    private final Context context;
    private final Looper looper;
    private final String accountName;
    private volatile File folder;
    private volatile boolean connecting;
    private Set<Scope> grantedScopes;

    AppFolderClient(Context context, Looper looper, String accountName) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.looper = looper;
        this.accountName = accountName;
    }

    /**
     * Opens the app folder: without an account there is no folder to open (SIGN_IN_REQUIRED); a
     * folder that cannot be created is an INTERNAL_ERROR.
     */
    synchronized ConnectionResult open() {
        if (folder != null) {
            return ConnectionResult.RESULT_SUCCESS;
        }
        if (TextUtils.isEmpty(accountName)) {
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
        }
        connecting = true;
        try {
            String rootPath = System.getProperty(ROOT_PROPERTY);
            File root = rootPath != null ? new File(rootPath) : new File(context.getFilesDir(), "drive");
            File appFolder = new File(new File(root, accountName), "appDataFolder");
            if (!appFolder.isDirectory() && !appFolder.mkdirs()) {
                return new ConnectionResult(ConnectionResult.INTERNAL_ERROR);
            }
            folder = appFolder;
            return ConnectionResult.RESULT_SUCCESS;
        } finally {
            connecting = false;
        }
    }

    /**
     * The open app folder; throws like Drive does when the client is not connected.
     */
    File folder() {
        File current = folder;
        if (current == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return current;
    }

    /**
     * GoogleApiClient's own connect: the result is reported on the client's looper, as
     * GoogleApiClient requires.
     */
    @Override
    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        final ConnectionResult result = open();
        if (Looper.myLooper() == looper) {
            callbacks.onReportServiceBinding(result);
        } else {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(result);
                }
            });
        }
    }

    @Override
    public void disconnect() {
        folder = null;
    }

    @Override
    public boolean isConnected() {
        return folder != null;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Sign-in hands over the account's scopes here; the local folder needs no service for them.
     */
    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        grantedScopes = scopes;
    }

    // The folder belongs to the account name set on the builder; no sign-in flow of its own.
    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        disconnect();
        callbacks.onSignOutComplete();
    }

    @Override
    public boolean requiresGooglePlayServices() {
        return false;
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public android.content.Intent getSignInIntent() {
        throw new UnsupportedOperationException("The Drive stand-in provides no sign-in.");
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.append(prefix).append("Drive app folder of ").append(accountName).append(": ")
                .append(String.valueOf(folder)).append(", scopes ").append(String.valueOf(grantedScopes)).println();
    }

    // No service broker: nothing is bound, the folder is on this machine.
    @Override
    public android.os.IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public String getEndpointPackageName() {
        return context.getPackageName();
    }

    // No Play services APK is needed at all.
    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }
}
