/*
 * Runs a screen-saver dream that shows the now-playing cover art for one zone of a media server,
 * with a crossfading slideshow of artist images behind it. When the dream attaches, it reads the
 * zone and server address from preferences. When dreaming starts, a background loop polls the
 * zone's nowplaying REST data every 10 seconds and parses it into shared fields. Each progress
 * update starts a cover-art download when the artwork ID changes, and an image-list fetch when the
 * song changes or the data turns bad. The first image-list fetch to finish starts the slideshow
 * loop, which downloads one slide every 8 seconds and alternates it between two ImageViews.
 * Stopping the dream cancels all four tasks and blanks both slides.
 */
package com.AlraRia.Dream;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.AlraRia.Tablet.CTRESTService;
import com.AlraRia.Tablet.R;
import com.AlraRia.Tablet.ViewByRoom;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * DreamService was added in API 17, the level this annotation names.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class Dream extends DreamService {

	private static final int UNKNOWN = 0x00;
	private static final int AM = 0x01;
	private static final int FM = 0x02;
	private static final int WX = 0x04;
	private static final int XM = 0x08;
	private static final int SIRIUS = 0x10;
	private static final int DAB = 0x20;
	private static final int DAB_PLUS = 0x40;
	private static final int I_NET_RADIO = 0x100;	

	int zoneID;
	/**
	 * Holds the first four DisplayInfo strings, written by loadNowPlaying on the polling thread.
	 */
	static String[] metaD = new String[4];
	/**
	 * Static because the static ImageOperations builds its URLs from it.
	 */
	static String serverIP;

	int type;
	String serviceType;
	String serviceLogoURI;
	int controls;
	int flags;
	int zone;
	int zoneSource;
	

	String songName;
	String artworkID;
	/**
	 * These hold the last artwork ID and title acted on, and onProgressUpdate compares against
	 * them to detect a change.
	 */
	String oldArtworkID;
	String oldSongName;
	JSONArray displayInfo; 

	AsyncTask<Void, Void, Void> alraRiaInfoTask;
	AsyncTask<Void, Void, Void> artistImagesTask;
	AsyncTask<String, Void, Drawable> imageTask;
	AsyncTask<Void, Drawable, Void> slideShowTask;

	boolean dreamInfoGood = false;
	/**
	 * Starts true so that the first bad poll also triggers one image-list fetch.
	 */
	boolean previousInfoWasGood = true;

	/**
	 * The first image-list fetch that completes after dreaming starts clears this flag and
	 * launches the slideshow.
	 */
	boolean firstPass = true;
	boolean slideShowOn = false;
	
	ArrayList<String> slideImageList;
	ArrayList<String> oldSlideImageList;


	final int PREPARE_FOR_SLIDESHOW_TIME = 4000;
	/**
	 * Fade and zoom duration in ms: 2000 for a downloaded slide and 4000 for the fallback image,
	 * set by the slideshow loop.
	 */
	int MOVE_SLIDES = 2000;
	final int INTRA_SLIDE_TIME = 8000;

	static String currentArtworkID;

	static String imageTransform = "&Transform=1&Width=300&Height=300&Reflection=20";
	/**
	 * Rewritten before each slide with the slides view size, so a 1280x720 view gives
	 * "&Transform=13&Width=1280&Height=720".
	 */
	static String slideshowTransform = "&Transform=13&Width=300&Height=300";

	static final int URL_TIMEOUT = 5000;
	static final String getImageURL = "/AlraRia/GetImage.ashx?ID=";

	boolean artistImagesAvail = false;
	/**
	 * Chooses which ImageView takes the next slide, and is flipped after each one.
	 */
	boolean imageView0 = true;
	int slideIndex = 0;

	ImageView slide0;
	ImageView slide1;

	float smallCoverArtSize = 70f;

	long sCurrentSongsCkSum = 0;
	long sZonesCkSum = 0;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The brightness choice comes from the default preferences, while the zone and server come
		// from "CTPrefsFile".
		SharedPreferences ctDreamPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// With the dream non-interactive, any touch ends the dream instead of reaching the views.
		setInteractive(false);
		setFullscreen(true);
		setScreenBright(ctDreamPrefs.getBoolean("Bright Screen", false));
		
		setContentView(R.layout.dream);
		SharedPreferences settings = getSharedPreferences("CTPrefsFile", MODE_PRIVATE);
		zoneID = settings.getInt("Last Zone", 0);
		serverIP = settings.getString("CT Server IP", "255.255.255.255");
		songName = "";
		oldSongName = "";
		
		// TextUtils.equals("", null) is false, so the first progress update always fetches cover
		// art, even when the song has no artwork.
		oldArtworkID = "";		
	}
	
	  @Override
	public void onDreamingStarted() {
		// Reset on every start so that each dreaming session launches its own slideshow.
		firstPass = true;

		// Poll the now-playing info every 10 seconds until cancelled.
		alraRiaInfoTask = new AlraRiaInfo().execute();

	}

	private class AlraRiaInfo extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			while (!this.isCancelled()) {
				// Written here on the background thread and read in onProgressUpdate on the UI
				// thread after publishProgress.
				dreamInfoGood = loadNowPlaying(zoneID);
				this.publishProgress();
				try {
					// cancel(true) interrupts this sleep; the exception is printed and the loop
					// then sees isCancelled and exits.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... args) {
			if (!TextUtils.equals(oldArtworkID, artworkID)) {
				oldArtworkID = artworkID;

				imageTask = new getImage().execute(artworkID);	
			}

			// Only the switch from good to bad fetches once. getArtistImages skips the request
			// while the data is bad, so the old list stays, but the fetch can still start the
			// slideshow on a first pass.
			if (dreamInfoGood == false && previousInfoWasGood == true){
				previousInfoWasGood = false;
				artistImagesTask = new getArtistImages().execute();
			} 
			else if (dreamInfoGood == true) {
				previousInfoWasGood = true;
				// A repeated title does not refetch the image list, so the list stays fixed for
				// the length of a song.
				if (songName == null || !songName.equals(oldSongName)) {
					// Get the latest image list
					artistImagesTask = new getArtistImages().execute();
					if (songName != null)
						oldSongName = songName;
				}				
			}
		}
	}

	private class getArtistImages extends AsyncTask <Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (dreamInfoGood)
				slideImageList = CTRESTService.getSlideImagesData(zoneID);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {			
			// Later fetches only replace slideImageList, and the running loop picks up the new
			// list at its next slide.
			if (firstPass == true) {
				if (slideShowTask == null || slideShowTask.isCancelled() 
						|| slideShowTask.getStatus() != AsyncTask.Status.RUNNING 
						|| slideShowTask.getStatus() != AsyncTask.Status.PENDING) {
					firstPass = false;
					startRunningSlideShow();
				}
			}
		}		
	}

	/*
	 * Get the status info needed to perform the dream, which is:
	 *	- Song/Station Name (songName)
	 * - Cover Art ID if any (artworkID)
	 * - Music Source logo (serviceLogoURI)
	 * - Song/Station status info (displayInfo)
	 * - Artist Images Available indicator (artistImagesAvail)
	 *
	 * It also sets the Flags and Control values
	 */
	private boolean loadNowPlaying(int zone){
		boolean goodResult = false;
		// A null response counts as a failed poll, and the previous values stay in the fields.
		final String json = CTRESTService.getRESTData("zones/" + zone + "/nowplaying");
		if (json == null)
			return goodResult;

		goodResult = true;
		try { 
			JSONObject nowPlaying = (JSONObject) new JSONTokener(json).nextValue(); 	

			controls = nowPlaying.optInt("Controls");			
			artistImagesAvail = nowPlaying.optBoolean("SlideShowAvailable");
			serviceLogoURI = nowPlaying.optString("ServiceLogoURI");
			// Without CurrSong the song fields keep the previous poll's values, yet the poll still
			// counts as good.
			JSONObject currSong = nowPlaying.optJSONObject("CurrSong");
			if (currSong != null) {
				flags = currSong.optInt("Flags");
				songName = currSong.optString("Title");
				// The null default separates a missing ArtworkURI from an empty one.
				artworkID = currSong.optString("ArtworkURI", null);

				this.displayInfo = currSong.optJSONArray("DisplayInfo");
				// Only the first four DisplayInfo entries are kept. optString gives "" for an
				// index that is absent, and a song without DisplayInfo gives four "".
				for (int i = 0; i < 4; i++){
					metaD[i] = displayInfo == null ? "" : displayInfo.optString(i);
				}
			}
		}
		catch (JSONException e) {
			goodResult = false;
		}

		return goodResult;
	}

	private class runSlideShow extends AsyncTask<Void, Drawable, Void> {

		@Override
		protected Void doInBackground(Void... args) {
			while (!this.isCancelled()) {
				String slideID = null;
				Drawable image = null;
				// With three IDs, indexes 0, 1 and 2 are shown, then index 3 equals the size, so
				// ID 0 is shown and the index becomes 1. A list that shrinks below the index wraps
				// the same way, and a null or empty list leaves slideID null.
				if (slideImageList != null && slideImageList.size() != 0) {
					if (slideIndex < slideImageList.size()) {
						slideID = slideImageList.get(slideIndex);
						slideIndex += 1;
					} else {
						ArrayList<String> localSlideImageList = slideImageList;
						slideIndex = 1;
						slideID = localSlideImageList.get(0);
					}
				}

				final int maxImageW = findViewById(R.id.slides).getWidth();
				final int maxImageH = findViewById(R.id.slides).getHeight();
				slideshowTransform = "&Transform=13&Width=" + maxImageW + "&Height=" + maxImageH;

				if (slideID != null && !slideID.isEmpty()) {
					image = ImageOperations(slideID, "image.jpg", slideshowTransform);
				} 
				// A missing ID or a failed download shows the built-in daydream image with a
				// slower 4000 ms transition.
				if (image == null) {
					image = getResources().getDrawable(R.drawable.alraria_daydream);
					MOVE_SLIDES = 4000;
				} else {
					MOVE_SLIDES = 2000;
				}

				publishProgress(image);
				try {
					Thread.sleep(INTRA_SLIDE_TIME);
				} catch (InterruptedException e) {
				}

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Drawable... args) {
			// A slide published just before cancellation can still arrive here, so it is dropped.
			if (!this.isCancelled()) {

				final int maxImageW = findViewById(R.id.slides).getWidth();
				final int maxImageH = findViewById(R.id.slides).getHeight();

				//create the set:
				AnimationSet slideIn = new AnimationSet(true);

				Animation animFadeIn = new AlphaAnimation(0.0f, 1.0f);
				animFadeIn.setDuration(MOVE_SLIDES);
				slideIn.addAnimation( animFadeIn );   

				int imageW = ((BitmapDrawable) args[0]).getBitmap().getWidth();
				int imageH = ((BitmapDrawable) args[0]).getBitmap().getHeight();

				float scale;
				if (imageW == maxImageW)
					scale = (float) imageH/(float) maxImageH;
				else
					scale = (float) imageW/(float) maxImageW;

				// Zooms from half size to full about the centre of the slides view, with the pivot
				// given in absolute pixels.
				Animation zoomIn = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, 
						0.5f * maxImageW, 
						0.5f * maxImageH);	
				zoomIn.setDuration(MOVE_SLIDES);
				slideIn.addAnimation(zoomIn);

				AnimationSet slideOut = new AnimationSet(true);
				Animation animFadeOut = new AlphaAnimation(1.0f, 0.0f);
				slideOut.addAnimation(animFadeOut);

				TranslateAnimation zoomAway; 
				// The outgoing slide drifts 800 px diagonally: up and left when slide0 comes in,
				// down and right when slide1 comes in.
				zoomAway = new TranslateAnimation( 
						0.0f, (imageView0 ? -800 : 800), 
						0.0f, (imageView0 ? -800 : 800));

				slideOut.addAnimation(zoomAway);						
				slideOut.setFillAfter(true); // Needed to keep the result of the animation
				slideOut.setDuration(MOVE_SLIDES);

				slideIn.setFillAfter(true); // Needed to keep the result of the animation

				// The incoming view is brought to the front so that its fade-in covers the
				// outgoing slide.
				if (imageView0 && !this.isCancelled()) {
					slide0.bringToFront();
					slide0.startAnimation(slideIn);
					slide1.startAnimation(slideOut);
					slide0.setImageDrawable(args[0]);
				} else if (!this.isCancelled()){
					slide1.bringToFront();
					slide1.startAnimation(slideIn);
					slide0.startAnimation(slideOut);
					slide1.setImageDrawable(args[0]);
				}
				// imageView0 starts false, so the first slide goes to slide1 and the second to
				// slide0.
				imageView0 = !imageView0;
			}
		}
	}

	private void startRunningSlideShow(){
		imageView0 = false;
		slide0 = (ImageView)findViewById(R.id.slide0);
		slide1 = (ImageView)findViewById(R.id.slide1);
		slide0.setVisibility(View.VISIBLE);
		slide1.setVisibility(View.INVISIBLE);
		slideShowTask = new runSlideShow().execute();
	}

	private void stopSlideShowRunning() {
		// cancel(true) also interrupts the loop's sleep between slides.
		if (slideShowTask != null)
			slideShowTask.cancel(true);

		// The slide views are set only in startRunningSlideShow, so they are null if the slideshow
		// never started.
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
	}

	private class getImage extends AsyncTask<String, Void, Drawable> {

		@Override
		protected Drawable doInBackground(String... params) {

			Drawable bmImg = null;
			// Kept in a static so that ImageOperations can clear it when the download fails.
			currentArtworkID = params[0];
			if (dreamInfoGood) {
				if (currentArtworkID == null) {
					// With no artwork ID, a stream shows the internet radio icon. Otherwise
					// nothing is shown and the logo fallback applies.
					if ((flags & ViewByRoom.MEDIA_ITEM_STREAM) == ViewByRoom.MEDIA_ITEM_STREAM) {
						bmImg = getResources().getDrawable(R.drawable.i_net_radio);
					}
				} else {						
					bmImg = ImageOperations(currentArtworkID, "image.jpg", imageTransform);
				}
			}
			return bmImg;
		}

		@Override
		protected void onPostExecute(Drawable bmImg) {
			super.onPostExecute(bmImg);
			// getWindow() is null once the dream has been detached, and then the result is
			// discarded.
			if (!this.isCancelled() && getWindow() != null) {
				ImageView coverArt = (ImageView) findViewById(R.id.coverart);
				if (bmImg == null) {
					// Bad data, a non-stream song without artwork and a failed download all end
					// here with the dark logo.
					bmImg = getResources().getDrawable(R.drawable.alraria_logo_dark_full);
					currentArtworkID = null;
				}
				coverArt.setImageDrawable(bmImg);				
			}
		}
	}

	private static Drawable ImageOperations(String awID, String saveFilename, String transform) {

		String address = awID;
		if (!awID.startsWith("http")) {
			String encoded = Uri.encode(awID);
			address = "http://" + serverIP + getImageURL + encoded + transform;
		}

		HttpURLConnection connection = null;
		Drawable bitmap = null;
		try {
			URL url = new URL(address);
			connection = (HttpURLConnection) url.openConnection();
			// Connecting and reading are each bounded at 5 seconds.
			connection.setConnectTimeout(URL_TIMEOUT);
			connection.setReadTimeout(URL_TIMEOUT);

			InputStream is = connection.getInputStream();					
			BufferedInputStream bis = new BufferedInputStream(is);
			bitmap = Drawable.createFromStream(bis, "src");

		}
		catch (Exception e) {
			// Any exception yields a null Drawable, and each caller then swaps in its own fallback
			// image.
			currentArtworkID = null;
			Log.e("MediaPlayer", "Artwork");
		}
		finally {
			connection.disconnect();
		}			

		return bitmap;
	}      

	@Override
	public void onDreamingStopped(){
		// The tasks are cancelled first, and stopSlideShowRunning then clears the animations and
		// images from both slides.
		if (imageTask != null)
			imageTask.cancel(true);

		if (alraRiaInfoTask != null)
			alraRiaInfoTask.cancel(true);

		if (artistImagesTask != null)
			artistImagesTask.cancel(true);

		stopSlideShowRunning();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}	
}
