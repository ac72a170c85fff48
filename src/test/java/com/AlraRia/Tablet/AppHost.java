package com.AlraRia.Tablet;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * What every test of the app shares: one Robolectric configuration (so all run in one sandbox,
 * with one stand-in server), the stand-in reset to its seed, and the host's part (StartApp).
 * No multicast leaves a test: SystemSetup gets a JmDNS double. What the app's threads throw uncaught,
 * which would end the app on a device, is kept and fails the test: ACRA's report threads fail under
 * Robolectric and start more, so it would otherwise stall the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public abstract class AppHost {

	StandInServer server;
	static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

	@Before
	public void startHost() throws Exception {
		server = StandInServer.start();
		server.reset();
		StartApp.host();
		SystemSetup.jmdns = mock(JmDNS.class);
		crashes.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			crashes.add(e);
		});
	}

	@After
	public void endProcess() {
		StartApp.stopServices();
		assertEquals("[]", crashes.toString());
	}
}
