/*
 * Plain holder of one message record: text fields and a read flag.
 */
package com.oblelia.app.jokesphone.huawei.data;

public class Mensajes {
    public String id,nombre,fecha,tipo,texto,phone,uid,url;
    public boolean read;
}
