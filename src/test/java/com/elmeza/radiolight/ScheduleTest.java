/*
 * Checks the schedule page and RSSXmlParser. Rows show a time and a title, and a tap opens either
 * a link or an HTML detail. A 404 leaves an empty list without closing the app, and the parser
 * picks a link per item and returns null for bad XML.
 */
package com.elmeza.radiolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.abacast.kkowam.R;

import org.junit.Test;

import java.util.List;

public class ScheduleTest extends StationTest {

    @Test
    public void listsTheFeedAndOpensAnItemsLinkOrItsDetail() {
        View schedule = page(host.start(), 1);
        assertTrue(host.runUntil(() -> rows(schedule) == 3, 5000));
        assertEquals("06:00", text(row(schedule, 0), R.id.listRowScheduleTime));
        assertEquals("Morning Show", text(row(schedule, 0), R.id.listRowScheduleName));

        // Row 0 has a web address and loads it as a page. Row 1 has none, so its description is
        // loaded as HTML data.
        tap(schedule, 0);
        assertEquals("http://localhost:8765/a.html", shadowOf(openWebView()).getLastLoadedUrl());
        tap(schedule, 1);
        assertEquals("<h1>Midday Mix</h1><p>Two hours of requests.</p>",
                shadowOf(openWebView()).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aScheduleThatAnswers404LeavesTheListEmpty() {
        remove("schedule.xml");
        MainActivity activity = host.start();
        host.run(500);
        assertEquals(0, rows(page(activity, 1)));
        // The failed schedule does not close the activity, and the player page still shows the
        // station.
        assertFalse(activity.isFinishing());
        assertEquals("Radio Light", text(page(activity, 0), R.id.trackname));
    }

    @Test
    public void theParserKeepsTheFirstMp3LinkAndTheEnclosuresUrl() {
        // An mp3 is kept over a page link whichever comes first. An item with only a page link
        // keeps that link and is marked nested.
        List<ScheduleEntryBean> items = new RSSXmlParser().parse("<rss><channel><title>t</title>"
                + "<item><link>http://x/page.html</link><enclosure url=\"http://x/a.mp3\" /></item>"
                + "<item><url>http://x/b.mp3</url><link>http://x/page.html</link></item>"
                + "<item><guid>http://x/page.html</guid></item></channel></rss>");
        assertEquals("http://x/a.mp3", items.get(0).getLink());
        assertFalse(items.get(0).isNestedRss());
        assertEquals("http://x/b.mp3", items.get(1).getLink());
        assertEquals("http://x/page.html", items.get(2).getLink());
        assertTrue(items.get(2).isNestedRss());
    }

    @Test
    public void malformedXmlParsesToNull() {
        // A body with no tags, such as a 404 text, parses to null.
        assertNull(new RSSXmlParser().parse("Not Found"));
        // The root's first child must be channel.
        assertNull(new RSSXmlParser().parse("<rss><item></item></rss>"));
    }
}
