package com.oblelia.app.jokesphone.huawei.other;

/**
 * Callback for IAP API calls.
 */
public interface IapApiCallback<T> {
    /**
     * The invocation of the onSuccess callback.
     *
     * @param result The result of the method call.
     */
    void onSuccess(T result);

    /**
     * The invocation of the onFail callback when the method call fails.
     *
     * @param exception The exception describing the failure.
     */
    void onFail(Exception exception);
}
