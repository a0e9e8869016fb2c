// Stands in for android.databinding.generated.callback.OnLongClickListener of the data-binding
// runtime (not served anywhere).
package android.databinding.generated.callback;

import android.view.View;

/**
 * Hands a long click to the binding that created it, which says whether it was consumed.
 */
public final class OnLongClickListener implements View.OnLongClickListener {
    private final Listener mListener;

    public OnLongClickListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The bindings never read the source id, so 0 is passed.
     */
    @Override
    public boolean onLongClick(View v) {
        return mListener._internalCallbackOnLongClick(0, v);
    }

    public interface Listener {
        boolean _internalCallbackOnLongClick(int sourceId, View v);
    }
}
