/*
 * Stand-in for the Google Play licensing library's ValidationException
 * (com.android.vending.licensing, the old package): not to be had here (see BUILD-NOTES.md).
 * Written from the app's callers; not the vendor's code.
 */
package com.android.vending.licensing;

/**
 * An obfuscated value could not be read back (made elsewhere, or tampered with).
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
