package com.oblelia.app.jokesphone;

public final class BuildConfig {
	public static final String APPLICATION_ID = "com.oblelia.app.jokesphone";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "jokesphoneandroid";
	public static final int VERSION_CODE = 317;
	public static final String VERSION_NAME = "317";
	public static final boolean DEBUG = false;
}
