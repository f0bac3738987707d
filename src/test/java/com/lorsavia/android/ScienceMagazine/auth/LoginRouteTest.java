/*
 * Tests how opening the paid issue "/issue2" in the replica reader picks a login screen from the
 * issue's login type and login URL, and covers the referrer sign-in path, failed sign-ins and the
 * account menu. Before each test the tab screen starts and the collection loads, so the library is
 * ready. openPaidIssue has the library start a reader, builds that reader and returns the next
 * screen the app starts. setLoginType rewrites fields by reflection. The changes build on each
 * other inside a test, so each step sees the fields the step before it left.
 */
package com.lorsavia.android.ScienceMagazine.auth;

import static com.lorsavia.android.ScienceMagazine.auth.AccessGateTest.setField;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.activities.*;
import com.lorsavia.webreader.view.data.DocumentDetails.LOGIN_TYPE;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginRouteTest extends AppTestCase {

    private LibraryActivity library;
    private DocumentMetadata paid;

    @Before
    public void openLibrary() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // The collection has to be present before "/issue2" is looked up below, so setup blocks
        // until it is.
        waitFor("collection", () -> app.getCollection() != null);
        // The tab host's current screen is cast to the library, so the library tab must be the one
        // shown first.
        library = (LibraryActivity) tabs.getCurrentActivity();
        paid = app.getDocumentMetadata("/issue2");
    }

    /** Opens the paid issue in the replica reader, as the library does, and returns the screen it starts. */
    private Intent openPaidIssue(ActivityController<?>[] reader) {
        // Clearing first means the next started activity is the reader this call opens, not an
        // intent left from an earlier call in the same test.
        shadowOf(app).clearNextStartedActivities();
        library.openReplica(paid);
        // The one-element array lets callers reach the newly built reader afterwards. Building the
        // reader from the library's intent is what makes it start a login screen.
        reader[0] = Robolectric.buildActivity(ReplicaActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The peek leaves the intent in the queue, so the get below can still return it.
        waitFor("a login screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The stand-in's paid issue is an in-app one: give it (and its cached details) another login type. */
    private void setLoginType(LOGIN_TYPE type, String uaeLoginUrl) throws Exception {
        // The metadata object and the app's cached details are both changed, so whichever one the
        // reader reads shows the new login type.
        for (DocumentMetadata doc : new DocumentMetadata[] { paid, app.getDocumentDetails(paid) }) {
            setField(doc, "loginType", type);
            setField(doc, "uaeLoginUrl", uaeLoginUrl);
        }
    }

    /**
     * An intent without an explicit component makes this throw, so each intent checked here must
     * name its class.
     */
    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void routeByLoginTypeAndReferrerSignIn() throws Exception {
        // The same array is refilled on each openPaidIssue call, so reader[0] always holds the
        // reader opened most recently.
        ActivityController<?>[] reader = new ActivityController<?>[1];
        // With the login type the issue starts with, the reader asks for the in-app purchase
        // screen.
        assertEquals(InAppPurchaseActivity.class.getName(), target(openPaidIssue(reader)));

        setLoginType(LOGIN_TYPE.SUBSCRIBER_LOGIN, "http://127.0.0.1:18080/web/Login.action");
        // A subscriber login that has a login URL goes to UaeLoginActivity.
        assertEquals(UaeLoginActivity.class.getName(), target(openPaidIssue(reader)));

        setLoginType(LOGIN_TYPE.SUBSCRIBER_LOGIN, null);
        // The same type without a URL has no login screen: NoAccessDialog is started instead, and
        // the reader closes with a toast.
        assertEquals(NoAccessDialog.class.getName(), target(openPaidIssue(reader)));
        assertTrue("no login screen: the reader closes", ((Activity) reader[0].get()).isFinishing());
        assertEquals("This issue needs a newer version of the app. Please update it.", ShadowToast.getTextOfLatestToast());

        setLoginType(LOGIN_TYPE.REFERRER_LOGIN, null);
        Intent preLoginIntent = openPaidIssue(reader);
        assertEquals(RefUrlPreLoginActivity.class.getName(), target(preLoginIntent));
        // The pre-login screen is built from the intent the reader started, so it gets whatever
        // extras the reader put on it.
        RefUrlPreLoginActivity preLogin = Robolectric.buildActivity(RefUrlPreLoginActivity.class, preLoginIntent).setup().get();
        preLogin.findViewById(R.id.subscribe_button).performClick();
        // The subscribe button starts the referrer login screen. openPaidIssue already took the
        // pre-login intent off the queue, so this is the next one.
        Intent loginIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(RefUrlLoginActivity.class.getName(), target(loginIntent));

        RefUrlLoginActivity login = Robolectric.buildActivity(RefUrlLoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("owner@example.com");
        login.findViewById(R.id.sign_in_button).performClick();
        // Sign-in does not end inside the click; the login screen finishing marks the point where
        // it is done.
        waitFor("sign-in", login::isFinishing);
        assertEquals("subowner", app.getSubscriberId());
        assertEquals("owner@example.com", app.getEmailAddress());
        assertTrue(app.isLoginStateChange());
        // The pre-login screen closes too, answering RESULT_USER_AUTHENTICATED so the screen that
        // started it sees a signed-in user.
        assertTrue(preLogin.isFinishing());
        assertEquals(LoginActivity.RESULT_USER_AUTHENTICATED, shadowOf(preLogin).getResultCode());
    }

    @Test
    public void failedSignInSaysSoAndTheReaderLeaves() {
        ActivityController<?>[] reader = new ActivityController<?>[1];
        // The login type is unchanged here, so this intent is for the in-app purchase screen.
        Intent loginIntent = openPaidIssue(reader);
        ActivityController<InAppPurchaseActivity> login = Robolectric.buildActivity(InAppPurchaseActivity.class, loginIntent).setup();
        EditText email = login.get().findViewById(R.id.login_email);

        email.setText("nobody@example.com");
        login.get().findViewById(R.id.sign_in_button).performClick();
        // Any dialog will do for this first wait, since none has been shown yet in this test.
        waitFor("unknown e-mail", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(message().contains("No subscription was found for nobody@example.com"));

        email.setText("full@example.com");
        login.get().findViewById(R.id.sign_in_button).performClick();
        // The first dialog is still the latest one, so this wait checks the message text rather
        // than whether a dialog exists.
        waitFor("device limit", () -> message().startsWith("This account is already in use"));
        // Neither refused sign-in stores a subscriber, and the screen stays open for another try.
        assertNull(app.getSubscriberId());
        assertFalse(login.get().isFinishing());

        // leaving the login screen answers RESULT_CANCELED: the reader checks access again and closes
        login.get().onBackPressed();
        Activity replica = (Activity) reader[0].get();
        // The two activities are built separately, so the test passes the login screen's result
        // code to the reader by hand.
        shadowOf(replica).receiveResult(loginIntent, shadowOf(login.get()).getResultCode(), null);
        assertTrue(replica.isFinishing());
    }

    /**
     * Reads the text of the latest alert dialog. With no dialog shown, getLatestAlertDialog
     * returns null and this throws, so it is called only after one has appeared.
     */
    private static String message() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void accountMenuOpensTheScreenForTheIssue() throws Exception {
        // Index i matches the state set up in the loop: 0 is signed out with the default type, 1
        // has an e-mail stored, 2 is signed out with a subscriber login and no URL, and 3 adds a
        // URL.
        String[] expected = { InAppPurchaseActivity.class.getName(), ManageAccountActivity.class.getName(),
                SubMgmtLoginActivity.class.getName(), UaeLoginActivity.class.getName() };
        // Changes carry over between rounds, for example round 3 keeps the SUBSCRIBER_LOGIN set in
        // round 2. Only paid itself is changed here, not the cached details.
        for (int i = 0; i < expected.length; i++) {
            if (i == 1) {
                app.setEmailAddress("owner@example.com");
            } else if (i == 2) {
                app.setEmailAddress(null);
                setField(paid, "loginType", LOGIN_TYPE.SUBSCRIBER_LOGIN);
            } else if (i == 3) {
                setField(paid, "uaeLoginUrl", "http://127.0.0.1:18080/web/Login.action");
            }
            // The menu works on the current document, so it is set again each round after the
            // fields change.
            app.setCurrentDocument(paid);
            shadowOf(app).clearNextStartedActivities();
            shadowOf((Activity) library).clickMenuItem(R.id.account);
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(expected[i], target(intent));
            // Each screen the account menu opens carries the "account" extra set to true.
            assertTrue(intent.getBooleanExtra("account", false));
        }
    }
}
