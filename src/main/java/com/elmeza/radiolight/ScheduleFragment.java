/*
 * A fragment that shows the RSS schedule held by RadioLight in a themed list. It also starts
 * RSSDownloadService for its "scheduleUrl" argument to refresh that list. The service reports back
 * through a CustomResultReceiver; onReceiveResult then rereads the list from RadioLight and tells
 * the adapter to redraw. Until that happens the list shows any earlier entries, or none while the
 * list is null. Tapping a row stores a URL in the shared customURL and opens WebViewActivity.
 */
package com.elmeza.radiolight;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.abacast.kkowam.R;
import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

public class ScheduleFragment extends SherlockFragment implements CustomResultReceiver.Receiver {
        private RadioLight appContext;
	private List<ScheduleEntryBean> rss;
	private ScheduleAdapter adapter;
	int dividerColor;
	/**
	 * Created in onCreateView, and onDestroy detaches this fragment from it.
	 */
	public CustomResultReceiver mReceiver;
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A download that ends later no longer calls back into this fragment.
		mReceiver.setReceiver(null);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		appContext = RadioLight.getInstance();
		View view = getActivity().getLayoutInflater().inflate(R.layout.schedule_list, null);
		// This can be stale or null until the download result arrives.
		rss = appContext.getRss();
		ListView scheduleList = (ListView) view.findViewById(R.id.scheduleList);
		ImageView scheduleTitleBar = (ImageView) view.findViewById(R.id.scheduleTitleBar);
		
		// theme must be non-null. Unlisted names get the orange gradient; "yellow" uses the white
		// gradient with a yellow divider.
		String theme = appContext.getCurrentTheme();
        if(theme.equals("red")){
        	scheduleTitleBar.setImageResource(R.drawable.gradient_red);
        	dividerColor = Color.RED;
        }else if(theme.equals("purple")) {
        	scheduleTitleBar.setImageResource(R.drawable.gradient_purple);
        	dividerColor = Color.rgb(153, 51, 221);
        }else if(theme.equals("blue")) {
        	scheduleTitleBar.setImageResource(R.drawable.gradient_blue);
        	dividerColor = Color.rgb(51, 181, 229);
        }else if(theme.equals("yellow")) {
        	scheduleTitleBar.setImageResource(R.drawable.gradient_white);
        	dividerColor = Color.YELLOW;
        }else if(theme.equals("golden")) {
        	scheduleTitleBar.setImageResource(R.drawable.gradient_golden);
        	dividerColor = Color.rgb(253, 184, 19);
        }else if(theme.equals("green")) {
        	scheduleTitleBar.setImageResource(R.drawable.gradient_green);
        	dividerColor = Color.GREEN;
        }else if(theme.equals("white")) {
        	scheduleTitleBar.setImageResource(R.drawable.gradient_white);
        	dividerColor = Color.WHITE;
        }else {
        	scheduleTitleBar.setImageResource(R.drawable.gradient_orange);
        	dividerColor = Color.rgb(255, 132, 0);
        }
            
        // The Handler is bound to the thread that runs onCreateView.
        mReceiver = new CustomResultReceiver(new Handler());
        mReceiver.setReceiver(this);
        
        try {
            Intent rssIntent = new Intent(getActivity(), RSSDownloadService.class);
            rssIntent.putExtra("receiverTag", mReceiver);
            // If the fragment has no arguments, getArguments() is null and the resulting exception
            // is caught, so no download starts.
            rssIntent.putExtra("scheduleUrl", this.getArguments().getString("scheduleUrl", null));
            getActivity().startService(rssIntent);
        } catch (Exception e) {
                Log.d("MainActivity", "RSS intent not started!");
        e.printStackTrace();
        }
                
		ImageView scheduleBackground = (ImageView) view.findViewById(R.id.scheduleBackground);
		
		try {
                    // The grill image is used only when this call throws.
                    scheduleBackground.setImageDrawable(appContext.getBackground());
		} catch (Exception e) {
		    scheduleBackground.setImageResource(R.drawable.abacast_speaker_grill);
		}

		adapter = new ScheduleAdapter(this);
		scheduleList.setAdapter(adapter);
		scheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(appContext.getRss().get(position).getLink().contains("http://")) {
					appContext.setCustomURL(appContext.getRss().get(position).getLink());
				}else {
					appContext.setCustomURL(appContext.getRss().get(position).getRssHtmlDetail());
				}
				
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				getActivity().startActivity(intent);
			}
		});
		scheduleList.setDivider(new ColorDrawable(dividerColor));
		scheduleList.setDividerHeight(1);
		
		return view;
	}
	
	class ScheduleAdapter extends BaseAdapter {

		// the inflater is used to turn xml templates into inflated views
		private LayoutInflater inflater;
		ScheduleFragment context;

		public ScheduleAdapter(ScheduleFragment scheduleFragment) {

			// inflater is normally instantiated through the Context, but we have access instead to the Activity
			inflater = scheduleFragment.getActivity().getLayoutInflater();
		}

		/**
		 * While rss is null, size() throws and is caught, so the list reports 0 rows until the
		 * first result arrives.
		 */
		@Override
		public int getCount() {
			int count = 0;
			try {
				count = rss.size();
			} catch (Exception e) {
				
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private class ScheduleHolder {
			public TextView time;
			public TextView title;
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ScheduleHolder holder;
			ScheduleEntryBean scheduleItem = rss.get(position);
			
			// convertView is not reused, so each call inflates a new row.
			View view = inflater.inflate(R.layout.schedule_list_row, parent, false);
			holder = new ScheduleHolder();
			holder.time = (TextView) view.findViewById(R.id.listRowScheduleTime);
			// The time column shows the entry's pubDate and the name column shows its title.
			holder.time.setText(scheduleItem.getPubDate());
			holder.title = (TextView) view.findViewById(R.id.listRowScheduleName);
			holder.title.setText(scheduleItem.getTitle());
			view.setTag(holder);
			return view;
		}
	}

        /**
         * resultCode and resultData are not read. The service stores the new list on RadioLight,
         * so the field is reloaded from there before the adapter is notified.
         */
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            rss = appContext.getRss(); // let's use the actual application context
            adapter.notifyDataSetChanged();
        }
}
