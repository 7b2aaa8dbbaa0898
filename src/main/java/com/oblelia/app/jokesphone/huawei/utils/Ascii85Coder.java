package com.oblelia.app.jokesphone.huawei.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Ascii85Coder {

    /**
     * Decode Ascii85 {@link String} to byte array.
     * Assumes {@link StandardCharsets#US_ASCII} encoding
     * @param encoded Ascii85 {@link String}
     * @return the decoded bytes, or null when the content cannot be decoded
     */
    public static byte[] decodeAscii85StringToBytes(String encoded) {
        byte[] retVal;
        // The decoded length is not known up front, so bytes are collected in a list and copied
        // into an array once the stream ends.
        List<Byte> objBytes = new ArrayList<>();
        ByteArrayInputStream is = new ByteArrayInputStream(encoded.getBytes(StandardCharsets.US_ASCII));

        Ascii85InputStream decodeStream = new Ascii85InputStream(is);

        try {
            int bRead;
            while ((bRead = decodeStream.read()) != -1) {
                // read() gives 0 to 255, or -1 at the end, and the cast turns the value back into
                // a signed byte.
                objBytes.add((byte) bRead);
            }
        } catch (IOException e) {
            // A read failure gives no bytes rather than those decoded before it.
            e.printStackTrace();
            return null;
        }

        retVal = new byte[objBytes.size()];
        for (int i = 0; i < retVal.length; i++) {
            retVal[i] = objBytes.get(i);
        }

        return retVal;
    }

    /**
     * Encode byte array to Ascii85 {@link String}.
     * Assumes {@link StandardCharsets#US_ASCII} standard encoding
     * @param data byte[] to encode
     * @return {@link String} of Ascii85 encoded data
     */
    public static String encodeBytesToAscii85(byte[] data) {
        String retVal = "";
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Space compression is off, so four spaces are encoded as five digits rather than as 'y'.
        Ascii85OutputStream encodeStream = new Ascii85OutputStream(os, false);

        try {
            encodeStream.write(data);
            // flush emits the last partial group and the closing "~>". Empty input writes no
            // bytes, so "<~" is never opened and the result has no characters.
            encodeStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            retVal = os.toString("ascii");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            retVal = "";
        }

        return retVal;
    }
}
