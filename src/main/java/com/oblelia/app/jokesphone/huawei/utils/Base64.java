/*
 * Wraps Android's Base64 so callers choose only whether to pad; the URL_SAFE and NO_WRAP flags are
 * always set.
 */
package com.oblelia.app.jokesphone.huawei.utils;

/**
 * Web-safe Base64, which uses '-' and '_' in place of '+' and '/'.
 */
public class Base64 {

    /**
     * Encodes source on one line with no line breaks. Without padding the trailing '=' are left
     * out, so 16 bytes give 22 characters instead of 24.
     */
    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        if (!doPadding) {
            // NO_PADDING is added to the other two flags rather than replacing them.
            flags |= android.util.Base64.NO_PADDING;
        }
        return android.util.Base64.encodeToString(source, flags);
    }
}
