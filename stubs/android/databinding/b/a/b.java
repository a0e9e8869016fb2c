// Stands in for android.databinding.generated.callback.OnLongClickListener of the data-binding
// runtime (not served anywhere), under the short names the generated bindings use.
package android.databinding.b.a;

import android.view.View;

/**
 * Hands a long click to the binding that created it, which says whether it was consumed.
 */
public final class b implements View.OnLongClickListener {
    private final a mListener;

    public b(a listener) {
        mListener = listener;
    }

    /**
     * The bindings never read the source id, so 0 is passed.
     */
    @Override
    public boolean onLongClick(View v) {
        return mListener._internalCallbackOnLongClick(0, v);
    }

    public interface a {
        boolean _internalCallbackOnLongClick(int sourceId, View v);
    }
}
