/*
 * Lets the user pick the days of the week for one wakeup schedule entry, shown as ten checkable
 * rows: three groups (every day, weekend, weekdays) followed by Monday to Sunday. onCreate reads
 * the entry's stored value from the static WakeupSchedule.daysOfTheWeek list at index
 * WakeupEditor.scheduleItem and fills daySet. Each row click edits daySet and then recomputes the
 * three group flags so they match the single days. The Save button writes daySet back to the same
 * list slot through saveDays and closes the screen; leaving by the home button does not save.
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;

public class WakeupDays extends ListActivity {
	CheckedTextView selection;
	
	//List item selected?
	private boolean[] daySet = new boolean[10];
	
	//Days of the week
    private String[] whichDay;
    
	/**
	 * Row positions in whichDay order; they index both daySet and the adapter's rows.
	 */
	private final int EVERY_DAY = 0;
	private final int WEEK_END = 1;
	private final int WEEK_DAYS = 2;
	private final int MON = 3;
	private final int TUE = 4;
	private final int WED = 5;
	private final int THU = 6;
	private final int FRI = 7;
	private final int SAT = 8;
	private final int SUN = 9;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
       
        setContentView(R.layout.schedule);
        
		final ActionBar actionBar = getActionBar();
        // The title is the zone name held statically by ViewByRoom, with the subtitle naming this
        // screen.
        actionBar.setTitle(ViewByRoom.zoneName);
        actionBar.setSubtitle(getString(R.string.WakeDays));
        
        findViewById(R.id.header).setVisibility(View.VISIBLE);
        
		// The list of days is fixed, so the layout's add button is hidden.
		findViewById(R.id.add_button).setVisibility(View.GONE);
		
        //List of items
        whichDay = new String[] { 
        		getString(R.string.AllDays),
        		getString(R.string.Weekend),
        		getString(R.string.WeekDays),
        		getString(R.string.Monday),
        		getString(R.string.Tuesday),
        		getString(R.string.Wednesday),
        		getString(R.string.Thursday),
        		getString(R.string.Friday),
        		getString(R.string.Saturday),
        		getString(R.string.Sunday) };
        
        Button save = (Button) findViewById(R.id.save);
        save.setText(getString(R.string.Save));
        // Saving writes the shared schedule list before finish(), so the caller sees the new value
        // when it resumes.
        save.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				saveDays();
				finish();
			}
		});
        
        // getView reads daySet each time a row is drawn, so flags set after this line still show
        // once the list is laid out.
        setListAdapter(new WakeupDaysAdapter());
        
        //Set earlier days that were selected
        if(WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem) == WakeupSchedule.WEEKEND) {
        	daySet[SUN] = daySet[SAT] = daySet[WEEK_END] = true;
        }
        else if(WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem) == WakeupSchedule.WEEKDAYS) {
        	daySet[WEEK_DAYS] = daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = true;
        }
        else if(WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem) == WakeupSchedule.EVERYDAY) {
        	daySet[SUN] = daySet[EVERY_DAY] = daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = daySet[SAT] = true;
        }
        else {
        	if((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem) & WakeupSchedule.MONDAY) != 0) {
        		daySet[MON] = true;
        	}
        	if((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem) & WakeupSchedule.TUESDAY) != 0) {
        		daySet[TUE] = true;
        	}
        	if((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem) & WakeupSchedule.WEDNESDAY) != 0) {
        		daySet[WED] = true;
        	}
        	if((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem) & WakeupSchedule.THURSDAY) != 0) {
        		daySet[THU] = true;
        	}
        	if((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem) & WakeupSchedule.FRIDAY) != 0) {
        		daySet[FRI] = true;
        	}
        	if((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem) & WakeupSchedule.SATURDAY) != 0) {
        		daySet[SAT] = true;
        	}
        	if((WakeupSchedule.daysOfTheWeek.get(WakeupEditor.scheduleItem) & WakeupSchedule.SUNDAY) != 0) {
        		daySet[SUN] = true;
        	}
        }

    }
    
    /**
     * Groups take priority in the order weekend, every day, weekdays; only when none is set are
     * the single days summed. With nothing checked the stored value is 0.
     */
    private void saveDays() {
		if(daySet[WEEK_END]) {
			WakeupSchedule.daysOfTheWeek.set(WakeupEditor.scheduleItem, WakeupSchedule.WEEKEND);
		}
		else if(daySet[EVERY_DAY]) {
			WakeupSchedule.daysOfTheWeek.set(WakeupEditor.scheduleItem, WakeupSchedule.EVERYDAY);
		}
		else if(daySet[WEEK_DAYS]) {
			WakeupSchedule.daysOfTheWeek.set(WakeupEditor.scheduleItem, WakeupSchedule.WEEKDAYS);
		}
		else {
			// Example: Monday and Saturday checked with no group flag gives MONDAY + SATURDAY.
			int days = 0;
			if(daySet[MON]) {
				days += WakeupSchedule.MONDAY;
			}
			if(daySet[TUE]) {		//Tuesday
				days += WakeupSchedule.TUESDAY;
			}
			if(daySet[WED]) {
				days += WakeupSchedule.WEDNESDAY;
			}
			if(daySet[THU]) {
				days += WakeupSchedule.THURSDAY;
			}
			if(daySet[FRI]) {
				days += WakeupSchedule.FRIDAY;
			}
			if(daySet[SAT]) {
				days += WakeupSchedule.SATURDAY;
			}
			if(daySet[SUN]) {
				days += WakeupSchedule.SUNDAY;
			}
			WakeupSchedule.daysOfTheWeek.set(WakeupEditor.scheduleItem, days);
		}
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Returns to ViewByRoom, clearing the activities above it, without calling
	        	// saveDays, so unsaved choices are lost.
	        	Intent i = new Intent(this, ViewByRoom.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
	        	break;
	        	
	        default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	}
    
    public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean result = true;
		
		// Volume keys are handed to the VolHandler activity, with the extras saying which
		// direction, and are consumed by returning true.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Intent i = new Intent(this, VolHandler.class);
			i.putExtra("Up", true);
			i.putExtra("Down", false);
			startActivity(i);
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Intent i = new Intent(this, VolHandler.class);
			i.putExtra("Up", false);
			i.putExtra("Down", true);
			startActivity(i);
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
    	
		return result;
	}
    
    /**
     * Returns true without starting a search, so a search request does nothing on this screen.
     */
    public boolean onSearchRequested () {
		return true;
	}
    
    public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    class WakeupDaysAdapter extends ArrayAdapter {
        WakeupDaysAdapter() {
            super(WakeupDays.this, R.layout.onem, whichDay);
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call rather than reusing convertView, and selection
            // ends up pointing at the most recently built row.
            View row = getLayoutInflater().inflate(R.layout.onem, null);
            selection = (CheckedTextView) row.findViewById(R.id.selection);
            selection.setChecked(daySet[position]);
            selection.setText(whichDay[position]);
            // Each row gets its own listener holding its position, so the click handler knows
            // which daySet entry to change.
            row.setOnClickListener(new onItemClickListener(position));
            return(row);
        }
        
        private class onItemClickListener implements View.OnClickListener { 
    		private int mPosition;
    		
    		onItemClickListener(int position) {
    			mPosition = position;
    		}
    		
    		public void onClick(View v) {
    			// The clicked view is treated as the checkable row; its checked state is the one
    			// shown before this click, so true means the user is unchecking.
    			CheckedTextView ct = (CheckedTextView)v;
                if(ct.isChecked()) {
    				
                	//check box was checked, but item is removed from schedule
                	if(mPosition == EVERY_DAY) {
                		//Set to false so when an input other than "Every day", every day will automatically be changed to false.
                		daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = daySet[SAT] = daySet[SUN] = false;
                	}
                	// Unchecking a group clears all its member days as well as the group itself.
                	if(mPosition == WEEK_END) {
                		daySet[WEEK_END] = daySet[SUN] = daySet[SAT] = false;
                	}
                	if(mPosition == WEEK_DAYS) {
                		daySet[WEEK_DAYS] = daySet[FRI] = daySet[THU] = daySet[WED] = daySet[TUE] = daySet[MON] = false;
                	}
                	// Unchecking a single day breaks any group it belonged to, so all three group
                	// flags are cleared.
                	if(mPosition >= MON) {
                		daySet[EVERY_DAY] = daySet[WEEK_END] = daySet[WEEK_DAYS] = false;
                	}
    				daySet[mPosition] = false;
    				
    			} else {
    				// Checking a group sets exactly its member days and clears the other days and
    				// groups, so a group choice replaces the previous selection.
    				if(mPosition == EVERY_DAY) {
    					daySet[EVERY_DAY] = daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = daySet[SAT] = daySet[SUN] = true;
    					daySet[WEEK_END] = daySet[WEEK_DAYS] = false;
                	}
                	if(mPosition == WEEK_END) {
                		daySet[WEEK_END] = daySet[SUN] = daySet[SAT] = true;
                		daySet[EVERY_DAY] = daySet[WEEK_DAYS] = daySet[MON] = daySet[TUE] = daySet[WED] = daySet[THU] = daySet[FRI] = false;
                	}
                	if(mPosition == WEEK_DAYS) {
                		daySet[WEEK_DAYS] = daySet[FRI] = daySet[THU] = daySet[WED] = daySet[TUE] = daySet[MON] = true;
                		daySet[EVERY_DAY] = daySet[WEEK_END] = daySet[SAT] = daySet[SUN] = false;
                	}
                	daySet[mPosition] = true;
                }
    			// This drop down will set Every day (MON - SUN) to true
    			if(daySet[MON] && daySet[TUE] && daySet[WED] &&  daySet[THU] && daySet[FRI] && daySet[SAT] && daySet[SUN]) {
    				daySet[EVERY_DAY] = true;
    				daySet[WEEK_END] = daySet[WEEK_DAYS] = false;
    			}
    			else {
    				daySet[EVERY_DAY] = false;
    			}
    			
    			// This drop down will set Week End (SAT - SUN) to true
                if(!(daySet[MON] || daySet[TUE] || daySet[WED] || daySet[THU] || daySet[FRI]) && daySet[SAT] && daySet[SUN]) {
    				daySet[WEEK_END] = true;
    				daySet[EVERY_DAY] = daySet[WEEK_DAYS] = false;
    			}
    			else {
    				daySet[WEEK_END] = false;
    			}
    			
    			// This drop down will set Week Days (MON - FRI) to true
                if(daySet[MON] && daySet[TUE] && daySet[WED] && daySet[THU] && daySet[FRI] && !daySet[SAT] && !daySet[SUN]) {
    				daySet[WEEK_DAYS] = true;
    				daySet[EVERY_DAY] = daySet[WEEK_END] = false;
    			}
    			else {
    				daySet[WEEK_DAYS] = false;
    			}
    			
    			// Redraws every row so the group and day check marks reflect the updated daySet.
    			WakeupDaysAdapter.this.notifyDataSetChanged();
    		}
        }
    }
}
