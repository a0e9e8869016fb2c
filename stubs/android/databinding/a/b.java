// Stands in for android.databinding.adapters.ViewBindingAdapter of the data-binding runtime library
// (not served anywhere), under the short name the generated bindings use.
package android.databinding.a;

import android.graphics.drawable.Drawable;
import android.view.View;

public class b {

    /**
     * Sets the view's background. Null removes it.
     */
    public static void a(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
