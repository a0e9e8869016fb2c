/*
 * Adds a check for whether this web view can scroll horizontally, computed from its current scroll
 * offset, scroll range and visible extent.
 */
package org.syroren.trgazimustafakemalataturk;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean canScrollHor(int direction) {
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (direction < 0) {
            return offset > 0;
        } else {
            // With a range of 500, an offset of 499 already counts as the end.
            return offset < range - 1;
        }
    }
}
