package com.lorsavia.android.ScienceMagazine.ecommerce.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point to Google Play in-app billing: version 3 of the billing service of the Play Store
 * app. Setup binds the service and checks that items ("inapp") and subscriptions ("subs") are
 * supported. A purchase flow asks the service for its buy screen and starts it for result;
 * handleActivityResult turns the screen's answer into a Purchase. queryInventoryAsync lists the
 * owned items of both kinds. Listeners are called on the main thread. Purchases are verified by
 * the server (WSInAppPurchaseOperation), so no public key is used here.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        /** purchase is null unless result is a success. */
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        /** purchases (the items the user owns) is null unless result is a success. */
        void onQueryInventoryFinished(IabResult result, List<Purchase> purchases);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private ServiceConnection connection;
    private IInAppBillingService service;
    /** Null until setup has answered. */
    private IabResult setupResult;
    /** Inventory queries asked before setup answered; they run when it does. */
    private final List<Runnable> afterSetup = new ArrayList<Runnable>();
    private boolean disposed;

    /** The purchase flow waiting for its buy screen's answer, and its request code. */
    private OnIabPurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the Play Store's billing service; the listener hears once, when it is connected and
     * both item types are checked, or at once when there is no such service.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        LogWrapper.d(TAG, "startSetup");
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // a reconnect (the Play Store restarted) only renews the service
                if (!disposed && setupResult == null) {
                    finishSetup(checkBillingSupported(), listener);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogWrapper.d(TAG, "billing service disconnected");
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            finishSetup(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Google Play billing is unavailable"), listener);
        }
    }

    public boolean isSetupDone() {
        return setupResult != null && setupResult.isSuccess();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launch(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener,
                                               String extraData) {
        launch(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks for the items the user owns; may be called before setup finished. Catalogue details
     * (querySkuDetails, moreSkus) are not asked for: no listener reads them.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        LogWrapper.d(TAG, "queryInventoryAsync");
        if (setupResult == null) {
            afterSetup.add(() -> queryInventoryAsync(querySkuDetails, moreSkus, listener));
            return;
        }
        if (!setupResult.isSuccess()) {
            listener.onQueryInventoryFinished(setupResult, null);
            return;
        }
        new Thread(() -> {
            final List<Purchase> purchases = new ArrayList<Purchase>();
            final IabResult result = listOwned(purchases);
            handler.post(() -> {
                if (!disposed) {
                    listener.onQueryInventoryFinished(result, result.isSuccess() ? purchases : null);
                }
            });
        }, "IabHelper inventory").start();
    }

    /**
     * Returns whether the result belongs to the purchase flow waiting for it; if so, its listener
     * gets the purchase, or a failure when the reader cancelled or the store refused.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            int failure = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
                    : response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_ERROR;
            listener.onIabPurchaseFinished(new IabResult(failure, "purchase not made (result " + resultCode + ")"), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "purchase made"),
                    toPurchase(purchaseData));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "unreadable purchase data: " + e.getMessage()), null);
        }
        return true;
    }

    /**
     * Unbinds the billing service and drops the answers still pending: after this no listener of
     * this helper is called.
     */
    public void dispose() {
        disposed = true;
        purchaseListener = null;
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
    }

    private IabResult checkBillingSupported() {
        try {
            for (String type : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                int response = service.isBillingSupported(API_VERSION, context.getPackageName(), type);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "billing of " + type + " is not supported");
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "setup done");
        } catch (RemoteException e) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "setup failed: " + e);
        }
    }

    private void finishSetup(IabResult result, OnIabSetupFinishedListener listener) {
        LogWrapper.d(TAG, "setup: " + result);
        setupResult = result;
        listener.onIabSetupFinished(result);
        for (Runnable query : afterSetup) {
            query.run();
        }
        afterSetup.clear();
    }

    private void launch(Activity activity, String sku, String itemType, int requestCode,
                        OnIabPurchaseFinishedListener listener, String extraData) {
        LogWrapper.d(TAG, "purchase flow for " + sku + " (" + itemType + ")");
        try {
            Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = answer.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "no buy screen for " + sku), null);
                return;
            }
            PendingIntent buyIntent = answer.getParcelable(BUY_INTENT);
            purchaseListener = listener;
            purchaseRequestCode = requestCode;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "purchase flow for " + sku + " failed: " + e), null);
        }
    }

    /** Off the main thread: the purchase data of the owned items of both types, page by page. */
    private IabResult listOwned(List<Purchase> purchases) {
        try {
            for (String type : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                String continuationToken = null;
                do {
                    Bundle answer = service.getPurchases(API_VERSION, context.getPackageName(), type,
                            continuationToken);
                    int response = answer.getInt(RESPONSE_CODE);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(response, "owned items (" + type + ") not listed");
                    }
                    for (String purchaseData : answer.getStringArrayList(INAPP_PURCHASE_DATA_LIST)) {
                        purchases.add(toPurchase(purchaseData));
                    }
                    continuationToken = answer.getString(INAPP_CONTINUATION_TOKEN);
                } while (continuationToken != null);
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, purchases.size() + " owned items");
        } catch (RemoteException | JSONException e) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "owned items not listed: " + e);
        }
    }

    private static Purchase toPurchase(String purchaseData) throws JSONException {
        JSONObject data = new JSONObject(purchaseData);
        return new Purchase(data.optString("orderId"), data.getString("productId"),
                data.getString("purchaseToken"), data.optString("developerPayload", null),
                data.optLong("purchaseTime"));
    }
}
