/*
 * Groups the app's custom permission names as string constants, reachable as
 * Manifest.permission.NAME wherever code needs to check or request one.
 */
package com.oblelia.app.jokesphone;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.oblelia.app.jokesphone.permission.C2D_MESSAGE";
    public static final String PROCESS_PUSH_MSG = "com.oblelia.app.jokesphone.permission.PROCESS_PUSH_MSG";
    public static final String PUSH_PROVIDER = "com.oblelia.app.jokesphone.permission.PUSH_PROVIDER";
    public static final String PUSH_WRITE_PROVIDER = "com.oblelia.app.jokesphone.permission.PUSH_WRITE_PROVIDER";
  }
}
