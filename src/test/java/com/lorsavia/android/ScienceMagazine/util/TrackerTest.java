/*
 * Checks that analytics events raised by the app reach Mixpanel with the expected properties.
 * posted reads the requests the PublisherServer recorded, unpacks each body into a JSON array of
 * events and returns the properties of the first event with the given name. waitForEvents keeps
 * flushing the Mixpanel client and polling posted until every named event has arrived. Each test
 * therefore performs an action, waits for its events and then checks their properties.
 */
package com.lorsavia.android.ScienceMagazine.util;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.adapters.LinksAdapter;
import com.lorsavia.android.ScienceMagazine.activities.ArticleActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;
import com.lorsavia.android.ScienceMagazine.activities.ReaderTestCase;
import com.lorsavia.stub.publisher.PublisherServer;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

public class TrackerTest extends ReaderTestCase {

    /** The event of that name among those the Mixpanel library posted to the stand-in, or null. */
    private static JSONObject posted(String event) throws Exception {
        for (Map<String, String> request : PublisherServer.getMixpanelRequests()) {
            // The body is URL-decoded before the "data=" prefix is cut, so percent-escaped Base64
            // characters such as +, / and = are restored before decoding.
            String data = URLDecoder.decode(request.get("body"), StandardCharsets.UTF_8.name()).substring("data=".length());
            // The decoded payload is a JSON array of event objects, each holding "event" and
            // "properties".
            JSONArray events = new JSONArray(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
            for (int i = 0; i < events.length(); i++) {
                if (event.equals(events.getJSONObject(i).optString("event"))) {
                    // Requests are scanned in recorded order, so a later event with the same name
                    // is never returned.
                    return events.getJSONObject(i).getJSONObject("properties");
                }
            }
        }
        // Null means the event has not arrived yet, which keeps waitForEvents polling.
        return null;
    }

    @Test
    public void libraryAndAdEventsReachMixpanelWithSuperPropertiesAndSubscriber() throws Exception {
        // The subscriber id is set before the activity is built, so its events carry it as both
        // distinct_id and reader id.
        app.setSubscriberId("subowner");
        // setup runs the tab activity through its lifecycle, which raises the storefront and
        // advertisement events.
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        waitForEvents("storefront viewed", "advertisement viewed");
        JSONObject storefront = posted("storefront viewed");
        assertEquals("subowner", storefront.getString("distinct_id"));
        assertEquals("subowner", storefront.getString("reader id"));
        assertEquals("app", storefront.getString("platform"));
        assertEquals("Science Magazine", storefront.getString("publication name"));
        // Default qualifiers give the phone ad, whose tracking id is the event's name.
        assertEquals("ad-phone", posted("advertisement viewed").getString("name"));
    }

    @Test
    public void linkTappedInAnArticleNamesTheIssue() throws Exception {
        ArticleActivity article = openArticleFrom(openNavigator(1), "a2");
        WebView view = article.findViewById(R.id.article_view);
        String link = "http://127.0.0.1:18080/web/About.action";
        // The anchor hit-test result is set before the client call, so any code that reads it sees
        // a tap on this link.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
        waitForEvents("link clicked");
        // The expected value is the article title, " - ", then the current document's short title.
        assertEquals("A comet comes close - " + app.getCurrentDocument().getShortTitle(),
                posted("link clicked").getString("article title - issue name"));
    }

    @Test
    public void linkTappedInTheLinksListNamesTheIssue() throws Exception {
        LorsaviaActivity library = library();
        app.setCurrentDocument(document(1));
        // The page list holds one page with folio "2" and one link, so row 0 of LinksAdapter is
        // that link.
        app.setPageList(new ArrayList<>(Arrays.asList(new ObjectMapper().readValue("{\"pageNumber\":2,\"folio\":\"2\","
                + "\"links\":[{\"linkId\":102,\"link\":\"http://127.0.0.1:18080/web/About.action\",\"alt\":\"About\"}]}",
                PageMetadata.class))));
        new LinksAdapter(library).getView(0, null, null).performClick();
        waitForEvents("link clicked");
        // The folio "2" replaces the article title, giving "2 - <short title>".
        assertEquals("2 - " + app.getCurrentDocument().getShortTitle(), posted("link clicked").getString("page folio - issue name"));
    }

    private static void waitForEvents(String... events) {
        waitFor("events posted", () -> {
            // Flushing on each poll sends queued events right away, because the client otherwise
            // holds them in a batch.
            LorsaviaApplication.getMixpanel().flush();
            try {
                for (String event : events) {
                    if (posted(event) == null) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                // posted throws checked exceptions that the lambda cannot declare, so they are
                // rethrown as an AssertionError that fails the test.
                throw new AssertionError(e);
            }
        });
    }
}
