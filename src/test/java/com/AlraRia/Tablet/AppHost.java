package com.AlraRia.Tablet;

import static org.mockito.Mockito.mock;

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
 * No multicast leaves a test: SystemSetup gets a JmDNS double.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public abstract class AppHost {

	StandInServer server;

	@Before
	public void startHost() throws Exception {
		server = StandInServer.start();
		server.reset();
		StartApp.host();
		SystemSetup.jmdns = mock(JmDNS.class);
	}

	@After
	public void endProcess() {
		StartApp.stopServices();
	}
}
