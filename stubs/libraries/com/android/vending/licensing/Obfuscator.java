/*
 * Stand-in for the Google Play licensing library's Obfuscator (com.android.vending.licensing, the
 * old package): not to be had here (see BUILD-NOTES.md). Written from the app's callers; not the
 * vendor's code.
 */
package com.android.vending.licensing;

/**
 * Reversible scrambling of values kept in preferences, so they cannot simply be read or copied to
 * another device or app.
 */
public interface Obfuscator {

    String obfuscate(String original);

    /** Throws ValidationException when the value was not made by this obfuscator. */
    String unobfuscate(String obfuscated) throws ValidationException;
}
