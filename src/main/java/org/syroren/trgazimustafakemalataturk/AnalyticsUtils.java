package org.syroren.trgazimustafakemalataturk;

import android.util.Log;

/**
 * Stand-in for the analytics service: each event is only written to the log, nothing is sent
 * anywhere.
 */
public final class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    private AnalyticsUtils() {}

    /**
     * An event the app raises by itself.
     */
    public static void trackAndromoEvent(String category, String action, String label, Long value) {
        Log.d(TAG, "app event: " + category + " / " + action + " / " + label + " / " + value);
    }

    /**
     * An event caused by the user.
     */
    public static void trackUserEvent(String category, String action, String label, Long value) {
        Log.d(TAG, "user event: " + category + " / " + action + " / " + label + " / " + value);
    }
}
