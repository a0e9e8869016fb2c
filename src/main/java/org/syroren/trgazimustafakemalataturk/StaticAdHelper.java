/*
 * Banner ad helper that shows nothing. Both initializeSDK overloads, view initialization,
 * insertion, stub display and the shouldShowAds check all return false, so callers are always told
 * that no ad is available.
 */
package org.syroren.trgazimustafakemalataturk;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("UnusedParameters")
public class StaticAdHelper extends BannerHelperBase {

    private static final String TAG = "BannerHelperBaseBlank";

    public StaticAdHelper(int bannerImageResourceId, String bannerImageUrl) {
        super();
        // OVERRIDDEN TO DO NOTHING
    }

    public static boolean initializeSDK(Context context, String adUnitId) {
        return false;
    }

    public static boolean initializeSDK(Context context) {
        return false;
    }

    @Override
    protected boolean initializeAdView(Activity activity, View adView) {
        return false;
    }

    @Override
    public boolean insertAd(Activity activity, ViewGroup viewToInsertAdInto, AdHelper.SlideDirection slideOutDirection) {
        return false;
    }

    /**
     * Returns null, so callers must handle a missing view instead of inflating one.
     */
    @Override
    public View getAdViewHolder(LayoutInflater inflater) {
        return null;
    }

    @Override
    public boolean showAdInViewStub(Activity activity) {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return false;
    }

    /**
     * Both ID methods return 0, which Android never assigns to a resource, so neither one points
     * at a layout or a view stub.
     */
    @Override
    protected int getAdResourceID() {
        return 0;
    }

    @Override
    protected int getAdStubID() {
        return 0;
    }
}
