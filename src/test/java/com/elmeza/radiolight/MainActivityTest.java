/*
 * Checks what MainActivity sets up on start, and that the Feed menu item leads through the
 * schedule subviews to an item's detail.
 */
package com.elmeza.radiolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.abacast.kkowam.R;

import org.junit.Test;

public class MainActivityTest extends StationTest {

    @Test
    public void opensOnTheStationWithItsThemeAndThreePages() {
        MainActivity activity = host.start();

        // The track name field shows the station's name.
        assertEquals("Radio Light", text(content(activity), R.id.trackname));
        assertEquals("blue", RadioLight.getInstance().getCurrentTheme());
        assertNotNull(RadioLight.getInstance().getBackground());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // Gives the pager time to settle on the page before it is checked.
        host.run(300);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Podcast Episodes", text(page(activity, 2), R.id.listViewTitle));
        ImageView titleBar = (ImageView) page(activity, 1).findViewById(R.id.scheduleTitleBar);
        // The title bar's gradient follows the theme, here blue.
        assertEquals(R.drawable.gradient_blue, shadowOf(titleBar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void feedItemOpensTheSubviewOfTheSchedule() {
        MainActivity activity = host.start();
        // The Feed item does nothing until the schedule feed is in the application, so the test
        // waits for it first.
        assertTrue(host.runUntil(() -> RadioLight.getInstance().getRss() != null, 5000));
        // clickMenuItem is true only when onOptionsItemSelected handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(MainActivity.FEED_ITEM));

        View subview = content(host.open(PodcastSubviewActivity.class));
        assertEquals(3, rows(subview));
        assertEquals("Morning Show", text(row(subview, 0), R.id.listRowScheduleTime));
        assertEquals("News, weather and music to start the day.", text(row(subview, 0), R.id.listRowScheduleName));
        ImageView titleBar = (ImageView) subview.findViewById(R.id.scheduleTitleBar);
        assertEquals(R.drawable.gradient_blue, shadowOf(titleBar.getDrawable()).getCreatedFromResId());
        assertNotNull(((ImageView) subview.findViewById(R.id.scheduleBackground)).getDrawable());

        // The first schedule row opens a nested subview, and that subview's third row opens its
        // HTML detail in a web view.
        tap(subview, 0);
        View nested = content(host.open(PodcastSubviewActivity.class));
        assertEquals(3, rows(nested));
        tap(nested, 2);
        assertEquals("Last night's show.", shadowOf(openWebView()).getLastLoadDataWithBaseURL().data);
    }
}
