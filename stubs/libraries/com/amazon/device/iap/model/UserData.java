/*
 * Stand-in for the Amazon In-App Purchasing SDK's UserData (com.amazon.device.iap.model), which
 * cannot be used on this host. Written from the app's callers; not the vendor's code.
 */
package com.amazon.device.iap.model;

/**
 * The Appstore user a response belongs to.
 */
public final class UserData {

    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "UserData(" + userId + ")";
    }
}
