/*
 * Edits one wake-up schedule entry whose fields are kept in parallel lists in WakeupSchedule, all
 * read and written at the shared index scheduleItem. The "ScheduleItem" intent extra picks the
 * entry; -1 means a new one, and loadCurrentScheduleItem then appends defaults to every list and
 * takes the new index. Click handlers, the seek bar and the time dialogs write into those lists
 * and call loadCurrentScheduleItem to redraw. onStart fetches playlists in the background,
 * publishes them to static lists that the playlist picker also reads, and redraws. Saving sends
 * the entry as a query string through CTRESTService and then closes the screen.
 */
package com.AlraRia.Tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WakeupEditor extends Activity {
    
    /**
     * Started in onStart and cancelled in onDestroy.
     */
    AsyncTask<Void, Void, Void> playlistsTask;
    private TextView startTime;
    private TextView endTime;
    private TextView days;
    private TextView playlistName;
    private TextView sourceName;
    private CheckedTextView allowEndTime;
    private CheckedTextView allowRamp;
    private SeekBar volLevel;
    private RelativeLayout playlists;
    /**
     * Static so saveNewSched can start a save without an editor instance.
     */
    static AsyncTask<Integer, Void, Void> saveNewScheduleTask;
    AsyncTask<Integer, Void, Void> saveScheduleAndEndTask;
    
    // Empty until the first fetch hands over its lists.
    static ArrayList<String> CTPlaylistName = new ArrayList<String>();
    /**
     * Parallel to CTPlaylistName, so the same index names and identifies one playlist; after a
     * fetch, index 0 is the NoPlaylists label with an empty ID.
     */
    static ArrayList<String> CTPlaylistID = new ArrayList<String>();
    static ArrayList<String> sourceNames;
    
    private static final int START_TIME_DIALOG_ID = 0;
    private static final int END_TIME_DIALOG_ID = 1;
    /**
     * Index into every WakeupSchedule list for the entry being edited. It is static so picker
     * screens can read it, and it is -1 until a new entry is appended.
     */
    static int scheduleItem;
    /**
     * Chooses between the add and index/update forms of the save URL; it stays true after a new
     * entry has been given its index.
     */
    static boolean newItem = false;
    /**
     * Initial seek bar position and the volume stored in a new entry.
     */
    private static final int SEEK_DEFAULT = 40;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.scheduleeditor);
    	
        // Set default time for Start Time
        if (!ViewByRoom.twelveHrClock)
        	((TextView) findViewById(R.id.starttime)).setText(R.string.StartDefault24);
        
        //Setup Action Bar
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(ViewByRoom.zoneName);
        actionBar.setSubtitle(getString(R.string.WakeEditor));
        
        // Configure Start Time Editing
        RelativeLayout sstart = (RelativeLayout) findViewById(R.id.schedstart);
        sstart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(START_TIME_DIALOG_ID);
            }
        });
        
        // Set End Time Enable
        allowEndTime = ((CheckedTextView) findViewById(R.id.allow));
        // The flag in the list is what counts: the redraw sets the check mark again from
        // endTimeEnabled and greys or blackens the end-time text to match.
        allowEndTime.setOnClickListener(new View.OnClickListener() { 
         	public void onClick(View v) {
          	if (((CheckedTextView) v).isChecked()) {
                 ((CheckedTextView) v).setChecked(false);
                 WakeupSchedule.endTimeEnabled.set(scheduleItem, false);
          	} else {
                 ((CheckedTextView) v).setChecked(true);
                 WakeupSchedule.endTimeEnabled.set(scheduleItem, true);
          	}
          	loadCurrentScheduleItem();
         	}
        });
        
        // Set Ramp Volume Enable
        allowRamp = ((CheckedTextView) findViewById(R.id.allowramp));
        allowRamp.setOnClickListener(new View.OnClickListener() { 
         	public void onClick(View v) {
          	if (((CheckedTextView) v).isChecked()) {
                 ((CheckedTextView) v).setChecked(false);
                 WakeupSchedule.rampVolume.set(scheduleItem, false);
          	} else {
                 ((CheckedTextView) v).setChecked(true);
                 WakeupSchedule.rampVolume.set(scheduleItem, true);
          	}
          	loadCurrentScheduleItem();
         	}
        });

        // Configure End Time Editing
        RelativeLayout send = (RelativeLayout) findViewById(R.id.schedend);
        // The box is ticked at once, but endTimeEnabled only changes in mEndTimeSetListener; if no
        // time is picked, the next redraw sets the box back from the list.
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(END_TIME_DIALOG_ID);
                allowEndTime.setChecked(true);
            }
        });
        
        // Configure Day of Week Editing
        RelativeLayout sdays = (RelativeLayout) findViewById(R.id.scheddays);
        // The chosen days are shown after returning here, because onStart runs again, refetches
        // the playlists and redraws.
        sdays.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
         		Intent i = new Intent(WakeupEditor.this, WakeupDays.class);
              startActivity(i);
            }
         });
        
        // Configure Volume Indicator
        volLevel = (SeekBar) findViewById(R.id.vollevel);
        // Max is set before progress because SeekBar clamps progress to [0, max]; with a max below
        // 40, the default shows as the max.
        volLevel.setMax(ViewByRoom.maxVolume);
        volLevel.setProgress(SEEK_DEFAULT);
        // Fires for every touch event, not only release, so volume follows the drag. The SeekBar
        // handles the event first, so the progress read here is the value it shows.
        volLevel.setOnTouchListener(new View.OnTouchListener() {
         	public boolean onTouch(View v, MotionEvent m) {
          	v.onTouchEvent(m);
          	TextView volText = ((TextView) findViewById(R.id.schedvolindicator));
          	volText.setVisibility(View.VISIBLE);
          	volText.setText(Integer.toString(volLevel.getProgress()));
          	WakeupSchedule.volume.set(scheduleItem, volLevel.getProgress());
          	if (m.getAction() == MotionEvent.ACTION_UP)
                  volText.setVisibility(View.GONE);
          	// Returning true consumes the event, since the seek bar has already been given it
          	// above.
          	return true;
         	}
        });
        
        // Configure Source Select
        RelativeLayout ssource = (RelativeLayout) findViewById(R.id.sources);
        ssource.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
         		Intent i = new Intent(WakeupEditor.this, WakeupSources.class);
              startActivity(i);
            }
         });
        
        // Configure Playlist Select
        playlists = (RelativeLayout) findViewById(R.id.playlists);
        playlists.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
         		Intent i = new Intent(WakeupEditor.this, WakeupPlaylist.class);
                startActivity(i);
            }
         });
        
        // Determine whether adding a new schedule item or editing existing
        scheduleItem = this.getIntent().getIntExtra("ScheduleItem", -1);
        newItem = scheduleItem == -1;
        // A new schedule gets its default entry at once, so the listeners have an entry to index
        // before the playlists arrive.
        if (newItem)
        	loadCurrentScheduleItem();
    }
    
    /**
     * Works in two modes. With scheduleItem at -1, it appends one default value to each list and
     * sets the index without touching views. Otherwise it redraws every field from the lists at
     * scheduleItem. Every list must keep the same length, because one index addresses all of them.
     */
    void loadCurrentScheduleItem() {
    	if (scheduleItem == -1) {
    		// The new index is the current list size. For example, with 3 entries, scheduleItem
    		// becomes 3 and each add below fills position 3.
    		scheduleItem = WakeupSchedule.startTimeString.size();
    		// EVERYDAY is stored alongside the AllDays label, so the value and its text agree.
    		WakeupSchedule.daysOfTheWeek.add(WakeupSchedule.EVERYDAY);
    		WakeupSchedule.daysOfTheWeekString.add(getString(R.string.AllDays));
    		WakeupSchedule.enabled.add(true);
    		WakeupSchedule.endTimeEnabled.add(false);
    		WakeupSchedule.rampVolume.add(false);
    		// Defaults are an end time of 9:00 (disabled, shown as None) and a start time of 8:00.
    		WakeupSchedule.endHour.add(9);
    		WakeupSchedule.endMinute.add(0);
    		WakeupSchedule.endTimeString.add(getString(R.string.None));
    		// An empty playlist ID and source values of -1 mean nothing is chosen; the redraw
    		// tests sourceID == -1.
    		WakeupSchedule.playlistID.add("");
    		WakeupSchedule.sourceIndex.add(-1);
    		WakeupSchedule.sourceID.add(-1);
    		WakeupSchedule.startHour.add(8);
    		WakeupSchedule.startMinute.add(0);
    		if (ViewByRoom.twelveHrClock)
    			WakeupSchedule.startTimeString.add(getString(R.string.StartDefault));
    		else
    			WakeupSchedule.startTimeString.add(getString(R.string.StartDefault24));
    		WakeupSchedule.volume.add(SEEK_DEFAULT);
    	} else {
        	startTime = (TextView) WakeupEditor.this.findViewById(R.id.starttime);
        	startTime.setText(WakeupSchedule.startTimeString.get(scheduleItem));
            endTime = (TextView) WakeupEditor.this.findViewById(R.id.endtime);
            endTime.setText(WakeupSchedule.endTimeString.get(scheduleItem));

            TextView etL = ((TextView) findViewById(R.id.end));
         	// A disabled end time is greyed, both its label and its value, and the check box
         	// follows the stored flag.
         	if (WakeupSchedule.endTimeEnabled.get(scheduleItem)) {
         		endTime.setTextColor(getResources().getColor(R.color.black));
         		etL.setTextColor(getResources().getColor(R.color.black));
         		allowEndTime.setChecked(true);
         	} else {
         		endTime.setTextColor(getResources().getColor(R.color.gray));
         		etL.setTextColor(getResources().getColor(R.color.gray));
         		allowEndTime.setChecked(false);
         	}
         	
             allowRamp.setChecked(WakeupSchedule.rampVolume.get(scheduleItem));
             days = (TextView) WakeupEditor.this.findViewById(R.id.days);
             // Rebuilds the day text for this index from its stored days before it is read back.
             WakeupSchedule.convertDaysToString(scheduleItem);
             days.setText(WakeupSchedule.daysOfTheWeekString.get(scheduleItem));
             volLevel.setProgress(WakeupSchedule.volume.get(scheduleItem));
             playlistName = (TextView) WakeupEditor.this.findViewById(R.id.playlistname);
             TextView plL = (TextView) WakeupEditor.this.findViewById(R.id.playlist);
             sourceName = (TextView) WakeupEditor.this.findViewById(R.id.sourcename);
             
             // Playlist and Source selection
             if (WakeupSchedule.sourceID.get(scheduleItem) == -1) {
             	plL.setTextColor(getResources().getColor(R.color.gray));
             	playlistName.setTextColor(getResources().getColor(R.color.gray));
             	sourceName.setText(getString(R.string.NoneSel));
                playlistName.setText(getString(R.string.NoneSel));
             	playlists.setEnabled(false);
             } else {
             	plL.setTextColor(getResources().getColor(R.color.black));
             	playlistName.setTextColor(getResources().getColor(R.color.black));
             	// sourceIndex is a position in ViewByRoom.sourceNames, while sourceID is what is
             	// sent to the server.
             	sourceName.setText(ViewByRoom.sourceNames.get(WakeupSchedule.sourceIndex.get(scheduleItem)));
             	playlists.setEnabled(true);
             	if (WakeupSchedule.playlistID.get(scheduleItem) == "") 
             		playlistName.setText(getString(R.string.NoneSel));
             	else {
             		// Finds the stored ID in the fetched IDs with equals and shows the name at the
             		// same position.
             		if (CTPlaylistID != null)
             			for (int i = 0; i < CTPlaylistID.size(); i++)
             			 if (WakeupSchedule.playlistID.get(scheduleItem).equals(CTPlaylistID.get(i))) {
             				playlistName.setText(CTPlaylistName.get(i));
             			 }	 
             	}
          	}  
    	}
    }
    
    /**
     * Fetches the playlist list through CTRESTService and puts a leading NoPlaylists row with an
     * empty ID before the server's playlists. For example, 2 playlists from the server give lists
     * of 3, and picking position 0 stores the empty ID.
     */
    private class getPlaylists extends AsyncTask<Void, Void, Void> {
	    // Filled in the background and handed over in onPostExecute, so the screens only ever
	    // read whole lists.
	    ArrayList<String> names = new ArrayList<String>();
	    ArrayList<String> ids = new ArrayList<String>();
	  	 
	   @Override
	    protected Void doInBackground(final Void... arg) {
		    names.add(getString(R.string.NoPlaylists));
		    ids.add("");

		    // Get Playlists
		    JSONArray entries = CTRESTService.getCTPlaylists();
		    // On a null response only the leading row remains.
		    if (entries != null) {
		    	int count = entries.length();
		    	for (int i = 0; i < count; i++) {
		    		// optString returns an empty string for a missing key, so the two lists still
		    		// grow together.
		    		JSONObject obj = entries.optJSONObject(i);
		    		names.add(obj.optString("Name"));
		    		ids.add(obj.optString("PlaylistID"));
		    	}
		    }
		    return null;  
	  }
	   
	  @Override
	  protected void onPostExecute(Void arg) {
		  // Replaces the static references instead of changing the old lists, so an adapter
		  // already built keeps the list it was given.
		  CTPlaylistName = names;
		  CTPlaylistID = ids;
		  // This is the first refresh after start; a new item's default entry was made in onCreate.
		  loadCurrentScheduleItem();
	  }
	}

    @Override
	public void onStart() {
		super.onStart();
		
		// Get CT Playlists
	   playlistsTask = new getPlaylists().execute();
	 }
    
    /**
     * The Activity keeps a dialog after showDialog first creates it, so later opens of the same id
     * reuse it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        TimePickerDialog tp = null;
        switch (id) {
            case START_TIME_DIALOG_ID:
            	// The 24-hour flag is the inverse of twelveHrClock.
            	tp = new TimePickerDialog(this, 
                		mStartTimeSetListener, 
                		WakeupSchedule.startHour.get(scheduleItem), WakeupSchedule.startMinute.get(scheduleItem), 
                		!ViewByRoom.twelveHrClock);
            	break;
            case END_TIME_DIALOG_ID:
            	// Falls back to 9:00 if the end hour at this index is null.
            	if (WakeupSchedule.endHour.get(scheduleItem) != null) {
	            	tp = new TimePickerDialog(this, 
		            		mEndTimeSetListener, 
		            		WakeupSchedule.endHour.get(scheduleItem), WakeupSchedule.endMinute.get(scheduleItem), 
		            		!ViewByRoom.twelveHrClock);
            	} else {
	            	tp = new TimePickerDialog(this, 
		            		mEndTimeSetListener, 
		            		9, 0, 
		            		false);           		
            	}
            	break;
        }
        return tp;
    }    
    
    /**
     * Stores the picked start time, rebuilds its display text with timeAdjust, then redraws.
     */
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
    	    new TimePickerDialog.OnTimeSetListener() {
    	   public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    		   WakeupSchedule.startHour.set(scheduleItem, hourOfDay);
    		   WakeupSchedule.startMinute.set(scheduleItem, minute);
               WakeupSchedule.startTimeString.set(scheduleItem, WakeupSchedule.timeAdjust(WakeupSchedule.startHour.get(scheduleItem), WakeupSchedule.startMinute.get(scheduleItem)));
               loadCurrentScheduleItem();
    	   }
    	};
    	
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener =
       	new TimePickerDialog.OnTimeSetListener() {
       	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      	 	WakeupSchedule.endHour.set(scheduleItem, hourOfDay);
      	 	WakeupSchedule.endMinute.set(scheduleItem, minute);
              WakeupSchedule.endTimeString.set(scheduleItem, WakeupSchedule.timeAdjust(WakeupSchedule.endHour.get(scheduleItem), WakeupSchedule.endMinute.get(scheduleItem)));
              // Picking an end time also enables it, which the redraw then shows by ticking the
              // box.
              WakeupSchedule.endTimeEnabled.set(scheduleItem, true);
              loadCurrentScheduleItem();
    	  }
    };
    
    /**
     * Starts a background save of the entry at index and returns without waiting for it.
     */
    static void saveNewSched(int index) {
    	saveNewScheduleTask = new WakeupEditor.saveNewSchedule().execute(index);
    }
    
    /**
     * Static nested class, so it can run without an editor instance.
     */
    static class saveNewSchedule extends AsyncTask<Integer, Void, Void> {
  	  	 
        @Override
        protected Void doInBackground(final Integer... index) {
        	saveSched(index[0]);
        	return null;
        }
    }

    /**
     * Same save, but finish runs in onPostExecute, after the request has returned.
     */
    private class saveScheduleAndEnd extends AsyncTask<Integer, Void, Void> {
	  	 
      @Override
      protected Void doInBackground(Integer... index) {
          saveSched(index[0]);
          return null;
      }
      
	  @Override
	  protected void onPostExecute(Void s) {
		    finish();
	  }
	}    
    
    /**
     * Builds a relative URL from the entry at index. For example, zoneID 3, an existing entry and
     * index 2 give "zones/3/schedule/2/update?DaysOfTheWeek=...". Values are joined as-is, so
     * booleans become true or false. It is called from doInBackground in both save tasks.
     */
    static void saveSched(int index) {
		String url = "zones/" + 
				ViewByRoom.zoneID + 
				"/schedule/" + (newItem == true ? "add" : (Integer.toString(index) + "/update")) + 
				"?DaysOfTheWeek=" + WakeupSchedule.daysOfTheWeek.get(index) + 
				"&Enabled=" + WakeupSchedule.enabled.get(index) + 
				"&StartTimeHour=" + WakeupSchedule.startHour.get(index) + 
				"&StartTimeMinute=" + WakeupSchedule.startMinute.get(index) + 
				"&EndTimeEnabled=" + WakeupSchedule.endTimeEnabled.get(index) + 
				"&EndTimeHour=" + WakeupSchedule.endHour.get(index) + 
				"&EndTimeMinute=" + WakeupSchedule.endMinute.get(index) + 
				"&RampVolume=" + WakeupSchedule.rampVolume.get(index) + 
				"&Volume=" + WakeupSchedule.volume.get(index) + 
				"&SourceID=" + WakeupSchedule.sourceID.get(index) + 
				"&PlaylistID=" + WakeupSchedule.playlistID.get(index);
				// The returned data is not used.
				CTRESTService.getRESTData(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wake_sched, menu);
		return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	boolean result = true;
        switch (item.getItemId()) {
            case R.id.save_sched:
            	// Save schedule to server
            	WakeupSchedule.enabled.set(scheduleItem, true);
            	saveScheduleAndEndTask = new WakeupEditor.saveScheduleAndEnd().execute(scheduleItem);
                break;
            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing ViewByRoom and closes the screens
            // above it.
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
    	// Volume keys open VolHandler with Up/Down extras, and returning true keeps the system
    	// from handling the key.
    	if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {Intent i = new Intent(this, VolHandler.class); i.putExtra("Up", true); i.putExtra("Down", false); startActivity(i);}
    	else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {Intent i = new Intent(this, VolHandler.class); i.putExtra("Up", false); i.putExtra("Down", true); startActivity(i);}
		else result = super.onKeyDown(keyCode, event);
		return result;
    }
    
    @Override
    public boolean onSearchRequested() {
            // Returning true without starting a search means no search UI appears.
            return true;
    }
    
    @Override
    public void onDestroy() {
    	// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the fetch does not
    	// redraw this screen after it is destroyed.
    	super.onDestroy();
    	// Cleanup any remaining tasks used
    	if (playlistsTask != null) playlistsTask.cancel(true);
     }

}
