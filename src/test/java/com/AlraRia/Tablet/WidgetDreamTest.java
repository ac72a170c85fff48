package com.AlraRia.Tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.AlraRia.Dream.Dream;

import standin.StandInServer;

/** Job E: the home-screen widget and the daydream, both after the app has run. */
public class WidgetDreamTest extends AppHost {

	@After
	public void tearDown() throws InterruptedException {
		StartApp.stopServices();
		StandInServer.start();
		// Lets the passes the stopped services were in finish here, not in the next test.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	static boolean shown(View widget, int id) {
		return widget.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void widgetShowsTheChosenRoomAndTurnsItOnAndOff() throws Exception {
		StartApp.connect();
		Intent intent = StartApp.placeWidget();
		int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		WidgetConfig config = StartApp.launch(WidgetConfig.class, intent).get();
		assertTrue(StartApp.runUntil(10000, () -> config.getListAdapter() != null));
		assertEquals(config.getString(R.string.SelectRoom), ((TextView) config.findViewById(R.id.pick)).getText().toString());
		assertEquals("Master Bedroom", config.getListView().getItemAtPosition(2));
		shadowOf(config.getListView()).performItemClick(2);
		assertTrue(StartApp.runUntil(10000, config::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertTrue(StartApp.runUntil(10000, () -> shown(StartApp.widget(id), R.id.widgetpoweron)));
		View widget = StartApp.widget(id);
		assertEquals("Master Bedroom", text(widget, R.id.widgetzonename));
		assertEquals("So What", text(widget, R.id.widgetsongtitle));
		assertEquals("Miles Davis", text(widget, R.id.widgetartist));
		assertTrue(shown(widget, R.id.offbackground));

		widget.findViewById(R.id.widgetpoweron).performClick();
		assertTrue(StartApp.runUntil(10000, () -> server.zone(2).optBoolean("Power")
				&& shown(StartApp.widget(id), R.id.widgetpoweroff)));
		server.set("zones/2/song/Title", "Freddie Freeloader");
		assertTrue(StartApp.runUntil(10000, () -> text(StartApp.widget(id), R.id.widgetsongtitle).equals("Freddie Freeloader")));
		StartApp.widget(id).findViewById(R.id.widgetpoweroff).performClick();
		assertTrue(StartApp.runUntil(10000, () -> !server.zone(2).optBoolean("Power")
				&& shown(StartApp.widget(id), R.id.widgetpoweron)));

		StandInServer.stop();
		assertTrue(StartApp.runUntil(10000, () -> shown(StartApp.widget(id), R.id.ncbackground)));
		assertEquals(config.getString(R.string.NotConnectedCT), text(StartApp.widget(id), R.id.notconnected));

		// The home screen removes the last widget: the system tells CTWidget it is disabled.
		SharedPreferences prefs = config.getSharedPreferences(ViewByRoom.PREFS_NAME, 0);
		assertTrue(prefs.getBoolean("Widget Running", false));
		new CTWidget().onReceive(config.getApplicationContext(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertFalse(prefs.getBoolean("Widget Running", true));
	}

	static Bitmap bitmap(ImageView view) {
		Drawable drawable = view.getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	@Test
	public void dreamShowsTheSongCoverAndTheArtistSlides() throws Exception {
		synchronized (server) {
			server.state().getJSONArray("Sources").getJSONObject(0).getJSONObject("NowPlaying").put("SlideShowAvailable", true);
		}
		StartApp.connect();
		Dream dream = StartApp.dream();
		ImageView cover = dream.findViewById(R.id.coverart);
		ImageView slide = dream.findViewById(R.id.slide1);
		View slides = dream.findViewById(R.id.slides);
		try {
			// The stand-in makes each image the size asked for: the cover 300x300, a slide the size of the slides view.
			assertTrue(StartApp.runUntil(15000, () -> bitmap(cover) != null && bitmap(cover).getWidth() == 300));
			assertTrue(StartApp.runUntil(15000, () -> bitmap(slide) != null && slides.getWidth() > 0
					&& bitmap(slide).getWidth() == slides.getWidth() && bitmap(slide).getHeight() == slides.getHeight()));
			assertEquals(View.VISIBLE, slides.getVisibility());
		} finally {
			dream.onDreamingStopped();
		}
	}

	@Test
	public void dreamShowsTheRadioIconForAStreamWithoutArtOrLines() throws Exception {
		synchronized (server) {
			JSONObject np = server.state().getJSONArray("Sources").getJSONObject(0).getJSONObject("NowPlaying");
			JSONObject song = np.getJSONArray("Queue").getJSONObject(np.getInt("QueueSongIndex"));
			song.remove("ArtworkURI");
			song.remove("Title");
			song.put("Flags", 2);
		}
		StartApp.connect();
		Dream dream = StartApp.dream();
		ImageView cover = dream.findViewById(R.id.coverart);
		try {
			assertTrue(StartApp.runUntil(15000, () -> cover.getDrawable() != null));
			assertEquals(R.drawable.i_net_radio, shadowOf(cover.getDrawable()).getCreatedFromResId());
		} finally {
			dream.onDreamingStopped();
		}
	}
}
