/*
 * Interstitial helper in which every hook does nothing: SDK setup, readiness, initialization and
 * showing all return false, and destroy and hide have empty bodies, so no interstitial is ever
 * shown.
 */
package org.syroren.trgazimustafakemalataturk;

import android.app.Activity;
import android.content.Context;

public class FacebookInterstitialHelper extends InterstitialHelperBase {
    private static final String TAG = "InterstitialHelperBaseBlank";

    /**
     * The interstitial ID is ignored; no field keeps it.
     */
    public FacebookInterstitialHelper(String interstitialId) {}

    protected static final boolean AUDIO_INCLUDED = true;

    @Override
    protected RunnableTiming getRunnableTiming() {
        return RunnableTiming.HANDLED_BY_SUBCLASS;
    }

    public static boolean initializeSDK(Context context) {
        return false;
    }

    /**
     * Both overloads report failure whatever context or ID is passed.
     */
    public static boolean initializeSDK(Context context, String interstitialId) {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return false;
    }

    @Override
    protected boolean isReadyToShowInterstitial(Context  context) {
        return false;
    }

    @Override
    protected boolean initializeInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected void destroyInterstitial() {

    }

    @Override
    protected void hideInterstitial() {

    }
}
