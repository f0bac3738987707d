/*
 * Shows the current document's login page in a JavaScript-enabled WebView. onCreate inflates the
 * layout, keeps the application object and its collection, then showLoading marks a login attempt,
 * builds the page URL with app, platform, version and subscriber parameters and loads it through
 * the browser web view clients. Binding to the service starts after the page load begins; the
 * service callbacks here only log.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebChromeClient;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebViewClient;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class UaeLoginActivity extends LorsaviaActivity {
    private final static String TAG = "UaeLoginActivity";

    private WebView webView;

    private LorsaviaApplication application;
    private CollectionMetadata collection;

    final LorsaviaActivity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        loadingMessage = R.string.loading_wait_message;

        setContentView(R.layout.uae_login);

        webView = (WebView) findViewById(R.id.uae_webview);
        webView.getSettings().setJavaScriptEnabled(true);

        application = (LorsaviaApplication) getApplication();
        collection = application.getCollection();

        // Runs after application is assigned, because showLoading reads the current document and
        // subscriber id from it.
        showLoading();

        // Binding starts only after the page load has begun.
        doBindService();
    }

    @Override
    public void serviceConnected() {

    }

    @Override
    public void didFailServiceOperation(WSBase response, int op) {
        LogWrapper.d(TAG, "didFailServiceOperation " + op + response);
    }

    @Override
    public void didFinishServiceOperation(WSBase response, int op) {
        LogWrapper.d(TAG, "didFinishServiceOperation" + op + response);
    }

    // Builds the login URL of the current document and loads it in the web view
    private void showLoading() {
        // Marks a login attempt on the application before the page is requested.
        application.setUaeLoginAttempt(true);
        String urlPage = application.getCurrentDocument().getUaeLoginUrl();
        // A URL without a query gets "?app=true&platform=android", for example "/login" becomes
        // "/login?app=true&platform=android"; one with a query, such as "/login?a=1", gets
        // "&app=true&platform=android" appended.
        if (!urlPage.contains("?")) {
            urlPage += "?app=true&platform=android";
        } else {
            urlPage += "&app=true&platform=android";
        }
        // The app version is added only when the URL has no "version=" yet; if the package lookup
        // fails the stack trace is printed and the URL goes out without it.
        if (urlPage.indexOf("version=") < 0) {
            try {
                urlPage += "&version=" + JSONServiceOperation.getVersion(getBaseContext());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The subscriber id is appended only when the application has one.
        if (application.getSubscriberId() != null) {
            urlPage += "&subscriberId=" + application.getSubscriberId();
        }

        final BrowserWebViewClient webViewClient = new BrowserWebViewClient(this);
        webViewClient.setOpenUrlsInBrowser(false);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new BrowserWebChromeClient(TAG));
        LogWrapper.i(TAG, "Load URL " + urlPage);
        // The loading state is set before loadUrl so it covers the whole page load.
        setLoading(true);
        webView.loadUrl(urlPage);
        webView.setVisibility(View.VISIBLE);
    }
}
