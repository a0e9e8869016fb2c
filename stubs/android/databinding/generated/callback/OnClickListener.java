// Stands in for android.databinding.generated.callback.OnClickListener of the data-binding runtime
// (not served anywhere).
package android.databinding.generated.callback;

import android.view.View;

/**
 * Hands a click to the binding that created it.
 */
public final class OnClickListener implements View.OnClickListener {
    private final Listener mListener;

    public OnClickListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The bindings never read the source id, so 0 is passed.
     */
    @Override
    public void onClick(View v) {
        mListener._internalCallbackOnClick(0, v);
    }

    public interface Listener {
        void _internalCallbackOnClick(int sourceId, View v);
    }
}
