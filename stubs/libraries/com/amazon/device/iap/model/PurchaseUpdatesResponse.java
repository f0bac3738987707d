/*
 * Stand-in for the Amazon In-App Purchasing SDK's PurchaseUpdatesResponse
 * (com.amazon.device.iap.model), which cannot be used on this host. Written from the app's
 * callers; not the vendor's code.
 */
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Answer to a purchase-updates request: one page of the user's receipts.
 */
public final class PurchaseUpdatesResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus,
                                   List<Receipt> receipts, boolean hasMore) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public String toString() {
        return "PurchaseUpdatesResponse(" + requestId + ", " + requestStatus + ", " + receipts
                + ")";
    }
}
