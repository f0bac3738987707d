/*
 * Tests the library tab inside the tab host against the local stub publisher server. The cases
 * cover the grid of issue covers and their buttons, the store page shown instead of the grid when
 * the server serves a store, and the once-per-process server message. They also cover sign-in from
 * store links, the account menu, offline and online switching, and app-link lookup. A web view
 * shadow records each page load in history, so pageOf can find the last real page even after
 * script loads. Tests that need the grid call PublisherServer.setStoreServed(false) before
 * startLibrary, because with the store shown the grid layout is absent.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.widgets.IssueView;
import com.lorsavia.stub.publisher.PublisherServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registers the history-keeping shadow for every web view created in this class's tests.
 */
@Config(shadows = LibraryTabTest.PageHistory.class)
public class LibraryTabTest extends AppTestCase {

    /** Robolectric's web view keeps only the last URL; this keeps the pages (not scripts) in its history. */
    @Implements(WebView.class)
    public static class PageHistory extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The base shadow still records the URL as the last loaded one, so getLastLoadedUrl
            // keeps working.
            super.loadUrl(url);
            // Script URLs stay out of history, so history holds only the pages the view actually
            // showed.
            if (!url.startsWith("javascript:")) {
                pushEntryToHistory(url);
            }
        }
    }

    /**
     * Set by startLibrary, so tests can reach the tab widget and tab host after the library
     * starts.
     */
    private LorsaviaTabActivity tabs;

    private LibraryActivity startLibrary() {
        // setup() takes the tab host through create, start and resume; its current tab is expected
        // to be the library.
        tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        return (LibraryActivity) tabs.getCurrentActivity();
    }

    private GridView waitForGrid(LibraryActivity library) {
        // Ready means the root layout is a GridView with two issue views and the first cover image
        // has loaded; the instanceof check covers the time before the grid replaces whatever view
        // held that id.
        waitFor("grid", () -> library.findViewById(R.id.library_root_layout) instanceof GridView
                && ((GridView) library.findViewById(R.id.library_root_layout)).getChildCount() == 2
                && ((IssueView) ((GridView) library.findViewById(R.id.library_root_layout)).getChildAt(0))
                        .getImageView().isLoaded());
        return library.findViewById(R.id.library_root_layout);
    }

    /** The last page (not script) loaded into the web view, or null. */
    static String pageOf(WebView view) {
        if (view == null) {
            return null;
        }
        android.webkit.WebBackForwardList history = view.copyBackForwardList();
        // Walks from the newest entry back and skips script URLs; an empty history falls through
        // to null.
        for (int i = history.getSize() - 1; i >= 0; i--) {
            if (!history.getItemAtIndex(i).getUrl().startsWith("javascript:")) {
                return history.getItemAtIndex(i).getUrl();
            }
        }
        return null;
    }

    /**
     * Joins the labels of a row's visible buttons with single spaces; a hidden row gives an empty
     * string. Each child is cast to Button, so a row holding another kind of view would throw.
     */
    private static String texts(View row) {
        StringBuilder out = new StringBuilder();
        android.view.ViewGroup group = (android.view.ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++) {
            View b = group.getChildAt(i);
            if (b.getVisibility() == View.VISIBLE && row.getVisibility() == View.VISIBLE) {
                out.append(((Button) b).getText()).append(' ');
            }
        }
        return out.toString().trim();
    }

    private static String buttons(IssueView issue) {
        // Children 3 and 4 of an issue view are read as its two button rows; e.g. "Preview Buy"
        // and "Subscribe Sign in" give "Preview Buy Subscribe Sign in", and an empty row adds
        // nothing after the trim.
        return (texts(issue.getChildAt(3)) + " " + texts(issue.getChildAt(4))).trim();
    }

    @Test
    public void libraryShowsTheCatalogueAndOpensAnIssue() {
        // With the store turned off, the library shows the grid of covers.
        PublisherServer.setStoreServed(false);
        LibraryActivity library = startLibrary();
        GridView grid = waitForGrid(library);
        // The button rows become visible after the grid is filled, so both issues' first rows are
        // awaited before their labels are read.
        waitFor("buttons", () -> ((IssueView) grid.getChildAt(1)).getChildAt(3).getVisibility() == View.VISIBLE
                && ((IssueView) grid.getChildAt(0)).getChildAt(3).getVisibility() == View.VISIBLE);

        // The newest issue comes first: position 0 is issue 2 with purchase buttons, and position
        // 1 is issue 1, which can simply be read.
        IssueView paid = (IssueView) grid.getChildAt(0);
        IssueView free = (IssueView) grid.getChildAt(1);
        assertEquals("February 2025", paid.getTextView().getText().toString());
        assertEquals("http://127.0.0.1:18080/covers/2.png", paid.getImageView().getImageUrl());
        assertEquals("Preview Buy Subscribe Sign in", buttons(paid));
        assertEquals("January 2025", free.getTextView().getText().toString());
        waitFor("second cover", () -> free.getImageView().isLoaded());
        assertEquals("Read", buttons(free));

        // Tapping the readable issue's cover starts the navigator screen and makes issue 1 the
        // current document.
        free.getImageView().performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ArticleListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, app.getCurrentDocument().getDocumentId());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletGridGivesEachPositionTheIdOfItsIssue() {
        // On an extra-large landscape screen the adapter reports three positions for the two
        // issues.
        PublisherServer.setStoreServed(false);
        LibraryActivity library = startLibrary();
        waitFor("grid", () -> library.findViewById(R.id.library_root_layout) instanceof GridView
                && ((GridView) library.findViewById(R.id.library_root_layout)).getCount() == 3);
        GridView grid = library.findViewById(R.id.library_root_layout);
        // the newest issue takes the top position as well as its own
        assertEquals(2, grid.getItemIdAtPosition(0));
        assertEquals(2, grid.getItemIdAtPosition(1));
        assertEquals(1, grid.getItemIdAtPosition(2));
    }

    @Test
    public void storeIsLoadedWhenTheCollectionHasAStoreUrl() {
        LibraryActivity library = startLibrary();
        waitFor("store", () -> pageOf(library.findViewById(R.id.webview_store)) != null);
        String url = pageOf(library.findViewById(R.id.webview_store));
        // The store URL is the collection's store URL followed by the app version, the platform
        // and the app flag; while the store is shown the grid layout is never created.
        assertTrue(url, url.startsWith(app.getCollection().getStoreUrl() + "&version="));
        assertTrue(url, url.endsWith("&platform=android&app=true"));
        assertNull(library.findViewById(R.id.library_root_layout));
    }

    @Test
    public void serverMessageShowsOnce() throws Exception {
        // a new process: the once-per-process flag is static
        java.lang.reflect.Field pending = com.lorsavia.android.ScienceMagazine.LorsaviaApplication.class
                .getDeclaredField("messageDialogPending");
        // Forcing the flag to true makes the message pending at the start of this test, whatever
        // earlier tests in the same process did.
        pending.setAccessible(true);
        pending.set(null, true);
        PublisherServer.setStoreServed(false);
        waitForGrid(startLibrary());
        waitFor("message", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Thanks for reading Science Magazine on Android.", messageOfLatestAlert());
        // The app counts how often message 1 was shown; the count must still be 1 after the second
        // start.
        assertEquals(1, app.getMessageDisplayCount(1));
        ShadowDialog.getLatestDialog().dismiss();
        // Clearing the recorded dialogs lets the second start's check tell a new dialog from the
        // dismissed one.
        ShadowDialog.reset();

        waitForGrid(startLibrary());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, app.getMessageDisplayCount(1));
    }

    @Test
    public void signInFromTheStorePage() {
        AuthenticationHelper.getDeviceId(); // made on an earlier run
        LibraryActivity library = startLibrary();
        waitFor("store", () -> pageOf(library.findViewById(R.id.webview_store)) != null);
        WebView store = library.findViewById(R.id.webview_store);
        // Clears dialogs left over from loading the store, so the sign-in checks see only their
        // own alerts.
        ShadowDialog.reset();

        signIn(store, "nobody@example.com");
        // The expected text is the login_failed string with its HTML tags stripped, to match the
        // alert's plain message.
        assertEquals(library.getString(R.string.login_failed, "nobody@example.com").replaceAll("<[^>]*>", ""),
                messageOfLatestAlert());
        assertNull(app.getSubscriberId());

        signIn(store, "full@example.com");
        // The second address is refused with a different message; in both cases no subscriber is
        // set.
        assertTrue(messageOfLatestAlert(), messageOfLatestAlert().startsWith("This account is already in use"));
        assertNull(app.getSubscriberId());

        ShadowDialog.reset();
        // A successful sign-in shows no alert, so signIn, which waits for one, isn't used here;
        // the test waits instead for the store page to reload with the subscriber id in it.
        store.getWebViewClient().shouldOverrideUrlLoading(store,
                "texteritymodule://requestaction/signin?email=owner@example.com&issueUrl=/issue2");
        waitFor("reload", () -> pageOf(store).contains("&subscriberId=subowner&"));
        assertEquals("subowner", app.getSubscriberId());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void signIn(WebView store, String email) {
        ShadowDialog.reset();
        // The store page's sign-in link is handed to the web view client as a URL override, as a
        // tap on the page would do.
        store.getWebViewClient().shouldOverrideUrlLoading(store,
                "texteritymodule://requestaction/signin?email=" + email + "&issueUrl=/issue2");
        // Success and failure are both awaited as the next dialog to appear.
        waitFor("answer to " + email, () -> ShadowDialog.getLatestDialog() != null);
    }

    private static String messageOfLatestAlert() {
        // Casts the latest dialog to AlertDialog, so a dialog of another kind fails here.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void accountMenuOpensTheAccountScreen() {
        PublisherServer.setStoreServed(false);
        LibraryActivity library = startLibrary();
        waitForGrid(library);
        RoboMenu menu = new RoboMenu(library);
        assertTrue(library.onCreateOptionsMenu(menu));
        // The account item must be handled and must open the in-app purchase screen with the
        // account extra set.
        assertTrue(library.onOptionsItemSelected(menu.findItem(R.id.account)));
        Intent account = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity.class.getName(), account.getComponent().getClassName());
        assertTrue(account.getBooleanExtra("account", false));
    }

    /** Sets the device offline or online and tells the app, as the system's connectivity broadcast does. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi network info; offline clears the active network so
        // none is reported.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Changing the shadow sends no broadcast by itself, so the app's connectivity receivers
        // are told explicitly.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void offlineWithoutCacheShowsTheOfflineScreenAndComesBackOnline() {
        PublisherServer.setStoreServed(false);
        // Offline at first start with nothing cached, the library shows its offline screen and
        // disables the tab widget.
        setOnline(false);
        LibraryActivity library = startLibrary();
        waitFor("offline screen", () -> !tabs.getTabWidget().isEnabled());
        assertNull(library.findViewById(R.id.library_root_layout));

        // Coming back online must build the grid in the same activity instance, with no restart.
        setOnline(true);
        GridView grid = waitForGrid(library);
        assertTrue(grid.isShown());
        assertTrue(tabs.getTabWidget().isEnabled());
    }

    @Test
    public void collectionFailureFallsBackToTheCachedCopy() {
        PublisherServer.setStoreServed(false);
        waitForGrid(startLibrary());
        // The first run caches the collection; finishing the tab host makes the next start a fresh
        // one that must fall back to that copy.
        tabs.finish();
        setOnline(false);
        assertEquals(2, waitForGrid(startLibrary()).getChildCount());
    }

    @Test
    public void feedsTabComesBackOnceAfterOfflineAndOnline() {
        PublisherServer.setStoreServed(false);
        LibraryActivity library = startLibrary();
        waitForGrid(library);
        // The feeds tab is added after the library loads, making four tabs.
        waitFor("feeds tab", () -> tabs.getTabWidget().getTabCount() == 4);
        setOnline(false);
        waitFor("offline", () -> !tabs.getTabWidget().isEnabled());
        setOnline(true);
        waitFor("online", () -> tabs.getTabWidget().isEnabled());
        // After going offline and back online there are still four tabs, so the feeds tab isn't
        // added a second time.
        assertEquals(4, tabs.getTabWidget().getTabCount());
        // Index 4 would be a fifth tab, so the host must refuse to select it.
        tabs.getTabHost().setCurrentTab(4);
        assertNotEquals(4, tabs.getTabHost().getCurrentTab());
    }

    @Test
    public void documentFoundByAppLinkWhateverTheTrailingSlash() throws Exception {
        // The collection holds a single document whose URL ends in a slash.
        app.setCollection(new com.fasterxml.jackson.databind.ObjectMapper().readValue(
                "{\"documents\":[{\"documentId\":2,\"url\":\"/issue2/\"}]}",
                com.lorsavia.webreader.view.data.response.CollectionMetadata.class));
        // Lookup matches an app-link URL and a differently cased path with a trailing slash, and
        // returns null for an issue not in the collection.
        assertEquals(2, app.getDocumentMetadata("lorsaviasciencemagazine://issue2").getDocumentId());
        assertEquals(2, app.getDocumentMetadata("/ISSUE2/").getDocumentId());
        assertNull(app.getDocumentMetadata("/issue1"));
    }
}
