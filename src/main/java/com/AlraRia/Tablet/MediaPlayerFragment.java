/*
 * Shows and drives the now-playing screen for one zone's media player. It reads player state held
 * in static ViewByRoom fields (status, the controls bit mask, metadata, progress, artwork IDs) and
 * turns it into button visibility, text and images. onResume wires the buttons in setUpMediaPlayer
 * and then renders through loadMediaPlayerAndCommonButtons, which may start a one-second
 * ProgressUpdate loop, a cover-art fetch and an artist-image lookup. Button presses send REST
 * commands through sendAndRefreshUI. When artist images are found, a delayed Runnable moves the
 * metadata and cover art aside and runSlideShow cross-fades two ImageViews; stopSlideShowRunning
 * and onPause undo this.
 */
package com.AlraRia.Tablet;

import static com.AlraRia.Tablet.ViewByRoom.NO_OF_METADATA_LINES;
import static com.AlraRia.Tablet.ViewByRoom.albumName;
import static com.AlraRia.Tablet.ViewByRoom.artists;
import static com.AlraRia.Tablet.ViewByRoom.artworkURI;
import static com.AlraRia.Tablet.ViewByRoom.controls;
import static com.AlraRia.Tablet.ViewByRoom.currProgress;
import static com.AlraRia.Tablet.ViewByRoom.currentDevice;
import static com.AlraRia.Tablet.ViewByRoom.displayInfo;
import static com.AlraRia.Tablet.ViewByRoom.duration;
import static com.AlraRia.Tablet.ViewByRoom.flags;
import static com.AlraRia.Tablet.ViewByRoom.genres;
import static com.AlraRia.Tablet.ViewByRoom.rating;
import static com.AlraRia.Tablet.ViewByRoom.repeatMode;
import static com.AlraRia.Tablet.ViewByRoom.serverIP;
import static com.AlraRia.Tablet.ViewByRoom.serviceLogoURI;
import static com.AlraRia.Tablet.ViewByRoom.shuffleMode;
import static com.AlraRia.Tablet.ViewByRoom.songTitle;
import static com.AlraRia.Tablet.ViewByRoom.status;
import static com.AlraRia.Tablet.ViewByRoom.stopUpdateTimer;
import static com.AlraRia.Tablet.ViewByRoom.stopUpdates;
import static com.AlraRia.Tablet.ViewByRoom.zoneID;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MediaPlayerFragment extends Fragment {

	ProgressDialog volumeIndicator = null;
	static ProgressDialog isntConnected;
	static ProgressDialog initDialog;
	TextView tv;

	// Main DisplayButtons

	private Button play;
	private Button stop;
	private Button pause;
	private Button repeatButton;
	private Button shuffleButton;
	private Button queue;

	private Button softVolume;

	private Button favorite;

	// media player buttons & common views
	TextView metad[] = new TextView[NO_OF_METADATA_LINES];
	/**
	 * Besides showing the stopped or paused text, this field tells loadMediaPlayerAndCommonButtons
	 * whether the views were bound: when it is still null, setUpMediaPlayer runs first.
	 */
	private TextView stopped;
	private ProgressBar songProgress;
	private TextView remainingTime;
	private TextView songDuration;

	private Button thumbsUp;
	private Button thumbsDown;
	private Button next;
	private Button previous;

	// MetaData holders
	RelativeLayout mainOn;
	RelativeLayout mainOff;
	RelativeLayout metaDHolder;
	RelativeLayout images;

	// Timer items for keeping track of progress
	boolean progressRunning = false;
	/**
	 * When true, onProgressUpdate stops advancing progress. It is set at the end of a track and in
	 * the paused state, and cleared while playing.
	 */
	boolean progressPaused = true;
	/**
	 * Set while a slide-show animation runs, so the remaining-time text and the progress bar are
	 * not redrawn under the moving views.
	 */
	boolean pauseProgDisplay = false;
	int currentVolume;
	/**
	 * progress and length are in seconds: the display code takes % 60 as seconds and / 60 as
	 * minutes, and length is also the progress bar's maximum.
	 */
	int progress;
	int length;

	// REST Service URL prefix
	static final String getImageURL = "/AlraRia/GetImage.ashx?ID=";
	/**
	 * Used for both the connect and the read timeout, in milliseconds. The long one serves cover
	 * art and slides, the short one the small service logo.
	 */
	private static final int URL_LONG_TIMEOUT = 5000;
	private static final int URL_SHORT_TIMEOUT = 500;

	// App current device
	static final int UNKNOWN = 0;
	static final int I_NET_RADIO = 256;
	static final int WINDOWS_MEDIA = 4096;
	static final int I_POD = 8192;
	static final int I_TUNES = 16384;
	static final int OTHER = 32768;

	// Player status
	private static final int STOPPED = 0;
	/**
	 * loadMediaPlayerAndCommonButtons compares status with these values and also tests PLAYING and
	 * PAUSED as bits; 2 and 1 do not overlap, so each passes only its own test.
	 */
	private static final int PAUSED = 1;
	private static final int PLAYING = 2;

	// Repeat modes
	private static final int REPEAT_OFF = 0;
	private static final int REPEAT_ON = 1;
	private static final int REPEAT_ONCE_ONLY = 2;

	// Player controls
	private static final int CAN_PLAY = 0x01;
	private static final int CAN_STOP = 0x02;
	private static final int CAN_PAUSE = 0x04;
	private static final int CAN_ENABLE_SHUFFLE_MODE = 0x08;
	private static final int CAN_ENABLE_REPEAT_MODE = 0x10;
	private static final int CAN_MOVE_TO_NEXT_TRACK = 0x20;
	private static final int CAN_MOVE_TO_PREVIOUS_TRACK = 0x40;
	private static final int CAN_DISPLAY_PROGRESS_INFO = 0x80;
	private static final int CAN_POSITION_WITHIN_TRACK = 0x100;
	private static final int CAN_DISPLAY_FAVORITE = 0x200;
	static final int CAN_DISPLAY_QUEUE = 0x40000;
	private static final int CAN_DISPLAY_THUMBS = 0x80000;
	private static final int CAN_RATE_SONGS = 0x100000;
	/**
	 * The IS_ENABLED bits are read only after the matching CAN bit has made next or previous
	 * visible; they decide whether the visible button can be pressed.
	 */
	private static final int IS_ENABLED_NEXT_TRACK = 0x1000000;
	private static final int IS_ENABLED_PREV_TRACK = 0x2000000;
	private static final int IS_ENABLED_DISPLAY_QUEUE = 0x4000000;
	private static final int IS_ARTIST_BIO_AVAILABLE = 0x10000000;
	/**
	 * startRunningSlideShow begins the slide show only while this bit is set in controls.
	 */
	public static final int ARE_ARTIST_IMAGES_AVAILABLE = 0x8000000;

	/**
	 * Appended to the cover-art URL built in getImage; logoImageTransform is used for the service
	 * logo instead.
	 */
	private static String imageTransform = "&Transform=1&Width=300&Height=300&Reflection=20";
	private static String logoImageTransform = "&Transform=1&Width=60&Height=60";
	/**
	 * runSlideShow overwrites this before each slide with the measured width and height of the
	 * slides view, so the value here is only the starting one.
	 */
	private static String slideshowTransform = "&Transform=13&Width=300&Height=300";

	/**
	 * Root view inflated in onCreateView. Every findViewById in this class goes through it, so no
	 * other method can run before onCreateView.
	 */
	View topView;

	// AsyncTasks
	AsyncTask<Void, String, Void> progressTask;
	/**
	 * The tasks are kept in fields so onPause can cancel them, and so a new artist-image or slide
	 * task starts only when the previous one is neither pending nor running.
	 */
	AsyncTask<Void, Void, Void> artistImagesTask;
	AsyncTask<String, Void, Drawable[]> imageTask;
	AsyncTask<Void, Drawable, Void> slideShowTask;
	AsyncTask<String, Void, Void> sendTask;

	// Slide Show stuff
	boolean slideShowOn = false;
	boolean startSlideShow = false;
	/**
	 * Starts true. getArtistImages.onPostExecute clears it when a show is scheduled;
	 * stopSlideShowRunning sets it again. runSlideShow loops only while it is false.
	 */
	boolean stopSlideShow = true;
	boolean artistImagesAvail = false;
	boolean slideShowRunning = false;
	final int PREPARE_FOR_SLIDESHOW_TIME = 4000; // milliseconds between end of
													// SS start and SS new slide
	final int MOVE_SLIDES = 2000;
	/**
	 * Sleep between slides in runSlideShow. Each transition lasts MOVE_SLIDES (2000 ms), so a
	 * slide stays still for about 6 seconds after it has faded in.
	 */
	final int INTRA_SLIDE_TIME = 8000;
	/**
	 * Picks which of slide0 and slide1 gets the next image. It is flipped after every slide so the
	 * two views take turns.
	 */
	boolean imageView0 = true;
	/**
	 * Next position to show in slideImageList. runSlideShow wraps it back to the start after the
	 * last entry.
	 */
	int slideIndex = 0;
	ImageView slide0;
	ImageView slide1;
	ArrayList<String> slideImageList;
	/**
	 * The list from the previous lookup. getArtistImages compares the two lists and leaves a
	 * running show alone when they are equal.
	 */
	ArrayList<String> oldSlideImageList;

	// Runnables
	private static Handler slideShowHandler = new Handler() {
		@Override
		public void handleMessage(Message s) {
		};
	};
	/**
	 * Runs on the main thread about 3 seconds after getArtistImages schedules it. The metadata
	 * holder's measured height is both the leftward shift and the target size of the cover art.
	 * When the artist-image bit is clear or the height is still 0 (not laid out), the show is
	 * stopped instead.
	 */
	private Runnable startRunningSlideShow = new Runnable() {
		@Override
		public void run() {

			metaDHolder = (RelativeLayout) topView.findViewById(R.id.mdata);
			float leftShift = metaDHolder.getMeasuredHeight();

			if ((controls & ARE_ARTIST_IMAGES_AVAILABLE) == ARE_ARTIST_IMAGES_AVAILABLE && leftShift != 0) {
				startSlideShow = false;

				// Move the metadata to the left
				Animation a = new TranslateAnimation(0, -leftShift, 0, 0);
				a.setDuration(PREPARE_FOR_SLIDESHOW_TIME);

				// Fill-after keeps the shifted metadata and shrunken cover art in place once the
				// 4-second move ends; stopSlideShowRunning clears the animations to put them back.
				a.setFillAfter(true);

				ImageView serviceLogoIV = (ImageView) topView.findViewById(R.id.serviceLogo);
				serviceLogoIV.setVisibility(View.INVISIBLE);

				ImageView coverArt = (ImageView) topView.findViewById(R.id.coverart);

				images = (RelativeLayout) topView.findViewById(R.id.images);
				AnimationSet set = new AnimationSet(true);

				// Shrinks the cover art to a square as tall as the metadata holder. Example: a
				// holder 200 px high and cover art 400 px wide give scaleXY 0.5.
				float scaleXY = leftShift / coverArt.getWidth();
				Animation shrinkA = new ScaleAnimation(1.0f, scaleXY, 1.0f, scaleXY);
				shrinkA.setDuration(PREPARE_FOR_SLIDESHOW_TIME);
				set.addAnimation(shrinkA);

				// The x offset is the holder width minus the shift, less half the spare width of
				// images scaled by scaleXY; that half-width is integer division. Example: holder
				// 800 wide, shift 200, images 500, cover 400, scale 0.5 give 800 - 200 - 50 * 0.5
				// = 575. The y offset moves it up by the holder height plus the same correction
				// for height.
				Animation moveCoverArt = new TranslateAnimation(0,
						metaDHolder.getWidth() - leftShift - (images.getWidth() - coverArt.getWidth()) / 2 * scaleXY,
						0, -metaDHolder.getHeight() - (images.getHeight() - coverArt.getHeight()) / 2 * scaleXY);

				moveCoverArt.setDuration(PREPARE_FOR_SLIDESHOW_TIME);

				set.addAnimation(moveCoverArt);

				set.setFillAfter(true);

				images.startAnimation(set);

				metaDHolder.startAnimation(a);
				// The progress display is paused while the move runs. At its end the slide show
				// starts, unless stopSlideShowRunning was called during the 4 seconds; slide0 is
				// shown and slide1 hidden, and imageView0 is set so the first image goes to
				// slide1.
				a.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation arg0) {
						pauseProgDisplay = false;
						if (!stopSlideShow) {
							imageView0 = false;
							slide0 = (ImageView) topView.findViewById(R.id.slide0);
							slide1 = (ImageView) topView.findViewById(R.id.slide1);
							slide0.setVisibility(View.VISIBLE);
							slide1.setVisibility(View.INVISIBLE);
							stopSlideShow = false;
							slideShowTask = new runSlideShow().execute();
						}
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationStart(Animation arg0) {
						pauseProgDisplay = true;
					}
				});
			} else
				stopSlideShowRunning();
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		topView = inflater.inflate(R.layout.mediaplayer, container, false);
		// Marks this fragment as the current device. The options menu is rebuilt only when the
		// value actually changes.
		if (currentDevice != ViewByRoom.MEDIA_PLAYER_TYPE) {
			currentDevice = ViewByRoom.MEDIA_PLAYER_TYPE;
			getActivity().invalidateOptionsMenu();
		}
		return topView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		// Leftover slide views and animations are cleared whenever no show is active. Binding must
		// come before rendering, since rendering uses the bound button fields.
		super.onResume();
		if (stopSlideShow)
			stopSlideShowRunning();
		setUpMediaPlayer();
		loadMediaPlayerAndCommonButtons();
	}

	/**
	 * Binds the buttons and attaches their listeners. Most controls close the rooms and sources
	 * dialog, change button visibility at once and send a command path that sendAndRefreshUI
	 * prefixes with zones/<zoneID>/.
	 */
	private void setUpMediaPlayer() {

		softVolume = (Button) topView.findViewById(R.id.softvol);
		softVolume.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent myIntent = new Intent(getActivity(), VolHandler.class);
				startActivity(myIntent);
			}
		});

		tv = (TextView) topView.findViewById(R.id.testtext);

		currentDevice = ViewByRoom.MEDIA_PLAYER_TYPE;

		// set all the action buttons
		play = (Button) topView.findViewById(R.id.play);
		pause = (Button) topView.findViewById(R.id.pause);
		stop = (Button) topView.findViewById(R.id.stop);
		next = (Button) topView.findViewById(R.id.nextsong);
		thumbsUp = (Button) topView.findViewById(R.id.thumbsup);
		thumbsDown = (Button) topView.findViewById(R.id.thumbsdown);
		previous = (Button) topView.findViewById(R.id.previoussong);
		repeatButton = (Button) topView.findViewById(R.id.repeat);
		shuffleButton = (Button) topView.findViewById(R.id.shuffle);
		queue = (Button) topView.findViewById(R.id.queue);
		favorite = (Button) topView.findViewById(R.id.favorite);
		stopped = (TextView) topView.findViewById(R.id.stopped);

		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((ViewByRoom) getActivity()).closeRoomsSourcesDialog();

				// While stopUpdates is set, loadMediaPlayerAndCommonButtons skips the cover-art
				// fetch. sendAndRefreshUI clears it once the request returns, so the button state
				// set here shows in the meantime.
				stopUpdates = true;
				stopUpdateTimer = 2;

				play.setVisibility(View.INVISIBLE);
				// Pause replaces play when the player supports pausing; otherwise stop is shown in
				// its place.
				if ((controls & CAN_PAUSE) == CAN_PAUSE) {
					pause.setVisibility(View.VISIBLE);
					stop.setVisibility(View.INVISIBLE);
				} else {
					stop.setVisibility(View.VISIBLE);
					pause.setVisibility(View.INVISIBLE);
				}
				sendTask = new sendAndRefreshUI().execute("player/play");

			}
		});

		pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((ViewByRoom) getActivity()).closeRoomsSourcesDialog();

				stopUpdates = true;
				stopUpdateTimer = 2;

				pause.setVisibility(View.INVISIBLE);
				play.setVisibility(View.VISIBLE);

				sendTask = new sendAndRefreshUI().execute("player/pause");

			}
		});

		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((ViewByRoom) getActivity()).closeRoomsSourcesDialog();

				stopUpdates = true;
				stopUpdateTimer = 2;

				pause.setVisibility(View.INVISIBLE);
				play.setVisibility(View.VISIBLE);
				stop.setVisibility(View.INVISIBLE);

				sendTask = new sendAndRefreshUI().execute("player/stop");

			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((ViewByRoom) getActivity()).closeRoomsSourcesDialog();

				sendTask = new sendAndRefreshUI().execute("player/next");
			}
		});

		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((ViewByRoom) getActivity()).closeRoomsSourcesDialog();

				sendTask = new sendAndRefreshUI().execute("player/previous");
			}
		});

		thumbsUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((ViewByRoom) getActivity()).closeRoomsSourcesDialog();

				sendTask = new sendAndRefreshUI().execute("player/favorite/on");
			}
		});

		thumbsDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((ViewByRoom) getActivity()).closeRoomsSourcesDialog();

				sendTask = new sendAndRefreshUI().execute("player/favorite/off");
			}
		});

		repeatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String repeat = "off";

				((ViewByRoom) getActivity()).closeRoomsSourcesDialog();

				stopUpdates = true;
				stopUpdateTimer = 2;

				// Cycles off, then on, then once, then off again, changing the icon and the local
				// mode together. repeat starts as "off", so leaving once-only sends "off", and an
				// unknown mode sends "off" without touching the icon. Example: mode REPEAT_OFF
				// sends player/repeat/on.
				switch (repeatMode) {
				case REPEAT_OFF:
					repeatButton.setBackgroundResource(R.drawable.repeat_on);
					repeat = "on";
					repeatMode = REPEAT_ON;
					break;
				case REPEAT_ON:
					repeatButton.setBackgroundResource(R.drawable.repeat_once);
					repeat = "once";
					repeatMode = REPEAT_ONCE_ONLY;
					break;
				case REPEAT_ONCE_ONLY:
					repeatButton.setBackgroundResource(R.drawable.repeat_off);
					repeatMode = REPEAT_OFF;
					break;
				default:
					break;
				}
				sendTask = new sendAndRefreshUI().execute("player/repeat/" + repeat);
			}
		});

		shuffleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String shuffle = "off";

				((ViewByRoom) getActivity()).closeRoomsSourcesDialog();

				stopUpdates = true;
				stopUpdateTimer = 2;

				// Flips the local shuffle flag and icon, then sends the new state; pressing while
				// shuffle is on sends player/shuffle/off.
				if (shuffleMode) {
					shuffleButton.setBackgroundResource(R.drawable.shuffle_off);
					shuffleMode = false;

				} else {
					shuffleButton.setBackgroundResource(R.drawable.shuffle_on);
					shuffleMode = true;
					shuffle = "on";
				}
				sendTask = new sendAndRefreshUI().execute("player/shuffle/" + shuffle);
			}
		});

		favorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((ViewByRoom) getActivity()).closeRoomsSourcesDialog();

				// The command depends on the current rating: 0 sends favorite/on, any other value
				// sends favorite/off. Example: rating 1 sends player/favorite/off.
				sendTask = new sendAndRefreshUI();
				if (rating == 0)
					sendTask.execute("player/favorite/on");
				else
					sendTask.execute("player/favorite/off");
			}
		});

		queue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				((ViewByRoom) getActivity()).closeRoomsSourcesDialog();

				Intent myIntent = new Intent(getActivity(), ViewQueue.class);
				startActivityForResult(myIntent, ViewByRoom.VIEW_QUEUE_ACTIVITY);
			}
		});

	}

	/**
	 * Redraws the whole screen from the shared ViewByRoom state. It does nothing while the
	 * fragment is detached. Metadata and, unless stopUpdates is set, cover art are always
	 * refreshed; only a STOPPED, PLAYING or PAUSED status changes the buttons, so any other status
	 * leaves them as they were.
	 */
	void loadMediaPlayerAndCommonButtons() {

		Activity activity = getActivity();
		if (activity != null) {

			slideShowOn = ViewByRoom.slideShowOn;

			if (stopped == null)
				setUpMediaPlayer();

			((ViewByRoom) activity).loadPowerButton();

			displayMetadata();

			// now let's change the cover art
			if (!stopUpdates)
				displayCoverArt(artworkURI);

			// Stopped: every transport control except play is hidden. A controls value of 0 shows
			// the no-music text instead of the stopped text, and play shows only when the player
			// reports CAN_PLAY.
			if (status == STOPPED) { // not playing, not standby

				stopSlideShowRunning();

				stopped.setVisibility(View.VISIBLE);
				if (controls == 0)
					stopped.setText(getString(R.string.NoMusic));
				else
					stopped.setText(getString(R.string.Stopped));

				stop.setVisibility(View.INVISIBLE);
				pause.setVisibility(View.INVISIBLE);
				repeatButton.setVisibility(View.GONE);
				shuffleButton.setVisibility(View.GONE);
				thumbsUp.setVisibility(View.INVISIBLE);
				thumbsDown.setVisibility(View.INVISIBLE);
				next.setVisibility(View.INVISIBLE);
				previous.setVisibility(View.INVISIBLE);
				next.setEnabled(false);
				previous.setEnabled(false);
				if ((controls & CAN_PLAY) == CAN_PLAY)
					play.setVisibility(View.VISIBLE);
				else
					play.setVisibility(View.GONE);

				songProgress = (ProgressBar) topView.findViewById(R.id.songProgress);
				remainingTime = (TextView) topView.findViewById(R.id.remainingTime);
				songDuration = (TextView) topView.findViewById(R.id.songDuration);

				songProgress.setVisibility(View.INVISIBLE);
				remainingTime.setVisibility(View.INVISIBLE);
				songDuration.setVisibility(View.INVISIBLE);
				queue.setVisibility(View.INVISIBLE);
				favorite.setVisibility(View.INVISIBLE);

			} else if (status == PLAYING || status == PAUSED) {

				// && binds tighter than ||, so a new lookup starts when the slide show is enabled
				// and the last task is null, cancelled, or neither running nor pending.
				if (slideShowOn && (artistImagesTask == null || artistImagesTask.isCancelled() || artistImagesTask.getStatus() != AsyncTask.Status.RUNNING
						&& artistImagesTask.getStatus() != AsyncTask.Status.PENDING))
						artistImagesTask = new getArtistImages().execute();
				
				
				stopped.setVisibility(View.GONE);
				displayProgress();

				// The queue button shows only when the player can show a queue and the activity
				// layout has no view with id queueframe.
				if (((controls & CAN_DISPLAY_QUEUE) == CAN_DISPLAY_QUEUE)
						&& activity.findViewById(R.id.queueframe) == null)
					queue.setVisibility(View.VISIBLE);
				else
					queue.setVisibility(View.INVISIBLE);

				if ((controls & CAN_DISPLAY_FAVORITE) == CAN_DISPLAY_FAVORITE) {
					favorite.setVisibility(View.VISIBLE);
					if (rating == 1)
						favorite.setBackgroundResource(R.drawable.favorites_on);
					else
						favorite.setBackgroundResource(R.drawable.favorites_off1);
				} else {
					favorite.setVisibility(View.INVISIBLE);
				}

				if ((controls & CAN_ENABLE_SHUFFLE_MODE) == CAN_ENABLE_SHUFFLE_MODE) {
					shuffleButton.setVisibility(View.VISIBLE);
					setShuffle();
				} else
					shuffleButton.setVisibility(View.GONE);

				if ((controls & CAN_ENABLE_REPEAT_MODE) == CAN_ENABLE_REPEAT_MODE) {
					repeatButton.setVisibility(View.VISIBLE);
					setRepeat();
				} else
					repeatButton.setVisibility(View.GONE);

				if ((controls & CAN_MOVE_TO_NEXT_TRACK) == CAN_MOVE_TO_NEXT_TRACK) {
					next.setVisibility(View.VISIBLE);
					if ((controls & IS_ENABLED_NEXT_TRACK) == IS_ENABLED_NEXT_TRACK)
						next.setEnabled(true);
					else
						next.setEnabled(false);
				} else {
					next.setVisibility(View.INVISIBLE);
					next.setEnabled(false);
				}
				if ((controls & CAN_MOVE_TO_PREVIOUS_TRACK) == CAN_MOVE_TO_PREVIOUS_TRACK) {
					previous.setVisibility(View.VISIBLE);
					if ((controls & IS_ENABLED_PREV_TRACK) == IS_ENABLED_PREV_TRACK)
						previous.setEnabled(true);
					else
						previous.setEnabled(false);
				} else {
					previous.setVisibility(View.INVISIBLE);
					previous.setEnabled(false);
				}

				// Thumbs up and down take the places of previous and queue: these two are hidden
				// even when their own bits are set.
				if ((controls & CAN_DISPLAY_THUMBS) == CAN_DISPLAY_THUMBS) {
					thumbsUp.setVisibility(View.VISIBLE);
					thumbsDown.setVisibility(View.VISIBLE);
					previous.setVisibility(View.INVISIBLE);
					queue.setVisibility(View.INVISIBLE);
				} else {
					thumbsUp.setVisibility(View.INVISIBLE);
					thumbsDown.setVisibility(View.INVISIBLE);
				}

				// Playing shows pause or stop in place of play and lets progress advance. A paused
				// player shows play and the paused text only when it reports CAN_PLAY; otherwise
				// the button visibility is left as it was.
				if ((status & PLAYING) == PLAYING) {
					play.setVisibility(View.INVISIBLE);
					progressPaused = false;
					if ((controls & CAN_PAUSE) == CAN_PAUSE) {
						pause.setVisibility(View.VISIBLE);
						stop.setVisibility(View.INVISIBLE);
					} else {
						pause.setVisibility(View.INVISIBLE);
						stop.setVisibility(View.VISIBLE);
					}
				} else if ((status & PAUSED) == PAUSED && (controls & CAN_PLAY) == CAN_PLAY) {
					stopped.setVisibility(View.VISIBLE);
					stopped.setText(getString(R.string.Paused));
					progressPaused = true;
					play.setVisibility(View.VISIBLE);
					stop.setVisibility(View.INVISIBLE);
					pause.setVisibility(View.INVISIBLE);
				}

				artistImagesAvail = (controls & ARE_ARTIST_IMAGES_AVAILABLE) == ARE_ARTIST_IMAGES_AVAILABLE;

			}
		}
	}

	/**
	 * Shows the duration as mm:ss and starts the one-second ProgressUpdate loop once;
	 * progressRunning keeps a second loop from starting. Example: duration 245 gives "04:05".
	 * Minutes do not roll into hours, so 3700 gives "61:40".
	 */
	private void displayProgress() {

		songProgress = (ProgressBar) topView.findViewById(R.id.songProgress);
		remainingTime = (TextView) topView.findViewById(R.id.remainingTime);
		songDuration = (TextView) topView.findViewById(R.id.songDuration);

		if ((controls & CAN_DISPLAY_PROGRESS_INFO) == CAN_DISPLAY_PROGRESS_INFO) {

			songProgress.setVisibility(View.VISIBLE);
			remainingTime.setVisibility(View.VISIBLE);
			songDuration.setVisibility(View.VISIBLE);

			length = duration;

			String seconds;
			if (length % 60 < 10) {
				seconds = "0" + String.valueOf((length % 60));
			} else
				seconds = String.valueOf((length % 60));
			int mInt = (int) Math.floor(length / 60);
			String mins;
			if (mInt < 10) {
				mins = "0" + String.valueOf(mInt);
			} else
				mins = String.valueOf(mInt);

			songDuration.setText(mins + ":" + seconds);

			progress = currProgress;
			initializeProgressDisplay();
			if (!progressRunning) {
				progressRunning = true;
				progressTask = new ProgressUpdate().execute();
			}

		} else {
			songProgress.setVisibility(View.INVISIBLE);
			remainingTime.setVisibility(View.INVISIBLE);
			songDuration.setVisibility(View.INVISIBLE);
		}

		// Seeking by touch is attached only when the player reports CAN_POSITION_WITHIN_TRACK.
		if ((controls & CAN_POSITION_WITHIN_TRACK) == CAN_POSITION_WITHIN_TRACK) {
			songProgress.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					progress = songProgress.getProgress();
					// The position is sent only when the finger lifts. Returning false leaves the
					// event to the progress bar.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						currProgress = progress;
						new setPosition().execute(progress);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Shows the remaining time with a leading minus and sets the bar's maximum and position.
	 * Example: length 245 and progress 65 leave 180 seconds, shown as "-03:00".
	 */
	private void initializeProgressDisplay() {

		int remaining = length - progress;
		String seconds;
		if (remaining % 60 < 10) {
			seconds = "0" + String.valueOf((remaining % 60));
		} else
			seconds = String.valueOf((remaining % 60));
		int mInt = (int) Math.floor(remaining / 60);
		String mins;
		if (mInt < 10) {
			mins = "0" + String.valueOf(mInt);
		} else
			mins = String.valueOf(mInt);

		remainingTime.setText("-" + mins + ":" + seconds);
		songProgress.setMax(length);
		songProgress.setProgress(progress);

	}

	/**
	 * When displayInfo is present, its first four entries fill the four lines; otherwise the
	 * title, artists, album and genres fields are used. The metad array must hold at least four
	 * views for this to work.
	 */
	private void displayMetadata() {

		metad[0] = (TextView) topView.findViewById(R.id.metadata0);
		metad[1] = (TextView) topView.findViewById(R.id.metadata1);
		metad[2] = (TextView) topView.findViewById(R.id.metadata2);
		metad[3] = (TextView) topView.findViewById(R.id.metadata3);
		if (displayInfo != null) {
			for (int i = 0; i < 4; i++)
				metad[i].setText(displayInfo.optString(i));
		} else {
			metad[0].setText(songTitle);
			metad[1].setText(artists);
			metad[2].setText(albumName);
			metad[3].setText(genres);
		}

	}

	/**
	 * Shows the icon for the current repeat mode without changing the mode, unlike the repeat
	 * button's listener.
	 */
	private void setRepeat() {

		switch (repeatMode) {
		case REPEAT_OFF:
			repeatButton.setBackgroundResource(R.drawable.repeat_off);
			break;
		case REPEAT_ON:
			repeatButton.setBackgroundResource(R.drawable.repeat_on);
			break;
		case REPEAT_ONCE_ONLY:
			repeatButton.setBackgroundResource(R.drawable.repeat_once);
			break;
		default:
			break;
		}
	}

	private void setShuffle() {

		if (shuffleMode)
			shuffleButton.setBackgroundResource(R.drawable.shuffle_on);
		else
			shuffleButton.setBackgroundResource(R.drawable.shuffle_off);
	}

	/**
	 * Fetches the cover art and the service logo together in a single getImage task.
	 */
	private void displayCoverArt(String newArtworkID) {

		imageTask = new getImage().execute(newArtworkID, serviceLogoURI);

	}

	/**
	 * Uses the same timeout for connecting and for reading, then decodes the response body into a
	 * Drawable. Any exception is logged and gives null; the connection is disconnected in every
	 * case.
	 */
	private static Drawable ImageOperations(Context ctx, String url, String saveFilename, int timeout) {
		Drawable d = null;
		HttpURLConnection urlConnection = null;
		try {
			URL aURL = new URL(url);

			urlConnection = (HttpURLConnection) aURL.openConnection();
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);

			InputStream is = new BufferedInputStream(urlConnection.getInputStream());
			d = Drawable.createFromStream(is, "src");

		} catch (Exception e) {
			Log.e("AlraRia Debugging", "Media Player Artwork error:" + e.toString());
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return d;
	}

	/**
	 * The background loop builds the remaining-time text once a second, and the main thread
	 * advances progress by one per tick unless paused. When the local count drifts from the shared
	 * currProgress by more than 3 seconds, it jumps to that value. Example: progress 100 and
	 * currProgress 105 make progress 105, while a gap of 2 is ignored.
	 */
	private class ProgressUpdate extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			// The loop ends only when progressRunning turns false; cancel(true) only interrupts
			// the sleep, which is caught, so onPause clears the flag as well.
			while (progressRunning) {
				if (Math.abs(currProgress - progress) > 3)
					progress = currProgress;
				String seconds;
				if ((length - progress) % 60 < 10) {
					seconds = "0" + String.valueOf((length - progress) % 60);
				} else
					seconds = String.valueOf((length - progress) % 60);
				int mInt = (int) Math.floor((length - progress) / 60);
				String mins;
				if (mInt < 10) {
					mins = "0" + String.valueOf(mInt);
				} else
					mins = String.valueOf(mInt);

				publishProgress("-" + mins + ":" + seconds);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// When the count reaches the track length, advancing stops and onActivityResult is
				// called with request code 5 and RESULT_OK.
				if (progress >= length) {
					progressPaused = true;
					onActivityResult(5, Activity.RESULT_OK, null);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... value) {

			if (!progressPaused)
				progress++;

			if (pauseProgDisplay == false) {
				remainingTime.setText(value[0]);
				songProgress.setProgress(progress);
			}
		}

	}

	/**
	 * Fetches the zone's slide image list. A non-null list equal to the previous one returns at
	 * once and leaves the show running. Any other result stops the current show on the main thread
	 * and waits in 100 ms steps for the slide task to finish. onPostExecute then schedules
	 * startRunningSlideShow after 3 seconds if a list came back and no slide task is active.
	 */
	private class getArtistImages extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... dummy) {
			slideImageList = CTRESTService.getSlideImagesData(zoneID);
			if (slideImageList != null) {
				if (oldSlideImageList == null || !slideImageList.equals(oldSlideImageList))
					publishProgress();
				else
					return null;
			} else
				publishProgress();

			// Don't reset slide show until existing slide show finishes or is
			// stopped
			while (!isCancelled() && slideShowTask != null && slideShowTask.getStatus() != AsyncTask.Status.FINISHED) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... dummy) {

			stopSlideShowRunning();
		}

		@Override
		protected void onPostExecute(Void dummy) {

			if (slideImageList != null && (slideShowTask == null || slideShowTask.isCancelled() || slideShowTask.getStatus() != Status.RUNNING && slideShowTask
					.getStatus() != Status.PENDING)) {
				stopSlideShow = false;
				slideShowHandler.removeCallbacks(startRunningSlideShow);
				slideShowHandler.postDelayed(startRunningSlideShow, 3000);
			}
			oldSlideImageList = slideImageList;
		}
	}

	/**
	 * input[0] is the cover-art ID or a full http URL, and input[1] is the service-logo ID. A
	 * missing or failed cover falls back to a built-in drawable, so only the logo can come back
	 * null.
	 */
	private class getImage extends AsyncTask<String, Void, Drawable[]> {

		@Override
		protected Drawable[] doInBackground(String... input) {

			Drawable[] image = new Drawable[2];

			if ("".equals(input[0]) || input[0] == null)
				image[0] = null;
			else {

				// Anything not already starting with "http" is treated as an ID and wrapped in the
				// server's GetImage URL with the cover-art transform.
				if (!input[0].startsWith("http")) {
					input[0] = "http://" + serverIP + getImageURL + Uri.encode(input[0]) + imageTransform;
				}

				image[0] = ImageOperations(getActivity(), input[0], "image.jpg", URL_LONG_TIMEOUT);
			}

			// With no cover art, a stream shows the internet radio icon; otherwise the default
			// logo is used.
			if (image[0] == null)
				if ((flags & ViewByRoom.MEDIA_ITEM_STREAM) == ViewByRoom.MEDIA_ITEM_STREAM)
					image[0] = topView.getResources().getDrawable(
							R.drawable.i_net_radio);
				else
					image[0] = topView.getResources().getDrawable(
							R.drawable.mce_logo);

			// Now get the logo, which is sized differently
			if ("".equals(input[1]) || input[1] == null)
				image[1] = null;
			else {

				input[1] = "http://" + serverIP + getImageURL + Uri.encode(input[1]) + logoImageTransform;

				image[1] = ImageOperations(getActivity(), input[1], "image.jpg", URL_SHORT_TIMEOUT);
			}

			return image;
		}

		@Override
		protected void onPostExecute(Drawable[] image) {
			super.onPostExecute(image);

			// Results of a cancelled task are dropped. A missing logo hides its view entirely
			// instead of leaving a stale image.
			if (!isCancelled()) {

				ImageView coverArt = (ImageView) topView.findViewById(R.id.coverart);

				if (image[0] != null)
					coverArt.setImageDrawable(image[0]);

				ImageView logo = (ImageView) topView.findViewById(R.id.serviceLogo);

				if (image[1] != null) {
					logo.setVisibility(View.VISIBLE);
					logo.setImageDrawable(image[1]);
				} else
					logo.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * On each pass it picks the next image ID, builds a URL sized to the measured slides view, and
	 * falls back to the cover art and then to the default logo. It publishes the image and sleeps
	 * INTRA_SLIDE_TIME, until stopSlideShow is set or the task is cancelled. Example with three
	 * images: indices 0, 1 and 2 are shown, then slideIndex 3 is out of range, so index 0 is taken
	 * and slideIndex becomes 1.
	 */
	private class runSlideShow extends AsyncTask<Void, Drawable, Void> {

		@Override
		protected Void doInBackground(Void... dummy) {

			Drawable image;
			String slideID;

			while (!stopSlideShow && !isCancelled()) {
				slideShowRunning = true;
				image = null;

				// An empty or missing list falls back to the track's cover art. Otherwise entries
				// are taken in order, starting again from the first after the last one.
				if (slideImageList == null || slideImageList.size() == 0) {
					slideID = artworkURI;
				} else {
					if (slideIndex < slideImageList.size()) {
						slideID = slideImageList.get(slideIndex);
						slideIndex++;
					} else {
						slideID = slideImageList.get(0);
						slideIndex = 1;
					}
				}

				int maxImageW = topView.findViewById(R.id.slides).getWidth();
				int maxImageH = topView.findViewById(R.id.slides).getHeight();

				slideshowTransform = "&Transform=13&Width=" + maxImageW + "&Height=" + maxImageH;

				if (slideID != null && !slideID.equals(""))
					image = ImageOperations(
							getActivity(),
							"http://" + serverIP + getImageURL + Uri.encode(slideID) + slideshowTransform,
							"image.jpg", URL_LONG_TIMEOUT);

				if (image == null && (artworkURI != null && !artworkURI.equals(""))) { // try to put up cover art
					slideID = artworkURI;
					image = ImageOperations(
							getActivity(),
							"http://" + serverIP + getImageURL + Uri.encode(slideID) + slideshowTransform, "image.jpg",
							URL_LONG_TIMEOUT);
				}

				if (image == null)
					image = topView.getResources().getDrawable(
							R.drawable.mce_logo);

				publishProgress(image);

				try {
					Thread.sleep(INTRA_SLIDE_TIME);
				} catch (InterruptedException e) {
				}
			}
			slideShowRunning = false;
			return null;
		}

		/**
		 * The new image fades in while growing from half size around the centre of the slides
		 * area, and the old one fades out while moving 800 px up and left, both over MOVE_SLIDES.
		 * Fill-after keeps the old view hidden afterwards. The drawable must be a BitmapDrawable,
		 * because its bitmap size is read.
		 */
		@Override
		protected void onProgressUpdate(Drawable... image) {

			if (!isCancelled()) {

				int maxImageW = topView.findViewById(R.id.slides).getWidth();
				int maxImageH = topView.findViewById(R.id.slides).getHeight();

				AnimationSet anim = new AnimationSet(true);

				Animation a = new AlphaAnimation(0, 1);
				a.setDuration(MOVE_SLIDES);

				anim.addAnimation(a);

				int imageW = ((BitmapDrawable) image[0]).getBitmap().getWidth();
				int imageH = ((BitmapDrawable) image[0]).getBitmap().getHeight();
				float scaleXY;

				if (imageW == maxImageW)
					scaleXY = (float) imageH / maxImageH;
				else
					scaleXY = (float) imageW / maxImageW;

				Animation shrinkA = new ScaleAnimation(.5f, 1.0f, .5f, 1.0f, .5f * maxImageW, .5f * maxImageH);

				shrinkA.setDuration(MOVE_SLIDES);
				anim.addAnimation(shrinkA);

				AnimationSet anim2 = new AnimationSet(true);

				Animation b = new AlphaAnimation(1, 0);
				anim2.addAnimation(b);

				Animation c = new TranslateAnimation(0, -800, 0, -800);
				anim2.addAnimation(c);

				anim2.setFillAfter(true);

				anim2.setDuration(MOVE_SLIDES);
				anim.setFillAfter(true);

				if (imageView0 && !isCancelled()) {

					slide0.bringToFront();
					slide0.startAnimation(anim);
					slide1.startAnimation(anim2);
					slide0.setImageDrawable(image[0]);

				} else if (!isCancelled()) {
					slide1.bringToFront();
					slide1.startAnimation(anim);
					slide0.startAnimation(anim2);
					slide1.setImageDrawable(image[0]);

				}

				// The progress display pauses for the length of the outgoing slide's animation.
				anim2.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation arg0) {
						pauseProgDisplay = false;
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationStart(Animation arg0) {
						pauseProgDisplay = true;
					}
				});

				imageView0 = !imageView0;
			}
		}
	}

	/**
	 * Ends the slide show: the flag stops runSlideShow's loop and cancel(true) interrupts its
	 * sleep. Clearing the fill-after animations returns the metadata and cover art to their
	 * laid-out places, and both slides are hidden and emptied. The null checks let it run before
	 * the slide views are bound.
	 */
	private void stopSlideShowRunning() {
		stopSlideShow = true;
		slideShowHandler.removeCallbacks(startRunningSlideShow);

		if (slide0 != null) {
			slide0.clearAnimation();
			slide0.setVisibility(View.INVISIBLE);
			slide0.setImageBitmap(null);
		}

		if (slide1 != null) {
			slide1.clearAnimation();
			slide1.setVisibility(View.INVISIBLE);
			slide1.setImageBitmap(null);
		}

		if (images != null)
			images.clearAnimation();

		if (metaDHolder != null)
			metaDHolder.clearAnimation();

		if (slideShowTask != null)
			slideShowTask.cancel(true);

		slideShowRunning = false;
	}

	/**
	 * Requests zones/<zoneID>/<action> through CTRESTService.getRESTData, then clears stopUpdates
	 * so the next refresh fetches cover art again. Example: zone 3 with "player/play" requests
	 * zones/3/player/play.
	 */
	private class sendAndRefreshUI extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(final String... pickedAction) {

			CTRESTService.getRESTData("zones/" + zoneID + "/" + pickedAction[0]);
			stopUpdates = false;

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Stops the progress loop and the slide show and cancels each task kept in a field; onResume
	 * builds everything again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		progressRunning = false;
		stopSlideShowRunning();
		// cancel any runnables that may be pending
		if (artistImagesTask != null)
			artistImagesTask.cancel(true);
		if (imageTask != null)
			imageTask.cancel(true);
		if (sendTask != null)
			sendTask.cancel(true);
		if (progressTask != null)
			progressTask.cancel(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sends the seek position in the progress bar's units, which are seconds because the bar's
	 * maximum is the track length. Example: a bar at 90 requests
	 * zones/<zoneID>/player/position/90.
	 */
	private class setPosition extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... position) {

			CTRESTService.getRESTData("zones/" + zoneID + "/player/position/" + position[0]);
			return null;
		}

	}

}
