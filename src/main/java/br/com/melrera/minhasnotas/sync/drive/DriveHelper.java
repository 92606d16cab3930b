package br.com.melrera.minhasnotas.sync.drive;

import android.text.TextUtils;

import br.com.melrera.minhasnotas.util.AppUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;

import java.io.IOException;

/**
 * Reads and writes the app's files in the Drive app folder of the client's account. Meant for a
 * worker thread (the sync adapter's).
 */
public class DriveHelper {
    private final GoogleApiClient mGoogleApiClient;

    public DriveHelper(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    /**
     * @return null when the client is connected already, else the result of connecting it.
     */
    public ConnectionResult connectIfNecessary() {
        if (Drive.DriveApi.isConnected(mGoogleApiClient)) {
            return null;
        }
        return Drive.DriveApi.connect(mGoogleApiClient);
    }

    /**
     * Brings the device's view of the app folder up to date before it is read.
     */
    public Status requestSync() {
        return Drive.DriveApi.requestSync(mGoogleApiClient);
    }

    /**
     * The app-folder file of this title and MIME type, created empty when there is none.
     */
    public DriveId getOrCreateFile(String name, String mime) throws IOException {
        DriveFolder appFolder = Drive.DriveApi.getAppFolder(mGoogleApiClient);
        DriveFile file = appFolder.findChild(name, mime);
        if (file == null) {
            file = appFolder.createFile(name, mime);
        }
        return file.getDriveId();
    }

    /**
     * Reads the file as DriveData. newGsonDate selects the date format: the fixed pattern of
     * AppUtils.createDateGson, or Gson's default. An empty file gives null; a file in the other
     * date format throws JsonSyntaxException.
     */
    public DriveData getDriveData(DriveId driveId, boolean newGsonDate) throws IOException {
        String json = driveId.asDriveFile().readContents(mGoogleApiClient);
        if (TextUtils.isEmpty(json.trim())) {
            return null;
        }
        return (newGsonDate ? AppUtils.createDateGson() : AppUtils.createGson()).fromJson(json, DriveData.class);
    }

    public void saveDriveFile(DriveId driveId, String contents) throws IOException {
        driveId.asDriveFile().writeContents(mGoogleApiClient, contents);
    }
}
