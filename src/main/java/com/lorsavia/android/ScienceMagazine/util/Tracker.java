/*
 * Turns reader actions (article and issue page views, video opens and plays, link and ad clicks,
 * ad views, shares, notification taps, app opens and storefront views) into Mixpanel events with
 * JSON properties. Every send goes through trackMixpanelEvent, which first lets addMixpanelCommon
 * add session, first-time-user, viewport, publication, offline and optionally current-issue
 * fields, and on first use registers the super properties. Article and issue page views are timed:
 * they wait in the static mixpanelEvents list until the next such view, a feed article view or
 * stopTimer calls finishRunningEvents, which adds duration and session count and sends them. All
 * state is static and shared by every caller. Many track methods only write a log line, and a
 * SharedPreferences counter backs the first and return visitor flags.
 */
package com.lorsavia.android.ScienceMagazine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and all of them share one queue of
 * timed events, one registration flag and one set of seen visitor keys.
 */
public class Tracker {
    private static final String TAG = "Tracker";

    public static final String ARTICLE_VIEW_EVENT = "Article View";
    public static final String ISSUE_DETAILS_VIEW_EVENT = "Issues Details View";
    public static final String ISSUES_VIEW_EVENT = "Issues View";
    public static final String FEED_VIEW_EVENT = "Feed View";
    public static final String ISSUE_REPLICA_VIEW_EVENT = "Issue Replica View";
    public static final String ISSUE_PAGE_VIEW_EVENT = "Issue Page View";
    public static final String PAGE_VIEW = "Page View";
    public static final String VIDEO_PLAY_EVENT = "Played Video";
    public static final String SEARCH_PERFORMED_EVENT = "Search performed";
    public static final String BOOKMARKED_ARTICLE_EVENT = "Bookmarked Article";
    public static final String SHARED_EVENT = "Share";
    public static final String CLICKED_AD_FOR_MODULE_EVENT = "Clicked Ad for Module";
    public static final String VIEWED_AD_EVENT = "Viewed Ad";
    public static final String OPENED_AD_EVENT = "Opened Ad";
    public static final String CLICKED_LINK_EVENT = "Clicked link";
    public static final String OPENED_MODULE_EVENT = "Opened module";
    public static final String SUBSCRIBE_PAGE_OPENED = "Subscribe Page Opened";

    /**
     * Checked by the public track methods that build properties before they do any work; nothing
     * in this class assigns it after its initial value.
     */
    private static boolean trackingEnabled = true;

    public static final String URL_KEY = "url";
    public static final String TITLE_KEY = "title";
    public static final String ISSUE_KEY = "issue";
    public static final String PAGE_KEY = "page";
    public static final String ARTICLE_KEY = "article";
    public static final String DOCUMENT_PAGE_KEY = "document_and_page";
    public static final String AD_KEY = "advertisementUrl";
    public static final String LINK_KEY = "link";

    private static Map<String, String> params;

    // regexp for determining domain of url
    private static Pattern urlPattern = Pattern.compile("^(\\w+\\:\\/\\/)?([^\\/\\?]*).*");

    // whether we successfully registered super properties
    private static boolean superPropertiesRegistered = false;

    // track which visitor keys we've seen before
    private static Set<String> seenKeys = new HashSet<String>();

    // keep track of current events
    public static List<MixpanelEvent> mixpanelEvents = new ArrayList<MixpanelEvent>();

    /**
     * Sent as the touch-device super property, so that property is always the boolean true rather
     * than a string.
     */
    public static final boolean MIXPANEL_TRUE = true;

    public static final String MIXPANEL_API_DOMAIN = "api.mixpanel.com";

    public static final String MIXPANEL_PAGE_VIEW = "page view";
    public static final String MIXPANEL_VIDEO_VIEW = "video view";
    public static final String MIXPANEL_ARTICLE_VIEW = "article view";
    public static final String MIXPANEL_POPUP_VIEW = "popup view";
    public static final String MIXPANEL_AMAZON = "amazon";
    public static final String MIXPANEL_GOOGLE_PLAY = "google play";
    public static final String MIXPANEL_EVENT_LINK_CLICKED = "link clicked";
    public static final String MIXPANEL_EVENT_ADVERTISEMENT_CLICKED = "advertisement clicked";
    public static final String MIXPANEL_EVENT_ADVERTISEMENT_VIEWED = "advertisement viewed";
    public static final String MIXPANEL_EVENT_CONTENT_VIEWED = "content viewed";
    public static final String MIXPANEL_EVENT_APP_OPENED = "app opened";
    public static final String MIXPANEL_EVENT_NOTIFICATION_ENGAGED = "notification engaged";
    public static final String MIXPANEL_EVENT_SHARED = "shared";
    public static final String MIXPANEL_EVENT_STOREFRONT_VIEWED = "storefront viewed";
    public static final String MIXPANEL_APP = "app";

    public static final String MIXPANEL_FIELD_READER_ID = "reader id";
    public static final String MIXPANEL_FIELD_STACK = "stack";
    public static final String MIXPANEL_FIELD_TOUCH_DEVICE = "touch device";
    public static final String MIXPANEL_FIELD_PLATFORM = "platform";

    public static final String MIXPANEL_FIELD_SESSION = "session";
    public static final String MIXPANEL_FIELD_DURATION = "$duration";
    public static final String MIXPANEL_FIELD_TYPE = "type";
    public static final String MIXPANEL_FIELD_NAME = "name";
    public static final String MIXPANEL_FIELD_POPUP_TYPE = "popup type";
    public static final String MIXPANEL_FIELD_POPUP_NAME = "popup name";
    public static final String MIXPANEL_FIELD_URL = "url";
    public static final String MIXPANEL_FIELD_DOMAIN = "domain";
    public static final String MIXPANEL_FIELD_LOCATION = "location";
    public static final String MIXPANEL_FIELD_FIRST_TIME_USER = "first time user";
    public static final String MIXPANEL_FIELD_APP_PLATFORM = "app platform";
    public static final String MIXPANEL_FIELD_ARTICLE_TITLE = "article title";
    public static final String MIXPANEL_FIELD_SHARE_TYPE = "share type";
    public static final String MIXPANEL_FIELD_NOTIFICATION_MESSAGE = "notification message";

    public static final String MIXPANEL_FIELD_ISSUE_NAME = "issue name";
    public static final String MIXPANEL_FIELD_ISSUE_DATE = "issue date";
    public static final String MIXPANEL_FIELD_ISSUE_SESSION = "issue session";
    public static final String MIXPANEL_FIELD_PUBLICATION_NAME = "publication name";
    public static final String MIXPANEL_FIELD_OFFLINE = "offline";

    public static final String MIXPANEL_FIELD_PAGE_FOLIO = "page folio";
    public static final String MIXPANEL_FIELD_ARTICLE_TITLE_ISSUE_NAME = "article title - issue name";
    public static final String MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME = "page folio - issue name";
    public static final String MIXPANEL_FIELD_VIEWPORT_WIDTH = "viewport width";
    public static final String MIXPANEL_FIELD_VIEWPORT_HEIGHT = "viewport height";
    public static final String MIXPANEL_FIELD_SESSION_COUNT = "sessionCount";

    // The 4 different ad types
    public enum AdType {
        INAPP_BANNER("In-App Banner"),
        ARTICLE_INTERSTITIAL("Article Interstitial"),
        SPONSORED("Sponsored Splash Screen"),
        POPUP("Popup");

        private String label;
        AdType (String label) {
            this.label = label;
        }

        public String value() {
            return label;
        }
    }

    // The possible locations where an ad can be displayed
    public enum AdLocation {
        LIBRARY("store"),
        FEEDS("feeds"),
        SEARCH("search"),
        BOOKMARKS("bookmarks"),
        ARTICLE("article"),
        LAUNCH("launch"),
        ISSUE("issue"),
        CONTENTS("table of contents");

        private String label;
        AdLocation (String label) {
            this.label = label;
        }

        public String value() {
            return label;
        }
    }

    /**
     * Identifies the Mixpanel user by the subscriber id and registers reader id, the env string
     * resource, touch device and platform as super properties, which the Mixpanel library then
     * attaches to later events.
     */
    public static void registerSuperProperties() {

        // register the super properties on mixpanel
        LorsaviaApplication application = (LorsaviaApplication)LorsaviaApplication.getAppContext();
        try {
            LorsaviaApplication.getMixpanel().identify(application.getSubscriberId());
            JSONObject props = new JSONObject();
            props.put(MIXPANEL_FIELD_READER_ID, application.getSubscriberId());
            props.put(MIXPANEL_FIELD_STACK, application.getString(R.string.env));
            props.put(MIXPANEL_FIELD_TOUCH_DEVICE, MIXPANEL_TRUE);
            props.put(MIXPANEL_FIELD_PLATFORM, MIXPANEL_APP);
            LorsaviaApplication.getMixpanel().registerSuperProperties(props);
            // Set only after every put and the registration succeed; on a JSONException it stays
            // false, so the next addMixpanelCommon call tries the whole registration again.
            superPropertiesRegistered = true;
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    //
    // mixpanel
    //

    public static class MixpanelEvent extends Timer {
        /**
         * Name passed to Mixpanel when the event is finally sent by finishRunningEvents.
         */
        String eventName;
        /**
         * Properties collected when timing starts; finishRunningEvents adds duration and session
         * count to this same object before sending it.
         */
        JSONObject properties;

        /**
         * The base-class constructor runs first; finishRunningEvents later calls finish() on the
         * event and then reads its elapsedSeconds as the duration.
         */
        MixpanelEvent(String name, JSONObject props) {
            super();
            eventName = name;
            properties = props;
        }
    }

    /**
     * Queues an event instead of sending it, so its duration can be measured until the next call
     * to finishRunningEvents.
     */
    public static void timeMixpanelEvent(String eventName, JSONObject props) {
        LogWrapper.d(TAG, "timeMixpanelEvent " + props);
        // A null property object is dropped silently and no event is queued; a non-null one gets
        // the common fields now, and trackMixpanelEvent adds them again when the event is sent.
        if (props != null) {
            addMixpanelCommon(props);
            mixpanelEvents.add(new MixpanelEvent(eventName, props));
        }
    }

    /**
     * Sends with the current-issue name and date included whenever a document is open.
     */
    public static void trackMixpanelEvent(String eventName, JSONObject props) {
        trackMixpanelEvent(eventName, props, true);
    }

    /**
     * Sends at once; props must be non-null and eventName non-null, since both are used before any
     * null check.
     */
    public static void trackMixpanelEvent(String eventName, JSONObject props, boolean includeIssue) {
        LogWrapper.d(TAG, "trackMixpanelEvent " + eventName);
        addMixpanelCommon(props, includeIssue);
        try {
            LorsaviaApplication application = (LorsaviaApplication)LorsaviaApplication.getAppContext();
            // Only link-click and ad-click events get a session count here; timed events get
            // theirs from finishRunningEvents before they reach this method.
            if (eventName.equals(MIXPANEL_EVENT_LINK_CLICKED) || eventName.equals(MIXPANEL_EVENT_ADVERTISEMENT_CLICKED)) {
                props.put(MIXPANEL_FIELD_SESSION_COUNT, "" + application.getIncrementedSessionCount());
            }
            // Content-viewed events, timed or sent at once by the video methods, also get the
            // issue-session flag.
            if (eventName.equals(MIXPANEL_EVENT_CONTENT_VIEWED)) {
                boolean sessionHasIssue = application.sessionContainsCurrentIssue(true);
                // the issue session flag is the negation of the session check
                props.put(MIXPANEL_FIELD_ISSUE_SESSION, !sessionHasIssue);

            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Runs even when a put above threw, so the event is still sent with whatever properties
        // were added before the failure.
        LorsaviaApplication.getMixpanel().track(eventName, props);
    }

    /**
     * Includes the current-issue fields whenever a document is open.
     */
    public static void addMixpanelCommon(JSONObject props) {
        addMixpanelCommon(props, true);
    }

    /**
     * Adds the common fields to props in place; props must be non-null, because the puts run
     * before any check and only JSONException is caught.
     */
    public static void addMixpanelCommon(JSONObject props, boolean sendIssue) {
        // Registration happens lazily on the first event, so callers never need to call
        // registerSuperProperties themselves.
        if (!superPropertiesRegistered) {
            registerSuperProperties();
        }
        LorsaviaApplication application = (LorsaviaApplication)LorsaviaApplication.getAppContext();
        DisplayMetrics metrics = application.getApplicationContext().getResources().getDisplayMetrics();
        try {
            props.put(MIXPANEL_FIELD_SESSION, application.getSession());
            props.put(MIXPANEL_FIELD_FIRST_TIME_USER, application.isFirstTimeUser());
            // Viewport size is the display size in pixels from the application's DisplayMetrics.
            props.put(MIXPANEL_FIELD_VIEWPORT_WIDTH, metrics.widthPixels);
            props.put(MIXPANEL_FIELD_VIEWPORT_HEIGHT, metrics.heightPixels);
            DocumentMetadata document = application.getCurrentDocument();
            // Issue fields are skipped when the caller opts out, as the app-opened and storefront
            // events do, or when no document is current.
            if (sendIssue && document != null) {
                // The short title gets an underscore prefix, so a short title of "Issue 4" is sent
                // as "_Issue 4".
                props.put(MIXPANEL_FIELD_ISSUE_NAME, "_" + document.getShortTitle());
                props.put(MIXPANEL_FIELD_ISSUE_DATE, document.getDigitalPublishDate());
            }
            props.put(MIXPANEL_FIELD_PUBLICATION_NAME, LorsaviaApplication.getPublicationName());
            // the tab activity may be missing
            if (application.getTabActivity() != null) {
                // The offline state is sent as a string, "true" or "false", not as a JSON boolean.
                props.put(MIXPANEL_FIELD_OFFLINE, "" + application.getTabActivity().isOffline());
            }

        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends the current timed views and sends them; nothing new is queued until the next article or
     * issue page view.
     */
    public static void stopTimer() {
        LogWrapper.d(TAG, "Stop timer ");
        // log to analytics all events
        finishRunningEvents();
    }

    /**
     * Debug output only: writes each queued event's properties with a running index starting at 0.
     */
    private static void logRunningEvents() {
        int i = 0;
        Iterator<MixpanelEvent> iterator = mixpanelEvents.iterator();
        while (iterator.hasNext()) {
            MixpanelEvent event = iterator.next();
            LogWrapper.d(TAG, i++ + " (running) EVENT " + event.properties);
        }
    }

    public static void restartEvents(Class<?> timerFilter) {
        LogWrapper.d(TAG, "restartEvents " + timerFilter);
        if (timerFilter == null) {
            return;
        }
    }

    /**
     * Sends every queued timed event, each with its duration and a session count, and then empties
     * the queue.
     */
    private static void finishRunningEvents() {
        LogWrapper.d(TAG, "finishRunningEvents");
        logRunningEvents();
        try {

            // Safe to iterate while sending, because trackMixpanelEvent only builds and sends the
            // event and never adds to mixpanelEvents.
            Iterator<MixpanelEvent> iterator = mixpanelEvents.iterator();
            while (iterator.hasNext()) {
                MixpanelEvent event = iterator.next();
                // finish() must run before elapsedSeconds is read on the next line, so the base
                // class can record the time at this point.
                event.finish();
                event.properties.put(MIXPANEL_FIELD_DURATION, event.elapsedSeconds);
                LogWrapper.i(TAG, "finish mixpanel event " + event.properties);
                LorsaviaApplication application = (LorsaviaApplication)LorsaviaApplication.getAppContext();
                // Each finished event takes a fresh value from getIncrementedSessionCount, so
                // three queued events make three calls to it.
                event.properties.put(MIXPANEL_FIELD_SESSION_COUNT, "" + application.getIncrementedSessionCount());
                // Sends with the two-argument overload, so the current-issue fields and, for
                // content-viewed events, the issue-session flag are added again at send time.
                trackMixpanelEvent(event.eventName, event.properties);
            }
            // The queue is replaced with a new list rather than cleared; if any step above throws,
            // this line is skipped and the list keeps every event, including the ones already
            // sent.
            mixpanelEvents = new ArrayList<MixpanelEvent>();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // public methods
    //

    public static void trackArticleView(DocumentMetadata documentMetaData, String articleTitle) {
        LogWrapper.d(TAG, "trackArticleView " + articleTitle);
        // Non-replica documents return before the queue is finished, so any running timed views
        // keep running.
        if (documentMetaData.isNonReplica()) {
            LogWrapper.w(TAG, "ignoring call to trackArticleView");
            return;
        }

        // Ends the previous view first, so at most the new article view is timed after this call
        // when the queue was sent without error.
        finishRunningEvents();

        // When tracking is off the previous views are still sent above, but no new view starts
        // timing.
        if (trackingEnabled) {
            try {
                JSONObject props;
                LogWrapper.i(TAG, " starting mixpanel article view");
                props = new JSONObject();
                props.put(MIXPANEL_FIELD_TYPE, MIXPANEL_ARTICLE_VIEW);
                props.put(MIXPANEL_FIELD_ARTICLE_TITLE, articleTitle);
                // Joins the article title and the document's short title, so "Mars" in "Issue 4"
                // becomes "Mars - Issue 4".
                props.put(MIXPANEL_FIELD_ARTICLE_TITLE_ISSUE_NAME, articleTitle + " - " + documentMetaData.getShortTitle());
                timeMixpanelEvent(MIXPANEL_EVENT_CONTENT_VIEWED, props);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Ends and sends any timed views but starts none for the feed article, so no feed reading time
     * is recorded.
     */
    public static void trackFeedArticleView(String feedTitle, String articleTitle) {
        LogWrapper.d(TAG, "trackFeedArticleView " + feedTitle + " " + articleTitle);

        finishRunningEvents();
    }

    public static void trackBookmarkedArticle(DocumentMetadata documentMetaData, String folio, String articleTitle) {
        LogWrapper.d(TAG, "trackBookmarkedArticle " + articleTitle + " " + folio);
    }

    public static void trackArticleAdvance(boolean forward) {
    }

    public static void trackClickedLink(DocumentMetadata documentMetaData, String url, String folio, String articleTitle, String description) {
        LogWrapper.d(TAG, "trackClickedLink " + url + " " + folio + " " + articleTitle + " " + description);
        if (trackingEnabled) {
            try {
                JSONObject props = new JSONObject();
                // The domain is the host part taken from url by extractDomain, and the folio and
                // article fields are each repeated in a combined form with the issue's short
                // title.
                props.put(MIXPANEL_FIELD_DOMAIN, extractDomain(url))
                        .put(MIXPANEL_FIELD_PAGE_FOLIO, folio)
                        .put(MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME, folio + " - " + documentMetaData.getShortTitle())
                        .put(MIXPANEL_FIELD_ARTICLE_TITLE, articleTitle)
                        .put(MIXPANEL_FIELD_ARTICLE_TITLE_ISSUE_NAME, articleTitle + " - " + documentMetaData.getShortTitle())
                        .put(MIXPANEL_FIELD_URL, url);
                // Sent at once, not timed, and as a link-click event it also gets an incremented
                // session count.
                trackMixpanelEvent(MIXPANEL_EVENT_LINK_CLICKED, props);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void trackLinksButton(boolean hasLinks) {
    }

    /**
     * Ends the previous timed views and starts one content-viewed event covering all pages passed
     * in data.
     */
    public static void trackIssuePageView(DocumentMetadata documentMetaData, List<PageMetadata> data) {
        LogWrapper.w(TAG, "trackIssuePageView");

        // The queue is logged here and again by finishRunningEvents, so each running event appears
        // twice in the debug log.
        logRunningEvents();
        finishRunningEvents();

        if (trackingEnabled) {
            try {
                JSONObject props;
                LogWrapper.i(TAG, " starting mixpanel page view");
                props = new JSONObject();
                props.put(MIXPANEL_FIELD_TYPE, MIXPANEL_PAGE_VIEW);
                JSONArray folios = new JSONArray();
                int i = 0;
                StringBuilder allFolios = new StringBuilder();
                // data must be non-null; each folio is added to a JSON array and to a comma-joined
                // string.
                for (PageMetadata page : data) {
                    folios.put(page.getFolio());
                    // The comma goes before every folio except the first, so folios "12" and "13"
                    // give the array ["12","13"] and the string "12,13".
                    if (i++ > 0) {
                        allFolios.append(",");
                    }
                    allFolios.append(page.getFolio());
                }
                props.put(MIXPANEL_FIELD_PAGE_FOLIO, folios);
                // With an empty list the array is empty and the combined field is just " - "
                // followed by the short title.
                props.put(MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME, allFolios.toString() + " - " + documentMetaData.getShortTitle());
                // Timed, not sent, so the duration covers the time until the next article view,
                // page view, feed article view or stopTimer.
                timeMixpanelEvent(MIXPANEL_EVENT_CONTENT_VIEWED, props);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void trackTextPageButton(boolean basicTextView) {
    }

    public static void trackNoAccessToIssue() {
    }

    public static void trackTextSize(boolean largerTextSize) {
    }

    public static void trackIssueReplicaView(String issueTitle) {
    }

    public static void trackIssueDetailsView(DocumentMetadata documentMetaData, String issueTitle) {
        LogWrapper.d(TAG, "trackIssueDetailsView " + issueTitle);
    }

    public static void trackIssuesView() {
        LogWrapper.d(TAG, "trackIssuesView");
    }

    public static void trackSearchPerformed(String searchString, int numberOfHits) {
        LogWrapper.d(TAG, "trackSearchPerformed " + searchString);
    }

    public static void trackSearchResults(String searchString, int numberOfHits) {
        LogWrapper.d(TAG, "trackSearchResults " + searchString);
    }

    public static void trackOpenedModule(DocumentMetadata documentMetaData, String name, String title, String folio, String id) {
        LogWrapper.d(TAG, "trackOpenedModule " + name);
        // TODO: make a mixpanel event
    }

    public static void trackSignInAttempt(boolean autoSignIn) {
    }

    public static void trackSubscribePageOpened() {
        LogWrapper.d(TAG, "trackSubscribePageOpened");
    }

    /**
     * Of the four arguments, only contextName and contextId are sent, as the name and location;
     * adName and format appear only in the log line.
     */
    public static void trackViewedAd(String adName, String contextId, String contextName, String format) {
        LogWrapper.e(TAG, "trackViewedAd " + adName + " " + contextId + " " + contextName);
        if (trackingEnabled) {
            try {
                JSONObject props = new JSONObject();
                props.put(MIXPANEL_FIELD_NAME, contextName);
                props.put(MIXPANEL_FIELD_LOCATION, contextId);
                trackMixpanelEvent(MIXPANEL_EVENT_ADVERTISEMENT_VIEWED, props);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void trackFeedView() {
        LogWrapper.e(TAG, "trackFeedView");
    }

    /**
     * Converts the enums to their labels, so the ad type label arrives as adName, the location
     * label as contextId, and the trailing adName as format.
     */
    public static void trackClickedAd(AdType adType, AdLocation contextId, String contextName, String adName) {
        trackClickedAd(adType.value(), contextId.value(), contextName, adName);
    }

    /**
     * The format argument is what fills the url property, and the event gets a session count in
     * trackMixpanelEvent because it is an ad click.
     */
    public static void trackClickedAd(String adName, String contextId, String contextName, String format) {
        LogWrapper.e(TAG, "trackClickedAd " + adName + " | " + contextId + " | " + contextName + " | " + format);
        if (trackingEnabled) {
            try {
                JSONObject props = new JSONObject();
                props.put(MIXPANEL_FIELD_NAME, contextName)
                        .put(MIXPANEL_FIELD_LOCATION, contextId)
                        .put(MIXPANEL_FIELD_URL, format);
                    trackMixpanelEvent(MIXPANEL_EVENT_ADVERTISEMENT_CLICKED, props);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sent at once as a content-viewed event of popup-view type, so it also gets the issue-session
     * flag but no duration.
     */
    public static void trackVideoOpen(DocumentMetadata documentMetaData, String pageFolio, String articleName, String popupName, String url, String videoType) {
        LogWrapper.d(TAG, "trackVideoOpen ");
        if (trackingEnabled) {
            try {
                JSONObject props = new JSONObject();
                props.put(MIXPANEL_FIELD_TYPE, MIXPANEL_POPUP_VIEW);
                props.put(MIXPANEL_FIELD_PAGE_FOLIO, pageFolio);
                props.put(MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME, pageFolio + " - " + documentMetaData.getShortTitle());
                props.put(MIXPANEL_FIELD_POPUP_NAME, popupName);
                props.put(MIXPANEL_FIELD_POPUP_TYPE, videoType);
                trackMixpanelEvent(MIXPANEL_EVENT_CONTENT_VIEWED, props);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same properties as trackVideoOpen, except that the type is video view.
     */
    public static void trackVideoPlay(DocumentMetadata documentMetaData, String pageFolio, String articleName, String popupName, String url, String videoType) {
        LogWrapper.d(TAG, "trackVideoPlay ");
        if (trackingEnabled) {
            try {
                JSONObject props = new JSONObject();
                props.put(MIXPANEL_FIELD_TYPE, MIXPANEL_VIDEO_VIEW);
                props.put(MIXPANEL_FIELD_PAGE_FOLIO, pageFolio);
                props.put(MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME, pageFolio + " - " + documentMetaData.getShortTitle());
                props.put(MIXPANEL_FIELD_POPUP_NAME, popupName);
                props.put(MIXPANEL_FIELD_POPUP_TYPE, videoType);
                trackMixpanelEvent(MIXPANEL_EVENT_CONTENT_VIEWED, props);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Track the action when a user shares a link to an article.
     */
    public static void trackSharedUrl(DocumentMetadata documentMetaData, String articleTitle, String articleAuthor, String platform, String sharedUrl) {
        LogWrapper.d(TAG, "trackSharedUrl " + articleTitle + " " + articleAuthor + " " + platform);
        if (trackingEnabled) {
            try {
                JSONObject props = new JSONObject();
                props.put(MIXPANEL_FIELD_SHARE_TYPE, platform)
                        .put(MIXPANEL_FIELD_PAGE_FOLIO, articleTitle)
                        .put(MIXPANEL_FIELD_PAGE_FOLIO_ISSUE_NAME, articleTitle + " - " + documentMetaData.getShortTitle())
                        .put(MIXPANEL_FIELD_ARTICLE_TITLE, articleAuthor)
                        .put(MIXPANEL_FIELD_ARTICLE_TITLE_ISSUE_NAME, articleAuthor + " - " + documentMetaData.getShortTitle());
                trackMixpanelEvent(MIXPANEL_EVENT_SHARED, props);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void trackPushNotificationEngaged(String message) {
        // A null or empty message sends nothing.
        if (message == null || message.equals("")) return;
        if (trackingEnabled) {
            try {
                JSONObject props = new JSONObject();
                props.put(MIXPANEL_FIELD_NOTIFICATION_MESSAGE, message);
                trackMixpanelEvent(MIXPANEL_EVENT_NOTIFICATION_ENGAGED, props);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // track opening the whole app (not just a particular issue)
    public static void trackAppOpened() {
        LogWrapper.d(TAG, "trackAppOpened ");
        // The platform is chosen by the application's Amazon check; any other build reports google
        // play.
        String platform = LorsaviaApplication.isAmazonApp() ? MIXPANEL_AMAZON : MIXPANEL_GOOGLE_PLAY;
        if (trackingEnabled) {
            try {
                JSONObject props = new JSONObject();
                props.put(MIXPANEL_FIELD_APP_PLATFORM, platform);
                // Passing false leaves out the current-issue name and date, since this event is
                // about the whole app.
                trackMixpanelEvent(MIXPANEL_EVENT_APP_OPENED, props, false);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The only screen method that sends an event; the others below only log.
     */
    public static void trackLibraryScreen() {
        trackStorefrontView();
    }

    public static void trackBookmarksScreen() {
        logScreenView("Bookmarks");
    }

    public static void trackSearchScreen() {
        logScreenView("Search");
    }

    public static void trackFeedNavigatorScreen() {
        logScreenView("Feed Navigator");
    }

    public static void trackFeedArticleScreen() {
        logScreenView("Feed Article");
    }

    public static void trackReplicaScreen() {
        logScreenView("Replica");
    }

    public static void trackNavigatorScreen() {
        logScreenView("Navigator");
    }

    public static void trackShareScreen() {
        logScreenView("Share");
    }

    public static void trackSignInScreen() {
        logScreenView("Sign In");
    }

    public static void trackArticleViewScreen() {
        logScreenView(ARTICLE_VIEW_EVENT);
    }

    public static void trackLinksScreen() {
        logScreenView("Links");
    }

    public static void trackInAppPurchaseScreen() {
        logScreenView("In-App Purchase View");
    }

    public static void trackBuyPreviewScreen() {
        logScreenView("Buy/Preview");
    }

    //
    // private methods
    //
    private static String buildPageLabel(String folio, String articleTitle, String modTitle) {
        // The first non-null argument wins, in the order article, module, page, so a folio "5"
        // with a null title and null module gives "Page 5"; all null gives an empty string.
        if (articleTitle != null) return "Article " + articleTitle;
        if (modTitle != null) return "Module " + modTitle;
        if (folio != null) return "Page " + folio;
        return "";
    }

    private static String extractDomain(String url) {
        if (url == null) return null;
        return urlPattern.matcher(url).replaceAll("$2");
    }

    // increments and stores the visit count for the given key
    private static int incrementVisitCount(String key) {
        // The key is prefixed, so the key "Home" is stored as "visitHome".
        key = "visit" + key;
        SharedPreferences prefs = LorsaviaApplication.getAppContext().getSharedPreferences("TtyPrefs", Context.MODE_PRIVATE);
        // A key never stored reads as 0, so the first call returns 1.
        int count = prefs.getInt(key, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, count);
        // commit writes synchronously, so the new count is stored before the method returns.
        editor.commit();
        return count;
    }

    /**
     * Adds at most one visitor flag to dataMap, and only on the first call for a key while the
     * process runs, since seenKeys lives in memory.
     */
    private static void addVisitorParams(String uniqueVisitorTerm, Map<String, String> dataMap) {
        // A key already in seenKeys skips both the stored increment and the flags, so repeated
        // screens in one run count as one visit.
        if (!seenKeys.contains(uniqueVisitorTerm)) {
            seenKeys.add(uniqueVisitorTerm);
            int visitCount = incrementVisitCount(uniqueVisitorTerm);
            // A stored count of 1 adds the first-visit flag, 2 adds the return flag, and 3 or more
            // adds nothing.
            if (visitCount == 1) {
                dataMap.put("WT.z_visitor", "1");
            }
            else if (visitCount == 2) {
                dataMap.put("WT.z_return", "1");
            }
        }
    }

    /**
     * Only writes a debug line; no event is sent for these screens.
     */
    private static void logScreenView(final String screenPath) {
        LogWrapper.d(TAG, "trackScreenView " + screenPath);
    }

    private static void trackStorefrontView() {
        if (trackingEnabled) {
            try {
                JSONObject props = new JSONObject();
                // Starts from an empty object, so the event carries only the common fields,
                // without current-issue name and date.
                trackMixpanelEvent(MIXPANEL_EVENT_STOREFRONT_VIEWED, props, false);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void trackViewedAd(AdType adType, AdLocation contextId, String contextName, String adName) {
        // Reads the label fields directly, which give the same strings as value(); the ad type
        // label is passed as adName and adName as format, which trackViewedAd only logs.
        trackViewedAd(adType.label, contextId.label, contextName, adName);
    }
}
