/*
 * Encrypts a text to Base64 bytes and decrypts such Base64 text back to plain bytes, using AES in
 * CBC mode with a key derived from ModelConstants.CRYPT_KEY. Each encryption draws a fresh IV and
 * stores it in front of the ciphertext, so decryption needs no other state and the two methods
 * must agree on that layout.
 */
package es.zalridex.modumapi.models.crypt;

import android.util.Base64;

import com.oblelia.app.jokesphone.huawei.utils.Ascii85OutputStream.ModelConstants;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher of the encrypted requests: AES/CBC/PKCS5Padding keyed by the SHA-256 digest of
 * ModelConstants.CRYPT_KEY. The encrypted form is text, so it can travel as a body and come back
 * as a String: the Base64 of a random 16-byte IV followed by the ciphertext.
 *
 */
public class Generator {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Encrypts a text
     * @param data    text to encrypt, read as UTF-8
     * @return        Base64 text of IV and ciphertext, as ASCII bytes
     */
    public byte[] getEncryptedData(String data) throws GeneralSecurityException {
        // A new random IV on every call means the same text never encrypts to the same output
        // twice.
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data.getBytes(UTF_8));

        // For a 5-byte text, padding gives 16 ciphertext bytes, so out holds 32 bytes and its
        // Base64 form is 44 characters.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        // NO_WRAP keeps the result on one line, with no newline characters inside it.
        return Base64.encode(out, Base64.NO_WRAP);
    }

    /**
     * Decrypts what getEncryptedData made
     * @param data    Base64 text of IV and ciphertext
     * @return        the plain bytes, UTF-8 text for a text that was encrypted
     */
    public byte[] getDecryptedData(String data) throws GeneralSecurityException {
        // DEFAULT decoding also accepts Base64 text that contains line breaks.
        byte[] in = Base64.decode(data, Base64.DEFAULT);
        // An input shorter than one IV fails here. A ciphertext part that is empty or not a whole
        // number of 16-byte blocks fails later, in doFinal.
        if (in.length < IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted data shorter than its IV");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, IV_LENGTH));
        return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
    }

    // A 256-bit AES key from the digest of the shared key.
    private static SecretKeySpec getKey() throws GeneralSecurityException {
        // The key is derived again on every call, and its 32 digest bytes select AES-256.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(ModelConstants.CRYPT_KEY.getBytes(UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
