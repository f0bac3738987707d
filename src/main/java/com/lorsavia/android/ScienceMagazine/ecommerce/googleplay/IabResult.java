package com.lorsavia.android.ScienceMagazine.ecommerce.googleplay;

/**
 * Outcome of a Google Play billing step: a billing response code (0 = OK, see the
 * BILLING_RESPONSE_RESULT_* codes in IabHelper) and a message for the log.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
