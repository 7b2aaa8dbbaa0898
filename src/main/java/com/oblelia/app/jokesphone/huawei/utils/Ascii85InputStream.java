/*
 * Decodes the text lazily, one group at a time. read hands out the bytes buffered in decoded and,
 * once they run out, calls decodeGroup to refill the buffer from the next characters that are not
 * white space. On the first call skipStart consumes an optional opening marker. The started and
 * ended flags make that check run once and stop reading after the closing marker or the end of
 * input.
 */
package com.oblelia.app.jokesphone.huawei.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * InputStream
 *   -> Ascii85InputStream
 *
 * Ascii85 decoder, the inverse of Ascii85OutputStream. Every five characters, each less '!' or
 * decimal 33, form a base-85 number that gives four bytes, most significant first. Some special
 * cases are: <p>
 *
 * <ul><li>The single character 'z' stands for four zero bytes, and 'y' for four spaces
 * (0x20202020). Both may only stand between groups.
 *
 * <li>A last group of n characters (2 to 4) is padded with 'u' and gives n - 1 bytes.
 *
 * <li>An optional leading "&lt;~" is skipped and "~>" ends the data. White space, such as the
 * line breaks the encoder writes, is ignored.
 *
 * </ul>
 *
 * Any other character makes read throw an IOException.
*/
public class Ascii85InputStream extends InputStream {

    private final PushbackInputStream in;
    /**
     * Decoded bytes of the current group, handed out from pos up to length.
     */
    private final byte[] decoded = new byte[4];
    /**
     * pos is the next byte to hand out and length the count of valid bytes in decoded; pos equal
     * to length means the buffer is empty.
     */
    private int  pos;
    private int  length;
    private boolean  started;
    private boolean  ended;

    /**
    * Creates an Ascii85InputStream that reads the encoded text from input.<P>
    *
    * @param input the underlying input stream
    */
    public Ascii85InputStream(InputStream input) {
    in = new PushbackInputStream(input, 2);
    }

    /**
     * Returns the next decoded byte as 0 to 255, or -1 once "~>" or the end of the input is
     * reached.
     */
    @Override
    public int read() throws IOException {
    // The mask turns the signed byte into 0 to 255, so a 0xFF byte is not mistaken for -1.
    if (pos < length) return decoded[pos++] & 0xFF;
    if (ended) return -1;
    if (!started) skipStart();
    decodeGroup();
    if (pos < length) return decoded[pos++] & 0xFF;
    // Reached when decodeGroup met the end with no partial group, which leaves length at 0.
    return -1;
    }

    @Override
    public void close() throws IOException {
    in.close();
    }

    // Consumes a leading "<~". Anything else is pushed back and read as data.
    private void skipStart() throws IOException {
    started = true;
    int c = nextChar();
    if (c == -1) return;
    if (c == '<') {
        // Read raw rather than through nextChar, so white space after '<' cancels the marker; the
        // pushback buffer of two lets both c2 and c go back.
        int c2 = in.read();
        if (c2 == '~') return;
        if (c2 != -1) in.unread(c2);
    }
    // Not a "<~", so c is the first digit of the data.
    in.unread(c);
    }

    // Fills decoded with the next group. At the end of the data it leaves length at 0 and sets ended.
    private void decodeGroup() throws IOException {
    pos = length = 0;
    // A long, because five digits can reach 85^5 - 1 = 4437053124, more than 32 bits hold.
    long tuple = 0;
    int count = 0;
    while (true) {
        int c = nextChar();
        if (c == -1) {
            ended = true;
            break;
        }
        if (c == '~') {
            // The '>' must follow at once; white space between the two is an error.
            if (in.read() != '>') throw new IOException("Ascii85: '~' not followed by '>'");
            ended = true;
            break;
        }
        if (c == 'z' || c == 'y') {
            if (count != 0) throw new IOException("Ascii85: '" + (char) c + "' inside a group");
            byte b = (byte) (c == 'z' ? 0 : 0x20);
            for (int i = 0; i < 4; i++) decoded[i] = b;
            length = 4;
            return;
        }
        if (c < '!' || c > 'u') throw new IOException("Ascii85: illegal character " + c);
        // Each digit's value is its character less '!', so '!' is 0 and 'u' is 84.
        tuple = tuple * 85 + (c - '!');
        if (++count == 5) {
            putBytes(tuple, 4);
            return;
        }
    }
    // A partial last group: one character alone cannot come from the encoder.
    if (count == 1) throw new IOException("Ascii85: last group has a single character");
    if (count > 1) {
        // Padding with the highest digit 'u' makes the kept bytes come out exact.
        for (int i = count; i < 5; i++) tuple = tuple * 85 + 84;
        // For example, the final group "!!" pads to 84*85^2 + 84*85 + 84 = 614124, which is below
        // 2^24, so its one kept byte is 0.
        putBytes(tuple, count - 1);
    }
    }

    // Writes the n most significant of the four bytes of tuple into decoded.
    private void putBytes(long tuple, int n) throws IOException {
    // Five digits can exceed 32 bits, and such a group cannot come from four bytes.
    if (tuple > 0xFFFFFFFFL) throw new IOException("Ascii85: group out of range");
    // i = 0 takes bits 31 to 24, i = 1 bits 23 to 16, and so on; the cast keeps the low eight
    // bits.
    for (int i = 0; i < n; i++) decoded[i] = (byte) (tuple >>> (24 - 8 * i));
    length = n;
    }

    // Returns the next character that is not white space, or -1 at the end of the input.
    private int nextChar() throws IOException {
    int c;
    do {
        c = in.read();
    } while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0);
    return c;
    }
}
