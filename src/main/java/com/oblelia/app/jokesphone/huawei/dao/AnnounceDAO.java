package com.oblelia.app.jokesphone.huawei.dao;

import com.oblelia.app.jokesphone.huawei.data.Announce;
import com.oblelia.app.jokesphone.huawei.data.AnnounceHandler;
import com.oblelia.app.jokesphone.huawei.data.ParsedAnnounceDataSet;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Downloads an announcement XML feed and parses it into splash and ticker lists, which are stored
 * in the static currentAnnounce field.
 */
public class AnnounceDAO {
	public static Announce currentAnnounce;
	protected static int lastErrorCode = 0;

	public static Announce get(String url) {
		lastErrorCode = 0;
		try {
			URL aURL = new URL(url);

			// Create an instance of the SAX Parser Factory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// AnnounceHandler matches localName, which only a namespace-aware parser fills in
			spf.setNamespaceAware(true);

			// Get a SAX Parser from the SAX Parser Factory
			SAXParser sp = spf.newSAXParser();

			// Get the XML Reader of the SAX Parser we created
			XMLReader xr = sp.getXMLReader();
			// Never load external entities referenced by the downloaded XML
			xr.setEntityResolver((publicId, systemId) -> new InputSource(
					new StringReader("")));
			// Create a new ContentHandler and apply it to the XML-Reader
			AnnounceHandler myHandler = new AnnounceHandler();
			xr.setContentHandler(myHandler);

			// The stream is opened through the Firebase Performance wrapper so the download is
			// recorded as a network trace. The reader decodes with the platform default charset.
			// The reader, and the stream under it, close when the parse ends or fails.
			try (InputStreamReader isReader = new InputStreamReader(
					FirebasePerfUrlConnection.openStream(aURL))) {
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(isReader);
				// Parse the xml-data from our URL
				xr.parse(inStream);
			}
			// Parsing has finished.

			// The handler now provides the parsed data to us.
			ParsedAnnounceDataSet parsedDataSet = myHandler
					.getParsedData();
			// currentAnnounce is replaced only after parsing finishes without an exception. If any
			// step fails, the previous value stays.
			currentAnnounce = new Announce();
			currentAnnounce._splashList = parsedDataSet
					.getExtractedSplashs();
			currentAnnounce._tickerList = parsedDataSet
					.getExtractedTickers();
		} catch (Exception e) {
			e.printStackTrace();
			lastErrorCode = 0;
			return null;
		}
		return null;
	}

	public static int error() {
		lastErrorCode = 0;
		return lastErrorCode;
	}
}
