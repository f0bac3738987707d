/*
 * Coordinates in-app purchases for a single shared instance, sending each purchase to either the
 * Amazon or the Google Play store depending on LorsaviaApplication.isAmazonApp(). A product list
 * is requested through the service queue, and setProductList turns it into productMap (product id
 * to product) and subscriptionProduct, which the lookup, purchase and inventory methods then read.
 * Amazon purchases are fire-and-forget calls whose request ids are kept in requestIds. Google Play
 * work goes through one lazily created IabHelper: each call waits for its setup listener and hands
 * results to a GooglePurchaseHelper. disposeGooglePlayHelper drops that helper so the next access
 * builds and sets up a new one.
 */
package com.lorsavia.android.ScienceMagazine.ecommerce;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.ecommerce.googleplay.GooglePurchaseHelper;
import com.lorsavia.android.ScienceMagazine.ecommerce.googleplay.IabHelper;
import com.lorsavia.android.ScienceMagazine.ecommerce.googleplay.IabResult;
import com.lorsavia.android.ScienceMagazine.service.ServiceDelegate;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.android.ScienceMagazine.service.operations.ServiceOperation;
import com.lorsavia.android.ScienceMagazine.service.operations.json.WSInAppProductListOperation;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;
import com.lorsavia.android.ScienceMagazine.util.Tracker;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.DocumentProductData;
import com.lorsavia.webreader.view.data.response.InAppProductData;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseHelper {

    private static final String logTag = "PurchaseHelper";

    /**
     * Compared against InAppProductData.getProductType(): exactly in setProductList,
     * case-insensitively in getProductId.
     */
    public static final String SUBSCRIPTION = "subscription";
    public static final String SINGLE_ISSUE = "single_issue";

    /**
     * Created lazily by getInstance, so every caller shares the same product data, request ids and
     * IabHelper.
     */
    private static PurchaseHelper instance;
    private List<DocumentProductData> productList;

    private ServiceDelegate baseDelegate = null;

    /**
     * Rebuilt from scratch by each non-null setProductList call; stays null until the first one,
     * and getProductForId and removeProductForId check for that.
     */
    private HashMap<String,InAppProductData> productMap;
    /**
     * Holds the last product typed "subscription" seen by setProductList, unless
     * setSubscriptionProduct replaces it.
     */
    private InAppProductData subscriptionProduct;
    private InAppProductsMetadata productMetadata;

    /**
     * Maps each Amazon RequestId returned by PurchasingService.purchase to the product id it was
     * issued for, so a later response can be matched to its product.
     */
    public Map<RequestId, String> requestIds = new HashMap<RequestId, String>();
    public Map<String, List<String>> restoredProductList = new HashMap<String, List<String>>();

    /**
     * Created and set up only inside getGooglePlayHelper(listener), and reset to null by
     * disposeGooglePlayHelper.
     */
    private IabHelper googlePlayHelper;

    private PurchaseHelper() {
    }

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * The null check runs outside any lock.
     */
    public static PurchaseHelper getInstance() {
        if (instance == null) {
            instance = new PurchaseHelper();
        }
        return instance;
    }

    private long startTime;
    private long endTime;


    /**
     * Resolves the store product id from the document and type through getProductId. The Amazon
     * branch refuses a null id, but the Google branch passes the id on unchecked.
     */
    public void initiatePurchase(LorsaviaActivity activity, DocumentMetadata docData, String productType) {
        String productId = getProductId(docData, productType);
        LogWrapper.d(logTag, "initiatePurchase for productId: " + productId);

        if ( LorsaviaApplication.isAmazonApp() ) {
            if(productId != null) {
                initiateAmazonPurchase(productId);
            } else {
                LogWrapper.w(logTag, "not calling initiateAmazonPurchase: productId is null");
            }
        } else {
            initiateGooglePurchase(activity, productId, productType);
        }
    }


    /**
     * The boolean is mapped to SUBSCRIPTION or SINGLE_ISSUE only for the Google flow. A null id
     * returns before either store is contacted.
     */
    public void initiatePurchase(LorsaviaActivity activity, String productId, boolean isSubscription) {
        String productType = isSubscription ? SUBSCRIPTION : SINGLE_ISSUE;

        if (productId == null) {
            LogWrapper.w(logTag, "Not initiating purchase: productId is null!");
            return;
        }

        LogWrapper.d(logTag, "initiating purchase for productId: " + productId + " isSubscription: " + isSubscription);

        if (LorsaviaApplication.isAmazonApp()) {
            initiateAmazonPurchase(productId);
        } else {
            initiateGooglePurchase(activity, productId, productType);
        }
    }

    /**
     * The GooglePurchaseHelper is built before setup so it can be handed to the launch call as the
     * result listener. Each launch sits inside a setup listener because
     * getGooglePlayHelper(listener) either starts setup with that listener or, if setup is already
     * done, calls it at once. Request code 0 and the hashed account from getGoogleAccount are
     * passed with the flow. A failed setup is only logged.
     */
    private void initiateGooglePurchase(final LorsaviaActivity activity, final String productId, final String productType) {
        LogWrapper.d(logTag, "initiateGooglePurchase for " + productId);

        final GooglePurchaseHelper helper = new GooglePurchaseHelper(getGooglePlayHelper(), activity, productId);

        // Subscriptions use launchSubscriptionPurchaseFlow; any other type, single issues
        // included, uses launchPurchaseFlow.
        if ( productType.equals(SUBSCRIPTION) ) {
            getGooglePlayHelper(new IabHelper.OnIabSetupFinishedListener(){

                @Override
                public void onIabSetupFinished(IabResult result) {
                    if ( result.isSuccess() ) {
                        getGooglePlayHelper().launchSubscriptionPurchaseFlow(activity,
                                                                             productId,
                                                                             0,
                                                                             helper,
                                                                             getGoogleAccount());
                    }
                    else {
                        LogWrapper.w(logTag, "IapSetup ERROR");
                    }
                }
            });
        }
        else {
            getGooglePlayHelper(new IabHelper.OnIabSetupFinishedListener(){

                @Override
                public void onIabSetupFinished(IabResult result) {
                    if ( result.isSuccess() ) {
                        getGooglePlayHelper().launchPurchaseFlow(activity,
                                                                 productId,
                                                                 0,
                                                                 helper,
                                                                 getGoogleAccount());
                    }
                    else {
                        LogWrapper.w(logTag, "IapSetup ERROR");
                    }
                }
            });
        }
    }

    public void initiateAmazonPurchase(String productId) {
        LogWrapper.d(logTag, "initiateAmazonPurchase for " + productId);
        // The purchase screen is tracked before the null check, so it is logged even when no
        // purchase starts.
        Tracker.trackInAppPurchaseScreen();

        if(productId != null) {
            RequestId reqId = PurchasingService.purchase(productId);
            LogWrapper.d(logTag, "initiateAmazonPurchase received requestId " + reqId);
            // Recording the id here lets the asynchronous purchase response be tied back to the
            // product.
            requestIds.put(reqId, productId);
        } else { LogWrapper.e(logTag, "Null productId!");}
    }

    public Map getProductMap( ) {
        return productMap;
    }

    /**
     * Synchronized with removeProductForId so the map and list are not changed at the same time. A
     * null argument keeps the previous list and map. If the same product id appears twice, the
     * later entry overwrites the earlier one in the map. subscriptionProduct is not cleared when
     * the new list has no subscription.
     */
    public synchronized void setProductList(List<DocumentProductData> data) {
        if(data == null) {
            return;
        }

        productList = data;
        productMap = new HashMap<String,InAppProductData>();

        // build a quick lookup of productIds to product data objects
        for(DocumentProductData docProduct : productList) {
            List<InAppProductData> products = docProduct.getProducts();
            for(InAppProductData prod : products) {
                productMap.put(prod.getProductId(), prod);

                // An exact, case-sensitive match, unlike getProductId, which ignores case.
                if (prod.getProductType().equals(SUBSCRIPTION)) {
                    subscriptionProduct = prod;
                }
            }
        }
    }

    public List<DocumentProductData> getProductList() {
        return productList;
    }

    /**
     * Queries Google Play for every id currently in productMap, so setProductList must have run
     * first. The true flag asks for product details, and results go to a GooglePurchaseHelper that
     * has no product id. Exceptions are printed and then swallowed.
     */
    public void initiateGooglePlayInventory(LorsaviaActivity activity) {
        LogWrapper.d(logTag, "initiateGooglePlayInventory");

        // add all the products that should be checked
        ArrayList<String> googleProducts = new ArrayList<String>();
        googleProducts.addAll(productMap.keySet());

        try {
            final GooglePurchaseHelper helper = new GooglePurchaseHelper(getGooglePlayHelper(), activity, null);
            getGooglePlayHelper().queryInventoryAsync(true, googleProducts, helper);
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    public boolean hasProductList() {
        return (productList != null);
    }

    /**
     * Enqueues a fetch only while no list has been stored. Queuing at the front lets it run before
     * operations already waiting; this instance is passed along with the operation.
     */
    public void requestProductList(LorsaviaService service, ServiceDelegate delegate, Context context) {
        if (productList == null) {

            // no product list yet
            ServiceOperation operation = WSInAppProductListOperation.createProductListOperation(context, service, delegate);
            LogWrapper.d(logTag, "requestProdcutList: adding " + operation.getUrl());
            service.addOperationToFrontOfQueue(operation, this);
        }
    }

    public InAppProductData getProductForId(String productId) {
        if(productMap==null || productId == null) {
            return null;
        }
        return productMap.get(productId);
    }

    /**
     * Removes the product from the map, then from the product list of the first document whose URL
     * matches the removed product's document URL, so a later getProductId no longer returns it.
     */
    public synchronized void removeProductForId(String productId) {
        if(productMap==null || productId == null) {
            return;
        }

        InAppProductData invalidProduct = productMap.remove(productId);

        for(DocumentProductData productData : productList) {
            if(productData.getDocumentUrl().equals(invalidProduct.getDocumentUrl())) {
                List<InAppProductData> products = productData.getProducts();
                LogWrapper.d(logTag, "removing invalid product id: " + invalidProduct.getProductId());
                products.remove(invalidProduct);
                break;
            }
        }

    }

    /**
     * Finds a document entry by URL, then scans its products in order. A single issue must match
     * both the document id and the type. A subscription only needs the type, so the first
     * subscription product listed for that document wins. Type comparisons ignore case, so
     * "SINGLE_ISSUE" matches the same products as "single_issue". If nothing matches, or an
     * argument or the list is null, a warning is logged and null is returned.
     */
    public String getProductId(DocumentMetadata docData, String productType) {
        String productId = null;

        if (productList != null && docData != null && productType != null) {
            for (DocumentProductData product : productList) {
                if (product.getDocumentUrl().equals(docData.getUrl())) {
                    List<InAppProductData> products = product.getProducts();
                    for (InAppProductData prod : products) {
                        LogWrapper.d(logTag, "Found productId " + prod.getProductId() + " with productType " + prod.getProductType());
                        if ((productType.equalsIgnoreCase(SINGLE_ISSUE) && (prod.getDocumentId(
                                                                                              ) == docData.getDocumentId() && prod.getProductType()
                                                                                                                                .equalsIgnoreCase(
                                                                                                                                                 productType)))
                                  ||
                                (productType.equalsIgnoreCase(SUBSCRIPTION) && prod.getProductType()
                                                                                   .equalsIgnoreCase(
                                                                                                    productType))) {
                            productId = prod.getProductId();
                            LogWrapper.d(logTag, "Returning productId " + productId + " for productType " + productType);
                            return productId;
                        }
                    }
                }
            }
        }

        LogWrapper.w(logTag,
                     "getProductId: could not get productId for document: " + docData + " productType: " + productType);
        return null;
    }

    public ServiceDelegate getBaseDelegate() {
        LogWrapper.d(logTag, "getBaseDelegate: " + baseDelegate);
        return baseDelegate;
    }

    /**
     * Replaces the stored delegate that getBaseDelegate returns; null is accepted.
     */
    public void setBaseDelegate(ServiceDelegate jsonDownloadServer) {
        LogWrapper.d(logTag, "setBaseDelegate: " + jsonDownloadServer);
        baseDelegate = jsonDownloadServer;
    }


    /**
     * Appends a subscription entry and four entries using Google Play's reserved android.test ids.
     * The test entries are typed "static-test", which matches neither SUBSCRIPTION nor
     * SINGLE_ISSUE in getProductId.
     */
    private void addStaticTestProducts(List<InAppProductData> products) {

        InAppProductData subscriptionProd = new InAppProductData();
        subscriptionProd.setProductId("com.lorsavia.android.ScienceMagazine.subscription.year1");
        subscriptionProd.setBasename(subscriptionProd.getProductId());
        subscriptionProd.setProductType("com.lorsavia.android.ScienceMagazine");
        products.add(subscriptionProd);

        //
        // static test products
        //
        InAppProductData prodPurchased = new InAppProductData();
        prodPurchased.setProductId("android.test.purchased");
        prodPurchased.setBasename(prodPurchased.getProductId());
        prodPurchased.setProductType("static-test");
        products.add(prodPurchased);

        InAppProductData prodCanceled= new InAppProductData();
        prodCanceled.setProductId("android.test.canceled");
        prodCanceled.setBasename(prodCanceled.getProductId());
        prodCanceled.setProductType("static-test");
        products.add(prodCanceled);

        InAppProductData prodUnavailable= new InAppProductData();
        prodUnavailable.setProductId("android.test.item unavailable");
        prodUnavailable.setBasename(prodUnavailable.getProductId());
        prodUnavailable.setProductType("static-test");
        products.add(prodUnavailable);

        InAppProductData prodRefunded= new InAppProductData();
        prodRefunded.setProductId("android.test.refunded");
        prodRefunded.setBasename(prodRefunded.getProductId());
        prodRefunded.setProductType("static-test");
        products.add(prodRefunded);

    }
    public InAppProductData getSubscriptionProduct() {
        return subscriptionProduct;
    }

    /**
     * Overrides the value chosen by setProductList until the next non-null list is set.
     */
    public void setSubscriptionProduct(InAppProductData subscriptionProd) {
        subscriptionProduct = subscriptionProd;
    }

    // ------------- GOOGLE PLAY SUPPORT -------------
    public IabHelper getGooglePlayHelper(IabHelper.OnIabSetupFinishedListener listener) {
        if(googlePlayHelper == null) {
            synchronized (this) {
                IabHelper.OnIabSetupFinishedListener setupListener = listener;
                if(setupListener == null) {
                    setupListener = new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                LogWrapper.d(logTag, "In-app Billing setup failed: " + result);
                            } else {
                                LogWrapper.d(logTag, "In-app Billing is set up OK");
                            }
                        }
                    };
                }
                googlePlayHelper = new IabHelper(LorsaviaApplication.getAppContext(), null);
                googlePlayHelper.startSetup(setupListener);
            }
        } else {
            if(googlePlayHelper.isSetupDone() && listener != null) {
                listener.onIabSetupFinished(new IabResult(0, "all set"));
            }
        }

        return googlePlayHelper;
    }
    /**
     * Creates the helper with logging-only setup when needed and returns it, possibly before setup
     * completes.
     */
    public IabHelper getGooglePlayHelper() {
        return getGooglePlayHelper(null);
    }

    /**
     * Clearing the field makes the next getGooglePlayHelper call build a new helper and run setup
     * again.
     */
    public void disposeGooglePlayHelper() {
        if(googlePlayHelper != null) {
            googlePlayHelper.dispose();
        }
        googlePlayHelper = null;
    }

    /**
     * Restore mode tells the GooglePurchaseHelper to treat the inventory result as a restore. The
     * query passes false and a null id list, so it asks for owned items without product details.
     */
    public void restoreGoogleProducts(LorsaviaActivity activity) {
        LogWrapper.d(logTag, "restoring google products");
        GooglePurchaseHelper helper = new GooglePurchaseHelper(getGooglePlayHelper(), activity, null);
        helper.setRestoreMode(true);

        getGooglePlayHelper().queryInventoryAsync(false, null, helper);
    }

    /**
     * Returns a lowercase hex SHA-1 of the first Google account's name, or null when there is no
     * account or any step throws.
     */
    public static String getGoogleAccount() {
        String googleAccountTokenWrapper = null;
        //find PLAY Account Info
        try {
            Context context = LorsaviaApplication.getAppContext();
            AccountManager accountManager = AccountManager.get(context);
            Account account = null;
            final Account[] accounts = accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            if ((accounts != null) && (accounts.length > 0)) {
                account = accounts[0];
                LogWrapper.d(logTag, "Account found:" + account.name);
            }
            if (account != null) {
                // hash the account name as a hex-encoded SHA1 digest
                String obfuscatedPackageSignature = "";
                MessageDigest digester = MessageDigest.getInstance("SHA1");
                digester.reset();
                digester.update(account.name.getBytes());
                byte[] digest = digester.digest();
                for (int i = 0; i < digest.length; i++) {
                    // Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded
                    // pair. For byte 0x0a: 10 + 256 = 266 gives "10a" and then "0a". For byte -1:
                    // (-1 & 0xff) = 255, 255 + 256 = 511 gives "1ff" and then "ff".
                    obfuscatedPackageSignature += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
                }
                googleAccountTokenWrapper = obfuscatedPackageSignature;
            }
        } catch (Exception e) {
            LogWrapper.d(logTag, "failed to fetch account:" + e.getMessage());
            e.printStackTrace();

        }
        return googleAccountTokenWrapper;
    }


    public InAppProductsMetadata getProductMetadata() {
        return productMetadata;
    }

    /**
     * Stored as given; this class does not read it except through getProductMetadata.
     */
    public void setProductMetadata(InAppProductsMetadata productMetadata) {
        this.productMetadata = productMetadata;
    }
}
