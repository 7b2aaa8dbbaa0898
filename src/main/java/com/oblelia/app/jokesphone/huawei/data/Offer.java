/*
 * Plain holder of one offer: text fields plus one integer field.
 */
package com.oblelia.app.jokesphone.huawei.data;

public class Offer {
    public String id;
    public String dsc;
    public String pic;
    public String act;
    public String url;
    public int crd;
}
