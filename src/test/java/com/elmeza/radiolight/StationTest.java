/*
 * Gives each test its own folder holding a copy of stubs/station, plus a Host built on that folder
 * and closed after the test. Tests change that copy with write and remove, before or during a run.
 * The static helpers reach into the pager's pages and their scheduleList list views.
 */
package com.elmeza.radiolight;

import android.app.Activity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.abacast.kkowam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs each test against the host and its own copy of the stand-in station.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StationTest {

    /**
     * TemporaryFolder makes a fresh folder for each test and deletes it afterwards, so changes
     * never carry over into the next test.
     */
    @Rule
    public TemporaryFolder station = new TemporaryFolder();
    protected Host host;

    @Before
    public void serveStation() throws IOException {
        // stubs/station is resolved against the working directory, and listFiles returns null if
        // that folder is missing.
        for (File file : new File("stubs/station").listFiles()) {
            Files.copy(file.toPath(), new File(station.getRoot(), file.getName()).toPath());
        }
        host = new Host(station.getRoot());
    }

    @After
    public void closeHost() throws IOException {
        host.close();
    }

    protected void write(String name, String text) throws IOException {
        Files.write(new File(station.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected void remove(String name) {
        new File(station.getRoot(), name).delete();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static View page(MainActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // getItem returns the pager's own fragment instance, so this is its live view, or null
        // before that view exists.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    // The row that a list shows at a position.
    protected static View row(View root, int position) {
        ListView list = (ListView) root.findViewById(R.id.scheduleList);
        // Passing null as convertView builds a fresh row from the adapter rather than using the
        // one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    protected static void tap(View root, int position) {
        ListView list = (ListView) root.findViewById(R.id.scheduleList);
        // Clicks with id 0, going through the list's item click listener.
        list.performItemClick(row(root, position), position, 0);
    }

    protected static int rows(View root) {
        return ((ListView) root.findViewById(R.id.scheduleList)).getAdapter().getCount();
    }

    protected static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    // The web view that the app opened last.
    protected WebView openWebView() {
        // Its WebView is the first child of the content frame, since WebViewActivity sets it as
        // the whole content view.
        return (WebView) ((ViewGroup) content(host.open(WebViewActivity.class))).getChildAt(0);
    }
}
