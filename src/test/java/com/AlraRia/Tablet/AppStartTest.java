/*
 * Robolectric tests of the app's start, run one per test on top of AppHost's shared setup. The
 * first-start test walks the intents by hand: ViewByRoom starts SystemSetup, setup starts
 * FirstTimeMessage for a result, and a typed address makes setup restart ViewByRoom. Other tests
 * seed a server address, or use StartApp.connect for a connected main screen. They change the
 * server's state with server.set and let StartApp.runUntil pump the app until the change shows,
 * covering polling, the panel chosen per source, the preferences screen with its Lock Zone menu
 * effect, and ACRA's presence.
 */
package com.AlraRia.Tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job A: first start, setup, the main screen, polling, preferences, ACRA. */
public class AppStartTest extends AppHost {

	/**
	 * The fragment in the now-playing frame; tests check its class to see which panel the main
	 * screen chose for the current source.
	 */
	static Fragment panel(ViewByRoom activity) {
		return activity.getFragmentManager().findFragmentById(R.id.nowplayingframe);
	}

	@Test
	public void firstStartGoesThroughSetupToTheRoom() throws Exception {
		// With no stored server the main screen starts SystemSetup at once; Robolectric does not
		// start the next activity itself, so the test reads the intent and launches setup by hand.
		ActivityController<ViewByRoom> first = StartApp.launch(ViewByRoom.class, StartApp.main());
		Intent setupIntent = shadowOf(first.get()).getNextStartedActivity();
		assertEquals(SystemSetup.class.getName(), setupIntent.getComponent().getClassName());
		first.pause().stop();
		ActivityController<SystemSetup> setupController = StartApp.launch(SystemSetup.class, setupIntent);
		SystemSetup setup = setupController.get();
		// Setup asks for FirstTimeMessage with a result, so the message's result has to be handed
		// back with receiveResult before setup acts on the OK.
		Intent messageIntent = shadowOf(setup).getNextStartedActivityForResult().intent;
		FirstTimeMessage message = StartApp.launch(FirstTimeMessage.class, messageIntent).get();
		message.findViewById(R.id.ok).performClick();
		assertTrue(message.isFinishing());
		shadowOf(setup).receiveResult(messageIntent, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
		((EditText) setup.findViewById(R.id.enterIP)).setText("127.0.0.1");
		setup.findViewById(R.id.done).performClick();

		Intent restart = shadowOf(setup).getNextStartedActivity();
		assertEquals(ViewByRoom.class.getName(), restart.getComponent().getClassName());
		// The restart must clear the task; the test then destroys the old setup and main screen
		// itself, as the flag would on a device, before launching the new main screen.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		setupController.pause().stop().destroy();
		first.destroy();
		ViewByRoom activity = StartApp.launch(ViewByRoom.class, restart).get();
		// appInitialized is a static flag; runUntil keeps running the app for up to 15000 ms until
		// it turns true.
		assertTrue(StartApp.runUntil(15000, () -> ViewByRoom.appInitialized));
		assertEquals("Living Room / Music Server", StartApp.title(activity));
		assertTrue(panel(activity) instanceof MediaPlayerFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.queueframe).getVisibility());
		// Renaming the room after initialization shows that the poll keeps reading the server, not
		// only the first load.
		server.set("zones/0/Name", "Lounge"); // the poll runs after setup
		assertTrue(StartApp.runUntil(10000, () -> StartApp.title(activity).equals("Lounge / Music Server")));
	}

	@Test
	public void statusDialogOpensSetupAndItsCancelClosesTheScreen() {
		// A stored address lets the main screen skip setup; the status dialog tagged "dialog" is
		// then expected on screen.
		StartApp.storeServer("127.0.0.1");
		ViewByRoom activity = org.robolectric.Robolectric.buildActivity(ViewByRoom.class, StartApp.main()).setup().get();
		// Runs the main looper's pending work so the dialog fragment's commit has happened before
		// the lookup.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
		Button button = dialog.getView().findViewById(R.id.dialogbutton);
		assertEquals("Change Setting", button.getText());
		button.performClick();
		assertEquals(SystemSetup.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A second main screen checks the other exit: cancelling the dialog finishes the activity.
		ViewByRoom again = org.robolectric.Robolectric.buildActivity(ViewByRoom.class, StartApp.main()).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((DialogFragment) again.getFragmentManager().findFragmentByTag("dialog")).getDialog().cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(again.isFinishing());
	}

	@Test
	public void pollingShowsChangesMadeOnTheServer() throws Exception {
		ViewByRoom activity = StartApp.connect();
		server.set("zones/0/Name", "Lounge");
		server.set("zones/0/song/Title", "Freddie Freeloader");
		// Both checks share one wait because the title and the panel's text may change on
		// different polls.
		assertTrue(StartApp.runUntil(10000, () -> StartApp.title(activity).startsWith("Lounge")
				&& StartApp.texts(panel(activity).getView()).contains("Freddie Freeloader")));
	}

	@Test
	public void panelFollowsTheSourceType() throws Exception {
		ViewByRoom activity = StartApp.connect();
		// The test expects SourceID 140 to bring the tuner panel and hide the queue frame, and
		// SourceID 20 the unknown panel.
		server.set("zones/0/SourceID", 140);
		assertTrue(StartApp.runUntil(10000, () -> panel(activity) instanceof TunerFragment));
		assertEquals(View.GONE, activity.findViewById(R.id.queueframe).getVisibility());
		server.set("zones/0/SourceID", 20);
		assertTrue(StartApp.runUntil(10000, () -> panel(activity) instanceof UnknownFragment));
	}

	@Test
	public void preferencesOpenFromTheMenuAndLockZoneHidesRooms() {
		ViewByRoom activity = StartApp.connect();
		shadowOf(activity).clickMenuItem(R.id.syspreferences);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		MyPreferences preferences = StartApp.launch(MyPreferences.class, intent).get();
		PreferenceScreen screen = preferences.getPreferenceScreen();
		// Six preferences come from R.xml.preferences.
		assertEquals(6, screen.getPreferenceCount());
		CheckBoxPreference lock = (CheckBoxPreference) screen.findPreference("Lock Zone");
		assertFalse(lock.isChecked());
		// setChecked writes the value to the default preferences at once, which is where a new
		// main screen reads it.
		lock.setChecked(true);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(preferences).getBoolean("Lock Zone", false));

		// A fresh main screen, because Lock Zone is read when it is created.
		ViewByRoom locked = StartApp.connect();
		// A PopupMenu supplies a real Menu to inflate into; calling onPrepareOptionsMenu applies
		// the locked visibility.
		Menu menu = new PopupMenu(locked, null).getMenu();
		locked.onCreateOptionsMenu(menu);
		locked.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.roomchoice).isVisible());
		assertFalse(menu.findItem(R.id.allon).isVisible());
		assertTrue(menu.findItem(R.id.sourcechoice).isVisible());
	}

	@Test
	public void applicationStartsAcra() {
		// The application object must be MyFirstACRA, and ACRA's error reporter must exist once
		// the app has started.
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyFirstACRA);
		assertNotNull(ACRA.getErrorReporter());
	}
}
