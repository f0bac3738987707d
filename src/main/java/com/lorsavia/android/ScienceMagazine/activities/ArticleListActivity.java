/*
 * Shows the current document's article navigator in a web view and downloads its articles in the
 * background. Once the service is bound, showLoading checks whether the application's current
 * document differs from the last one loaded. If online, it queues an article request at the front
 * of the service queue. If offline, it queues the request only when a cached response file exists,
 * otherwise loads the navigator directly, and registers a connectivity listener. The article
 * result fills articles and then articleIds, which the caching web view client and the Downloader
 * read. Download progress drives a progress bar through the listener callbacks.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSArticleOperation;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebChromeClient;
import com.lorsavia.android.ScienceMagazine.util.CachingWebViewClient;
import com.lorsavia.android.ScienceMagazine.util.Downloader;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

public class ArticleListActivity extends LorsaviaActivity implements ServiceDelegate, Downloader.DownloadListener {
    
    private static final String TAG = "ArticleListActivity";
    
    /**
     * Article ids in list order, built by updateArticleIds and also stored on the application;
     * null until the first article result.
     */
    private String[] articleIds;
    
    private LinkedList<ArticleData> articles; 
    
    ListView listView;
    ProgressBar progressBar;
    Downloader downloader; 
    View noFeedsView;
    TextView noFeedsTextView;
    
    /**
     * Document last requested. It is compared by reference with the application's current document
     * to decide whether a new request is needed.
     */
    private DocumentMetadata document;
    
    private String bannerTitle = "In-App Banner";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.articles);
        
        // webView and url are not declared here, so they come from the superclass; url holds the
        // last navigator URL built by loadNavigator.
        webView = (WebView) findViewById(R.id.webview_articles);
        webView.setVisibility(View.VISIBLE);
        
        listView = (ListView) findViewById(R.id.library_articles);
        // The article list view stays hidden; the no-feeds view is shown only by
        // pageReceivedErrorCallback.
        listView.setVisibility(View.GONE);
        
        noFeedsView = (View) findViewById(R.id.no_feeds);
        noFeedsTextView = (TextView) findViewById(R.id.no_feeds_textview);
        noFeedsView.setVisibility(View.GONE);
        
        doBindService();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // When the application reports that url needs a reload, hideLoading reloads the navigator
        // and, online, restarts downloads. Otherwise only the ids are refreshed from the articles
        // already held.
        if (((LorsaviaApplication) getApplication()).isWebViewReloadNeeded(url)) {
            hideLoading();
        } else  {
            updateArticleIds();
        }

        if (isOffline()) {
            setProgressVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Restores the ad that onOnline turns off on the tab activity.
        getLorsaviaApp().getTabActivity().setShowAd(true);
        super.onDestroy();
        Tracker.stopTimer();
    }
    
    @Override
    protected void onPause() {
        Tracker.stopTimer();
        // Cancels this activity's queued service requests and any running download, so neither
        // keeps working while the screen is paused.
        if (this.lorsaviaService != null) {
            this.lorsaviaService.cancelRequests(this);
        }
        if (downloader != null) {
            downloader.cancelDownload();
        }
        super.onPause();
    }
    
    @Override
    public void serviceConnected() {
        // Loading only starts when the binding is confirmed; showLoading repeats the check itself.
        if (this.isServiceBound()) {
            showLoading();
        }
    }
    
    private synchronized void showLoading() {
        LorsaviaApplication app = (LorsaviaApplication) getApplication();
        // This is a reference comparison, so a different object for the same document still counts
        // as a change. When there is no change, or the service is not bound, only the ids are
        // refreshed.
        if (app.getCurrentDocument() != document && this.isServiceBound()) {
            if (isOffline()) {
                document = ((LorsaviaApplication) getApplication()).getCurrentDocument();
                WSArticleOperation operation =
                    WSArticleOperation.createArticleOperation(getBaseContext(), lorsaviaService, this, document);
                String urlString = operation.getUrl();
                // The cache file name is derived from the request URL and its parameters. Whether
                // that file exists decides between replaying the cached article list and loading
                // the navigator without one.
                String cacheFileName = WSArticleOperation.getCacheFileName(urlString, operation.getParamString());
                File cache = new File(cacheFileName);
                if (cache.exists()) {
                    if (this.lorsaviaService != null) {
                        this.lorsaviaService.addOperationToFrontOfQueue(operation, this);
                    }
                } else {
                    // With no cached list, the navigator loads while articleIds may still be null.
                    loadNavigator();
                }
                
                // wasOffline starts from the state at registration time. The first onOnline after
                // an offline start reloads the navigator once, and onOffline reloads it only on a
                // change from online to offline. A new listener is registered each time this
                // branch runs.
                registerConnectivityReceiver(new ConnectivityListener() {
                    
                    boolean wasOffline = isOffline();
                    
                    @Override
                    public void onOnline() {
                        setLoading(true);
                        // document already equals the current document here, so this call only
                        // refreshes ids unless the application's current document has changed
                        // since.
                        showLoading();
                        getLorsaviaApp().getTabActivity().setShowAd(false);
                        getLorsaviaApp().getTabActivity().switchToOnline();
                        if (wasOffline) {
                            loadNavigator();
                            wasOffline = false;
                        }
                    }
                    
                    @Override
                    public void onOffline() {
                        getLorsaviaApp().getTabActivity().switchToOffline();
                        if (!wasOffline) {
                            loadNavigator();
                            wasOffline = true;
                        }
                    }
                });
            } else {
                setLoading(true);

                document = ((LorsaviaApplication) getApplication()).getCurrentDocument();
                WSArticleOperation operation = null;
                // Documents judged turnstyle get a content request with null and false arguments
                // instead of the plain article-list request.
                if (isTurnstyle(document)) {
                    operation = WSArticleOperation.createArticleContentOperation(getBaseContext(), 
                                    lorsaviaService, this, document, null, false);
                } else {
                    operation = WSArticleOperation.createArticleOperation(getBaseContext(), lorsaviaService, this, document);
                }
                if (this.lorsaviaService != null) {
                    this.lorsaviaService.addOperationToFrontOfQueue(operation, this);
                } else {
                    // With no service to queue on, loading is cleared straight away, because no
                    // callback will arrive to do it.
                    setLoading(false);
                }
            }
        } else {
            updateArticleIds();
        }
    }
    
    @Override
    public void didFailServiceOperation(WSBase result, int operationType) {
        LogWrapper.e(TAG, result.getMessage() + " : " + operationType);
        setLoading(false);
    }
    
    @Override
    public void didFinishServiceOperation(WSBase result, int operationType) {
        if (result != null) {
            if (operationType == ServiceOperation.ARTICLE_ID) {
                if (result instanceof ArticlesMetadata) {
                    ArticlesMetadata metadata = (ArticlesMetadata) result;
                    // If the result is not ArticlesMetadata, articles keeps its earlier value. The
                    // ids and navigator are refreshed only while that value is non-null.
                    articles = metadata.getArticles();
                }
                if (articles != null) {
                    updateArticleIds();
                    hideLoading();
                }
            }
        }
    }
    
    /**
     * On the finish path, the ids are updated before this runs, so the web view client built in
     * loadNavigator receives them. From onResume they may still be null when the client is built.
     */
    private synchronized void hideLoading() {
        loadNavigator();
        if (articleIds==null) {
            updateArticleIds();
        }
        if (!isOffline()) {
            startArticleDownloads();
        }
    }

    @Override
    protected void updateArticleIds() {
        if (articles != null) {
            if (document instanceof DocumentDetails) {
                Tracker.trackNavigatorScreen();
                Tracker.trackIssueDetailsView(document, ((DocumentDetails) document).getTitle());
            }
            int i=0;
            // The array is sized to the list and filled in iteration order. For 3 articles,
            // ids[0..2] hold their ids in list order.
            String[] ids = new String[articles.size()];
            for (ArticleData a : articles) {
                ids[i++] = a.getArticleId();
            }
            articleIds = ids;
            ((LorsaviaApplication) getApplicationContext()).setArticleIds(ids);
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        LogWrapper.d(TAG, "onSearchRequested");
        
        // Online searches are limited to the current document rather than the whole collection;
        // offline, a dialog is shown and the search is refused.
        if (!isOffline()) {
            LorsaviaApplication app = (LorsaviaApplication) getApplicationContext();
            if (app != null) {
                app.setSearchEntireCollection(false);
            }
            return super.onSearchRequested();
        } else {
            showSearchOfflineDialog();
            return false;
        }
    }
    
    /**
     * Every parameter is appended with '&', so the navigator URL is expected to carry a query
     * string already. For example, a document without access, no version parameter, replica, with
     * a subscriber gains preview, version, replica, subscriberId, app, sessionId, sessionCount and
     * sessionIssue, in that order.
     */
    private void loadNavigator() {
        if (document == null) {
            return;
        }
        
        url = document.getNavigatorUrl();
        if(!AuthenticationHelper.canAccessDocument(document)){
            url+="&preview=true";
        }
        
        // The version is added only if the URL lacks one. If the package lookup fails, the URL
        // goes out without it.
        if (url.indexOf("version=") < 0) {
            try {
                url+="&version="+JSONServiceOperation.getVersion(getBaseContext());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        
        if (document.isReplica()) {
            url +="&replica=true";
        }
        // add subscriber Id if present
        LorsaviaApplication tApp = getLorsaviaApp();
        String subscriberId = tApp.getSubscriberId();
        if (subscriberId != null) {
            url += "&subscriberId=" + subscriberId;
        }

        // add the app marker
        url += "&app=true";

        // add session id and times count
        url += "&sessionId=" + tApp.getSession();
        // The count is read before getIncrementedSessionCount is called, so the URL carries the
        // value from before this load; the returned value is unused.
        url += "&sessionCount=" + tApp.getSessionCount();
        tApp.getIncrementedSessionCount();

        // Queried with false before the call with true, so the URL's 0 or 1 reflects the state
        // before that second call.
        boolean sessionHasIssue = tApp.sessionContainsCurrentIssue(false);
        url += "&sessionIssue=" + ((sessionHasIssue) ? "1" : "0");

        tApp.sessionContainsCurrentIssue(true);

        // The client receives articleIds as they are at this moment; later id updates do not reach
        // it until the next loadNavigator.
        CachingWebViewClient cachingWebViewClient = new CachingWebViewClient(document, articleIds, this);
        webView.setWebViewClient(cachingWebViewClient);
        webView.setWebChromeClient(new BrowserWebChromeClient(TAG));
        configureWebviewCache(webView);

        LogWrapper.i(TAG, "Load URL " + url);
        setLoading(true);
        // Offline with a cached copy of this exact URL, the page is served from cache. Otherwise
        // it goes to the network, even when offline.
        if (isOffline() && cachingWebViewClient.getCacheFile(url) != null) {
            cachingWebViewClient.loadFromCache(url, webView);
        } else {
            webView.loadUrl(url);
        }

        webView.setVisibility(View.VISIBLE);
    }
    

    
    @Override
    public void onBackPressed() {
        Tracker.stopTimer();
        getLorsaviaApp().setRequestingAuthorizationActivity(null);
        getLorsaviaApp().setCurrentTabId(LorsaviaApplication.LIBRARY_TAB_ID);
        super.onBackPressed();
    }
    
    /**
     * Hiding clears the progressBar reference, so didFinishSingleDownload skips updates until
     * startArticleDownloads looks the bar up again. While the reference is null, the bar is found
     * by id.
     */
    private void setProgressVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        } else {
            findViewById(R.id.articles_progressbar).setVisibility(visibility);
        }
        if (visibility == View.GONE) {
            progressBar = null;
        }
        findViewById(R.id.articles_progressbar_text).setVisibility(visibility);
    }
    
    private void startArticleDownloads() {
        progressBar = (ProgressBar) findViewById(R.id.articles_progressbar);
        // Non-replica documents get no article downloads, and the bar is hidden.
        if (document != null && document.isNonReplica()) {
            setProgressVisibility(View.GONE);
        } else {
            downloader = new Downloader(document, this, this, lorsaviaService);
            // The Downloader is created before the ids are checked, so a null-id return still
            // leaves a fresh downloader for onPause to cancel.
            if (articleIds == null) {
                return;
            }
            int downloadQueueSize = downloader.downloadArticles(Arrays.asList(articleIds));

            // With 0 articles queued, or when offline, the bar is hidden. Otherwise its max is set
            // before starting so the first progress value fits the range.
            if (!isOffline() && downloadQueueSize > 0) {
                progressBar.setMax(downloader.getMaxProgress());
                downloader.startDownload();
                setProgressVisibility(View.VISIBLE);
                progressBar.setProgress(downloader.getProgress());
            } else {
                setProgressVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void didFinishSingleDownload() {
        if (downloader != null && progressBar != null) {
            progressBar.setProgress(downloader.getProgress());
        }
    }
    
    @Override
    public void didFinishAllDownloads() {
        setProgressVisibility(View.GONE);
    }
    
    @Override
    public void didFailDownload() {
        setProgressVisibility(View.GONE);
    }
    
    @Override
    public void pageFinishedCallback(WebView view, String url) {
        setLoading(false);
    }
    
    @Override
    public void pageReceivedErrorCallback(WebView view, String url) {
        // Only an error on the main navigator URL counts, and only when that URL does not contain
        // Navigator.action. Errors from sub-resources or other pages leave the web view shown.
        if (this.url != null && url != null && this.url.equals(url)) {
            if (!url.contains("Navigator.action")) {
                noFeedsView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        }
    }
}
