/*
 * Shows a text field for a new playlist name and hands the typed name back to the calling
 * activity. The result starts as RESULT_OK with no data and is replaced only when Enter is
 * pressed, which also sets a static flag on ViewByRoom before the activity finishes. The volume
 * keys launch VolHandler instead of changing volume here, and the search key is swallowed.
 */
package com.AlraRia.Tablet;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class PlaylistDialog extends Activity {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Set first, so that leaving with Back still reports RESULT_OK, with no intent and no
		// name.
		setResult(RESULT_OK);
		setContentView(R.layout.playlist_name_entry);		
		final EditText newPlaylistName = (EditText)findViewById(R.id.playlist_edit);
		newPlaylistName.setText("");
		newPlaylistName.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View V, int keyCode, KeyEvent event) {
		        boolean eventConsumed = false;
				// Only key-down is handled, and false is returned for every other key so that
				// normal typing still reaches the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            switch (keyCode) {
		                case KeyEvent.KEYCODE_ENTER:
		                	String s = newPlaylistName.getText().toString();
		                	Intent intent = new Intent();
		                	intent.putExtra("PlaylistName", s);
		                	ViewByRoom.disableReturnFromSleep = true;	
		    				// ADD_PLAYLIST_NAME with the "PlaylistName" extra is what the caller
		    				// receives only when Enter was pressed.
		    				setResult(ViewByRoom.ADD_PLAYLIST_NAME, intent);
		                    finish();
		                    eventConsumed = true;
		                    break;
		                default:
		                    break;
		            }
		        }
		        return eventConsumed;
		    }
		});
	}
	
	/**
	 * Each volume key is consumed and starts VolHandler with exactly one of "Up" and "Down" true;
	 * any other key falls through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Intent volHandlerIntent = new Intent(this, VolHandler.class);
			volHandlerIntent.putExtra("Up", true);	
			volHandlerIntent.putExtra("Down", false);
			startActivity(volHandlerIntent);	
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Intent volHandlerIntent = new Intent(this, VolHandler.class);
			volHandlerIntent.putExtra("Up", false);	
			volHandlerIntent.putExtra("Down", true);
			startActivity(volHandlerIntent);	
			return true;
		}
		else
		    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning true without starting a search reports the request as handled, so the search
		// key does nothing.
		return true;
	}	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        return;
    }

}
