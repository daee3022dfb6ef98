/*
 * Runs on the IntentService's worker thread, one intent at a time. It takes the ResultReceiver
 * from the intent, fetches the current station's PANEL address, strips any leading text with
 * Utils.cleanXml and parses every panel element into the application's panel list. The receiver is
 * signalled in finally, so the waiting screen always hears back and then reads whatever panels the
 * application holds.
 */
package com.elmeza.radiolight;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the current station's panel list, stores the panels in the application, then signals
 * the "receiverTag" receiver with code 0, also when the fetch fails.
 */
public class PanelDownloadService extends IntentService {

    public PanelDownloadService() {
        super("PanelDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        RadioLight appContext = RadioLight.getInstance();
        ResultReceiver rec = workIntent.getParcelableExtra("receiverTag");
        try {
            // A station without a PANEL address gives new URL(null), which throws and lands in the
            // catch like any network error.
            URL url = new URL(appContext.getCurrentStation().getUrl(Url.UrlType.PANEL));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Only a 200 answer replaces the panels; any other code leaves the previous list in
            // place.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                appContext.setPanels(readPanels(Utils.cleanXml(connection.getInputStream())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            rec.send(0, new Bundle());
        }
    }

    // Reads each <panel item="image address" link="tap target"/> of the list.
    private List<PanelBean> readPanels(String xml) throws XmlPullParserException, IOException {
        List<PanelBean> panels = new ArrayList<PanelBean>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("panel")) {
                panels.add(new PanelBean(parser.getAttributeValue(null, "item"),
                        parser.getAttributeValue(null, "link")));
            }
        }
        return panels;
    }
}
