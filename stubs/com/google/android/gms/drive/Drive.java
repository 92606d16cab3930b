/*
 * Stand-in for com.google.android.gms.drive.Drive from play-services-drive (no registry serves
 * it; Google has retired the Drive Android API). Only what the app uses: the API constant for
 * GoogleApiClient.Builder.addApi, the app-folder scope for addScope, and DriveApi.
 *
 * The stand-in does not reach Google Drive: each account's app folder is a folder on this
 * machine, <root>/<account name>/appDataFolder, where <root> is the system property
 * "gms.drive.root" when set, else the folder "drive" in the app's files dir. Two app instances
 * that are given the same root and account share one app folder, as two devices share one Drive.
 */
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;

public final class Drive {
    static final Api.ClientKey<AppFolderClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new Api.AbstractClientBuilder<AppFolderClient, Api.ApiOptions.NoOptions>() {
                @Override
                public AppFolderClient buildClient(Context context, Looper looper, ClientSettings settings,
                                                   Api.ApiOptions.NoOptions options,
                                                   GoogleApiClient.ConnectionCallbacks callbacks,
                                                   GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new AppFolderClient(context, looper, settings.getAccountName());
                }
            }, CLIENT_KEY);

    public static final Scope SCOPE_APPFOLDER = new Scope(Scopes.DRIVE_APPFOLDER);

    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
