/*
 * SAX callbacks that turn an announcement XML feed into Ticker and Splash objects, collected in a
 * ParsedAnnounceDataSet. startElement sets an in_ flag for each known element name, and on ticker
 * or promo it creates a fresh object holding the id attribute. endElement clears the flag, and on
 * ticker or promo it appends the current object to the data set. characters writes the text
 * gathered so far into whichever field the open flags select. The flags, the current ticker or
 * splash and the text buffer are shared state that only works when the parser calls these methods
 * in document order, and the result is read with getParsedData after parsing ends.
 */
package com.oblelia.app.jokesphone.huawei.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnnounceHandler extends DefaultHandler{

    private boolean in_outertag = false;
    private boolean in_innertag = false;
    private boolean in_AnnounceList = false;
    private boolean in_tickers = false;
    private boolean in_ticker = false;
    private boolean in_StartDate = false;
    private boolean in_EndDate = false;
    private boolean in_data = false;
    private boolean in_text_ES = false;
    private boolean in_text_EN = false;
    private boolean in_promos = false;
    private boolean in_promo = false;
    private boolean in_url_ES = false;
    private boolean in_url_IT = false;
    private boolean in_url_FR = false;
    private boolean in_url_EN = false;
    private boolean in_width = false;
    private boolean in_height = false;

    /**
     * Replaced in startDocument, so each parse starts with empty lists; the instance created here
     * is only what getParsedData returns before any parse has run.
     */
    private ParsedAnnounceDataSet myParsedAnnounceDataSet = new ParsedAnnounceDataSet();
    /**
     * The ticker being filled between its opening and closing tag; characters writes into it and
     * endElement hands it to the data set.
     */
    private Ticker ticker;
    /**
     * The promo being filled, used the same way as ticker but for promo elements.
     */
    private Splash splash;
    // The text of the element open now; the parser may hand it over in several pieces.
    private final StringBuilder text = new StringBuilder();



    public AnnounceHandler(){

    }

    /**
     * Returns the handler's own data set object; a later parse with this handler swaps in a new
     * one rather than clearing this one, so earlier results stay intact for whoever holds them.
     */
    public ParsedAnnounceDataSet getParsedData() {
        return this.myParsedAnnounceDataSet;
    }


    @Override
    public void startDocument() throws SAXException {
        // Reusing one handler for a second document drops the first document's results from the
        // handler, so callers must take getParsedData before the next parse.
        this.myParsedAnnounceDataSet = new ParsedAnnounceDataSet();
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }

    /** Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">*/
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // Clearing on every opening tag keeps one element's text from being prefixed to the next
        // element's text.
        text.setLength(0);
        if (localName.equals("outertag")) {
            in_outertag = true;
        }
        else if (localName.equals("innertag")) {
            in_innertag = true;
        } else if (localName.equals("AnnounceList")){
            in_AnnounceList = true;
        }else if (localName.equals("tickers")){
            in_tickers= true;
        }else if (localName.equals("promos")){
            in_promos = true;
        }else if (localName.equals("ticker")){
            // A new object per ticker tag makes each element its own list entry; the id comes from
            // the id attribute and is null when that attribute is absent.
            ticker = new Ticker();
            in_ticker = true;
            ticker._id = atts.getValue("id");
        }else if (localName.equals("promo")){
            in_promo = true;
            splash = new Splash();
            splash._id = atts.getValue("id");
        }else if (localName.equals("StartDate")){
            in_StartDate = true;
        }else if (localName.equals("EndDate")){
            in_EndDate = true;
        }else if (localName.equals("data")){
            in_data = true;
        }else if (localName.equals("text_ES")){
            in_text_ES = true;
        }else if (localName.equals("text_EN")){
            in_text_EN = true;
        }else if (localName.equals("url_ES")){
            in_url_ES = true;
        }else if (localName.equals("url_IT")){
            in_url_IT = true;
        }else if (localName.equals("url_FR")){
            in_url_FR = true;
        }else if (localName.equals("url_EN")){
            in_url_EN = true;
        }else if (localName.equals("width")){
            in_width = true;
        }else if (localName.equals("height")){
            in_height = true;
        }



    }

    /** Gets be called on closing tags like:
     * </tag> */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("outertag")) {
            in_outertag = false;
        }
        else if (localName.equals("innertag")) {
            in_innertag = false;
        }else if (localName.equals("AnnounceList")){
            in_AnnounceList = false;
        }else if (localName.equals("tickers")){
            in_tickers= false;
        }else if (localName.equals("ticker")){
            in_ticker = false;
            // The ticker is added only at its closing tag, after all of its child fields have been
            // written.
            myParsedAnnounceDataSet.setExtractedTicker(ticker);
        }else if (localName.equals("promos")){
            in_promos= false;
        }else if (localName.equals("promo")){
            in_promo = false;
            // Like a ticker, the splash joins the data set only when its promo element closes.
            myParsedAnnounceDataSet.setExtractedSplash(splash);
        }else if (localName.equals("StartDate")){
            in_StartDate = false;
        }else if (localName.equals("EndDate")){
            in_EndDate = false;
        }else if (localName.equals("data")){
            in_data = false;
        }else if (localName.equals("text_ES")){
            in_text_ES = false;
        }else if (localName.equals("text_EN")){
            in_text_EN = false;
        }else if (localName.equals("url_ES")){
            in_url_ES = false;
        }else if (localName.equals("url_IT")){
            in_url_IT = false;
        }else if (localName.equals("url_FR")){
            in_url_FR = false;
        }else if (localName.equals("url_EN")){
            in_url_EN = false;
        }else if (localName.equals("width")){
            in_width = false;
        }else if (localName.equals("height")){
            in_height = false;
        }

    }

    /** Gets be called on the following structure:
     * <tag>characters</tag> */
    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may split one text node across several calls; appending and then writing the
        // whole buffer each time leaves the field with the full text, e.g. chunks "Hel" then "lo"
        // end as "Hello".
        text.append(ch, start, length);
        // Tickers are checked first: inside tickers the promo branch is not reached, text outside
        // both containers is dropped, and a ticker ignores url, width and height elements.
        if(this.in_tickers){
            if(this.in_ticker){
                if(this.in_StartDate){
                    ticker._StartDate = text.toString();
                }else if(this.in_EndDate){
                    ticker._EndDate = text.toString();
                }else if (this.in_data){
                    ticker._data = text.toString();
                }else if(this.in_text_ES){
                    ticker._text_ES = text.toString();
                }else if(this.in_text_EN){
                    ticker._text_EN = text.toString();
                }

            }
        }else if(this.in_promos){
            // A splash accepts the same five text fields as a ticker plus four URLs and the two
            // size values.
            if (this.in_promo)
                if(this.in_StartDate){
                    splash._StartDate = text.toString();
                }else if(this.in_EndDate){
                    splash._EndDate = text.toString();
                }else if (this.in_data){
                    splash._data = text.toString();
                }else if(this.in_text_ES){
                    splash._text_ES = text.toString();
                }else if(this.in_text_EN){
                    splash._text_EN = text.toString();
                }else if(this.in_url_ES){
                    splash._url_ES = text.toString();
                }else if(this.in_url_IT){
                    splash._url_IT = text.toString();
                }else if(this.in_url_FR){
                    splash._url_FR = text.toString();
                }else if(this.in_url_EN){
                    splash._url_EN = text.toString();
                }else if(this.in_width){
                    // Width and height are parsed as decimal integers from the gathered text, e.g.
                    // "320" becomes 320; non-numeric text throws NumberFormatException out of this
                    // callback.
                    splash._width = Integer.parseInt(text.toString());
                }else if(this.in_height){
                    splash._height = Integer.parseInt(text.toString());
                }
        }


    }
}
