package com.lorsavia.android.ScienceMagazine.ecommerce;

import static org.junit.Assert.*;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.lorsavia.android.ScienceMagazine.AppTestCase;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.activities.InAppPurchaseActivity;
import com.lorsavia.android.ScienceMagazine.activities.LibraryActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaTabActivity;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.auth.LoginActivity;
import com.lorsavia.stub.publisher.PublisherServer;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class PurchaseTest extends AppTestCase {

    private static final String ISSUE_SKU = "com.lorsavia.android.ScienceMagazine.issue2";
    private static final String SUBSCRIPTION_SKU = "com.lorsavia.android.ScienceMagazine.subscription.year1";

    private ActivityController<LorsaviaTabActivity> tabs;
    private LibraryActivity library;
    private DocumentMetadata paid;

    /** PurchaseHelper is a process-wide singleton: each test starts without a product list, as the app does. */
    @Before
    public void freshPurchaseHelper() throws Exception {
        Field instance = PurchaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PurchasingService.setPurchasesForTest(null);
    }

    @After
    public void noStore() {
        PurchasingService.setPurchasesForTest(null);
    }

    private void openLibrary() {
        PublisherServer.setStoreServed(false);
        tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        waitFor("collection and products", () -> app.getCollection() != null && PurchaseHelper.getInstance().hasProductList());
        library = (LibraryActivity) tabs.get().getCurrentActivity();
        paid = app.getDocumentMetadata("/issue2");
    }

    @Test
    public void productListThenGoogleBuyAndSubscribeEndUnpaid() {
        openLibrary();
        assertEquals(ISSUE_SKU, PurchaseHelper.getInstance().getProductId(paid, PurchaseHelper.SINGLE_ISSUE));
        assertEquals(SUBSCRIPTION_SKU, PurchaseHelper.getInstance().getProductId(paid, PurchaseHelper.SUBSCRIPTION));

        library.openInAppPurchase(paid, PurchaseHelper.SINGLE_ISSUE);
        app.setCurrentDocument(paid);
        InAppPurchaseActivity screen = Robolectric.buildActivity(InAppPurchaseActivity.class,
                new Intent(app, InAppPurchaseActivity.class).putExtra(LoginActivity.DOCUMENT_URL_KEY, "/issue2")).setup().get();
        screen.findViewById(R.id.subscribe_button).performClick();
        screen.findViewById(R.id.buy_button).performClick();
        waitFor("billing answers", () -> true);
        assertTrue(PublisherServer.getPurchases().isEmpty());
        assertFalse(AuthenticationHelper.canAccessDocument(paid));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void subscriptionRevalidationRunsARestore() {
        app.setSubscriberId("subowner");
        openLibrary();
        tabs.pause().resume();
        assertTrue(app.isGoogleRestoreRequested());
        library.fetchCollection();
        waitFor("restore", () -> !app.isGoogleRestoreRequested());
    }

    @Test
    public void amazonPurchasesAndRestoresGoToTheServer() {
        app.setSubscriberId("reader1"); // signed in, owns nothing
        openLibrary();
        // what LibraryActivity does on start in an Amazon build
        AmazonPurchaseObserver observer = new AmazonPurchaseObserver(library, library.getLorsaviaService());
        PurchasingService.registerListener(app, observer);

        PurchaseHelper.getInstance().initiateAmazonPurchase(ISSUE_SKU);
        waitFor("no store: no purchase", () -> true);
        assertTrue(PublisherServer.getPurchases().isEmpty());

        PurchasingService.setPurchasesForTest(Collections.singletonList(
                new Receipt("r1", ISSUE_SKU, ProductType.ENTITLED, new Date(), false)));
        PurchaseHelper.getInstance().initiateAmazonPurchase(ISSUE_SKU);
        waitFor("purchase sent", () -> !PublisherServer.getPurchases().isEmpty());
        Map<String, String> purchase = PublisherServer.getPurchases().get(0);
        assertEquals("purchase", purchase.get("service"));
        assertEquals(ISSUE_SKU, purchase.get("sku"));
        assertEquals("failure", purchase.get("status"));
        observer.initiatePurchaseUpdate();
        waitFor("restore sent", () -> PublisherServer.getPurchases().stream().anyMatch(p -> "restore".equals(p.get("service"))));
        waitFor("server answers", () -> true);
        assertFalse(AuthenticationHelper.canAccessDocument(paid));

        // the store's record says paid: the purchase is granted and the collection reloaded
        PublisherServer.setPurchaseRecord(ISSUE_SKU, true);
        PurchaseHelper.getInstance().initiateAmazonPurchase(ISSUE_SKU);
        waitFor("purchase granted", () -> PublisherServer.getPurchases().stream().anyMatch(p -> "success".equals(p.get("status"))));
        waitFor("collection reloaded with the issue granted", () -> AuthenticationHelper.canAccessDocument(paid));
    }
}
