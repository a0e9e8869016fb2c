/*
 * Resolves the launcher activity from the manifest, starts it through Robolectric and prints its
 * title plus the text of every TextView that sits inside a RecyclerView on its first screen.
 * printTitles walks the view tree depth first, passing down whether a RecyclerView has been
 * entered.
 */
package org.syroren.trgazimustafakemalataturk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app in its host, Robolectric, as a launcher would: the manifest's MAIN/LAUNCHER activity,
 * then prints the titles its first screen lists. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Takes the first match; with no launcher activity in the manifest this throws.
        ResolveInfo info = found.get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Started " + activity.getClass().getName() + ": " + activity.getTitle());
        printTitles(activity.getWindow().getDecorView(), false);
    }

    private static void printTitles(View view, boolean inList) {
        if (inList && view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Once inside a RecyclerView every descendant TextView counts, including ones
                // nested in row layouts.
                printTitles(group.getChildAt(i), inList || view instanceof RecyclerView);
            }
        }
    }
}
