package com.oblelia.app.jokesphone.huawei;

/**
 * Values that screens pass to MainActivity in their intents.
 */
public class Constants {

    /**
     * Image URLs put into the "...IMAGES" extra. None are listed, and nothing reads the extra.
     */
    public static final String[] IMAGES = new String[] {};
}
