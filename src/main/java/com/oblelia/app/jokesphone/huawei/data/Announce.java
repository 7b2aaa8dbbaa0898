/*
 * Holds a list of tickers, a list of splashes and a status string as plain public fields.
 */
package com.oblelia.app.jokesphone.huawei.data;

import java.util.ArrayList;

public class Announce {

    public final static String TAG = "Announce";

    public ArrayList<Ticker> _tickerList = new ArrayList<Ticker>();
    public ArrayList<Splash> _splashList = new ArrayList<Splash>();
    public String _status;
}
