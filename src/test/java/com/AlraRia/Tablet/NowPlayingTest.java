/*
 * Tests the main screen's playback, tuner, power, rooms, sources, volume, deep-link and
 * server-message behaviour under Robolectric against the in-process server that AppHost provides
 * as `server`. Each test starts the app with StartApp.connect() or StartApp.launch(...), clicks
 * views, then polls with StartApp.runUntil until the server's JSON state and the views agree. The
 * helpers playing and zone read server state under synchronized(server), and sent reads the
 * request log under synchronized(server.requests). The volume tests queue the popup's AsyncTask
 * work on a PausedExecutorService, and tearDown clears that override after every test.
 */
package com.AlraRia.Tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job B: now playing, tuner, power, rooms and sources panels, volume, deep link, server messages. */
public class NowPlayingTest extends AppHost {

	@After
	public void tearDown() {
		// Clears any executor set by popup(), so a volume test that fails before leaveAlone cannot
		// leave later tests' AsyncTasks waiting on a held queue.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	/**
	 * Gives the root view of whichever fragment AppStartTest.panel reports for the main panel, so
	 * tests can find its controls by id.
	 */
	static View panel(ViewByRoom activity) {
		return AppStartTest.panel(activity).getView();
	}

	/** The now-playing state of a source on the stand-in. */
	JSONObject playing(int sourceID) {
		// Locks while walking Sources. The object returned is the one inside the server's own tree
		// (org.json hands back stored instances), so later reads of it, such as those in runUntil
		// lambdas, see the server's updates.
		synchronized (server) {
			org.json.JSONArray sources = server.state().optJSONArray("Sources");
			for (int i = 0; i < sources.length(); i++)
				if (sources.optJSONObject(i).optInt("SourceID") == sourceID)
					return sources.optJSONObject(i).optJSONObject("NowPlaying");
		}
		// Reached when no source has that SourceID; callers that chain a call on the result, such
		// as getJSONObject("CurrSong"), would then throw.
		return null;
	}

	boolean zone(int zoneID, String key, Object value) {
		synchronized (server) {
			// Compares string forms, so zone(0, "Power", false) matches a stored Boolean false and
			// zone(0, "Volume", 30) matches 30 whatever numeric type holds it. A missing key gives
			// "null", which matches only a value of null.
			return String.valueOf(value).equals(String.valueOf(server.zone(zoneID).opt(key)));
		}
	}

	long sent(String command) {
		synchronized (server.requests) {
			// Counts logged paths ending in "/player/" plus the command, so sent("repeat/on")
			// counts every request ending "/player/repeat/on", wherever the path begins.
			return server.requests.stream().filter(path -> path.endsWith("/player/" + command)).count();
		}
	}

	boolean shown(View view) {
		// Both INVISIBLE and GONE count as not shown.
		return view.getVisibility() == View.VISIBLE;
	}

	@Test
	public void mediaPlayerControlsReachTheServerAndShowItsState() throws Exception {
		ViewByRoom activity = StartApp.connect();
		View p = panel(activity);
		// np is the live NowPlaying object of source 3, so the conditions below watch the server's
		// own Status change.
		JSONObject np = playing(3);
		p.findViewById(R.id.pause).performClick();
		// Status 1 goes with the "Paused" label here, and 0 with "Stopped" further down.
		assertTrue(StartApp.runUntil(10000, () -> np.optInt("Status") == 1 && shown(p.findViewById(R.id.play))
				&& "Paused".equals(((TextView) p.findViewById(R.id.stopped)).getText().toString())));
		p.findViewById(R.id.play).performClick();
		// With pause still allowed by Controls, playing brings back the pause button.
		assertTrue(StartApp.runUntil(10000, () -> np.optInt("Status") == 2 && shown(p.findViewById(R.id.pause))));
		synchronized (server) { // a source that cannot pause offers stop instead
			np.put("Controls", np.getInt("Controls") & ~0x4);
			server.changed(0);
		}
		// Once the bit is cleared and the change is flagged, the panel swaps pause for stop.
		assertTrue(StartApp.runUntil(10000, () -> shown(p.findViewById(R.id.stop))));
		p.findViewById(R.id.stop).performClick();
		assertTrue(StartApp.runUntil(10000, () -> np.optInt("Status") == 0 && shown(p.findViewById(R.id.play))
				&& "Stopped".equals(((TextView) p.findViewById(R.id.stopped)).getText().toString())));
		p.findViewById(R.id.play).performClick();
		// After play, stop rather than pause stays on show, because Controls still lack the bit
		// cleared above.
		assertTrue(StartApp.runUntil(10000, () -> np.optInt("Status") == 2 && shown(p.findViewById(R.id.stop))));
		p.findViewById(R.id.nextsong).performClick();
		assertTrue(StartApp.runUntil(10000, () -> StartApp.texts(p).contains("Blue in Green")));
		p.findViewById(R.id.previoussong).performClick();
		assertTrue(StartApp.runUntil(10000, () -> StartApp.texts(p).contains("So What")));

		p.findViewById(R.id.favorite).performClick(); // "So What" is a favourite: this clears it
		// Queue entry 1 is the song the favourite button acts on here; both the server's Rating
		// and the static ViewByRoom.rating must drop to 0.
		assertTrue(StartApp.runUntil(10000, () -> np.optJSONArray("Queue").optJSONObject(1).optInt("Rating") == 0
				&& ViewByRoom.rating == 0));
		// tapped again before the poll comes: each tap moves on from the one before
		for (int button : new int[] { R.id.repeat, R.id.repeat, R.id.shuffle, R.id.shuffle, R.id.shuffle })
			p.findViewById(button).performClick();
		// The expected counts trace each tap from the one before it. Repeat goes on, then once.
		// Shuffle goes on, off, on, giving two "shuffle/on" requests and one "shuffle/off".
		assertTrue(StartApp.runUntil(10000, () -> sent("repeat/on") == 1 && sent("repeat/once") == 1
				&& sent("shuffle/on") == 2 && sent("shuffle/off") == 1));

		SeekBar bar = p.findViewById(R.id.songProgress);
		// The bar's maximum is the song length in seconds: 562 = 9 × 60 + 22, shown as "09:22".
		assertEquals(562, bar.getMax());
		assertEquals("09:22", ((TextView) p.findViewById(R.id.songDuration)).getText().toString());
		bar.setProgress(400);
		// The seek is driven by setProgress followed by an ACTION_UP touch (down and event times,
		// x, y and meta state all 0), not by setProgress alone.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(StartApp.runUntil(10000, () -> np.optInt("CurrProgress") == 400));
		// Remaining time is 562 − 400 = 162 s, that is -02:42. Only the "-02:" prefix is checked,
		// so the clock may tick on during the wait.
		assertTrue(StartApp.runUntil(10000, () -> ((TextView) p.findViewById(R.id.remainingTime)).getText().toString().startsWith("-02:")));

		// cover art and service logo come from the stand-in's image port
		assertTrue(StartApp.runUntil(10000, () -> shown(p.findViewById(R.id.serviceLogo))
				&& ((ImageView) p.findViewById(R.id.coverart)).getDrawable().getIntrinsicWidth() == 300));
	}

	@Test
	public void thumbsAndArtistSlideShow() throws Exception {
		JSONObject np = playing(3);
		synchronized (server) {
			// Set before connecting, under the lock, so the first state the app loads already
			// offers thumbs and the slide show.
			np.put("Controls", np.getInt("Controls") | 0x80000).put("SlideShowAvailable", true);
		}
		// commit() writes synchronously, so the preference is in place before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("SlideShowOn", true).commit();
		ViewByRoom activity = StartApp.connect();
		View p = panel(activity);
		assertTrue(shown(p.findViewById(R.id.thumbsup)));
		p.findViewById(R.id.thumbsdown).performClick();
		// Thumbs down sets queue entry 1's Rating to 0 and thumbs up sets it to 1.
		assertTrue(StartApp.runUntil(10000, () -> np.optJSONArray("Queue").optJSONObject(1).optInt("Rating") == 0));
		p.findViewById(R.id.thumbsup).performClick();
		assertTrue(StartApp.runUntil(10000, () -> np.optJSONArray("Queue").optJSONObject(1).optInt("Rating") == 1));

		ImageView slide = p.findViewById(R.id.slide0);
		// Allows a longer wait, since the first slide needs its image fetched before it has a
		// drawable.
		assertTrue(StartApp.runUntil(30000, () -> shown(slide) && slide.getDrawable() != null));
		for (int i = 0; i < 3; i++) { // the room changes while the show runs: each refresh checks the list once
			synchronized (server) {
				server.changed(0);
			}
			StartApp.run(1500);
		}
		// Scans every live thread's stack. After three change-and-refresh cycles of 1.5 s each, at
		// most one thread may be inside a frame of a class whose name ends "$getArtistImages", so
		// refreshes must not pile up parallel fetches.
		assertTrue(Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().endsWith("$getArtistImages"))).count() <= 1);
	}

	@Test
	public void coverArtThatNeverComesOutlivesTurningTheScreen() throws Exception {
		StartApp.connect();
		// Copy-on-write, because the accept thread adds sockets while the test thread reads the
		// size and later closes them.
		List<Socket> asked = new CopyOnWriteArrayList<>();
		// Port 0 picks a free port, with a backlog of 10, on loopback only. Connections are
		// accepted but never answered, so each cover request hangs.
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
			// The loop ends when closing the server socket makes accept throw; the catch swallows
			// that.
			new Thread(() -> {
				try {
					while (true) asked.add(silent.accept());
				} catch (IOException e) { /* closed */ }
			}).start();
			// the server names a cover that never comes; two refreshes ask for it, then the screen turns
			server.set("zones/0/song/ArtworkURI", "http://127.0.0.1:" + silent.getLocalPort() + "/cover.jpg");
			assertTrue(StartApp.runUntil(10000, () -> asked.size() >= 1));
			synchronized (server) {
				server.changed(0);
			}
			// A second connection shows that the refresh made its own request while the first was
			// still hanging.
			assertTrue(StartApp.runUntil(10000, () -> asked.size() >= 2));
			StartApp.activities.get(0).recreate();
			StartApp.run(6000);
			// The activity is rebuilt while both requests are still open, and crashes, from
			// AppHost, must still be empty after six seconds.
			assertEquals("[]", crashes.toString());
		} finally {
			// By now try-with-resources has already closed the listening socket. Closing the
			// accepted ones ends the app's hung reads.
			for (Socket socket : asked)
				socket.close();
		}
	}

	@Test
	public void tunerBandTuneScanStepAndSeek() throws Exception {
		// Last Zone 1 makes the app open zone 1, whose source shows the TunerFragment.
		RuntimeEnvironment.getApplication().getSharedPreferences(ViewByRoom.PREFS_NAME, 0).edit().putInt("Last Zone", 1).commit();
		ViewByRoom activity = StartApp.connect();
		assertTrue(StartApp.runUntil(10000, () -> AppStartTest.panel(activity) instanceof TunerFragment));
		View p = panel(activity);
		// Source 140's CurrSong is the live station object, watched by the checks below.
		JSONObject station = playing(140).getJSONObject("CurrSong");
		EditText freq = p.findViewById(R.id.freq);
		assertEquals("101.1", freq.getText().toString());
		freq.performClick();
		freq.setText("99.9");
		// ENTER sends the typed frequency. The server stores it as "FM:99.9" and the panel shows
		// "FM 99.9".
		freq.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(StartApp.runUntil(10000, () -> "FM:99.9".equals(station.optString("StationName"))
				&& StartApp.texts(p).contains("FM 99.9")));
		p.findViewById(R.id.tuneup).performClick();
		// One tune step here moves 99.9 to 100.1.
		assertTrue(StartApp.runUntil(10000, () -> "100.1".equals(freq.getText().toString())));
		p.findViewById(R.id.seekdown).performClick();
		assertTrue(StartApp.runUntil(10000, () -> "98.1".equals(freq.getText().toString())));
		p.findViewById(R.id.seekup).performClick();
		p.findViewById(R.id.tunedown).performClick();
		assertTrue(StartApp.runUntil(10000, () -> "99.9".equals(freq.getText().toString())));

		Button scan = p.findViewById(R.id.scanstart);
		scan.performClick();
		// The label flips to "Stop" at once, before the server confirms, so this is checked
		// without waiting.
		assertEquals("Stop", scan.getText().toString());
		assertTrue(StartApp.runUntil(10000, () -> playing(140).optBoolean("Scanning")));
		scan.performClick();
		assertTrue(StartApp.runUntil(10000, () -> !playing(140).optBoolean("Scanning")));

		p.findViewById(R.id.amband).performClick();
		// Choosing AM resets the field to "530" and updates the server's band and the static
		// ViewByRoom.stationBand.
		assertTrue(StartApp.runUntil(10000, () -> "AM".equals(station.optString("StationBand"))
				&& "530".equals(freq.getText().toString()) && "AM".equals(ViewByRoom.stationBand)));
		// The chosen band's button is drawn bold.
		assertEquals(android.graphics.Typeface.BOLD, ((Button) p.findViewById(R.id.amband)).getTypeface().getStyle());
	}

	@Test
	public void tunerWithNoStationTakesABandThenAStationNamedWithoutItsBand() throws Exception {
		JSONObject station;
		synchronized (server) { // nothing tuned yet
			// Removes CurrSong from the live NowPlaying and keeps it, so it can be put back later.
			station = (JSONObject) playing(140).remove("CurrSong");
		}
		ViewByRoom.stationBand = null; // as a new process has it
		RuntimeEnvironment.getApplication().getSharedPreferences(ViewByRoom.PREFS_NAME, 0).edit().putInt("Last Zone", 1).commit();
		ViewByRoom activity = StartApp.connect();
		assertTrue(StartApp.runUntil(10000, () -> AppStartTest.panel(activity) instanceof TunerFragment));
		Button fm = panel(activity).findViewById(R.id.fmband);
		fm.performClick();
		// FM is sent as band 2 on zone 1's tuner path, even though no station was tuned.
		assertTrue(StartApp.runUntil(10000, () -> server.requests.contains("/api/v1/zones/1/tuner/band/2")));

		synchronized (server) { // tuned, to a station named without its band
			playing(140).put("CurrSong", station);
			// The station name holds just the number, unlike the "FM:99.9" form above.
			server.set("zones/1/song/StationName", "101.1");
		}
		assertTrue(StartApp.runUntil(10000, () -> StartApp.texts(panel(activity)).contains("Morning Edition")));
		EditText freq = panel(activity).findViewById(R.id.freq);
		assertTrue(freq.isEnabled());
		// The panel shows the station's song text but leaves the frequency field empty and
		// editable when the name carries no band.
		assertEquals("", freq.getText().toString());
	}

	@Test
	public void powerButtonsLongPressesAndAllOnOff() throws Exception {
		ViewByRoom activity = StartApp.connect();
		// The power buttons live in the action bar's custom view, not in the panel.
		View bar = activity.getActionBar().getCustomView();
		bar.findViewById(R.id.poweron).performClick();
		// Clicking the button with id poweron turns the zone off: Power becomes false, the off
		// layout shows, and stopUpdates is clear again.
		assertTrue(StartApp.runUntil(15000, () -> zone(0, "Power", false) && shown(panel(activity).findViewById(R.id.offmain))
				&& !ViewByRoom.stopUpdates));
		assertTrue(shown(bar.findViewById(R.id.poweroff)));
		bar.findViewById(R.id.poweroff).performClick();
		assertTrue(StartApp.runUntil(15000, () -> zone(0, "Power", true) && shown(panel(activity).findViewById(R.id.onmain))
				&& !ViewByRoom.stopUpdates));

		shadowOf(activity).clickMenuItem(R.id.alloff);
		assertTrue(StartApp.runUntil(15000, () -> zone(0, "Power", false) && zone(1, "Power", false)
				&& shown(panel(activity).findViewById(R.id.offmain))));
		// performLongClick returns true only if the long press was handled; this one powers zones
		// 2 and 3 on.
		assertTrue(bar.findViewById(R.id.poweroff).performLongClick());
		assertTrue(StartApp.runUntil(15000, () -> zone(2, "Power", true) && zone(3, "Power", true)
				&& shown(panel(activity).findViewById(R.id.onmain))));
		shadowOf(activity).clickMenuItem(R.id.alloff);
		assertTrue(StartApp.runUntil(15000, () -> zone(3, "Power", false)));
		shadowOf(activity).clickMenuItem(R.id.allon);
		// With the zone on again, the poweron button is the one on show.
		assertTrue(StartApp.runUntil(15000, () -> zone(3, "Power", true) && shown(bar.findViewById(R.id.poweron))));

		assertTrue(bar.findViewById(R.id.poweron).performLongClick());
		// Long-pressing poweron opens SleepSchedule instead of changing power.
		assertEquals(SleepSchedule.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void roomsPanelChoosesARoomAndPowersRooms() throws Exception {
		synchronized (server) { // a room group, as the server lists it after the rooms
			// Copies zone 2 through a toString round trip, so the group's new ZoneID and Name do
			// not touch zone 2's own object.
			server.state().getJSONArray("Zones").put(new JSONObject(server.zone(2).toString()).put("ZoneID", 1001).put("Name", "Upstairs"));
		}
		ViewByRoom activity = StartApp.connect();
		shadowOf(activity).clickMenuItem(R.id.roomchoice);
		StartApp.run(500);
		RoomsFragment rooms = (RoomsFragment) activity.getFragmentManager().findFragmentById(R.id.roomsframe);
		ListView list = rooms.getListView();
		// Seven rows: the "Room Groups" header, Upstairs, the "Rooms" header, then four rooms.
		// Each row's text is its name followed by its source.
		assertTrue(StartApp.runUntil(15000, () -> list.getChildCount() == 7));
		assertEquals("Room Groups\nUpstairs\nMusic Server\nRooms\nLiving Room\nMusic Server\nKitchen\nFM Tuner\n"
				+ "Master Bedroom\nMusic Server\nDen\nTV Audio\n", StartApp.texts(list));
		// Child indices count the headers: 0 and 2 are headers, so 4 is Kitchen and 5 is Master
		// Bedroom.
		list.getChildAt(5).findViewById(R.id.power).performClick(); // Master Bedroom, off
		assertTrue(StartApp.runUntil(10000, () -> zone(2, "Power", true)));
		list.getChildAt(4).performClick(); // Kitchen
		assertTrue(StartApp.runUntil(10000, () -> StartApp.title(activity).equals("Kitchen / FM Tuner")));
		// Choosing Kitchen stores zone 1 as Last Zone and closes the rooms panel.
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences(ViewByRoom.PREFS_NAME, 0).getInt("Last Zone", 0));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.roomsframe) == null);

		shadowOf(activity).clickMenuItem(R.id.roomchoice);
		StartApp.run(500);
		((RoomsFragment) activity.getFragmentManager().findFragmentById(R.id.roomsframe)).getView().findViewById(R.id.alloff).performClick();
		// The rooms panel has its own all-off and all-on buttons, which act like the menu items.
		assertTrue(StartApp.runUntil(15000, () -> zone(0, "Power", false) && zone(2, "Power", false)
				&& shown(panel(activity).findViewById(R.id.offmain))));
		((RoomsFragment) activity.getFragmentManager().findFragmentById(R.id.roomsframe)).getView().findViewById(R.id.allon).performClick();
		assertTrue(StartApp.runUntil(15000, () -> zone(3, "Power", true) && shown(panel(activity).findViewById(R.id.onmain))));
	}

	ListView openSources(ViewByRoom activity) {
		shadowOf(activity).clickMenuItem(R.id.sourcechoice);
		// Gives the panel half a second to attach before it is looked up by frame id. A fresh list
		// is fetched on every call because choosing a source closes the panel.
		StartApp.run(500);
		ListView list = ((SourcesFragment) activity.getFragmentManager().findFragmentById(R.id.sourcesframe)).getListView();
		assertTrue(StartApp.runUntil(15000, () -> list.getChildCount() == 4));
		return list;
	}

	@Test
	public void sourcesPanelSwitchesAndBrowses() throws Exception {
		ViewByRoom activity = StartApp.connect();
		ListView list = openSources(activity);
		// Drops the "Browse Music" label, so only the source name and its song and artist are
		// compared.
		assertEquals("Music Server\nSo What\nMiles Davis\n", StartApp.texts(list.getChildAt(0).findViewById(R.id.thisrow)).replace("Browse Music\n", ""));
		// TV Audio sits in row 3, the current source's id: the switch must still be sent
		list.getChildAt(3).performClick();
		// Switching to TV Audio (SourceID 20) shows UnknownFragment in the main panel.
		assertTrue(StartApp.runUntil(10000, () -> zone(0, "SourceID", 20) && StartApp.title(activity).equals("Living Room / TV Audio")
				&& AppStartTest.panel(activity) instanceof UnknownFragment));

		list = openSources(activity);
		// The row's change button both switches to Streaming Player (SourceID 12) and starts
		// browsing.
		list.getChildAt(2).findViewById(R.id.change).performClick();
		assertTrue(StartApp.runUntil(10000, () -> zone(0, "SourceID", 12) && StartApp.title(activity).equals("Living Room / Streaming Player")));
		Intent browse;
		// Drains started activities until SelectMusic turns up; a null means it was never started.
		while ((browse = shadowOf(activity).getNextStartedActivity()) != null && !browse.getComponent().getClassName().equals(SelectMusic.class.getName()))
			;
		assertNotNull(browse);
	}

	/** Starts the popup the main screen asked for, its poll task held until the test lets it run. */
	VolHandler popup(Activity activity, PausedExecutorService held) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(VolHandler.class.getName(), intent.getComponent().getClassName());
		// The override must be in place before the popup is built, so the poll task it starts goes
		// to held and waits there.
		ShadowPausedAsyncTask.overrideExecutor(held);
		// setup() runs the popup through create, start and resume.
		return Robolectric.buildActivity(VolHandler.class, intent).setup().get();
	}

	/** Lets the popup's poll run: on the device it polls every half second; here the sleeps pass at once. */
	void leaveAlone(VolHandler popup, PausedExecutorService held) {
		// The override is cleared before running held work, so any task it starts runs normally
		// instead of being held too.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.runAll();
		// Passes once the popup has finished itself after its poll.
		assertTrue(StartApp.runUntil(15000, popup::isFinishing));
	}

	@Test
	public void volumePopupAbsoluteAndKeys() throws Exception {
		ViewByRoom activity = StartApp.connect();
		PausedExecutorService held = new PausedExecutorService();
		panel(activity).findViewById(R.id.softvol).performClick();
		VolHandler popup = popup(activity, held);
		// 22 is zone 0's volume at the start. Absolute control shows the number and hides the step
		// buttons.
		assertEquals("22", ((TextView) popup.findViewById(R.id.volume)).getText().toString());
		assertFalse(shown(popup.findViewById(R.id.volButtons)));
		((SeekBar) popup.findViewById(R.id.volumelevel)).setProgress(30);
		leaveAlone(popup, held);
		assertTrue(zone(0, "Volume", 30));

		// onKeyDown returns true, meaning the key was taken. The popup opens at 31, one above the
		// 30 just set.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		popup = popup(activity, held);
		assertEquals("31", ((TextView) popup.findViewById(R.id.volume)).getText().toString());
		leaveAlone(popup, held);
		assertTrue(zone(0, "Volume", 31));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		leaveAlone(popup(activity, held), held);
		// The down key takes the volume from 31 back to 30.
		assertTrue(zone(0, "Volume", 30));
	}

	@Test
	public void volumePopupRelative() throws Exception {
		// Type 2 gives a popup with step buttons and no number.
		server.set("zones/0/VolumeControlType", 2);
		ViewByRoom activity = StartApp.connect();
		PausedExecutorService held = new PausedExecutorService();
		// opened from the button and left alone, it changes nothing
		panel(activity).findViewById(R.id.softvol).performClick();
		VolHandler popup = popup(activity, held);
		assertTrue(shown(popup.findViewById(R.id.volButtons)));
		// Left alone, the relative popup shows only "Volume" and sends nothing, so the volume
		// stays at 22.
		assertEquals("Volume\n", ((TextView) popup.findViewById(R.id.volume)).getText().toString());
		leaveAlone(popup, held);
		assertTrue(zone(0, "Volume", 22));

		panel(activity).findViewById(R.id.softvol).performClick();
		popup = popup(activity, held);
		popup.findViewById(R.id.volUp).performClick();
		// Each tap adds a "+" to the label.
		assertEquals("Volume\n+", ((TextView) popup.findViewById(R.id.volume)).getText().toString());
		leaveAlone(popup, held);
		assertTrue(zone(0, "Volume", 25)); // a step of 2 while polling, 1 on closing
	}

	static Intent link(String query) {
		// Naming the class makes the intent explicit, so it reaches ViewByRoom with the link's
		// query attached.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("alraria://remote?" + query))
				.setClass(RuntimeEnvironment.getApplication(), ViewByRoom.class);
	}

	@Test
	public void deepLinkSelectsTheRoomAndSendsItsSettings() throws Exception {
		synchronized (server) { // a cold start while the server starts: no poll loads the lists before the link is read
			server.state().getJSONObject("System").put("Initialized", false);
		}
		StartApp.storeServer("127.0.0.1");
		ViewByRoom activity = StartApp.launch(ViewByRoom.class, link("Room=Den&Power=on&Volume=30&Source=Streaming%20Player")).get();
		// The server reports Initialized only after the app has come up, so the link's settings
		// must be applied once the lists load.
		assertTrue(StartApp.runUntil(15000, () -> ViewByRoom.appInitialized));
		synchronized (server) {
			server.state().getJSONObject("System").put("Initialized", true);
		}
		// Den is zone 3. The link turns it on, sets volume 30 and picks the source by its decoded
		// name ("Streaming Player", SourceID 12).
		assertTrue(StartApp.runUntil(15000, () -> zone(3, "Power", true) && zone(3, "Volume", 30) && zone(3, "SourceID", 12)
				&& StartApp.title(activity).equals("Den / Streaming Player")));
	}

	@Test
	public void deepLinkToAnUnknownRoomChangesNothing() throws Exception {
		StartApp.storeServer("127.0.0.1");
		// Reset, so the wait below sees this launch rather than a value left by an earlier test.
		ViewByRoom.appInitialized = false;
		StartApp.launch(ViewByRoom.class, link("Room=Garage&Power=off&Volume=5"));
		assertTrue(StartApp.runUntil(15000, () -> ViewByRoom.appInitialized));
		StartApp.run(1000);
		// -1 means no room was selected.
		assertEquals(-1, ViewByRoom.zoneID);
		for (int z = 0; z < 4; z++)
			assertTrue(zone(z, "Power", z < 2) && !zone(z, "Volume", 5));
	}

	@Test
	public void deepLinkIgnoresAVolumeThatIsNotANumber() throws Exception {
		StartApp.storeServer("127.0.0.1");
		ViewByRoom activity = StartApp.launch(ViewByRoom.class, link("Room=Den&Power=on&Volume=loud&Source=12")).get();
		assertTrue(StartApp.runUntil(15000, () -> zone(3, "Power", true) && zone(3, "SourceID", 12)
				&& StartApp.title(activity).equals("Den / Streaming Player")));
		// 18 is Den's unchanged volume: Power and Source (given here by number) were applied,
		// while "loud" was dropped.
		assertTrue(zone(3, "Volume", 18));
	}

	DialogFragment dialog(Activity activity, String tag) {
		Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
		// A dialog that was dismissed but is still in the manager counts as gone; only an added
		// fragment is returned.
		return f != null && f.isAdded() ? (DialogFragment) f : null;
	}

	@Test
	public void serverMessageShowsAndSendsTheReply() throws Exception {
		JSONObject message = server.postMessage("Library", "New music was found. Play it now?", 4 | 8, 0);
		ViewByRoom activity = StartApp.connect();
		assertTrue(StartApp.runUntil(30000, () -> dialog(activity, "sysMessage") != null));
		View view = dialog(activity, "sysMessage").getView();
		assertEquals("Library\nNew music was found. Play it now?\nNo\nYes\n", StartApp.texts(view));
		// The first button, labelled "No", replies with Button value 4 for this message's ID.
		view.findViewById(R.id.sysmessagebutton1).performClick();
		assertTrue(StartApp.runUntil(10000, () -> dialog(activity, "sysMessage") == null));
		synchronized (server) {
			assertEquals(message.getString("ID"), server.state().getJSONObject("LastReply").getString("ID"));
			assertEquals(4, server.state().getJSONObject("LastReply").getInt("Button"));
		}

		server.postMessage("Back soon", "The server restarts in a minute.", 1, 2);
		assertTrue(StartApp.runUntil(30000, () -> dialog(activity, "sysMessage") != null));
		// The second message, posted with other button and final arguments, must close within 15 s
		// with no tap.
		assertTrue(StartApp.runUntil(15000, () -> dialog(activity, "sysMessage") == null));
	}

	@Test
	public void serverStartingShowsItsTaskUntilReady() throws Exception {
		synchronized (server) {
			// The "dialog" shows the task as "Scanning library:\n40%" while Initialized is false.
			server.state().getJSONObject("System").put("Initialized", false).put("TaskName", "Scanning library").put("TaskProgress", 40);
		}
		StartApp.storeServer("127.0.0.1");
		ViewByRoom activity = StartApp.launch(ViewByRoom.class, StartApp.main()).get();
		assertTrue(StartApp.runUntil(15000, () -> dialog(activity, "dialog") != null
				&& StartApp.texts(dialog(activity, "dialog").getView()).contains("Scanning library:\n40%")));
		synchronized (server) { // ready, with a change that only a full reload shows
			server.state().getJSONObject("System").put("Initialized", true);
			// The rename is made under the same lock as the ready flag, and the title must then
			// read "Lounge / Music Server".
			server.zone(0).put("Name", "Lounge");
		}
		assertTrue(StartApp.runUntil(15000, () -> StartApp.title(activity).equals("Lounge / Music Server")));
	}

	@Test
	public void updateMessageShowsWhenTheServerIsOutOfReach() {
		StartApp.storeServer("127.0.0.1");
		// A stored major version of 3 triggers the welcome message for version 4.
		RuntimeEnvironment.getApplication().getSharedPreferences(ViewByRoom.PREFS_NAME, 0).edit().putInt("Previous App Major Version", 3).commit();
		// Port 1 cannot be reached, yet the help message must still appear.
		ViewByRoom.serverPort = "1"; // nothing listens there
		ViewByRoom activity = StartApp.launch(ViewByRoom.class, StartApp.main()).get();
		assertTrue(StartApp.runUntil(15000, () -> dialog(activity, "helpMessage") != null));
		DialogFragment help = dialog(activity, "helpMessage");
		assertTrue(StartApp.texts(help.getView()).startsWith("Welcome to AlraRia Tablet 4\n"));
		help.getView().findViewById(R.id.helpmessagebutton1).performClick();
		StartApp.run(300);
		// Tapping the button stores 4 as the previous major version and removes the dialog.
		assertEquals(4, RuntimeEnvironment.getApplication().getSharedPreferences(ViewByRoom.PREFS_NAME, 0).getInt("Previous App Major Version", 0));
		assertFalse(help.isAdded());
	}
}
