/*
 * Interstitial ad helper that never loads or shows an ad. Initialization, readiness and show calls
 * all return false, and the destroy and hide methods have empty bodies.
 */
package org.syroren.trgazimustafakemalataturk;

import android.app.Activity;
import android.content.Context;

public class StartAppInterstitialHelper extends InterstitialHelperBase {

    private static final String TAG = "InterstitialHelperBaseBlank";

    protected static final boolean AUDIO_INCLUDED = true;

    @Override
    protected boolean initializeInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return false;
    }

    /**
     * This is the only override that reports a mode instead of a refusal. It names
     * RunnableTiming.HANDLED_BY_SUBCLASS as the timing.
     */
    @Override
    protected RunnableTiming getRunnableTiming() {
        return RunnableTiming.HANDLED_BY_SUBCLASS;
    }

    @Override
    protected boolean isReadyToShowInterstitial(Context context) {
        return false;
    }

    @Override
    protected boolean showInterstitial(Activity activity) {
        return false;
    }

    /**
     * No interstitial is ever created here, so destroy and hide have nothing to release or hide.
     */
    @Override
    protected void destroyInterstitial() {
    }

    @Override
    protected void hideInterstitial() {
    }

    public StartAppInterstitialHelper(String applicationId) {
        // OVERRIDDEN TO DO NOTHING
    }

    public static boolean initializeSDK(Context context, String applicationID) {
        return false;
    }

    public static boolean initializeSDK(Context context) {
        return false;
    }
}
