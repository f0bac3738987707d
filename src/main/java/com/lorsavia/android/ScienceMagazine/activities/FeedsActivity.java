/*
 * Shows a feed navigation page in a WebView, or a "no feeds" view when the device is offline.
 * onCreate finds the views, reads the display metrics, binds the service and calls showLoading,
 * and serviceConnected calls showLoading again. showLoading registers a connectivity listener that
 * keeps offlineState and switches the tab activity between online and offline, then shows
 * noFeedsView or calls hideLoading. hideLoading builds the feed URL from the current collection
 * plus standard arguments and loads it into the WebView. The loading indicator it turns on is
 * turned off by pageFinishedCallback or the service operation callbacks.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebChromeClient;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebViewClient;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.android.ScienceMagazine.widgets.AdvertisementView;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

public class FeedsActivity extends LorsaviaActivity implements
		ServiceDelegate {

	private static final String TAG = "FeedsActivity";

	private static final int REQUEST_CODE_FEEDS = 89;
	private static final int REQUEST_CODE_OFFLINE = 67;

	LinearLayout feedLayout;
	/**
	 * Pixel densities from onCreate, used by truncateText to turn dp padding and sp text size into
	 * pixels.
	 */
	private float density;
	private float scaledDensity;

	private int textPaddingDp = 12;
	private int textSizeSp = 12;

	// appended to truncated text
	private char ellipsis = '\u2026';

	View noFeedsView;
	String[] feedTitles;

	/**
	 * Three states: null until the first connectivity callback, then true for offline and false
	 * for online, so the listener acts only on a change of state.
	 */
	Boolean offlineState = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feeds);

		webView = (WebView) findViewById(R.id.webview_feeds);
		webView.setVisibility(View.VISIBLE);

		feedLayout = (LinearLayout) findViewById(R.id.feed_layout);

		noFeedsView = findViewById(R.id.no_feeds);
		noFeedsView.setVisibility(View.GONE);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		scaledDensity = metrics.scaledDensity;

		// showLoading runs here before the service connects, and runs again from serviceConnected.
		doBindService();
		showLoading();

	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.trackFeedNavigatorScreen();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdvertisementView adView = getLorsaviaApp().getTabActivity()
				.getAdView();
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Turns the tab activity's ad back on, since onOnline turns it off while this screen is
		// alive.
		getLorsaviaApp().getTabActivity().setShowAd(true);
		super.onDestroy();
	}

	// bound service methods

	@Override
	public void serviceConnected() {
		showLoading();
	}

	public void serviceDisConnected() {
	}

	private synchronized void showLoading() {

		registerConnectivityReceiver(new ConnectivityListener() {

			@Override
			public void onOnline() {
				// Runs only when the state was unknown or offline, so repeated online notices do
				// not reload the page; the showLoading call checks isOffline again and loads the
				// feed.
				if (offlineState == null || offlineState) {
					FeedsActivity.this.showLoading();
					FeedsActivity.this.getLorsaviaApp().getTabActivity()
							.setShowAd(false);
					FeedsActivity.this.getLorsaviaApp().getTabActivity()
							.switchToOnline();
					offlineState = false;
				}
			}

			@Override
			public void onOffline() {
				// Switches the tab to offline only once per change of state; noFeedsView is shown
				// only when showLoading runs.
				if (offlineState == null || !offlineState) {
					FeedsActivity.this.getLorsaviaApp().getTabActivity()
							.switchToOffline();
					offlineState = true;
				}
			}
		});

		if (isOffline()) {
			noFeedsView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		} else {
			noFeedsView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			hideLoading(); // We'll turn off loader when we load the feeds page
							// itself
		}

	}

	@Override
	public void didFailServiceOperation(WSBase result, int operationType) {
		setLoading(false);
	}

	@Override
	public void didFinishServiceOperation(WSBase result, int operationType) {
		setLoading(false);
	}

	private void hideLoading() {
		LorsaviaApplication app = (LorsaviaApplication) getApplication();
		// With no collection loaded, nothing is loaded and the loading indicator is left as it is.
		if (app.getCollection() == null) {
			return;
		}
		String feedsBaseUrl = app.getCollection().getFeedsNavigationUrl();

		Map<String, String> myArgs = JSONServiceOperation
				.addStandardArguments(getApplicationContext(), null, false, true);

		StringBuilder argsBuilder = new StringBuilder();

		if (feedsBaseUrl.contains("?")) {
			argsBuilder.append("&");
		} else {
			argsBuilder.append("?");
		}

		for (String key : myArgs.keySet()) {
			argsBuilder.append(key);
			argsBuilder.append("=");
			// Only the values are URL-encoded; the keys are appended as they are.
			argsBuilder.append(Uri.encode(myArgs.get(key)));
			argsBuilder.append("&");

		}

		// remove last "&"
		argsBuilder.deleteCharAt(argsBuilder.length() - 1);

		// The trailing "&" has been dropped. If myArgs is empty, the separator itself is dropped
		// and the base URL stays unchanged.
		String urlFeed = feedsBaseUrl + argsBuilder.toString();

		String oldUrl = webView.getUrl();

		// Skips the reload when the WebView already shows this exact URL, for example after a
		// repeated showLoading; in that case setLoading is not called.
		if (oldUrl != null && oldUrl.equals(urlFeed)) {
			LogWrapper.d(TAG, "feed view already loaded");
			return;
		}

		webView.setWebViewClient(new BrowserWebViewClient(this));
		webView.setWebChromeClient(new BrowserWebChromeClient(TAG));

		String appCachePath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		WebSettings webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		LogWrapper.i(TAG, "Load URL " + urlFeed);

		// Turns the indicator on before loadUrl; pageFinishedCallback turns it off again.
		setLoading(true);
		webView.loadUrl(urlFeed);
		webView.setVisibility(View.VISIBLE);
	}

	// Truncates text with an ellipsis so it fits into one of the given number
	// of sections of the feed layout. Not currently used.

	private String truncateText(String s, int sections) {
		// Width of one section minus padding on both sides and 2 px. For example, a 720 px layout
		// with 2 sections at density 2 gives 360 - 24*2 - 2 = 310 px.
		int w = feedLayout.getWidth() / sections - Math.round(density
				* textPaddingDp)
				* 2 - 2;
		Paint textPaint = new Paint();
		textPaint.setTextSize(textSizeSp * scaledDensity);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		if (w > 0) {
			// breakText counts how many characters, measured from the start, fit in w. When the
			// text does not fit, two more characters are cut to make room for the ellipsis.
			int count = textPaint.breakText(s, true, w, null);
			if (count < s.length()) {
				s = s.substring(0, count - 2) + ellipsis;
			}
		}
		return s;
	}

	@Override
	public void onBackPressed() {
		((LorsaviaApplication) getApplication())
				.setCurrentTabId(LorsaviaApplication.LIBRARY_TAB_ID);
		// Back press switches to the library tab through openTabs instead of closing this
		// activity.
		openTabs();
	}

	@Override
	public void pageFinishedCallback(WebView view, String url) {
		setLoading(false);
	}
	
	/**
	 * Search is not supported on this screen; the request is consumed.
	 */
	@Override
	public boolean onSearchRequested() {
		return true;
	}

}
