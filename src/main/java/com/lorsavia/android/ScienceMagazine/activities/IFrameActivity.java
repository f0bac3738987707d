/*
 * Shows a URL passed in the intent extras inside a full-size iframe in a WebView. onCreate reads
 * the extras and the current document's URL. It then builds the iframe HTML, escaping the URL so
 * it can sit in an attribute. onStart records open and play tracking events for the URL, and
 * onPause and back presses stop the tracker timer. A video error dialog is defined, and both of
 * its exits finish the activity.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class IFrameActivity extends LorsaviaActivity {

	/**
	 * Intent extra keys read in onCreate.
	 */
	public static final String URL = "URL";

	public static final String TITLE = "TITLE";

	public static final String PAGE = "PAGE";

	public static final String POPUP_TYPE = "POPUP_TYPE";

	public static final String WIDTH = "WIDTH";

	public static final String HEIGHT = "HEIGHT";

	private static final String TAG = "IFrameActivity";

	private static final int VIDEO_ERROR_DIALOG_ID = 1;

	private String url;
	private String title;
	private String page;
	private String popupType;
	private Float width;
	private Float height;
	private String documentUrl;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogWrapper.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iframe);
		Bundle extras = getIntent().getExtras();
		// The intent is expected to carry extras under the keys above.
		this.url = extras.getString(URL);
		this.title = extras.getString(TITLE);
		this.page = extras.getString(PAGE);
		this.popupType = extras.getString(POPUP_TYPE);
		// getFloat gives 0 for a missing key, and the value is boxed into the Float fields.
		this.width = extras.getFloat(WIDTH);
		this.height = extras.getFloat(HEIGHT);

		DocumentMetadata doc = ((LorsaviaApplication) getApplication())
				.getCurrentDocument();
		if (doc != null) {
			// documentUrl stays null when no document is current.
			this.documentUrl = doc.getUrl();
		}

		WebView mWebView = (WebView) findViewById(R.id.iframe_webview);
		// A plain WebViewClient keeps page loads inside this WebView instead of passing them to
		// another app.
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient());

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.getSettings().setDomStorageEnabled(true);

		// show the URL in a full-size iframe
		String iframe = "<div style=\"width:100%;height:100%\">"
				+ "<iframe scrolling=\"no\" frameborder=\"0\" " + " style=\"position: relative; height: 100%; width: 100%;\""
				+ " src=\"" + escapeAttribute(url) + "\" >" + "</iframe></div>";
		LogWrapper.i(TAG, "loading html " + iframe);
		// The URL is inserted into the src attribute only after escaping, so quotes in it cannot
		// end the attribute. The page is loaded as UTF-8 text, so percent signs and a hash in the
		// URL stay as they are.
		mWebView.loadDataWithBaseURL(null, iframe, "text/html", "UTF-8", null);
	}

	/**
	 * A null URL becomes an empty string, which gives src="".
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return "";
		}
		// The ampersand is replaced first; otherwise the entities added afterwards would be
		// escaped again. For example, a"b&c becomes a&quot;b&amp;c.
		return value.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogWrapper.d(TAG, "onStart");

		// Both events are recorded on every start, including a return from the background, with
		// the current document, page, title, URL and popup type.
		Tracker.trackVideoOpen(getLorsaviaApp().getCurrentDocument(), page, null,
				title, url, popupType);
		Tracker.trackVideoPlay(getLorsaviaApp().getCurrentDocument(), page, null,
				title, url, popupType);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the timer whenever the screen leaves the foreground.
		Tracker.stopTimer();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		// Cancelling the dialog and pressing OK both finish the activity, so the user returns to
		// the previous screen.
		case VIDEO_ERROR_DIALOG_ID:
			AlertDialog videoErrorDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.video_not_working_title)
					.setMessage(R.string.video_not_working_message)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})

					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									finish();
								}
							}).create();
			return videoErrorDialog;
		}

		// Other dialog ids go to the default handling.
		return super.onCreateDialog(id);
	}

	@Override
	public void onBackPressed() {
		// Stops the timer before leaving; onPause stops it again as the activity pauses.
		Tracker.stopTimer();
		super.onBackPressed();
	}

	/**
	 * Service results are not used on this screen.
	 */
	@Override
	public void didFailServiceOperation(WSBase result, int operationType) {

	}

	@Override
	public void didFinishServiceOperation(WSBase result, int operationType) {

	}
}
