/*
 * Tests the replica reader, which shows an issue's page images in a gallery with link, media and
 * text overlays, against the local stub server. Each test starts the tab host through
 * startLibrary. reopen then sets the app's current document and page and builds the reader from
 * the intent the library would send. showing waits until the gallery has an adapter, the wanted
 * position is selected and the links are laid out. A spacer holds position 0, so in portrait the
 * position equals the page number. Further tests cover touch and fling paging, links, zoom, the
 * menu, downloading for offline reading, and several helper classes used on their own.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.adapters.LinksAdapter;
import com.lorsavia.android.ScienceMagazine.service.handlers.CompoundImageServiceHandler;
import com.lorsavia.android.ScienceMagazine.util.Downloader;
import com.lorsavia.android.ScienceMagazine.widgets.ImageGallery;
import com.lorsavia.android.ScienceMagazine.widgets.LinkView;
import com.lorsavia.android.ScienceMagazine.widgets.WSCompoundImageView;
import com.lorsavia.android.ScienceMagazine.widgets.WSImageView;
import com.lorsavia.stub.publisher.PublisherServer;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The replica reader, opened from behind the licence check the way the library opens an issue. */
public class ReplicaTest extends AppTestCase {

    /**
     * Library activity of the latest tab host, used to build reader intents and as the context for
     * helpers tested alone.
     */
    private LorsaviaActivity library;

    /** Runs the tab host, then opens the issue with url at page (-1: its initial page) as IssueView does. */
    private ActivityController<ReplicaActivity> open(String url, int page) {
        startLibrary();
        return reopen(url, page);
    }

    private void startLibrary() {
        PublisherServer.setStoreServed(false);
        // The store page is turned off before the tab host starts.
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        waitFor("collection", () -> app.getCollection() != null);
        library = (LorsaviaActivity) tabs.getCurrentActivity();
    }

    /** Opens an issue again from the library already running. */
    private ActivityController<ReplicaActivity> reopen(String url, int page) {
        // The URL is looked up in the collection; e.g. /issue1 gives document 1.
        DocumentMetadata doc = app.getDocumentMetadata(url);
        app.setCurrentDocument(doc);
        // Current document and page are set on the app before the reader is built, so the reader
        // starts from them.
        app.setCurrentPage(page);
        return Robolectric.buildActivity(ReplicaActivity.class, library.getReplicaActivityIntent(doc)).setup();
    }

    /** Waits until the gallery shows page (the spacer is position 0) and its links are in place. */
    private static ReplicaActivity showing(ReplicaActivity replica, int position) {
        // Coming online sets the layout again: look the views up each time.
        waitFor("page at " + position, () -> {
            ImageGallery gallery = replica.findViewById(R.id.pages_gallery);
            ViewGroup links = replica.findViewById(R.id.links_layout);
            // Children in the links layout show that the page's link overlay has been placed.
            return gallery.getAdapter() != null && gallery.getSelectedItemPosition() == position && links.getChildCount() > 0;
        });
        return replica;
    }

    private static LinkView link(ReplicaActivity replica, String prefix) {
        ViewGroup links = replica.findViewById(R.id.links_layout);
        for (int i = 0; i < links.getChildCount(); i++) {
            LinkView view = (LinkView) links.getChildAt(i);
            String url = view.getLinkData().getLink();
            // A null prefix picks the first link with no URL, which is how an internal page link
            // appears here; otherwise it picks the first link whose URL starts with the prefix.
            if (prefix == null ? url == null : url != null && url.startsWith(prefix)) {
                return view;
            }
        }
        // No matching link fails the test.
        throw new AssertionError("no link " + prefix);
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the shadow changes and no connectivity broadcast is sent; code that checks the
        // network when it runs, such as a click handler, sees it.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static Intent next(android.app.Activity activity) {
        // Each call takes the recorded intent off Robolectric's queue, so a second call returns
        // the next one, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensTheIssueAtItsPage() {
        ReplicaActivity replica = showing(open("/issue1", 2).get(), 2);
        assertNotNull("details fetched", app.getDocumentDetails(app.getCurrentDocument()));
        ImageGallery gallery = replica.findViewById(R.id.pages_gallery);
        // The count includes the spacer at position 0.
        assertEquals(6, gallery.getAdapter().getCount());
        WSImageView page = (WSImageView) ((ViewGroup) gallery.getSelectedView()).getChildAt(0);
        waitFor("page image", page::isLoaded);
        // The first audit the stub server recorded belongs to document 1.
        assertEquals("1", PublisherServer.getAudits().get(0).get("documentId"));
    }

    @Test
    public void issueNotReadableGoesToLogin() {
        ReplicaActivity replica = open("/issue2", 1).get();
        Intent[] login = new Intent[1];
        // The one-element array lets the lambda keep the intent it found.
        waitFor("login", () -> (login[0] = next(replica)) != null);
        assertEquals(InAppPurchaseActivity.class.getName(), login[0].getComponent().getClassName());
    }

    @Test
    public void aSpreadAlreadyDrawnIgnoresAPageImageDeliveredAgain() {
        String page = "http://127.0.0.1:18080/pages/1.jpg";
        // A spread of a single page, built directly with no activity around it.
        WSCompoundImageView spread = new WSCompoundImageView(app, new ArrayList<String>(Collections.singletonList(page)),
                null, false, ImageView.ScaleType.FIT_CENTER, 200, 100);
        CompoundImageServiceHandler handler = new CompoundImageServiceHandler(spread, null);
        Message delivery = new Message();
        delivery.what = CompoundImageServiceHandler.SUCCESS;
        delivery.getData().putString(CompoundImageServiceHandler.URL_MESSAGE_KEY, page);
        delivery.getData().putParcelable(CompoundImageServiceHandler.PAYLOAD_MESSAGE_KEY, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        // The first delivery of the page image switches the spread to child 1, and the same
        // delivery again must leave it there.
        handler.handleMessage(delivery);
        assertEquals(1, spread.getDisplayedChild());
        handler.handleMessage(delivery);
        assertEquals(1, spread.getDisplayedChild());
    }

    @Test
    public void flingTurnsThePage() {
        ReplicaActivity replica = showing(open("/issue1", 2).get(), 2);
        ImageGallery gallery = replica.findViewById(R.id.pages_gallery);
        long t = SystemClock.uptimeMillis();
        // A fling from x 300 to x 50 with velocity -3000 moves toward the next page, from 2 to 3.
        gallery.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0),
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 100, 0), -3000, 0);
        showing(replica, 3);
        assertEquals(3, app.getCurrentPage());
    }

    /**
     * A finger on the shown page image, sent to the activity as the screen sends it: down near the
     * image's edge, moves 10 ms apart over dx (then, when it rests, twenty more on the spot), up.
     * Then the gallery settles, frame by frame: its scrolling re-posts itself at once, so a plain
     * idle would never end while it moves.
     */
    private static void swipe(ReplicaActivity replica, int dx, boolean rest) {
        ImageGallery gallery = replica.findViewById(R.id.pages_gallery);
        // Child 0 of the selected gallery item is the page image view.
        WSImageView page = (WSImageView) ((ViewGroup) gallery.getSelectedView()).getChildAt(0);
        waitFor("page image", page::isLoaded);
        ImageView image = page.getImageView();
        int[] at = new int[2];
        image.getLocationInWindow(at);
        // The finger starts 5 px inside the edge it moves away from: the right edge for a leftward
        // swipe and the left edge otherwise.
        float x = at[0] + (dx < 0 ? image.getWidth() - 5 : 5);
        float y = at[1] + image.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Math.min caps the step at 10, so for dx -120 the finger is at x-12, x-24 … x-120 by move
        // 10 and stays there; the last pass of the loop (i = moves + 1) sends the up event at that
        // point.
        int moves = rest ? 30 : 10;
        replica.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= moves + 1; i++) {
            // Idling before each event lets the tasks posted by the previous event run, as they
            // would between real frames.
            shadowOf(Looper.getMainLooper()).idle();
            replica.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, i <= moves ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    x + dx * Math.min(i, 10) / 10f, y, 0));
        }
        // Fifty frames of 20 ms give the gallery one simulated second to settle; running at most
        // ten tasks per frame keeps a task that re-posts itself from looping forever.
        for (int frame = 0; frame < 50; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            for (int n = 0; n < 10 && !shadowOf(Looper.getMainLooper()).isIdle(); n++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    @Test
    public void swipeTurnsOnePageAndStepsOnFromWhereADragCameToRest() {
        ReplicaActivity replica = showing(open("/issue1", 2).get(), 2);
        // A 120 px swipe to the left turns from page 2 to page 3.
        swipe(replica, -120, false);
        showing(replica, 3);
        assertEquals(3, app.getCurrentPage());
        // a drag back that rests before the finger lifts: no fling, the gallery settles on page 2
        swipe(replica, 180, true);
        showing(replica, 2);
        // past half a page the gallery selects page 3 while the finger still drags; the fling stays there
        swipe(replica, -180, false);
        showing(replica, 3);
        assertEquals(3, app.getCurrentPage());
    }

    @Test
    public void internalLinkGoesToItsPage() {
        ReplicaActivity replica = showing(open("/issue1", 1).get(), 1);
        // On page 1 the link without a URL leads to page 3.
        link(replica, null).performClick();
        showing(replica, 3);
        assertEquals(3, app.getCurrentPage());
    }

    @Test
    public void webLinkOpensTheBrowserOrWarnsOffline() {
        ReplicaActivity replica = showing(open("/issue1", 2).get(), 2);
        // Online, a web link opens the in-app browser and stores its URL on the app; offline,
        // nothing starts and a toast warns.
        link(replica, "http").performClick();
        assertEquals(BrowserActivity.class.getName(), next(replica).getComponent().getClassName());
        assertTrue(app.getBrowserUrl().contains("/web/About.action"));
        goOffline();
        link(replica, "http").performClick();
        assertNull(next(replica));
        assertEquals(replica.getString(R.string.offline_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkToAnotherIssueOpensItAndBackReturns() {
        // A subscriber is set so that issue 2, which otherwise sends the reader to login, can be
        // read.
        app.setSubscriberId("subowner");
        ActivityController<ReplicaActivity> first = open("/issue1", 3);
        showing(first.get(), 3);
        DocumentMetadata issue1 = app.getCurrentDocument();
        link(first.get(), "lorsavia").performClick();
        Intent intent = next(first.get());
        // The first reader is paused and stopped as Android would when the second covers it; by
        // then the current document has already moved to issue 2.
        first.pause().stop();
        assertEquals("/issue2", app.getCurrentDocument().getUrl());
        ActivityController<ReplicaActivity> second = Robolectric.buildActivity(ReplicaActivity.class, intent).setup();
        showing(second.get(), 1);
        // Back finishes the second reader; resuming the first must restore issue 1 as the current
        // document, still on page 3.
        second.get().onBackPressed();
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        first.restart().start().resume();
        assertEquals(issue1.getDocumentId(), app.getCurrentDocument().getDocumentId());
        showing(first.get(), 3);
    }

    @Test
    public void mediaIconOpensTheIFramePlayer() {
        ReplicaActivity replica = showing(open("/issue1", 3).get(), 3);
        ViewGroup media = replica.findViewById(R.id.media_layout);
        // Page 3 carries one media icon.
        assertEquals(1, media.getChildCount());
        media.getChildAt(0).performClick();
        Intent intent = next(replica);
        assertEquals(IFrameActivity.class.getName(), intent.getComponent().getClassName());
        IFrameActivity player = Robolectric.buildActivity(IFrameActivity.class, intent).setup().get();
        String html = shadowOf((android.webkit.WebView) player.findViewById(R.id.iframe_webview)).getLastLoadDataWithBaseURL().data;
        // The player loads an HTML page that wraps the intent's media URL in an iframe.
        assertTrue(html, html.contains("<iframe") && html.contains(intent.getStringExtra(IFrameActivity.URL)));
    }

    @Test
    public void zoomHidesIconsAndTextUntilZoomedOut() {
        ReplicaActivity replica = showing(open("/issue1", 3).get(), 3);
        ImageGallery gallery = replica.findViewById(R.id.pages_gallery);
        View text = replica.findViewById(R.id.replica_text_actives);
        ViewGroup media = replica.findViewById(R.id.media_layout);
        waitFor("text button", () -> text.getVisibility() == View.VISIBLE);
        LinkView link = link(replica, "lorsavia");
        // The link's margins are recorded before zooming, so the test can check that zooming out
        // puts the link back where it was.
        int left = ((ViewGroup.MarginLayoutParams) link.getLayoutParams()).leftMargin;
        int top = ((ViewGroup.MarginLayoutParams) link.getLayoutParams()).topMargin;
        // Zooming in removes the media icons and hides the text button; zooming out restores both.
        gallery.onZoomIn();
        assertEquals(0, media.getChildCount());
        assertEquals(View.INVISIBLE, text.getVisibility());
        gallery.onZoomOut();
        assertEquals(1, media.getChildCount());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("link back in its place", left, ((ViewGroup.MarginLayoutParams) link.getLayoutParams()).leftMargin);
        assertEquals(top, ((ViewGroup.MarginLayoutParams) link.getLayoutParams()).topMargin);
    }

    @Test
    public void textButtonOpensTheFirstArticleOfThePage() {
        ReplicaActivity replica = showing(open("/issue1", 3).get(), 3);
        View text = replica.findViewById(R.id.replica_text_actives);
        waitFor("text button", () -> text.getVisibility() == View.VISIBLE);
        text.performClick();
        Intent intent = next(replica);
        // The first article on page 3 is a2, and the intent also carries the issue's full list, so
        // the article screen's counter starts with a2's 1-based position, 2.
        assertEquals("a2", intent.getStringExtra(ArticleActivity.ARTICLE_ID));
        assertArrayEquals(new String[] {"a1", "a2", "a3"}, intent.getStringArrayExtra(ArticleActivity.ARTICLE_IDS));
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        TextView counter = article.findViewById(R.id.article_counter);
        waitFor("article shown", () -> counter.getText().toString().startsWith("2"));
    }

    @Test
    public void menuKeyShowsSeekBarLinksAndShare() {
        ReplicaActivity replica = showing(open("/issue1", 3).get(), 3);
        // A full press of the menu key, down then up, shows the bottom menu.
        replica.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        replica.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        View menu = replica.findViewById(R.id.replica_bottom_menu);
        assertTrue(menu.isShown());
        SeekBar seekBar = replica.findViewById(R.id.replica_seek_bar);
        assertEquals(3, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // The listener is driven by hand around setProgress; progress 1 shows page 2 in the
        // preview, and stopping the drag moves the gallery there.
        seekBar.setProgress(1);
        drag.onProgressChanged(seekBar, 1, true);
        assertEquals("2", ((TextView) replica.findViewById(R.id.replica_seek_page)).getText().toString());
        assertEquals(View.VISIBLE, replica.findViewById(R.id.replica_seek_preview).getVisibility());
        drag.onStopTrackingTouch(seekBar);
        showing(replica, 2);
        assertEquals(2, app.getCurrentPage());

        replica.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        replica.findViewById(R.id.replica_share_button).performClick();
        Intent chooser = next(replica);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the document id and the current page, 1 and 2.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("documentId=1&page=2"));

        replica.findViewById(R.id.replica_links_button).performClick();
        Intent actives = next(replica);
        assertEquals(ActivesActivity.class.getName(), actives.getComponent().getClassName());
        // The links button puts the current page, 2, first in the app's page list for the links
        // screen.
        assertEquals(2, app.getPageList().get(0).getPageNumber());
        ActivesActivity list = Robolectric.buildActivity(ActivesActivity.class, actives).setup().get();
        ListView rows = list.findViewById(R.id.actives_list);
        // Page 2 lists two links, and the second is the web link.
        waitFor("links listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        rows.getAdapter().getView(1, null, rows).performClick();
        assertEquals(BrowserActivity.class.getName(), next(list).getComponent().getClassName());
        assertTrue(app.getBrowserUrl().contains("/web/About.action"));
    }

    @Test
    public void linksListKeepsMailLinks() throws Exception {
        startLibrary();
        // A single page whose only link is a mailto link.
        app.setPageList(new ArrayList<>(Arrays.asList(new ObjectMapper().readValue("{\"pageNumber\":4,\"folio\":\"Back\","
                + "\"links\":[{\"linkId\":9,\"link\":\"mailto:editor@example.com\",\"alt\":\"Write to us\"}]}", PageMetadata.class))));
        LinksAdapter links = new LinksAdapter(library);
        assertEquals(1, links.getCount());
        links.getView(0, null, null).performClick();
        // Tapping the row stores the mail URL as the browser URL.
        assertEquals("mailto:editor@example.com", app.getBrowserUrl());
    }

    @Test
    public void plainDocumentAnswerKeepsTheKnownDetails() {
        ReplicaActivity replica = showing(open("/issue1", 2).get(), 2);
        DocumentMetadata plain = app.getDocumentMetadata("/issue1");
        // Hands the reader a plain metadata answer as a finished service operation; the reader
        // must keep the richer details object it already holds, which is the same one the app
        // caches.
        replica.didFinishServiceOperation(plain, 13);
        assertTrue(replica.currentDocument instanceof DocumentDetails);
        assertSame(app.getDocumentDetails(plain), replica.currentDocument);
    }

    @Test
    public void menuOffersTextOnlyOnceTheArticleListIsIn() {
        ReplicaActivity replica = showing(open("/issue1", 3).get(), 3);
        waitFor("article list", () -> replica.articlesLoaded);
        ReflectionHelpers.setField(replica, "articleIds", null); // as before the list arrives
        replica.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // With no article ids, the menu's text button stays gone.
        assertEquals(View.GONE, replica.findViewById(R.id.replica_text_button).getVisibility());
    }

    private ListView actives(String pages) throws Exception {
        // Fills the app's page list from a JSON array of page objects, then starts a links screen
        // that builds its list from them.
        app.setPageList(new ObjectMapper().readValue("{\"pages\":[" + pages + "]}", PagesMetadata.class).getPages());
        ListView rows = Robolectric.buildActivity(ActivesActivity.class).setup().get().findViewById(R.id.actives_list);
        waitFor("links list", () -> rows.getAdapter() != null);
        return rows;
    }

    @Test
    public void linksListAsksForEveryPageAndIsBuiltWhenTheAskFails() throws Exception {
        startLibrary();
        app.setCurrentDocument(app.getDocumentMetadata("/issue1"));
        actives("{\"pageNumber\":1},{\"pageNumber\":2},{\"pageNumber\":3}");
        // Page 3 has links after the screen starts, so every page in the list is asked for.
        assertNotNull("links of page 3", app.getPageList().get(2).getLinks());
        // Page 7 isn't in the issue, so its request fails and the list is still built, empty.
        assertEquals(0, actives("{\"pageNumber\":7}").getAdapter().getCount());
    }

    @Test
    public void searchesThisIssueOnline() {
        ReplicaActivity replica = showing(open("/issue1", 1).get(), 1);
        app.setSearchEntireCollection(true);
        // Searching from a reader limits the search to this issue.
        replica.onSearchRequested();
        assertFalse(app.isSearchEntireCollection());
    }

    @Test
    public void downloadsTheIssueThenReadsItOffline() {
        ActivityController<ReplicaActivity> online = open("/issue1", 1);
        // Opening issue 1 starts a download, and the progress bar shows until it ends.
        waitFor("download progress", () -> online.get().findViewById(R.id.replica_progressbar).getVisibility() == View.VISIBLE);
        waitFor("download", () -> app.isDocumentDownloaded(1));
        assertEquals("page 1 has no articles", View.GONE, online.get().findViewById(R.id.replica_text_actives).getVisibility());
        assertNotEquals(View.VISIBLE, online.get().findViewById(R.id.replica_progressbar).getVisibility());
        online.pause().stop().destroy();

        // Offline, a second reader on page 2 takes the page image and its text from the downloaded
        // copy.
        goOffline();
        ReplicaActivity offline = showing(reopen("/issue1", 2).get(), 2);
        ImageGallery gallery = offline.findViewById(R.id.pages_gallery);
        WSImageView page = (WSImageView) ((ViewGroup) gallery.getSelectedView()).getChildAt(0);
        waitFor("page image from the cache", page::isLoaded);
        View text = offline.findViewById(R.id.replica_text_actives);
        waitFor("text from the cache", () -> text.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFailedLastDownloadStillEndsTheDownload() {
        startLibrary();
        List<String> calls = new ArrayList<>();
        Downloader downloader = new Downloader(app.getDocumentMetadata("/issue1"), new Downloader.DownloadListener() {
            public void didFailDownload() { calls.add("failed"); }
            public void didFinishSingleDownload() { calls.add("done"); }
            public void didFinishAllDownloads() { calls.add("all done"); }
        }, library, library.getLorsaviaService());
        // One article is queued, with an id the server doesn't know.
        assertEquals(1, downloader.downloadArticles(Arrays.asList("no-such-article")));
        downloader.startDownload();
        waitFor("the failure", () -> calls.contains("failed"));
        // Lets the remaining tasks run, so a late extra callback would show up in calls.
        settle();
        // A failed last download reports the failure and still ends the whole download exactly
        // once.
        assertEquals(Arrays.asList("failed", "all done"), calls);
    }

    /** Offline with no copy of the issue: search and the menu's Links say so instead. */
    @Test
    public void offlineWithoutACopy() {
        startLibrary();
        goOffline();
        ReplicaActivity replica = reopen("/issue1", 1).get();
        replica.onSearchRequested();
        // Offline with no copy, search shows the offline search message.
        assertEquals(replica.getString(R.string.search_offline_message), latestDialogMessage());
        replica.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        replica.findViewById(R.id.replica_links_button).performClick();
        assertEquals(replica.getString(R.string.offline_content_message), latestDialogMessage());
        // Neither action starts another screen.
        assertNull(next(replica));
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void landscapeShowsSpreads() {
        // In landscape, two pages share a spread, so page 3 sits at position 2 and the adapter has
        // five positions.
        ReplicaActivity replica = showing(open("/issue1", 3).get(), 2);
        ImageGallery gallery = replica.findViewById(R.id.pages_gallery);
        assertEquals(5, gallery.getAdapter().getCount());
        ViewGroup links = replica.findViewById(R.id.links_layout);
        // The spread carries the links of both of its pages.
        waitFor("links of both pages", () -> links.getChildCount() == 2);
        WSImageView spread = (WSImageView) ((ViewGroup) gallery.getSelectedView()).getChildAt(0);
        waitFor("spread image", spread::isLoaded);
    }
}
