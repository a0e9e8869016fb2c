package org.syroren.trgazimustafakemalataturk;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

/**
 * Binding adapters for values that may not be known yet: null leaves the view as it is.
 */
public final class BindingAdapters {

    private BindingAdapters() {}

    public static void setTextColor(TextView view, ColorStateList color) {
        if (color != null) {
            view.setTextColor(color);
        }
    }

    public static void setBackgroundColor(View view, AutoColor color) {
        if (color != null) {
            view.setBackgroundColor(color.getColor());
        }
    }
}
