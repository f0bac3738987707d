/*
 * Stand-in for the Google Play licensing library's LicenseCheckerCallback
 * (com.android.vending.licensing, the old package): not to be had here (see BUILD-NOTES.md).
 * Written from the app's callers; not the vendor's code.
 */
package com.android.vending.licensing;

/**
 * Result of a licence check, called on the main thread.
 */
public interface LicenseCheckerCallback {

    /**
     * Why a check could not be made at all (as opposed to a refusal). The stand-in checker always
     * reaches its answer, so it names no cause.
     */
    enum ApplicationErrorCode {
    }

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);
}
