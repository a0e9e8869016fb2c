package org.syroren.trgazimustafakemalataturk;

/**
 * Common base of the banner and interstitial ad helpers.
 */
public abstract class AdHelper {

    /**
     * Where an inserted banner slides out to when it is removed; NONE removes it without motion.
     */
    public enum SlideDirection {
        NONE,
        DOWN
    }

    /**
     * False means this helper must not show any ad.
     */
    protected abstract boolean shouldShowAds();
}
