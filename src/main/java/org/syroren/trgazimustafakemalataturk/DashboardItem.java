package org.syroren.trgazimustafakemalataturk;

import android.app.Activity;
import android.content.Intent;
import android.databinding.BaseObservable;
import android.view.View;

/**
 * One screen on the dashboard: its title and icon, and the intent that opens it. A change to the
 * title or icon is reported as a change of the whole item (property id 0).
 */
public class DashboardItem extends BaseObservable {

    private final Activity mActivity;
    private final Intent mIntent;
    private CharSequence mTitle;
    private int mIcon;

    public DashboardItem(Activity activity, Intent intent) {
        mActivity = activity;
        mIntent = intent;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        notifyChange();
    }

    /**
     * The icon's drawable resource id, 0 for none.
     */
    public int getIcon() {
        return mIcon;
    }

    public void setIcon(int icon) {
        mIcon = icon;
        notifyChange();
    }

    /**
     * Shows the icon resource. 0 clears the image.
     */
    public static void loadImageSrc(TintableImageView view, int iconRes) {
        view.setImageResource(iconRes);
    }

    /**
     * Opens the screen, after an interstitial if one is shown.
     */
    public void onClick(View view, ItemViewHolder holder) {
        AdManager.showInterstitialAndRun(mActivity, new ActivityLauncher(mActivity, mIntent));
    }

    /**
     * A dashboard row has no long-press action, so the press is left unconsumed.
     */
    public boolean onLongClick(View view, ItemViewHolder holder) {
        return false;
    }
}
