package org.syroren.trgazimustafakemalataturk;

/**
 * App-wide preference settings.
 */
public final class PreferenceUtils {

    /**
     * The app has no global preferences screen.
     */
    private static final boolean GLOBAL_PREFS_ENABLED = false;

    private PreferenceUtils() {}

    public static boolean areGlobalPrefsEnabled() {
        return GLOBAL_PREFS_ENABLED;
    }
}
