/*
 * Robolectric tests drive the map activity through its lifecycle and play the WebView's page by
 * calling the registered WebViewClient callbacks and the "andromomap" interface object directly.
 * setUp enables the GPS provider on the shadow LocationManager, and fix() pushes a location and
 * idles the main looper so its delivery has run before any assertion. Each location test reports
 * the page finished before its first fix, then reads the outcome from the WebView's last loaded
 * URL, which is where the activity's javascript: calls land.
 */
package org.syroren.trgazimustafakemalataturk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The map screen: its page, the "andromomap" interface fed by the location, the permission flow and
 * the refresh item. The host WebView runs no page, so each test plays the page's part: the load
 * callbacks and the interface calls.
 */
@RunWith(RobolectricTestRunner.class)
public class Map34744Test {

    /**
     * The one permission the flow under test asks for; refusedPermissionHidesLocation checks it is
     * the first entry of the request.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    private Application mApp;
    /**
     * Shadow of the app's LocationManager, used to inject fixes, seed a cached fix and inspect
     * which listeners are registered.
     */
    private ShadowLocationManager mLocation;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mLocation = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        // Every test starts with GPS enabled, the same provider that fix() and the cached fix
        // report from.
        mLocation.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private Map34744 startMap() {
        // setup() runs create, start, postCreate, resume and visible, so whatever the activity
        // does on start-up, such as loading its page, is done when this returns.
        return Robolectric.buildActivity(Map34744.class, new Intent(mApp, Map34744.class)).setup().get();
    }

    private static WebView webView(Map34744 map) {
        return (WebView) map.findViewById(R.id.webViewMap);
    }

    private static ShadowWebView web(Map34744 map) {
        return shadowOf(webView(map));
    }

    private static Map34744.JavaScriptInterface page(Map34744 map) {
        // Fetches the object the activity registered with addJavascriptInterface under the name
        // the page script uses.
        return (Map34744.JavaScriptInterface) web(map).getJavascriptInterface("andromomap");
    }

    /** What the WebView reports around loading the page. */
    private static void pageStarted(Map34744 map) {
        // Calls the activity's own WebViewClient as the WebView would when navigation begins; the
        // favicon is null because no page really loads.
        web(map).getWebViewClient().onPageStarted(webView(map), "file:///android_asset/Map34744/map.html", null);
    }

    private static void pageFinished(Map34744 map) {
        web(map).getWebViewClient().onPageFinished(webView(map), "file:///android_asset/Map34744/map.html");
        // Idling lets any work the callback posted to the main looper run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Longitude stays at 29.0 and only latitude and accuracy vary, so a test tells which fix
        // the interface holds by its latitude.
        location.setLongitude(29.0);
        location.setAccuracy(accuracy);
        // A current timestamp keeps the fix fresh, unlike the cached fix in
        // pageRefreshKeepsItsFixOverAStaleCachedOne, whose time is never set and so stays 0.
        location.setTime(System.currentTimeMillis());
        mLocation.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsPageWithInterfaceUnderItsTitle() {
        Map34744 map = startMap();

        // The page is a bundled asset, loaded on start-up before any location is known.
        assertEquals("file:///android_asset/Map34744/map.html", web(map).getLastLoadedUrl());
        assertNotNull(page(map));
        Toolbar toolbar = (Toolbar) map.findViewById(R.id.toolbar);
        assertEquals(map.getString(R.string.Map34744_activity_title), toolbar.getTitle().toString());
    }

    @Test
    public void grantedLocationReachesInterfaceAndRefreshesMarker() {
        shadowOf(mApp).grantPermissions(FINE);
        Map34744 map = startMap();
        pageFinished(map);

        // The first fix after a load is stored silently.
        fix(41.0, 20f);
        assertTrue(page(map).isLocationAvailable());
        assertEquals(41.0, page(map).getLatitude(), 1e-9);
        // The last loaded URL is still the page itself, so no javascript: call followed the first
        // fix.
        assertEquals("file:///android_asset/Map34744/map.html", web(map).getLastLoadedUrl());

        // The page's refresh asks again; a better fix moves the marker.
        page(map).refreshCurrentLocation();
        // 5 m is 15 m tighter than the held 20 m, more than one metre better, so the new fix
        // replaces the old and the marker call passes true.
        fix(41.5, 5f);
        assertEquals(41.5, page(map).getLatitude(), 1e-9);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", web(map).getLastLoadedUrl());
    }

    @Test
    public void fixLessThanOneMetreBetterKeepsTheOldOne() {
        shadowOf(mApp).grantPermissions(FINE);
        Map34744 map = startMap();
        pageFinished(map);
        fix(41.0, 10.8f);

        page(map).refreshCurrentLocation();
        // 10.0 m is only 0.8 m tighter than the held 10.8 m, under the one-metre margin, so
        // latitude 41.0 stays and the page is told false.
        fix(42.0, 10.0f);

        assertEquals(41.0, page(map).getLatitude(), 1e-9);
        assertEquals("javascript:refreshCurrentLocationMarker(false)", web(map).getLastLoadedUrl());
    }

    @Test
    public void pageRefreshKeepsItsFixOverAStaleCachedOne() {
        shadowOf(mApp).grantPermissions(FINE);
        Map34744 map = startMap();
        pageFinished(map);
        fix(41.0, 20f);

        // The provider's cached fix is old but tight; a refresh must neither show it nor let it
        // turn down the fresh fix.
        Location stale = new Location(LocationManager.GPS_PROVIDER);
        stale.setLatitude(40.0);
        stale.setAccuracy(3f);
        // Seeded cached fix: tighter at 3 m but with time 0 and a latitude of 40.0 that would show
        // if it were taken.
        mLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER, stale);
        page(map).refreshCurrentLocation();
        // Right after the refresh the held fix is still 41.0, so the cached one was not used.
        assertEquals(41.0, page(map).getLatitude(), 1e-9);

        fix(41.5, 8f);
        // 8 m beats the held 20 m; had the 3 m cached fix been held instead, this fix would have
        // lost and the latitude would not be 41.5.
        assertEquals(41.5, page(map).getLatitude(), 1e-9);
        assertEquals("javascript:refreshCurrentLocationMarker(true)", web(map).getLastLoadedUrl());
    }

    @Test
    public void refusedPermissionHidesLocation() {
        Map34744 map = startMap();
        pageFinished(map);

        // Nothing was granted here, so the activity asked; the request code is echoed back below
        // as the system would.
        ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();
        assertEquals(FINE, request.requestedPermissions[0]);
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        assertFalse(page(map).isLocationAvailable());
        assertEquals("javascript:hideMyLocation()", web(map).getLastLoadedUrl());
    }

    @Test
    public void rationaleDialogCancelHidesLocationWithoutAsking() {
        // Makes shouldShowRequestPermissionRationale answer true, so the activity shows its
        // explanation dialog instead of asking outright.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        Map34744 map = startMap();
        pageFinished(map);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancelling the dialog must leave no permission request behind.
        assertNull(shadowOf(map).getLastRequestedPermission());
        assertEquals("javascript:hideMyLocation()", web(map).getLastLoadedUrl());
    }

    @Test
    public void refreshItemReloadsAndAsksForNewFix() {
        shadowOf(mApp).grantPermissions(FINE);
        Map34744 map = startMap();
        pageFinished(map);
        fix(41.0, 20f);
        // After the first fix no location listener is registered, so the final check proves the
        // refresh registered one anew.
        assertTrue(mLocation.getLocationUpdateListeners().isEmpty());

        Toolbar toolbar = (Toolbar) map.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // performIdentifierAction returns true when the item was handled; the refresh must reload
        // the WebView exactly once.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(1, web(map).getReloadInvocations());

        // The reload shows progress until the page is done, then a new fix is asked for.
        pageStarted(map);
        // The refresh item's expanded action view serves as the progress indicator while the page
        // loads.
        assertTrue(refresh.isActionViewExpanded());
        pageFinished(map);
        assertFalse(refresh.isActionViewExpanded());
        // The activity itself is the LocationListener it registers for the new fix.
        assertTrue(mLocation.getLocationUpdateListeners().contains(map));
    }

    @Test
    public void homeGoesUpToTheDashboard() {
        Map34744 map = startMap();
        Toolbar toolbar = (Toolbar) map.findViewById(R.id.toolbar);
        // A navigation icon shows the toolbar offers up navigation.
        assertNotNull(toolbar.getNavigationIcon());

        shadowOf(map).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(map).getNextStartedActivity();
        assertEquals(MaterialDashboardActivity.class.getName(), up.getComponent().getClassName());
        // Going up starts the dashboard and also finishes this screen.
        assertTrue(map.isFinishing());
    }
}
