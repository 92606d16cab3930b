/*
 * Part of the stand-in for play-services-drive (see Drive): an app folder on this machine. Files
 * are kept under their titles; their MIME types are kept in the folder's ".mimetypes" file.
 * Stands in for DriveFolder.queryChildren (by title and MIME type) and DriveFolder.createFile.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public final class DriveFolder {
    private static final String MIME_TYPES_FILE = ".mimetypes";

    private final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }

    /**
     * The file with this title and MIME type, or null when the folder has none.
     */
    public DriveFile findChild(String title, String mimeType) throws IOException {
        synchronized (DriveFolder.class) {
            File file = fileFor(title);
            if (file.isFile() && mimeType.equals(readMimeTypes().getProperty(title))) {
                return new DriveId(file).asDriveFile();
            }
            return null;
        }
    }

    /**
     * Creates an empty file; a file of that title already there is replaced.
     */
    public DriveFile createFile(String title, String mimeType) throws IOException {
        synchronized (DriveFolder.class) {
            Properties mimeTypes = readMimeTypes();
            mimeTypes.setProperty(title, mimeType);
            try (OutputStream out = new FileOutputStream(new File(folder, MIME_TYPES_FILE))) {
                mimeTypes.store(out, "MIME types of the files in this app folder");
            }
            DriveFile file = new DriveId(fileFor(title)).asDriveFile();
            file.write("");
            return file;
        }
    }

    private File fileFor(String title) {
        if (title.isEmpty() || title.contains(File.separator) || title.equals(MIME_TYPES_FILE)
                || title.equals(".") || title.equals("..")) {
            throw new IllegalArgumentException("Bad file title: " + title);
        }
        return new File(folder, title);
    }

    private Properties readMimeTypes() throws IOException {
        Properties mimeTypes = new Properties();
        File file = new File(folder, MIME_TYPES_FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                mimeTypes.load(in);
            }
        }
        return mimeTypes;
    }
}
