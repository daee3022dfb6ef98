/*
 * Plays one podcast episode through PlayerService and shows its progress. onCreate takes the
 * service from RadioLight and stops any playback already running. onResume starts and binds the
 * service, and the connection callback replaces the shared playerService reference and enables the
 * play button. The play button switches between stop() and playAsync() on the URL stored in
 * RadioLight. While the isPlaying flag is set, startPlayProgressUpdater re-posts itself on the
 * main-thread handler every second to refresh the seek bar and the mm:ss labels. Dragging the seek
 * bar during playback seeks the player.
 */
package com.elmeza.radiolight;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.abacast.kkowam.R;
import com.actionbarsherlock.app.SherlockActivity;

import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class PodcastActivity extends SherlockActivity {
    private RadioLight appContext;
    private StationManager stationManager;
    /**
     * isPlaying is what the user asked for, not the player's state, and it keeps the refresh loop
     * going. pressedState is true only while a finger is on the seek bar, so only user drags cause
     * seeks.
     */
    private boolean isPlaying, pressedState;
    private ImageButton playButton;
    private String currentUrl;
    /**
     * Static, so every instance of this screen shares it. It comes from RadioLight first and is
     * replaced by the bound service once the connection is made.
     */
    private static PlayerService playerService;
    private final Handler handler = new Handler();
    private TextView mArtistAndAlbumName, durationText, timeText;
    private SeekBar seekbar;
    /**
     * Both values are in whole seconds, the same unit the seek bar uses.
     */
    private long currentTime, duration;
    StringBuilder metaData;
    private TextView name;
    private Animation fadeIn, fadeOut;

    private SeekBar.OnSeekBarChangeListener podcastSeek = new SeekBar.OnSeekBarChangeListener() {

        public void onStopTrackingTouch(SeekBar seekBar) {
            pressedState = false;
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            pressedState = true;
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (playerService.isPlaying() && pressedState) {
                // The seek bar counts seconds, so multiplying by 1000 gives milliseconds, e.g.
                // progress 90 becomes seekTo(90000).
                playerService.seekTo(progress * 1000);
            }
        }
    };

    private OnClickListener playClickListener = new OnClickListener() {
        public void onClick(View view) {
            // Read again on every press from RadioLight, where PodcastListFragment stores an
            // episode link before it opens this screen.
            currentUrl = appContext.getCustomURL();
            Log.d("playerService", "The player service is playing the url " + currentUrl);
            // This tests the player's real state. While a stream is still buffering, isPlaying()
            // is false, so a press lands in the else branch.
            if (playerService.isPlaying()) {
                isPlaying = false;
                // Drops the refresh run that is already posted, so the loop stops now instead of
                // on its next tick.
                handler.removeCallbacksAndMessages(null);
                playerService.stop();
                playButton.setImageResource(R.drawable.av_play);
                mArtistAndAlbumName.setText("Press Play to Listen");
            } else {
                isPlaying = true;
                try {
                    // The loop starts before playback. Its first tick shows the buffering text and
                    // then re-posts itself, because isPlaying is already true.
                    startPlayProgressUpdater();
                    mArtistAndAlbumName.setText("Now Buffering, Please Wait...");
                    // Returns once preparation has started. Sound begins later, when the service's
                    // prepared listener starts the player.
                    playerService.playAsync(currentUrl);
                    playButton.setImageResource(R.drawable.av_stop);
                } catch (IllegalStateException e) {
                    // Playing failed, e.g. the episode could not be opened: back to the stopped screen.
                    isPlaying = false;
                    // The refresh loop was posted at the start of this branch, so it is removed
                    // here as well.
                    handler.removeCallbacksAndMessages(null);
                    mArtistAndAlbumName.setText("Press Play to Listen");
                    e.printStackTrace();
                }
            }
        }
    };

    // Connect to our background Player Service.
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds because PlayerService.onBind returns its PlayerBinder.
            PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
            playerService = binder.getService();
            // Play is enabled only once a bound service exists.
            playButton.setEnabled(true);
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = RadioLight.getInstance();
        stationManager = appContext.getStationManager();
        playerService = appContext.getPlayerService();
        
        // Any stream left playing from another screen is stopped, so this screen always opens
        // stopped.
        if(playerService.isPlaying()){
            playerService.stop();
        }
        
        setContentView(R.layout.activity_media_player);

        // Define the station name TextView.
        name = (TextView) findViewById(R.id.trackname);
        name.setText(stationManager.getCurrentStation().getName());

        duration = 0;
        currentTime = 0;
        pressedState = false;
        playButton = (ImageButton) findViewById(R.id.play_pause_button);
        playButton.setOnClickListener(playClickListener);
        seekbar = (SeekBar) findViewById(R.id.seek_bar);
        seekbar.setOnSeekBarChangeListener(podcastSeek);
        mArtistAndAlbumName = (TextView) findViewById(R.id.artist_and_album);
        mArtistAndAlbumName.setSelected(true);
        durationText = (TextView) findViewById(R.id.duration_text);
        timeText = (TextView) findViewById(R.id.position_text);

        // Intialize the fade in animation and set its duration to 1000ms.
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(1000);

        // Intialize the fade out animation and set its duration to 1000ms.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);

        findViewById(R.id.podcast_controller).setVisibility(View.VISIBLE);

        // The hardware volume keys then change the music stream, which is the stream the player
        // uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Define the media player ImageView.
        ImageView background = (ImageView) findViewById(R.id.media_player_background);

        // Set the image of the background ImageView.
        try {
            background.setImageDrawable(appContext.getBackground());
        } catch (Exception e) {
            // Any failure to get the custom background falls back to the bundled image.
            background.setImageResource(R.drawable.abacast_speaker_grill);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playerService != null) {
            // Clears the listener so the service no longer calls into a paused screen.
            playerService.setStatusChangedListener(null);
            // The unbind uses the application context because the bind was made on it in onResume.
            getApplicationContext().unbindService(playerServiceConnection);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the progress updater, which would otherwise run on after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    public void onResume() {
        super.onResume();
        mArtistAndAlbumName.requestFocus();
        Intent intent = new Intent(PodcastActivity.this, PlayerService.class);
        // Starting the service before binding keeps it running after onPause unbinds.
        getApplicationContext().startService(intent);
        getApplicationContext().bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * UI refresh loop. It runs on the main thread every 1000 ms while isPlaying is true; the stop
     * button clears that flag and drops the run already posted.
     */
    public void startPlayProgressUpdater() {
        if (playerService.isPlaying()) {
            try {
                // Truncates to whole seconds, e.g. 125999 ms becomes 125.
                currentTime = TimeUnit.MILLISECONDS.toSeconds(playerService.getCurrentPosition());
                duration = TimeUnit.MILLISECONDS.toSeconds(playerService.getDuration());
                seekbar.setMax((int) duration);
                seekbar.setProgress((int) currentTime);

                /*
                 * Update the duration and position labels as mm:ss.
                 */
                durationText.setText(String
                        .format(
                                "%02d:%02d",
                                TimeUnit.SECONDS.toMinutes(duration),
                                TimeUnit.SECONDS.toSeconds(duration)
                                        - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(duration))));

                // Minutes come from integer division and the seconds are the remainder. For
                // example, 125 s gives 2 and 125 - 120 = 5, shown as "02:05". Minutes are not
                // capped, so 3725 s shows as "62:05".
                timeText.setText(String.format("%02d:%02d", TimeUnit.SECONDS.toMinutes(currentTime),
                        TimeUnit.SECONDS.toSeconds(currentTime)
                                - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(currentTime))));

            } catch (Exception e) {
                // Errors are only logged, and the loop still re-posts below.
                e.printStackTrace();
            }
            mArtistAndAlbumName.setText("Now Playing");
        } else {
            mArtistAndAlbumName.setText("Now Buffering, Please Wait...");
        }
        // Re-posting depends on the flag, not on the player, so the loop keeps running through
        // buffering and after the episode ends.
        if (isPlaying) {
            // Create a new Runnable item, named notification, to run on the UI
            // Thread. Post that notification Runnable to run in 1000ms.
            Runnable notification = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };
            handler.postDelayed(notification, 1000);
        }
    }
}
