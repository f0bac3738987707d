/*
 * Tests push messages from Firebase and ADM. A Firebase token reaches the server once a subscriber
 * is known. An ADM registration goes through its receiver and handler service, and is either sent
 * or kept. A pushed message shows a notification whose tap opens the page it names, and custom
 * push URLs lead to different screens. admBroadcast feeds a broadcast to the receiver and runs the
 * service it starts. notification reads the notification stored under the app's id. tapTarget
 * posts a message and returns the intent its notification would open.
 */
package com.lorsavia.android.ScienceMagazine.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.activities.ArticleActivity;
import com.lorsavia.android.ScienceMagazine.activities.BrowserActivity;
import com.lorsavia.android.ScienceMagazine.activities.LibraryActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;
import com.lorsavia.android.ScienceMagazine.activities.ReplicaActivity;
import com.lorsavia.android.ScienceMagazine.activities.SplashActivity;
import com.lorsavia.android.ScienceMagazine.notification.adm.ADMIntentService;
import com.lorsavia.android.ScienceMagazine.notification.adm.AdmHelper;
import com.lorsavia.stub.publisher.PublisherServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PushTest extends AppTestCase {

    private LorsaviaTabActivity startTabs() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        waitFor("collection", () -> app.getCollection() != null);
        return tabs;
    }

    /** What ADM does on a Fire device: its broadcast reaches the receiver, which starts the handler service. */
    private ADMIntentService admBroadcast(Intent broadcast) {
        // Clearing first makes the next started service the one this broadcast's receiver starts.
        shadowOf(app).clearStartedServices();
        new ADMIntentService.ADMReceiver().onReceive(app, broadcast);
        Intent forwarded = shadowOf(app).getNextStartedService();
        // The service runs with start id 1, which is the id the registration test waits to see in
        // stopSelf.
        return Robolectric.buildService(ADMIntentService.class, forwarded).create().startCommand(0, 1).get();
    }

    private Notification notification() {
        // Notifications are looked up under LorsaviaApplication.NOTIFICATION_ID, so this returns
        // the one currently stored under that id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(LorsaviaApplication.NOTIFICATION_ID);
    }

    private boolean tokenSent(String token) {
        // A token counts only if it was sent along with the subscriber "subowner".
        return PublisherServer.getPushTokens().stream()
                .anyMatch(t -> token.equals(t.get("token")) && "subowner".equals(t.get("subscriberId")));
    }

    @Test
    public void firebaseTokenIsSentOnceASubscriberIsKnown() {
        // The subscriber is set before the tabs start, so the library's start can send the token.
        app.setSubscriberId("subowner");
        startTabs();
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor("firebase token", () -> tokenSent(token));
        assertEquals(token, app.getPushToken());
        // After the app settles, exactly one token record shows the token was not sent twice.
        settle();
        assertEquals("the library's start sends it once", 1, PublisherServer.getPushTokens().size());
    }

    @Test
    public void admRegistrationSendsItsIdToTheServer() {
        app.setSubscriberId("subowner");
        LorsaviaTabActivity tabs = startTabs();
        LibraryActivity library = (LibraryActivity) tabs.getCurrentActivity();
        // The helper is set up with the library only after the library's service is bound.
        waitFor("library bound", () -> library.getLorsaviaService() != null);
        AdmHelper.getInstance().setup(library);
        // A registration broadcast carrying the ADM registration id is sent through the receiver.
        admBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION")
                .putExtra("registration_id", "adm-registration-1"));
        waitFor("adm token", () -> tokenSent("adm-registration-1"));
    }

    @Test
    public void admRegistrationBeforeAnyScreenSetUpAdmIsKept() throws Exception {
        // Setting the static instance to null by reflection means no AdmHelper exists yet and no
        // screen has started.
        Field instance = AdmHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ADMIntentService handler = admBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION")
                .putExtra("registration_id", "adm-registration-2"));
        // The handler stopping itself with start id 1 marks that the registration was handled.
        waitFor("the registration handled", () -> shadowOf(handler).getStopSelfId() == 1);
        assertEquals("adm-registration-2", AdmHelper.getInstance().getRegistrationId());
    }

    @Test
    public void admMessageShowsANotificationThatOpensThePageItNames() throws Exception {
        startTabs();
        // "default" becomes the notification's message, and the custom URL names issue 1, page 2.
        admBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE")
                .putExtra("default", "Page 2 of January")
                .putExtra("custom_push_url", app.getLorsaviaAppScheme() + "issue1?pg=2"));
        waitFor("notification", () -> notification() != null);
        assertEquals("Science Magazine", notification().extras.getString(Notification.EXTRA_TITLE));
        // from Android 12 on a pending intent must say whether it is mutable
        assertTrue(notification().contentIntent.isImmutable());

        // Sending the content intent starts the replica reader with the message as an extra. It
        // also sets the current document and page from the URL.
        notification().contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReplicaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Page 2 of January", started.getStringExtra(LorsaviaApplication.NOTIFICATION_MESSAGE));
        assertEquals(1, app.getCurrentDocument().getDocumentId());
        assertEquals(2, app.getCurrentPage());
    }

    private Intent tapTarget(String customUrl) {
        // singletonMap cannot be changed, so it is copied into a HashMap before the URL is added.
        Map<String, String> message = new HashMap<>(Collections.singletonMap("default", "news"));
        message.put("custom_push_url", customUrl);
        app.sendNotification(message);
        // The saved intent is read without sending it, so nothing starts and each call only shows
        // where a tap would go.
        return shadowOf(notification().contentIntent).getSavedIntent();
    }

    @Test
    public void customPushUrlsRouteToLibraryBrowserArticleFolioOrLauncher() {
        startTabs();
        String scheme = app.getLorsaviaAppScheme();

        assertEquals(LibraryActivity.class.getName(), tapTarget(scheme + "library").getComponent().getClassName());

        // Whatever follows "external/" is opened in BrowserActivity and stored as the app's
        // browser URL.
        String web = "http://127.0.0.1:18080/web/About.action?from=Push";
        assertEquals(BrowserActivity.class.getName(), tapTarget(scheme + "external/" + web).getComponent().getClassName());
        assertEquals(web, app.getBrowserUrl());

        // An articleid opens ArticleActivity with that id as an extra; a folio opens the reader
        // and stores the folio as a string.
        Intent article = tapTarget(scheme + "issue1?articleid=a2");
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("a2", article.getStringExtra(ArticleActivity.ARTICLE_ID));

        assertEquals(ReplicaActivity.class.getName(), tapTarget(scheme + "issue1?folio=3").getComponent().getClassName());
        assertEquals("3", app.getCurrentFolio());

        // issue 2 is paid and nobody is signed in; an unknown issue resolves to nothing
        for (String closed : new String[] {scheme + "issue2?pg=1", scheme + "issue9"}) {
            // Both URLs fall back to an intent for SplashActivity in the launcher category.
            Intent launcher = tapTarget(closed);
            assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
            assertTrue(launcher.hasCategory(Intent.CATEGORY_LAUNCHER));
        }
    }
}
