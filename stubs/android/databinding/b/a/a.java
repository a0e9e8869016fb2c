// Stands in for android.databinding.generated.callback.OnClickListener of the data-binding runtime
// (not served anywhere), under the short names the generated bindings use.
package android.databinding.b.a;

import android.view.View;

/**
 * Hands a click to the binding that created it.
 */
public final class a implements View.OnClickListener {
    private final a_2 mListener;

    public a(a_2 listener) {
        mListener = listener;
    }

    /**
     * The bindings never read the source id, so 0 is passed.
     */
    @Override
    public void onClick(View v) {
        mListener._internalCallbackOnClick(0, v);
    }

    public interface a_2 {
        void _internalCallbackOnClick(int sourceId, View v);
    }
}
