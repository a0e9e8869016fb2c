package org.syroren.trgazimustafakemalataturk;

import android.app.Activity;
import android.content.Context;

/**
 * A full-screen ad source. showInterstitialAndRun always runs the caller's action, either before
 * the ad or, when the subclass handles it, once the ad is closed.
 */
public abstract class InterstitialHelperBase extends AdHelper {

    public enum RunnableTiming {
        /** The action runs right before the ad is shown. */
        BEFORE_INTERSTITIAL,
        /** The subclass runs mPendingAction when its ad closes. */
        HANDLED_BY_SUBCLASS
    }

    /**
     * The action waiting for a shown ad to close, for HANDLED_BY_SUBCLASS.
     */
    protected Runnable mPendingAction = null;

    protected abstract RunnableTiming getRunnableTiming();

    protected abstract boolean isReadyToShowInterstitial(Context context);

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract void destroyInterstitial();

    protected abstract void hideInterstitial();

    /**
     * Shows an interstitial if one is ready and runs the action. Without an ad the action runs at
     * once. Returns true if an ad was shown.
     */
    public boolean showInterstitialAndRun(Activity activity, Runnable action) {
        if (shouldShowAds() && isReadyToShowInterstitial(activity)) {
            if (getRunnableTiming() == RunnableTiming.HANDLED_BY_SUBCLASS) {
                mPendingAction = action;
                if (showInterstitial(activity)) {
                    return true;
                }
                mPendingAction = null;
            } else {
                action.run();
                return showInterstitial(activity);
            }
        }
        action.run();
        return false;
    }
}
