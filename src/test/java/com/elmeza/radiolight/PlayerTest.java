/*
 * Checks the live stream on the player page. It plays on start, the now-playing text and
 * notification follow the title file, and the play button stops and restarts playback with audio
 * focus and the notification kept in step.
 */
package com.elmeza.radiolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageButton;

import com.abacast.kkowam.R;

import org.junit.Test;

import java.util.List;

public class PlayerTest extends StationTest {

    private View player;
    private NotificationManager notifications;

    /**
     * Fills player and notifications, which nowPlaying reads, so start() must run before it.
     */
    private MainActivity start() {
        MainActivity activity = host.start();
        player = page(activity, 0);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return activity;
    }

    /**
     * Requires the page text and the one and only notification to both show the title, so a second
     * notification makes it false.
     */
    private boolean nowPlaying(String title) {
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        return title.equals(text(player, R.id.artist_and_album)) && shown.size() == 1
                && title.equals(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void playsOnStartShowsNowPlayingAndStopsAndPlaysOnTaps() throws Exception {
        start();
        host.run(1000);
        assertTrue(host.runUntil(() -> PlayerService.getInstance().isPlaying(), 1000));
        ImageButton button = (ImageButton) player.findViewById(R.id.play_pause_button);
        // While playing, the button shows the stop icon.
        assertEquals(R.drawable.av_stop, shadowOf(button.getDrawable()).getCreatedFromResId());

        // The whole title, though its StreamTitle='...'; fills the metadata block to the last byte.
        assertTrue(host.runUntil(() -> nowPlaying("'Artist A - Song A'"), 10000));
        write("title.txt", "Artist B - Song B");
        assertTrue(host.runUntil(() -> nowPlaying("'Artist B - Song B'"), 10000));

        AudioManager audio = (AudioManager) player.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Stopping takes effect at once: playback ends, the audio focus listener that was
        // requested is abandoned, the text resets, the notification is cancelled and the icon
        // turns back to play.
        button.performClick();
        assertFalse(PlayerService.getInstance().isPlaying());
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals("Press Play to Listen", text(player, R.id.artist_and_album));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(R.drawable.av_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertTrue(host.runUntil(() -> PlayerService.getInstance().isPlaying(), 1000));
    }

    @Test
    public void anEmptyTitleShowsTheStationName() throws Exception {
        // An empty title falls back to the station's name.
        write("title.txt", "");
        start();
        assertTrue(host.runUntil(() -> nowPlaying("Radio Light"), 10000));
    }

    @Test
    public void aStreamWithoutMetadataPlaysOn() {
        // Without the title file the stream carries no metadata, and playback must still be
        // running four seconds on.
        remove("title.txt");
        start();
        host.run(4000);
        assertTrue(PlayerService.getInstance().isPlaying());
    }
}
