/*
 * Follows one reader from opening the paid issue "/issue2" to reading it, after
 * PublisherServer.setStoreServed(false). The reader starts InAppPurchaseActivity for a result, the
 * user signs in by e-mail, and the result is handed back to the reader. After a pause and resume
 * the reader stays open, and the server receives an audit for issue 2.
 */
package com.lorsavia.android.ScienceMagazine.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.activities.InAppPurchaseActivity;
import com.lorsavia.android.ScienceMagazine.activities.LibraryActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;
import com.lorsavia.android.ScienceMagazine.activities.ReplicaActivity;
import com.lorsavia.stub.publisher.PublisherServer;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PaidIssueLoginTest extends AppTestCase {

    @Test
    public void unknownReaderSignsInAndReadsThePaidIssue() {
        PublisherServer.setStoreServed(false);
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        waitFor("collection", () -> app.getCollection() != null);
        LibraryActivity library = (LibraryActivity) tabs.getCurrentActivity();
        DocumentMetadata paid = app.getDocumentMetadata("/issue2");
        library.openReplica(paid);
        // openReplica starts the reader through the app, so its intent is taken from the app's
        // list of started activities.
        Intent replicaIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<ReplicaActivity> replica = Robolectric.buildActivity(ReplicaActivity.class, replicaIntent).setup();
        ShadowActivity shadowReplica = shadowOf(replica.get());
        // The login screen is read from the reader's own for-result list, which shows that the
        // reader started it expecting an answer.
        waitFor("login", () -> shadowReplica.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowReplica.getNextStartedActivityForResult();
        assertEquals(InAppPurchaseActivity.class.getName(), login.intent.getComponent().getClassName());

        InAppPurchaseActivity purchase = Robolectric.buildActivity(InAppPurchaseActivity.class, login.intent).setup().get();
        ((EditText) purchase.findViewById(R.id.login_email)).setText("owner@example.com");
        purchase.findViewById(R.id.sign_in_button).performClick();
        // Sign-in does not end inside the click; the purchase screen finishing marks the point
        // where it is done.
        waitFor("sign-in", purchase::isFinishing);
        assertEquals("subowner", app.getSubscriberId());
        assertEquals("owner@example.com", app.getEmailAddress());
        assertEquals(LoginActivity.RESULT_USER_AUTHENTICATED, shadowOf(purchase).getResultCode());
        // Access to the issue is granted at the app level before the reader has heard anything.
        assertTrue(AuthenticationHelper.canAccessDocument(paid));

        // the answer reaches the reader, which now opens the issue
        shadowReplica.receiveResult(login.intent, shadowOf(purchase).getResultCode(), null);
        // The reader is cycled through pause and resume after the result, as a device does when
        // the login screen closes.
        replica.pause().resume();
        assertFalse(replica.get().isFinishing());
        // Audit values are strings, so issue 2 is matched as "2". Its audit shows the reader
        // really opened the issue.
        waitFor("the issue's audit", () -> PublisherServer.getAudits().stream().anyMatch(a -> "2".equals(a.get("documentId"))));
    }
}
