/*
 * Checks that the search and feeds tabs of LorsaviaTabActivity load their web views from URLs
 * built on the collection's search and feeds-navigation addresses, and that a system search intent
 * resolves to SearchActivity and reloads it with the typed query. startTabs waits until the
 * collection is loaded and all four tabs exist, because the tests pick tabs by index: 2 is search
 * and 3 is feeds. The offline case borrows LibraryTabTest.setOnline to cut connectivity before
 * opening the feeds tab.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SearchFeedsTabTest extends AppTestCase {

    private LorsaviaTabActivity startTabs() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // The collection and the fourth tab both arrive asynchronously after setup, hence the
        // polling wait.
        waitFor("collection and feeds", () -> app.getCollection() != null && tabs.getTabWidget().getTabCount() == 4);
        return tabs;
    }

    @Test
    public void searchTabLoadsTheSearchUrl() throws Exception {
        LorsaviaTabActivity tabs = startTabs();
        tabs.getTabHost().setCurrentTab(2);
        SearchActivity search = (SearchActivity) tabs.getCurrentActivity();
        String url = shadowOf((WebView) search.findViewById(R.id.webview_search)).getLastLoadedUrl();
        // The search URL is the collection's search address followed by a version parameter, and
        // it ends with the article-search flag.
        assertTrue(url, url.startsWith(app.getCollection().getSearchUrl() + "&version="));
        assertTrue(url, url.endsWith("&articleSearch=true"));
    }

    @Test
    public void systemSearchReachesSearchActivity() throws Exception {
        LorsaviaTabActivity tabs = startTabs();
        tabs.getTabHost().setCurrentTab(2);
        SearchActivity search = (SearchActivity) tabs.getCurrentActivity();
        // setPackage limits resolution to this app, so exactly one activity, SearchActivity, must
        // declare the search action.
        Intent query = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName())
                .putExtra(SearchManager.QUERY, "comet");
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(query, 0);
        assertEquals(1, found.size());
        assertEquals(SearchActivity.class.getName(), found.get(0).activityInfo.name);

        ((WebView) search.findViewById(R.id.webview_search)).loadUrl("about:blank");
        search.onNewIntent(query);
        // onNewIntent must store the new intent as the activity's own.
        assertSame(query, search.getIntent());
        String url = shadowOf((WebView) search.findViewById(R.id.webview_search)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(app.getCollection().getSearchUrl()) && url.contains("&q=comet&"));
        // Fetches the results page and reads its whole body as UTF-8; the query must keep the
        // comet article and drop the bees one.
        String results = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(results, results.contains("A comet comes close") && !results.contains("Bees that count"));
    }

    @Test
    public void systemSearchStartingSearchActivityLoadsTheQueryTyped() {
        startTabs();
        // Each query launches a fresh SearchActivity with the search intent as its starting
        // intent, and the typed word must reach the q parameter for both values.
        for (String typed : new String[] {"comet", "bees"}) {
            Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, typed);
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class, query).setup().get();
            String url = shadowOf((WebView) search.findViewById(R.id.webview_search)).getLastLoadedUrl();
            assertTrue(url, url.contains("&q=" + typed + "&"));
        }
    }

    @Test
    public void feedsTabLoadsTheFeedsUrl() {
        LorsaviaTabActivity tabs = startTabs();
        tabs.getTabHost().setCurrentTab(3);
        FeedsActivity feeds = (FeedsActivity) tabs.getCurrentActivity();
        String url = shadowOf((WebView) feeds.findViewById(R.id.webview_feeds)).getLastLoadedUrl();
        // The feeds URL is the feeds-navigation address with further parameters appended,
        // including the android platform; while online the empty panel stays hidden.
        assertTrue(url, url.startsWith(app.getCollection().getFeedsNavigationUrl() + "&"));
        assertTrue(url, url.contains("platform=android"));
        assertEquals(View.GONE, feeds.findViewById(R.id.no_feeds).getVisibility());
    }

    @Test
    public void feedsTabOfflineShowsItsEmptyPanel() {
        LorsaviaTabActivity tabs = startTabs();
        // Waits until the library tab shows either its root layout or its store web view before
        // connectivity is cut.
        waitFor("library", () -> ((LibraryActivity) tabs.getCurrentActivity()).findViewById(R.id.library_root_layout) != null
                || ((LibraryActivity) tabs.getCurrentActivity()).findViewById(R.id.webview_store) != null);
        LibraryTabTest.setOnline(false);
        tabs.getTabHost().setCurrentTab(3);
        FeedsActivity feeds = (FeedsActivity) tabs.getCurrentActivity();
        // Offline, the feeds tab shows its empty panel and hides the web view entirely.
        assertEquals(View.VISIBLE, feeds.findViewById(R.id.no_feeds).getVisibility());
        assertEquals(View.GONE, feeds.findViewById(R.id.webview_feeds).getVisibility());
    }
}
