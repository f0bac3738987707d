package com.lorsavia.android.ScienceMagazine.ecommerce.googleplay;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.ecommerce.PurchaseHelper;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSInAppPurchaseOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.InAppProductData;

import java.util.Date;
import java.util.List;

/**
 * Takes Google Play billing answers for one purchase or inventory query and reports them to the
 * server. A finished purchase becomes a purchase operation; owned items from an inventory query
 * become restore operations: in restore mode all of them (and the subscription validation clock is
 * reset), otherwise only those whose issue the collection does not yet authorise. The server's
 * answers (id 12) go to PurchaseHelper's base delegate, else to the activity.
 */
public class GooglePurchaseHelper implements IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.QueryInventoryFinishedListener {

    private static final String TAG = "GooglePurchaseHelper";

    private final LorsaviaActivity activity;
    private final String productId;
    private boolean restoreMode = false;

    /**
     * @param productId the SKU being bought, or null for an inventory query
     */
    public GooglePurchaseHelper(IabHelper iabHelper, LorsaviaActivity activity, String productId) {
        this.activity = activity;
        this.productId = productId;
    }

    public void setRestoreMode(boolean restoreMode) {
        this.restoreMode = restoreMode;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        if (!result.isSuccess() || purchase == null) {
            LogWrapper.w(TAG, "purchase of " + productId + " not made: " + result);
            return;
        }
        LogWrapper.d(TAG, "purchase finished: " + purchase);
        LorsaviaService service = activity.getLorsaviaService();
        if (service == null) {
            LogWrapper.w(TAG, "no service: purchase " + purchase + " not sent");
            return;
        }
        WSInAppPurchaseOperation operation = WSInAppPurchaseOperation.createPurchaseOperation(
                LorsaviaApplication.getAppContext(), service, getDelegate(), purchase.getOrderId(),
                purchase.getToken(), purchase.getSku(), null, purchase.getDeveloperPayload(),
                new Date(purchase.getPurchaseTime()));
        service.addOperationToFrontOfQueue(operation, this);
        activity.getLorsaviaApp().setPurchaseStateChange(true);
        activity.setLoading(true);
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, List<Purchase> purchases) {
        if (!result.isSuccess() || purchases == null) {
            LogWrapper.w(TAG, "inventory query failed (restore " + restoreMode + "): " + result);
            return;
        }
        LorsaviaApplication app = activity.getLorsaviaApp();
        LorsaviaService service = activity.getLorsaviaService();
        if (app.getSubscriberId() == null || service == null) {
            LogWrapper.w(TAG, "no subscriber or no service: " + purchases.size() + " purchases not restored");
            return;
        }
        PurchaseHelper purchaseHelper = PurchaseHelper.getInstance();
        for (Purchase purchase : purchases) {
            InAppProductData product = purchaseHelper.getProductForId(purchase.getSku());
            if (product == null) {
                LogWrapper.w(TAG, "no product for sku " + purchase.getSku());
                continue;
            }
            if (restoreMode || !AuthenticationHelper.isAuthorized(app.getCollection(), product.getDocumentUrl())) {
                // Like the Amazon path: a subscription starts at its purchase, an issue has no start.
                Date startDate = PurchaseHelper.SUBSCRIPTION.equals(product.getProductType())
                        ? new Date(purchase.getPurchaseTime()) : null;
                WSInAppPurchaseOperation operation = WSInAppPurchaseOperation.createRestoreOperation(
                        LorsaviaApplication.getAppContext(), service, getDelegate(),
                        purchase.getOrderId(), purchase.getToken(), purchase.getSku(), null, startDate);
                service.addOperationToFrontOfQueue(operation, this);
                LogWrapper.d(TAG, "restoring " + purchase);
            }
        }
        if (restoreMode) {
            app.resetSubscriptionValidationTime();
        }
    }

    private ServiceDelegate getDelegate() {
        ServiceDelegate delegate = PurchaseHelper.getInstance().getBaseDelegate();
        if (delegate == null && activity instanceof ServiceDelegate) {
            delegate = (ServiceDelegate) activity;
        }
        return delegate;
    }
}
