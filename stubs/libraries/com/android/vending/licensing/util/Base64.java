/*
 * Stand-in for the Google Play licensing library's Base64 (com.android.vending.licensing.util, the
 * old package): not to be had here (see BUILD-NOTES.md). Written from the app's callers; not the
 * vendor's code. The work is done by java.util.Base64.
 */
package com.android.vending.licensing.util;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks).
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /**
     * Throws Base64DecoderException when the text is not valid Base64.
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
