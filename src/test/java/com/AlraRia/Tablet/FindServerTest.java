/*
 * Robolectric tests of how setup finds a server: a subnet scan when zeroconf is unavailable, a
 * zeroconf list driven by a scripted JmDNS mock, the demo server pool, and turning Wi-Fi on before
 * connecting. The helpers firstStart, ok and mainScreenOpens share the activity fields and must
 * run in that order, since each reads what the one before it stored. Tests stop the StandInServer
 * to make a server absent; tearDown starts it again and lets stopped services wind down, so the
 * next test starts with the server up.
 */
package com.AlraRia.Tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** Job E: finding the server (subnet scan, zeroconf, demo server) and the Wi-Fi bring-up. */
public class FindServerTest extends AppHost {

	/**
	 * The service type the app's listener registers for; the mocks match it with eq, so under any
	 * other type the scripted answers are never triggered.
	 */
	static final String EVENT_TYPE = "_alraria_ws._tcp.local.";

	JmDNS jmdns;
	ActivityController<ViewByRoom> first;
	ActivityController<SystemSetup> setupController;
	SystemSetup setup;
	FirstTimeMessage message;
	Intent messageIntent;

	@Before
	public void setUp() throws Exception {
		// JUnit runs AppHost's @Before first, so this mock replaces the one set there and the test
		// can script it.
		SystemSetup.jmdns = jmdns = mock(JmDNS.class);
	}

	@After
	public void tearDown() throws InterruptedException {
		// This @After runs before AppHost's, so services are stopped here before the server is
		// restarted and the main looper drained.
		StartApp.stopServices();
		// Brings the server back for tests that stopped it, before the next test's startHost.
		StandInServer.start();
		// Lets the passes the stopped services were in finish here, not in the next test.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** First start: the main screen opens setup, which covers it and opens the first-time message. */
	void firstStart() {
		// The first main screen is paused and stopped because setup covers it; it is destroyed
		// only once setup restarts the app.
		first = StartApp.launch(ViewByRoom.class, StartApp.main());
		Intent setupIntent = shadowOf(first.get()).getNextStartedActivity();
		first.pause().stop();
		setupController = StartApp.launch(SystemSetup.class, setupIntent);
		setup = setupController.get();
		messageIntent = shadowOf(setup).getNextStartedActivity();
		message = StartApp.launch(FirstTimeMessage.class, messageIntent).get();
	}

	/** The first-time message closed with OK: setup starts looking for the server. */
	void ok() {
		message.findViewById(R.id.ok).performClick();
		// Hands the message's result back to setup, which only then starts looking for the server.
		shadowOf(setup).receiveResult(messageIntent, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
	}

	static SharedPreferences prefs() {
		// The app's own preference file named by PREFS_NAME, where the found address is read under
		// "CT Server IP".
		return RuntimeEnvironment.getApplication().getSharedPreferences(ViewByRoom.PREFS_NAME, 0);
	}

	/** Setup restarted the app (clearing its task): the main screen opens on the stand-in's first room. */
	void mainScreenOpens() {
		Intent restart = shadowOf(setup).getNextStartedActivity();
		assertEquals(ViewByRoom.class.getName(), restart.getComponent().getClassName());
		// Both older activities are destroyed before the restart intent is launched, as its
		// task-clearing would do.
		setupController.pause().stop().destroy();
		first.destroy();
		ViewByRoom activity = StartApp.launch(ViewByRoom.class, restart).get();
		assertTrue(StartApp.runUntil(15000, () -> ViewByRoom.appInitialized));
		assertEquals("Living Room / Music Server", StartApp.title(activity));
	}

	/**
	 * Runs the main thread without pauses, as a device's does, while the scan runs: on loopback the
	 * probes end within milliseconds, and the scan reads what they found only after the main thread
	 * has taken it in.
	 */
	static boolean scanUntil(BooleanSupplier check) throws InterruptedException {
		// The scan gets at most 60 s; each turn advances the main looper by 1 ms and sleeps 1 ms
		// of real time, so background probes run while their results are delivered.
		long end = System.currentTimeMillis() + 60000;
		while (!check.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			Thread.sleep(1);
		}
		return true;
	}

	@Test
	public void scanFindsTheServerOnTheSubnetAndAutoScansAgain() throws InterruptedException {
		// Registering a listener throws, which leaves the subnet scan as the only way to find the
		// server.
		doThrow(new IllegalStateException("no multicast")).when(jmdns).addServiceListener(anyString(), any(ServiceListener.class));
		// The server is down before the first scan, so it ends with the "No server was found."
		// text.
		StandInServer.stop();
		firstStart();
		ok();
		TextView instructions = setup.findViewById(R.id.instructions);
		assertTrue(scanUntil(() -> instructions.getText().toString().startsWith("No server was found.")));

		// With the server back, the auto button scans again; success shows as setup starting its
		// next activity.
		server = StandInServer.start();
		setup.findViewById(R.id.auto).performClick();
		assertTrue(scanUntil(() -> shadowOf(setup).peekNextStartedActivity() != null));
		assertEquals("127.0.0.1", prefs().getString("CT Server IP", null));
		mainScreenOpens();
	}

	@Test
	public void searchButtonSearchesWhenSetupDoesNotStartOnItsOwn() throws InterruptedException {
		// Auto Wifi On off: per the test's name, setup then does not search on its own and the
		// search button has to start it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("Auto Wifi On", false).commit();
		doThrow(new IllegalStateException("no multicast")).when(jmdns).addServiceListener(anyString(), any(ServiceListener.class));
		firstStart();
		ok();
		setup.findViewById(R.id.auto).performClick();
		assertTrue(scanUntil(() -> shadowOf(setup).peekNextStartedActivity() != null));
		assertEquals("127.0.0.1", prefs().getString("CT Server IP", null));
	}

	@Test
	public void zeroconfListsTheAnnouncedServerAndResolvesTheTappedOne() {
		ServiceEvent event = mock(ServiceEvent.class);
		when(event.getName()).thenReturn("AlraRia Music Server");
		ServiceInfo info = mock(ServiceInfo.class);
		when(info.getHostAddress()).thenReturn("127.0.0.1");
		when(event.getInfo()).thenReturn(info);
		ServiceListener[] listener = new ServiceListener[1];
		// When the app registers its listener, the answer keeps the listener and reports the
		// service as added at once, as an announcement would.
		doAnswer(call -> {
			listener[0] = call.getArgument(1);
			listener[0].serviceAdded(event);
			return null;
		}).when(jmdns).addServiceListener(eq(EVENT_TYPE), any(ServiceListener.class));
		// Tapping a name makes the app request the service's info; this answer resolves it with
		// the mocked info holding 127.0.0.1.
		doAnswer(call -> {
			listener[0].serviceResolved(event);
			return null;
		}).when(jmdns).requestServiceInfo(EVENT_TYPE, "AlraRia Music Server");
		firstStart();
		ok();
		assertTrue(StartApp.runUntil(10000, () -> setup.getListView().getVisibility() == View.VISIBLE
				&& setup.getListView().getCount() == 1));
		assertEquals("AlraRia Music Server", setup.getListView().getItemAtPosition(0));
		// While the zeroconf list shows, the field for typing an address is hidden.
		assertEquals(View.GONE, setup.findViewById(R.id.enterIP).getVisibility());

		// The tap stores the resolved address and setup restarts the app.
		shadowOf(setup.getListView()).performItemClick(0);
		assertEquals("127.0.0.1", prefs().getString("CT Server IP", null));
		mainScreenOpens();
	}

	@Test
	public void demoButtonConnectsToTheLeastBusyDemoServer() throws Exception {
		firstStart();
		message.findViewById(R.id.demo).performClick();
		assertTrue(StartApp.runUntil(15000, message::isFinishing));
		assertEquals(1, shadowOf(message).getResultCode());
		assertTrue(prefs().getBoolean("Demo", false));
		assertEquals("demo-2", prefs().getString("Demo ID", null));
		assertEquals("127.0.0.1", prefs().getString("Demo IP", null));
		assertEquals(8735, prefs().getInt("Demo Port Number", 0));
		// The pool's second entry reads 2 active clients after the join.
		assertEquals(2, server.state().getJSONObject("DemoPool").getJSONArray("Servers").getJSONObject(1).getInt("activeClients"));

		// Setup gets the result only now; it restarts the app, which then runs in demo mode.
		shadowOf(setup).receiveResult(messageIntent, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
		mainScreenOpens();
		assertTrue(ViewByRoom.demo);
	}

	@Test
	public void demoFailureIsShownWhenThePoolDoesNotAnswer() {
		firstStart();
		// The server is stopped after the message opens, so the pool request fails.
		StandInServer.stop();
		message.findViewById(R.id.demo).performClick();
		TextView text = message.findViewById(R.id.firsttime);
		assertTrue(StartApp.runUntil(15000, () -> text.getText().toString()
				.equals(message.getString(R.string.firsttime_demofailed))));
		// On failure the message stays open, shows firsttime_demofailed and stores no demo flag.
		assertFalse(message.isFinishing());
		assertFalse(prefs().getBoolean("Demo", false));
	}

	static String status(ViewByRoom activity) {
		Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog");
		// The dialog's text is read through the static StatusDialogFragment.message only while the
		// dialog is added; otherwise "" keeps runUntil waiting.
		return dialog != null && dialog.isAdded() ? StatusDialogFragment.message.getText().toString() : "";
	}

	@Test
	public void wifiIsTurnedOnAndTheAppConnectsOnceWifiIsUp() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is off and its network disconnected, and a stored address sends the main screen
		// straight to connecting.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		StartApp.storeServer("127.0.0.1");
		ViewByRoom activity = StartApp.launch(ViewByRoom.class, StartApp.main()).get();
		assertTrue(StartApp.runUntil(10000, () -> status(activity).equals("Starting Wi-Fi...")));
		// The app itself must turn Wi-Fi on after showing "Starting Wi-Fi...".
		assertTrue(StartApp.runUntil(15000, wifi::isWifiEnabled));

		// Once the network reports connected, the status moves to the address and the app finishes
		// initializing.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(StartApp.runUntil(10000, () -> status(activity).equals("Connecting to 127.0.0.1")));
		assertTrue(StartApp.runUntil(15000, () -> ViewByRoom.appInitialized));
	}
}
