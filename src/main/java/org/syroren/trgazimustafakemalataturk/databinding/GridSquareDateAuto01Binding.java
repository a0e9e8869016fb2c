/*
 * Binds one Item to a grid cell made of a date TextView, an ImageView and a ConstraintLayout root,
 * and passes clicks and long clicks on the root to the item along with the current ItemViewHolder.
 * Setters and observable-change callbacks only OR bits into mDirtyFlags and request a rebind.
 * executeBindings later takes a snapshot of those bits and recomputes only the view properties
 * whose masks they touch. The item is observed in slot 0 and the default layout binding in slot 1,
 * so property changes on either arrive through onFieldChange. The static inflate and bind
 * factories require the root view to carry this layout's tag.
 */
package org.syroren.trgazimustafakemalataturk.databinding;

import android.content.res.ColorStateList;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.syroren.trgazimustafakemalataturk.AutoColor;
import org.syroren.trgazimustafakemalataturk.BindingAdapters;
import org.syroren.trgazimustafakemalataturk.Item;
import org.syroren.trgazimustafakemalataturk.ItemViewHolder;
import org.syroren.trgazimustafakemalataturk.R;

public class GridSquareDateAuto01Binding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener,
        android.databinding.generated.callback.OnLongClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final TextView itemDate;
    public final ImageView itemImage;
    public final ConstraintLayout itemRoot;
    private GridSquareDateAuto01Binding mDefaultLayoutBinding;
    /**
     * Bit 1 is the item, 2 the default layout binding, 8 the holder. Bits 16, 32, 64, 128 and 256
     * are item properties 32, 44, 3, 49 and 2. Bit 512 is the full refresh set by invalidateAll.
     */
    private long mDirtyFlags;
    private ItemViewHolder mHolder;
    private Item mItem;
    private final View.OnLongClickListener mCallback6;
    private final View.OnClickListener mCallback5;
    /**
     * Written only by setPosition, which sets no dirty bit, and never read by executeBindings.
     */
    private int mPosition;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public GridSquareDateAuto01Binding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 2 reserves two observer slots: slot 0 for the item and slot 1 for the default layout
        // binding, matching updateRegistration and onFieldChange.
        super(bindingComponent, root, 2);
        // -1 marks every bit at first; invalidateAll at the end of the constructor replaces it
        // with just 512.
        this.mDirtyFlags = -1;
        // Collects 3 views; indexes 0, 1 and 2 are the root, the image and the date, as the casts
        // below assume.
        Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.itemDate = (TextView) bindings[2];
        this.itemDate.setTag(null);
        this.itemImage = (ImageView) bindings[1];
        this.itemImage.setTag(null);
        this.itemRoot = (ConstraintLayout) bindings[0];
        this.itemRoot.setTag(null);
        setRootTag(root);
        this.mCallback6 = new android.databinding.generated.callback.OnLongClickListener(this);
        this.mCallback5 = new android.databinding.generated.callback.OnClickListener(this);
        // Schedules the first full bind, which is also the pass that attaches the click listeners.
        invalidateAll();
    }

    public static GridSquareDateAuto01Binding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static GridSquareDateAuto01Binding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (GridSquareDateAuto01Binding) android.databinding.DataBindingUtil.inflate(inflater, R.layout.grid_square_date_auto_01, root, attachToRoot, bindingComponent);
    }

    public static GridSquareDateAuto01Binding inflate(LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static GridSquareDateAuto01Binding inflate(LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.grid_square_date_auto_01, null, false), bindingComponent);
    }

    public static GridSquareDateAuto01Binding bind(View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static GridSquareDateAuto01Binding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Only a view inflated from this layout carries this exact tag; any other view, including
        // one with a null tag, makes this throw.
        if ("layout/grid_square_date_auto_01_0".equals(view.getTag())) {
            return new GridSquareDateAuto01Binding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigned rather than ORed: 512 alone selects every branch in executeBindings because
            // every mask there includes 512.
            this.mDirtyFlags = 512;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true from any setter or field change until executeBindings clears the flags.
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public boolean setVariable(int variableId, Object variable) {
        // Unknown ids return false and change nothing. Id 42 unboxes an Integer, so a null
        // position value throws a NullPointerException.
        switch (variableId) {
            case 29:
                setItem((Item) variable);
                return true;
            case 21:
                setDefaultLayoutBinding((GridSquareDateAuto01Binding) variable);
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

    public void setItem(Item Item) {
        // Moves observation to the new item in slot 0, so the new item's property changes reach
        // onChangeItem and the old item's no longer do.
        updateRegistration(0, Item);
        this.mItem = Item;
        synchronized (this) {
            // Bit 1 is part of every recompute mask, so a new item refreshes the date, the colors,
            // the image and the background.
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(29);
        super.requestRebind();
    }

    public Item getItem() {
        return this.mItem;
    }

    public GridSquareDateAuto01Binding getDefaultLayoutBinding() {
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
                return onChangeItem((Item) object, fieldId);
            case 1:
                return onChangeDefaultLayoutBinding((GridSquareDateAuto01Binding) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeItem(Item Item, int fieldId) {
        boolean retVal = true;
        // Field id 0 means the whole item changed, so bit 1 refreshes everything. The other ids
        // mark only the outputs that depend on that property. Unlisted ids return false and leave
        // the flags unchanged.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
        } else if (fieldId == 32) {
            synchronized (this) {
                this.mDirtyFlags |= 16;
            }
        } else if (fieldId == 44) {
            synchronized (this) {
                this.mDirtyFlags |= 32;
            }
        } else if (fieldId == 3) {
            synchronized (this) {
                this.mDirtyFlags |= 64;
            }
        } else if (fieldId == 49) {
            synchronized (this) {
                this.mDirtyFlags |= 128;
            }
        } else if (fieldId == 2) {
            synchronized (this) {
                this.mDirtyFlags |= 256;
            }
        } else {
            retVal = false;
        }
        return retVal;
    }

    private boolean onChangeDefaultLayoutBinding(GridSquareDateAuto01Binding DefaultLayoutBinding, int fieldId) {
        boolean retVal = true;
        // Only a whole-object change of the default layout binding matters here; it sets bit 2,
        // which feeds the background and the date text color.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
        } else {
            retVal = false;
        }
        return retVal;
    }

    public void setDefaultLayoutBinding(GridSquareDateAuto01Binding DefaultLayoutBinding) {
        updateRegistration(1, DefaultLayoutBinding);
        this.mDefaultLayoutBinding = DefaultLayoutBinding;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }

    public void setPosition(int Position) {
        // No dirty bit and no rebind request, so changing the position alone never updates the
        // views.
        this.mPosition = Position;
    }

    public void setHolder(ItemViewHolder Holder) {
        this.mHolder = Holder;
        synchronized (this) {
            // Bit 8 appears in no mask in executeBindings. The click handlers read mHolder at the
            // moment they are invoked, so a new holder takes effect without recomputing any view.
            this.mDirtyFlags |= 8;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Reading and clearing under the lock means a change made while bindings run sets
            // fresh bits for the next pass instead of being lost.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        Item item = this.mItem;
        GridSquareDateAuto01Binding defaultLayoutBinding = this.mDefaultLayoutBinding;
        Item.ImageInfo.Builder item_squareImage = null;
        Item.ImageInfo.Builder item_squareImageBackground = null;
        Item.ImageInfo.Builder item_squareImageFallbackColor = null;
        Item.ImageInfo.Builder item_squareImageFallbackTint = null;
        AutoColor item_auto1 = null;
        AutoColor item_auto0 = null;
        AutoColor item_autoPalette0 = null;
        Drawable item_background = null;
        String item_timeAgo = null;
        ColorStateList item_dateTextColor = null;
        int itemPrimaryColor = 0;
        ColorStateList itemPlaceholderColor = null;
        android.support.v7.graphics.Palette item_palette0 = null;
        // 1011 is the union of every bit except 8. For example, if only item property 44 changed,
        // dirtyFlags is 32: it passes 1011 and 545, so only the square-image chain runs and only
        // loadImageSrc is called below.
        if ((dirtyFlags & 1011) != 0) {
            if ((dirtyFlags & 577) != 0 && item != null) {
                item_auto1 = item.getAuto1();
            }
            // Each builder step runs only if the previous one returned non-null. With a null item,
            // the primary color stays 0, itemPlaceholderColor stays null and loadImageSrc receives
            // null.
            if ((dirtyFlags & 545) != 0) {
                if (item != null) {
                    item_squareImage = item.squareImage(0);
                    itemPrimaryColor = item.getPrimaryColor();
                }
                if (item_squareImage != null) {
                    item_squareImageBackground = item_squareImage.backgroundIndex(1);
                }
                if (item != null) {
                    itemPlaceholderColor = item.placeholderColor(itemPrimaryColor, getRoot().getContext());
                }
                if (item_squareImageBackground != null) {
                    item_squareImageFallbackColor = item_squareImageBackground.fallbackBackgroundColor(itemPrimaryColor);
                }
                if (item_squareImageFallbackColor != null) {
                    item_squareImageFallbackTint = item_squareImageFallbackColor.fallbackTint(itemPlaceholderColor);
                }
            }
            if ((dirtyFlags & 641) != 0 && item != null) {
                item_timeAgo = item.getTimeAgo();
            }
            if ((dirtyFlags & 771) != 0 && item != null) {
                item_auto0 = item.getAuto0();
            }
            // 531 includes bit 2, so swapping the default layout binding also recomputes the
            // palette colour, because item.background below needs it together with that binding.
            if ((dirtyFlags & 531) != 0) {
                if (item != null) {
                    item_palette0 = item.getPalette0();
                }
                if (item != null) {
                    item_autoPalette0 = item.auto(item_palette0, 0);
                }
            }
        }
        // 787 is the union of 531 and 771, the two values that also take the default layout
        // binding as input.
        if ((dirtyFlags & 787) != 0) {
            if ((dirtyFlags & 531) != 0 && item != null) {
                item_background = item.background(item_autoPalette0, this.itemRoot, defaultLayoutBinding);
            }
            if ((dirtyFlags & 771) != 0 && item != null) {
                item_dateTextColor = item.almostPrimaryTextColor(item_auto0, this.itemDate, defaultLayoutBinding);
            }
        }
        if ((dirtyFlags & 641) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.itemDate, item_timeAgo);
        }
        if ((dirtyFlags & 771) != 0) {
            // Runs on 771, so a change to the default layout binding or to item property 2
            // recolors the date even when its text is unchanged.
            BindingAdapters.setTextColor(this.itemDate, item_dateTextColor);
        }
        if ((dirtyFlags & 545) != 0) {
            Item.loadImageSrc(this.itemImage, item_squareImageFallbackTint);
        }
        if ((dirtyFlags & 577) != 0) {
            BindingAdapters.setBackgroundColor(this.itemImage, item_auto1);
        }
        if ((dirtyFlags & 512) != 0) {
            // Bit 512 is set only by invalidateAll, so the listeners are attached on a full
            // refresh and not on each item change.
            this.itemRoot.setOnClickListener(this.mCallback5);
            this.itemRoot.setOnLongClickListener(this.mCallback6);
        }
        if ((dirtyFlags & 531) != 0) {
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.itemRoot, item_background);
        }
    }

    /**
     * sourceId is ignored because this binding has a single long-click source. With no item the
     * result stays false, so the long press is not consumed.
     */
    public final boolean _internalCallbackOnLongClick(int sourceId, View callbackArg_0) {
        boolean result = false;
        Item item = this.mItem;
        ItemViewHolder holder = this.mHolder;
        if (item != null) {
            result = item.onLongClick(callbackArg_0, holder);
        }
        return result;
    }

    /**
     * With a null item the click is silently dropped; the holder is passed as it is, even when
     * null.
     */
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        Item item = this.mItem;
        ItemViewHolder holder = this.mHolder;
        if (item != null) {
            item.onClick(callbackArg_0, holder);
        }
    }
}
