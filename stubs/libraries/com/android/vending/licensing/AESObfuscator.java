/*
 * Stand-in for the Google Play licensing library's AESObfuscator (com.android.vending.licensing,
 * the old package): not to be had here (see BUILD-NOTES.md). Written from the app's callers; not
 * the vendor's code.
 */
package com.android.vending.licensing;

import com.android.vending.licensing.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES obfuscation bound to a salt, the application id and the device id: a value made on one
 * device or by one app does not read back on another. The key and IV come from a SHA-256 digest
 * of the three; the application id is put in front of the plain text so that reading back can
 * tell a wrong key or a tampered value.
 */
public class AESObfuscator implements Obfuscator {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    private final String header;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(String.valueOf(applicationId).getBytes(StandardCharsets.UTF_8));
            digest.update(String.valueOf(deviceId).getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            key = new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES");
            iv = new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
        header = applicationId + "\n";
    }

    @Override
    public String obfuscate(String original) {
        if (original == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return Base64.encode(cipher.doFinal((header + original).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES unavailable", e);
        }
    }

    @Override
    public String unobfuscate(String obfuscated) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        String plain;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            plain = new String(cipher.doFinal(Base64.decode(obfuscated)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ValidationException(e.getMessage() + ": " + obfuscated);
        }
        if (!plain.startsWith(header)) {
            throw new ValidationException("header not found: " + obfuscated);
        }
        return plain.substring(header.length());
    }
}
