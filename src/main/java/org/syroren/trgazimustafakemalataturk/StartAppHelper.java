/*
 * Banner ad helper that turns down every request. Both initializeSDK overloads and every boolean
 * method return false, getAdViewHolder returns null, and both resource ID methods return 0, so
 * this class never creates or shows an ad view.
 */
package org.syroren.trgazimustafakemalataturk;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StartAppHelper extends BannerHelperBase {

    private static final String TAG = "BannerHelperBaseBlank";

    public StartAppHelper(String applicationID) {
        // OVERRIDDEN TO DO NOTHING
    }

	public static boolean initializeSDK(Context context, String applicationID) {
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
     * Callers get null instead of a view and must check for it before adding the result to a
     * layout.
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
     * Android never assigns 0 to a resource, so the values returned here name no layout or view
     * stub.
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
