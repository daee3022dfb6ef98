/*
 * Turns RSS XML into a list of ScheduleEntryBean using XmlPullParser. Each parse overload
 * positions a parser on the root element and hands it to readItems. readItems expects a channel
 * element next and builds one bean per item through readItem, skipping other elements whole with
 * depth counting. readXml, readEnclosure and readText pull out element text and attributes.
 * readUrl, readUrlData and readUrlRef read url elements into Url objects and resolve ref
 * attributes against a list.
 */
package com.elmeza.radiolight;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSXmlParser {
    // We don't use namespaces
    private static final String ns = null;
    /**
     * Fallback id for readUrl when the id attribute is missing or not a number.
     */
    private static int defaultId = 0;

    
    public List<ScheduleEntryBean> parse(RadioLight appContext) throws XmlPullParserException, IOException {
    	InputStream inputStream = null;
        XmlPullParserFactory pullParserFactory;
        XmlPullParser parser;
		pullParserFactory = XmlPullParserFactory.newInstance();
		pullParserFactory.setValidating(false);
        parser = pullParserFactory.newPullParser();              
        parser.setInput(inputStream, null);
        parser.nextTag();
        
        return readItems(parser);
    }
    
    /**
     * The stream is closed in finally, even when parsing throws; parse exceptions still propagate
     * to the caller.
     */
    public List<ScheduleEntryBean> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
        	XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            
            return readItems(parser);
        } finally {
            in.close();
        }
    }
    
    /**
     * Any exception is printed and null is returned, because sl is still unassigned when readItems
     * throws.
     */
    public List<ScheduleEntryBean> parse(String xml) {
    	List<ScheduleEntryBean> sl = null;
        try {
        	XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            
            sl = readItems(parser);
        } catch (Exception e) {
        	e.printStackTrace();
        	return sl;
        }
        return sl;
    }
    // Steps through the channel looking for item tags and collects them in a List.
    private List<ScheduleEntryBean> readItems(XmlPullParser parser) throws XmlPullParserException, IOException {
    	List<ScheduleEntryBean> tempItems = new ArrayList<ScheduleEntryBean>();

    	// The second step into the document. For "<rss><channel>", nextTag in parse lands on rss
    	// and this call lands on channel; require throws if the next element is anything else.
    	parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ns, "channel");
	// The loop stops at the channel's end tag because readItem and skip each consume a whole
	// element, including its end tag. Text and whitespace events are passed over by the continue.
	while (parser.next() != XmlPullParser.END_TAG) {
		int eventType = parser.getEventType();
		if (eventType != XmlPullParser.START_TAG) {
		    continue;
		}
		String name = parser.getName();
		if(name.equals("item")){
			tempItems.add(readItem(parser));
		}else {
			skip(parser);
		}
	}

	return tempItems;

    }
    // Parses the contents of an item: title, description, pubDate and a link,
    // keeping the first link that points to an mp3.
    private ScheduleEntryBean readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, ns, "item");
		String title = "";
		String description = "";
		String link = "";
		String pubDate = "";

		// link, url, guid and enclosure each overwrite link until a value containing ".mp3" is
		// stored. After that those tags are skipped. For example, link "page.html" followed by
		// enclosure "a.mp3" yields "a.mp3".
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
			    continue;
			}
			String name = parser.getName();
			if (name.equals("title")) {
			    // When an item has several title elements, the last one wins.
			    title = readXml(parser, name);
			} else if (name.equals("description")) {
			    description = readXml(parser,name);
			}else if (name.equals("link") && !link.contains(".mp3")) {
			    link = readXml(parser,name);
			}else if (name.equals("url") && !link.contains(".mp3")) {
			    link = readXml(parser,name);
			}else if (name.equals("pubDate")) {
			    pubDate = readXml(parser,name);
			}
			else if (name.equals("guid") && !link.contains(".mp3")) {
			    link = readXml(parser,name);
			}
			else if (name.equals("enclosure") && !link.contains(".mp3")) {
			    link = readEnclosure(parser);
			} else {
			    skip(parser);
			}
		}
		// The last argument is true whenever the chosen link lacks ".mp3". For example,
		// "page.html" gives true and "a.mp3" gives false.
		return new ScheduleEntryBean(description, title, link, pubDate, !link.contains(".mp3"));
    }
    
    /**
     * Any exception here is logged and turned into an empty string instead of propagating to
     * readItem.
     */
    private String readXml(XmlPullParser parser, String name)
		throws IOException, XmlPullParserException {
        String temp = "";
        try {
		parser.require(XmlPullParser.START_TAG, ns, name);
		
		temp = readText(parser);
		parser.require(XmlPullParser.END_TAG, ns, name);
	} catch (Exception e) {
		Log.d("RssXmlParser", "The Parser failed on ReadXml!");
        	e.printStackTrace();
        	temp = "";
	}
        return temp;
    }
    
    /**
     * The value comes from the url attribute, not from element text. nextTag must then reach the
     * closing enclosure tag; any failure returns an empty string.
     */
    private String readEnclosure(XmlPullParser parser) throws IOException, XmlPullParserException{
        String temp = "";
        
        try {
		parser.require(XmlPullParser.START_TAG, ns, "enclosure");
		temp = parser.getAttributeValue(null, "url");
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, ns, "enclosure");
	} catch (Exception e) {
        	e.printStackTrace();
        	temp = "";
	}
        return temp;
    }

    
    /**
     * Parses a url tag into a Url.
     */
    Url readUrl(XmlPullParser parser) throws XmlPullParserException, IOException {
        Url.UrlType utype = null;
        String address = "";
        parser.require(XmlPullParser.START_TAG, ns, "url");
        
        // For id="7" this becomes 7. A missing or non-numeric id makes parseInt throw
        // NumberFormatException, which leaves anid at defaultId.
        int anid = defaultId;
        try {
        	anid = Integer.parseInt(parser.getAttributeValue(null, "id"));
        } catch (NumberFormatException e) {
            Log.d("", "The ID failed!");
        }
        try {
			// parser.next() runs only when the type parses. An unknown or missing type leaves
			// utype null and the parser still on the start tag when readUrlData runs.
			utype = Url.UrlType.valueOf(parser.getAttributeValue(null, "type"));
			parser.next();
		} catch (Exception e) {
			Log.d("", "The type failed!");
       	}
        try {
			address = readUrlData(parser);
		} catch (Exception e) {
			Log.d("", "The URL failed!");
	     }
        // Advances past the address toward the url end tag.
        parser.next();
        return new Url(utype, address, anid);
    }
    
    /**
     * This method will grab the URL items data and return either the CDATA contents or the
     * regular XML text() contents
     */
    private String readUrlData(XmlPullParser parser) throws XmlPullParserException, IOException {
        // getText returns null while the parser sits on a start tag. nextToken, unlike next,
        // reports a CDATA section as CDSECT, and its content is then read.
        String url = parser.getText();
        if (url == null) { //Check for CDATA
            int i = parser.nextToken();
            if(i == XmlPullParser.CDSECT) {
                url = parser.getText();
                Log.d("CDATA: " , url);
            }
        }
        return url;
    }
    
    /**
     * This occurs if the url points to a reference rather than an actual url
     */
    Url readUrlRef(XmlPullParser parser, List<Url> urls) throws IOException, XmlPullParserException {
        // A non-numeric or missing ref makes parseInt throw to the caller. If no id matches, the
        // loop ends on the last element and that element is returned; an empty list returns null.
        Url aUrl = null; //The return variable, null by default
        parser.require(XmlPullParser.START_TAG, ns, "url");
        String temp = parser.getAttributeValue(null, "ref");
        parser.nextTag();
        int aUrlRef = Integer.parseInt(temp);
        //Loop through the urls to find the ref position
        for(ListIterator<Url> it = urls.listIterator(); it.hasNext(); ) {
            aUrl = it.next();
            if(aUrlRef == aUrl.id) {
                break;
            }
        }
        return aUrl;
    }
    

    /**
     * For "<title>Hi</title>" this returns "Hi" and nextTag leaves the parser on the end tag. An
     * empty "<title/>" returns "" with the parser already on the end tag, so readXml's end-tag
     * check passes in both cases.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	String result = "";
	if (parser.next() == XmlPullParser.TEXT) {
	    result = parser.getText();
	    parser.nextTag();
	}
	return result;
    }

    // Skips tags
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // skip must start on a start tag, otherwise the depth count would be off by one.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
