// Stand-in for the class that the Paranoid build plugin generates (its string table is not in the
// repo). It decodes nothing: every hidden string reads as its own id.
package io.michaelrocks.paranoid;

public class Deobfuscator$jokesphone$JokesphoneandroidRelease {
    public static String getString(long id) {
        // Looks nothing up, unlike the generated class; the id's decimal digits come back.
        return String.valueOf(id);
    }
}
