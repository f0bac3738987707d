package com.lorsavia.android.ScienceMagazine.ecommerce.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorsavia.android.ScienceMagazine.util.LogWrapper;

import java.util.List;

/**
 * Entry point to Google Play in-app billing. Play billing is not available to this app build, so
 * setup never completes and every request reports BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
 * through its listener, later on the main thread (never by throwing). Nothing is ever charged.
 * Purchases are verified by the server (WSInAppPurchaseOperation), so no public key is used here.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String UNAVAILABLE_MESSAGE = "Google Play billing is unavailable";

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

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        LogWrapper.d(TAG, "startSetup");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(unavailable());
            }
        });
    }

    /**
     * False: setup never succeeds without Play billing.
     */
    public boolean isSetupDone() {
        return false;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        failPurchase(sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener,
                                               String extraData) {
        failPurchase(sku, listener);
    }

    /**
     * Asks for the items the user owns (with their catalogue details when querySkuDetails, for
     * moreSkus too); may be called before setup finished.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        LogWrapper.d(TAG, "queryInventoryAsync");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(unavailable(), null);
            }
        });
    }

    /**
     * Returns whether the result belonged to a purchase flow of this helper; none is ever started,
     * so it is always someone else's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Drops the answers still pending: after this no listener of this helper is called.
     */
    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }

    private void failPurchase(final String sku, final OnIabPurchaseFinishedListener listener) {
        LogWrapper.d(TAG, "purchase flow for " + sku + ": billing unavailable");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(unavailable(), null);
            }
        });
    }

    private static IabResult unavailable() {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE_MESSAGE);
    }
}
