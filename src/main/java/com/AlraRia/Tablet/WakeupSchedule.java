/*
 * Shows the current zone's wake-up schedule as a list and lets the user add, open, enable or
 * disable, and delete entries. onResume starts loadScheduleItems, which fetches the schedule JSON
 * in the background and rebuilds a set of parallel static lists, then attaches ScheduleAdapter in
 * onPostExecute. The delete menu item swaps in ScheduleDeleteAdapter, whose checkboxes fill
 * schedRemoveChecked. DeleteSchedules then sends one delete request per ticked index and reloads
 * through onResume. The static lists are shared by index with other screens; WakeupSources writes
 * into them at WakeupEditor.scheduleItem.
 */
package com.AlraRia.Tablet;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WakeupSchedule extends ListActivity {
	private ScheduleAdapter schedAdapter;
	private ScheduleDeleteAdapter schedDeleteAdapter;
	
	AsyncTask<Integer, Void, Void> saveNewScheduleTask;
	AsyncTask<Void, Void, Void> deleteSchedulesTask;
	/**
	 * One flag per loaded item, true while its row is ticked in delete mode; each load resets it
	 * to all false.
	 */
	private static ArrayList<Boolean> schedRemoveChecked;
	/**
	 * Parallel lists: element i of each list below describes item i of the last fetched JSON
	 * array, and every load replaces them with new empty lists before refilling.
	 */
	static ArrayList<String> daysOfTheWeekString;
	static ArrayList<Integer> daysOfTheWeek;
	/**
	 * Localized day labels, set in onCreate; the static convertDaysToString joins them, so they
	 * must be set before a load runs.
	 */
	static String weekend, weekdays, alldays, monday, tuesday, wednesday, thursday, friday, saturday, sunday;
	static ArrayList<Boolean> enabled;
	static ArrayList<Boolean> endTimeEnabled;
	static ArrayList<Integer> endHour;
	static ArrayList<Integer> endMinute;
	static ArrayList<String> endTimeString;
	static ArrayList<Integer> volume;
	static ArrayList<String> playlistID;
	static ArrayList<Boolean> rampVolume;
	/**
	 * Raw SourceID from the server; WakeupSources stores -1 here for the no-source choice.
	 */
	static ArrayList<Integer> sourceID;
	/**
	 * Position of the item's SourceID in ViewByRoom.sourceIDs, or sourceIDs.size() when no entry
	 * matches, since the search loop then runs to its end.
	 */
	static ArrayList<Integer> sourceIndex;
	static ArrayList<Integer> startHour;
	static ArrayList<Integer> startMinute;
	static ArrayList<String> startTimeString;
	
	// Day-of-week bit flags used by the schedule's DaysOfTheWeek value
	static final int SUNDAY    = 0x1;
	static final int MONDAY    = 0x2;
	static final int TUESDAY   = 0x4;
	static final int WEDNESDAY = 0x8;
	static final int THURSDAY  = 0x10;
	static final int FRIDAY    = 0x20;
	static final int SATURDAY  = 0x40;
	/**
	 * Sums of the flags: EVERYDAY is 127 (0x7F), WEEKDAYS 62 (0x3E), WEEKEND 65 (0x41).
	 */
	static final int EVERYDAY  = SUNDAY | MONDAY | TUESDAY | WEDNESDAY | THURSDAY | FRIDAY | SATURDAY;
	static final int WEEKDAYS  = MONDAY | TUESDAY | WEDNESDAY | THURSDAY | FRIDAY;
	static final int WEEKEND   = SUNDAY | SATURDAY;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Loading maps each item's SourceID against ViewByRoom.sourceIDs, so the screen is closed
        // when that list has not been loaded.
        if (ViewByRoom.sourceIDs == null) {
        	finish();
        }

        setContentView(R.layout.schedule);
        
        ActionBar actionBar = getActionBar();
		actionBar.setTitle(ViewByRoom.zoneName);
		actionBar.setSubtitle(getString(R.string.WakeSched));
		
    	Button addNewSchedule = (Button) findViewById(R.id.addnewschedule);
		addNewSchedule.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(WakeupSchedule.this, WakeupEditor.class);
				// Passes -1 as the item position, whereas row clicks pass the row's own index.
				intent.putExtra("ScheduleItem", -1);
				startActivity(intent);
		    }	
		});
		
		Button remove = (Button) findViewById(R.id.remove);
		remove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Kept in a field so onDestroy can cancel a delete still in progress.
				deleteSchedulesTask = new DeleteSchedules().execute((Void[])null);				
			}
		});
		
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ArrayAdapter.clear empties the list it was built on, here startTimeString;
				// onResume then refetches everything and restores normal mode.
				schedDeleteAdapter.clear();
				onResume();
			}
		});
		
        weekend = getString(R.string.Weekend);
        weekdays = getString(R.string.WeekDays);
        alldays = getString(R.string.AllDays);
        monday = getString(R.string.Mon);
        tuesday = getString(R.string.Tues);
        wednesday = getString(R.string.Wed);
        thursday = getString(R.string.Thur);
        friday = getString(R.string.Fri);
        saturday = getString(R.string.Sat);
        sunday = getString(R.string.Sun);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The load is asynchronous, so the lists are replaced in the background while the button
    	// state switches at once. The list lets go of its adapter first, so no row reads the lists
    	// while they are rebuilt; onPostExecute sets the new one.
    	setListAdapter(null);
    	new loadScheduleItems().execute((Void[])null);
    	// Normal mode: the add button is shown and the remove/cancel buttons are hidden, which
    	// also undoes delete mode after a cancel or delete.
    	LinearLayout addSchedButton = (LinearLayout)findViewById(R.id.add_button);
        addSchedButton.setVisibility(View.VISIBLE);
        LinearLayout editButtons = (LinearLayout)findViewById(R.id.edit_buttons);
        editButtons.setVisibility(View.GONE);
    }
    
    private class loadScheduleItems extends AsyncTask<Void, Void, Void> {
    	protected Void doInBackground(Void... params) {
    		daysOfTheWeekString = new ArrayList<String>();
    		daysOfTheWeek = new ArrayList<Integer>();
    		enabled = new ArrayList<Boolean>();
    		endTimeEnabled = new ArrayList<Boolean>();
    		endHour = new ArrayList<Integer>();
    		endMinute = new ArrayList<Integer>();
    		endTimeString = new ArrayList<String>();
    		volume = new ArrayList<Integer>();
    		playlistID = new ArrayList<String>();
    		rampVolume = new ArrayList<Boolean>();
    		sourceID = new ArrayList<Integer>();
    		sourceIndex = new ArrayList<Integer>();
    		startHour = new ArrayList<Integer>();
    		startMinute = new ArrayList<Integer>();
    		startTimeString = new ArrayList<String>();
    	    schedRemoveChecked = new ArrayList<Boolean>();
    	    
    		// A null result leaves every list empty, so the screen shows no rows.
    		JSONArray scheduleItems = CTRESTService.getWakeSchedule();
            if (scheduleItems != null) {
                int numberOfScheduleItems = scheduleItems.length();

                for (int i = 0; i < numberOfScheduleItems; i++) {
                    JSONObject scheduleItem = scheduleItems.optJSONObject(i);
                    daysOfTheWeek.add(scheduleItem.optInt("DaysOfTheWeek"));
                    // A placeholder slot that convertDaysToString overwrites with set(i); it must
                    // be added after daysOfTheWeek so both lists hold index i.
                    daysOfTheWeekString.add("");
                    convertDaysToString(i);
                    enabled.add(scheduleItem.optBoolean("Enabled"));                    
                    endTimeEnabled.add(scheduleItem.optBoolean("EndTimeEnabled"));
                    // Missing end-time fields default to minute 0 and hour 9, so an item without
                    // them shows 09:00 (or 9:00AM); start fields default to 0.
                    endMinute.add(scheduleItem.optInt("EndTimeMinute", 0));    
                    endHour.add(scheduleItem.optInt("EndTimeHour", 9));
                    // get(i) reads the value just added, because every list grows by exactly one
                    // element per iteration.
                    endTimeString.add(timeAdjust(endHour.get(i), endMinute.get(i)));
                    playlistID.add(scheduleItem.optString("PlaylistID"));
                    rampVolume.add(scheduleItem.optBoolean("RampVolume"));
                    Integer sourceIDThisItem = scheduleItem.optInt("SourceID");
                    sourceID.add(sourceIDThisItem);
                    int IDIndex;
                    // Linear search using Integer.equals, which compares values. Example:
                    // sourceIDs [4, 7, 9] and SourceID 7 give index 1; SourceID 5 gives 3.
                    for (IDIndex=0; IDIndex<ViewByRoom.sourceIDs.size(); IDIndex++) {
                    	if (ViewByRoom.sourceIDs.get(IDIndex).equals(sourceIDThisItem)) {
                    		break;
                    	}
                    }
                    sourceIndex.add(IDIndex);
                    startMinute.add(scheduleItem.optInt("StartTimeMinute"));
                    startHour.add(scheduleItem.optInt("StartTimeHour"));
                    startTimeString.add(timeAdjust(startHour.get(i), startMinute.get(i)));
                    volume.add(scheduleItem.optInt("Volume"));
                    schedRemoveChecked.add(false);
                }
            }
    		return null;
    	}
    	
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            schedAdapter = new ScheduleAdapter();
            setListAdapter(schedAdapter);
        }
    }    
    
    /**
     * Formats a 24-hour time. In 12-hour mode 0:05 gives "12:05AM", 12:30 gives "12:30PM" and
     * 13:07 gives "1:07PM", with no space before the suffix. Otherwise the hour is zero-padded:
     * 7:05 gives "07:05".
     */
    static String timeAdjust(int hour, int minute) {
    	if (ViewByRoom.twelveHrClock) {
        	if (hour >= 12) {
        		if (hour != 12)
            		hour = hour - 12;
        		return hour + ":" + pad(minute) + "PM";
        	} else {
        		if (hour == 0)
        			hour = 12;
        		return hour + ":" + pad(minute) + "AM";
        	}
    	} else {
    		if (hour >= 10)
    			return hour + ":" + pad(minute);
    		else
    			return "0" + hour + ":" + pad(minute);
    	}
    }
    
    /**
     * Pads a value below 10 with one leading zero: 5 gives "05", 42 stays "42".
     */
    private static String pad(int c) {
        if (c >= 10)
           return String.valueOf(c);
        else
           return "0" + String.valueOf(c);
    }
    
    /**
     * Tests the three named groups first, by exact match, so 65 gives the weekend label alone. Any
     * other mask lists its days from Monday to Sunday, each followed by a space, e.g.
     * MONDAY|FRIDAY (0x22) gives the Mon and Fri labels. A mask of 0 gives an empty string.
     */
    static void convertDaysToString(int position) {
    	if (daysOfTheWeek.get(position) == WEEKEND)
    		daysOfTheWeekString.set(position, weekend + " ");
    	else if (daysOfTheWeek.get(position) == WEEKDAYS)
			daysOfTheWeekString.set(position, weekdays + " ");
    	else if (daysOfTheWeek.get(position) == EVERYDAY)
			daysOfTheWeekString.set(position, alldays + " ");
    	else {
    		String days = "";
    		if ((daysOfTheWeek.get(position) & MONDAY) != 0)
    			days = days.concat(monday + " ");
    		if ((daysOfTheWeek.get(position) & TUESDAY) != 0)
    			days = days.concat(tuesday + " ");
    		if ((daysOfTheWeek.get(position) & WEDNESDAY) != 0)
    			days = days.concat(wednesday + " ");
    		if ((daysOfTheWeek.get(position) & THURSDAY) != 0)
    			days = days.concat(thursday + " ");
    		if ((daysOfTheWeek.get(position) & FRIDAY) != 0)
    			days = days.concat(friday + " ");
    		if ((daysOfTheWeek.get(position) & SATURDAY) != 0)
    			days = days.concat(saturday + " ");
    		if ((daysOfTheWeek.get(position) & SUNDAY) != 0)
    			days = days.concat(sunday + " ");
    		daysOfTheWeekString.set(position, days);
    	}
    }
    
    /**
     * Built on startTimeString, so its count is the number of loaded items; each row reads the
     * other parallel lists at the same position.
     */
    class ScheduleAdapter extends ArrayAdapter<String> {
		ScheduleAdapter() {
			super(WakeupSchedule.this, R.layout.scheduleitems, startTimeString);
			// Makes the menu be rebuilt, so onPrepareOptionsMenu re-checks which mode is showing.
			invalidateOptionsMenu();
		}
        public View getView(int position, View convertView, ViewGroup parent) {
        	if (convertView == null) {
	    		convertView = getLayoutInflater().inflate(R.layout.scheduleitems,null);
	    	}
            
            CheckBox scheduleEnabled = (CheckBox) convertView.findViewById(R.id.scheduleenabled);
            if (enabled.get(position)) {
            	scheduleEnabled.setChecked(true);
            } else {
            	scheduleEnabled.setChecked(false);
            }
            // A new listener is attached on every bind because recycled row views may have held
            // another position.
            scheduleEnabled.setOnClickListener(new OnCheckClickedListener(position));
                       
    		TextView time = (TextView) convertView.findViewById(R.id.time);
    		time.setText(startTimeString.get(position));
    		// The end time is appended only when enabled, giving text such as "7:00AM - 9:00AM".
    		if (endTimeEnabled.get(position))
    			time.setText(time.getText() + " - " + endTimeString.get(position));
    		TextView days = (TextView) convertView.findViewById(R.id.days);
    		days.setText(daysOfTheWeekString.get(position));

            convertView.setOnClickListener(new OnItemClickListener(position));

            return(convertView);
        }
	}
	
	private class OnCheckClickedListener implements View.OnClickListener {
		private int mPosition;

		OnCheckClickedListener(int position) {
			mPosition = position;
		}
		
		public void onClick(View v) {
			if (((CheckBox)v).isChecked())
				((CheckBox)v).setChecked(true);
			else
				((CheckBox)v).setChecked(false);
			// Stores the new state in the shared enabled list, then saves the item at mPosition
			// through WakeupEditor. newItem is cleared first because the row is a loaded, existing
			// entry.
			enabled.set(mPosition, ((CheckBox) v).isChecked());
			WakeupEditor.newItem = false;
			WakeupEditor.saveNewSched(mPosition);
		}
	}
	
	private class OnItemClickListener implements View.OnClickListener {

		private int mPosition;

		OnItemClickListener(int position) {
			mPosition = position;
		}

		public void onClick(View v) {
			Intent intent = new Intent(WakeupSchedule.this, WakeupEditor.class);
			intent.putExtra("ScheduleItem", mPosition);
			startActivity(intent);
		}
	}

	/**
	 * Delete-mode adapter over the same startTimeString list. Each row's tick is taken from
	 * schedRemoveChecked, so recycled views show the right state.
	 */
	class ScheduleDeleteAdapter extends ArrayAdapter<String> {
		ScheduleDeleteAdapter() {
			super(WakeupSchedule.this, R.layout.twoqnn_remove, startTimeString);
			invalidateOptionsMenu();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
		    	convertView = getLayoutInflater().inflate(R.layout.twoqnn_remove,null);
		    }

			TextView time = (TextView) convertView.findViewById(R.id.itemname);
    		time.setText(startTimeString.get(position));
    		if (endTimeEnabled.get(position))
    			time.setText(time.getText() + " - " + endTimeString.get(position));
    		TextView days = (TextView) convertView.findViewById(R.id.itemline2);
    		days.setText(daysOfTheWeekString.get(position));
    		CheckBox select = (CheckBox) convertView.findViewById(R.id.selected); 
    		select.setOnClickListener(new OnRemoveClickListener(position));		    		
    		// setChecked does not fire the OnClickListener, so restoring the stored tick does not
    		// write back into schedRemoveChecked.
    		select.setChecked(schedRemoveChecked.get(position));
		    
			return(convertView);
		}
		
		private class OnRemoveClickListener implements View.OnClickListener {

			private int mPosition;

			OnRemoveClickListener(int position) {
				mPosition = position;
			}

			public void onClick(View v) {
				CheckBox ckedItem = (CheckBox)v;
				if (ckedItem.isChecked())
					ckedItem.setChecked(true);
				else
					ckedItem.setChecked(false);
				schedRemoveChecked.set(mPosition,ckedItem.isChecked());
			}
		}
	}
	
	private class DeleteSchedules extends AsyncTask<Void, Void, Void> {
	    protected Void doInBackground(Void... params) {
	    	// Delete from the highest index down so earlier indices stay valid
	    	for (int i=playlistID.size()-1; i>=0; i--) {
	    		// Uses the item's list index as the schedule position in the request path.
	    		// Example: with items 1 and 3 ticked, item 3 is deleted first, then item 1.
	    		if (schedRemoveChecked.get(i)) {
	    			CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID + "/schedule/" + i + "/delete");
	    		}
	    	}
	    	return null;
	    }
	    @Override
    	protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        	// Same reset as the cancel button: it empties the delete adapter's list and reloads
        	// from the server.
        	schedDeleteAdapter.clear();
        	onResume();
		}
	}
	
	@Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // The delete item is hidden while the remove/cancel buttons are showing, meaning delete
        // mode is active.
        if (findViewById(R.id.edit_buttons).getVisibility() == View.VISIBLE)
        	menu.findItem(R.id.deleteschedules).setVisible(false);
        else
        	menu.findItem(R.id.deleteschedules).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.schedule_select_options, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        // Enters delete mode: the buttons are swapped and the list is rebound to a new
	        // checkbox adapter over the current items.
	        case R.id.deleteschedules:
	            LinearLayout addSchedButton = (LinearLayout)findViewById(R.id.add_button);
	            addSchedButton.setVisibility(View.GONE);
	            LinearLayout editButtons = (LinearLayout)findViewById(R.id.edit_buttons);
	            editButtons.setVisibility(View.VISIBLE);
	            schedDeleteAdapter = new ScheduleDeleteAdapter();
	            setListAdapter(schedDeleteAdapter);
	            return true;
	        case android.R.id.home:
    			Intent intent = new Intent(WakeupSchedule.this, ViewByRoom.class);
    			// CLEAR_TOP returns to an existing ViewByRoom instance and closes the activities
    			// stacked above it.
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
		
		// The volume keys open VolHandler with the Up or Down flag instead of being passed to the
		// superclass; any other key falls through.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Intent intent = new Intent(WakeupSchedule.this, VolHandler.class);
			intent.putExtra("Up", true);
	        intent.putExtra("Down", false);
	        startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Intent intent = new Intent(WakeupSchedule.this, VolHandler.class);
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
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Tells the list that the schedule adapter's data is no longer valid while the screen is
    	// paused.
    	if (schedAdapter != null)
    		schedAdapter.notifyDataSetInvalidated();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (deleteSchedulesTask != null)
    		deleteSchedulesTask.cancel(true);
    	if (saveNewScheduleTask != null)
    		saveNewScheduleTask.cancel(true);
    }
}
