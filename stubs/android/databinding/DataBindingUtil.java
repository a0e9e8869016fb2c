// Stands in for android.databinding.DataBindingUtil of the data-binding runtime library (not served
// anywhere), with the mapper from the app's two
// binding layouts to their binding classes (which the databinding compiler would generate).
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.syroren.trgazimustafakemalataturk.databinding.GridSquareDateAuto01Binding;
import org.syroren.trgazimustafakemalataturk.databinding.GroupListIconGreyTitle02Binding;

public class DataBindingUtil {
    private static DataBindingComponent sDefaultComponent = null;

    /**
     * The default binding component: none is set, so null.
     */
    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    /**
     * Inflates layoutId and binds its root, or the child it added to parent when attached there.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent,
            DataBindingComponent bindingComponent) {
        boolean useChildren = parent != null && attachToParent;
        int startChildren = useChildren ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (useChildren) {
            view = parent.getChildAt(startChildren);
        }
        return (T) bind(bindingComponent, view);
    }

    /**
     * Picks the binding class by the root's layout tag. A view of no binding layout throws.
     */
    private static ViewDataBinding bind(DataBindingComponent bindingComponent, View root) {
        Object tag = root.getTag();
        if ("layout/grid_square_date_auto_01_0".equals(tag)) {
            return GridSquareDateAuto01Binding.bind(root, bindingComponent);
        }
        if ("layout/group_list_icon_grey_title_02_0".equals(tag)) {
            return GroupListIconGreyTitle02Binding.bind(root, bindingComponent);
        }
        throw new IllegalArgumentException("View is not a binding layout. Tag: " + tag);
    }
}
