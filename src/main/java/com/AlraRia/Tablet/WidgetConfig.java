/*
 * Lets the user configure a home-screen widget by picking a room, and also offers buttons that
 * switch every zone's power on or off. onCreate checks for a network and starts getZonesInfo,
 * which loads the zone lists in the background and shows the names as the activity's list. A list
 * tap stores the chosen zone in preferences and runs loadInfo, which pushes RemoteViews to the
 * widget and sets RESULT_OK; startWebService then launches WebService and closes the activity.
 * Zone names, zone IDs, song title and artist sit in static fields, so they persist across
 * instances of this activity.
 */
package com.AlraRia.Tablet;

import android.app.ListActivity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;

public class WidgetConfig extends ListActivity {
	final static String CHECK_CT_SERVICE = "com.AlraRia.action.START_SERVICE";
	final static int NO_OF_METADATA_LINES = 4;

	static String serverIP;
	SharedPreferences settings;
	static int status;
	static String songTitle = "", artist = "", artworkID;
	static int flags = 0;
	BitmapDrawable image = null;
	final static String getImageURL = "/AlraRia/GetImage.ashx?ID=",
			imageTransform = "&Transform=1&Width=140&Height=140";
	TextView tv;
	EditText badIP;
	ArrayAdapter rooms;
	Button allPowerOn, allPowerOff;
	Bundle widgetExtras;
	static ArrayList<String> mZoneNames = new ArrayList<String>();
	static ArrayList<Integer> mZoneIDs = new ArrayList<Integer>();
	static int zone = 0;
	static String currentZoneName = "Room";
	static int currentZoneSource = 0;
	static boolean currentZonePower = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The widget host treats a cancelled result as a refused widget, so backing out before a
		// room is chosen adds no widget.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.configure);

		tv = (TextView) findViewById(R.id.pick);
		tv.setText(getString(R.string.Connecting2));

		// Without an ethernet or wifi connection, the user is told to start the app
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Continues only on the emulator, with a connected ethernet link, or with wifiAutoOn set
		// and wifi connected; otherwise only the StartApp message is shown and no listeners are
		// attached.
		if (!ViewByRoom.emulator
				&& (connManager
						.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) == null ||
						!connManager.getNetworkInfo(
								ConnectivityManager.TYPE_ETHERNET).isConnected())
				&& (!ViewByRoom.wifiAutoOn
						|| connManager
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null 
						|| !connManager.getNetworkInfo(
								ConnectivityManager.TYPE_WIFI).isConnected())){
			tv.setText(getString(R.string.StartApp));
		} else {
		RelativeLayout allOn = (RelativeLayout) findViewById(R.id.allon);

		// Each row forwards its click to its button, so tapping anywhere on the row does the same
		// as the button; the button fields are assigned below but are only read when a click
		// happens.
		allOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allPowerOn.performClick();
			}

		});

		RelativeLayout allOff = (RelativeLayout) findViewById(R.id.alloff);

		allOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allPowerOff.performClick();
			}

		});

		allPowerOn = (Button) findViewById(R.id.poweron);
		allPowerOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new setAllPower().execute(true);
			}

		});

		allPowerOff = (Button) findViewById(R.id.poweroff);
		allPowerOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new setAllPower().execute(false);
			}

		});

		settings = getSharedPreferences("CTPrefsFile", MODE_PRIVATE);

		serverIP = settings.getString("CT Server IP", "255.255.255.255");
		// The lists are static and would otherwise still hold the previous session's zones.
		mZoneNames.clear();
		mZoneIDs.clear();
		new getZonesInfo().execute();
		} 
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// mZoneNames and mZoneIDs must stay parallel, since one position indexes both; any
			// exception here skips the widget update and goes straight to startWebService.
			currentZoneName = mZoneNames.get(position);
			ViewByRoom.zoneID = mZoneIDs.get(position);
			ViewByRoom.zoneChanged = true;
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("Auto Update", true);
			editor.putInt("Last Zone", ViewByRoom.zoneID);
			editor.putBoolean("Widget Running", true);
			editor.commit();
			Intent checkZoneIntent = getIntent();
			widgetExtras = checkZoneIntent.getExtras();
			// The extras carry the widget ID; without them there is no widget to update.
			if(widgetExtras != null){
				new loadInfo().execute(position);
			} else {
				Log.d("NullSearch",
						"Widget Extras null");

				startWebService();
			}
		} catch (Exception e) {
			startWebService();
		}
	}

	private class loadInfo extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... args) {
			return CTRESTService.getWidgetUpdateInfo(mZoneIDs.get(args[0]));
		}

		@Override
		protected void onPostExecute(Boolean gotSongInfo) {
			super.onPostExecute(gotSongInfo);
			// On failure the activity closes with the RESULT_CANCELED set in onCreate still in
			// place, and WebService is not started.
			if (!gotSongInfo) {
				finish();
				return;
			}

			// The PendingIntent reopens this activity with the same extras, so tapping the zone
			// name on the widget lets the user pick another room; FLAG_CANCEL_CURRENT replaces any
			// earlier PendingIntent.
			Intent updateConfig = new Intent(WidgetConfig.this,
					WidgetConfig.class);
			updateConfig.putExtras(widgetExtras);

			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.widget);
			views.setTextViewText(R.id.widgetzonename, currentZoneName);

			PendingIntent pendingIntent = PendingIntent.getActivity(
					WidgetConfig.this, 0, updateConfig,
					PendingIntent.FLAG_CANCEL_CURRENT);

			int mAppWidgetId = widgetExtras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(WidgetConfig.this);

			views.setTextViewText(R.id.widgetsongtitle, songTitle);
			views.setTextViewText(R.id.widgetartist, artist);

			// Cover art is set only when a bitmap is present, so a null image leaves the widget's
			// current picture unchanged.
			if (image != null)
				views.setImageViewBitmap(R.id.widgetcoverart, image.getBitmap());

			views.setOnClickPendingIntent(R.id.widgetzonename, pendingIntent);

			appWidgetManager.updateAppWidget(mAppWidgetId, views);

			// The result must carry the widget ID for the host to keep the widget.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			setResult(RESULT_OK, resultValue);

			startWebService();
		}
	}

	private class getZonesInfo extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... args) {
			Boolean startCTApp = false;

			// A failed load, a null list or an empty ID list all end in the StartApp message
			// instead of a room list.
			if (!CTRESTService.loadZones()
					|| ViewByRoom.zoneIDs == null
					|| ViewByRoom.zoneNames == null
					|| ViewByRoom.zoneIDs.size() == 0) {
				Log.d("NullSearch",
						"loadZones failed or zoneIDs null in getZonesInfo");

				startCTApp = true;
			} else {
				// These assignments share ViewByRoom's list objects rather than copying them.
				mZoneNames = ViewByRoom.zoneNames;
				mZoneIDs = ViewByRoom.zoneIDs;
			}

			return startCTApp;
		}

		@Override
		protected void onPostExecute(Boolean startCTApp) {
			super.onPostExecute(startCTApp);
			if (startCTApp) {
				tv.setText(getString(R.string.StartApp));
			} else {
				tv.setText(getString(R.string.SelectRoom));
				rooms = new ArrayAdapter(WidgetConfig.this,
						android.R.layout.simple_list_item_1, mZoneNames);

				setListAdapter(rooms);
			}
		}
	}

	private void startWebService() {
		// The explicit class name targets WebService, and the three extras ask it for widget, song
		// and zone updates before this activity finishes.
		Intent checkServiceIntent = new Intent(CHECK_CT_SERVICE);
		checkServiceIntent.setClassName("com.AlraRia.Tablet",
				"com.AlraRia.Tablet.WebService");
		checkServiceIntent.putExtra("App Widget", true);
		checkServiceIntent.putExtra("Get Songs Info", true);
		checkServiceIntent.putExtra("Get Zones Info", true);
		startService(checkServiceIntent);
		finish();
	}

	private class setAllPower extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... power) {

			// For example, true sends "zones?power=true"; the response is ignored.
			CTRESTService.getRESTData("zones?power=" + power[0]);

			return null;
		}

	}
}
