/*
 * Opens one WebView as the whole screen and shows the application's custom URL value in it.
 */
package com.elmeza.radiolight;

import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the application's custom URL: a web address as a page, other text as HTML.
 */
public class WebViewActivity extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String content = RadioLight.getInstance().getCustomURL();
        // isNetworkUrl is true for http and https addresses. Anything else, such as an item's HTML
        // detail, is loaded as data with no base address.
        if (URLUtil.isNetworkUrl(content)) {
            webView.loadUrl(content);
        } else {
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }
}
