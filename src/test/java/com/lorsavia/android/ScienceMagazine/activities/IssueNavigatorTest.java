package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.util.Arrays;

public class IssueNavigatorTest extends ReaderTestCase {

    @Test
    public void navigatorGetsTheArticleListAndLoadsItsPage() {
        ArticleListActivity navigator = openNavigator(1);
        waitFor("article ids", () -> app.getArticleIds() != null);
        assertEquals(Arrays.asList("a1", "a2", "a3"), Arrays.asList(app.getArticleIds()));
        String url = shadowOf(navigator.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/web/Navigator.action?documentId=1&"));
        assertTrue(url, url.contains("&app=true") && url.contains("&replica=true") && url.contains("&sessionId="));
        assertFalse(url, url.contains("preview=true"));
    }
}
