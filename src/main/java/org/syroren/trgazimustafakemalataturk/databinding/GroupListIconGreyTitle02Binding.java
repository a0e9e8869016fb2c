/*
 * Binds a DashboardItem to a list row made of a tintable icon, a title and a ConstraintLayout
 * root, and passes root clicks and long clicks to the item along with the current ItemViewHolder.
 * Setting the item or the holder ORs bits into mDirtyFlags and requests a rebind. executeBindings
 * then reads the item's title and icon, and attaches the listeners on a full refresh. For the
 * observed item, only a whole-object change (field id 0) triggers a refresh. The static inflate
 * and bind factories check the layout tag before constructing.
 */
package org.syroren.trgazimustafakemalataturk.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.syroren.trgazimustafakemalataturk.DashboardItem;
import org.syroren.trgazimustafakemalataturk.ItemViewHolder;
import org.syroren.trgazimustafakemalataturk.R;
import org.syroren.trgazimustafakemalataturk.TintableImageView;

public class GroupListIconGreyTitle02Binding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener,
        android.databinding.generated.callback.OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final Guideline guideline;
    public final TintableImageView itemImage;
    public final ConstraintLayout itemRoot;
    public final TextView itemTitle;
    private GroupListIconGreyTitle02Binding mDefaultLayoutBinding;
    /**
     * Bit 1 is the item, 2 the default layout binding, 8 the holder and 16 a full refresh from
     * invalidateAll.
     */
    private long mDirtyFlags;
    private ItemViewHolder mHolder;
    private DashboardItem mItem;
    private final View.OnLongClickListener mCallback4;
    private final View.OnClickListener mCallback3;
    private int mPosition;

    static {
        sIncludes = null;
        // The guideline has an id but no binding expression, so mapBindings finds it by id and
        // places it in slot 3.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guideline, 3);
    }

    public GroupListIconGreyTitle02Binding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Two observer slots, matching the two cases in onFieldChange.
        super(bindingComponent, root, 2);
        this.mDirtyFlags = -1;
        // Collects 4 views: root, icon and title by binding tag at 0 to 2, and the guideline by id
        // at 3.
        Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.guideline = (Guideline) bindings[3];
        this.itemImage = (TintableImageView) bindings[1];
        this.itemImage.setTag(null);
        this.itemRoot = (ConstraintLayout) bindings[0];
        this.itemRoot.setTag(null);
        this.itemTitle = (TextView) bindings[2];
        this.itemTitle.setTag(null);
        setRootTag(root);
        this.mCallback4 = new android.databinding.generated.callback.OnLongClickListener(this);
        this.mCallback3 = new android.databinding.generated.callback.OnClickListener(this);
        // Replaces the initial -1 with bit 16 and schedules the first bind, which sets the icon,
        // the title and the listeners.
        invalidateAll();
    }

    public static GroupListIconGreyTitle02Binding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static GroupListIconGreyTitle02Binding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (GroupListIconGreyTitle02Binding) android.databinding.DataBindingUtil.inflate(inflater, R.layout.group_list_icon_grey_title_02, root, attachToRoot, bindingComponent);
    }

    public static GroupListIconGreyTitle02Binding inflate(LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static GroupListIconGreyTitle02Binding inflate(LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.group_list_icon_grey_title_02, null, false), bindingComponent);
    }

    public static GroupListIconGreyTitle02Binding bind(View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static GroupListIconGreyTitle02Binding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Any other tag, including null, makes this throw instead of binding a wrong layout.
        if ("layout/group_list_icon_grey_title_02_0".equals(view.getTag())) {
            return new GroupListIconGreyTitle02Binding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    public void invalidateAll() {
        synchronized (this) {
            // 16 alone passes both masks in executeBindings (17 and 16), so a full refresh redoes
            // the text, the icon and the listeners.
            this.mDirtyFlags = 16;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public boolean setVariable(int variableId, Object variable) {
        // Same variable ids as the other item layouts; unknown ids return false, and a null value
        // for id 42 throws while unboxing.
        switch (variableId) {
            case 29:
                setItem((DashboardItem) variable);
                return true;
            case 21:
                setDefaultLayoutBinding((GroupListIconGreyTitle02Binding) variable);
                return true;
            case 42:
                setPosition(((Integer) variable).intValue());
                return true;
            case 26:
                setHolder((ItemViewHolder) variable);
                return true;
            default:
                return false;
        }
    }

    public void setItem(DashboardItem Item) {
        // Slot 0 makes the new item's change notifications reach onChangeItem.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(29);
        super.requestRebind();
    }

    public DashboardItem getItem() {
        return this.mItem;
    }

    public GroupListIconGreyTitle02Binding getDefaultLayoutBinding() {
        return this.mDefaultLayoutBinding;
    }

    public int getPosition() {
        return this.mPosition;
    }

    public ItemViewHolder getHolder() {
        return this.mHolder;
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeItem((DashboardItem) object, fieldId);
            case 1:
                return onChangeDefaultLayoutBinding((GroupListIconGreyTitle02Binding) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeItem(DashboardItem Item, int fieldId) {
        // Property-level notifications are ignored; only a whole-object change (field 0) sets bit
        // 1 and returns true.
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        return true;
    }

    private boolean onChangeDefaultLayoutBinding(GroupListIconGreyTitle02Binding DefaultLayoutBinding, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        return true;
    }

    public void setDefaultLayoutBinding(GroupListIconGreyTitle02Binding DefaultLayoutBinding) {
        // Only stores the value: no observer registration and no dirty bit, so nothing rebinds.
        this.mDefaultLayoutBinding = DefaultLayoutBinding;
    }

    public void setPosition(int Position) {
        // Sets no dirty bit and triggers no rebind.
        this.mPosition = Position;
    }

    public void setHolder(ItemViewHolder Holder) {
        this.mHolder = Holder;
        synchronized (this) {
            // Bit 8 is in neither mask used by executeBindings; the click handlers read mHolder
            // each time they are called.
            this.mDirtyFlags |= 8;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        DashboardItem item = this.mItem;
        CharSequence title = null;
        int icon = 0;
        // 17 is the item bit 1 plus the full-refresh bit 16. With a null item, title stays null
        // and icon stays 0, and both are still passed to the views below.
        if ((dirtyFlags & 17) != 0 && item != null) {
            title = item.getTitle();
            icon = item.getIcon();
        }
        if ((dirtyFlags & 17) != 0) {
            DashboardItem.loadImageSrc(this.itemImage, icon);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.itemTitle, title);
        }
        // Only a full refresh reattaches the listeners; changing the item reuses the ones already
        // set.
        if ((dirtyFlags & 16) != 0) {
            this.itemRoot.setOnClickListener(this.mCallback3);
            this.itemRoot.setOnLongClickListener(this.mCallback4);
        }
    }

    /**
     * sourceId is ignored because there is a single long-click source. With no item this returns
     * false, leaving the long press unconsumed.
     */
    public final boolean _internalCallbackOnLongClick(int sourceId, View callbackArg_0) {
        boolean result = false;
        DashboardItem item = this.mItem;
        ItemViewHolder holder = this.mHolder;
        if (item != null) {
            result = item.onLongClick(callbackArg_0, holder);
        }
        return result;
    }

    /**
     * With a null item the click does nothing; otherwise it receives the clicked view and the
     * current holder, which may be null.
     */
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        DashboardItem item = this.mItem;
        ItemViewHolder holder = this.mHolder;
        if (item != null) {
            item.onClick(callbackArg_0, holder);
        }
    }
}
