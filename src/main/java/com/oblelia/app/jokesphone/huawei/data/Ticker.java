/*
 * Holds one ticker read from the announcement XML: id, start and end dates, data, and Spanish and
 * English text.
 */
package com.oblelia.app.jokesphone.huawei.data;

public class Ticker {

    public static String TAG = "Ticker";


    public String _id;
    public String _StartDate;
    public String _EndDate;
    public String _text_ES;
    public String _data;
    public String _text_EN;

}
