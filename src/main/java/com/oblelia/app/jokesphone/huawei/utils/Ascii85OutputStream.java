package com.oblelia.app.jokesphone.huawei.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * FilterOutputStream
 *   -> Ascii85OutputStream
 *
 * Ascii85
 * The Ascii85 algorithm divides the input block into 32-bit segments
 * (interpreted as base-256 numbers) and encodes each segment to a base-85
 * number of five bytes. The result contains these five bytes, with each
 * byte incremented by '!' or decimal 33 and transmitted starting with the
 * most-significant byte. Some special cases are: <p>
 *
 * <ul><li>If the segment is zero, it is represented by a single character
 * 'z' instead of converting it to five '!' characters, which would have
 * been the normal result.
 *
 * <li>If the segment is 0x20202020 (the ascii for four spaces) and space
 * compression is enabled, then it is represented by the single character 'y'.
 * This special case is not part of the original Ascii85 algorithm.
 *
 * <li>The encoded data starts with "&lt;~" and the end of the message is
 * signaled by "~>".
 *
 * </ul>
 *
*/
public class Ascii85OutputStream extends FilterOutputStream {

    // various data fields :

    private int  pos;
    /**
     * Number of bytes (0 to 3) already packed into tuple for the current group.
     */
    private int  count;
    /**
     * The current four-byte group, with its first byte in the top eight bits.
     */
    private int  tuple;
    /**
     * Column limit that pos is checked against before a line break.
     */
    private int  width;
    private boolean  encoding;
    private boolean  useSpaceCompression;

    /**
    * Creates an Ascii85OutputStream with default line width.<P>
    *
    * @param output the underlying output stream
    */
    public Ascii85OutputStream(OutputStream output) {
    super(output);
    width = 72;
    }

    /**
    * Creates an Ascii85OutputStream with default line width.<P>
    *
    * @param output the underlying output stream
    * @param spaceCompression true if <I>y</I> short-cut is used,
    *        false otherwise.
    */
    public Ascii85OutputStream(OutputStream output, boolean spaceCompression) {
    // Delegates first so width starts at 72 before the flag is set.
    this(output);
    useSpaceCompression = spaceCompression;
    }

    /**
    * Creates an Ascii85OutputStream with specified line width.<P>
    *
    * @param output the underlying output stream
    * @param lineWidth the line width
    * @param spaceCompression true if <I>y</I> short-cut is used,
    *        false otherwise.
    */
    public Ascii85OutputStream(OutputStream output, int lineWidth,
                              boolean spaceCompression) {
    this(output);
    width = lineWidth;
    useSpaceCompression = spaceCompression;
    }

    /**
     * Called lazily from write, so "<~" is only written once data arrives. pos starts at 2 to
     * count those two characters.
     */
    private void startEncoding() throws IOException {
    out.write('<');
    out.write('~');
    pos = 2;
    encoding = true;
    }

    @Override
    public void write(int value) throws IOException {
    if (!encoding) startEncoding();
    // count is post-incremented, so at case 3 it is already 4 and encode writes all five digits.
    switch(count++) {
      // Masking with 0xFF drops the sign extension of negative bytes. For example, bytes 0x4D 0x61
      // 0x6E 0x00 pack to 0x4D616E00.
      case 0:  tuple |= (value & 0xFF) << 24; break;
      case 1:  tuple |= (value & 0xFF) << 16; break;
      case 2:  tuple |= (value & 0xFF) << 8;  break;
      case 3:
                        tuple |= (value & 0xFF);
                        // Only a full group of four zero bytes becomes 'z'. A zero partial group
                        // at flush is written as digits.
                        if (tuple == 0) {
                    out.write('z');
                    // The break follows the character written once pos has reached width, so a
                    // line holds width + 1 characters.
                    if (pos++ >= width) {
                    pos = 0;
                    out.write('\r');
                    out.write('\n');
                    }
                } else if (useSpaceCompression && tuple == 0x20202020) {
                    out.write('y');
                    if (pos++ >= width) {
                    pos = 0;
                    out.write('\r');
                    out.write('\n');
                    }
                } else {
                    encode(tuple, count);
                }
        // Both must be reset, because the next group ORs into tuple and count selects the shift.
        tuple = count = 0;
    }
    }

    /**
    * Write value unencoded.<P>
    *
    * Use method with care.
    *
    * @param value the part of a character to write unencoded
    *
    * @exception IOException if an I/O error occurs
    */
    public void writeUnencoded(int value) throws IOException {
    // Goes straight to the underlying stream, so the value neither joins a group nor advances pos.
    super.write(value);
    }

    /**
    * Write value unencoded.<P>
    *
    * Use method with care.
    *
    * @param values the n characters to write unencoded
    *
    * @exception IOException if an I/O error occurs
    */
    public void writeUnencoded(byte values[]) throws IOException {
    writeUnencoded(values, 0, values.length);
    }

    /**
    * Write value unencoded.<P>
    *
    * Use method with care.
    *
    * @param values the n characters to write unencoded
    * @param off number of bytes offset
    * @param len number of bytes to write
    *
    * @exception IOException if an I/O error occurs
    */
    public void writeUnencoded(byte values[], final int off, final int len) throws IOException {
    for (int i = 0; i < len; i++)
        writeUnencoded(values[off + i]);
    }

    // Computes all five base-85 digits, then writes the count + 1 most significant ones
    private void encode(int tuple, int count) throws IOException {
    byte code[] = new byte[5];
    // Masking into a long treats tuple as unsigned. 0xFFFFFFFF is 4294967295, still below 85^5 =
    // 4437053125, so five digits always suffice.
    long value = tuple & 0xFFFFFFFFL;
    short i = 0;
    // Digits are stored least significant first, then written from code[4] down.
    do { code[i++] = (byte)(value % 85);
         value /= 85;
       } while (i < 5);
    // count + 1 digits are written. A partial group of n bytes yields n + 1 characters (one byte
    // gives two), and a full group with count 4 gives five.
    do { out.write(code[--i] + '!');
         if (pos++ >= width) {
       pos = 0;
       out.write('\r');
       out.write('\n');
         }
       } while (count-- > 0);
    }

    @Override
    public void flush() throws IOException {
    if (encoding) {
      // A leftover group of one to three bytes is encoded as if it were padded with zeros.
      if (count > 0) encode(tuple, count);
      // Moves "~>" to a new line when it would run past width.
      if (pos + 2 > width) {
    out.write('\r');
    out.write('\n');
      }
      out.write('~');
      out.write('>');
      out.write('\r');
      out.write('\n');
      // Ends the block, so the next write starts a fresh one with "<~".
      encoding = false;
      count = tuple = 0;
    }
    super.flush();
    }

    /**
     * Holds application constants and takes no part in encoding.
     */
    public static class ModelConstants {
        // the debug mode settings
        public static final boolean DEBUG_MODE = false;

        public static final String DEBUG_TAG = "api_modum_android";

        // server error codes
        public static final String USER_NOT_FOUND_STRING      = "E_NO_USER";
        public static final String DUP_ERROR_STRING           = "E_DUP";
        public static final String DB_ERROR_STRING            = "E_DB";
        public static final String WRONG_PASS_STRING          = "E_PASS";
        public static final String REFUSED_OP_ERROR_STRING    = "E_REFUSED";
        public static final String PERMISSION_ERROR_STRING    = "E_PERMISSION";
        public static final String TIMEOUT_ERROR_STRING       = "E_TIMEOUT";
        public static final String DEVICE_ERROR_STRING        = "E_DEV";
        public static final String MISSING_ERROR_STRING       = "E_MISSING";
        public static final String NO_ERROR_STRING            = "NO_ERROR";
        public static final String UNKNOWN_ERROR_STRING       = "E_UNKNOWN";
        public static final String NO_INTERNET_CONN_STRING    = "E_NO_INTERNET";
        public static final String NO_MATCH_ERROR_STRING      = "E_NO_MATCH";
        public static final String FORMAT_ERROR_STRING        = "E_FORMAT";
        public static final String TYPE_ERROR_STRING          = "E_TYPE";
        public static final String RANGE_ERROR_STRING         = "E_RANGE";
        public static final String NO_RESPONSE_FROM_SERVER    = "NO_RESPONSE_FROM_SERVER";

        // get and post methods
        public static final String httpGetMethod    = "GET";
        public static final String httpPostMethod   = "POST";

        public static final String ANDROID_PHONE_TYPE = "adr";

        /**
         * Unlike the other fields, these are mutable and are replaced through the setters below.
         */
        public static String CRYPT_KEY = "";
        public static String UV = "";

        // policies
        public static final int BALANCE_POLICY      = 1;
        public static final int MASTER_SLAVE_POLICY = 0;

        // setters
        public static void setCryptKey(String key) {
            CRYPT_KEY = key;
        }
        public static void setUV(String uv){ UV = uv; }
    }
}
