/*
 * Stand-in for the Amazon In-App Purchasing SDK's UserDataResponse
 * (com.amazon.device.iap.model), which cannot be used on this host. Written from the app's
 * callers; not the vendor's code.
 */
package com.amazon.device.iap.model;

/**
 * Answer to a user-data request.
 */
public final class UserDataResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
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

    @Override
    public String toString() {
        return "UserDataResponse(" + requestId + ", " + requestStatus + ", " + userData + ")";
    }
}
