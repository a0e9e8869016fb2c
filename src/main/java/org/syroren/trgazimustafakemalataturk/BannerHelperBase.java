package org.syroren.trgazimustafakemalataturk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad source. Each helper builds its own ad view and puts it into the screen.
 */
public abstract class BannerHelperBase extends AdHelper {

    protected abstract boolean initializeAdView(Activity activity, View adView);

    /**
     * Puts a banner into the container and returns true if one was inserted.
     */
    public abstract boolean insertAd(Activity activity, ViewGroup viewToInsertAdInto, AdHelper.SlideDirection slideOutDirection);

    /**
     * The view that holds the ad, or null if this helper has none.
     */
    public abstract View getAdViewHolder(LayoutInflater inflater);

    public abstract boolean showAdInViewStub(Activity activity);

    /**
     * Layout of the ad view, 0 if there is none.
     */
    protected abstract int getAdResourceID();

    /**
     * ViewStub the ad is inflated into, 0 if there is none.
     */
    protected abstract int getAdStubID();
}
