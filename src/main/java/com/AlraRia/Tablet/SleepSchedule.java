/*
 * Lists sleep timer choices for the current zone. A tap sends the matching power command through
 * CTRESTService on a background task, then closes the screen with RESULT_OK. A list position is
 * also the index into sleepDelay, so the array and the choice labels must stay in the same order.
 * The volume keys open VolHandler, as on the other screens.
 */
package com.AlraRia.Tablet;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SleepSchedule extends ListActivity {
	/**
	 * Delay in seconds per list position. Positions 0 (cancel), 1 (room off) and 7 (all off) use
	 * no delay and stay 0, and the length 8 fixes all off as the last position.
	 */
	private int[] sleepDelay = new int[8];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sleepDelay[2] = 300; //5 min.
		sleepDelay[3] = 600; //10 min.
		sleepDelay[4] = 900; //15 min.
		sleepDelay[5] = 1800; //30 min.
		sleepDelay[6] = 3600; //60 min.
		
		setContentView(R.layout.schedule);
		
		ActionBar ab = getActionBar();
		ab.setTitle(ViewByRoom.zoneName);
		ab.setSubtitle(getString(R.string.SleepTimer));
		
		findViewById(R.id.add_button).setVisibility(View.GONE);
		
		// The order must match the sleepDelay indices and the position checks in onListItemClick.
		String dialogsel[] = { getString(R.string.Cancel), getString(R.string.RoomOff), getString(R.string.FiveMin), 
				getString(R.string.TenMin), getString(R.string.FifteenMin), getString(R.string.ThirtyMin),
				getString(R.string.OneHr), getString(R.string.AllRmOff) };
		
		setListAdapter(new ArrayAdapter<String>(this, R.layout.one, dialogsel));
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position 7 turns off all zones, position 1 turns this zone off at once, position 0 sends
		// nothing, and positions 2 to 6 send a delayed off. For example, position 4 sends
		// SleepDelay=900.
		if (position == (sleepDelay.length - 1)) {
			new setAllOff().execute();
		}
		else if (position == 1) {
			new setPowerOff().execute();
		}
		else if (position != 0) {
			new setDelayedOff().execute(position);
		}
		
		// Returns OK even for cancel, so the caller cannot tell whether a command was sent.
		setResult(RESULT_OK);
        finish();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent rooms = new Intent(this, ViewByRoom.class);
				rooms.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(rooms);
				handled = true;
				break;
			default:
		        handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				Intent intent = new Intent(this, VolHandler.class);
				intent.putExtra("Up", true);
				intent.putExtra("Down", false);
				startActivity(intent);
				break;
			
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				intent = new Intent(this, VolHandler.class);
				intent.putExtra("Up", false);
				intent.putExtra("Down", true);
				startActivity(intent);
				break;
			
			default:
				handled = super.onKeyDown(keyCode, event);
				
				break;
		}
		
		
		return handled;
	}
	
	public boolean onSearchRequested() {
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private class setDelayedOff extends AsyncTask<Integer, Void, Void> {
		
		protected Void doInBackground(Integer... item) {
			// item[0] is the tapped list position, used directly as the sleepDelay index.
			CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID + "?Power=off&SleepDelay=" + sleepDelay[item[0]]);
			return null;
		}
		
	}
	
	private class setAllOff extends AsyncTask<Void, Void, Void> {
		
		protected Void doInBackground(Void... points) {
			// Targets the whole zones collection, with no zone ID.
			CTRESTService.getRESTData("zones?power=off");
			return null;
		}
		
	}
	
	private class setPowerOff extends AsyncTask<Void, Void, Void> {
		
		protected Void doInBackground(Void... points) {
			CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID + "?Power=off");
			return null;
		}
		
	}
}
