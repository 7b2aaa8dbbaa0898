/*
 * Answers whether the device is online by delegating to Utils.isNetworkAvailable, so both share
 * one rule.
 */
package com.oblelia.app.jokesphone.huawei.utils;

import android.content.Context;

public class NetworkUtil {

    /**
     * The same check as Utils.isNetworkAvailable: true when there is an active network, and also
     * for a null context.
     */
    public static boolean isOnline(Context context) {
        return Utils.isNetworkAvailable(context);
    }
}
