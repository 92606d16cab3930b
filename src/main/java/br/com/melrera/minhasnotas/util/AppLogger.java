/*
 * Builds log tags from a fixed prefix and a name or class, cut to a maximum length, and forwards
 * messages to android.util.Log at verbose, debug, info or error level.
 */
package br.com.melrera.minhasnotas.util;

import android.util.Log;

/**
 * Log helpers with tags of a fixed prefix and length.
 */
public class AppLogger {

    private static final String LOG_PREFIX = "mn_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(String name) {
        String tag = LOG_PREFIX + name;
        // The prefix counts toward the limit; for example, "mn_" plus "SyncAdapterServiceImpl" is
        // 25 characters and becomes "mn_SyncAdapterServiceIm".
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    /**
     * Writes at verbose level.
     */
    public static void log(String tag, String message) {
        Log.v(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
