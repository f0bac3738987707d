package com.lorsavia.android.ScienceMagazine.ecommerce.googleplay;

/**
 * One Google Play purchase as billing reports it: its order, the purchased SKU, the purchase token
 * the server verifies, the developer payload sent with the purchase (see
 * PurchaseHelper.getGoogleAccount) and the purchase time in milliseconds.
 */
public class Purchase {

    private final String orderId;
    private final String sku;
    private final String token;
    private final String developerPayload;
    private final long purchaseTime;

    public Purchase(String orderId, String sku, String token, String developerPayload,
                    long purchaseTime) {
        this.orderId = orderId;
        this.sku = sku;
        this.token = token;
        this.developerPayload = developerPayload;
        this.purchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "Purchase(" + orderId + ", " + sku + ")";
    }
}
