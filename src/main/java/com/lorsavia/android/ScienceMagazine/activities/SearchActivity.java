/*
 * Shows search results by loading the collection's search page in a WebView, with the query and
 * app state added as URL parameters. The query is kept in a static field, so every instance shares
 * it and it survives recreation within the process. onCreate and handleIntent set the query from a
 * search intent, after which showLoading builds and loads the page. serviceConnected may replace
 * the stored query without reloading. Service results are only logged.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebChromeClient;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebViewClient;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.SearchData;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

public class SearchActivity extends LorsaviaActivity implements ServiceDelegate {

    private static final String TAG = "SearchActivity";
    private static List<SearchData> searchResults;
    private static String searchQuery;
    private ListView resultList = null;
    private static final int firstKeyCode = 89;
    private static final int secondKeyCode = 67;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogWrapper.d(TAG, "onCreate");
        doBindService();
        setContentView(R.layout.search);

        webView = (WebView) findViewById(R.id.webview_search);

        webView.setVisibility(View.VISIBLE);
        // This runs before the service is connected: a search intent's query is taken here, as
        // handleIntent does; otherwise the query is whatever is still stored from an earlier
        // search, possibly null.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            searchQuery = getIntent().getStringExtra(SearchManager.QUERY);
        }
        this.showLoading();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker.trackSearchScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void serviceConnected() {
        LogWrapper.d(TAG, "serviceConnected");
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // The query is replaced only when none is stored or the application reports a search
            // request; the page is not reloaded here, so a new query shows on the next
            // showLoading.
            if (searchQuery == null || getLorsaviaApp().isSearchRequested()) {
                searchQuery = intent.getStringExtra(SearchManager.QUERY);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogWrapper.d(TAG, "onNewIntent");
        // setIntent comes first, so later getIntent calls, such as the one in serviceConnected,
        // see this intent instead of the one that started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        LogWrapper.d(TAG, "handleIntent");
        // Other actions leave both the query and the page unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            this.showLoading();
        }
    }

    private void showLoading() {
        // Tracked on every load with the query as it stands, which may be null.
        Tracker.trackSearchPerformed(searchQuery, -1);
        LogWrapper.d(TAG, "doSearch " + searchQuery);
        setLoading(true);

        LorsaviaApplication app = (LorsaviaApplication) this.getApplication();
        CollectionMetadata collectionData = app.getCollection();

        // With no collection or no search URL, no page is loaded.
        if (collectionData != null) {
            String searchURL = collectionData.getSearchUrl();
            if (searchURL != null) {
                loadSearchPage(searchURL);
            }
        }
    }

    @Override
    public void didFailServiceOperation(WSBase result, int operation) {
        // This expects a non-null result, since its message is read.
        LogWrapper.e(TAG, result.getMessage() + " : " + operation);
    }

    @Override
    public void didFinishServiceOperation(WSBase result, int operation) {
        LogWrapper.d(TAG, "didFinishServiceOperation: " + result);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadSearchPage(String url) {

        try {
            // Parameters are appended with "&", so the search URL must already have a query
            // string. For example, "search?q=x" becomes "search?q=x&version=V&articleSearch=true",
            // with "&offline=true" before the last part when offline. A version that cannot be
            // read is left out. A query goes in as "&q=" after the version.
            if (url.indexOf("version=") < 0) {
                url += "&version=" + JSONServiceOperation.getVersion(this.getBaseContext());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (searchQuery != null) {
            // Uri.encode escapes the query; for example, "black holes" becomes "black%20holes".
            url += "&q=" + Uri.encode(searchQuery);
        }
        if (isOffline()) {
            url += "&offline=true";
        }
        url += "&articleSearch=true";

        LogWrapper.d(TAG, url);

        webView.setVisibility(View.VISIBLE);
        // New clients are set on every load, replacing those from the previous search.
        webView.setWebViewClient(new BrowserWebViewClient(null, null, this));
        webView.setWebChromeClient(new BrowserWebChromeClient(TAG));
        String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, and goes to the
        // network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        LogWrapper.i(TAG, "Load URL " + url);
        setLoading(true);
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
}
