/*
 * An IntentService that downloads an RSS feed from the "scheduleUrl" extra and parses it with
 * RSSXmlParser. It publishes the result by storing the list on RadioLight and sending result code
 * 0 to the ResultReceiver passed as "receiverTag". The send sits in finally, so the receiver is
 * notified after failures too, and setRss then receives whatever beanList holds.
 */
package com.elmeza.radiolight;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class RSSDownloadService extends IntentService {

	private RSSXmlParser rssParser = null;
	private List<ScheduleEntryBean> beanList;
	private RadioLight appContext = null;
	
    public RSSDownloadService() {
		super("RSSDownloadService");
	}

    /**
     * With this constructor the supplied parser is used. Otherwise a parser is created on the
     * first 200 response and kept for later intents.
     */
    public RSSDownloadService(RSSXmlParser parser) {
		super("RSSDownloadService");
		rssParser = parser;
	}

	public List<ScheduleEntryBean> getBeanList() {
		return beanList;
	}

	@Override
    protected void onHandleIntent(Intent workIntent) {
		appContext = RadioLight.getInstance();
		// The receiver extra is required, because the finally block calls send on it
		// unconditionally.
		ResultReceiver rec = workIntent.getParcelableExtra("receiverTag");
        try {
        	String localUrlString = workIntent.getExtras().getString("scheduleUrl");
        	
    		URL localURL = new URL(localUrlString);

    		URLConnection localURLconn = localURL.openConnection();
    		
    		// Non-HTTP connections skip the download entirely and leave beanList unchanged.
    		if (localURLconn instanceof HttpURLConnection) {
        		HttpURLConnection localHttpURLConnection = (HttpURLConnection)localURLconn;        		
        		localHttpURLConnection.setRequestProperty("User-Agent",  "Mozilla/5.0 (Linux; U; Android)");
        		int code = localHttpURLConnection.getResponseCode();

        		// Any status other than 200 leaves beanList as it was.
        		if (code == HttpURLConnection.HTTP_OK) {
        			
        			if(rssParser == null) {
        				rssParser = new RSSXmlParser();
        			}
				InputStream is = localURLconn.getInputStream();
				String inputStreamAsString = Utils.cleanXml(is);
        			// parse(String) catches its own errors and returns null, so a malformed feed
        			// sets beanList to null.
        			beanList = rssParser.parse(inputStreamAsString);        			
        		}
    		}
   
        } catch (MalformedURLException murle) {
            murle.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
        	// appContext is assigned at the start of this method, so this is skipped only if
        	// getInstance returned null.
        	if(appContext != null) {
        		appContext.setRss(beanList);
        		Bundle b = new Bundle();
        		// The bundle is empty; receivers read the new list from RadioLight instead.
        		rec.send(0, b);
        	}
        }       
    }
}
