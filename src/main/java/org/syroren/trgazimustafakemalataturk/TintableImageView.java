package org.syroren.trgazimustafakemalataturk;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The icon of a dashboard row. As an AppCompatImageView it takes its tint list from app:tint in the
 * layout.
 */
public class TintableImageView extends AppCompatImageView {

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
