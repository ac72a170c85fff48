/*
 * Builds a room settings screen from static state in ViewByRoom: one list of on/off functions and
 * one list of level sliders, with rows chosen by bits in controllerFeatures. Each list is a set of
 * parallel ArrayLists indexed by row position. The adapters read these lists to build rows, and
 * the row listeners write changes back into them. Each change is then sent to the controller for
 * zone ViewByRoom.zoneID as a query request through CTRESTService on an AsyncTask. The room name
 * is sent on Enter, on back and on home navigation, and the volume keys open VolHandler.
 */
package com.AlraRia.Tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class Setup extends Activity {
	
	static final int SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY = 0x2000;
	/**
	 * Tested against ViewByRoom.controllerFeatures, and also stored in levelsType as the tag of
	 * the max volume row.
	 */
	static final int MAXIMUM_VOLUME = 0x0040;
	
	/**
	 * Feature bits tested against ViewByRoom.controllerFeatures; the same values tag rows in
	 * functionType.
	 */
	static final int LOUDNESS_COMPENSATION = 0x01;
	static final int MASTER_MODE = 0x02;
	static final int PARTY_MODE = 0x04;
	static final int DND = 0x08;
	static final int KEYPAD_LOCK = 0x10;
	
	/**
	 * Row tags stored only in levelsType, never tested against the feature bits. They share values
	 * with function bits (BASS equals MASTER_MODE), but the two sets live in separate lists, so
	 * they never clash.
	 */
	static final int BALANCE = 0x0001;
	static final int BASS = 0x0002;
	static final int TREBLE = 0x0004;
	
	private LevelsAdapter lAdapter;
	private EditText newRoomName;
	
	/**
	 * Parallel lists for the slider rows: the same index is the same row in all six, so a row must
	 * be appended to every list together. levelsProgress holds the absolute level, not the seek
	 * bar offset.
	 */
	ArrayList<String> levels;
	ArrayList<Integer> levelsType;
	ArrayList<Integer> levelsDiff;
	ArrayList<Integer> levelsMax;
	ArrayList<Integer> levelsMin;
	ArrayList<Integer> levelsProgress;
	
	/**
	 * Parallel lists for the checkbox rows; functionValue holds each row's checked state as drawn.
	 */
	ArrayList<String> function;
	ArrayList<Integer> functionType;
	ArrayList<Boolean> functionValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		ActionBar ab = getActionBar();
		ab.setTitle(ViewByRoom.zoneName);
		ab.setSubtitle(getString(R.string.RoomSetup));
		
		function = new ArrayList<String>();
		functionType = new ArrayList<Integer>();
		functionValue = new ArrayList<Boolean>();
		
		// Each feature bit that is set adds one row, and the order of these blocks fixes the row
		// order. For example, controllerFeatures 0x05 gives Loudness at row 0 and Party at row 1.
		if ((ViewByRoom.controllerFeatures & LOUDNESS_COMPENSATION) == LOUDNESS_COMPENSATION ) {
			function.add(getString(R.string.EnableLoud));
			functionType.add(LOUDNESS_COMPENSATION);
			functionValue.add(ViewByRoom.loudness);
		}
		
		if ((ViewByRoom.controllerFeatures & MASTER_MODE) == MASTER_MODE) {
			function.add(getString(R.string.Master));
			functionType.add(MASTER_MODE);
			functionValue.add(ViewByRoom.masterMode);
		}
		
		if ((ViewByRoom.controllerFeatures & PARTY_MODE) == PARTY_MODE) {
			function.add(getString(R.string.Party));
			functionType.add(PARTY_MODE);
			functionValue.add(ViewByRoom.partyMode);
		}
		
		if ((ViewByRoom.controllerFeatures & DND) == DND) {
			function.add(getString(R.string.DND));
			functionType.add(DND);
			functionValue.add(ViewByRoom.dnd);
		}
		
		if ((ViewByRoom.controllerFeatures & KEYPAD_LOCK) == KEYPAD_LOCK) {
			function.add(getString(R.string.LockKP));
			functionType.add(KEYPAD_LOCK);
			functionValue.add(ViewByRoom.keypadLock);
		}
		
		levels = new ArrayList<String>();
		levelsType = new ArrayList<Integer>();
		levelsDiff = new ArrayList<Integer>();
		levelsMax = new ArrayList<Integer>();
		levelsMin = new ArrayList<Integer>();
		levelsProgress = new ArrayList<Integer>();
		
		// The max volume row exists only with this bit set, so row 0 is either max volume or
		// balance.
		if ((ViewByRoom.controllerFeatures & MAXIMUM_VOLUME) == MAXIMUM_VOLUME) {
			levels.add(getString(R.string.MaxVol));
			levelsType.add(MAXIMUM_VOLUME);
			levelsDiff.add(ViewByRoom.volumeIncrement);
			levelsMax.add(ViewByRoom.volumeMaximum);
			levelsMin.add(ViewByRoom.volumeMinimum);
			levelsProgress.add(ViewByRoom.maxVolume);
		}
		
		// Balance, bass and treble are always added and share the EQ step and range.
		levels.add(getString(R.string.Bal));
		levelsType.add(BALANCE);
		levelsDiff.add(ViewByRoom.EQIncrement);
		levelsMax.add(ViewByRoom.EQMaximum);
		levelsMin.add(ViewByRoom.EQMinimum);
		levelsProgress.add(ViewByRoom.balance);
		
		levels.add(getString(R.string.Bass));
		levelsType.add(BASS);
		levelsDiff.add(ViewByRoom.EQIncrement);
		levelsMax.add(ViewByRoom.EQMaximum);
		levelsMin.add(ViewByRoom.EQMinimum);
		levelsProgress.add(ViewByRoom.bass);
		
		levels.add(getString(R.string.Treble));
		levelsType.add(TREBLE);
		levelsDiff.add(ViewByRoom.EQIncrement);
		levelsMax.add(ViewByRoom.EQMaximum);
		levelsMin.add(ViewByRoom.EQMinimum);
		levelsProgress.add(ViewByRoom.treble);
		
		
		// The shared readout starts on row 0; levels always holds at least the three EQ rows by
		// now, so get(0) finds a row.
		TextView viewLevel = (TextView)findViewById(R.id.viewLevel);
		TextView viewLevelTitle = (TextView)findViewById(R.id.viewLevelTitle);
		viewLevelTitle.setText(levels.get(0)+":");
		viewLevel.setText(Integer.toString(levelsProgress.get(0)));
		
		ListView listView1 = (ListView)findViewById(R.id.levelsettings);
		lAdapter = new LevelsAdapter();
		listView1.setAdapter(lAdapter);
		
		ListView listView2 = (ListView)findViewById(R.id.functionsettings);
		listView2.setAdapter(new FunctionsAdapter());
		
		newRoomName = (EditText)findViewById(R.id.name);
		// The name field is prefilled only once the app is initialized; otherwise it starts empty.
		if (ViewByRoom.appInitialized) {
			newRoomName.setText(ViewByRoom.zoneName);
		}
		
		newRoomName.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On Enter key-down, sends the rename, retitles the action bar and refreshes the
				// menu. Returning false lets the key event go on to default handling.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if ((ViewByRoom.zoneName != null) && (newRoomName.getText() != null)) {
						new changeRoomName().execute(newRoomName.getText().toString());
						
				        ActionBar ab = getActionBar();
				        ab.setTitle(newRoomName.getText().toString());
				        invalidateOptionsMenu();
					}
				}
				return false;
			}
			
		});
	}
	
	/**
	 * Sends whatever text the field holds, changed or not, before closing.
	 */
	public void onBackPressed(){
		new changeRoomName().execute(newRoomName.getText().toString());
		
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				if ((ViewByRoom.zoneName != null) && (newRoomName.getText() != null)) {
					new changeRoomName().execute(newRoomName.getText().toString());
				}
				// CLEAR_TOP goes back to the existing ViewByRoom and drops this screen from the
				// stack.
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
		// Volume keys are consumed and passed to VolHandler, with the Up and Down extras marking
		// the direction; other keys go to the default handling.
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
	
	/**
	 * Shows one row per levels entry; each seek bar runs from 0 and is offset by the row's
	 * minimum.
	 */
	class LevelsAdapter extends ArrayAdapter<String> {
		LevelsAdapter() {
			super(Setup.this, R.layout.levelsettings, levels);
		}

		/**
		 * Bound to one row position so the callbacks know which entries of the parallel lists to
		 * read and update.
		 */
		private class onSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
			private int mPosition;
			
			onSeekBarChangeListener(int position) {
		          mPosition = position;
		    }
			
			/**
			 * Updates the readout on every change by adding the row minimum back to the offset;
			 * with a minimum of -10 and progress 15 it shows 5. Balance, bass and treble are sent
			 * on every change, so a drag sends many requests, while max volume waits for release.
			 */
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TextView viewLevel = (TextView)findViewById(R.id.viewLevel);
				TextView viewLevelTitle = (TextView)findViewById(R.id.viewLevelTitle);
				viewLevelTitle.setText(levels.get(mPosition)+":");
				
				int p = seekBar.getProgress();
				viewLevel.setText(Integer.toString(levelsMin.get(mPosition) + p));
				
				switch(levelsType.get(mPosition)) {
					case BALANCE:
						findLevel(seekBar, "Balance");
						break;
					
					case BASS:
						findLevel(seekBar, "Bass");
						break;
					
					case TREBLE:
						findLevel(seekBar, "Treble");
						break;
				}
			}
				
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
					
			// Maximum volume is only sent once the user lets go of the slider
			public void onStopTrackingTouch(SeekBar seekBar) {
				switch(levelsType.get(mPosition)) {
					case MAXIMUM_VOLUME:
						findLevel(seekBar, "MaxVolume");
						break;
				}
			}
			
			private void findLevel(View v, String leveltype) {
				// Writes the absolute value back so that a rebuilt row restores this position.
				levelsProgress.set(mPosition, levelsMin.get(mPosition) + ((SeekBar)v).getProgress());
				
				String[] newLevel = new String[2];
				
				newLevel[0] = leveltype;
				newLevel[1] = Integer.toString(levelsProgress.get(mPosition));
				
				new sendNewSetting().execute(newLevel);
			}
		}
			
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater=getLayoutInflater();
			// Inflates a new row on every call instead of reusing the recycled view.
			View row=inflater.inflate(R.layout.levelsettings, null);
			
			TextView roomLevels = (TextView)row.findViewById(R.id.roomlevels);
			roomLevels.setText(levels.get(position));
			
			SeekBar level = (SeekBar)row.findViewById(R.id.level);
			// The range is shifted to start at 0: with a minimum of -10 and a maximum of 10, the
			// bar runs 0 to 20 and a level of 3 is progress 13.
			level.setMax(levelsMax.get(position) - levelsMin.get(position));
			level.setProgress(levelsProgress.get(position) - levelsMin.get(position));
			
			level.setOnSeekBarChangeListener(new onSeekBarChangeListener(position));
			
			return(row);
		}
	}
	
	class FunctionsAdapter extends ArrayAdapter<String> {
		FunctionsAdapter() {
			super(Setup.this, R.layout.functionsettings, function);
		}

		private class onItemClickListener implements View.OnClickListener {
			private int mPosition;
			
			onItemClickListener(int position) {
		          mPosition = position;
		    }
			
			/**
			 * checkType must read the checked state before anything changes it. functionValue then
			 * stores the inverse, and notifyDataSetChanged rebuilds the rows so the box shows the
			 * new state; the clicked view itself is never toggled here.
			 */
			public void onClick(View view) {
				switch (functionType.get(mPosition)) {
					case LOUDNESS_COMPENSATION:
						checkType(view, "Loudness");
						break;
						
					case MASTER_MODE:
						checkType(view, "MasterMode");
						break;
						
					case PARTY_MODE:
						checkType(view, "PartyMode");
						break;
						
					case DND:
						checkType(view, "DND");
						break;
						
					case KEYPAD_LOCK:
						checkType(view, "KeypadLock");
						break;
				}
				
				functionValue.set(mPosition, !((CheckedTextView)view).isChecked());
				
				FunctionsAdapter.this.notifyDataSetChanged();
			}
			
			// Sends the inverse of the current checked state
			private void checkType(View view, String function) {
				if (((CheckedTextView)view).isChecked()) {
					String[] newFunction = { function, "false" };
					new sendNewSetting().execute(newFunction);
				}
				else {
					String[] newFunction = { function, "true" };
					new sendNewSetting().execute(newFunction);
				}
			}
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater=getLayoutInflater();
			View row=inflater.inflate(R.layout.functionsettings, null);
			
			CheckedTextView roomFunctions = (CheckedTextView)row.findViewById(R.id.roomfunctions);
			roomFunctions.setText(function.get(position));
			// The checked state comes from functionValue, so a rebuilt row reflects the last
			// click.
			roomFunctions.setChecked(functionValue.get(position));
			roomFunctions.setOnClickListener(new onItemClickListener(position));
			
			return(row);
		}
	}
	
	/**
	 * Sends one setting as a name and value pair and does not read the response; runs off the UI
	 * thread.
	 */
	private class sendNewSetting extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... setting) {
			// setting[0] is the setting name and setting[1] is its value, sent as one query
			// parameter for this zone.
			CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID + "?" + setting[0] + "=" + setting[1]);
			return null;
		}
		
	}
	
	private class changeRoomName extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... name) {
			// Uri.encode keeps spaces and symbols in the name from breaking the query string.
			CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID + "?Name=" + Uri.encode(name[0]));
			return null;
		}
		
	}
	
	/**
	 * Reports the search request as handled without opening search, so the search key does nothing
	 * on this screen.
	 */
	public boolean onSearchRequested() {
		return true;
	}
}
