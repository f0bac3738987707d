/*
 * Stand-in for the Amazon In-App Purchasing SDK's Receipt (com.amazon.device.iap.model), which
 * cannot be used on this host. Written from the app's callers; not the vendor's code.
 */
package com.amazon.device.iap.model;

import java.util.Date;

/**
 * Proof of one purchase. The stand-in store never makes one by itself: only a test hands receipts
 * in, through PurchasingService.setPurchasesForTest.
 */
public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate,
                   boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        return "Receipt(" + receiptId + ", " + sku + ", " + productType + ")";
    }
}
