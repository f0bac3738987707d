/*
 * Stand-in for the Google Play licensing library's ServerManagedPolicy
 * (com.android.vending.licensing, the old package): not to be had here (see BUILD-NOTES.md).
 * Written from the app's callers; not the vendor's code.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * The policy that would keep the licence server's answers, obfuscated, in preferences. With the
 * stand-in checker there is never an answer that grants a licence, so nothing is kept.
 */
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
