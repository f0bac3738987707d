/*
 * Tests buying through Google Play billing and Amazon in-app purchasing against the publisher
 * server's purchase records. The cases are a Google buy that ends unpaid, a paid issue that
 * unlocks, a subscription restored on revalidation, and Amazon purchases and restores.
 * PurchaseHelper's singleton and both stores' test purchase lists are cleared before each test,
 * and the lists again after it. openLibrary waits for both the collection and the product list.
 * answerBuyScreen plays the buy screen and hands its answer back to the purchase screen.
 */
package com.lorsavia.android.ScienceMagazine.ecommerce;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.android.vending.billing.InAppBillingService;
import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.activities.InAppPurchaseActivity;
import com.lorsavia.android.ScienceMagazine.activities.LibraryActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.auth.LoginActivity;
import com.lorsavia.stub.publisher.PublisherServer;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class PurchaseTest extends AppTestCase {

    /**
     * ISSUE_SKU is the product that, once granted, gives access to "/issue2"; SUBSCRIPTION_SKU is
     * the subscription product.
     */
    private static final String ISSUE_SKU = "com.lorsavia.android.ScienceMagazine.issue2";
    private static final String SUBSCRIPTION_SKU = "com.lorsavia.android.ScienceMagazine.subscription.year1";

    private ActivityController<LorsaviaTabActivity> tabs;
    private LibraryActivity library;
    private DocumentMetadata paid;

    /** PurchaseHelper is a process-wide singleton: each test starts without a product list, as the app does. */
    @Before
    public void freshPurchaseHelper() throws Exception {
        // Setting the static instance to null by reflection makes the next getInstance build a new
        // helper, without a product list.
        Field instance = PurchaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Any owned purchases a previous test gave either store are dropped.
        PurchasingService.setPurchasesForTest(null);
        InAppBillingService.setPurchasesForTest(null);
    }

    @After
    public void noStore() {
        // Cleared again so these process-wide lists do not reach tests that run later.
        PurchasingService.setPurchasesForTest(null);
        InAppBillingService.setPurchasesForTest(null);
    }

    private void openLibrary() {
        PublisherServer.setStoreServed(false);
        tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        // Tests need both the collection and the product list before they buy anything.
        waitFor("collection and products", () -> app.getCollection() != null && PurchaseHelper.getInstance().hasProductList());
        library = (LibraryActivity) tabs.get().getCurrentActivity();
        paid = app.getDocumentMetadata("/issue2");
    }

    /** The library opens the paid issue's purchase screen (the test starts it) once Google Play billing is set up. */
    private InAppPurchaseActivity openPurchaseScreen() {
        openLibrary();
        // The buy button needs Google Play billing set up, so the screen is built only after that.
        waitFor("billing set up", () -> PurchaseHelper.getInstance().getGooglePlayHelper().isSetupDone());
        library.openInAppPurchase(paid, PurchaseHelper.SUBSCRIPTION);
        return Robolectric.buildActivity(InAppPurchaseActivity.class,
                new Intent(app, InAppPurchaseActivity.class).putExtra(LoginActivity.DOCUMENT_URL_KEY, "/issue2")).setup().get();
    }

    /** Plays the Play Store's buy screen: returns to the screen that started it what its buy intent carries. */
    private static void answerBuyScreen(Activity screen) {
        // Reads the request the buy button launched last, so a buy click must come before this.
        ShadowActivity.IntentSenderRequest request = shadowOf(screen).getLastIntentSenderRequest();
        Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // A RESPONSE_CODE of 0 maps to RESULT_OK; any other code, or a missing one (read as 1),
        // maps to RESULT_CANCELED.
        int resultCode = answer.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // The original request code is passed back so the screen's result handler matches its own
        // request.
        shadowOf(screen).callOnActivityResult(request.requestCode, resultCode, answer);
    }

    @Test
    public void googleBuyEndsUnpaid() {
        InAppPurchaseActivity screen = openPurchaseScreen();
        screen.findViewById(R.id.buy_button).performClick();
        answerBuyScreen(screen);
        // The condition already holds; the call is there only for waitFor's own processing before
        // the checks below read the server's records.
        waitFor("answers", () -> true);
        // No owned purchase was set for billing, so the server records nothing and the issue stays
        // locked.
        assertTrue(PublisherServer.getPurchases().isEmpty());
        assertFalse(AuthenticationHelper.canAccessDocument(paid));
    }

    @Test
    public void googleBuyOfAPaidIssueOpensIt() {
        // A subscriber is set before the library starts, so the purchase can be sent for this
        // reader.
        app.setSubscriberId("reader1");
        InAppPurchaseActivity screen = openPurchaseScreen();
        // Billing now reports the issue as owned, and the server's record says paid, before the
        // buy click.
        InAppBillingService.setPurchasesForTest(Collections.singletonMap(ISSUE_SKU, "inapp"));
        PublisherServer.setPurchaseRecord(ISSUE_SKU, true);
        screen.findViewById(R.id.buy_button).performClick();
        answerBuyScreen(screen);
        // The server must log a successful "purchase" for the issue SKU.
        waitFor("purchase granted", () -> PublisherServer.getPurchases().stream().anyMatch(
                p -> "purchase".equals(p.get("service")) && ISSUE_SKU.equals(p.get("sku")) && "success".equals(p.get("status"))));
        // The issue is readable only after the collection is loaded again.
        waitFor("collection reloaded with the issue granted", () -> AuthenticationHelper.canAccessDocument(paid));
    }

    @Test
    public void subscriptionRevalidationRestoresTheOwnedSubscription() {
        // The owned subscription and the subscriber are both set before the library starts.
        InAppBillingService.setPurchasesForTest(Collections.singletonMap(SUBSCRIPTION_SKU, "subs"));
        app.setSubscriberId("subowner");
        openLibrary();
        // Resuming the tabs sets the Google restore request that the next line checks.
        tabs.pause().resume();
        assertTrue(app.isGoogleRestoreRequested());
        // Fetching the collection leads to the revalidation: the wait ends once no validation is
        // pending and the server has a "restore" for the subscription.
        library.fetchCollection();
        waitFor("re-validated: the subscription restored at the server", () -> !app.subscriptionNeedsValidation()
                && PublisherServer.getPurchases().stream().anyMatch(
                        p -> "restore".equals(p.get("service")) && SUBSCRIPTION_SKU.equals(p.get("sku"))));
    }

    @Test
    public void amazonPurchasesAndRestoresGoToTheServer() {
        app.setSubscriberId("reader1"); // signed in, owns nothing
        openLibrary();
        // what LibraryActivity does on start in an Amazon build
        AmazonPurchaseObserver observer = new AmazonPurchaseObserver(library, library.getLorsaviaService());
        // Registering the observer lets PurchasingService's answers reach it.
        PurchasingService.registerListener(app, observer);

        // No Amazon receipt is set yet, so this first buy sends nothing to the server.
        PurchaseHelper.getInstance().initiateAmazonPurchase(ISSUE_SKU);
        waitFor("no store: no purchase", () -> true);
        assertTrue(PublisherServer.getPurchases().isEmpty());

        // A receipt for the issue is set up. The server's record is not marked paid yet, so the
        // purchase is logged with the status "failure".
        PurchasingService.setPurchasesForTest(Collections.singletonList(
                new Receipt("r1", ISSUE_SKU, ProductType.ENTITLED, new Date(), false)));
        PurchaseHelper.getInstance().initiateAmazonPurchase(ISSUE_SKU);
        waitFor("purchase sent", () -> !PublisherServer.getPurchases().isEmpty());
        // The list was empty before this buy, so index 0 is its record.
        Map<String, String> purchase = PublisherServer.getPurchases().get(0);
        assertEquals("purchase", purchase.get("service"));
        assertEquals(ISSUE_SKU, purchase.get("sku"));
        assertEquals("failure", purchase.get("status"));
        // A purchase update sends a "restore" to the server, which still grants nothing.
        observer.initiatePurchaseUpdate();
        waitFor("restore sent", () -> PublisherServer.getPurchases().stream().anyMatch(p -> "restore".equals(p.get("service"))));
        waitFor("server answers", () -> true);
        assertFalse(AuthenticationHelper.canAccessDocument(paid));

        // the store's record says paid: the purchase is granted and the collection reloaded
        PublisherServer.setPurchaseRecord(ISSUE_SKU, true);
        // The same purchase is tried a third time, now against a record that says paid.
        PurchaseHelper.getInstance().initiateAmazonPurchase(ISSUE_SKU);
        waitFor("purchase granted", () -> PublisherServer.getPurchases().stream().anyMatch(p -> "success".equals(p.get("status"))));
        waitFor("collection reloaded with the issue granted", () -> AuthenticationHelper.canAccessDocument(paid));
    }
}
