/*
 * Drives the issue navigator through the shared reader fixture against the local stub server.
 * Opening an issue loads the navigator page and fills the app's article id list, and the page URL
 * carries flags for preview, subscriber and session. A later offline open rebuilds both the list
 * and the page from cached copies. openNavigator clears the app's article ids first, so waiting
 * for getArticleIds to become non-null is how each test knows a fresh list has arrived.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperationImpl;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSArticleOperation;
import com.lorsavia.android.ScienceMagazine.util.CachingWebViewClient;

import java.io.File;
import java.util.Arrays;

public class IssueNavigatorTest extends ReaderTestCase {

    @Test
    public void navigatorGetsTheArticleListAndLoadsItsPage() {
        ArticleListActivity navigator = openNavigator(1);
        // The article ids come from a background fetch, so the test polls for them instead of
        // reading them at once.
        waitFor("article ids", () -> app.getArticleIds() != null);
        assertEquals(Arrays.asList("a1", "a2", "a3"), Arrays.asList(app.getArticleIds()));
        String url = shadowOf(navigator.webView).getLastLoadedUrl();
        // Base address of the local stub server; the trailing & after documentId=1 requires
        // further parameters to follow.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/web/Navigator.action?documentId=1&"));
        assertTrue(url, url.contains("&app=true") && url.contains("&replica=true") && url.contains("&sessionId="));
        // Issue 1 is opened in full, so it gets no preview flag.
        assertFalse(url, url.contains("preview=true"));
    }

    @Test
    public void navigatorUrlCarriesPreviewSubscriberAndSession() {
        // Issue 2 opened without a subscriber set is loaded as a preview and carries no
        // subscriberId parameter.
        String locked = shadowOf(openNavigator(2).webView).getLastLoadedUrl();
        assertTrue(locked, locked.contains("&preview=true"));
        assertFalse(locked, locked.contains("subscriberId="));
        app.setSubscriberId("subowner");
        String signedIn = shadowOf(openNavigator(2).webView).getLastLoadedUrl();
        assertTrue(signedIn, signedIn.contains("&subscriberId=subowner"));
        assertTrue(signedIn, signedIn.contains("&sessionId=" + app.getSession()));
        // Each open is expected to give a new sessionCount value, so the two URLs for the same
        // issue must differ in it.
        assertNotEquals(count(locked), count(signedIn));
    }

    private static String count(String url) {
        // Keeps only the digits after &sessionCount=, e.g. "...&sessionCount=7&x=1" gives "7"; a
        // URL without that parameter doesn't match and comes back whole.
        return url.replaceAll(".*&sessionCount=([0-9]+).*", "$1");
    }

    @Test
    public void articlesAreFetchedAheadAndTheNavigatorWorksOffline() {
        ArticleListActivity online = openNavigator(1);
        // The operation for the last article, a3, is used here only for its URL and parameters,
        // which give the file name the article is cached under.
        WSArticleOperation last = WSArticleOperation.createArticleContentOperation(online, online.lorsaviaService,
                online, app.getCurrentDocument(), "a3", false);
        File article = new File(WSArticleOperation.getCacheFileName(last.getUrl(), last.getParamString()));
        waitFor("article a3 fetched ahead", article::exists);
        // The web view fetches the page; the app's client keeps a copy.
        String url = online.url;
        // Robolectric's web view fetches nothing itself, so the test calls the client's
        // interceptor with the navigator URL to trigger the copy.
        shadowOf(online.webView).getWebViewClient().shouldInterceptRequest(online.webView, url);
        CachingWebViewClient client = (CachingWebViewClient) shadowOf(online.webView).getWebViewClient();
        // The copy is written in place, so the wait is for the whole page, not only the file.
        waitFor("navigator page cached", () -> {
            try {
                return ServiceOperationImpl.readFile(client.getCacheFile(url)).contains("The hunt for dark matter");
            } catch (Exception e) {
                // A missing or partly written file counts as not cached yet, so the wait keeps
                // polling.
                return false;
            }
        });

        // Going offline before reopening makes both the article list and the page come from their
        // cached copies.
        setOffline(true);
        ArticleListActivity offline = openNavigator(1);
        waitFor("article ids from the cache", () -> app.getArticleIds() != null);
        assertEquals(3, app.getArticleIds().length);
        // Offline, the page reaches the web view as data with a base URL rather than as a URL
        // load.
        waitFor("page from the cache", () -> shadowOf(offline.webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(offline.webView).getLastLoadDataWithBaseURL().data.contains("The hunt for dark matter"));
    }
}
