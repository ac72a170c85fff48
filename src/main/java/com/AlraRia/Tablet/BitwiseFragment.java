/*
 * Shows a zone's browser page in a WebView and lets that page send UDP datagrams from the device.
 * On every start it asks the web service, off the UI thread and only outside demo mode, for the
 * zone's browser options. It then picks the entry whose size best suits the WebView and loads that
 * entry's URL with JavaScript on. The task is kept in a field so that pausing the fragment can
 * cancel it.
 */
package com.AlraRia.Tablet;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.AlraRia.ksoap2.SoapObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class BitwiseFragment extends Fragment {

	WebView bitwisePage;
	View topView;

	/**
	 * Null until setUpBitwise runs with an attached activity; kept so onPause can cancel the
	 * request.
	 */
	AsyncTask<Void, Void, SoapObject> browserInfoTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		topView = inflater.inflate(R.layout.bitwise, container, false);

		ViewByRoom.currentDevice = ViewByRoom.BITWISE_TYPE;


		return topView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on each start, so a fresh browser-options request is made every time the fragment
		// becomes visible again.
		setUpBitwise();

	}

	void setUpBitwise() {

		ViewByRoom activity = (ViewByRoom) getActivity();

		// getActivity returns null while the fragment is detached, and then nothing is requested
		// or set up.
		if (activity != null) {

			browserInfoTask = new getBrowserInfo();
			// In demo mode no request is sent, so the WebView never gets a URL.
			if (!ViewByRoom.demo)
				browserInfoTask.execute();

			ViewByRoom.currentDevice = ViewByRoom.BITWISE_TYPE;

			activity.loadPowerButton();

		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// A cancelled AsyncTask skips onPostExecute, so a reply that arrives after pausing does
		// not load a page.
		if (browserInfoTask != null)
			browserInfoTask.cancel(true);
	}

	/**
	 * Registered with the page under the name androidJI, so the page's JavaScript calls these
	 * methods directly.
	 */
	public class androidJI {

		/**
		 * Opens a new socket for each call and sends one datagram carrying bwc to port 5200 of the
		 * given host; failures are only printed, never reported back to the page.
		 */
		public void udpSend(String ip, String bwc) {

			int serverPort = 5200;
			try {
				DatagramSocket s = new DatagramSocket();
				InetAddress local = InetAddress.getByName(ip);
				int msg_length = bwc.length();
				byte[] message = bwc.getBytes();
				DatagramPacket p = new DatagramPacket(message, msg_length,
						local, serverPort);
				s.send(p);
				s.close();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		public void playClick() {

		}
	}
	
	
	private class getBrowserInfo extends AsyncTask<Void, Void, SoapObject> {

		@Override
		protected SoapObject doInBackground(Void... args) {

			// Runs on a worker thread; soapTalk returns null on any failure, which onPostExecute
			// treats as nothing to show.
			return (SoapObject) CTService
					.sendWebServiceMethod("GetBrowserOptionsForZone", "ZoneID",
							ViewByRoom.zoneID);

		}

		@Override
		protected void onPostExecute(SoapObject result) {
			super.onPostExecute(result);

			// Each child property is one option carrying Width, Height, URL and TouchEnabled.
			if (result != null && result.getPropertyCount() > 0) {
				SoapObject[] browserInfo = new SoapObject[result.getPropertyCount()];
				int[] browserW = new int[result.getPropertyCount()];
				int[] browserH = new int[result.getPropertyCount()];
				String[] browserURL = new String[result.getPropertyCount()];
				boolean[] mobileBrowser = new boolean[result.getPropertyCount()];

				for (int i = 0; i < result.getPropertyCount(); i++) {
					browserInfo[i] = (SoapObject) result.getProperty(i);

					browserW[i] = Integer.valueOf(browserInfo[i].getProperty(
							"Width").toString());
					browserH[i] = Integer.valueOf(browserInfo[i].getProperty(
							"Height").toString());
					browserURL[i] = browserInfo[i].getProperty("URL")
							.toString();
					mobileBrowser[i] = Boolean.valueOf(browserInfo[i]
							.getProperty("TouchEnabled").toString());

				}


				WebView bitwisePage = (WebView) topView.findViewById(R.id.bitwisepage);
				// The size is read when the reply arrives, so a WebView not yet laid out reports 0
				// by 0 and usually no option fits.
				int availW = bitwisePage.getWidth();
				int availH = bitwisePage.getHeight();

				int bestIndex = -1;

				// First pass: among touch-enabled options that fit, keep the one leaving the least
				// spare area; with 1024x768 available, 800x600 leaves 224*168=37632 and 1000x700
				// leaves 24*68=1632, so 1000x700 wins.
				for (int i = 0; i < browserInfo.length; i++) {
					if (mobileBrowser[i] && availW >= browserW[i]
							&& availH >= browserH[i]) {
						if (bestIndex == -1)
							// here We set this mobile browser to be accepted...
							// but what happens if a later browser is better....
							// lets find the best one!
							bestIndex = i;
						else {
							if ((availW - browserW[i]) * (availH - browserH[i]) < (availW - browserW[bestIndex])
									* (availH - browserH[bestIndex])) {
								bestIndex = i;
							}
						}
					}
				}

				// Second pass, reached only when no touch-enabled option fits: the same
				// least-spare-area rule over every option.
				if (bestIndex == -1) {
					// no mobile browser fits. Grab the best one that fits
					for (int i = 0; i < browserInfo.length; i++) {
						if (availW >= browserW[i]
								&& availH >= browserH[i]) {
							if (bestIndex == -1)
								// here We set this browser to be accepted...
								// but what happens if a later browser is
								// better....
								// lets find the best one!
								bestIndex = i;
							else {
								if ((availW - browserW[i])
										* (availH - browserH[i]) < (availW - browserW[bestIndex])
										* (availH - browserH[bestIndex])) {
									bestIndex = i;
								}
							}
						}
					}
				}
				// Third pass, reached when nothing fits: start from option 0 and switch only to a
				// later non-touch option whose absolute spare-area product is smaller; with
				// 800x600 available, 1024x768 scores |-224*-168|=37632.
				if (bestIndex == -1) {
					bestIndex = 0;
					for (int i = 1; i < browserInfo.length; i++) {
						if (!mobileBrowser[i] && Math.abs((availW - browserW[i])
								* (availH - browserH[i])) < Math
								.abs((availW - browserW[bestIndex])
										* (availH - browserH[bestIndex]))) {
							bestIndex = i;
						}
					}
				}

				if (bestIndex == -1) {
					bestIndex = 0;
					for (int i = 1; i < browserInfo.length; i++) {
						if (Math.abs((availW - browserW[i])
								* (availH - browserH[i])) < Math
								.abs((availW - browserW[bestIndex])
										* (availH - browserH[bestIndex]))) {
							bestIndex = i;
						}
					}
				}

				String url = browserURL[bestIndex];

				if (url.startsWith("~"))
					url = "http://" + ViewByRoom.serverIP + "/AlraRia"
							+ url.substring(1);

				bitwisePage.getSettings().setJavaScriptEnabled(true);

				androidJI ji = new androidJI();

				// Added before loadUrl so the interface already exists when the page's scripts
				// run.
				bitwisePage.addJavascriptInterface(ji, "androidJI");
				// Passing true also clears disk-cached files, so the page is fetched anew.
				bitwisePage.clearCache(true);
				bitwisePage.loadUrl(url);

			}

		}

	}

}
