package org.syroren.trgazimustafakemalataturk;

import android.util.Log;

/**
 * Stand-in for the analytics service: each event is only written to the log, nothing is sent
 * anywhere.
 */
public final class AndromoFirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private AndromoFirebaseAnalytics() {}

    /**
     * Logs the event with its two parameters as key/value pairs.
     */
    public static void recordEvent(String eventName, String key1, String value1, String key2, String value2) {
        Log.d(TAG, eventName + " {" + key1 + "=" + value1 + ", " + key2 + "=" + value2 + "}");
    }
}
