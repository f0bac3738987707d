/*
 * Stand-in for the Amazon In-App Purchasing SDK's ProductDataResponse
 * (com.amazon.device.iap.model), which cannot be used on this host. Written from the app's
 * callers; not the vendor's code.
 */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/**
 * Answer to a product-data request: the known products by SKU and the SKUs the store does not
 * offer.
 */
public final class ProductDataResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus,
                               Map<String, Product> productData, Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.productData = productData;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
