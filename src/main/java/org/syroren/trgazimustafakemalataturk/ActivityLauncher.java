package org.syroren.trgazimustafakemalataturk;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent when run, so the start can wait until an interstitial is done.
 */
public class ActivityLauncher implements Runnable {

    private final Activity mActivity;
    private final Intent mIntent;

    public ActivityLauncher(Activity activity, Intent intent) {
        mActivity = activity;
        mIntent = intent;
    }

    @Override
    public void run() {
        mActivity.startActivity(mIntent);
    }
}
