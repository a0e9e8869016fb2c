// Stands in for android.databinding.adapters.ViewBindingAdapter of the data-binding runtime library
// (not served anywhere).
package android.databinding.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewBindingAdapter {

    /**
     * Sets the view's background. Null removes it.
     */
    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
