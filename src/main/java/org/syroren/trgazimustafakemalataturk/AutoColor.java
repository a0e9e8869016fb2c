package org.syroren.trgazimustafakemalataturk;

import android.support.v7.graphics.Palette;

/**
 * A color picked from an image's palette, with the text color that reads on it.
 */
public class AutoColor {

    private final Palette.Swatch mSwatch;

    public AutoColor(Palette.Swatch swatch) {
        mSwatch = swatch;
    }

    public int getColor() {
        return mSwatch.getRgb();
    }

    /**
     * White or black, with just enough opacity to be read as body text on getColor().
     */
    public int getTextColor() {
        return mSwatch.getBodyTextColor();
    }
}
