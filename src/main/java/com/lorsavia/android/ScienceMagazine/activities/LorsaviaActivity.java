package com.lorsavia.android.ScienceMagazine.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.adapters.DatabaseAdapter;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceConnectionHelper;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.JSONServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSDocumentOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the app's screens: binds LorsaviaService, shows a loading indicator, watches
 * connectivity, and opens the other screens, dialogs and share choosers. The ServiceDelegate
 * methods only log here; screens override the ones they need.
 */
public class LorsaviaActivity extends Activity implements ServiceDelegate {

    private static final String TAG = "LorsaviaActivity";

    /** showDialog id of the message dialog (LibraryActivity shows it for the app's MessageData). */
    protected static final int MESSAGE_DIALOG_ID = 5;

    /**
     * Called on the first connectivity callback after registering, and on every change after
     * that.
     */
    public interface ConnectivityListener {
        void onOnline();

        void onOffline();
    }

    /** The screen's main web view, set by the subclass; may be null. */
    protected WebView webView;

    /** Set while the service is bound, null before and after. */
    protected LorsaviaService lorsaviaService;

    /** The URL last loaded into webView. */
    protected String url;

    /** String resource shown with the loading indicator. */
    protected int loadingMessage = R.string.loading_wait_message;

    /** Non-null while a connectivity receiver is registered. */
    protected BroadcastReceiver connectivityReceiver;

    private ServiceConnectionHelper serviceConnectionHelper;
    private DatabaseAdapter db;
    private View loadingView;
    private TextView loadingText;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Ids of documents whose details were requested and have not arrived yet. */
    private final Set<Integer> pendingDetails = new HashSet<>();

    /**
     * Delegate of the collection and document-details requests made here. It keeps the app's
     * copies current, then hands the result to this screen. It is a field because the service
     * handlers hold their delegates only weakly.
     */
    private final ServiceDelegate storingDelegate = new ServiceDelegate() {
        @Override
        public void serviceConnected() {
            LorsaviaActivity.this.serviceConnected();
        }

        @Override
        public void serviceDisconnected() {
            LorsaviaActivity.this.serviceDisconnected();
        }

        @Override
        public void didFinishServiceOperation(WSBase response, int serviceId) {
            if (response instanceof CollectionMetadata) {
                getLorsaviaApp().setCollection((CollectionMetadata) response);
            } else if (response instanceof DocumentDetails) {
                getLorsaviaApp().addDocumentDetails((DocumentDetails) response);
                pendingDetails.remove(((DocumentDetails) response).getDocumentId());
            }
            LorsaviaActivity.this.didFinishServiceOperation(response, serviceId);
        }

        @Override
        public void didFailServiceOperation(WSBase response, int serviceId) {
            LorsaviaActivity.this.didFailServiceOperation(response, serviceId);
        }
    };

    public LorsaviaApplication getLorsaviaApp() {
        return (LorsaviaApplication) getApplication();
    }

    // -----------------------------------------------------------------------
    // service
    // -----------------------------------------------------------------------

    /**
     * Binds LorsaviaService. The helper then calls setLorsaviaService and serviceConnected.
     */
    public void doBindService() {
        if (serviceConnectionHelper == null) {
            serviceConnectionHelper = new ServiceConnectionHelper(this);
        }
        serviceConnectionHelper.doBindService();
    }

    public boolean isServiceBound() {
        return serviceConnectionHelper != null && serviceConnectionHelper.isServiceIsBound();
    }

    public void setLorsaviaService(LorsaviaService service) {
        lorsaviaService = service;
    }

    public LorsaviaService getLorsaviaService() {
        if (lorsaviaService == null && serviceConnectionHelper != null) {
            return serviceConnectionHelper.getLorsaviaService();
        }
        return lorsaviaService;
    }

    @Override
    public void serviceConnected() {
        LogWrapper.d(TAG, "serviceConnected " + this);
    }

    @Override
    public void serviceDisconnected() {
        LogWrapper.d(TAG, "serviceDisconnected " + this);
    }

    @Override
    public void didFinishServiceOperation(WSBase response, int serviceId) {
        LogWrapper.d(TAG, "didFinishServiceOperation " + serviceId + " " + this);
    }

    @Override
    public void didFailServiceOperation(WSBase response, int serviceId) {
        LogWrapper.e(TAG, "didFailServiceOperation " + serviceId + " " + this);
    }

    /**
     * Queues a details request (id 13) for the document unless it is null, its details are
     * already known or requested, or no service is bound yet. The answer is stored in the app and
     * then passed to didFinishServiceOperation.
     */
    public void requestDocumentDetails(DocumentMetadata document) {
        if (document == null || getLorsaviaApp().getDocumentDetails(document) != null
                || lorsaviaService == null || !pendingDetails.add(document.getDocumentId())) {
            return;
        }
        lorsaviaService.addOperationToQueue(
                WSDocumentOperation.createDocumentOperation(this, lorsaviaService, storingDelegate, document), this);
    }

    /**
     * Fetches the collection again after the subscriber changed; the answer replaces the app's
     * collection and reaches this screen as operation 2.
     */
    public void fetchCollection() {
        getLorsaviaApp().setLoginStateChange(true);
        if (lorsaviaService != null) {
            lorsaviaService.addOperationToFrontOfQueue(
                    WSCollectionOperation.createCollectionOperation(this, lorsaviaService, storingDelegate), this);
        }
    }

    // -----------------------------------------------------------------------
    // life cycle
    // -----------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // Screens cancel their requests when paused, so outstanding details may never arrive.
        pendingDetails.clear();
    }

    @Override
    protected void onDestroy() {
        unregisterConnectivityReceiver();
        if (serviceConnectionHelper != null) {
            serviceConnectionHelper.doUnbindService();
        }
        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    // -----------------------------------------------------------------------
    // loading indicator and connectivity
    // -----------------------------------------------------------------------

    /**
     * Shows or hides a progress indicator with the loadingMessage text over the screen's content.
     * May be called from any thread.
     */
    public void setLoading(final boolean loading) {
        runOnUiThread(() -> showLoadingView(loading));
    }

    private void showLoadingView(boolean loading) {
        if (!loading) {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            return;
        }
        if (loadingView == null) {
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            box.addView(new ProgressBar(this));
            loadingText = new TextView(this);
            box.addView(loadingText);
            loadingView = box;
        }
        loadingText.setText(loadingMessage);
        // setContentView drops views added before it, so the indicator is added again when needed.
        if (loadingView.getParent() == null) {
            addContentView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        loadingView.bringToFront();
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * True when there is no active network, or it is neither connected nor connecting.
     */
    public boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo == null || !netInfo.isConnectedOrConnecting();
    }

    /**
     * Replaces any earlier receiver. The listener hears of every connectivity broadcast; of the
     * current state it hears shortly after this call only when that is offline.
     */
    public void registerConnectivityReceiver(final ConnectivityListener listener) {
        unregisterConnectivityReceiver();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sticky broadcast delivered on registering is covered by the first callback.
                if (!isInitialStickyBroadcast()) {
                    notifyConnectivity(listener);
                }
            }
        };
        connectivityReceiver = receiver;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        handler.post(() -> {
            if (connectivityReceiver == receiver && isOffline()) {
                listener.onOffline();
            }
        });
    }

    private void notifyConnectivity(ConnectivityListener listener) {
        if (isOffline()) {
            listener.onOffline();
        } else {
            listener.onOnline();
        }
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (IllegalArgumentException e) {
                LogWrapper.w(TAG, "connectivity receiver was not registered");
            }
            connectivityReceiver = null;
        }
    }

    // -----------------------------------------------------------------------
    // layout and web views
    // -----------------------------------------------------------------------

    /**
     * Inflates the layout in place of oldRoot and returns its root. Without an attached oldRoot
     * the layout becomes the content view.
     */
    protected View switchRootLayout(View oldRoot, int layoutResId) {
        if (oldRoot == null || !(oldRoot.getParent() instanceof ViewGroup)) {
            setContentView(layoutResId);
            return ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        }
        ViewGroup parent = (ViewGroup) oldRoot.getParent();
        int index = parent.indexOfChild(oldRoot);
        View newRoot = getLayoutInflater().inflate(layoutResId, parent, false);
        parent.removeViewAt(index);
        parent.addView(newRoot, index);
        return newRoot;
    }

    /**
     * Settings for pages that must also work offline: cached content is used whenever the device
     * is offline.
     */
    protected void configureWebviewCache(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(isOffline() ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
    }

    /** Called by BrowserWebViewClient when a page has loaded. */
    public void pageFinishedCallback(WebView view, String url) {
        LogWrapper.d(TAG, "page finished " + url);
    }

    /** Called by BrowserWebViewClient when a page failed to load. */
    public void pageReceivedErrorCallback(WebView view, String failingUrl) {
        LogWrapper.w(TAG, "page failed " + failingUrl);
    }

    /** Screens with an article list hand its ids to the app. */
    protected void updateArticleIds() {
        LogWrapper.d(TAG, "no article list on " + this);
    }

    public boolean isPortraitOrientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** A "Turnstyle" issue is a paged HTML issue rather than page images. */
    public boolean isTurnstyle(DocumentMetadata document) {
        return document != null && document.isNonReplica();
    }

    public DatabaseAdapter getDb() {
        if (db == null) {
            db = new DatabaseAdapter(this);
        }
        return db;
    }

    // -----------------------------------------------------------------------
    // URLs
    // -----------------------------------------------------------------------

    /**
     * The query of url (the part after '?', or the whole string without one) as name to values,
     * URL-decoded.
     */
    public Map<String, List<String>> getUrlParameters(String url) throws UnsupportedEncodingException {
        return getUrlParameters(url, true);
    }

    public Map<String, List<String>> getUrlParameters(String url, boolean decode)
            throws UnsupportedEncodingException {
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        String query = url.substring(url.indexOf('?') + 1);
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            if (decode) {
                name = decode(name);
                value = decode(value);
            }
            List<String> values = parameters.get(name);
            if (values == null) {
                values = new ArrayList<>();
                parameters.put(name, values);
            }
            values.add(value);
        }
        return parameters;
    }

    /** A malformed escape (e.g. a bare '%') is kept as it is. */
    private static String decode(String text) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * For a link in the app's scheme to an issue of the collection: "url" (the issue's path),
     * "page" (the pg parameter, "0" for the issue's initial page) and "folio" when given.
     * Null for any other link.
     */
    public Map<String, String> getInterIssueLinkUrl(String link) {
        String scheme = getLorsaviaApp().getLorsaviaAppScheme();
        if (link == null || scheme.length() == 0 || !link.toLowerCase().startsWith(scheme.toLowerCase())) {
            return null;
        }
        String path = link.substring(scheme.length());
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (getLorsaviaApp().getDocumentMetadata(path) == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        result.put("url", path);
        result.put("page", "0");
        try {
            for (Map.Entry<String, List<String>> parameter : getUrlParameters(link, true).entrySet()) {
                if (parameter.getKey().equalsIgnoreCase("pg")) {
                    result.put("page", parameter.getValue().get(0));
                } else if (parameter.getKey().equalsIgnoreCase("folio")) {
                    result.put("folio", parameter.getValue().get(0));
                }
            }
        } catch (UnsupportedEncodingException e) {
            LogWrapper.e(TAG, "cannot decode " + link);
        }
        return result;
    }

    /**
     * R.string.contact_us_url with the standard request parameters (subscriber id, version,
     * platform...).
     */
    public String getContactUsUrlWithParams() {
        String base = getString(R.string.contact_us_url);
        StringBuilder link = new StringBuilder(base).append(base.contains("?") ? '&' : '?');
        for (Map.Entry<String, String> argument : JSONServiceOperation
                .addStandardArguments(this, null, false, false).entrySet()) {
            link.append(argument.getKey()).append('=').append(Uri.encode(argument.getValue())).append('&');
        }
        return link.substring(0, link.length() - 1);
    }

    // -----------------------------------------------------------------------
    // navigation
    // -----------------------------------------------------------------------

    public Intent getArticleActivityIntent(String articleId, boolean isFeed, String[] articleIds, int[] documentIds) {
        Intent intent = new Intent(this, ArticleActivity.class);
        intent.putExtra(ArticleActivity.ARTICLE_ID, articleId);
        intent.putExtra(ArticleActivity.ISFEED, isFeed);
        intent.putExtra(ArticleActivity.ARTICLE_IDS, articleIds);
        intent.putExtra(ArticleActivity.DOCUMENT_IDS, documentIds);
        return intent;
    }

    public void openArticle(String articleId, boolean isFeed, String[] articleIds, int[] documentIds) {
        startActivity(getArticleActivityIntent(articleId, isFeed, articleIds, documentIds));
    }

    /** The issue navigator; it shows the app's current document. */
    public Intent getArticleListIntent(DocumentMetadata document) {
        return new Intent(this, ArticleListActivity.class);
    }

    public void openArticleList(DocumentMetadata document) {
        if (document != null) {
            getLorsaviaApp().setCurrentDocument(document);
        }
        startActivity(getArticleListIntent(document));
    }

    /** The replica reader; it shows the app's current document at the app's page or folio. */
    public Intent getReplicaActivityIntent(DocumentMetadata document) {
        return new Intent(this, ReplicaActivity.class);
    }

    public void openReplica(DocumentMetadata document) {
        if (document == null) {
            LogWrapper.w(TAG, "openReplica: no such issue");
            return;
        }
        getLorsaviaApp().setCurrentDocument(document);
        startActivity(getReplicaActivityIntent(document));
    }

    /** Lists the links of the given pages. */
    public void openActives(List<PageMetadata> pages) {
        getLorsaviaApp().setPageList(pages);
        startActivity(new Intent(this, ActivesActivity.class));
    }

    /** Back to the tab host, which then selects the app's current tab. */
    public void openTabs() {
        Intent intent = new Intent(this, LorsaviaTabActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Market links go to the store app; anything else opens in the in-app browser.
     */
    public void openBrowser(String link) {
        if (link == null) {
            LogWrapper.w(TAG, "openBrowser: no url");
            return;
        }
        if (link.startsWith("market://")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } else {
            getLorsaviaApp().setBrowserUrl(link);
            startActivity(new Intent(this, BrowserActivity.class));
        }
    }

    public void openEmailClient(String mailtoUrl) {
        try {
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUrl)));
        } catch (ActivityNotFoundException e) {
            LogWrapper.w(TAG, "no e-mail app for " + mailtoUrl);
        }
    }

    /** A video, played in the iframe player. */
    public void openMediaPlayer(String url, String title, String folioPage, String popupType) {
        openIFramePlayer(url, title, folioPage, popupType, 0, 0);
    }

    public void openIFramePlayer(String url, String title, String folioPage, String popupType, float width,
            float height) {
        Intent intent = new Intent(this, IFrameActivity.class);
        intent.putExtra(IFrameActivity.URL, url);
        intent.putExtra(IFrameActivity.TITLE, title);
        intent.putExtra(IFrameActivity.PAGE, folioPage);
        intent.putExtra(IFrameActivity.POPUP_TYPE, popupType);
        intent.putExtra(IFrameActivity.WIDTH, width);
        intent.putExtra(IFrameActivity.HEIGHT, height);
        startActivity(intent);
    }

    /**
     * An HTML module of the current issue, opened in the in-app browser with the issue's URL as
     * its listUrl parameter.
     */
    public void openModule(String url, String moduleType, String listUrl, String folioPage, String title) {
        Tracker.trackOpenedModule(getLorsaviaApp().getCurrentDocument(), moduleType, title, folioPage, url);
        openBrowser(url + (url.contains("?") ? "&" : "?") + "listUrl=" + Uri.encode(listUrl));
    }

    public void displayChooser(ArticleData article) {
        startShareChooser(article.getShareUrl(), article.getTitle());
    }

    public void displayChooser(String shareUrl, DocumentMetadata document, String type) {
        LogWrapper.d(TAG, "share " + type + " " + shareUrl);
        startShareChooser(shareUrl, document != null ? document.getShortTitle() : null);
    }

    private void startShareChooser(String shareUrl, String subject) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(send, getString(R.string.share_button)));
    }

    // -----------------------------------------------------------------------
    // dialogs
    // -----------------------------------------------------------------------

    /** This content is not available offline. */
    public void showOfflineDialog() {
        showNotice(R.string.offline_content_message);
    }

    /** Search needs a connection. */
    public void showSearchOfflineDialog() {
        showNotice(R.string.search_offline_message);
    }

    /** An external link cannot be opened offline. */
    public void showOfflineWarning() {
        Toast.makeText(this, R.string.offline_warning, Toast.LENGTH_SHORT).show();
    }

    private void showNotice(final int messageId) {
        runOnUiThread(() -> new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null).show());
    }

    /**
     * Confirms a saved article (ids above 0) and offers the saved-articles list, or reports that
     * saving failed.
     */
    public void showSaveDialog(long savedId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null);
        if (savedId > 0) {
            builder.setMessage(R.string.article_saved).setNeutralButton(R.string.show_saved_articles,
                    (dialog, which) -> startActivity(new Intent(this, SavedListActivity.class)));
        } else {
            builder.setMessage(R.string.article_not_saved);
        }
        builder.show();
    }

    /**
     * Dialog 5 shows the app's pending message; OK clears it so the next one can be shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        MessageData message = getLorsaviaApp().getMessageData();
        if (id != MESSAGE_DIALOG_ID || message == null) {
            return super.onCreateDialog(id);
        }
        return new AlertDialog.Builder(this).setTitle(message.getTitle()).setMessage(message.getMessage())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    getLorsaviaApp().setMessageData(null);
                    removeDialog(MESSAGE_DIALOG_ID);
                }).create();
    }
}
