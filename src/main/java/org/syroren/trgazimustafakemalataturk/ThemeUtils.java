package org.syroren.trgazimustafakemalataturk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colors and resources from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {}

    /**
     * The color a theme attribute points to, or 0 if it is absent.
     */
    public static int getColor(Context context, int attrId) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrId});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute points to, or 0 if it is absent.
     */
    public static int getResourceId(Context context, int attrId) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrId});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColorPrimary(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The color with its alpha scaled by the theme's disabledAlpha.
     */
    public static int getDisabledColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float disabledAlpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * disabledAlpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
