/*
 * Collects tickers and splashes in the order the XML handler finishes them; the setExtracted
 * methods append, and the getters return the live lists themselves, not copies.
 */
package com.oblelia.app.jokesphone.huawei.data;

import java.util.ArrayList;

public class ParsedAnnounceDataSet {


    private final ArrayList<Ticker> tickerList = new ArrayList<Ticker>();
    private final ArrayList<Splash> splashList = new ArrayList<Splash>();

    ParsedAnnounceDataSet(){
    }

    public void setExtractedTicker(Ticker ticker){
        tickerList.add(ticker);
    }

    public void setExtractedSplash(Splash splash){
        splashList.add(splash);
    }

    public ArrayList<Splash> getExtractedSplashs(){
        return splashList;
    }

    public ArrayList<Ticker> getExtractedTickers(){
        return tickerList;
    }
}
