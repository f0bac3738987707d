/*
 * Stand-in for the Amazon In-App Purchasing SDK's PurchasingListener (com.amazon.device.iap),
 * which cannot be used on this host. Written from the app's callers; not the vendor's code.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Receives the purchasing service's answers, on the main thread.
 */
public interface PurchasingListener {

    void onUserDataResponse(UserDataResponse response);

    void onProductDataResponse(ProductDataResponse response);

    void onPurchaseResponse(PurchaseResponse response);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
