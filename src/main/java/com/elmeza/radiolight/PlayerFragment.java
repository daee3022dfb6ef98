/*
 * Runs the radio player screen: the play button starts and stops a PlayerService stream and holds
 * a wifi lock while it plays. A Timer polls the stream's ICY metadata every 5 s through
 * ChangeMetadataTask, whose results drive the marquee text, the notification and a banner ad
 * WebView. Panel ad images are downloaded one after another by DownloadImageTask and cycled by a
 * second 10 s Timer through a main-thread Handler. The flags isAd, metadataChanged and isBannerAd,
 * and the index currentPanel, are written on worker threads and read on the UI thread.
 * onCreateView must run before onStart and onResume, because both use its views and playerService.
 */
package com.elmeza.radiolight;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.abacast.kkowam.R;
import com.actionbarsherlock.app.SherlockFragment;
import com.elmeza.radiolight.PlayerService.OnStatusChangedListener;
import com.elmeza.radiolight.PlayerService.PlayerBinder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements CustomResultReceiver.Receiver so that results from PanelDownloadService arrive in
 * onReceiveResult, which starts the panel ad cycle.
 */
public class PlayerFragment extends SherlockFragment implements
		CustomResultReceiver.Receiver {

	/**
	 * Rebuilt on every poll in doInBackground; holds only the non-zero bytes of one metadata
	 * block.
	 */
	StringBuilder metaData;

	private MainActivity activityContext;
	private RadioLight appContext;

	private ImageButton playButton;
	/**
	 * Static, so every instance of the fragment shares it. It is first taken from the activity in
	 * onCreateView, then replaced when playerServiceConnection binds.
	 */
	private static PlayerService playerService;

	// Stuff for the banner ad webview
	private WebView bannerAdWebview;
	/**
	 * The last ad URL seen, compared on each poll to detect a new ad.
	 */
	private String bannerAdUrl;
	/**
	 * Counts the polls since the ad changed; onPostExecute resets it whenever metadataChanged is
	 * set.
	 */
	private int bannerAdTimeout;

	private TimerTask doAsynchronousTask;
	private Timer timer;
	private ChangeMetadataTask metadataTask;
	private String currentMetadata;

	private TextView mArtistAndAlbumName;
	private TextView name;
	private boolean isPlaying;

	private String currentUrl;
	private Station currentStation;

	// animation stuff
	private Animation fadeIn;
	private Animation fadeOut;
	private ImageView panelAd;
	/**
	 * These three flags are set in doInBackground and consumed in onPostExecute; while isBannerAd
	 * is true, mPanelUpdateRunnable shows no panel.
	 */
	private boolean metadataChanged;
	private boolean isAd;
	private boolean isBannerAd;

	/**
	 * panelImages fills in the order of panelUrls, so panelImages.size() is always the index of
	 * the next URL to download.
	 */
	private List<String> panelUrls = new ArrayList<String>();
	private List<Bitmap> panelImages = new ArrayList<Bitmap>();
	/**
	 * Index of the next image to show; it wraps to 0 when it passes the last downloaded image.
	 */
	private int currentPanel;
	private String currentPanelUrl;
	/**
	 * Allows only one auto-play per fragment instance; onDestroy sets it back.
	 */
	private boolean firstStart = true;
	/**
	 * Makes the first ad ever seen be recorded but not shown.
	 */
	private boolean firstRunAdFlag = false;

	private Bitmap adBitmap;
	private Timer adTimer;
	/**
	 * Becomes true after the first ad tick; the panel click fallback then opens panel 1 instead of
	 * panel 0.
	 */
	private boolean adSwitch;
	private String adUrl;
	private DownloadImageTask panelImageTask;
	
	public CustomResultReceiver mReceiver;

	/**
	 * This is the onClick event for the play button
	 */
	private OnClickListener playClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Re-read on every click, so a station change takes effect on the next play.
			currentUrl = currentStation.getUrls().get(0).getUrl();

			// If it is playing, stop
			if (playerService.isPlaying()) {
				// Release the wifi lock on stop (an instance that has not played holds none)
				if (aWifiLock != null && aWifiLock.isHeld()) {
					aWifiLock.release();
				}
				isPlaying = false;
				playerService.stop();
				playButton.setImageResource(R.drawable.av_play);
				mArtistAndAlbumName.setText("Press Play to Listen");
				activityContext.cancelNotification();
			} else {
				// Otherwise, play.
				try {
					// set a wifilock so that if the inactive screen prevents
					// the app from communicating, it will hold the lock
					WifiManager wm = (WifiManager) appContext
							.getSystemService(Context.WIFI_SERVICE);
					// A new lock is created on every play; the stop branch releases it.
					aWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
							appContext.getPackageName() + " Lock");
					aWifiLock.acquire();

					// set the "Contacting Media..." text and play the media
					mArtistAndAlbumName.setText("Contacting Media...");
					playerService.play(currentUrl);
				
					isPlaying = true;
					playButton.setImageResource(R.drawable.av_stop);
				} catch (IllegalStateException e) {
					// Releases the lock if play throws, so it is not held without playback.
					aWifiLock.release();
					e.printStackTrace();
				} catch (IOException e) {
					aWifiLock.release();
					e.printStackTrace();
				}
				// Once it is started, call metadata and the ad display task.
				callMetadataTask();
				callAdDisplayTask();
			}
		}
	};

	// The connection to the service, gets service when connected
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			PlayerBinder binder = (PlayerBinder) service;
			playerService = binder.getService();
			// The button works only once the service is bound.
			playButton.setEnabled(true);
			playerService.setStatusChangedListener(statusChangedListener);
		}
	};

	// The status listener so the play and stop are consistent throughout the
	// app and device.
	private OnStatusChangedListener statusChangedListener = new OnStatusChangedListener() {
		@Override
		public void OnStatusChanged(boolean isPlaying) {
			int playResource = isPlaying ? R.drawable.av_play
					: R.drawable.av_pause;
			playButton.setBackgroundResource(playResource);
			playButton.setEnabled(true);
			// replace the metadata with the play state message
			String playerStatusMessage = isPlaying ? currentStation.getCode()
					: "press play";
			mArtistAndAlbumName.setText(playerStatusMessage);
		}
	};

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		appContext = RadioLight.getInstance();
		activityContext = (MainActivity) getActivity();
		isPlaying = false;
		currentStation = appContext.getCurrentStation();
		// Used at once by isPlaying() below, so the activity must already hold a service.
		playerService = activityContext.getPlayerService();

		View rootView = inflater.inflate(R.layout.activity_media_player, null);

		currentMetadata = "Press Play to Listen";

		name = ((TextView) rootView.findViewById(R.id.trackname));
		name.setText(currentStation.getName());

		mPanelDisplayHandler = new Handler();
		// Posted by the ad timer: shows panelImages[currentPanel] and then advances the index on
		// the main thread.
		mPanelUpdateRunnable = new Runnable() {

			@Override
			public void run() {
				if (!isBannerAd) {
					panelAd.setImageBitmap(panelImages.get(currentPanel));
					panelAd.setVisibility(View.VISIBLE);
					currentPanel++;
				}
			}
		};
		mPanelHideRunnable = new Runnable() {

			@Override
			public void run() {
				panelAd.setVisibility(View.GONE);
			}
		};

		adUrl = "";
		bannerAdUrl = "";
		currentPanel = 0;
		bannerAdTimeout = 0;

		playButton = (ImageButton) rootView.findViewById(R.id.play_pause_button);

		playButton.setOnClickListener(playClickListener);

		panelAd = ((ImageView) rootView.findViewById(R.id.ad_back));
		panelAd.setOnClickListener(panelAdClickListener);
		mArtistAndAlbumName = (TextView) rootView
				.findViewById(R.id.artist_and_album);
		mArtistAndAlbumName.setSelected(true);

		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(1000);

		fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(1000);

		bannerAdWebview = (WebView) rootView.findViewById(R.id.banner_ad);

		// Returning to a stream that is already playing restores the stop icon and resumes polling
		// without auto-play.
		if (playerService.isPlaying()) {
			isPlaying = true;
			playButton.setImageResource(R.drawable.av_stop);
			callMetadataTask();
		}

		// The Handler is created on the main thread, so onReceiveResult runs there.
		mReceiver = new CustomResultReceiver(new Handler());
		mReceiver.setReceiver(this);
		try {
			// start the panel download service
			Intent panelIntent = new Intent(getActivity(),
					PanelDownloadService.class);
			// Passes the receiver to the download service under the key "receiverTag".
			panelIntent.putExtra("receiverTag", mReceiver);
			getActivity().startService(panelIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ImageView background = (ImageView) rootView
				.findViewById(R.id.media_player_background);

		//set the background
		try {
			background.setImageDrawable(appContext.getBackground());
		} catch (Exception e) {
			// Any failure to get the background falls back to the bundled grill image.
			background.setImageResource(R.drawable.abacast_speaker_grill);
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (firstStart) {
			try {
				// play on startup, unless the stream already plays
				Handler mHandler = new Handler();
				// Clicks play after 1 s so that auto-play uses the same path as a user press. It
				// is skipped if the service is already playing.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!playerService.isPlaying()) {
							playButton.performClick();
						}
					}
				}, 1000);
				firstStart = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (playerService != null) {
			// Detaches the listener and unbinds so that the service does not call into a paused
			// fragment; onResume binds again.
			playerService.setStatusChangedListener(null);
			getActivity().getApplicationContext().unbindService(
					playerServiceConnection);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// request focus for the marquee
		mArtistAndAlbumName.requestFocus();

		// restart the service for the music player
		Intent intent = new Intent(getActivity(), PlayerService.class);
		// Started before binding, so the service stays alive after onPause unbinds it.
		getActivity().getApplicationContext().startService(intent);
		getActivity().getApplicationContext().bindService(intent,
				playerServiceConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		firstStart = true;
		mReceiver.setReceiver(null);
		// Both timers are cancelled so that no more ad ticks or polls reach a destroyed fragment.
		if (adTimer != null) {
			adTimer.cancel();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
			// The lock is released only when a polling timer existed; the catch covers a lock that
			// is null or already released.
			try {
				aWifiLock.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private Runnable mPanelUpdateRunnable;
	private Handler mPanelDisplayHandler;
	private Runnable mPanelHideRunnable;
	private WifiLock aWifiLock;

	/**
	 * Calls the metadata that is in the station feed and uses it for the banner
	 * ad and marquee text
	 */
	public void callMetadataTask() {
		// Guards against a second poller. onPostExecute clears timer once playback stops, and
		// onDestroy clears it too.
		if (timer == null) {
			metadataTask = new ChangeMetadataTask();
			timer = new Timer();
			doAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					new Thread(new Runnable() {
						public void run() {
							// Each tick needs a fresh task, because an AsyncTask runs once. The
							// URL argument is unused; doInBackground reads the URL from the
							// station.
							metadataTask = new ChangeMetadataTask();
							metadataTask.execute(new URL[1]);
						}
					}).start();
				}

			};
			// poll the metadata every 5 seconds, starting after 2 seconds
			timer.scheduleAtFixedRate(doAsynchronousTask, 2000, 5000);
		}
	}

	public void callAdDisplayTask() {
		try {
			// panel ads
			if (adTimer == null) {
				panelImageTask = new DownloadImageTask();
				// Copies each panel's item URL into panelUrls.
				if (appContext.getPanels() != null
						&& appContext.getPanels().size() > 0) {
					int len = appContext.getPanels().size();
					for (int ii = 0; ii < len; ii++) {
						panelUrls
								.add(appContext.getPanels().get(ii).getItem());
					}
					// load panel images into list
					if (panelImages.size() <= 0) {
						// Starts the download chain at the first URL;
						// DownloadImageTask.onPostExecute then continues with the rest.
						currentPanelUrl = panelUrls.get(0);

						panelImageTask.execute();
					}
				}
				adTimer = new Timer();
				TimerTask doAsynchronousTimer = new TimerTask() {
					@Override
					public void run() {
						// With 3 images, the ticks show 0, 1 and 2, then the 4th tick resets to 0
						// and hides the panel, and the 5th shows image 0 again.
						if (panelImages.size() > currentPanel
								&& panelImages.size() != 0) {
							mPanelDisplayHandler.post(mPanelUpdateRunnable);
						} else {
							currentPanel = 0;
							mPanelDisplayHandler.post(mPanelHideRunnable);
							// Fills the URLs here if the panels were not yet loaded when this
							// method first ran.
							if (appContext.getPanels() != null
									&& appContext.getPanels().size() > 0
									&& panelUrls.size() == 0) {
								// putting all the URLs in a list
								int len = appContext.getPanels().size();
								for (int ii = 0; ii < len; ii++) {
									panelUrls.add(appContext.getPanels()
											.get(ii).getItem());
								}
								// load panel images into list
								if (panelImages.size() <= 0) {
									currentPanelUrl = panelUrls.get(0);

									panelImageTask.execute();
								}
							}
						}
						adSwitch = true;
					}

				};
				// The first tick comes after 10 s, then one every 10 s.
				adTimer.scheduleAtFixedRate(doAsynchronousTimer, 10000, 10000);

			}
		} catch (Exception e) {
			e.printStackTrace();
			// try again a second later, on a timer of its own, so that the
			// metadata timer keeps polling
			final Timer retryTimer = new Timer();
			retryTimer.schedule(new TimerTask() {
				public void run() {
					callAdDisplayTask();
					retryTimer.cancel();
				}
			}, 1000);
		}
	}

	private class ChangeMetadataTask extends AsyncTask<URL, Integer, Long> {
		@Override
		protected Long doInBackground(URL... params) {
			HttpURLConnection connection = null;
			try {

				URL url = new URL(appContext.getCurrentStation().getUrls()
						.get(0).getUrl());
				connection = (HttpURLConnection) url
						.openConnection();
				// Icy-MetaData: 1 asks the server to interleave metadata; the icy-metaint reply
				// header gives the number of audio bytes before each metadata block.
				connection.setRequestProperty("Icy-MetaData", "1");
				connection.setRequestProperty("Connection", "close");
				InputStream stream = new BufferedInputStream(
						connection.getInputStream());

				// a stream without metadata has no icy-metaint: parseInt(null)
				// then throws NumberFormatException
				int metadataOffset = Integer.parseInt(connection
						.getHeaderField("icy-metaint"));
				metaData = new StringBuilder();
				int num = 0;
				int metadataLength = 0;

				// num counts bytes from 1. For icy-metaint 16000 and a length byte of 2, byte
				// 16001 sets metadataLength to 32, bytes 16002 to 16033 are appended, and the loop
				// ends after 16033. A length byte of 0 ends the loop at byte 16001 with empty
				// metadata.
				while (true) {

					int next = stream.read();
					if (next == -1) {
						break;
					}

					num++;
					if (num == metadataOffset + 1) {
						// the byte after the audio block gives the metadata
						// length in 16 byte units
						metadataLength = next * 16;
					}

					if ((num > metadataOffset + 1)
							&& (num <= metadataOffset + 1 + metadataLength)
							&& (next != 0)) {
						metaData.append((char) next);
					}
					if (num > metadataOffset + metadataLength) {
						break;
					}
				}
				stream.close();
				String metadata = metaData.toString();
				try {
					String[] adValues = metadata.split(" - ");

					// the value of the first "key=value;" pair
					String data = metadata.split(";")[0].split("=")[1];

					// Length 2 means an empty title, "''", which is replaced by the station name.
					if (data.length() == 2) {
						data = currentStation.getName();
					}

					// An ad marker in the title switches to ad handling; any other title is
					// treated as track text.
					if (data.contains("ad|main")) {

						isAd = true;

						// the banner ad url is the third " - " separated part
						// without its last two characters
						try {
							if (!bannerAdUrl.equals(adValues[2].substring(0,
									adValues[2].length() - 2)))
								metadataChanged = true;
							bannerAdUrl = adValues[2].substring(0,
									adValues[2].length() - 2);
							// The first ad is not shown, but its URL is kept, so a later identical
							// ad does not set metadataChanged.
							if (!firstRunAdFlag) {
								isAd = false;
								firstRunAdFlag = true;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						isBannerAd = false;
						// Only a title that differs from the displayed text sets the flag, so a
						// repeated title causes no new notification.
						if (!data.equals(mArtistAndAlbumName.getText())) {
							currentMetadata = data;
							metadataChanged = true;
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returns 1L once the stream was read, or null on failure; onPostExecute does not
				// use the value.
				return 1L;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (isAd) {

				bannerAdTimeout++;

				Log.d("commercial", "bannerAdTimeout = " + bannerAdTimeout);

				// The ad stays visible for interval / 5 polls. For an interval of 30 that is 6
				// polls, about 30 s at 5 s a poll.
				if (bannerAdTimeout <= appContext.getStationManager()
						.getCurrentStation().getIntervals().get(1).interval / 5) {

					if (metadataChanged) {

						bannerAdWebview.loadUrl(bannerAdUrl);
						bannerAdWebview.setBackgroundColor(Color.TRANSPARENT);

						bannerAdWebview.setVisibility(View.VISIBLE);
						bannerAdWebview
								.setOnClickListener(bannerAdClickListener);

						// if we do not have a real ad URL set the view as Gone.
						if (bannerAdUrl.equals(" ")
								|| bannerAdUrl == null
								|| bannerAdUrl
										.contains("CLIENTSIDE")) {
							bannerAdWebview.setVisibility(View.GONE);
							isBannerAd = false;
						} else {
							isBannerAd = true;
							panelAd.setVisibility(View.GONE);
						}

					}

				} else {
					bannerAdWebview.setVisibility(View.GONE);
				}

			} else {
				// the webview is gone if it is not an ad.
				bannerAdWebview.setVisibility(View.GONE);
			}
			// A change restarts the ad count and updates both the marquee and the notification.
			if (metadataChanged) {
				Log.d("commercial", "metadataChanged is equal to true");
				bannerAdTimeout = 0;
				mArtistAndAlbumName.setText(currentMetadata);
				activityContext.displayNotification(currentMetadata);
				metadataChanged = false;

			}
			// The flags are cleared on every poll, so each result acts only once.
			metadataChanged = false;
			isAd = false;
			// Polling stops itself after a stop: the next poll shows the idle text and drops the
			// timer, so callMetadataTask can create a new one.
			if (!isPlaying) {
				mArtistAndAlbumName.setText("Press Play to Listen");
				activityContext.cancelNotification();

				if (timer != null) {
					timer.cancel();
					timer = null;
				}

			}
		}
	}

	private OnClickListener bannerAdClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			String url = bannerAdUrl;
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse(url);
			i.setData(u);
			startActivity(i);

		}
	};

	private OnClickListener panelAdClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String url;
			try {
				// currentPanel - 1 is the panel last shown, because the update runnable advances
				// after showing. An invalid index, such as -1 after a wrap, falls back to panel 1
				// or 0 depending on adSwitch.
				url = appContext.getPanels().get(
						currentPanel - 1).getLink().trim();
			} catch (Exception e) {
				url = appContext.getPanels().get(adSwitch ? 1 : 0).getLink()
						.trim();
			}

			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri u = Uri.parse(url);
			i.setDataAndType(u, "text/html");
			i.addCategory(Intent.CATEGORY_BROWSABLE);

			startActivity(i);
		}
	};

	public class DownloadImageTask extends
			AsyncTask<ImageView, Void, Bitmap> {
		ImageView imageView = null;

		@Override
		protected Bitmap doInBackground(ImageView... imageViews) {
			if (appContext.getPanels() != null) {
				return downloadImage(currentPanelUrl);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed download adds nothing, so panelImages.size() stays the same and the next
			// task retries the same URL.
			if (result != null) {
				panelImages.add(result);
			}

			// Chains the downloads: with 3 panels, tasks fetch URLs 0, 1 and 2, and the chain
			// stops once three images are held.
			if (appContext.getPanels() != null
					&& panelImages.size() < appContext.getPanels().size()) {
				currentPanelUrl = panelUrls.get(panelImages.size());
				DownloadImageTask task = new DownloadImageTask();
				task.execute();
			}
		}

		private Bitmap downloadImage(String src) {
			Bitmap bitmap = null;
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				// decodeStream returns null for data it cannot decode, which leads to the retry in
				// onPostExecute.
				adBitmap = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
				bitmap = adBitmap;
			} catch (IOException e) {
				e.printStackTrace();
			}

			return bitmap;
		}
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Each result from the download service calls callAdDisplayTask; its adTimer == null guard
		// keeps this from adding a second timer.
		callAdDisplayTask();
	}
}
