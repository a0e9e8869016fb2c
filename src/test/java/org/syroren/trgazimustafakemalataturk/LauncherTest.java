package org.syroren.trgazimustafakemalataturk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Starts the app as a launcher does, finds the three screens in its list, and taps each row
     * into its screen, which shows its own title in the toolbar.
     */
    @Test
    public void launcherListsTheScreensAndEachRowOpensOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The music screens bind the playback service, which Android would create for them.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        launch.setClassName(app, found.get(0).activityInfo.name);
        Activity dashboard = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> titles = Arrays.asList(app.getString(R.string.Audio272689_activity_title),
                app.getString(R.string.Audio272713_activity_title), app.getString(R.string.Map34744_activity_title));
        List<String> screens = Arrays.asList(Audio272689.class.getName(), Audio272713.class.getName(), Map34744.class.getName());
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            ItemViewHolder row = (ItemViewHolder) list.findViewHolderForAdapterPosition(i);
            assertEquals(titles.get(i), rowTitle((ViewGroup) row.itemView));

            row.itemView.performClick();
            Intent opened = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(screens.get(i), opened.getComponent().getClassName());

            Activity screen = Robolectric.buildActivity(activityClass(opened), opened).setup().get();
            assertEquals(titles.get(i), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        }
    }

    private static String rowTitle(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof TextView)
                return ((TextView) row.getChildAt(i)).getText().toString();
        }
        return null;
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }
}
