/*
 * Handles Amazon in-app purchasing callbacks for user data, product data, purchases and purchase
 * updates. A successful user-data response stores the Amazon user id on the application, then
 * requests purchase updates using an offset flag read from shared preferences named after that id.
 * Purchases become purchase operations, and entitled or subscription receipts become restore
 * operations. Both kinds are put at the front of the LorsaviaService queue with this observer
 * passed along. PurchaseHelper is the shared state: it maps request ids to SKUs, looks up
 * products, and records which SKUs each subscriber has already restored, so the same SKU is queued
 * only once.
 */
package com.lorsavia.android.ScienceMagazine.ecommerce;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSInAppPurchaseOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductData;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives Amazon in-app purchasing callbacks and turns purchases and restores into web-service
 * operations queued on the LorsaviaService. The activity passed in must be both a
 * LorsaviaActivity and a ServiceDelegate, since both casts happen without checks.
 */
public class AmazonPurchaseObserver implements PurchasingListener {

    /**
     * Log tag shared by every log call in this observer, including those inside the inner tasks.
     */
    private static final String TAG = "AmazonPurchaseObserver";

    private final Activity activity;

    private final LorsaviaApplication application;

    /**
     * Singleton shared with the rest of the purchase flow. It holds the requestIds map, the
     * restoredProductList map and the product lookups used below.
     */
    private final PurchaseHelper purchaseHelper = PurchaseHelper.getInstance();

    private static final String START_DATE_KEY = "startDate";

    private static final String ENTITLED_KEY = "entitled";

    /**
     * Key in the per-user preferences file that decides the argument to getPurchaseUpdates. Reads
     * default to true when the key is absent.
     */
    private static final String OFFSET_KEY = "offset";

    /**
     * May be null or replaced through the setter. While it is null, operations are still built but
     * never queued.
     */
    public LorsaviaService lorsaviaService;

    /**
     * The activity's application is cast to LorsaviaApplication, so the activity must run under
     * that application class or construction throws ClassCastException.
     */
    public AmazonPurchaseObserver(final Activity activity, final LorsaviaService service) {
        this.activity = activity;
        this.application = (LorsaviaApplication) activity.getApplication();
        this.lorsaviaService = service;

    }

    /**
     * Only logs the sandbox flag; nothing else depends on it.
     */
    public void onSdkAvailable(final boolean isSandboxMode) {
        LogWrapper.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);

    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        LogWrapper.v(TAG, "onGetUserIdResponse recieved: Response -" + response);
        LogWrapper.v(TAG, "RequestId:" + response.getRequestId());
        LogWrapper.v(TAG, "IdRequestStatus:" + response.getRequestStatus());
        // The response is handled in a background task. The follow-up call runs later in
        // onPostExecute on the UI thread.
        new UserIdFetchTask().execute(new UserDataResponse[]{response});
    }

    /**
     * Raw AsyncTask: execute receives the UserDataResponse[] array itself as its varargs array,
     * which is why the Object[] parameter can be cast back to UserDataResponse[].
     */
    private class UserIdFetchTask extends AsyncTask {

        @Override
        protected Object doInBackground(final Object[] params) {
            return extractUserId((UserDataResponse[]) params);
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The result is the Boolean returned by extractUserId, so unboxing cannot see null
            // here.
            handleUserIdResult(((Boolean) result).booleanValue());
        }

        /**
         * Returns true only for SUCCESSFUL, after storing the id. Any other status logs and
         * returns false, so no purchase-updates request follows.
         */
        protected Boolean extractUserId(final UserDataResponse... responses) {
            final UserDataResponse response = responses[0];
            if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
                final String userId = response.getUserData().getUserId();
                application.setAmazonUserId(userId);
                return Boolean.valueOf(true);
            } else {
                LogWrapper
                        .v(TAG,
                           "onGetUserIdResponse: Unable to get user ID.");
            }
            return Boolean.valueOf(false);
        }

        protected void handleUserIdResult(final boolean result) {
            super.onPostExecute(Boolean.valueOf(result));
            if (result) {
                // Runs only after the id is stored, because initiatePurchaseUpdate names its
                // preferences file after that id.
                initiatePurchaseUpdate();
            }
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        LogWrapper.v(TAG, "onItemDataResponse recieved");
        LogWrapper.v(TAG, "ItemDataRequestStatus" + response.getRequestStatus());
        LogWrapper.v(TAG, "ItemDataRequestId" + response.getRequestId());
        new ProductDataTask().execute(new ProductDataResponse[]{response});

    }

    private class ProductDataTask extends AsyncTask {

        @Override
        protected Object doInBackground(final Object[] params) {
            return processProductData((ProductDataResponse[]) params);
        }

        /**
         * A NOT_SUPPORTED status first drops each unavailable SKU from PurchaseHelper. SUCCESSFUL
         * only logs the returned products, and other statuses do nothing. Null is returned because
         * no onPostExecute uses the result.
         */
        protected Void processProductData(final ProductDataResponse... responses) {
            final ProductDataResponse response = responses[0];
            switch (response.getRequestStatus()) {
                case NOT_SUPPORTED:
                    final Set<String> unavailableSkus = response.getUnavailableSkus();
                    for (final String s : unavailableSkus) {
                        LogWrapper.v(TAG, "Unavailable SKU:" + s);
                        purchaseHelper.removeProductForId(s);
                    }
                    // falls through to log the available products
                case SUCCESSFUL:
                    final Map<String, Product> products = response.getProductData();
                    for (final String key : products.keySet()) {
                        final Product product = products.get(key);
                        LogWrapper.v(TAG,
                                String.format(
                                        "Item: %s\n Type: %s\n SKU: %s\n Price: %s\n"
                                                + " Description: %s\n",
                                        product.getTitle(),
                                        product.getProductType(), product.getSku(),
                                        product.getPrice(), product.getDescription()));
                    }

                    break;
                default:
                    break;
            }
            return null;
        }
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        LogWrapper.v(TAG, "onPurchaseResponse received");
        LogWrapper.v(TAG, "PurchaseRequestStatus:" + response.getRequestStatus());
        // Unlike the user and product data callbacks, this runs directly on the callback thread
        // with no background task.
        handlePurchase(response);

    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        LogWrapper.v(TAG, "onPurchaseUpdatesResponse Response -" + response);
        LogWrapper.v(TAG,
                     "PurchaseUpdatesRequestStatus:" + response.getRequestStatus());
        LogWrapper.v(TAG, "RequestID:" + response.getRequestId());
        handlePurchaseUpdate(response);
    }

    private void logReceipt(final Receipt receipt) {

        LogWrapper.v(TAG, String.format("Receipt: ProductType: %s Sku: %s",
                                        receipt.getProductType(), receipt.getSku()));
    }

    /**
     * Returns true for SUCCESSFUL and ALREADY_PURCHASED and false otherwise, although the caller
     * ignores the value.
     */
    private boolean handlePurchase(final PurchaseResponse response) {
        final String userId = application.getAmazonUserId();
        LogWrapper.d(TAG, "handlePurchase for userId: " + userId + " and status: "
                + response.getRequestStatus());
        // When the response belongs to a different user id than the stored one, the stored id is
        // replaced. Purchase updates are then requested with the offset flag from that user's own
        // preferences file.
        if (!(response.getUserData().getUserId().equals(userId))) {
            application.setAmazonUserId(response.getUserData().getUserId());
            PurchasingService.getPurchaseUpdates(activity.getSharedPreferences(
                    application.getAmazonUserId(), 0).getBoolean(OFFSET_KEY, true));
        }
        final Receipt receipt = response.getReceipt();
        final RequestId requestId = response.getRequestId();
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // This inner switch has only a default branch, so every product type is sent as a
                // purchase operation. The return inside it keeps control from reaching the FAILED
                // case.
                switch (receipt.getProductType()) {
                    default:
                        final WSInAppPurchaseOperation wsInAppPurchaseOperation = WSInAppPurchaseOperation
                                .createPurchaseOperation(LorsaviaApplication.getAppContext(),
                                                         lorsaviaService,
                                                         (ServiceDelegate) activity, response
                                                                 .getReceipt().getReceiptId(),
                                                         null, receipt.getSku(),
                                                         requestId.toString(), userId, new Date());
                        // With no service the purchase is only logged, no loading state is shown,
                        // and the method still returns true.
                        if (lorsaviaService != null) {
                            lorsaviaService.addOperationToFrontOfQueue(wsInAppPurchaseOperation,
                                                                        this);
                            ((LorsaviaActivity) activity).setLoading(true);
                        }
                        logReceipt(response.getReceipt());
                        return true;
                }
            case FAILED:
                LogWrapper.v(TAG, "Failed purchase for request" + response.getRequestId());
                return false;
            case INVALID_SKU:
                LogWrapper.v(TAG, "Invalid Sku for request " + response.getRequestId());
                showToastMsg(activity.getString(R.string.product_unavailable));
                return false;
            case ALREADY_PURCHASED:
                // The SKU is not taken from the receipt here; handleEntitled recovers it from the
                // request id.
                handleEntitled(requestId);
                return true;
            default:
                return false;
        }
    }

    /**
     * Looks up the SKU that PurchaseHelper recorded for this request id. A subscription product
     * starts a full purchase-updates pass, where the SUBSCRIPTION branch supplies the receipt's
     * purchase date. Any other known product gets a restore operation with no start date. An
     * unknown request id only turns on the loading state.
     */
    private void handleEntitled(final RequestId requestId) {
        LogWrapper.d(TAG, "handleEntitled");
        final String sku = purchaseHelper.requestIds.get(requestId);
        LogWrapper.d(TAG, "product " + sku + "  for requestId " + requestId);
        if (sku != null) {
            final InAppProductData product = purchaseHelper.getProductForId(sku);
            // The type is compared to the literal "subscription" with case-sensitive equals.
            if (product != null && product.getProductType().equals("subscription")) {
                ((LorsaviaActivity) activity).setLoading(true);
                initiatePurchaseUpdate();
            } else {
                createRestoreOperation(requestId, sku, null);
            }
        }

        ((LorsaviaActivity) activity).setLoading(true);
    }

    /**
     * Returns without doing anything when the application has no subscriber id. SKUs are
     * de-duplicated per subscriber. For example, if subscriber "s1" already lists [A], restoring A
     * returns early, while restoring B makes the list [A, B] and queues one operation.
     */
    private void createRestoreOperation(final RequestId requestId, final String sku, final Date startDate) {
        LogWrapper.d(TAG, "createRestoreOperation");
        final Map<String, List<String>> restoredProductList = purchaseHelper.restoredProductList;

        String subscriberId = application.getSubscriberId();
        if (subscriberId == null) {
            return;
        }
        List<String> productList = restoredProductList.get(subscriberId);
        if (productList != null && productList.contains(sku)) {
            LogWrapper.v(TAG, "already restored " + sku);
            return;
        }
        if (productList == null) {
            productList = new LinkedList<String>();
        }
        // The SKU is recorded before queueing, so it counts as restored even when no service is
        // set and the operation is dropped.
        productList.add(sku);
        restoredProductList.put(subscriberId, productList);
        final WSInAppPurchaseOperation wsInAppPurchaseOperation = WSInAppPurchaseOperation
                .createRestoreOperation(LorsaviaApplication.getAppContext(), lorsaviaService,
                                        (ServiceDelegate) activity, null, null, sku, requestId
                                                .toString(), startDate);
        if (lorsaviaService != null) {

            lorsaviaService.addOperationToFrontOfQueue(wsInAppPurchaseOperation, this);
        }
    }

    private boolean handlePurchaseUpdate(final PurchaseUpdatesResponse response) {
        LogWrapper.d(TAG, "handlePurchaseUpdate");

        // Edits the application's own preference editor. initiatePurchaseUpdate and handlePurchase
        // instead read a preferences file named after the Amazon user id.
        final SharedPreferences.Editor editor = application.getPreferenceEditor();

        application.getAmazonUserId();

        // Any non-successful status returns false here, so the switch below is only reached with
        // SUCCESSFUL.
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            LogWrapper.w(TAG, "purchaseUpdate not successful");
            return false;
        }

        switch (response.getRequestStatus()) {

            case SUCCESSFUL:
                boolean restoreSuccessful = true;
                // This first pass only logs each receipt's SKU and its canceled flag; nothing is
                // restored yet.
                for (final Receipt receipt : response.getReceipts()) {
                    LogWrapper.v(TAG, "Sku(revoked):" + receipt.getSku()
                            + "(" + receipt.isCanceled() + ")");

                }
                final CollectionMetadata collection = application.getCollection();
                // Without the collection, product authorization cannot be checked, so the method
                // returns false and nothing is restored.
                if (collection == null) {
                    LogWrapper.w(TAG, "missing collection");
                    return false;
                }
                for (final Receipt receipt : response.getReceipts()) {

                    final String sku = receipt.getSku();
                    // Receipts with no SKU are skipped without marking the restore as
                    // unsuccessful.
                    if (sku == null) {
                        LogWrapper.d(TAG, "null sku value");
                        continue;
                    }

                    switch (receipt.getProductType()) {

                        // A restore is requested only when the collection does not already
                        // authorize the product's document URL. An unknown SKU marks the whole
                        // pass unsuccessful.
                        case ENTITLED:
                            final InAppProductData product = purchaseHelper.getProductForId(sku);
                            if (product == null) {
                                LogWrapper.w(TAG, "Can't find product for sku: " + sku);
                                restoreSuccessful = false;
                                continue;
                            } else {
                                if (!AuthenticationHelper.isAuthorized(collection, product
                                        .getDocumentUrl())) {
                                    createRestoreOperation(response.getRequestId(), sku, null);
                                }
                            }
                            break;
                        case SUBSCRIPTION:
                            // This scans every receipt in the response, not only the current one.
                            // When the subscription product is known, the first receipt's purchase
                            // date becomes the start date and the inner break ends the scan. When
                            // it is unknown, each scanned receipt marks the pass unsuccessful.
                            for (final Receipt receipt2 : response.getReceipts()) {
                                final Date startDate = receipt2.getPurchaseDate();
                                if (purchaseHelper.getSubscriptionProduct() == null) {
                                    LogWrapper.w(TAG, "Can't find product for sku: " + sku);
                                    restoreSuccessful = false;
                                } else {
                                    createRestoreOperation(response.getRequestId(), purchaseHelper
                                            .getSubscriptionProduct().getProductId(), startDate);
                                    break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    logReceipt(receipt);
                }
                // The "offset" flag is saved and further pages are requested only when every
                // receipt resolved to a product. After any failure, paging stops, but the method
                // still returns true.
                if (restoreSuccessful) {
                    editor.putBoolean("offset", true);
                    editor.commit();
                    if (response.hasMore()) {
                        LogWrapper.v(TAG,
                                     "Initiating Another Purchase Updates with offset: true");
                        PurchasingService.getPurchaseUpdates(true);
                    }
                }
                LogWrapper.d(TAG, "restoreSuccessful: returning true");
                return true;
            case FAILED:
                LogWrapper.d(TAG, "FAILED: returning false");
                return false;
        }
        LogWrapper.d(TAG, "returning false (default)");
        return false;
    }

    public LorsaviaService getLorsaviaService() {
        return lorsaviaService;
    }

    public void setLorsaviaService(final LorsaviaService lorsaviaService) {
        this.lorsaviaService = lorsaviaService;
    }

    /**
     * Uses the application's base context, so the toast is not tied to the activity.
     */
    public void showToastMsg(final String string) {

        Toast.makeText(application.getBaseContext(), string, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the offset flag from the preferences file named after the current Amazon user id and
     * passes it to getPurchaseUpdates. The flag defaults to true when not yet stored.
     */
    public void initiatePurchaseUpdate() {
        LogWrapper.d(TAG, "initiatePurchaseUpdate");
        final Context ctx = activity.getApplicationContext();
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences sharedPref = ctx.getSharedPreferences(application.getAmazonUserId(),
                                                                      0);
        final boolean startFromOffset = sharedPref.getBoolean(OFFSET_KEY, true);
        PurchasingService.getPurchaseUpdates(startFromOffset);

    }

}
