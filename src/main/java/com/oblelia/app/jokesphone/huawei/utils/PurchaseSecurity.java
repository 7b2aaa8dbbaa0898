package com.oblelia.app.jokesphone.huawei.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods for verifying purchase signatures on the device.
 */
public class PurchaseSecurity {
    private static final String TAG = "IABUtil/Security";
    /**
     * Base64 X.509 public key that verifyValidSignature uses for every purchase check.
     */
    public final static String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAobQ7So+kjlcxjw42g1+tUd8W7o4aSn60mDHYSsycRTfUbCfZwkhmMiBo1fRLPxRWmvi2sErZ0OAyyHHzAB4nvxTwmbadMlVPzgDsoOgUQLR1m3eS+1nRWTKh/b7L4eEIKcggy/DUJasf0irRndwlx5s8PWFJRaHrvZJO6z95MZPEh1IYofuPp//puwW8iwKwg+1+caRwcQ1bcvQ3hEsvJK3J6/vmz7/c1+LakwyKvnHfPJ6OQHGTFLlEoq6GCPaBaXVp2WC4B2tZDc0HnCubi4WbofOae1zBQyA4wGFbGAe+Z46FtmcpU/ENQ/lIUvlkva5f/vyDSwdqPlKWNC88mwIDAQAB";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Must match the algorithm the purchase signatures were made with. A mismatch makes every
     * verification return false.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies that the data was signed with the given signature, and returns
     * whether the purchase is valid.
     *
     * @param base64PublicKey
     *     the base64-encoded public key to use for verifying.
     * @param signedData
     *     the signed JSON string (signed, not encrypted)
     * @param signature
     *     the signature for the data, signed with the private key
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // Any empty input fails here, before key parsing or Base64 decoding.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // A key that cannot be parsed throws IOException here instead of returning false.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey
     *     Base64-encoded public key
     *
     * @throws IOException
     *     if the key specification is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Base64.DEFAULT accepts line breaks in the key. Invalid Base64 throws
            // IllegalArgumentException, which is not caught here.
            byte[] decodedKey = android.util.Base64.decode(encodedPublicKey, android.util.Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w(TAG, msg);
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey
     *     public key associated with the developer account
     * @param signedData
     *     signed data from server
     * @param signature
     *     server signature
     *
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // A malformed signature counts as a failed verification, not an error.
            signatureBytes = android.util.Base64.decode(signature, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the default charset, which is UTF-8 on Android. signedData must be the
            // exact text that was signed.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.w(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.w(TAG, "Signature exception.");
        }
        // Reached after an invalid key or a signature exception; both mean not verified.
        return false;
    }

    /**
     * Checks against the built-in key. Every failure, including a bad key, yields false.
     */
    public static boolean verifyValidSignature(String signedData, String signature) {
        try {
            return verifyPurchase(base64Key, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }
}
