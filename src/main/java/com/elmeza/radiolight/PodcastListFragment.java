/*
 * Lists podcast episodes and opens the player for the one tapped. onCreateView sets up the themed
 * view, then starts PodcastDownloadService with a main-thread CustomResultReceiver and the
 * "podcastUrl" argument. When the download finishes, onReceiveResult reloads the list from
 * RadioLight and refreshes the adapter. A tap stores that episode's link as RadioLight's custom
 * URL, which PodcastActivity plays, and starts that activity. The adapter reads the fragment's
 * podcast field directly, so changing that field and notifying the adapter is enough to redraw.
 */
package com.elmeza.radiolight;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.abacast.kkowam.R;
import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

public class PodcastListFragment extends SherlockFragment implements CustomResultReceiver.Receiver {
    private RadioLight appContext;
    private ListView scheduleList;
    private ScheduleAdapter adapter;
    /**
     * Points at the list held by RadioLight. It can be null before any download has finished.
     */
    List<ScheduleEntryBean> podcast;
    int dividerColor;
    public CustomResultReceiver mReceiver;

    public void onStart() {
        super.onStart();
    }

    public void onDestroy() {
        super.onDestroy();
        // A download that ends later no longer calls back into this fragment.
        mReceiver.setReceiver(null);
    }

    /* Method that uses an external RSS parser over the given URL */

    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = RadioLight.getInstance();

        View view = inflater.inflate(R.layout.schedule_list, null);
        // This is whatever list RadioLight holds at this moment, possibly from an earlier
        // download. The fresh one arrives through onReceiveResult.
        podcast = appContext.getPodcast();

        scheduleList = (ListView) view.findViewById(R.id.scheduleList);

        // Define the title bar ImageView, set its resource and set the divider
        // colour.
        ImageView scheduleTitleBar = (ImageView) view.findViewById(R.id.scheduleTitleBar);

        // The theme picks the title gradient and the divider colour. Any unknown name falls back
        // to orange, and "yellow" uses the white gradient with a yellow divider.
        String theme = appContext.getCurrentTheme();
        if (theme.equals("red")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_red);
            dividerColor = Color.RED;
        } else if (theme.equals("purple")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_purple);
            dividerColor = Color.rgb(153, 51, 221);
        } else if (theme.equals("blue")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_blue);
            dividerColor = Color.rgb(51, 181, 229);
        } else if (theme.equals("yellow")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_white);
            dividerColor = Color.YELLOW;
        } else if (theme.equals("golden")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_golden);
            dividerColor = Color.rgb(253, 184, 19);
        } else if (theme.equals("green")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_green);
            dividerColor = Color.GREEN;
        } else if (theme.equals("white")) {
            scheduleTitleBar.setImageResource(R.drawable.gradient_white);
            dividerColor = Color.WHITE;
        } else {
            scheduleTitleBar.setImageResource(R.drawable.gradient_orange);
            dividerColor = Color.rgb(255, 132, 0);
        }

        // Get the XML file
        mReceiver = new CustomResultReceiver(new Handler());
        // The Handler is created on the main thread, so results are delivered there.
        mReceiver.setReceiver(this);

        try {
            Intent podcastIntent = new Intent(getActivity(), PodcastDownloadService.class);
            podcastIntent.putExtra("receiverTag", mReceiver);
            // Without the argument the URL is null. The service's URL parsing then fails, but its
            // finally block still sends the result.
            podcastIntent.putExtra("podcastUrl", getArguments().getString("podcastUrl", null));
            // The service runs on its own; completion comes back through mReceiver.
            getActivity().startService(podcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tv = (TextView) view.findViewById(R.id.listViewTitle);
        tv.setText("Podcast Episodes");

        /* Set the fragment background */
        ImageView scheduleBackground = (ImageView) view.findViewById(R.id.scheduleBackground);
        try {
            scheduleBackground.setImageDrawable(appContext.getBackground());
        } catch (Exception e) {
            scheduleBackground.setImageResource(R.drawable.abacast_speaker_grill);
        }

        // Rows are built from the podcast field each time, not from a copy.
        adapter = new ScheduleAdapter(PodcastListFragment.this);
        scheduleList.setAdapter(adapter);

        /* Handle click events on ListView */
        scheduleList.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes the same list that getView draws.
                appContext.setCustomURL(podcast.get(position).getLink());
                Intent intent = new Intent(getActivity(), PodcastActivity.class);
                getActivity().startActivity(intent);
            }
        });

        scheduleList.setDivider(new ColorDrawable(dividerColor));
        scheduleList.setDividerHeight(1);

        return view;
    }

    /* Receives hidden or shown events in the parent activity */

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads the list each time the fragment becomes visible, so a download that finished
        // while it was hidden is shown.
        if (isVisibleToUser) {
            podcast = appContext.getPodcast();
            adapter.notifyDataSetChanged();
        }
    }

    /* Custom Adapter class to inflate more complex ListRowView */

    class ScheduleAdapter extends BaseAdapter {
        PodcastListFragment context;
        private LayoutInflater inflater;

        public ScheduleAdapter(PodcastListFragment podcastListFragment) {
            // Row views are inflated with the host activity's inflater.
            inflater = podcastListFragment.getActivity().getLayoutInflater();
        }

        public int getCount() {
            int size = 0;
            try {
                // If podcast is null, the exception is swallowed and the list shows zero rows.
                size = podcast.size();
            } catch (Exception e) {
            }
            return size;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new ScheduleHolder and row and then add it to the ListView
        public View getView(int position, View convertView, ViewGroup parent) {
            ScheduleEntryBean scheduleItem = podcast.get(position);
            // Each row shows the publication date and then the title of its episode.
            View view = inflater.inflate(R.layout.schedule_list_row, parent, false);
            ScheduleHolder holder = new ScheduleHolder();
            holder.time = (TextView) view.findViewById(R.id.listRowScheduleTime);
            holder.time.setText(scheduleItem.getPubDate());
            holder.title = (TextView) view.findViewById(R.id.listRowScheduleName);
            holder.title.setText(scheduleItem.getTitle());
            view.setTag(holder);
            return view;
        }

        private class ScheduleHolder {
            public TextView time;
            public TextView title;
        }
    }

    /* Method that gets called after the RSS is done in IntentService */

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Do something like the line below to update the TextView
        podcast = appContext.getPodcast();
        // Runs on the main thread through the receiver's Handler. It ignores the result code and
        // bundle and rereads the list the service saved in RadioLight.
        adapter.notifyDataSetChanged();
    }

}
