/*
 * First-run screen that records whether the app runs against a real server or a demo one. OK saves
 * normal mode and closes; Demo makes a client ID if none is set, then fetches demo server details
 * in the background. Only when that fetch succeeds is demo mode saved, result 1 set and the screen
 * closed; otherwise an error text is shown and the screen stays open.
 */
package com.AlraRia.Tablet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Random;

public class FirstTimeMessage extends Activity {

    SharedPreferences prefs;
    AsyncTask<Void, Void, Boolean> demoInfoTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firsttime);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Button butt = (Button)findViewById(R.id.ok);
        butt.setOnClickListener(new View.OnClickListener() {
            public void onClick (View buttonView)
            {
                removeFirstTime(false);
                finish();
            }
        });
        Button demo = (Button)findViewById(R.id.demo);
        demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A random number becomes the client ID only when none is set, so an existing ID
                // is kept across runs.
                if ("".equals(ViewByRoom.clientID)) {
                    Random randno = new Random();
                    int clientId = Math.abs(randno.nextInt());
                    ViewByRoom.clientID = String.valueOf(clientId);
                }
                demoInfoTask = new getDemoInfo();
                demoInfoTask.execute();
            }
        });
    }

    /**
     * Writes the mode and client ID to the shared prefs file, and also sets the in-memory demo
     * flag so running code sees the change at once. Demo mode copies the demo server fields held
     * in ViewByRoom, so they must be filled before this is called with true.
     */
    private void removeFirstTime(boolean demoState) {
        ViewByRoom.demo = demoState;
        SharedPreferences settings = getSharedPreferences("CTPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Demo", demoState);
        editor.putString("Client ID", ViewByRoom.clientID);
        if (demoState) {
            editor.putString("CT Server IP", "255.255.255.255");
            editor.putString("Demo ID", ViewByRoom.demoId);
            editor.putString("Demo Seed", ViewByRoom.demoSeed);
            editor.putString("Demo Name", ViewByRoom.demoName);
            editor.putString("Demo Host Name", ViewByRoom.demoHostName);
            editor.putString("Demo IP", ViewByRoom.demoIP);
            editor.putInt("Demo Port Number", ViewByRoom.demoPortNumber);
            editor.putInt("Demo Image Port Number", ViewByRoom.demoImagePortNumber);
            editor.putInt("Demo Settings Port Number", ViewByRoom.demoSettingsPortNumber);
            editor.putString("Demo Pool Name", ViewByRoom.demoPoolName);
        }
        else {
            editor.putString("Demo IP", "255.255.255.255");
        }
        // commit writes synchronously, before finish is called.
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        // Back keeps whatever mode is current in memory instead of forcing normal mode.
        removeFirstTime(ViewByRoom.demo);
        finish();
    }

    private class getDemoInfo extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... temp) {
            // Runs off the main thread because it asks the server over the network.
            return CTRESTService.getDemoServer();
        }

        @Override
        protected void onPostExecute(Boolean gotServer) {
            super.onPostExecute(gotServer);
            if (gotServer) {
                removeFirstTime(true);
                setResult(1);
                finish();
            }
            else {
                TextView text = (TextView)findViewById(R.id.firsttime);
                text.setText(getString(R.string.firsttime_demofailed));
            }
        }
    }
}
