/*
 * Single-method callback through which a Status object is handed over.
 */
package com.oblelia.app.jokesphone.huawei.utils;

public interface StatusCallbackInterface {
    void callback(Status status);
}
