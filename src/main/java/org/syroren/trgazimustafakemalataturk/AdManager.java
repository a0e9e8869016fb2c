package org.syroren.trgazimustafakemalataturk;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Asks the app's ad helpers for banners and interstitials. No ad ids are configured, and none of
 * the helpers ever shows an ad, so banners insert nothing and actions run at once.
 */
public final class AdManager {

    private static final String NO_AD_ID = "";

    private static BannerHelperBase[] sBannerHelpers;
    private static InterstitialHelperBase[] sInterstitialHelpers;

    private AdManager() {}

    private static synchronized void createHelpers() {
        if (sBannerHelpers == null) {
            sBannerHelpers = new BannerHelperBase[] {new StartAppHelper(NO_AD_ID), new StaticAdHelper(0, NO_AD_ID)};
            sInterstitialHelpers = new InterstitialHelperBase[] {new FacebookInterstitialHelper(NO_AD_ID), new StartAppInterstitialHelper(NO_AD_ID)};
        }
    }

    /**
     * Inserts the first banner a helper provides into the container. slideOut makes the banner
     * slide down when it goes away. Returns true if a banner was inserted.
     */
    public static boolean insertBannerAd(Activity activity, ViewGroup container, boolean slideOut) {
        createHelpers();
        if (container != null) {
            AdHelper.SlideDirection direction = slideOut ? AdHelper.SlideDirection.DOWN : AdHelper.SlideDirection.NONE;
            for (BannerHelperBase helper : sBannerHelpers) {
                if (helper.shouldShowAds() && helper.insertAd(activity, container, direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean areInterstitialAdsEnabled() {
        createHelpers();
        for (InterstitialHelperBase helper : sInterstitialHelpers) {
            if (helper.shouldShowAds()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the first helper that wants to show ads show one around the action; with none, the
     * action runs at once.
     */
    public static void showInterstitialAndRun(Activity activity, Runnable action) {
        createHelpers();
        for (InterstitialHelperBase helper : sInterstitialHelpers) {
            if (helper.shouldShowAds()) {
                helper.showInterstitialAndRun(activity, action);
                return;
            }
        }
        action.run();
    }
}
