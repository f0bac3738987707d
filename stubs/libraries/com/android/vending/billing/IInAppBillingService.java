/*
 * Stand-in for the interface of Google Play's in-app billing service, version 3
 * (com.android.vending.billing): Google's interface definition is not to be had here. Written by
 * hand from the app's caller (IabHelper); not the vendor's code. Only the calls IabHelper makes.
 *
 * There is no proxy: asInterface answers only a service in this process (the stand-in
 * InAppBillingService, bound by the host as a device binds the Play Store).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The billing service: item types are "inapp" and "subs"; answers carry a billing response code
 * (0 = OK) as the int or under "RESPONSE_CODE".
 */
public interface IInAppBillingService extends IInterface {

    /** Response code whether the app may bill items of the type. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * Bundle with "RESPONSE_CODE" and, when 0, "BUY_INTENT": a PendingIntent for the store's buy
     * screen, whose activity result carries "RESPONSE_CODE" and "INAPP_PURCHASE_DATA" (JSON).
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /**
     * Bundle with "RESPONSE_CODE", "INAPP_PURCHASE_DATA_LIST" (the owned items' purchase data) and
     * "INAPP_CONTINUATION_TOKEN" while more follow.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** The service's side: its binder is the service itself. */
    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
