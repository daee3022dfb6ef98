/*
 * Downloads an RSS feed in the background, stores the parsed episodes in RadioLight, then notifies
 * whoever started the service. onHandleIntent reads the feed URL and a ResultReceiver from the
 * intent. It parses the feed only for an HTTP connection that answers 200, after running the body
 * through Utils.cleanXml. A finally block calls setPodcast and sends result code 0.
 */
package com.elmeza.radiolight;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class PodcastDownloadService extends IntentService {
    private RSSXmlParser rssParser = null;
    private List<ScheduleEntryBean> beanList;
    private RadioLight appContext = null;

    public PodcastDownloadService() {
        super("PodcastDownloadService");
    }

    /**
     * Takes a ready-made parser. Otherwise one is created the first time a feed is fetched.
     */
    public PodcastDownloadService(RSSXmlParser parser) {
        super("PodcastDownloadService");
        rssParser = parser;
    }

    public List<ScheduleEntryBean> getBeanList() {
        return beanList;
    }

    protected void onHandleIntent(Intent workIntent) {
        appContext = RadioLight.getInstance();
        ResultReceiver rec = workIntent.getParcelableExtra("receiverTag");

        // Try retrieve the bundle extra then try set up and connect to the URL.
        try {
            String localUrlString = workIntent.getExtras().getString("podcastUrl");
            URL localURL = new URL(localUrlString);
            URLConnection localURLconn = localURL.openConnection();

            if (localURLconn instanceof HttpURLConnection) {
                HttpURLConnection localHttpURLConnection = (HttpURLConnection) localURLconn;
                // Sets a browser-style User-Agent header on the request.
                localHttpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android)");

                // Calling getResponseCode sends the request. Any answer other than 200 leaves
                // beanList unchanged.
                if (localHttpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (rssParser == null) {
                        rssParser = new RSSXmlParser();
                    }
                    String clean = Utils.cleanXml(localURLconn.getInputStream());
                    beanList = rssParser.parse(clean);
                }
            }
        } catch (MalformedURLException murle) {
            murle.printStackTrace();
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        } catch (Exception e) {
        } finally {
            // This block also runs after the returns in the catch blocks, so the receiver is
            // signalled even when the download fails. In that case beanList keeps its previous
            // value, which is null if nothing has been parsed yet.
            if (appContext != null) {
                Log.d("RSSDownloadService", "RSS Service Complete!");
                appContext.setPodcast(beanList);
                rec.send(0, new Bundle());
            }
        }

    }
}
