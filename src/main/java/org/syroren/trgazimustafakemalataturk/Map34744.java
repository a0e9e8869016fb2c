/*
 * Shows a map page loaded from app assets in a WebView and feeds it the device's location.
 * setupWebView loads the page, and each finished load resets bLocationInit, checks the location
 * permission and registers for a coarse fix, which is stored in mostRecentLocation before updates
 * stop. The page reads that fix through the JavaScriptInterface bound as "andromomap". Its
 * refreshCurrentLocation call starts a fine-accuracy request whose fix onLocationChanged compares
 * with the stored one before calling refreshCurrentLocationMarker in the page. Pausing the
 * activity pauses the WebView and removes the location listener.
 */
package org.syroren.trgazimustafakemalataturk;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Map34744 extends AndromoActivity implements LocationListener {

	private static final String TAG = "JSMAP";
	private static final String MAP_FILE = "file:///android_asset/Map34744/map.html";

	private static final int MAP_REQUEST_LOCATION = 1;

	/**
	 * Static, so one instance is shared by every Map34744 activity.
	 */
	private static ParentCheck mParentCheck = new ParentCheck();

	/**
	 * Stays -1 until onCreate looks up this activity's position in the activity_000_classes array.
	 */
	int mActivityIndex = -1;
	private int position = -1;
	private WebView webView = null;

	private Location mostRecentLocation = null;
	private LocationManager locationManager = null;

	/**
	 * Every location path, including each JavaScriptInterface method, checks this first; it is set
	 * to true here and not reassigned in this class.
	 */
	private boolean bUseSensor = true;
	/**
	 * True while the next fix is the first one after a page load, which is requested at coarse
	 * accuracy and stored without comparison. It turns false when that fix arrives or when the
	 * page asks for a refresh, so later fixes use fine accuracy and the accuracy test in
	 * onLocationChanged.
	 */
	private boolean bLocationInit = true;

	/**
	 * Null until onCreateOptionsMenu runs, so startProgress and stopProgress do nothing before the
	 * menu exists.
	 */
	private android.view.MenuItem mRefresh = null;

	/**
	 * Lets onCreateOptionsMenu start the progress view when the menu is built after a page load
	 * has already begun.
	 */
	private boolean mLoadingPage = false;

	/**
	 * Looks up a public no-argument WebView method by name and invokes it on webView; lookup or
	 * invocation failures are swallowed, so the call then has no effect.
	 */
	private void callHiddenWebViewMethod(String name){

		if (webView != null)
		{
			try{
				Method method = WebView.class.getMethod(name);
				if (method != null)
				{
					method.invoke(webView);
				}
			}catch(NoSuchMethodException|IllegalAccessException|InvocationTargetException e){}
		}

	}

	private void getLocation(){

		if (bUseSensor)
		{
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

			if (locationManager != null)
			{
				Criteria criteria = new Criteria();

				if (bLocationInit){
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				}else{
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
				}

				// Passing true limits the choice to enabled providers; with none, the result is
				// null and no updates are registered.
				String bestProvider = locationManager.getBestProvider(criteria, true);

				if (bestProvider != null)
				{
					// Zero minimum time and distance deliver every fix to this activity's
					// onLocationChanged, which removes the listener itself once it has the fix it
					// needs.
					locationManager.requestLocationUpdates(bestProvider, 0L, 0f, this);
					// Seeds the page's location before the initial fix arrives. This may be null if
					// the provider has no cached fix. A refresh keeps the fix it holds, so an old
					// cached one cannot replace it and be compared with the fresh one.
					if (bLocationInit){
						mostRecentLocation = locationManager.getLastKnownLocation(bestProvider);
					}
				}
			}
		}

	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Map"; }

	@Override
	protected String getActivityTitleForAnalytics() { return this.getString(R.string.Map34744_activity_title); }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return mParentCheck.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed(){

		super.onBackPressed();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){

		super.onConfigurationChanged(newConfig);

		if (webView != null){

			// Posted to the UI thread because WebView methods must be called there.
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					webView.loadUrl("javascript:closeActiveInfoWindow()");
				}
			});

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Computed only once per instance; the lookup maps this class to its index in the shared
		// class-name array.
		if (mActivityIndex == -1)
			mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);

		setToolbarTitle(R.string.Map34744_activity_title);

		setupWebView();

		AdManager.insertBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		getMenuInflater().inflate(R.menu.map_options_menu, menu);

		mRefresh = menu.findItem(R.id.refresh);

		// A page load may already be under way when the menu is built, and onPageStarted's
		// startProgress would have found mRefresh null then.
		if (mLoadingPage){
			startProgress();
		}

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {

		if (bUseSensor && location != null)
		{
			// The initial fix is stored as is and updates stop right away; no page function is
			// called here, so the page sees this fix only through the JavaScriptInterface getters.
			if (bLocationInit){

				mostRecentLocation = location;
				stopLocationUpdates();
				bLocationInit = false;

			}else{

				if (webView != null)
				{
					// A refresh with no earlier fix, as when neither a cached nor an initial fix
					// was obtained, takes this one and tells the page it changed.
					if (mostRecentLocation == null){

						mostRecentLocation = location;

						runOnUiThread(new Runnable(){
							@Override
							public void run(){
								webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
							}
						});

					}else{

						// getAccuracy is a radius in meters, so a smaller value means a more
						// precise fix.
						if (location.hasAccuracy() && mostRecentLocation.hasAccuracy())
						{
							// The difference is truncated toward zero, so the new fix must be at
							// least a whole meter more precise to replace the old one. New 7.9
							// against old 9.0 gives -1.1, cast to -1, and is replaced. New 8.5
							// against old 9.0 gives -0.5, cast to 0, so the old fix is kept and
							// the page is called with false.
							if ((int)(location.getAccuracy() - mostRecentLocation.getAccuracy()) < 0){

								mostRecentLocation = location;

								runOnUiThread(new Runnable(){
									@Override
									public void run(){
										webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
									}
								});

							}else{

								runOnUiThread(new Runnable(){
									@Override
									public void run(){
										webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
									}
								});

							}
						}else{

							// When either fix lacks an accuracy value they cannot be compared, so
							// the newer fix wins.
							mostRecentLocation = location;

							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
								}
							});

						}

					}

					// Each refresh is one-shot: the listener is removed after one fix, and another
					// refresh must register again through refreshCurrentLocation.
					stopLocationUpdates();

				}

			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.refresh:
		{
			// Reloading fires onPageStarted and onPageFinished again, and onPageFinished restarts
			// the coarse initial-fix cycle.
			webView.reload();
			handled = true;
		}
		break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing updates here stops fixes while the activity is in the background; nothing in
		// onResume registers them again.
		callHiddenWebViewMethod("onPause");
		stopLocationUpdates();
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode)
		{
			case MAP_REQUEST_LOCATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Reaches getLocation with whatever bLocationInit holds, so a grant after a
					// page load asks for the coarse initial fix and a grant after a refresh asks
					// for a fine one.
					getLocation();
				}else{
					// A denial calls the page's hideMyLocation instead of requesting any fix.
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							webView.loadUrl("javascript:hideMyLocation()");
						}
					});
				}
				return;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		callHiddenWebViewMethod("onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * With permission held, location is requested at once. After an earlier denial, a dialog
	 * explains the request before asking again, and its cancel paths hide the location in the
	 * page. Otherwise the system prompt is shown, and the answer arrives in
	 * onRequestPermissionsResult under MAP_REQUEST_LOCATION.
	 */
	private void requestPermissionGetLocation(){

		if (bUseSensor)
		{
			if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
				{
					showMessageOKCancel(this.getString(R.string.location_permission_request),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int buttonId) {
									// The same listener serves both dialog buttons, so the button
									// id decides between hiding the location and asking for the
									// permission.
									switch (buttonId)
									{
										case DialogInterface.BUTTON_NEGATIVE:
										{
											runOnUiThread(new Runnable(){
												@Override
												public void run(){
													webView.loadUrl("javascript:hideMyLocation()");
												}
											});
										}
										break;
										case DialogInterface.BUTTON_POSITIVE:
										{
											ActivityCompat.requestPermissions(Map34744.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, MAP_REQUEST_LOCATION);
										}
										break;
										default:
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								// Dismissing the dialog without a button, for example with Back,
								// is handled like pressing Cancel.
								@Override
								public void onCancel(DialogInterface dialog) {
									runOnUiThread(new Runnable(){
										@Override
										public void run(){
											webView.loadUrl("javascript:hideMyLocation()");
										}
									});
								}
							});

				}else{
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, MAP_REQUEST_LOCATION);
				}
			}else{
				getLocation();
			}
		}

	}

	@Override
	protected void setContentView() { setContentView(R.layout.map_main); }

	private void setupWebView(){

		webView = (WebView)findViewById(R.id.webViewMap);

		if (webView != null)
		{
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

			// The page reaches the methods of JavaScriptInterface under the name "andromomap".
			webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

			webView.setWebViewClient(new WebViewClient(){

				public void onPageFinished(WebView view, String url){
					// Every load, including a reload from the refresh item, starts over with a
					// coarse initial fix.
					bLocationInit = true;
					mLoadingPage = false;
					requestPermissionGetLocation();
					stopProgress();
				}

				public void onPageStarted(WebView view, String url, Bitmap favicon){
					mLoadingPage = true;
					startProgress();
				}

			});

			webView.loadUrl(MAP_FILE);

		}

	}

	/**
	 * okListener receives clicks on both buttons, and cancelListener handles dismissal without a
	 * button.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener){

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();

	}

	/**
	 * Does nothing before getLocation has set locationManager, so lifecycle and page calls may
	 * invoke it at any point.
	 */
	private void stopLocationUpdates(){

		if (bUseSensor)
		{
			if (locationManager != null)
			{
				locationManager.removeUpdates(this);
			}
		}

	}

	public class JavaScriptInterface{

		JavaScriptInterface(){}

		@JavascriptInterface
		public double getLatitude(){

			// Returns 0 when no fix is held; 0 is also a real latitude, so isLocationAvailable is
			// what tells the two apart.
			double dLatitude = 0f;

			if (bUseSensor && mostRecentLocation != null)
			{
				dLatitude = mostRecentLocation.getLatitude();
			}

			return dLatitude;

		}

		@JavascriptInterface
		public double getLongitude(){

			double dLongitude = 0f;

			if (bUseSensor && mostRecentLocation != null)
			{
				dLongitude = mostRecentLocation.getLongitude();
			}

			return dLongitude;

		}

		@JavascriptInterface
		public boolean isLocationAvailable(){

			return bUseSensor && mostRecentLocation != null;

		}

		@JavascriptInterface
		public boolean isNavigationAppAvailable(double latitude, double longitude) {

			// True only when at least one installed app can handle a google.navigation URI for the
			// given coordinates.
			return bUseSensor && getPackageManager().queryIntentActivities(
					new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude)),
					PackageManager.MATCH_DEFAULT_ONLY).size() > 0;

		}

		@JavascriptInterface
		public void navigateToLocation(double latitude, double longitude){

			if(bUseSensor)
			{
				// startActivity throws ActivityNotFoundException when no app handles this URI, the
				// case isNavigationAppAvailable reports.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
				startActivity(intent);
			}

		}

		@JavascriptInterface
		public void refreshCurrentLocation(){

			if (bUseSensor)
			{
				// Clearing the flag before the request makes getLocation ask for fine accuracy and
				// keep the current fix, and sends the next fix through the accuracy comparison.
				bLocationInit = false;
				requestPermissionGetLocation();
			}

		}

		@JavascriptInterface
		public void stopLocationRequest(){

			if (bUseSensor)
			{
				stopLocationUpdates();
			}

		}

	}

	/**
	 * Expands the refresh item's action view while a page loads; stopProgress collapses it when
	 * loading finishes.
	 */
	protected void startProgress(){ if (mRefresh != null){ MenuItemCompat.expandActionView(mRefresh); } }
	protected void stopProgress(){ if (mRefresh != null){ MenuItemCompat.collapseActionView(mRefresh); } }

}
