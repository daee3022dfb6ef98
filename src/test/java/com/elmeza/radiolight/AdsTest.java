/*
 * Checks the player page's ads against the files each test serves. Panel images rotate and open
 * their link when tapped, an empty panel list leaves the now-playing text working, and a banner
 * web view is driven by ad lines in the stream title.
 */
package com.elmeza.radiolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.abacast.kkowam.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics decode the panel images into real pixels, which shows() reads with getPixel.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest extends StationTest {

    /**
     * The colour expected at pixel (2, 2) of the first and of the second panel image.
     */
    private static final int PANEL_1 = 0xFFFF8400;
    private static final int PANEL_2 = 0xFF1565C0;

    /**
     * True only when the panel is visible and its drawable is a bitmap with that colour at (2, 2).
     */
    private static boolean shows(ImageView panel, int colour) {
        return panel.getVisibility() == View.VISIBLE && panel.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) panel.getDrawable()).getBitmap().getPixel(2, 2) == colour;
    }

    @Test
    public void panelsRotateEveryTenSecondsAndATapOpensTheShownPanelsLink() {
        ImageView panel = (ImageView) page(host.start(), 0).findViewById(R.id.ad_back);
        // The first limit also covers the panel download; the second allows just over one
        // ten-second rotation.
        assertTrue(host.runUntil(() -> shows(panel, PANEL_1), 20000));
        assertTrue(host.runUntil(() -> shows(panel, PANEL_2), 11000));

        // The tap is made while the second panel shows, so the expected link is b.html.
        panel.performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8765/b.html", view.getDataString());
    }

    @Test
    public void anEmptyPanelListLeavesNowPlayingRunning() throws Exception {
        write("panels.xml", "<panels/>");
        View player = page(host.start(), 0);
        assertTrue(host.runUntil(() -> "'Artist A - Song A'".equals(text(player, R.id.artist_and_album)), 10000));
    }

    @Test
    public void aSecondBannerAdLineShowsItsPageAndATapOpensIt() throws Exception {
        write("title.txt", "ad|main - A - http://localhost:8765/a.html");
        MainActivity activity = host.start();
        WebView banner = (WebView) page(activity, 0).findViewById(R.id.banner_ad);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first ad line is taken as seen, not shown.
        assertTrue(host.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 10000));
        assertEquals(View.GONE, banner.getVisibility());

        write("title.txt", "ad|main - B - http://localhost:8765/b.html");
        assertTrue(host.runUntil(() -> banner.getVisibility() == View.VISIBLE, 10000));
        assertEquals("http://localhost:8765/b.html", shadowOf(banner).getLastLoadedUrl());

        banner.performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8765/b.html", view.getDataString());
    }
}
