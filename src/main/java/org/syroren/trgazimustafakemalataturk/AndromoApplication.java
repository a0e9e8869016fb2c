package org.syroren.trgazimustafakemalataturk;

import android.app.Application;
import android.content.res.Resources;

/**
 * Keeps the application so code without a Context, such as FileAssetProvider's messages, can reach
 * the app's resources.
 */
public class AndromoApplication extends Application {

    private static AndromoApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Resources getAppResources() {
        return sInstance.getResources();
    }
}
