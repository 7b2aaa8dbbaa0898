/*
 * An empty class with no fields, constructors or methods of its own.
 */
package com.oblelia.app.jokesphone.huawei.data;

public class Credit {

}
