/*
 * Encrypts strings and files with AES under a key derived on the device from a built-in password,
 * the device id and a random salt kept in preferences. getSecret builds that key once and caches
 * it for the process, and the cipher getters initialise AES ciphers from it. encryptString and
 * decryptString wrap those ciphers with zero padding and Base64, while encryptFile and decryptFile
 * stream data through a given cipher in 1 KB chunks. SHA-1 hex hashing, byte-wise xor into a UTF-8
 * string and random string generation sit alongside.
 */
package com.lorsavia.android.ScienceMagazine.auth;

import com.android.vending.licensing.util.Base64;
import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.util.LogWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {

    public static boolean ENCRYPT_FILES = true;
    
    /**
     * Set on the first successful getSecret call and never cleared, so later salt or device id
     * changes take effect only in a new process.
     */
    private static SecretKeySpec cachedSecret;
    
    private static final String LOG_TAG = "EncryptionHelper";

    // the password is split into two parts that are xor-ed together
    static final byte[] keyPartA  = new byte[24]; // placeholder
    static final byte[] keyPartB  = new byte[24]; // placeholder
    /**
     * The xor of the two arrays as UTF-8 text; getSecret puts it in front of the device id.
     */
    public static final String pwd = xor(keyPartA,keyPartB);
    
    private final ThreadLocal<Cipher> encryptCipherHolder = new ThreadLocal<Cipher>();
    /**
     * Both holders are filled only on the thread that runs the constructor; other threads get no
     * stored cipher.
     */
    private final ThreadLocal<Cipher> decryptCipherHolder;

    public EncryptionHelper() {
        
        encryptCipherHolder.set(getEncryptCipher());
        
        // The holder must exist before getDecryptCipher runs, since that method reads it. It is
        // empty at this point, so a new cipher is built and then stored.
        decryptCipherHolder=new ThreadLocal<Cipher>();
        decryptCipherHolder.set(getDecryptCipher());
    }

    /**
     * Builds a new cipher on each call. Any failure, for example in key derivation, is printed and
     * gives null, which makes encryptString return its input unchanged.
     */
    public static Cipher getEncryptCipher() {
        Cipher c;
        try {
            SecretKey secret = getSecret();
            c = createCipher();
            c.init(Cipher.ENCRYPT_MODE, secret);
            return c; 
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * On the constructing thread the stored cipher is reused; doFinal returns it to its
     * initialised state, so it can decrypt again. Elsewhere a new cipher is built per call.
     */
    public Cipher getDecryptCipher() {
        Cipher c;
        try {
            if (decryptCipherHolder != null && decryptCipherHolder.get() != null) {
                return decryptCipherHolder.get();
            }
            SecretKey secret = getSecret();
            c = createCipher();
            c.init(Cipher.DECRYPT_MODE, secret);
            return c;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        return Cipher.getInstance("AES");
    }
    
    public static SecretKey getSecret() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, UnsupportedEncodingException
    {
        if (cachedSecret != null) return cachedSecret;
        // The key input is the password followed by the device id; getDeviceId may create and save
        // an id on first use.
        String uniqueID = pwd + AuthenticationHelper.getDeviceId();
        String salt = "";
        byte[] raw = null;
        try {
            LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();
            salt = app.getSalt();
            // A missing salt means first use: 4 random bytes are stored Base64-encoded and saved,
            // so later runs decode the same bytes and derive the same key.
            if (salt == null) {
                LogWrapper.d(LOG_TAG, "generating new salt ");
                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                byte[] newSalt = new byte[4]; 
                sr.nextBytes(newSalt);
                salt = Base64.encode(newSalt);
                app.setSalt(salt);
                app.savePrefs();
                raw = newSalt;
            }
            else {
                raw = Base64.decode(salt);
            }
            LogWrapper.d(LOG_TAG, "salt: " + salt);
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        byte[] sha256 = null;
        
        // try SHA256, then SHA128; fall back to the raw salt and id bytes
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA256");
        }
        catch (Exception e) {
            try {
                digest = MessageDigest.getInstance("SHA128");
            }
            catch (Exception e2) {
                digest = null;
            }
        }
        // With a digest, the key material is the salt bytes followed by the id's UTF-8 bytes. A
        // digest error leaves sha256 null for the fallback below.
        if (digest != null) {
            try {
                digest.reset();
                if (raw != null) {
                    digest.update(raw);
                }
                digest.update(uniqueID.getBytes( "UTF-8" ), 0, uniqueID.length());
                sha256 = digest.digest();
            }
            catch (Exception e) {
                sha256 = null;
            }
        }
        // Without a digest result, the UTF-8 bytes of the Base64 salt text and the id are used
        // directly.
        if (sha256 == null) {
            sha256 = (salt + uniqueID).getBytes("UTF-8");
        }
        
        // make an AES 256 bit key
        byte[] keyBytes = new byte[32];
        // A 32-byte result is used as is; anything else is cut to 32 bytes or padded with the
        // value 1. For example, a 20-byte result gives 20 result bytes followed by 12 ones.
        if(sha256.length==keyBytes.length) {
            keyBytes = sha256;
        }
        else {
            for(int i=0;i<keyBytes.length;i++) {
                if(sha256.length>i) {
                    keyBytes[i] = sha256[i];
                }
                else {
                    keyBytes[i] = 1;
                }
            }
        }
        cachedSecret = new SecretKeySpec(keyBytes, "AES");
        
        return cachedSecret; 
    }
    
    /**
     * Input under 128 UTF-8 bytes is zero-filled to exactly 128 bytes before encryption, so "abc"
     * becomes 3 bytes plus 125 zeros; longer input is encrypted as is. Output is Base64, and on
     * any failure the input comes back unchanged.
     */
    synchronized public String encryptString(String plainText) {
        try {
            byte[] plainBytes = plainText.getBytes("UTF-8");
            if (plainBytes.length < 128) {
                byte[] tmp = new byte[128];
                for (int i=0; i<tmp.length; i++) {
                    if (i < plainBytes.length) {
                        tmp[i] = plainBytes[i];
                    }
                    else {
                        tmp[i] = 0;
                    }
                }
                plainBytes = tmp;
            }
            Cipher c = getEncryptCipher();
            byte[] be = c.doFinal(plainBytes);
            return Base64.encode(be);
        }
        catch (Exception e) {
            LogWrapper.e(LOG_TAG, LogWrapper.getStackTraceString(e));
        }
        return plainText;
    }
    
    /**
     * Because trailing zero bytes are trimmed, text that itself ends in U+0000 characters loses
     * them as well. Bad Base64, a wrong key or a null cipher make it return the ciphertext
     * unchanged.
     */
    synchronized public String decryptString(String ciphertext) {
        try {
            byte[] cipherbytes = Base64.decode(ciphertext);
            Cipher c=getDecryptCipher();
            byte[] cleartext = c.doFinal(cipherbytes);
            // the zero fill that encryptString adds to short text is dropped
            int length = cleartext.length;
            while (length > 0 && cleartext[length - 1] == 0) {
                length--;
            }
            return new String(cleartext, 0, length, "UTF-8");
        }
        catch (Exception e) {
            LogWrapper.e(LOG_TAG, LogWrapper.getStackTraceString(e));
        }
        return ciphertext;
    }
    
    /**
     * Each character is drawn uniformly by sr.nextInt from the 62 digits and letters; a negative
     * length throws NegativeArraySizeException.
     */
    public static String generateRandomString(SecureRandom sr, int length) {
        String dictionary="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        char[] chars=new char[length];
        for(int i=0;i<length;i++) {
            chars[i] = dictionary.charAt(sr.nextInt(dictionary.length()));
        }
        return new String(chars);
    }
    
    /**
     * Copies the input through the cipher in reads of up to 1024 bytes. Closing the
     * CipherOutputStream in the finally block writes the final block and closes outStream, so
     * output is complete only after it runs. Both streams are closed on every path and close
     * errors are ignored.
     */
    public static void encryptFile(InputStream inStream,OutputStream outStream,Cipher c) throws IOException {
        
        CipherOutputStream encryptionOutputStream = null;
        
        try {
            LogWrapper.d(LOG_TAG, "Encrypting " + outStream.toString());
            byte[] plaintext = new byte[1024];
            
            encryptionOutputStream = 
                new CipherOutputStream(outStream, c);

            for (int count = inStream.read(plaintext); count >= 0; count = inStream.read(plaintext)) {
                encryptionOutputStream.write(plaintext, 0, count);
            }
            LogWrapper.d(LOG_TAG,"Encrypted "+encryptionOutputStream.toString());
        }
        catch (Exception e) {
            LogWrapper.w(LOG_TAG,e.getMessage());
            throw e;
        }
        finally {
            try {
                if(encryptionOutputStream!=null) {
                    encryptionOutputStream.close();
                }
                else {
                    outStream.close();
                }
                inStream.close();
            }
            catch (IOException e) {
            }
        }
    }
    
    /**
     * Writes decrypted data in chunks of up to 1024 bytes and closes outStream only after the
     * whole input is read. inStream stays open for the caller, and on an IOException no stream is
     * closed here.
     */
    public static void decryptFile(InputStream inStream, OutputStream outStream,Cipher c) throws IOException {
        try {
            CipherInputStream decryptionInputStream = null;

            byte[] plaintext = new byte[1024];
            decryptionInputStream = new CipherInputStream(inStream, c);
            int count = decryptionInputStream.read(plaintext);
            while (count >= 0) {
                outStream.write(plaintext, 0, count);
                count = decryptionInputStream.read(plaintext);
            }

            outStream.close();
        }
        catch (IOException e) {
           // the caller learns that the output is incomplete
           throw e;
        }
    }
    
    /**
     * Each byte becomes two lowercase hex digits, high nibble first; the unsigned shift plus mask
     * maps a negative byte such as -1 to "ff".
     */
    private static String toHexString(byte buf[]) {
        StringBuffer strbuf = new StringBuffer();
        for( int i=0; i<buf.length; i++ ) {
            int byte_d = buf[i];
            int byte_h = (byte_d>>>4) & 0x0f;
            int byte_l = (byte_d    ) & 0x0f;

            if( 0<= byte_h && byte_h <= 9 ) strbuf.append( (char)('0'+byte_h) );
            else                            strbuf.append( (char)('a'+byte_h-10) );
            if( 0<= byte_l && byte_l <= 9 ) strbuf.append( (char)('0'+byte_l) );
            else                            strbuf.append( (char)('a'+byte_l-10) );
        }
        return strbuf.toString();
    } 
    
    /**
     * Returns the 40-character lowercase hex form of the 20-byte SHA-1 digest, or null if hashing
     * fails; AuthenticationHelper builds its cdfdi value with it.
     */
    public static String getSHAHash(String email) {
        try  {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(email.getBytes( "UTF-8" ), 0, email.length());
            byte[] sha1hash = md.digest();
            String output = toHexString(sha1hash);
            return output;
        } catch( Exception e ) {
            LogWrapper.e(LOG_TAG, LogWrapper.getStackTraceString(e));
        }
        return null;
    }
    
    // byte level xor method
    public static String xor(byte[] a1, byte[] a2) {
        // The result takes a1's length, so a2 must be at least as long; for example, bytes 0x0F
        // and 0xF0 give 0xFF. Byte sequences that are not valid UTF-8 are replaced while decoding,
        // so the string may not map back to the xor bytes.
        byte[] result = new byte[a1.length];
        for (int i=0; i<a1.length; i++) {
            result[i] =(byte) (a1[i]^a2[i]);
            
        }
        try {
            return new String(result,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    // string level xor method
    public static String xor(String s1, String s2) {
        // Lengths are compared in UTF-8 bytes, so s2 must encode to at least as many bytes as s1.
        try {
            return xor(s1.getBytes("UTF-8"), s2.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s1;
    }
    
    /**
     * Logs each byte as a signed decimal followed by a space, so {1, -1} logs "BYTES: 1 -1 ".
     */
    public static void printBytes(byte[] arg) {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<arg.length;i++) {
            sb.append(arg[i] + " ");
        }
        LogWrapper.d(LOG_TAG, "BYTES: " + sb.toString());
    }
}
