/*
 * Stand-in for the Google Play licensing library's Base64DecoderException
 * (com.android.vending.licensing.util, the old package): not to be had here (see BUILD-NOTES.md).
 * Written from the app's callers; not the vendor's code.
 */
package com.android.vending.licensing.util;

/**
 * Text given to Base64.decode is not valid Base64.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
