/*
 * Home-screen widget receiver that forwards power presses to the server and asks the background
 * service to refresh the widget's data. onReceive turns a power broadcast into a REST call on a
 * background task, then starts WebService for every broadcast it receives, whatever the action.
 * onDisabled records in the shared prefs file that the widget is no longer running.
 */
package com.AlraRia.Tablet;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.RemoteViews;

public class CTWidget extends AppWidgetProvider {
    /**
     * Same prefs file name that the other screens open directly.
     */
    static final String PREFS_NAME = "CTPrefsFile";
    static final String ROOM_SELECTION = "com.AlraRia.Widget.action.ROOM";
    static final String SOURCE_SELECTION = "com.AlraRia.Widget.action.SOURCE";
    static final String START_APP = "com.AlraRia.action.Widget.START_CT";
    static final String POWER_ACTION = "com.AlraRia.action.Widget.POWER";
    static final String CHECK_CT_SERVICE = "com.AlraRia.action.START_SERVICE";

    static final int UNKNOWN_MESSAGE = 0;
    static final int ERROR_MESSAGE = 1;
    static final int DIALOG_MESSAGE = 2;
    static final int WIFI_OFF = 3;
    static final int CT_NOT_FOUND = 4;
    static final int VERIFY_CONNECTION_WITH_CT = 5;

    static final int CANCEL_DIALOG = 10;
    static final int SHOW_DIALOG = 11;
    static final int ADD_DIALOG = 12;

    static final int APP = 20;
    static final int SYSTEM = 21;
    static final int ZONES = 22;
    static final int SOURCES = 23;
    static final int SONGS = 24;

    static final int MEDIA_ITEM_TRACK = 1;
    static final int MEDIA_ITEM_STREAM = 2;
    ComponentName thisWidget;
    Context mCtxt;
    static int flags = 0;
    static int lastChangedEventID = -1;

    int[] appWidgetIds;
    AppWidgetManager appWidgetManager;
    RemoteViews remoteViews;
    Bitmap bmp;

    public CTWidget() {}

    @Override
    public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    }

    @Override
    public void onReceive(Context ctxt, Intent intent) {
        super.onReceive(ctxt, intent);
        // A receiver instance lives only for one broadcast, so this context is set again on each
        // receive.
        mCtxt = ctxt;
        String action = intent.getAction();

        // send commands
        if (action.equals(POWER_ACTION)) {
            // TURN_POWER_ON powers the zone on and TURN_POWER_OFF powers it off. Any other value
            // sends no command.
            int buttPressed = intent.getIntExtra("Button Press", 0);
            switch (buttPressed) {
                case WebService.TURN_POWER_ON: {
                    new CTWidget.changePower()
                            .execute(true);
                    break;
                }
                case WebService.TURN_POWER_OFF: {
                new CTWidget.changePower()
                        .execute(false);

                    break;
                }
            }
        }
        // Runs after any action, including the system's own widget broadcasts, so each one
        // triggers a fresh fetch of song and zone info.
        Intent serviceIntent = new Intent(CHECK_CT_SERVICE);
        // An explicit component is set, so only WebService in this package gets the intent.
        serviceIntent.setClassName("com.AlraRia.Tablet","com.AlraRia.Tablet.WebService");
        serviceIntent.putExtra ("App Widget", true);
        serviceIntent.putExtra ("Get Songs Info", true);
        serviceIntent.putExtra ("Get Zones Info", true);
        mCtxt.startService(serviceIntent);
    }

    @Override
    public void onDisabled(Context ctxt) {
        SharedPreferences settings = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Widget Running", false);
        // commit writes synchronously before the widget is torn down.
        editor.commit();
    }

    private class changePower extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... power) {
            // Builds, for example, "zones/<zoneID>?power=true" for power on or "...?power=false"
            // for power off, using the zone held in ViewByRoom.
            String postCmd = "zones/" + ViewByRoom.zoneID + "?power=" + power[0].toString();
            CTRESTService.getRESTData(postCmd);
            return power[0];
        }
        @Override
        protected void onPostExecute(Boolean power) {
            super.onPostExecute(power);
        }
    }
}
