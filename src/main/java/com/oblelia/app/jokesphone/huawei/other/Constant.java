package com.oblelia.app.jokesphone.huawei.other;

/**
 * This page contains some constants to be used in this project.
 */
public class Constant {
    /**
     * Request code for the HMS sign-in.
     */
    public static final int REQUEST_SIGN_IN_LOGIN = 1002;

    /**
     * Request code for the HMS sign-in with authorization code.
     */
    public static final int REQUEST_SIGN_IN_LOGIN_CODE = 1003;

    /**
     * Log switch: 1 enables logging, 0 disables it.
     */
    public static final int IS_LOG = 1;

    /**
     * The app's client ID.
     */
    public static final String CLIENT_ID = "your app's client ID";
}
