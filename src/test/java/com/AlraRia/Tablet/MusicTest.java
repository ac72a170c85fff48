/*
 * Robolectric tests of browsing, searching, playing and the queue, each checked against what the
 * user would see and what the StandInServer holds. Lists are read by asking each adapter for fresh
 * row views and joining their texts; tap finds a row by its first line and clicks that view.
 * Server state is read and changed inside synchronized (server), and tests that hold that lock
 * longer keep the app's requests waiting, which lets them check a screen before its data arrives.
 * Activities started by the app are launched from their intents after a round trip through a
 * Parcel, and searches are built from the app data the app passed to a mocked SearchManager.
 */
package com.AlraRia.Tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

/** Job C: browse, cover grid, play and queue music, search, context items, playlists, the queue screen. */
public class MusicTest extends AppHost {

	// ---- reading lists as the user sees them ----

	/** The texts of the row at the position, as the list's adapter draws it. */
	static String row(ListAdapter adapter, int position) {
		// The row's texts joined by StartApp.texts, one line each ending in a newline, e.g. "Take
		// 1\nMiles Davis\nComplete Sessions\n".
		return StartApp.texts(view(adapter, position));
	}

	static View view(ListAdapter adapter, int position) {
		// A null convertView makes the adapter build a new row under a throwaway ListView, so this
		// is not the view on screen; clicks on it work only through listeners that getView sets.
		return adapter.getView(position, null, new ListView(RuntimeEnvironment.getApplication()));
	}

	static String rows(ListAdapter adapter) {
		StringBuilder s = new StringBuilder();
		// A missing adapter gives "", so waitFor keeps waiting while a pane is absent. Each row
		// drops a "\n>" line, turns newlines into spaces and ends with '|': "Kind of Blue\nMiles
		// Davis\n" becomes "Kind of Blue Miles Davis|".
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			s.append(row(adapter, i).replace("\n>", "").replace('\n', ' ').trim()).append('|');
		return s.toString();
	}

	/** Taps the first row showing the text. */
	static void tap(ListAdapter adapter, String text) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (row(adapter, i).startsWith(text + "\n")) {
				view(adapter, i).performClick();
				// Runs the app for 300 ms so the click's work gets going before the test goes on.
				StartApp.run(300);
				return;
			}
		// The failure lists the rows that were there.
		throw new AssertionError(text + " not in " + rows(adapter));
	}

	static ListAdapter pane(SelectMusic browser, int frame) {
		Fragment pane = browser.getFragmentManager().findFragmentById(frame);
		// Null when the frame holds no fragment, which rows turns into "".
		return pane == null ? null : ((ListFragment) pane).getListAdapter();
	}

	static void waitFor(Supplier<String> texts, String expected) {
		// runUntil's result is ignored; the assertion afterwards reports the last texts when the
		// wait ran out.
		StartApp.runUntil(15000, () -> texts.get().contains(expected));
		assertTrue(texts.get(), texts.get().contains(expected));
	}

	static JSONArray queue(StandInServer server) throws Exception {
		// Copied through its string under the server's lock, so the app's later changes cannot
		// alter the array the test goes on to read.
		synchronized (server) {
			return new JSONArray(server.state().getJSONArray("Sources").getJSONObject(0).getJSONObject("NowPlaying").getJSONArray("Queue").toString());
		}
	}

	static String titles(JSONArray songs) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < songs.length(); i++)
			s.append(songs.getJSONObject(i).getString("Title")).append('|');
		return s.toString();
	}

	/** The activity the app started, as a device delivers it (the intent parcelled). */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// The intent is written to a Parcel and read back from its start, so the activity gets
		// only what survives parcelling, as on a device; the Parcel is then recycled.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return StartApp.launch(cls, delivered).get();
	}

	/** The options menu the window holds, as the action bar shows it. */
	static Menu optionsMenu(Activity activity) {
		// 200 ms lets a pending menu rebuild finish; the window's panel state for feature 0 is
		// then read by reflection, with false so no panel is created.
		StartApp.run(200);
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/** The main menu's browse item, with the services pane and the first service shown. */
	SelectMusic browse(ViewByRoom main) {
		shadowOf(main).clickMenuItem(R.id.searchservice);
		SelectMusic browser = next(main, SelectMusic.class);
		// The browser counts as open once its right pane lists "Songs".
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Songs");
		return browser;
	}

	/** Host's part of the search dialog: what the app passed to startSearch, delivered as ACTION_SEARCH. */
	static Intent search(Activity from, Runnable start, String query) {
		SearchManager manager = mock(SearchManager.class);
		// The mock goes into Activity's own mSearchManager field, so the app's startSearch call is
		// recorded; the app data captured from it is put into the ACTION_SEARCH intent built for
		// SearchCTMusic.
		ReflectionHelpers.setField(Activity.class, from, "mSearchManager", manager);
		start.run();
		ArgumentCaptor<Bundle> appData = ArgumentCaptor.forClass(Bundle.class);
		verify(manager).startSearch(any(), anyBoolean(), any(), appData.capture(), anyBoolean());
		return new Intent(Intent.ACTION_SEARCH).setClass(from, SearchCTMusic.class)
				.putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, appData.getValue());
	}

	// ---- the jobs ----

	@Test
	public void browsesInTwoPanesWalksLevelsAndPages() {
		SelectMusic browser = browse(StartApp.connect());
		assertEquals("Music Library|AlraRia Playlists|", rows(pane(browser, R.id.selectionLframe)));
		// The left pane lists the services and the right pane the first service's top level.
		assertEquals("Search Music Library|Artists|Albums|Songs|", rows(pane(browser, R.id.selectionRframe)));

		tap(pane(browser, R.id.selectionRframe), "Artists");
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Miles Davis");
		// Artists are sorted, with a one-letter header row before each initial.
		assertTrue(rows(pane(browser, R.id.selectionRframe)).startsWith("C|Claude Debussy|E|Erik Satie|F|Fleetwood Mac|"));
		tap(pane(browser, R.id.selectionRframe), "Miles Davis");
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Complete Sessions|Kind of Blue|");
		// Back, as the platform's Activity.onBackPressed does it (Robolectric's only finishes)
		assertTrue(browser.getFragmentManager().popBackStackImmediate());
		assertTrue(browser.getFragmentManager().popBackStackImmediate());
		StartApp.run(300);
		assertEquals("Search Music Library|Artists|Albums|Songs|", rows(pane(browser, R.id.selectionRframe)));

		// 70 songs: a page of 50, then one of up to 100
		tap(pane(browser, R.id.selectionRframe), "Songs");
		// 70 songs, loaded as a page of 50 and then a page of up to 100; the wait ends when all 70
		// rows are in the adapter.
		StartApp.runUntil(15000, () -> pane(browser, R.id.selectionRframe).getCount() == 70);
		ListAdapter songs = pane(browser, R.id.selectionRframe);
		assertEquals(70, songs.getCount());
		assertEquals("Take 1\nMiles Davis\nComplete Sessions\n", row(songs, 0));
		// The last row, position 69, proves the second page was appended after the first.
		assertEquals("Clair de Lune\nClaude Debussy\nSuite bergamasque\n", row(songs, 69));

		tap(pane(browser, R.id.selectionLframe), "AlraRia Playlists");
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Dinner Jazz|Road Trip|Quiet Evening|");
	}

	/** A level as the server sends it, in place of the stand-in's own. */
	void level(String id, int flags, JSONArray items) throws Exception {
		synchronized (server) {
			JSONObject library = server.state().getJSONObject("Library");
			// Creates Levels when the library has none, then stores the level under its ID with
			// its ID as title, so the server sends it instead of its own.
			library.put("Levels", library.optJSONObject("Levels") == null ? new JSONObject() : library.getJSONObject("Levels"));
			library.getJSONObject("Levels").put(id, new JSONObject().put("ID", id).put("Title", id).put("Flags", flags).put("MediaItems", items));
		}
	}

	@Test
	public void threeLineContainersListAndOpen() throws Exception {
		JSONArray lines = new JSONArray().put("Albums").put("Every album").put("By title");
		// Two three-line containers; the second copies the first's lines with its first line
		// changed to "Artists".
		level("lib", 0x2000, new JSONArray().put(new JSONObject().put("ID", "albums").put("Flags", 8).put("DisplayInfo", lines))
				.put(new JSONObject().put("ID", "artists").put("Flags", 0x1008).put("DisplayInfo", new JSONArray(lines.toString()).put(0, "Artists"))));
		ViewByRoom main = StartApp.connect();
		shadowOf(main).clickMenuItem(R.id.searchservice);
		SelectMusic browser = next(main, SelectMusic.class);
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Albums|Artists|");
		tap(pane(browser, R.id.selectionRframe), "Artists");
		// Tapping the Artists container opens the server's artists level.
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Miles Davis");
	}

	@Test
	public void servicesWithoutItemsShowNoItems() throws Exception {
		// An empty root: the left pane says "No Items Found" and no right pane is created.
		level("root", 0, new JSONArray());
		ViewByRoom main = StartApp.connect();
		shadowOf(main).clickMenuItem(R.id.searchservice);
		SelectMusic browser = next(main, SelectMusic.class);
		waitFor(() -> rows(pane(browser, R.id.selectionLframe)), "No Items Found|");
		assertNull(pane(browser, R.id.selectionRframe));
	}

	@Test
	public void albumsLevelShowsCachedCoversInAGrid() {
		ViewByRoom main = StartApp.connect();
		SelectMusic browser = browse(main);
		tap(pane(browser, R.id.selectionRframe), "Albums");
		File files = browser.getFilesDir();
		// Each cover is cached in the files directory under the absolute hashCode of its art ID;
		// the wait lasts up to 20000 ms for all six, and the loop after it names any that are
		// missing.
		String[] art = { "art-500", "art-311", "art-201", "art-117", "art-088", "art-310" };
		StartApp.runUntil(20000, () -> java.util.Arrays.stream(art).allMatch(a -> new File(files, String.valueOf(Math.abs(a.hashCode()))).exists()));
		for (String a : art)
			assertTrue(a, new File(files, String.valueOf(Math.abs(a.hashCode()))).exists());
		// The album grid takes the whole width, so the left pane is hidden.
		assertEquals(View.GONE, browser.findViewById(R.id.selectionLframe).getVisibility());

		ListAdapter grid = pane(browser, R.id.selectionRframe);
		// Header letters alternate with albums, so the albums sit at odd positions and the loop
		// steps 1, 3, 5, 7, 9, 11.
		assertEquals("C|Complete Sessions|G|Gymnopedies|H|Harvest Moon|K|Kind of Blue|R|Rumours|S|Suite bergamasque|", rows(grid));
		Bitmap placeholder = ((BitmapDrawable) browser.getResources().getDrawable(R.drawable.mce_logo_small)).getBitmap();
		for (int i = 1; i < grid.getCount(); i += 2) {
			ImageView cover = view(grid, i).findViewById(R.id.cover_art0);
			// A drawable other than the placeholder shows the cached cover was loaded.
			assertFalse(((BitmapDrawable) cover.getDrawable()).getBitmap().sameAs(placeholder));
		}
		// a cover opens its album
		view(grid, 7).findViewById(R.id.cover_art0).performClick();
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "So What");

		// the search results' Albums level shows the same cached covers
		SearchCTMusic results = StartApp.launch(SearchCTMusic.class, search(main, () -> shadowOf(main).clickMenuItem(R.id.search), "Albums")).get();
		waitFor(() -> rows(results.getListAdapter()), "Library|Albums|");
		tap(results.getListAdapter(), "Albums");
		SearchCTMusic albums = next(results, SearchCTMusic.class);
		waitFor(() -> rows(albums.getListAdapter()), "K|Kind of Blue|");
		ImageView cover = view(albums.getListAdapter(), 7).findViewById(R.id.cover_art0);
		assertFalse(((BitmapDrawable) cover.getDrawable()).getBitmap().sameAs(placeholder));
	}

	@Test
	public void searchAlbumGridHeaderTapOpensNothing() {
		ViewByRoom main = StartApp.connect();
		SearchCTMusic results = StartApp.launch(SearchCTMusic.class, search(main, () -> shadowOf(main).clickMenuItem(R.id.search), "Albums")).get();
		waitFor(() -> rows(results.getListAdapter()), "Library|Albums|");
		tap(results.getListAdapter(), "Albums");
		SearchCTMusic albums = next(results, SearchCTMusic.class);
		waitFor(() -> rows(albums.getListAdapter()), "K|Kind of Blue|");
		// A header letter in the search grid starts no activity.
		tap(albums.getListAdapter(), "K");
		assertNull(shadowOf(albums).getNextStartedActivity());
	}

	@Test
	public void tappedSongPlaysNow() throws Exception {
		ViewByRoom main = StartApp.connect();
		SelectMusic browser = browse(main);
		tap(pane(browser, R.id.selectionRframe), "Songs");
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Dreams");
		tap(pane(browser, R.id.selectionRframe), "Dreams");
		// Tapping a song replaces the queue with that song alone, and the main screen then shows
		// its artist.
		StartApp.runUntil(10000, () -> { try { return titles(queue(server)).equals("Dreams|"); } catch (Exception e) { return false; } });
		assertEquals("Dreams|", titles(queue(server)));
		waitFor(() -> StartApp.texts(main.getWindow().getDecorView()), "Fleetwood Mac");
	}

	@Test
	public void playButtonsSendTheLevelOrTheCheckedSongs() throws Exception {
		SelectMusic browser = browse(StartApp.connect());
		tap(pane(browser, R.id.selectionLframe), "AlraRia Playlists");
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Dinner Jazz");
		tap(pane(browser, R.id.selectionRframe), "Dinner Jazz");
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Blue in Green");
		View buttons = browser.getFragmentManager().findFragmentById(R.id.selectionRframe).getView();
		assertEquals(View.VISIBLE, buttons.findViewById(R.id.playnowbuttons).getVisibility());

		// the whole level
		buttons.findViewById(R.id.addtoqueuelayout).performClick();
		StartApp.runUntil(10000, () -> { try { return queue(server).length() == 6; } catch (Exception e) { return false; } });
		assertEquals("Harvest Moon|So What|Blue in Green|Dreams|So What|Blue in Green|", titles(queue(server)));

		// one box cleared: the checked songs one by one, the first with the button's mode
		ListAdapter songs = pane(browser, R.id.selectionRframe);
		((CheckBox) view(songs, 0).findViewById(R.id.selected)).performClick();
		buttons.findViewById(R.id.addandplaylayout).performClick();
		StartApp.runUntil(10000, () -> { try { return queue(server).length() == 7; } catch (Exception e) { return false; } });
		assertEquals("Harvest Moon|So What|Blue in Green|Dreams|So What|Blue in Green|Blue in Green|", titles(queue(server)));
		assertEquals(6, server.state().getJSONArray("Sources").getJSONObject(0).getJSONObject("NowPlaying").getInt("QueueSongIndex"));

		// deselect all, then select all plays the whole level now
		assertTrue(shadowOf(browser).clickMenuItem(R.id.deselect_all));
		assertFalse(((CheckBox) view(songs, 1).findViewById(R.id.selected)).isChecked());
		assertTrue(shadowOf(browser).clickMenuItem(R.id.select_all));
		assertTrue(((CheckBox) view(songs, 0).findViewById(R.id.selected)).isChecked());
		// With all rows checked again, play now replaces the queue with the whole level, leaving
		// two songs.
		buttons.findViewById(R.id.playnowlayout).performClick();
		StartApp.runUntil(10000, () -> { try { return queue(server).length() == 2; } catch (Exception e) { return false; } });
		assertEquals("So What|Blue in Green|", titles(queue(server)));
	}

	@Test
	public void searchRowShowsTheMatchesOfItsLevel() {
		SelectMusic browser = browse(StartApp.connect());
		// The first row of the top level holds a search field; the Done action submits it.
		EditText field = view(pane(browser, R.id.selectionRframe), 0).findViewById(R.id.itemSearch);
		field.setText("blue");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Albums|Kind of Blue Miles Davis|Songs|Blue in Green Miles Davis Kind of Blue|");
	}

	@Test
	public void searchesFromTheMainScreenAndFromTheBrowserShowInSearchCTMusic() throws Exception {
		ViewByRoom main = StartApp.connect();
		Intent byZone = search(main, () -> shadowOf(main).clickMenuItem(R.id.search), "blue");
		// A search from the main screen is flagged to search by zone in its app data.
		assertTrue(byZone.getBundleExtra(SearchManager.APP_DATA).getBoolean("Search By Zone"));
		SearchCTMusic results = StartApp.launch(SearchCTMusic.class, byZone).get();
		waitFor(() -> rows(results.getListAdapter()), "Albums|Kind of Blue Miles Davis|Songs|Blue in Green Miles Davis Kind of Blue|");
		// A song in the results plays alone in the queue; an album opens another results screen
		// with its songs.
		tap(results.getListAdapter(), "All Blues");
		StartApp.runUntil(10000, () -> { try { return titles(queue(server)).equals("All Blues|"); } catch (Exception e) { return false; } });
		assertEquals("All Blues|", titles(queue(server)));
		tap(results.getListAdapter(), "Kind of Blue");
		SearchCTMusic album = next(results, SearchCTMusic.class);
		waitFor(() -> rows(album.getListAdapter()), "So What");

		// from the browser: within the level shown
		SelectMusic browser = browse(main);
		tap(pane(browser, R.id.selectionRframe), "Artists");
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Neil Young");
		Intent inLevel = search(browser, () -> shadowOf(browser).clickMenuItem(R.id.search), "Fleet");
		// A search from the browser carries the shown level's ID, so the results stay within
		// Artists and leave out Neil Young.
		assertEquals("artists", inLevel.getBundleExtra(SearchManager.APP_DATA).getString("Nav Level ID"));
		SearchCTMusic found = StartApp.launch(SearchCTMusic.class, inLevel).get();
		waitFor(() -> rows(found.getListAdapter()), "Artists|Fleetwood Mac|");
		assertFalse(rows(found.getListAdapter()).contains("Neil Young"));
	}

	@Test
	public void contextItemsOfThePlayingSongOpenTheirLevels() {
		ViewByRoom main = StartApp.connect();
		Menu menu = optionsMenu(main);
		// The first two options items name the playing song's artist and album.
		assertEquals("More by Miles Davis", menu.findItem(0).getTitle());
		assertEquals("Album Kind of Blue", menu.findItem(1).getTitle());
		main.onOptionsItemSelected(menu.findItem(1));
		SearchCTMusic album;
		// Holding the lock keeps the album level from loading, so the first menu is checked before
		// the data arrives: search is already there.
		synchronized (server) { // the screen shows its first menu before the level arrives
			album = next(main, SearchCTMusic.class);
			assertNotNull(optionsMenu(album).findItem(R.id.search));
		}
		waitFor(() -> rows(album.getListAdapter()), "So What Miles Davis|Freddie Freeloader Miles Davis|");
		// two lines, not three; the level's menu is built once it has loaded
		assertNotNull(optionsMenu(album).findItem(R.id.select_all));
		// These rows have no third line view.
		assertNull(view(album.getListAdapter(), 0).findViewById(R.id.itemline3));
		assertEquals(View.VISIBLE, album.findViewById(R.id.playnowbuttons).getVisibility());
	}

	@Test
	public void refreshAsksTheServerToRescanTheLevel() throws Exception {
		SelectMusic browser = browse(StartApp.connect());
		assertTrue(shadowOf(browser).clickMenuItem(R.id.refresh_library));
		// The server counts refreshes and records the level asked for; the browser's top level is
		// "lib".
		StartApp.runUntil(10000, () -> server.state().optJSONObject("Library").optInt("Refreshes") == 1);
		assertEquals("lib", server.state().getJSONObject("Library").getString("LastRefreshed"));
	}

	@Test
	public void editPlaylistsDeletesTheCheckedOnes() throws Exception {
		SelectMusic browser = browse(StartApp.connect());
		tap(pane(browser, R.id.selectionLframe), "AlraRia Playlists");
		waitFor(() -> rows(pane(browser, R.id.selectionRframe)), "Quiet Evening");
		assertTrue(shadowOf(browser).clickMenuItem(R.id.edit_playlists));
		EditPlaylist editor = next(browser, EditPlaylist.class);
		assertEquals("Dinner Jazz|Road Trip|Quiet Evening|", rows(editor.getListAdapter()));
		((CheckBox) view(editor.getListAdapter(), 1).findViewById(R.id.selected)).performClick();
		((CheckBox) view(editor.getListAdapter(), 2).findViewById(R.id.selected)).performClick();
		// the parallel executor may run the later of two tasks first: here it always does
		Deque<Runnable> tasks = new ArrayDeque<>();
		// A stack as executor: push puts the later of the two delete tasks at the head, and
		// forEach runs from the head, so the later task runs first.
		AsyncTask.setDefaultExecutor(tasks::push);
		editor.findViewById(R.id.remove).performClick();
		// The normal executor comes back before the held tasks run, so work they start uses the
		// thread pool.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		tasks.forEach(Runnable::run);
		waitFor(() -> { try { return names(server); } catch (Exception e) { return e.toString(); } }, "[\"Dinner Jazz\"]");
		// After the deletes the editor starts SelectMusic again.
		StartApp.runUntil(10000, () -> shadowOf(editor).peekNextStartedActivity() != null);

		SelectMusic again = next(editor, SelectMusic.class);
		waitFor(() -> rows(pane(again, R.id.selectionRframe)), "Songs");
		tap(pane(again, R.id.selectionLframe), "AlraRia Playlists");
		// The playlists level opens with its search row, then the one playlist left.
		waitFor(() -> rows(pane(again, R.id.selectionRframe)), "Search Playlists|Dinner Jazz|");
	}

	static String names(StandInServer server) throws Exception {
		JSONArray names = new JSONArray();
		// The names are copied while holding the lock, so the array is not read while the app's
		// requests change it.
		synchronized (server) {
			JSONArray playlists = server.state().getJSONArray("Playlists");
			for (int i = 0; i < playlists.length(); i++)
				names.put(playlists.getJSONObject(i).getString("Name"));
		}
		return names.toString();
	}

	@Test
	public void mainMenuSavesTheQueueAsANamedPlaylistOnly() throws Exception {
		ViewByRoom main = StartApp.connect();
		// An empty name must save nothing, so no /queue/save request is seen; "Evening Mix" must
		// send one. The request list keeps earlier requests, so after the second pass the check
		// stays true.
		for (String name : new String[] { "", "Evening Mix" }) {
			shadowOf(main).clickMenuItem(R.id.saveplaylist);
			Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
			PlaylistDialog dialog = next(main, PlaylistDialog.class);
			EditText field = dialog.findViewById(R.id.playlist_edit);
			field.setText(name);
			// Enter in the field submits the name and finishes the dialog.
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			assertTrue(dialog.isFinishing());
			shadowOf(main).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
			// 1500 ms gives the save request time to reach the server.
			StartApp.run(1500);
			assertEquals(!name.isEmpty(), server.requests.stream().anyMatch(p -> p.contains("/queue/save")));
		}
		assertEquals("[\"Dinner Jazz\",\"Road Trip\",\"Quiet Evening\",\"Evening Mix\"]", names(server));
		JSONObject saved = server.state().getJSONArray("Playlists").getJSONObject(3);
		// The saved playlist is added fourth and holds the IDs of the four queued songs.
		assertEquals("[\"song-1001\",\"song-1002\",\"song-1003\",\"song-1004\"]", saved.getJSONArray("Songs").toString());
	}

	static ListAdapter queueFrame(ViewByRoom main) {
		Fragment frame = main.getFragmentManager().findFragmentById(R.id.queueframe);
		return frame == null ? null : ((ListFragment) frame).getListAdapter();
	}

	/** The row of the queue frame's list as it is drawn. */
	static View queueRow(ViewByRoom main, int position) {
		// The child the list has drawn, unlike view's fresh row, so a redraw of the shown list can
		// be checked.
		return ((ListFragment) main.getFragmentManager().findFragmentById(R.id.queueframe)).getListView().getChildAt(position);
	}

	@Test
	public void queueFrameMarksFindsPlaysRemovesAndClears() throws Exception {
		ViewByRoom main = StartApp.connect();
		waitFor(() -> rows(queueFrame(main)), "Harvest Moon Neil Young|So What Miles Davis|Blue in Green Miles Davis|Dreams Fleetwood Mac|");
		// The playing mark is on row 1, the server's QueueSongIndex at the start.
		assertEquals(View.VISIBLE, view(queueFrame(main), 1).findViewById(R.id.qplaying).getVisibility());
		assertEquals(View.GONE, view(queueFrame(main), 0).findViewById(R.id.qplaying).getVisibility());

		// Tapping row 3 makes it the playing song on the server and moves the mark there.
		view(queueFrame(main), 3).performClick();
		StartApp.runUntil(10000, () -> nowPlaying().optInt("QueueSongIndex") == 3);
		assertEquals(3, nowPlaying().getInt("QueueSongIndex"));
		assertEquals(View.VISIBLE, view(queueFrame(main), 3).findViewById(R.id.qplaying).getVisibility());

		View frame = main.getFragmentManager().findFragmentById(R.id.queueframe).getView();
		assertTrue(shadowOf(main).clickMenuItem(R.id.edit_queue));
		((CheckBox) view(queueFrame(main), 0).findViewById(R.id.selected)).performClick();
		frame.findViewById(R.id.remove).performClick();
		// the poll loads the server's new count before the removal's end runs on the main thread
		for (long end = System.currentTimeMillis() + 10000; ViewByRoom.queueCount != 3 && System.currentTimeMillis() < end; )
			Thread.sleep(50);
		// With the lock held the app's next loads wait, so running the main looper applies only
		// the removal's end, which must leave the count at 3.
		synchronized (server) { // the app's next loads wait: the count is the one the removal's end leaves
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(3, ViewByRoom.queueCount);
		}
		assertEquals("So What|Blue in Green|Dreams|", titles(queue(server)));
		// Removing a song ahead of the playing one moves the playing index from 3 to 2.
		assertEquals(2, nowPlaying().getInt("QueueSongIndex"));
		waitFor(() -> rows(queueFrame(main)), "So What Miles Davis|Blue in Green Miles Davis|Dreams Fleetwood Mac|");

		// out of edit mode: a jump marks the row in the list shown
		StartApp.run(1000); // the reload after the removal ends
		queueRow(main, 1).performClick();
		// 100 ms lets the redraw the tap causes happen before the rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the tap itself redraws the list
		assertEquals(View.VISIBLE, queueRow(main, 1).findViewById(R.id.qplaying).getVisibility());
		assertEquals(View.GONE, queueRow(main, 2).findViewById(R.id.qplaying).getVisibility());

		// Clearing empties the queue on the server, and the frame then shows "No Items Found".
		main.getFragmentManager().findFragmentById(R.id.queueframe).getView().findViewById(R.id.clearqueue).performClick();
		StartApp.runUntil(10000, () -> { try { return queue(server).length() == 0; } catch (Exception e) { return false; } });
		assertEquals(0, queue(server).length());
		waitFor(() -> rows(queueFrame(main)), "No Items Found");
	}

	JSONObject nowPlaying() {
		synchronized (server) {
			// The opt getters give null instead of throwing when a part is missing, so runUntil
			// conditions can keep polling.
			return server.state().optJSONArray("Sources").optJSONObject(0).optJSONObject("NowPlaying");
		}
	}

	@Test
	public void longQueuePagesAroundThePlayingSongAndFindsIt() throws Exception {
		synchronized (server) {
			JSONObject np = nowPlaying();
			JSONArray songs = new JSONArray();
			for (int i = 0; i < 260; i++)
				songs.put(new JSONObject(np.getJSONArray("Queue").getJSONObject(i % 4).toString()).put("ID", "song-q" + i).put("Title", "Song " + i));
			np.put("Queue", songs).put("QueueSongIndex", 250);
		}
		ViewByRoom main = StartApp.connect();
		// The queue loads in pages around the playing song; the wait ends when row 0 holds Song 0,
		// and all 260 rows must then be in the adapter.
		StartApp.runUntil(20000, () -> queueFrame(main) != null && row(queueFrame(main), 0).startsWith("Song 0\n"));
		ListAdapter rows = queueFrame(main);
		assertEquals(260, rows.getCount());
		assertTrue(row(rows, 0).startsWith("Song 0\n"));
		assertTrue(row(rows, 259).startsWith("Song 259\n"));
		assertEquals(View.VISIBLE, view(rows, 250).findViewById(R.id.qplaying).getVisibility());

		ListView list = ((ListFragment) main.getFragmentManager().findFragmentById(R.id.queueframe)).getListView();
		list.setSelection(0);
		StartApp.run(300);
		main.getFragmentManager().findFragmentById(R.id.queueframe).getView().findViewById(R.id.findplaying).performClick();
		StartApp.run(300);
		// Finding the playing song lands on position 247, three rows before index 250; with no
		// selected item the first visible position is compared.
		assertEquals(247, list.getSelectedItemPosition() < 0 ? list.getFirstVisiblePosition() : list.getSelectedItemPosition());
	}

	@Test
	public void portraitQueueHasItsOwnScreen() {
		// Portrait has no queue frame; the panel's Queue button opens ViewQueue, whose list
		// fragment sits in android.R.id.content.
		RuntimeEnvironment.setQualifiers("xlarge-port");
		ViewByRoom main = StartApp.connect();
		assertNull(main.findViewById(R.id.queueframe));
		Fragment panel = main.getFragmentManager().findFragmentById(R.id.nowplayingframe);
		panel.getView().findViewById(R.id.queue).performClick();
		ViewQueue screen = next(main, ViewQueue.class);
		ListFragment queue = (ListFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
		waitFor(() -> rows(queue.getListAdapter()), "Harvest Moon Neil Young|So What Miles Davis|");
		assertEquals(View.VISIBLE, view(queue.getListAdapter(), 1).findViewById(R.id.qplaying).getVisibility());
	}

	/** The queue screen the portrait panel's Queue button starts. */
	static ActivityController<ViewQueue> queueScreen(ViewByRoom main) {
		main.getFragmentManager().findFragmentById(R.id.nowplayingframe).getView().findViewById(R.id.queue).performClick();
		return StartApp.launch(ViewQueue.class, shadowOf(main).getNextStartedActivity());
	}

	static ListAdapter queueList(ViewQueue screen) {
		return ((ListFragment) screen.getFragmentManager().findFragmentById(android.R.id.content)).getListAdapter();
	}

	@Test
	public void portraitQueueOffersEditOnceItsRowsShow() {
		RuntimeEnvironment.setQualifiers("xlarge-port");
		ViewByRoom main = StartApp.connect();
		ActivityController<ViewQueue> screen;
		// Holding the lock keeps the queue's first rows from loading, so the edit item must still
		// be hidden; once rows show it becomes visible.
		synchronized (server) { // the queue's first rows wait for the server
			screen = queueScreen(main);
			assertFalse(optionsMenu(screen.get()).findItem(R.id.edit_queue).isVisible());
		}
		waitFor(() -> rows(queueList(screen.get())), "Harvest Moon Neil Young|");
		assertTrue(optionsMenu(screen.get()).findItem(R.id.edit_queue).isVisible());
	}

	@Test
	public void portraitQueueLoadsOnUnderTheVolumePopup() {
		RuntimeEnvironment.setQualifiers("xlarge-port");
		ViewByRoom main = StartApp.connect();
		ActivityController<ViewQueue> screen;
		synchronized (server) { // the queue's rows wait for the server while a volume key opens the popup over it
			screen = queueScreen(main);
			// A volume key opens VolHandler over the queue screen, which is paused while the rows
			// are still held back.
			screen.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			assertEquals(VolHandler.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
			screen.pause();
		}
		StartApp.run(1000);
		// After the lock is released and the popup has closed, resuming must still show the loaded
		// rows.
		screen.resume(); // the popup has closed
		waitFor(() -> rows(queueList(screen.get())), "Harvest Moon Neil Young|So What Miles Davis|");
	}

	@Test
	public void portraitQueueShowsWhenTheServerHasMoreRowsThanTheCountHeld() throws Exception {
		RuntimeEnvironment.setQualifiers("xlarge-port");
		ViewByRoom main = StartApp.connect();
		// Two songs join the server's queue while the app still holds the earlier count; the new
		// screen must still show the rows.
		synchronized (server) { // two songs join the queue; the count the app holds is the earlier one
			JSONArray songs = nowPlaying().getJSONArray("Queue");
			for (int i = 0; i < 2; i++)
				songs.put(new JSONObject(songs.getJSONObject(i).toString()).put("ID", "song-n" + i).put("Title", "New " + i));
		}
		ViewQueue screen = queueScreen(main).get();
		waitFor(() -> rows(queueList(screen)), "Harvest Moon Neil Young|So What Miles Davis|Blue in Green Miles Davis|Dreams Fleetwood Mac|");
	}
}
