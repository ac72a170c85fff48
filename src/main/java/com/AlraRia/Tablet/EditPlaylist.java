/*
 * Screen that lets the user tick playlists and delete them from the server. The names arrive in
 * the intent; the first entry is dropped, and a parallel list of check flags keeps each remaining
 * row's tick across redraws. Remove sends one delete request per ticked row through a serial
 * executor, and each finished request, like Cancel, returns to the SelectMusic playlist view.
 * Volume keys are passed on to VolHandler instead of the system.
 */
package com.AlraRia.Tablet;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class EditPlaylist extends ListActivity {

    /**
     * Parallel to itemNames by index; must stay the same length, since getView and the remove loop
     * index both lists with one position.
     */
    ArrayList<Boolean> playlistChecked = new ArrayList<Boolean>();

    ArrayList<String> itemNames = new ArrayList<String>();
    PlaylistAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Intent intent = getIntent();
        // The caller must supply a non-empty list here, or remove(0) throws.
        itemNames = intent.getStringArrayListExtra("Playlist Names");
        // The first entry is not shown, so positions here are one less than in the caller's list;
        // for example ["A", "B", "C"] becomes ["B", "C"] and "C" is position 1.
        itemNames.remove(0);
        setContentView(R.layout.schedule);
        // Reuses the schedule layout, hiding its add control and showing the edit buttons instead.
        View add = findViewById(R.id.addnewschedule);
        add.setVisibility(View.GONE);
        findViewById(R.id.edit_buttons).setVisibility(View.VISIBLE);
        ActionBar actionBar = getActionBar();
        CharSequence title = getText(R.string.PlaylistEditer);
        actionBar.setTitle(title);
        actionBar.setSubtitle("");
        Button remove = (Button)findViewById(R.id.remove);
        remove.setText(getString(R.string.RemPlaylists));
        remove.setOnClickListener(new View.OnClickListener() {
            public void onClick (View buttonView)
            {
                // Each checked row starts its own delete request, sending its position in this
                // list as the id; the requests run one after another, last row first, so the
                // positions still to be sent stay valid. Each finished request reopens
                // SelectMusic, so several checked rows reopen it several times.
                for (int i = itemNames.size() - 1; i >= 0; i--) {
                    if (playlistChecked.get(i)) {
                        new deletePlaylist().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, i);
                    }
                }
            }
        });
        Button cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick (View buttonView)
            {
                Intent intent = new Intent(EditPlaylist.this, SelectMusic.class);
                // CLEAR_TOP returns to an existing SelectMusic instance and drops this screen from
                // the stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Service Type", "AlraRia Playlists");
                startActivity(intent);
            }
        });
        // Every row starts unticked.
        for (int i = 0; i < itemNames.size(); i++) {
            playlistChecked.add(false);
        }
        mAdapter = new PlaylistAdapter();
        setListAdapter(mAdapter);
    }

        // **************************************** Control Zone Volume **********************************************
    // Control System Volume Level
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys open VolHandler with the direction as extras; returning true consumes the
        // key, so the system volume does not change.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Intent showIntentVolUp = new Intent(this, VolHandler.class);
            showIntentVolUp.putExtra("Up", true);
            showIntentVolUp.putExtra("Down", false);
            startActivity(showIntentVolUp);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Intent showIntentVolDown = new Intent(this, VolHandler.class);
            showIntentVolDown.putExtra("Up", false);
            showIntentVolDown.putExtra("Down", true);
            startActivity(showIntentVolDown);
            return true;
        } else {
            return (super.onKeyDown(keyCode, event));
        }
    }


    /**
     * Reports the search request as handled without starting a search.
     */
    public boolean onSearchRequested () {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    class PlaylistAdapter  extends ArrayAdapter<String> {
        PlaylistAdapter() {
            super(EditPlaylist.this, R.layout.onenn_remove, itemNames);
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on each call and convertView is not reused, so the tick is
            // always restored from playlistChecked.
            View row = getLayoutInflater().inflate(R.layout.onenn_remove, null);
            TextView nameText = (TextView)row.findViewById(R.id.itemname);
            nameText.setText(itemNames.get(position));
            CheckBox ckBox = (CheckBox)row.findViewById(R.id.selected);
            ckBox.setOnClickListener(new OnRemoveClickListener(position));
            ckBox.setChecked(playlistChecked.get(position));
            return row;
        }
        private class OnRemoveClickListener implements View.OnClickListener {
            private int mPosition;
            OnRemoveClickListener(int position) {
                mPosition = position;
            }
            @Override
            public void onClick(View v) {
                CheckBox ckedItem = (CheckBox)v;
                if (ckedItem.isChecked()) {
                    ckedItem.setChecked(true);
                }
                else {
                    ckedItem.setChecked(false);
                }
                // Stores the box's new state under this row's position, which Remove later reads.
                playlistChecked.set(mPosition,ckedItem.isChecked());
            }
        }
    }

    private class deletePlaylist extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... position) {
            // The id sent is the row's position in this screen's list; in the example above,
            // deleting "C" sends "playlists/delete?id=1".
            String postCmd = "playlists/delete?id=" + position[0];
            CTRESTService.getRESTData(postCmd);
            return null;
        }
        @Override
        protected void onPostExecute(Void groupBool) {
            super.onPostExecute(groupBool);
            Intent intent = new Intent(EditPlaylist.this, SelectMusic.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Service Type", "AlraRia Playlists");
            startActivity(intent);
        }
    }

}
