/*
 * Drives the wake-up schedule screens, the sleep timer and room setup through real taps, menus,
 * dialogs and sliders under Robolectric, then checks what the screens show and the JSON state the
 * server keeps. Screens open from the main screen's menu or from the intent a caller recorded, and
 * fromMenu, open and back stop and restart the caller around each one. Waits run the app through
 * StartApp.runUntil, except requested, which polls the server's request log with the screens
 * standing still. Some tests hold the server's monitor so the app's requests stay unanswered,
 * letting them act on a screen while its data is still on the way.
 */
package com.AlraRia.Tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job D: wake-up schedules (list, on/off, add, edit, delete), the sleep timer and room setup. */
public class SchedulesTest extends AppHost {

	/**
	 * The connected main screen; fromMenu sets it on first use, and roomSetup replaces it on each
	 * call.
	 */
	ViewByRoom main;

	/** Opens the screen the main screen's menu item starts (connecting first). */
	<T extends Activity> ActivityController<T> fromMenu(int item, Class<T> cls) {
		// JUnit makes a new test object for each test method, so each test connects once and later
		// calls, as in the sleep-timer loop, reuse this screen.
		if (main == null)
			main = StartApp.connect();
		// The wake-up screen closes at once while the first poll has not loaded the sources yet.
		assertTrue(StartApp.runUntil(15000, () -> ViewByRoom.sourceIDs != null));
		shadowOf(main).clickMenuItem(item);
		// clickMenuItem only records the intent the menu started; taking it and checking its class
		// makes sure the intended screen is launched, with the same intent and extras.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return StartApp.launch(cls, intent);
	}

	/** Opens the screen the caller started over it: the caller stops, as under any full screen. */
	static <T extends Activity> ActivityController<T> open(ActivityController<?> caller, Class<T> cls) {
		// Reads the intent the caller's last click recorded, so call this right after the tap that
		// starts the screen.
		Intent intent = shadowOf(caller.get()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The caller is stopped before the new screen is set up, as a full-screen activity does on
		// a device, which is the state back's restart expects.
		caller.pause().stop();
		return StartApp.launch(cls, intent);
	}

	/** Once the screen has finished, its caller starts again. */
	static void back(ActivityController<?> caller, ActivityController<?> screen) {
		// The screen must finish itself, by save, back or a chosen row; up to 10 s of app time is
		// run for that before it is torn down.
		assertTrue(StartApp.runUntil(10000, () -> screen.get().isFinishing()));
		screen.pause().stop().destroy();
		// restart then resume runs the caller's onRestart, onStart and onResume, so whatever it
		// reloads on return happens as on a device.
		caller.restart().resume();
	}

	/** The list once it shows n rows. */
	static ListView rows(Activity activity, int id, int n) {
		ListView list = activity.findViewById(id);
		// Both the adapter count and the laid-out child count must reach n, because tap, choose
		// and checks address rows with getChildAt, which sees only views the list has built.
		assertTrue(StartApp.runUntil(10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == n && list.getChildCount() == n));
		return list;
	}

	static ListView rows(Activity activity, int n) {
		// android.R.id.list is the id ListActivity looks for, so this form serves the ListActivity
		// screens.
		return rows(activity, android.R.id.list, n);
	}

	/** Taps a list row as a list item (ListActivity.onListItemClick). */
	static void choose(Activity activity, int n, int position) {
		ListView list = rows(activity, n);
		// performItemClick passes the row view, position and row id to the list's item click
		// listener, which in a ListActivity calls onListItemClick.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Taps a row whose view handles the tap itself, then lets the list redraw. */
	static void tap(ListView list, int position, int id) {
		// Clicks the view inside the row rather than the row, so that view's own listener runs;
		// the 300 ms run lets the resulting request and redraw happen before the caller checks.
		list.getChildAt(position).findViewById(id).performClick();
		StartApp.run(300);
	}

	static void pickTime(View row, int hour, int minute) {
		row.performClick();
		// getLatestDialog returns the dialog shown most recently, so the row's click must have
		// opened a TimePickerDialog or the cast fails.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime takes a 24-hour hour, so 6 and 45 show as 6:45AM; the positive button then
		// hands the time to the dialog's listener.
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Drags the slider's thumb from where it is to the given position. */
	static void drag(SeekBar bar, int progress) {
		// The thumb is pressed at the current progress, moved to the target's x and released, at
		// half the bar's height, so the SeekBar works out the new progress from x itself and
		// reports it as from the user.
		float from = x(bar, bar.getProgress()), to = x(bar, progress), y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, y, 0));
	}

	static float x(SeekBar bar, int progress) {
		// Maps progress to the x of the track between the paddings: a 300-wide bar with 10 padding
		// on each side and max 100 puts progress 25 at 10 + 280 * 25 / 100 = 80, the division done
		// in float.
		return bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The stand-in's wake-up schedules of the Living Room. */
	JSONArray schedules() {
		synchronized (server) {
			// Schedules are kept per zone under string keys; "0" is the zone the list shows,
			// titled Living Room in the first test.
			return server.state().optJSONObject("Schedules").optJSONArray("0");
		}
	}

	JSONObject zone(int zoneID) {
		synchronized (server) {
			// Same lock as schedules, for the zone's JSON object.
			return server.zone(zoneID);
		}
	}

	/**
	 * Toggles rows 0 and 1 with their boxes, checks the server changes only Enabled on each, and
	 * that the boxes redraw to the new state.
	 */
	@Test
	public void wakeUpListShowsTheSchedulesAndItsBoxesTurnThemOnAndOff() throws Exception {
		WakeupSchedule list = fromMenu(R.id.waketomusic, WakeupSchedule.class).get();
		assertEquals("Living Room", list.getActionBar().getTitle());
		ListView rows = rows(list, 3);
		// texts joins each visible non-empty TextView with a newline: the first row shows a
		// start-end range, the others a start time only, each followed by its days.
		assertEquals("6:30AM - 7:30AM\nWeekdays \n9:00AM\nWeekends \n5:45AM\nMon Wed Fri \n", StartApp.texts(rows));
		tap(rows, 0, R.id.scheduleenabled);
		tap(rows, 1, R.id.scheduleenabled);
		assertTrue(StartApp.runUntil(10000, () -> schedules().optJSONObject(1).optBoolean("Enabled")
				&& !schedules().optJSONObject(0).optBoolean("Enabled")));
		// Apart from Enabled the object is unchanged; DaysOfTheWeek 62 is the Weekdays row, and
		// with 65 for Weekends and 127 for Every Day the bits run from Sunday as 1 to Saturday as
		// 64, so 62 = 2 + 4 + 8 + 16 + 32.
		assertEquals("{\"DaysOfTheWeek\":62,\"Enabled\":false,\"StartTimeHour\":6,\"StartTimeMinute\":30,\"EndTimeEnabled\":true,"
				+ "\"EndTimeHour\":7,\"EndTimeMinute\":30,\"RampVolume\":true,\"Volume\":20,\"SourceID\":3,\"PlaylistID\":\"pl-1\"}",
				schedules().optJSONObject(0).toString());
		assertFalse(((CheckBox) rows.getChildAt(0).findViewById(R.id.scheduleenabled)).isChecked());
		assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.scheduleenabled)).isChecked());
	}

	/**
	 * Adds a fourth schedule by setting each field in the editor and its picker screens, then
	 * checks the saved JSON and the new last row.
	 */
	@Test
	public void addAScheduleThroughTheEditor() throws Exception {
		ActivityController<WakeupSchedule> list = fromMenu(R.id.waketomusic, WakeupSchedule.class);
		rows(list.get(), 3);
		list.get().findViewById(R.id.addnewschedule).performClick();
		ActivityController<WakeupEditor> editorController = open(list, WakeupEditor.class);
		WakeupEditor editor = editorController.get();
		// Waits for the static startTimeString to hold four entries, one more than the three rows,
		// before reading the editor's default start time.
		assertTrue(StartApp.runUntil(10000, () -> WakeupSchedule.startTimeString.size() == 4));
		assertEquals("8:00AM", text(editor, R.id.starttime));

		pickTime(editor.findViewById(R.id.schedstart), 6, 45);
		pickTime(editor.findViewById(R.id.schedend), 7, 15);
		editor.findViewById(R.id.allowramp).performClick();
		drag(editor.findViewById(R.id.vollevel), 25);
		assertEquals("6:45AM", text(editor, R.id.starttime));
		assertEquals("7:15AM", text(editor, R.id.endtime));
		// Allow was never tapped: picking an end time checks it, while the new schedule saved with
		// no end time picked in a later test has EndTimeEnabled false.
		assertTrue(((CheckedTextView) editor.findViewById(R.id.allow)).isChecked());
		assertTrue(((CheckedTextView) editor.findViewById(R.id.allowramp)).isChecked());

		editor.findViewById(R.id.scheddays).performClick();
		ActivityController<WakeupDays> days = open(editorController, WakeupDays.class);
		ListView dayRows = rows(days.get(), 10);
		tap(dayRows, 1, R.id.selection); // weekend
		tap(dayRows, 3, R.id.selection); // and Monday
		// Tapping the weekend row leaves that row unchecked and checks rows 8 and 9, which with
		// Monday at row 3 give the "Mon Sat Sun " awaited below.
		assertEquals("[false, false, false, true, false, false, false, false, true, true]", checks(dayRows));
		days.get().findViewById(R.id.save).performClick();
		back(editorController, days);
		assertTrue(StartApp.runUntil(10000, () -> text(editor, R.id.days).equals("Mon Sat Sun ")));

		// Playlists stay disabled until a source is chosen; choosing row 1, Music Server, enables
		// them.
		assertFalse(editor.findViewById(R.id.playlists).isEnabled());
		editor.findViewById(R.id.sources).performClick();
		ActivityController<WakeupSources> sources = open(editorController, WakeupSources.class);
		choose(sources.get(), 5, 1);
		back(editorController, sources);
		assertTrue(StartApp.runUntil(10000, () -> text(editor, R.id.sourcename).equals("Music Server")));

		assertTrue(editor.findViewById(R.id.playlists).isEnabled());
		editor.findViewById(R.id.playlists).performClick();
		ActivityController<WakeupPlaylist> playlists = open(editorController, WakeupPlaylist.class);
		// Row 2 of the four playlists is Road Trip, saved as PlaylistID "pl-2".
		choose(playlists.get(), 4, 2);
		back(editorController, playlists);
		assertTrue(StartApp.runUntil(10000, () -> text(editor, R.id.playlistname).equals("Road Trip")));

		shadowOf(editor).clickMenuItem(R.id.save_sched);
		back(list, editorController);
		// The new schedule is appended at index 3: 67 = 64 + 2 + 1 for Sat, Mon and Sun, volume 25
		// from the drag and SourceID 3 from Music Server.
		assertEquals("{\"DaysOfTheWeek\":67,\"Enabled\":true,\"StartTimeHour\":6,\"StartTimeMinute\":45,\"EndTimeEnabled\":true,"
				+ "\"EndTimeHour\":7,\"EndTimeMinute\":15,\"RampVolume\":true,\"Volume\":25,\"SourceID\":3,\"PlaylistID\":\"pl-2\"}",
				schedules().optJSONObject(3).toString());
		assertTrue(StartApp.texts(rows(list.get(), 4)).endsWith("6:45AM - 7:15AM\nMon Sat Sun \n"));
	}

	/**
	 * Casts each laid-out row to CheckedTextView and gives Arrays.toString's "[false, true]" form,
	 * so the expected string lists every row the list built.
	 */
	static String checks(ListView list) {
		boolean[] checked = new boolean[list.getChildCount()];
		for (int i = 0; i < checked.length; i++)
			checked[i] = ((CheckedTextView) list.getChildAt(i)).isChecked();
		return java.util.Arrays.toString(checked);
	}

	/**
	 * Edits the Weekends row: moves its start, turns on its end time, sets every day, and checks
	 * that untouched fields keep their values.
	 */
	@Test
	public void editAScheduleFromItsRow() throws Exception {
		ActivityController<WakeupSchedule> list = fromMenu(R.id.waketomusic, WakeupSchedule.class);
		// The row's own click, not an item click, opens the editor for that schedule.
		rows(list.get(), 3).getChildAt(1).performClick();
		ActivityController<WakeupEditor> editorController = open(list, WakeupEditor.class);
		WakeupEditor editor = editorController.get();
		assertTrue(StartApp.runUntil(10000, () -> text(editor, R.id.starttime).equals("9:00AM")));
		assertEquals("Weekends ", text(editor, R.id.days));
		assertEquals("FM Tuner", text(editor, R.id.sourcename));
		assertFalse(((CheckedTextView) editor.findViewById(R.id.allow)).isChecked());

		pickTime(editor.findViewById(R.id.schedstart), 8, 30);
		// Checking allow turns the stored end time on; it was 9:00 already, as the saved
		// EndTimeHour and EndTimeMinute show.
		editor.findViewById(R.id.allow).performClick();
		editor.findViewById(R.id.scheddays).performClick();
		ActivityController<WakeupDays> days = open(editorController, WakeupDays.class);
		tap(rows(days.get(), 10), 0, R.id.selection); // every day
		days.get().findViewById(R.id.save).performClick();
		back(editorController, days);
		assertTrue(StartApp.runUntil(10000, () -> text(editor, R.id.days).equals("Every Day ")));

		shadowOf(editor).clickMenuItem(R.id.save_sched);
		back(list, editorController);
		// 127 has all seven day bits; SourceID 140, shown as FM Tuner, and the empty PlaylistID
		// pass through unchanged.
		assertEquals("{\"DaysOfTheWeek\":127,\"Enabled\":true,\"StartTimeHour\":8,\"StartTimeMinute\":30,\"EndTimeEnabled\":true,"
				+ "\"EndTimeHour\":9,\"EndTimeMinute\":0,\"RampVolume\":false,\"Volume\":15,\"SourceID\":140,\"PlaylistID\":\"\"}",
				schedules().optJSONObject(1).toString());
		assertTrue(StartApp.runUntil(10000, () -> StartApp.texts(rows(list.get(), 3)).contains("8:30AM - 9:00AM\nEvery Day \n")));
	}

	/** Waits, the screens standing still, until the app's request for the path has reached the server. */
	void requested(int after, String path) throws InterruptedException {
		// Polls every 20 ms for up to 10 s without running the looper, scanning under the list's
		// own lock only requests logged from index after on.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			synchronized (server.requests) {
				for (String request : server.requests.subList(after, server.requests.size()))
					if (request.endsWith(path))
						return;
			}
		throw new AssertionError(path + " not requested");
	}

	/**
	 * Backs out of the editor without saving and taps the list while its reload is held up, then
	 * checks it still ends with the three original rows.
	 */
	@Test
	public void listBackFromTheEditorTakesTapsWhileItReloads() throws Exception {
		ActivityController<WakeupSchedule> list = fromMenu(R.id.waketomusic, WakeupSchedule.class);
		rows(list.get(), 3).getChildAt(1).performClick();
		ActivityController<WakeupEditor> editor = open(list, WakeupEditor.class);
		assertTrue(StartApp.runUntil(10000, () -> text(editor.get(), R.id.starttime).equals("9:00AM")));
		editor.get().onBackPressed();
		// While this block holds the lock the server cannot answer, so the list stays mid-reload
		// throughout.
		synchronized (server) { // the list's reload waits for the server
			int after = server.requests.size();
			back(list, editor);
			requested(after, "/schedule");
			ListView shown = list.get().getListView();
			// The list may show old rows or none while it waits; a row is tapped only if one
			// exists, as a user could.
			if (shown.getChildCount() > 0) // a row the list shows is one the user can tap
				tap(shown, 0, R.id.scheduleenabled);
		}
		assertEquals("6:30AM - 7:30AM\nWeekdays \n9:00AM\nWeekends \n5:45AM\nMon Wed Fri \n", StartApp.texts(rows(list.get(), 3)));
	}

	/**
	 * Sets fields in a new schedule while its playlist request is held up, saves once it is
	 * released, and checks the defaults of fields left alone.
	 */
	@Test
	public void newScheduleTakesTapsBeforeThePlaylistsArrive() throws Exception {
		ActivityController<WakeupSchedule> list = fromMenu(R.id.waketomusic, WakeupSchedule.class);
		rows(list.get(), 3);
		list.get().findViewById(R.id.addnewschedule).performClick();
		ActivityController<WakeupEditor> editor;
		synchronized (server) { // the editor's playlists request waits for the server
			// open runs the looper for 200 ms inside the lock, so the editor is up but its
			// playlists have not arrived.
			editor = open(list, WakeupEditor.class);
			pickTime(editor.get().findViewById(R.id.schedstart), 6, 10);
			editor.get().findViewById(R.id.allowramp).performClick();
			assertEquals("6:10AM", text(editor.get(), R.id.starttime));
		}
		shadowOf(editor.get()).clickMenuItem(R.id.save_sched);
		back(list, editor);
		rows(list.get(), 4);
		// Untouched fields keep the editor's defaults: every day as 127, no end time, volume 40,
		// SourceID -1 and no playlist.
		assertEquals("{\"DaysOfTheWeek\":127,\"Enabled\":true,\"StartTimeHour\":6,\"StartTimeMinute\":10,\"EndTimeEnabled\":false,"
				+ "\"EndTimeHour\":9,\"EndTimeMinute\":0,\"RampVolume\":true,\"Volume\":40,\"SourceID\":-1,\"PlaylistID\":\"\"}",
				schedules().optJSONObject(3).toString());
	}

	/**
	 * Checks that a playlist picked just before the editor fetches its playlists again is still
	 * shown while that fetch is held up.
	 */
	@Test
	public void editorShowsTheChosenPlaylistWhileItsListIsFetchedAgain() throws Exception {
		ActivityController<WakeupSchedule> list = fromMenu(R.id.waketomusic, WakeupSchedule.class);
		rows(list.get(), 3).getChildAt(0).performClick();
		ActivityController<WakeupEditor> editor = open(list, WakeupEditor.class);
		// Row 0's schedule has playlist pl-1, shown as Dinner Jazz.
		assertTrue(StartApp.runUntil(10000, () -> text(editor.get(), R.id.playlistname).equals("Dinner Jazz")));
		editor.get().findViewById(R.id.playlists).performClick();
		ActivityController<WakeupPlaylist> playlists = open(editor, WakeupPlaylist.class);
		choose(playlists.get(), 4, 2);
		synchronized (server) { // the playlists fetched again on the editor's return wait for the server
			int after = server.requests.size();
			back(editor, playlists);
			requested(after, "/playlists");
			editor.get().findViewById(R.id.allowramp).performClick();
			assertEquals("Road Trip", text(editor.get(), R.id.playlistname));
		}
	}

	/**
	 * Enters delete mode from the menu, selects the first and last rows, removes them and checks
	 * one row remains on screen and on the server.
	 */
	@Test
	public void deleteTheCheckedSchedules() throws Exception {
		WakeupSchedule list = fromMenu(R.id.waketomusic, WakeupSchedule.class).get();
		rows(list, 3);
		shadowOf(list).clickMenuItem(R.id.deleteschedules);
		assertEquals(View.VISIBLE, list.findViewById(R.id.edit_buttons).getVisibility());
		// Awaited again after the menu change, before tap looks up each row's R.id.selected view.
		ListView rows = rows(list, 3);
		tap(rows, 0, R.id.selected);
		tap(rows, 2, R.id.selected);
		list.findViewById(R.id.remove).performClick();
		assertEquals("9:00AM\nWeekends \n", StartApp.texts(rows(list, 1)));
		assertEquals(1, schedules().length());
		// The remaining schedule is the former row 1, with 65 for Weekends.
		assertEquals(65, schedules().optJSONObject(0).optInt("DaysOfTheWeek"));
		assertEquals(View.GONE, list.findViewById(R.id.edit_buttons).getVisibility());
	}

	/**
	 * Each delay row sets a sleep time with power on; row 0 then changes nothing, row 1 turns zone
	 * 0 off, and row 7 turns zone 1 off.
	 */
	@Test
	public void sleepTimerChoicesReachTheServer() throws Exception {
		int[] delays = { 300, 600, 900, 1800, 3600 };
		for (int i = 0; i < delays.length; i++) {
			// now is taken before the screen opens, so SleepAt is at least now plus the delay.
			long now = System.currentTimeMillis();
			SleepSchedule sleep = fromMenu(R.id.sleep, SleepSchedule.class).get();
			// Clearing the flag first makes each pass wait for its own request, not the previous
			// pass's.
			server.set("zones/0/SleepEnabled", false);
			choose(sleep, 8, i + 2);
			assertTrue(sleep.isFinishing());
			assertTrue(StartApp.runUntil(10000, () -> zone(0).optBoolean("SleepEnabled")));
			// For i = 0 the window is 300000 to 329999 ms after now, leaving 30 s for opening the
			// screen and the request.
			long at = zone(0).optLong("SleepAt") - now;
			assertTrue(at + " for " + delays[i], at >= delays[i] * 1000L && at < delays[i] * 1000L + 30000);
			assertTrue(zone(0).optBoolean("Power"));
		}
		// After the loop zone 0 is on with sleep set; with no change to wait for, a fixed 1 s run
		// shows row 0 leaves both alone.
		choose(fromMenu(R.id.sleep, SleepSchedule.class).get(), 8, 0);
		StartApp.run(1000);
		assertTrue(zone(0).optBoolean("Power") && zone(0).optBoolean("SleepEnabled"));
		choose(fromMenu(R.id.sleep, SleepSchedule.class).get(), 8, 1);
		assertTrue(StartApp.runUntil(10000, () -> !zone(0).optBoolean("Power") && !zone(0).optBoolean("SleepEnabled")));
		assertTrue(zone(1).optBoolean("Power"));
		// Zone 0 is already off, so only zone 1's power shows the effect of row 7.
		choose(fromMenu(R.id.sleep, SleepSchedule.class).get(), 8, 7);
		assertTrue(StartApp.runUntil(10000, () -> !zone(1).optBoolean("Power")));
	}

	/**
	 * The intent main started for a result, kept so the rename test can hand Setup's result back
	 * to main.
	 */
	Intent setupIntent;

	/** Room setup, started for a result. */
	ActivityController<Setup> roomSetup() throws Exception {
		main = StartApp.connect();
		// The ranges come with system/info, which the poll may load after the room shows.
		int minimum = server.state().getJSONObject("System").getJSONObject("VolumeSettings").getInt("Minimum");
		// Waits until the main screen holds the server's minimum, which the level test relies on.
		assertTrue(StartApp.runUntil(10000, () -> ViewByRoom.volumeMinimum == minimum));
		shadowOf(main).clickMenuItem(R.id.settings);
		// getNextStartedActivityForResult, since the settings item starts Setup for a result.
		setupIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		return StartApp.launch(Setup.class, setupIntent);
	}

	/**
	 * Turns each of the five room functions on in order, checking the row and the zone flag, then
	 * turns Loudness off again.
	 */
	@Test
	public void roomFunctionsToggleOnTheServer() throws Exception {
		Setup setup = roomSetup().get();
		assertEquals("Room Setup", setup.getActionBar().getSubtitle());
		ListView functions = rows(setup, R.id.functionsettings, 5);
		String[] names = { "Loudness", "MasterMode", "PartyMode", "DND", "KeypadLock" };
		for (int i = 0; i < names.length; i++) {
			assertFalse(((CheckedTextView) functions.getChildAt(i)).isChecked());
			tap(functions, i, R.id.roomfunctions);
			assertTrue(((CheckedTextView) functions.getChildAt(i)).isChecked());
			// Copied to a local because the lambda cannot capture the changing loop index.
			String name = names[i];
			assertTrue(name, StartApp.runUntil(10000, () -> zone(0).optBoolean(name)));
		}
		tap(functions, 0, R.id.roomfunctions);
		assertTrue(StartApp.runUntil(10000, () -> !zone(0).optBoolean("Loudness")));
	}

	@Test
	public void roomLevelsSetTheirValuesAndShowThem() throws Exception {
		// Set on the server before connecting, so main loads a minimum of 5.
		server.state().getJSONObject("System").getJSONObject("VolumeSettings").put("Minimum", 5);
		Setup setup = roomSetup().get();
		// These views show the level last touched; before any drag that is the maximum volume, 50.
		assertEquals("Maximum Volume: 50", text(setup, R.id.viewLevelTitle) + " " + text(setup, R.id.viewLevel));
		ListView levels = rows(setup, R.id.levelsettings, 4);
		// Progress 30 plus the minimum 5 gives MaxVolume 35.
		drag(levels.getChildAt(0).findViewById(R.id.level), 30); // 5 + 30
		drag(levels.getChildAt(1).findViewById(R.id.level), 7); // -12 + 7
		assertEquals("Balance: -5", text(setup, R.id.viewLevelTitle) + " " + text(setup, R.id.viewLevel));
		// Bass and treble also start from -12, as balance does: progress 16 gives 4 and 9 gives
		// -3.
		drag(levels.getChildAt(2).findViewById(R.id.level), 16);
		drag(levels.getChildAt(3).findViewById(R.id.level), 9);
		assertTrue(StartApp.runUntil(10000, () -> zone(0).optInt("MaxVolume") == 35 && zone(0).optInt("Balance") == -5
				&& zone(0).optInt("Bass") == 4 && zone(0).optInt("Treble") == -3));
	}

	@Test
	public void renameTheRoomWithEnterAndOnLeaving() throws Exception {
		ActivityController<Setup> controller = roomSetup();
		Setup setup = controller.get();
		EditText name = setup.findViewById(R.id.name);
		assertEquals("Living Room", name.getText().toString());
		name.setText("Guest Room");
		// Enter commits the name at once: the title changes and the server gets it without
		// leaving.
		name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Guest Room", setup.getActionBar().getTitle());
		assertTrue(StartApp.runUntil(10000, () -> zone(0).optString("Name").equals("Guest Room")));

		name.setText("Guest Suite");
		// Leaving commits the name still in the field even though Enter was not pressed.
		setup.onBackPressed();
		assertTrue(StartApp.runUntil(10000, () -> zone(0).optString("Name").equals("Guest Suite")));
		// Setup's result code and intent are passed to main by hand, as the system would on a
		// device.
		shadowOf(main).receiveResult(setupIntent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
		// title joins main's action bar title and subtitle with " / ", so this checks the new room
		// name and the source.
		assertTrue(StartApp.runUntil(15000, () -> StartApp.title(main).equals("Guest Suite / Music Server")));
	}
}
