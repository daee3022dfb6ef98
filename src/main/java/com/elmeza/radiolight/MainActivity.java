/*
 * Builds the main screen each time it is created. It reads the current station from the RadioLight
 * singleton, stores the station's theme and first image as the app's background, inflates the
 * layout and makes sure the notification channel exists. It then gives a ViewPager three fixed
 * fragments: a PlayerFragment, plus schedule and podcast lists that each get their feed address as
 * an argument. displayNotification and cancelNotification share one id, so the now-playing notice
 * is replaced and removed in place.
 */
package com.elmeza.radiolight;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.abacast.kkowam.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: sets the current station's theme and background, then pages between the player,
 * the schedule and the podcast episodes.
 */
public class MainActivity extends SherlockFragmentActivity {

    /**
     * Shared by displayNotification and cancelNotification, so each new text replaces the single
     * notification and a cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Must match the channel created in onCreate, because notifications posted to a channel that
     * does not exist are not shown.
     */
    private static final String CHANNEL_ID = "now_playing";
    static final int FEED_ITEM = Menu.FIRST;
    private RadioLight appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = RadioLight.getInstance();
        Station station = appContext.getCurrentStation();
        appContext.setCurrentTheme(station.getTheme());
        // Requires the station to list at least one image, since get(0) is read. An IOException
        // while opening the asset is only printed, which leaves the background unset while the
        // screen still opens.
        try (InputStream image = getAssets().open(station.getImages().get(0).getImage())) {
            appContext.setBackground(new BitmapDrawable(getResources(), image));
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_main);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Now playing", NotificationManager.IMPORTANCE_LOW));

        // Page 0 gets no arguments. The other two carry their station address under their own key,
        // and that value is null when the station lists no such address.
        final List<Fragment> pages = Arrays.asList(new PlayerFragment(),
                page(new ScheduleFragment(), "scheduleUrl", station.getUrl(Url.UrlType.SCHEDULE)),
                page(new PodcastListFragment(), "podcastUrl", station.getUrl(Url.UrlType.PODCAST)));
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Every page keeps its view, so none is shown before its onCreateView has run.
        pager.setOffscreenPageLimit(pages.size() - 1);
        // The adapter hands back the same fragment instances from the list, so getItem(2) is the
        // very fragment the pager shows.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
    }

    /**
     * Attaches a one-entry argument bundle and returns the same fragment, so the list can build it
     * inline.
     */
    private static Fragment page(Fragment fragment, String key, String url) {
        Bundle arguments = new Bundle();
        arguments.putString(key, url);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, FEED_ITEM, Menu.NONE, "Feed").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The subview lists the schedule feed, so it opens once that has been downloaded.
        if (item.getItemId() == FEED_ITEM && appContext.getRss() != null) {
            startActivity(new Intent(this, PodcastSubviewActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public PlayerService getPlayerService() {
        return appContext.getPlayerService();
    }

    /**
     * Shows the text under the station's name in an ongoing notification that brings this
     * screen back.
     */
    public void displayNotification(String text) {
        // CLEAR_TOP with SINGLE_TOP brings back the running instance of this screen instead of
        // stacking a new one.
        Intent back = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setOngoing keeps the notice from being swiped away, and FLAG_IMMUTABLE keeps the
        // PendingIntent from being altered by whoever fires it.
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.av_play)
                .setContentTitle(appContext.getCurrentStation().getName())
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, back, PendingIntent.FLAG_IMMUTABLE))
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    public void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
