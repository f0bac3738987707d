/*
 * Stand-in for Google Play's in-app billing service (version 3), which lives in the Play Store
 * app (com.android.vending) and is not to be had here. Written from the app's caller (IabHelper);
 * not the vendor's code. A host binds it as a device binds the Play Store (see AppTestCase).
 *
 * Items and subscriptions are supported and nothing is owned: every buy ends unpaid, its screen
 * answering that the reader cancelled. Only a test can give the user purchases, through
 * setPurchasesForTest; the app never calls it. A recorded SKU is then owned, and buying it answers
 * its purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The service's binder. The buy screen is not shown: the buy intent wraps the answer that screen
 * returns as its result data (RESPONSE_CODE, and INAPP_PURCHASE_DATA for a purchase), and whoever
 * plays the screen returns it, with RESULT_CANCELED when the reader cancelled.
 */
public class InAppBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    /** Item type ("inapp" or "subs") of each SKU the user owns; all were bought at purchaseTime. */
    private static Map<String, String> testPurchases = new HashMap<String, String>();
    private static long purchaseTime;

    private final Context context;

    public InAppBillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Intent screenAnswer = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        String purchaseData = purchaseData(sku, type, developerPayload);
        if (purchaseData != null) {
            screenAnswer.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", purchaseData);
        } else {
            screenAnswer.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screenAnswer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** All owned items of the type, in one page. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> owned = new ArrayList<String>();
        synchronized (InAppBillingService.class) {
            for (String sku : testPurchases.keySet()) {
                String purchaseData = purchaseData(sku, type, null);
                if (purchaseData != null) {
                    owned.add(purchaseData);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
        return answer;
    }

    /**
     * Test hook (nothing in the app calls it): from now on the user owns these SKUs, each mapped
     * to its item type ("inapp" or "subs"), bought now. Null owns nothing again.
     */
    public static synchronized void setPurchasesForTest(Map<String, String> typeBySku) {
        testPurchases = typeBySku == null ? new HashMap<String, String>() : new HashMap<String, String>(typeBySku);
        purchaseTime = System.currentTimeMillis();
    }

    /** The purchase data of an owned SKU of the type, or null when the user does not own it. */
    private static synchronized String purchaseData(String sku, String type, String developerPayload) {
        if (!type.equals(testPurchases.get(sku))) {
            return null;
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("orderId", "standin." + sku);
        data.put("productId", sku);
        data.put("purchaseTime", purchaseTime);
        data.put("purchaseToken", "standin-token." + sku);
        if (developerPayload != null) {
            data.put("developerPayload", developerPayload);
        }
        return new JSONObject(data).toString();
    }
}
