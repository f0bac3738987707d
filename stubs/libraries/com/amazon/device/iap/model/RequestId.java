/*
 * Stand-in for the Amazon In-App Purchasing SDK's RequestId (com.amazon.device.iap.model), which
 * cannot be used on this host. Written from the app's callers; not the vendor's code.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

/**
 * Identifies one request to the purchasing service. Responses carry an equal id, and the app keys
 * maps by it, so equality is by value.
 */
public final class RequestId {

    private final String id;

    public RequestId() {
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RequestId && id.equals(((RequestId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
