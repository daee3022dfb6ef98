/*
 * Drives the app under Robolectric from the test thread as a phone would. The constructor starts a
 * StationServer on the port of the current station's first stream URL and installs process-wide
 * hooks for crashes, player durations and strict player states. start must come first; open and
 * back then push and pop ActivityControllers on a stack whose last entry is the top. Every launch,
 * back and run goes through step, and close tears the stack down top first before stopping the
 * server.
 */
package com.elmeza.radiolight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves undone, for the start and the tests: the station
 * stand-in server on the port that the station settings name, media info for the MediaPlayer
 * stand-in, the started download services run, activities opened as the app starts them, and
 * app time that passes with real time, as the app's timers run on real time. An exception that
 * no thread of the app catches ends the run, as it ends the app on a phone. Bound services are
 * Robolectric's own (robolectric.bindRealServices, set in the pom).
 */
public class Host implements Closeable {

    private static final int EPISODE_MS = 125400;
    /**
     * Both the app time that one step advances and the real time slept after it, so app time keeps
     * pace with real time: run(25000) makes 250 steps.
     */
    private static final long STEP_MS = 100;
    private final StationServer server;
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Activity stack; the last element is the one on top.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Volatile because any app thread writes it through the default handler, while step reads it
     * on the test thread.
     */
    private volatile Throwable crash;

    public Host(File folder) throws IOException {
        final String stream = RadioLight.getInstance().getCurrentStation().getUrls().get(0).getUrl();
        server = new StationServer(folder, URI.create(stream).getPort());
        // Replaces the default handler for every thread; the crash is only recorded here and
        // surfaces at the next step.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        // The live stream never ends; anything else is an episode.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(stream)) ? Integer.MAX_VALUE : EPISODE_MS, 500));
        // As on a phone, a call that the player's state does not allow throws IllegalStateException.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    public MainActivity start() {
        return launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Opens the activity that the app started last, pausing the one on top.
     */
    public <T extends Activity> T open(Class<T> cls) {
        // Taking the intent consumes it, so each started activity can be opened only once; a
        // different or missing one throws.
        Intent intent = app.getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(cls.getName())) {
            throw new IllegalStateException("the app did not start " + cls.getSimpleName() + ": " + intent);
        }
        // Needs at least one activity on the stack, so start must run first, or get(-1) throws.
        activities.get(activities.size() - 1).pause();
        return launch(cls, intent);
    }

    /**
     * Leaves the activity on top, as the back key does, and resumes the one under it.
     */
    public void back() {
        // With a single activity left, the removal empties the stack and the next get throws
        // IndexOutOfBoundsException.
        activities.remove(activities.size() - 1).pause().stop().destroy();
        activities.get(activities.size() - 1).resume();
        step();
    }

    private <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, resume and visible before it joins the
        // stack.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        step();
        return controller.get();
    }

    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    public boolean runUntil(BooleanSupplier done, long millis) {
        // done is checked before each step, so at most ceil(millis / 100) steps run: millis 250
        // gives steps at t = 0, 100 and 200.
        for (long t = 0; t < millis && !done.getAsBoolean(); t += STEP_MS) {
            step();
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Checked again so that a condition first met by the last step still counts; false means
        // the time ran out.
        return done.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private void step() {
        // Checked first, so a crash on any thread fails the test on the next step, with the crash
        // as cause.
        if (crash != null) {
            throw new IllegalStateException("the app crashed", crash);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        // Each started service except PlayerService gets a fresh IntentService whose intent is
        // handled synchronously on this thread; the loop drains intents that those services start
        // in turn.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (cls != PlayerService.class) {
                    Robolectric.buildIntentService((Class<android.app.IntentService>) cls, intent).create().handleIntent();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs what the services posted to the main looper without moving its clock on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws IOException {
        // Only the top activity is still resumed: open paused the others.
        for (int i = activities.size() - 1; i >= 0; i--) {
            (i == activities.size() - 1 ? activities.get(i).pause() : activities.get(i)).stop().destroy();
        }
        server.close();
    }
}
