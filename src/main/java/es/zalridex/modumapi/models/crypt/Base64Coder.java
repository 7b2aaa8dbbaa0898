/*
 * Encodes a string's UTF-8 bytes as standard Base64 on one line.
 */
package es.zalridex.modumapi.models.crypt;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 helper for header values
 *
 */
public class Base64Coder {

    /**
     * Encodes a text to Base64
     * @param s       text, read as UTF-8
     * @return        Base64 text on one line
     */
    public static String encodeString(String s) {
        // NO_WRAP leaves out the line breaks and the final newline that the default flags add.
        return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
