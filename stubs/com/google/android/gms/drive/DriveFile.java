/*
 * Part of the stand-in for play-services-drive (see Drive): a file of an app folder on this
 * machine, read and written whole as UTF-8 text. Stands in for DriveFile.open with
 * DriveContents and their commit. A write goes to a temporary file that then replaces the old
 * one, so a reader sees either the old or the new contents.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class DriveFile {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String readContents(GoogleApiClient client) throws IOException {
        checkConnected(client);
        try (InputStream in = new FileInputStream(driveId.getFile())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), UTF_8);
        }
    }

    public void writeContents(GoogleApiClient client, String contents) throws IOException {
        checkConnected(client);
        write(contents);
    }

    void write(String contents) throws IOException {
        File target = driveId.getFile();
        File temp = new File(target.getParentFile(), "." + target.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(contents.getBytes(UTF_8));
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Could not replace " + target);
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!Drive.DriveApi.isConnected(client)) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
