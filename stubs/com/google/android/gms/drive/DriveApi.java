/*
 * Part of the stand-in for play-services-drive (see Drive): stands in for the DriveApi entry
 * points the app uses, answering synchronously instead of through PendingResults. connect stands
 * in for GoogleApiClient.blockingConnect, which needs Play services and a thread other than the
 * main one; it connects the client's Drive part only.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class DriveApi {
    DriveApi() {
    }

    public boolean isConnected(GoogleApiClient client) {
        return client.getClient(Drive.CLIENT_KEY).isConnected();
    }

    public ConnectionResult connect(GoogleApiClient client) {
        return client.getClient(Drive.CLIENT_KEY).open();
    }

    /**
     * On Drive this brings the device's copy of the app folder up to date. Here the folder is the
     * store itself, so there is nothing to fetch: the answer is whether the folder is there.
     */
    public Status requestSync(GoogleApiClient client) {
        AppFolderClient driveClient = client.getClient(Drive.CLIENT_KEY);
        if (!driveClient.isConnected()) {
            return new Status(CommonStatusCodes.API_NOT_CONNECTED);
        }
        return driveClient.folder().isDirectory() ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.INTERNAL_ERROR);
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder(client.getClient(Drive.CLIENT_KEY).folder());
    }
}
