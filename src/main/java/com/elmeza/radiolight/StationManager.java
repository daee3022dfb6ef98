/*
 * Reads stations.xml from the assets once, in a single pull-parser pass. A station element opens a
 * new Station, and the url, interval and image elements after it are added to that station until
 * the next one begins. Urls read in full are kept in a side list so later refs can point back at
 * them. getInstance keeps one shared manager, while the public no-argument constructor builds a
 * separate one from the application.
 */
package com.elmeza.radiolight;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the stations read from the settings asset.
 */
public class StationManager {

    private static final String SETTINGS = "stations.xml";
    private static StationManager instance = null;
    private List<Station> stations = new ArrayList<Station>();

    public static StationManager getInstance(Context context) {
        // The context of the first call builds the manager; later calls return it and ignore their
        // argument.
        if (instance == null) {
            instance = new StationManager(context);
        }
        return instance;
    }

    /**
     * Reads the same settings through the application.
     */
    public StationManager() {
        this(RadioLight.getInstance());
    }

    private StationManager(Context context) {
        RSSXmlParser reader = new RSSXmlParser();
        // Every url read by id, for the refs that follow it.
        List<Url> urls = new ArrayList<Url>();
        Station station = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(context.getAssets().open(SETTINGS), null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("station")) {
                    station = new Station(parser.getAttributeValue(null, "name"),
                            parser.getAttributeValue(null, "code"), parser.getAttributeValue(null, "theme"));
                    stations.add(station);
                } else if (name.equals("url")) {
                    Url url;
                    // A ref is resolved against the urls read so far, so a ref must come after the
                    // url it names.
                    if (parser.getAttributeValue(null, "ref") != null) {
                        url = reader.readUrlRef(parser, urls);
                    } else {
                        url = reader.readUrl(parser);
                        urls.add(url);
                    }
                    // A url that comes before the first station is still recorded for refs but
                    // belongs to no station.
                    if (station != null) {
                        station.getUrls().add(url);
                    }
                } else if (name.equals("interval")) {
                    // nextText returns the element's text, so an interval written as " 30 " is
                    // stored as 30.
                    station.getIntervals().add(new Station.Interval(Integer.parseInt(parser.nextText().trim())));
                } else if (name.equals("image")) {
                    station.getImages().add(new Station.Image(parser.nextText().trim()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Station getStation(int index) {
        return stations.get(index);
    }

    public Station getCurrentStation() {
        return RadioLight.getInstance().getCurrentStation();
    }
}
