/*
 * Lists the fetched playlist names and stores the ID of the tapped one in the wake-up entry being
 * edited, then closes. It reads the editor's static CTPlaylistName, CTPlaylistID and scheduleItem,
 * where a list position maps to the same index in the ID list.
 */
package com.AlraRia.Tablet;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class WakeupPlaylist extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.schedule);
	    
	    //Setup Action Bar
	    ActionBar actionBar = getActionBar();
	    actionBar.setTitle(ViewByRoom.zoneName);
	    actionBar.setSubtitle(getString(R.string.WakePlaylistSel));
	    // The shared layout has an add button that this screen hides.
	    findViewById(R.id.add_button).setVisibility(View.GONE);
	    
	    // Setup Playlist list
	    setListAdapter(new ArrayAdapter<String>(this, R.layout.one, WakeupEditor.CTPlaylistName));
    }

	@Override
	public void onListItemClick(ListView parent, View view, int pos, long id) {
		// Position 0 is the NoPlaylists row with an empty ID, so tapping it clears the selection.
		WakeupSchedule.playlistID.set(WakeupEditor.scheduleItem, WakeupEditor.CTPlaylistID.get(pos));
		// Back in the editor, onStart refetches and redraws, which shows the chosen name.
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch(item.getItemId()) {
    		case android.R.id.home:
        		Intent j = new Intent(this, ViewByRoom.class);
        	    j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(j);
        		break;
    		default:
    			result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
    	// Same volume key handling as the editor.
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {Intent i = new Intent(this, VolHandler.class); i.putExtra("Up", true); i.putExtra("Down", false); startActivity(i);}
    	else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {Intent i = new Intent(this, VolHandler.class); i.putExtra("Up", false); i.putExtra("Down", true); startActivity(i);}
		else result = super.onKeyDown(keyCode, event);
		return result;
    }
 
    @Override
     public boolean onSearchRequested() {
             return true;
     }
}
