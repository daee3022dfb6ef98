package com.elmeza.radiolight;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * IntentService subclass used as a bound service around a single MediaPlayer. onHandleIntent does
 * nothing, so all work arrives through the binder or through direct method calls.
 */
public class PlayerService extends IntentService {
    private final IBinder aBinder = new PlayerBinder();
    /**
     * Set by the constructor, so it holds the most recently constructed instance, whether the
     * system or getInstance built it.
     */
    private static PlayerService onePlayer;
    private AudioManager anAudioManager;
    private String aStreamUrl;
    private MediaPlayer aPlayer;
    private OnStatusChangedListener aStatusChangedListener;
    static StringBuilder headers;
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            raiseStatusChanged();
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        public boolean onError(MediaPlayer mp, int what, int extra) {
            raiseStatusChanged();
            // Returning false makes MediaPlayer also call the completion listener after an error,
            // so playerRunning is cleared there too.
            return false;
        }
    };

    private MediaPlayer.OnCompletionListener completeListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            Log.d("PlayerService", "completion listener returned now!");
            RadioLight.getInstance().playerRunning = false;
            raiseStatusChanged();
        }
    };

    private AudioManager.OnAudioFocusChangeListener audioFocusChangedListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                aPlayer.prepareAsync();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback
                aPlayer.stop();
                raiseStatusChanged();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop playback. We
                // don't release the media player because playback is likely to
                // resume
                aPlayer.stop();
                raiseStatusChanged();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time: playback is stopped as well
                aPlayer.stop();
                raiseStatusChanged();
                break;
            }
        }
    };

    public PlayerService() {
        this("PlayerService");
    }

    public PlayerService(String name) {
        super(name);
        onePlayer = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listeners and the stream type are attached here, and again on every play/playAsync,
        // because reset() clears them.
        if (aPlayer == null)
            aPlayer = new MediaPlayer();
        aPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        aPlayer.setOnErrorListener(errorListener);
        aPlayer.setOnPreparedListener(preparedListener);
        aPlayer.setOnCompletionListener(completeListener);

        anAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * An instance built here has not gone through onCreate, so it has no AudioManager until the
     * system creates one.
     */
    public static PlayerService getInstance() {
        if (onePlayer == null)
            onePlayer = new PlayerService("PlayerService");
        return onePlayer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return aBinder;
    }

    public void setStatusChangedListener(OnStatusChangedListener listener) {
        aStatusChangedListener = listener;
        // Pushes the current state at once so a new listener starts in sync. Passing null just
        // clears the listener.
        raiseStatusChanged();
    }

    public boolean isPlaying() {
        // Reports false when there is no player, for example after stop() or onUnbind released it.
        return (aPlayer == null ? false : aPlayer.isPlaying());
    }

    public void play(String streamUrl) throws IllegalStateException, IOException {
        aStreamUrl = streamUrl;
        if (aPlayer == null) {
            aPlayer = new MediaPlayer();
        }
        // reset() returns the player to Idle, so setDataSource is legal whatever state it was in
        // before.
        aPlayer.reset();
        aPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        aPlayer.setDataSource(aStreamUrl);

        MediaPlayer.OnBufferingUpdateListener buffer = new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        };
        aPlayer.setOnBufferingUpdateListener(buffer);

        aPlayer.setOnErrorListener(errorListener);
        aPlayer.setOnPreparedListener(preparedListener);
        aPlayer.setOnCompletionListener(completeListener);
        // Any failure to request audio focus is ignored, and the request's result is not checked.
        // Preparation goes ahead either way.
        try {
            anAudioManager.requestAudioFocus(audioFocusChangedListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception e) {
        }
        // Returns at once. preparedListener starts playback when buffering finishes and then
        // reports the new status.
        aPlayer.prepareAsync();
    }

    public void stop() {
        if (aPlayer != null) {
            aPlayer.stop();
            aPlayer.release();
            // Nulled after release so the next play/playAsync builds a fresh player instead of
            // reusing a released one.
            aPlayer = null;
        }
        // Only an instance that the system created has an AudioManager (see getInstance).
        if (anAudioManager != null) {
            anAudioManager.abandonAudioFocus(audioFocusChangedListener);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        if (aPlayer == null) {
            // Returning true asks the system to call onRebind when clients bind again.
            return true;
        }
        if (aPlayer.isPlaying()) {
            aPlayer.stop();
            raiseStatusChanged();
        }
        aPlayer.release();
        aPlayer = null;
        anAudioManager.abandonAudioFocus(audioFocusChangedListener);
        return true;
    }

    private void raiseStatusChanged() {
        if (aStatusChangedListener != null) {
            // Evaluated at call time, so a null or stopped player reports false.
            boolean isPlaying = aPlayer != null && aPlayer.isPlaying();
            aStatusChangedListener.OnStatusChanged(isPlaying);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intentionally left blank.
    }

    /*
     * These interfaces define what to do when metadata or the status is
     * changed.
     */
    public interface OnMetadataChangedListener {
        void OnMetadataChanged(String metadata);
    }

    public interface OnStatusChangedListener {
        void OnStatusChanged(boolean isPlaying);
    }

    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    /*
     * The following method performs its function asynchronously.
     */
    public void playAsync(String currentUrl) {
        // Same steps as play(), except that setDataSource failures are swallowed and audio focus
        // is not requested. After such a failure the player is still idle, so prepareAsync throws
        // IllegalStateException to the caller.
        aStreamUrl = currentUrl;

        if (aPlayer == null) {
            aPlayer = new MediaPlayer();
        }
        aPlayer.reset();
        aPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            aPlayer.setDataSource(aStreamUrl);
        } catch (IllegalArgumentException e) {

        } catch (SecurityException e) {

        } catch (IllegalStateException e) {

        } catch (IOException e) {

        }

        MediaPlayer.OnBufferingUpdateListener buffer = new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        };
        aPlayer.setOnBufferingUpdateListener(buffer);

        aPlayer.setOnErrorListener(errorListener);
        aPlayer.setOnPreparedListener(preparedListener);
        aPlayer.setOnCompletionListener(completeListener);

        aPlayer.prepareAsync();
    }

    /*
     * This method will return the current position of the stream while the
     * stream is playing on a per millisecond basis.
     */
    public int getCurrentPosition() {
        // Milliseconds. This needs a live player, so it cannot be used after stop() or onUnbind.
        return aPlayer.getCurrentPosition();
    }

    /*
     * This method will return the duration of the podcast in milliseconds.
     */
    public int getDuration() {
        return aPlayer.getDuration();
    }

    /*
     * This method will seek to a specific position in the current mediaplayer.
     */
    public void seekTo(int seekPoint) {
        aPlayer.seekTo(seekPoint);
    }



}
