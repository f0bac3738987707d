/*
 * Stand-in for the Google Play licensing library's LicenseChecker (com.android.vending.licensing,
 * the old package): not to be had here (see BUILD-NOTES.md). Written from the app's callers; not
 * the vendor's code.
 *
 * There is no licence server: every check is refused. The public key the caller passes is not
 * kept or used, and there is no way to make a check succeed.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Asks whether this install is licensed; the answer comes later on the main thread.
 */
public class LicenseChecker {

    private static final String TAG = "LicenseChecker";

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /**
     * Always answers dontAllow(), asynchronously on the main looper.
     */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "no licence server: not licensed");
                callback.dontAllow();
            }
        });
    }
}
