package org.syroren.trgazimustafakemalataturk;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.databinding.BaseObservable;
import android.databinding.ViewDataBinding;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.graphics.Palette;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A dated entry with an image, shown as a grid square: the image, the date as "time ago" and
 * colors taken from the image's palette. Until the image is loaded, the square shows a placeholder
 * in the item's primary color (the theme's when it has none).
 */
public class Item extends BaseObservable {

    // Bindable property ids, as the bindings number them.
    private static final int BR_AUTO0 = 2;
    private static final int BR_AUTO1 = 3;
    private static final int BR_PALETTE0 = 32;
    private static final int BR_PRIMARY_COLOR = 44;
    private static final int BR_TIME_AGO = 49;

    private static final Comparator<Palette.Swatch> BY_POPULATION = new Comparator<Palette.Swatch>() {
        @Override
        public int compare(Palette.Swatch a, Palette.Swatch b) {
            return b.getPopulation() - a.getPopulation();
        }
    };

    private final String mImage;
    private long mDate;
    private int mPrimaryColor;
    private Palette mPalette0;

    /**
     * date is in milliseconds since the epoch; image is the URL or URI of the image.
     */
    public Item(long date, String image) {
        mDate = date;
        mImage = image;
    }

    public void setDate(long date) {
        mDate = date;
        notifyPropertyChanged(BR_TIME_AGO);
    }

    /**
     * The date relative to now, e.g. "5 minutes ago".
     */
    public String getTimeAgo() {
        return DateUtils.getRelativeTimeSpanString(mDate, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The item's own color, 0 for none.
     */
    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        mPrimaryColor = primaryColor;
        notifyPropertyChanged(BR_PRIMARY_COLOR);
    }

    /**
     * The palette of the image loaded for slot 0, or null before it is loaded.
     */
    public Palette getPalette0() {
        return mPalette0;
    }

    /**
     * Keeps the palette of the image loaded for a palette slot. The item has one slot, 0, and its
     * colors auto0 and auto1 come from it.
     */
    void setPalette(int index, Palette palette) {
        if (index == 0) {
            mPalette0 = palette;
            notifyPropertyChanged(BR_PALETTE0);
            notifyPropertyChanged(BR_AUTO0);
            notifyPropertyChanged(BR_AUTO1);
        }
    }

    /**
     * The index-th color of palette, the colors ranked by how much of the image they cover. Null
     * without a palette or with fewer colors.
     */
    public AutoColor auto(Palette palette, int index) {
        if (palette == null) {
            return null;
        }
        List<Palette.Swatch> swatches = new ArrayList<>(palette.getSwatches());
        Collections.sort(swatches, BY_POPULATION);
        return index < swatches.size() ? new AutoColor(swatches.get(index)) : null;
    }

    public AutoColor getAuto0() {
        return auto(mPalette0, 0);
    }

    public AutoColor getAuto1() {
        return auto(mPalette0, 1);
    }

    /**
     * The tint of the placeholder: primaryColor, or the theme's colorPrimary when it is 0.
     */
    public ColorStateList placeholderColor(int primaryColor, Context context) {
        return ColorStateList.valueOf(primaryColor != 0 ? primaryColor : ThemeUtils.getColor(context, R.attr.colorPrimary));
    }

    /**
     * The square's background in the given color; none without one.
     */
    public Drawable background(AutoColor color, View view, ViewDataBinding binding) {
        return color != null ? new ColorDrawable(color.getColor()) : null;
    }

    /**
     * The text color that reads on the given color, or null without one.
     */
    public ColorStateList almostPrimaryTextColor(AutoColor color, TextView view, ViewDataBinding binding) {
        return color != null ? ColorStateList.valueOf(color.getTextColor()) : null;
    }

    /**
     * The item's image as a square, its palette going into the given slot.
     */
    public ImageInfo.Builder squareImage(int paletteIndex) {
        return new ImageInfo.Builder(this, paletteIndex);
    }

    /**
     * Shows the placeholder, in the fallback colors, and loads the image with Glide; the loaded
     * image replaces it, and its palette goes to the item. Null clears the view. Each view keeps
     * one RequestHolder, so a new load into it clears the one before.
     */
    public static void loadImageSrc(ImageView view, ImageInfo.Builder builder) {
        RequestHolder holder = (RequestHolder) view.getTag(R.id.imageRequestHolder);
        if (holder == null) {
            holder = new RequestHolder();
            view.setTag(R.id.imageRequestHolder, holder);
        }
        if (builder == null) {
            Glide.clear(new SquareImageTarget(holder, view, null));
            view.setImageDrawable(null);
            return;
        }
        ImageInfo info = builder.build();
        view.setImageResource(R.drawable.grid_square_placeholder);
        ImageViewCompat.setImageTintList(view, info.mFallbackTint);
        view.setBackgroundColor(info.mFallbackBackgroundColor);
        Glide.with(view.getContext()).load(info.mItem.mImage).asBitmap().into(new SquareImageTarget(holder, view, info));
    }

    /**
     * Opens the image.
     */
    public void onClick(View view, ItemViewHolder holder) {
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mImage)));
    }

    /**
     * An item has no long-press action, so the press is left unconsumed.
     */
    public boolean onLongClick(View view, ItemViewHolder holder) {
        return false;
    }

    /**
     * How an item's image is shown: the palette slot it fills, the palette color behind it once
     * loaded, and the background and tint of the placeholder until then.
     */
    public static class ImageInfo {
        final Item mItem;
        final int mPaletteIndex;
        final int mBackgroundIndex;
        final int mFallbackBackgroundColor;
        final ColorStateList mFallbackTint;

        ImageInfo(Builder builder) {
            mItem = builder.mItem;
            mPaletteIndex = builder.mPaletteIndex;
            mBackgroundIndex = builder.mBackgroundIndex;
            mFallbackBackgroundColor = builder.mFallbackBackgroundColor;
            mFallbackTint = builder.mFallbackTint;
        }

        public static class Builder {
            private final Item mItem;
            private final int mPaletteIndex;
            private int mBackgroundIndex;
            private int mFallbackBackgroundColor;
            private ColorStateList mFallbackTint;

            Builder(Item item, int paletteIndex) {
                mItem = item;
                mPaletteIndex = paletteIndex;
            }

            /**
             * Which palette color (as in Item.auto) goes behind the loaded image.
             */
            public Builder backgroundIndex(int index) {
                mBackgroundIndex = index;
                return this;
            }

            public Builder fallbackBackgroundColor(int color) {
                mFallbackBackgroundColor = color;
                return this;
            }

            public Builder fallbackTint(ColorStateList tint) {
                mFallbackTint = tint;
                return this;
            }

            ImageInfo build() {
                return new ImageInfo(this);
            }
        }
    }

    /**
     * Receives the loaded bitmap for one view: shows it untinted, takes its palette and hands the
     * palette to the item.
     */
    private static class SquareImageTarget extends StatelessTarget<Bitmap> {
        private final ImageView mView;
        private final ImageInfo mInfo;

        SquareImageTarget(RequestHolder holder, ImageView view, ImageInfo info) {
            super(holder);
            mView = view;
            mInfo = info;
        }

        /**
         * The view's width for both sides once laid out, else the image's own size.
         */
        @Override
        public void getSize(SizeReadyCallback cb) {
            int size = mView.getWidth() > 0 ? mView.getWidth() : SIZE_ORIGINAL;
            cb.onSizeReady(size, size);
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            mView.setImageBitmap(resource);
            ImageViewCompat.setImageTintList(mView, null);
            Palette palette = Palette.from(resource).generate();
            BindingAdapters.setBackgroundColor(mView, mInfo.mItem.auto(palette, mInfo.mBackgroundIndex));
            mInfo.mItem.setPalette(mInfo.mPaletteIndex, palette);
        }
    }
}
