/*
 * Stand-in for the Amazon In-App Purchasing SDK's PurchaseResponse
 * (com.amazon.device.iap.model), which cannot be used on this host. Written from the app's
 * callers; not the vendor's code.
 */
package com.amazon.device.iap.model;

/**
 * Answer to a purchase request. The receipt is null unless the purchase succeeded.
 */
public final class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData,
                            Receipt receipt) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return "PurchaseResponse(" + requestId + ", " + requestStatus + ", " + receipt + ")";
    }
}
