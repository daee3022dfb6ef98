/*
 * Checks the podcast page and PodcastActivity. Episodes are listed with their date and title, and
 * the chosen one plays with its times shown as minutes and seconds. Dragging the seek bar moves
 * playback, an episode that fails to open goes back to Press Play, and a missing feed leaves the
 * list empty.
 */
package com.elmeza.radiolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.abacast.kkowam.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;

public class PodcastTest extends StationTest {

    /**
     * Sends down, move and up events at mid-height, from and to the given fractions of the bar's
     * width, so the bar sees one drag.
     */
    private static void drag(SeekBar bar, float from, float to) {
        long down = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
    }

    @Test
    public void playsTheChosenEpisodeWithPositionAndDurationAsMinutesAndSeconds() {
        View podcasts = page(host.start(), 2);
        assertTrue(host.runUntil(() -> rows(podcasts) == 2, 5000));
        // The time column shows the item's pubDate text.
        assertEquals("Tue, 01 Dec 2026 06:00:00 GMT", text(row(podcasts, 0), R.id.listRowScheduleTime));
        assertEquals("Episode 1: The First Show", text(row(podcasts, 0), R.id.listRowScheduleName));

        tap(podcasts, 0);
        View player = content(host.open(PodcastActivity.class));
        assertEquals("Radio Light", text(player, R.id.trackname));
        assertEquals(View.VISIBLE, player.findViewById(R.id.podcast_controller).getVisibility());
        player.findViewById(R.id.play_pause_button).performClick();
        // Now Playing appears only once the episode has started.
        assertTrue(host.runUntil(() -> "Now Playing".equals(text(player, R.id.artist_and_album)), 3000));
        // The episode lasts 125.4 s: 2 min and 5 s.
        assertEquals("02:05", text(player, R.id.duration_text));
        String position = text(player, R.id.position_text);
        host.run(2000);
        assertNotEquals(position, text(player, R.id.position_text));
        // Two seconds in, the position has changed and is still under ten seconds.
        assertTrue(text(player, R.id.position_text).matches("00:0\\d"));

        // Dragging from 10% to 50% of the width should land near half of 125.4 s, about 63 s. The
        // window of 40 to 85 s allows for the bar's padding and for rounding.
        drag((SeekBar) player.findViewById(R.id.seek_bar), 0.1f, 0.5f);
        host.run(200);
        int seconds = PlayerService.getInstance().getCurrentPosition() / 1000;
        assertTrue("at " + seconds + " s", seconds > 40 && seconds < 85);

        player.findViewById(R.id.play_pause_button).performClick();
        assertFalse(PlayerService.getInstance().isPlaying());
        host.run(2000);
        // Pausing stops playback at once, and two seconds later the text reads Press Play to
        // Listen.
        assertEquals("Press Play to Listen", text(player, R.id.artist_and_album));

        // Leaving the screen while it plays ends its updates.
        player.findViewById(R.id.play_pause_button).performClick();
        assertTrue(host.runUntil(() -> "Now Playing".equals(text(player, R.id.artist_and_album)), 3000));
        host.back();
        host.run(2000);
        // The text still reads Now Playing because no update reached the screen that was left.
        assertEquals("Now Playing", text(player, R.id.artist_and_album));
    }

    @Test
    public void anEpisodeThatCannotBeOpenedGoesBackToPressPlay() throws Exception {
        write("podcasts.xml", "<rss><channel><title>t</title><item><title>Lost</title>"
                + "<enclosure url=\"lost.mp3\" /></item></channel></rss>");
        // What a phone's MediaPlayer does with a path that isn't there.
        ShadowMediaPlayer.addException(DataSource.toDataSource("lost.mp3"), new FileNotFoundException("lost.mp3"));
        View podcasts = page(host.start(), 2);
        assertTrue(host.runUntil(() -> rows(podcasts) == 1, 5000));
        tap(podcasts, 0);
        View player = content(host.open(PodcastActivity.class));
        player.findViewById(R.id.play_pause_button).performClick();
        host.run(2000);
        // The failed open leaves the page on Press Play to Listen.
        assertEquals("Press Play to Listen", text(player, R.id.artist_and_album));
    }

    @Test
    public void aPodcastFeedThatFailsLeavesTheListEmpty() {
        remove("podcasts.xml");
        MainActivity activity = host.start();
        host.run(500);
        // A feed that cannot be read leaves zero rows on the podcast page.
        assertEquals(0, rows(page(activity, 2)));
    }
}
