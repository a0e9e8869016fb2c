/*
 * Reports whether external storage can be written or read by comparing Environment's current state
 * string with its mounted states.
 */
package org.syroren.trgazimustafakemalataturk;

import android.os.Environment;

/**
 * Checks on the state of external storage.
 */
public final class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * Only a read-write mount counts; read-only, removed or shared media give false.
     */
    public static boolean isExternalStorageWriteable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Read-only media count as readable.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
