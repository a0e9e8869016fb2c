package org.syroren.trgazimustafakemalataturk;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen. It sets the content view through the setContentView() hook, installs the
 * layout's toolbar as the action bar, offers Up to the dashboard when the dashboard lists this
 * screen, hands the toolbar colors to onToolbarSwatchReady and reports each screen view.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's dashboard of the given type lists an activity, so that Up leads
     * somewhere. The answer cannot change while the app runs, so the first one is kept.
     */
    public static class ParentCheck {

        private Boolean mReachable = null;

        public ParentCheck() {}

        /**
         * "material" asks for a MaterialDashboard launcher; any other type accepts any Dashboard.
         */
        public boolean isParentReachable(AndromoActivity activity, String dashboardType) {
            if (mReachable == null) {
                boolean reachable = false;
                Intent dashboardIntent = activity.getDashboardIntent();
                if (dashboardIntent != null && dashboardIntent.getComponent() != null) {
                    Class<?> dashboardKind = "material".equals(dashboardType) ? MaterialDashboard.class : Dashboard.class;
                    try {
                        Class<?> launcher = Class.forName(dashboardIntent.getComponent().getClassName());
                        reachable = dashboardKind.isAssignableFrom(launcher)
                                && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
                    } catch (ClassNotFoundException e) {
                        reachable = false;
                    }
                }
                mReachable = reachable;
            }
            return mReachable;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * True lets the status bar take the toolbar's background color.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens the dashboard lists.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * False for a top-level screen.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout, which must contain the Toolbar R.id.toolbar if isToolbarEnabled().
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the subclass's onCreate, so its views exist when they are recolored. -1 stands for
     * a color that is not known.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            int backgroundColor = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1;
            int textColor = ThemeUtils.getTextColorPrimary(toolbar.getContext());

            if (getHandleCustomWindowColor() && backgroundColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(backgroundColor);
            }

            onToolbarSwatchReady(backgroundColor, textColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtils.trackAndromoEvent(getActivityTypeForAnalytics(), "Screen View", getActivityTitleForAnalytics(), null);
    }

    /**
     * Called with the toolbar's background and text colors once they are known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * Returns true so the menu is shown. showIcons makes the overflow items show their icons.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showIcons) {
        if (showIcons && menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        return true;
    }

    /**
     * Home goes up to the dashboard, reusing it if it is still in the back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = getDashboardIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The app's launcher activity, which is its dashboard, or null if there is none.
     */
    Intent getDashboardIntent() {
        return getPackageManager().getLaunchIntentForPackage(getPackageName());
    }
}
