/*
 * Robolectric tests of how the app handles web links: BrowserActivity's toolbar and its mailto and
 * app-link entry points, and the web view clients of the navigator and article pages. Each test
 * fires a url through shouldOverrideUrlLoading or a button. It then checks the loaded url, the
 * started intent, the iframe page or the script sent back to the page.
 */
package com.lorsavia.android.ScienceMagazine.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.util.BrowserWebViewClient;
import com.lorsavia.webreader.view.data.response.MediaData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

public class BrowserTest extends ReaderTestCase {

    /**
     * An About page of the local publisher server that AppTestCase starts on port 18080.
     */
    private static final String ABOUT = "http://127.0.0.1:18080/web/About.action?from=issue1";

    @Test
    public void browserOpensTheUrlWithItsToolbar() {
        LorsaviaActivity library = library();
        library.openBrowser(ABOUT);
        BrowserActivity browser = (BrowserActivity) start(library);
        WebView view = browser.findViewById(R.id.browser_view);
        ShadowWebView web = shadowOf(view);
        assertEquals(ABOUT, web.getLastLoadedUrl());

        String next = "http://127.0.0.1:18080/web/About.action?from=link";
        // The hit test marks the url as a tapped anchor, so the client keeps the load in this view
        // (returns true), loads it itself and records it as the app's browser url.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, next));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, next));
        assertEquals(next, web.getLastLoadedUrl());
        assertEquals(next, app.getBrowserUrl());

        // Robolectric's web view keeps history only for the pages it is told were shown.
        web.pushEntryToHistory(ABOUT);
        web.pushEntryToHistory(next);
        // Each toolbar button calls the web view once: back and forward count one invocation each,
        // and reload leaves the last url unchanged.
        browser.findViewById(R.id.back_button).performClick();
        assertEquals(1, web.getGoBackInvocations());
        browser.findViewById(R.id.forward_button).performClick();
        assertEquals(1, web.getGoForwardInvocations());
        browser.findViewById(R.id.reload_button).performClick();
        assertEquals(next, web.getLastLoadedUrl());

        // onPageStarted tells the activity the current url, which the outside-browser button hands
        // to an ACTION_VIEW intent.
        web.getWebViewClient().onPageStarted(view, next, null);
        browser.findViewById(R.id.browser_button).performClick();
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(next, outside.getDataString());

        browser.findViewById(R.id.close_button).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void mailtoAndAppBrowserLinks() {
        LorsaviaActivity library = library();
        library.openBrowser("mailto:editor@example.com");
        Intent intent = shadowOf(library).getNextStartedActivity();
        // Robolectric records the started intent without launching it, so the activity is built
        // from it here.
        BrowserActivity mail = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        Intent email = shadowOf(mail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:editor@example.com", email.getDataString());
        assertTrue(mail.isFinishing());
        assertNull(shadowOf((WebView) mail.findViewById(R.id.browser_view)).getLastLoadedUrl());

        // buildAnchor yields an anchor whose href lies between its first and last double quotes; a
        // browsable VIEW of that href must resolve to BrowserActivity and load ABOUT.
        String anchor = BrowserActivity.buildAnchor(ABOUT, "About");
        String href = anchor.substring(anchor.indexOf('"') + 1, anchor.lastIndexOf('"'));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(href)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(BrowserActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, view).setup().get();
        assertEquals(ABOUT, shadowOf((WebView) browser.findViewById(R.id.browser_view)).getLastLoadedUrl());
    }

    @Test
    public void pageGetsTheObjectsItAsksFor() throws Exception {
        ArticleListActivity navigator = openNavigator(1);
        WebView view = navigator.webView;
        BrowserWebViewClient client = (BrowserWebViewClient) shadowOf(view).getWebViewClient();
        // The issue details are fetched and awaited first, so the WSDocument answer has them to
        // send.
        navigator.requestDocumentDetails(app.getCurrentDocument());
        waitFor("issue details", () -> app.getDocumentDetails(app.getCurrentDocument()) != null);
        client.shouldOverrideUrlLoading(view, "texteritymodule://requestobject/WSDocument?documentUrl="
                + app.getCurrentDocument().getUrl());
        assertEquals(1, sentObject(view, "WSDocument").path("documentId").asInt());

        // Quotes and backslashes in a value must survive the trip into a JavaScript string literal
        // and come back unchanged.
        client.sendObject("WSDocument", Collections.singletonMap("title", "The \"dark\" side \\ more"), view);
        assertEquals("The \"dark\" side \\ more", sentObject(view, "WSDocument").path("title").asText());
    }

    /** The JSON the page gets: the script's string literal read as JavaScript reads it. */
    private static JsonNode sentObject(WebView view, String objectId) throws Exception {
        // The object reaches the page as a script passed to loadUrl, so the last loaded url holds
        // it.
        String js = shadowOf(view).getLastLoadedUrl();
        String start = "'success', '" + objectId + "' , '";
        assertTrue(js, js.contains(start));
        String literal = js.substring(js.indexOf(start) + start.length(), js.lastIndexOf("' ]"));
        // Undoes JavaScript's escapes: each backslash followed by a character becomes that
        // character, so an escaped quote becomes a quote.
        return new ObjectMapper().readTree(literal.replaceAll("\\\\(.)", "$1"));
    }

    @Test
    public void moduleLinkAfterAPathAndAdClickKeepTheirTarget() {
        ArticleListActivity navigator = openNavigator(1);
        WebView view = navigator.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Clears earlier intents so that the next one read is the module link's.
        shadowOf(navigator).clearNextStartedActivities();
        client.shouldOverrideUrlLoading(view, "http://127.0.0.1:18080/web/Store.action/texteritymodule://browser/"
                + "http://127.0.0.1:18080/web/About.action?From=Store");
        assertEquals("http://127.0.0.1:18080/web/About.action?From=Store",
                shadowOf(navigator).getNextStartedActivity().getDataString());

        // For an ad-tracking link the click parameter is the target, and it becomes the in-app
        // browser url.
        client.shouldOverrideUrlLoading(view, "texteritytracking://ad?tracking=details_banner_click&trackingid=ad-1"
                + "&click=http://127.0.0.1:18080/web/About.action");
        assertEquals("http://127.0.0.1:18080/web/About.action", app.getBrowserUrl());
    }

    @Test
    public void iframePlayerPlaysTheArticlesPopup() {
        ArticleActivity article = openArticleFrom(openNavigator(1), "a2");
        MediaData media = article.getArticle().getMedia().get(0);
        WebView view = article.webView;
        // The first media item of a2 is tapped as an anchor, so the client intercepts it and
        // starts IFrameActivity.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, media.getUrl()));
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, media.getUrl()));
        IFrameActivity player = (IFrameActivity) start(article);
        String html = shadowOf((WebView) player.findViewById(R.id.iframe_webview)).getLastLoadDataWithBaseURL().data;
        // The player's HTML wraps the url in an iframe src, with each & written as &amp; for the
        // attribute.
        assertTrue(html, html.contains("<iframe") && html.contains("src=\"" + media.getUrl().replace("&", "&amp;") + "\""));
    }
}
