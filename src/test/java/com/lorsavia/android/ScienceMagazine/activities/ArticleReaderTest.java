package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.R;

import org.junit.Test;

public class ArticleReaderTest extends ReaderTestCase {

    @Test
    public void articleShowsAndPagesByArrowsAndFling() {
        ArticleActivity article = openArticleFrom(openNavigator(1), "a1");
        assertTrue(body(article), body(article).contains("dark matter"));
        assertEquals("1 of 3", counter(article));

        article.findViewById(R.id.article_right_arrow).performClick();
        waitFor("article a2", () -> body(article).contains("comet"));
        assertEquals("2 of 3", counter(article));

        fling(article, 100, 400);
        waitFor("article a1 again", () -> body(article).contains("dark matter"));
        assertEquals("1 of 3", counter(article));
        assertFalse(article.findViewById(R.id.article_left_arrow).isEnabled());
        assertEquals(1, article.getDb().open().getVistedLinks("cms-a1").getCount());
    }

    @Test
    public void menuKeyOpensTheTextMenu() {
        ArticleActivity article = openArticleFrom(openNavigator(1), "a2");
        menuKey(article);
        assertTrue(article.findViewById(R.id.article_text_menu).isShown());

        String size = app.getTextSize();
        article.findViewById(R.id.menu_larger_button).performClick();
        assertNotEquals(size, app.getTextSize());
        assertEquals(WebSettings.TextSize.valueOf(app.getTextSize()), article.webView.getSettings().getTextSize());
        article.findViewById(R.id.menu_smaller_button).performClick();
        assertEquals(size, app.getTextSize());

        article.findViewById(R.id.menu_share_button).performClick();
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("articleId=a2"));

        article.findViewById(R.id.menu_page_button).performClick();
        assertEquals(ReplicaActivity.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, app.getCurrentPage());
    }

    private static String counter(ArticleActivity article) {
        return ((TextView) article.findViewById(R.id.article_counter)).getText().toString();
    }

    private static void menuKey(ArticleActivity article) {
        article.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        article.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    }

    private static void fling(ArticleActivity article, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        article.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        article.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        article.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
    }
}
