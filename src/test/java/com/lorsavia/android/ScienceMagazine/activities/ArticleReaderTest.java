/*
 * Robolectric tests of ArticleActivity, driven as a user would drive it: arrow clicks, a fling,
 * the menu key and the menu buttons. Each test then checks the shown HTML, the counter, the
 * started intents or the app's settings. Two tests plant state directly, an article list by
 * reflection or an operation-5 answer, to reach cases the served data doesn't give; others switch
 * the app offline or mark issue 1 as non-replica.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.ScienceMagazine.R;

import com.lorsavia.android.ScienceMagazine.service.operations.json.WSArticleOperation;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ArticleReaderTest extends ReaderTestCase {

    @Test
    public void articleShowsAndPagesByArrowsAndFling() {
        // Document 1 holds three articles, a1 to a3, so the counter reads 1 of 3 on the first.
        ArticleActivity article = openArticleFrom(openNavigator(1), "a1");
        assertTrue(body(article), body(article).contains("dark matter"));
        assertEquals("1 of 3", counter(article));

        article.findViewById(R.id.article_right_arrow).performClick();
        waitFor("article a2", () -> body(article).contains("comet"));
        assertEquals("2 of 3", counter(article));

        // The finger moves right from x 100 to x 400, which steps back one article, from a2 to a1.
        fling(article, 100, 400);
        waitFor("article a1 again", () -> body(article).contains("dark matter"));
        assertEquals("1 of 3", counter(article));
        // At the first of the three articles there is nothing to the left, so that arrow is
        // disabled.
        assertFalse(article.findViewById(R.id.article_left_arrow).isEnabled());
        assertEquals(1, article.getDb().open().getVisitedLinks("cms-a1").getCount());
    }

    @Test
    public void arrowShowsAnArticleTheFetchedListHoldsAndAnEmptyListShowsNothing() throws Exception {
        ArticleListActivity navigator = openNavigator(1);
        ArticleActivity article = openArticleFrom(navigator, "a1");
        // a2 is opened only to get its ArticleData; the first activity is then given a two-article
        // list of a1 and that.
        ArticleData comet = openArticleFrom(navigator, "a2").getArticle();
        ReflectionHelpers.setField(article, "articles", new LinkedList<>(List.of(article.getArticle(), comet)));
        // No waitFor follows, because an article that the held list already contains is shown at
        // once.
        article.findViewById(R.id.article_right_arrow).performClick();
        assertTrue(body(article), body(article).contains("comet"));

        // Asks for a3, then answers operation 5 with an empty list; the activity must drop its
        // article rather than keep a1 or throw.
        article.setCurrentArticleId("a3");
        article.didFinishServiceOperation(new ObjectMapper().readValue("{\"articles\":[]}", ArticlesMetadata.class), 5);
        assertNull(article.getArticle());
    }

    @Test
    public void menuKeyOpensTheTextMenu() {
        ArticleActivity article = openArticleFrom(openNavigator(1), "a2");
        menuKey(article);
        assertTrue(article.findViewById(R.id.article_text_menu).isShown());

        // The app keeps the size as a WebSettings.TextSize name; larger then smaller must return
        // to the start, and the web view must use the same constant.
        String size = app.getTextSize();
        article.findViewById(R.id.menu_larger_button).performClick();
        assertNotEquals(size, app.getTextSize());
        assertEquals(WebSettings.TextSize.valueOf(app.getTextSize()), article.webView.getSettings().getTextSize());
        article.findViewById(R.id.menu_smaller_button).performClick();
        assertEquals(size, app.getTextSize());

        // Share wraps a send intent in a chooser, and the send text carries the article id as
        // articleId=a2.
        article.findViewById(R.id.menu_share_button).performClick();
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("articleId=a2"));

        // The page button sets the app's current page to the article's page, 3 here, and opens the
        // replica view.
        article.findViewById(R.id.menu_page_button).performClick();
        assertEquals(ReplicaActivity.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, app.getCurrentPage());
    }

    @Test
    public void offlineArticleGetsTheOfflineStyle() {
        ArticleListActivity navigator = openNavigator(1);
        // Built only for its url and parameters, which name the cache file that the navigator
        // fills by fetching a1 ahead.
        WSArticleOperation op = WSArticleOperation.createArticleContentOperation(navigator, navigator.lorsaviaService,
                navigator, app.getCurrentDocument(), "a1", false);
        File cached = new File(WSArticleOperation.getCacheFileName(op.getUrl(), op.getParamString()));
        waitFor("article a1 fetched ahead", cached::exists);
        ArticleActivity online = openArticleFrom(navigator, "a1");
        assertFalse(body(online).contains("<style"));
        // Offline, the cached copy gains a style block that hides parts with display: none and
        // still holds the article text.
        setOffline(true);
        ArticleActivity offline = openArticleFrom(navigator, "a1");
        assertTrue(body(offline), body(offline).contains("<style") && body(offline).contains("display: none"));
        assertTrue(body(offline), body(offline).contains("dark matter"));
    }

    @Test
    public void lockedIssueGoesToLoginAndTurnstyleLoadsItsUrl() {
        ArticleListActivity locked = openNavigator(2);
        waitFor("article list", () -> app.getArticleIds() != null);
        // The navigator's own links refuse a locked issue; a saved or found article opens this way.
        locked.openArticle("b1", false, app.getArticleIds(), new int[] {2, 2});
        ArticleActivity article = (ArticleActivity) start(locked);
        // Instead of showing b1, the activity starts some activity other than itself to log in,
        // and loads no HTML.
        Intent login = shadowOf(article).getNextStartedActivity();
        assertNotNull("login route", login);
        assertFalse(login.getComponent().getClassName(), login.getComponent().getClassName().endsWith("ArticleActivity"));
        assertNull(shadowOf(article.webView).getLastLoadDataWithBaseURL());

        // Marking issue 1 non-replica makes an app-scheme article link open the turnstyle view,
        // which loads a server page instead of HTML.
        ReflectionHelpers.setField(document(1), "nonReplica", true);
        ArticleListActivity navigator = openNavigator(1);
        waitFor("article list", () -> app.getArticleIds() != null);
        shadowOf(navigator.webView).getWebViewClient().shouldOverrideUrlLoading(navigator.webView,
                "lorsaviasciencemagazine://issue1?articleid=a2");
        ArticleActivity turnstyle = (ArticleActivity) start(navigator);
        assertTrue(turnstyle.isTurnstyle());
        waitFor("paged article", () -> shadowOf(turnstyle.webView).getLastLoadedUrl() != null);
        String url = shadowOf(turnstyle.webView).getLastLoadedUrl();
        // The paged-article url names document 1 and article a2, then has platform and sessionId
        // parameters appended.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/web/PagedArticle.action?documentId=1&articleId=a2&"));
        assertTrue(url, url.contains("&platform=android") && url.contains("&sessionId="));
    }

    private static String counter(ArticleActivity article) {
        return ((TextView) article.findViewById(R.id.article_counter)).getText().toString();
    }

    private static void menuKey(ArticleActivity article) {
        article.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        article.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    }

    /**
     * Down, a midpoint move and up at y 300, 20 ms apart: from 100 to 400 that is x 100, 250, 400
     * over 40 ms.
     */
    private static void fling(ArticleActivity article, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        article.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        article.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        article.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }
}
