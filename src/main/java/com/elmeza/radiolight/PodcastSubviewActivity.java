/*
 * Shows the application-wide rss list from RadioLight as a themed list screen. onCreate reads the
 * list and the theme from the RadioLight singleton, then picks a title bar gradient and a divider
 * color. It loads a background image from assets and binds a PodcastAdapter to the same list.
 * Tapping a row stores that entry's detail URL in the shared customURL, then opens either a new
 * instance of this activity or WebViewActivity. The list must be set on RadioLight before onCreate
 * runs, because getCount calls rss.size() directly.
 */
package com.elmeza.radiolight;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.actionbarsherlock.app.SherlockActivity;

import java.io.InputStream;
import java.util.List;

public class PodcastSubviewActivity extends SherlockActivity {
	
	private RadioLight appContext;
	private List<ScheduleEntryBean> rss;
	private PodcastAdapter adapter;
	int dividerColor;
	
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appContext = RadioLight.getInstance();
		setContentView(R.layout.schedule_subview_list);

		// This is the same list object RadioLight holds, so a later setRss on the application does
		// not change what this field points to.
		rss = appContext.getRss();
		ListView scheduleList = (ListView) findViewById(R.id.scheduleList);
		ImageView scheduleTitleBar = (ImageView) findViewById(R.id.scheduleTitleBar);
		
		// theme must be non-null because equals is called on it. Any name not listed falls through
		// to the orange gradient with rgb(255, 132, 0). For example, "yellow" gets the white
		// gradient but a yellow divider.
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
		
		ImageView scheduleBackground = (ImageView) findViewById(R.id.scheduleBackground);
		
		try {
			// The asset path is the second entry (index 1) of the current station's image list.
			// Any failure, such as a missing asset or fewer than two images, is swallowed and
			// leaves the layout's own background in place.
			InputStream image = getAssets().open(appContext.getCurrentStation().getImages().get(1).getImage());
			Drawable d = Drawable.createFromStream(image, null);
			image.close();
			scheduleBackground.setImageDrawable(d);
		} catch (Exception e) {
		}

		adapter = new PodcastAdapter(this);
		scheduleList.setAdapter(adapter);
		scheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes appContext.getRss() rather than the rss field. Both refer to
				// the same list unless setRss has been called since onCreate.
				appContext.setCustomURL(appContext.getRss().get(position).getRssHtmlDetail());
				boolean isNested = appContext.getRss().get(position).isNestedRss();
				// The new instance reads rss and the theme from RadioLight again in its own
				// onCreate.
				if(isNested) {
					Log.d("isNestedRss", "Switcher returned true!");
					Intent intent = new Intent(PodcastSubviewActivity.this, PodcastSubviewActivity.class);
					startActivity(intent);
				}else {
					Log.d("isNestedRss", "Switcher returned true!");
					appContext.setCustomURL(appContext.getRss().get(position).getRssHtmlDetail());
					Intent intent = new Intent(PodcastSubviewActivity.this, WebViewActivity.class);
					startActivity(intent);
				}
			}
		});
		// This runs after the theme chain, so dividerColor has already been assigned by one of its
		// branches.
		scheduleList.setDivider(new ColorDrawable(dividerColor));
		scheduleList.setDividerHeight(1);
	}
	
	/**
	 * Builds rows from the enclosing activity's rss field. getItem returns null and getItemId
	 * returns 0 for every position, so click handling relies only on position.
	 */
	class PodcastAdapter extends BaseAdapter {

		
		// the inflater is used to turn xml templates into inflated views
		private LayoutInflater inflater;
		ScheduleFragment context;

		public PodcastAdapter(PodcastSubviewActivity podcastSubviewActivity) {

			// inflater is normally instantiated through the Context, but we have access instead to the Activity
			inflater = podcastSubviewActivity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return rss.size();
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
			
			// convertView is not reused, so every call inflates a new row and a new holder.
			View view = inflater.inflate(R.layout.schedule_list_row, parent, false);
			holder = new ScheduleHolder();
			holder.time = (TextView) view.findViewById(R.id.listRowScheduleTime);
			// The schedule row layout is reused here: the time view shows the entry's title and
			// the name view shows getDescription1.
			holder.time.setText(scheduleItem.getTitle());
			holder.title = (TextView) view.findViewById(R.id.listRowScheduleName);
			holder.title.setText(scheduleItem.getDescription1());
			view.setTag(holder);
			return view;
		}
	}

}
