/*
 * Stand-in for the Google Play licensing library's Policy (com.android.vending.licensing, the old
 * package): not to be had here (see BUILD-NOTES.md). Written from the app's callers; not the
 * vendor's code.
 */
package com.android.vending.licensing;

/**
 * How licence answers are kept between checks. The stand-in LicenseChecker never gets an answer
 * that grants a licence, so a policy has nothing to decide: it only names the kind passed in.
 */
public interface Policy {
}
