package org.syroren.trgazimustafakemalataturk;

import android.app.Activity;
import android.content.Context;

/**
 * Interstitial helper that never shows anything: initialization, readiness and showing always
 * return false.
 */
public class StartAppInterstitialHelper extends InterstitialHelperBase {

    private static final String TAG = "InterstitialHelperBaseBlank";

    protected static final boolean AUDIO_INCLUDED = true;

    @Override
    protected boolean initializeInterstitial(Activity activity) {
        boolean result = false;
        return result;
    }

    @Override
    protected boolean shouldShowAds() {
        boolean result = false;
        return result;
    }

    @Override
    protected RunnableTiming getRunnableTiming() {
        RunnableTiming result = RunnableTiming.HANDLED_BY_SUBCLASS;
        return result;
    }

    @Override
    protected boolean isReadyToShowInterstitial(Context context) {
        boolean result = false;
        return result;
    }

    @Override
    protected boolean showInterstitial(Activity activity) {
        boolean result = false;
        return result;
    }

    /**
     * Nothing is ever created, so destroy and hide have nothing to release.
     */
    @Override
    protected void destroyInterstitial() {
    }

    @Override
    protected void hideInterstitial() {
    }

    /**
     * The application id is ignored and nothing is set up.
     */
    public StartAppInterstitialHelper(String applicationId) {
        // OVERRIDDEN TO DO NOTHING
    }

    /**
     * Both SDK initializers always report failure.
     */
    public static boolean initializeSDK(Context context, String applicationID) {
        boolean result = false;
        return result;
    }

    public static boolean initializeSDK(Context context) {
        boolean result = false;
        return result;
    }
}
