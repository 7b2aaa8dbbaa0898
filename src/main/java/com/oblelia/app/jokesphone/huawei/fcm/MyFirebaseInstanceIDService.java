/*
 * Empty class with no members and no behaviour.
 */
package com.oblelia.app.jokesphone.huawei.fcm;

public class MyFirebaseInstanceIDService {

}
