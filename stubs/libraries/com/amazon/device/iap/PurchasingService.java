/*
 * Stand-in for the Amazon In-App Purchasing SDK's PurchasingService (com.amazon.device.iap). The
 * real SDK needs the Amazon Appstore, which this host lacks (see BUILD-NOTES.md). Written from the
 * app's callers; not the vendor's code.
 *
 * There is no store behind it: every purchase answers NOT_SUPPORTED and purchase updates carry no
 * receipts, so nothing is ever paid. Only a test can give the user purchases, through
 * setPurchasesForTest; the app never calls it.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Static entry point of in-app purchasing. Each request returns its id at once; the answer goes
 * later, on the main looper, to the listener registered at that time (none registered: dropped).
 */
public final class PurchasingService {

    private static final String TAG = "PurchasingService";

    private static final String PREFERENCES = "com.amazon.device.iap.standin";
    private static final String USER_ID_KEY = "userId";

    private static Context context;
    private static PurchasingListener listener;

    /** Receipts the simulated store holds; null means there is no store at all. */
    private static List<Receipt> testReceipts;
    /** Receipt ids already answered, for purchase updates asked without reset. */
    private static final Set<String> deliveredReceiptIds = new HashSet<String>();

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context ctx, PurchasingListener purchasingListener) {
        context = ctx.getApplicationContext();
        listener = purchasingListener;
    }

    /**
     * Buys a SKU. Without a store the answer is NOT_SUPPORTED; with test purchases set it is
     * SUCCESSFUL when a receipt for the SKU is among them and FAILED otherwise.
     */
    public static RequestId purchase(final String sku) {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.NOT_SUPPORTED;
                Receipt receipt = null;
                synchronized (PurchasingService.class) {
                    if (testReceipts != null) {
                        status = PurchaseResponse.RequestStatus.FAILED;
                        for (Receipt r : testReceipts) {
                            if (r.getSku() != null && r.getSku().equals(sku)) {
                                receipt = r;
                                status = PurchaseResponse.RequestStatus.SUCCESSFUL;
                                break;
                            }
                        }
                    }
                }
                PurchasingListener target = currentListener();
                if (target != null) {
                    target.onPurchaseResponse(new PurchaseResponse(requestId, status,
                            new UserData(getUserId()), receipt));
                }
            }
        });
        return requestId;
    }

    /**
     * Asks for the user's receipts: all of them when reset is true, otherwise those not answered
     * before. Without a store the answer is NOT_SUPPORTED with an empty list.
     */
    public static RequestId getPurchaseUpdates(final boolean reset) {
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            @Override
            public void run() {
                PurchaseUpdatesResponse.RequestStatus status =
                        PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED;
                List<Receipt> receipts = new ArrayList<Receipt>();
                synchronized (PurchasingService.class) {
                    if (testReceipts != null) {
                        status = PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
                        for (Receipt r : testReceipts) {
                            if (reset || !deliveredReceiptIds.contains(r.getReceiptId())) {
                                receipts.add(r);
                                deliveredReceiptIds.add(r.getReceiptId());
                            }
                        }
                    }
                }
                PurchasingListener target = currentListener();
                if (target != null) {
                    target.onPurchaseUpdatesResponse(
                            new PurchaseUpdatesResponse(requestId, status, receipts, false));
                }
            }
        });
        return requestId;
    }

    /**
     * Test hook (nothing in the app calls it): from now on the store exists and holds these
     * receipts, so purchases of their SKUs succeed and purchase updates list them. Null removes
     * the store again.
     */
    public static synchronized void setPurchasesForTest(List<Receipt> receipts) {
        testReceipts = receipts == null ? null : new ArrayList<Receipt>(receipts);
        deliveredReceiptIds.clear();
    }

    private static synchronized PurchasingListener currentListener() {
        if (listener == null) {
            Log.w(TAG, "no PurchasingListener registered: answer dropped");
        }
        return listener;
    }

    /**
     * The user of this install: a random id made on first use and kept in preferences.
     */
    private static synchronized String getUserId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String userId = prefs.getString(USER_ID_KEY, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(USER_ID_KEY, userId).apply();
        }
        return userId;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
