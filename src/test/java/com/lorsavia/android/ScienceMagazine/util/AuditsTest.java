/*
 * Tests issue view audits for issue 1. An online view sends one audit with offline "false" and
 * leaves the "audits" preferences empty. An offline view keeps one entry there and sends nothing.
 * When the tab screen starts again online, the kept entry is uploaded with offline "true" and then
 * cleared. setOnline switches the active network between connected and disconnected Wi-Fi, and
 * audits counts the server's issue 1 audits by offline flag.
 */
package com.lorsavia.android.ScienceMagazine.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;
import com.lorsavia.android.ScienceMagazine.activities.ReplicaActivity;
import com.lorsavia.stub.publisher.PublisherServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;


public class AuditsTest extends AppTestCase {

    /**
     * Only the active network info changes; the network type is Wi-Fi in both cases.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Audits of issue 1 the server got with the given offline flag. */
    private static long audits(String offline) {
        // The flag is compared as text, so callers pass "true" or "false".
        return PublisherServer.getAudits().stream()
                .filter(a -> "1".equals(a.get("documentId")) && offline.equals(a.get("offline"))).count();
    }

    @Test
    public void issueViewIsAuditedOnlineAndOfflineViewIsUploadedWhenTabsStartAgain() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        waitFor("collection", () -> app.getCollection() != null);
        LorsaviaActivity library = (LorsaviaActivity) tabs.getCurrentActivity();
        // The library opens issue 1 and starts the reader through the app; the intent is taken
        // from there and reused for the offline view.
        library.openReplica(app.getDocumentMetadata("/issue1"));
        Intent replica = shadowOf(app).getNextStartedActivity();
        assertEquals(ReplicaActivity.class.getName(), replica.getComponent().getClassName());

        Robolectric.buildActivity(ReplicaActivity.class, replica).setup();
        waitFor("online audit", () -> audits("false") > 0);
        // The server's answer clears the kept entries, so an empty "audits" file marks that the
        // online audits are finished.
        waitFor("online audits done", () -> app.getSharedPreferences("audits", 0).getAll().isEmpty());
        // The test also waits for issue 1's download before going offline.
        waitFor("the issue downloaded", () -> app.isDocumentDownloaded(1));
        assertEquals("one audit per view", 1, audits("false"));
        // The server's total so far is kept, to show that the offline view adds nothing to it.
        int online = PublisherServer.getAudits().size();

        setOnline(false);
        Robolectric.buildActivity(ReplicaActivity.class, replica).setup();
        // The offline view leaves exactly one entry in "audits".
        waitFor("offline audit kept", () -> app.getSharedPreferences("audits", 0).getAll().size() == 1);
        assertEquals(online, PublisherServer.getAudits().size());

        setOnline(true);
        // A new tab screen start while online is what uploads the kept audit.
        Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        waitFor("offline audit uploaded", () -> audits("true") == 1);
        // The upload is complete once the kept entry is gone as well.
        waitFor("kept audit cleared", () -> app.getSharedPreferences("audits", 0).getAll().isEmpty());
    }
}
