/*
 * Lets the user pick the wake-up source for the schedule item being edited. The list shows a "no
 * source" label first, then ViewByRoom.sourceNames. A tap writes the choice into WakeupSchedule's
 * sourceIndex and sourceID lists at position WakeupEditor.scheduleItem and closes the screen.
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

import java.util.ArrayList;

public class WakeupSources extends ListActivity {
	
	ArrayList<String> mSourceNames;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Copies the names so inserting the label does not change ViewByRoom.sourceNames. The
        // insert shifts every source down by one row, hence position - 1 below.
        mSourceNames = new ArrayList<String>(ViewByRoom.sourceNames);
        mSourceNames.add(0, getString(R.string.NoSource));
        
        setContentView(R.layout.schedule);
        ActionBar actionBar = getActionBar();
		actionBar.setTitle(ViewByRoom.zoneName);
		actionBar.setSubtitle(getString(R.string.WakeSourceSel));
		// Reuses the schedule layout with its add button hidden.
		findViewById(R.id.add_button).setVisibility(View.GONE);
		
		setListAdapter(new ArrayAdapter<String>(this, R.layout.one, mSourceNames));
	}

    @Override 
  	public void onListItemClick(ListView parent, View v, int position, long id) {
        // Position 0 is the "no source" entry
        if (position != 0) {
        	// Maps the row back to the source list. Example: row 3 stores index 2 and
        	// ViewByRoom.sourceIDs.get(2).
        	WakeupSchedule.sourceIndex.set(WakeupEditor.scheduleItem, position - 1);
        	WakeupSchedule.sourceID.set(WakeupEditor.scheduleItem, ViewByRoom.sourceIDs.get(position - 1));
        } else {
        	// -1 in both lists marks the item as having no source.
        	WakeupSchedule.sourceIndex.set(WakeupEditor.scheduleItem, -1);
        	WakeupSchedule.sourceID.set(WakeupEditor.scheduleItem, -1);        	
        }
        finish();
  	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {  	    
	        case android.R.id.home:
    			// CLEAR_TOP returns to the existing ViewByRoom instance.
    			Intent intent = new Intent(WakeupSources.this, ViewByRoom.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(intent);
    			return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean used = true;
		
		// The volume keys open VolHandler instead of reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Intent intent = new Intent(WakeupSources.this, VolHandler.class);
			intent.putExtra("Up", true);
	        intent.putExtra("Down", false);
	        startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Intent intent = new Intent(WakeupSources.this, VolHandler.class);
			intent.putExtra("Up", false);
	        intent.putExtra("Down", true);
	        startActivity(intent);
		} else {
			used = super.onKeyDown(keyCode, event);
		}
		
		return used;
	}
    
    @Override
    public boolean onSearchRequested() {
        // Reports search as handled without starting a search.
        return true;
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
