/*
 * Shows a volume popup for the current zone and sends each change to the REST service. Either a
 * seek bar (absolute level) or up/down buttons (relative steps) is shown, chosen from the
 * controller feature flag and the zone's control type. Hardware keys, buttons and the seek bar all
 * move the same seek bar progress. A background AdjustVolume task polls that progress every half
 * second and sends a request when it has changed, reading the label that showIndicator maintains
 * to get the step direction. The shared endTimer flag stops the polling, and the popup closes one
 * second after release, after about three idle seconds, or on back.
 */
package com.AlraRia.Tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class VolHandler extends Activity 
{
	RelativeLayout volumeButtons;
	SeekBar volumeLevel;
	TextView volIndicator;
	Button volUp;
	Button volDn;
	boolean hardwareVolume = true;
	/**
	 * True while an AdjustVolume task runs; each launch site checks it so a second poller is not
	 * started alongside a running one.
	 */
	boolean adjustingVolume = false;
	/**
	 * Last level sent, or the starting level; the poller sends a request only when the seek bar
	 * progress differs from it.
	 */
	int previousVolume;
	private static final int SMALL_VOL_CHANGE = 1;
	/**
	 * Counts key-down events of a held volume key; see onKeyDown.
	 */
	int repeatCount = 0;
	/**
	 * Delay in milliseconds that endVolumeControl waits before closing the popup.
	 */
	int timeOut = 1000;
	/**
	 * Set when the popup is closing; it ends the AdjustVolume loop at its next check and keeps
	 * stopVolumeControl from scheduling a second close.
	 */
	boolean endTimer = false;
	
	/**
	 * Pending delayed close, kept so startVolumeControl can cancel it when the user touches the
	 * control again.
	 */
	AsyncTask<Void, Void, Void> endVolumeControlTask = null;

    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        setContentView(R.layout.volumepopup);
		Intent intent = getIntent();
        
		volumeLevel = (SeekBar)findViewById(R.id.volumelevel);
		volumeLevel.setMax(ViewByRoom.maxVolume);
	
		volIndicator = (TextView)findViewById(R.id.volume);
		
		volUp = (Button)findViewById(R.id.volUp);
		volUp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				volumeLevel.incrementProgressBy(1);
				showIndicator(true);
			}
		});
		volDn = (Button)findViewById(R.id.volDn);
		volDn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				volumeLevel.incrementProgressBy(-1);
				showIndicator(false);
			}
		});
		
		//relative up/down buttons when the controller or zone requires them, otherwise the seekbar
		if((ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY || ViewByRoom.volumeControlType == 2) {
			// Relative mode centres the level so it can move both up and down; each step is
			// reported as a direction, not a number.
			ViewByRoom.volume = ViewByRoom.maxVolume / 2;
			findViewById(R.id.volButtons).setVisibility(View.VISIBLE);
			volumeLevel.setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.volButtons).setVisibility(View.GONE);
			volumeLevel.setVisibility(View.VISIBLE);
		}
		// Opened by a hardware key, so the on-screen buttons stay hidden even in relative mode.
		if(intent.hasExtra("Up") || intent.hasExtra("Down")) {
			findViewById(R.id.volButtons).setVisibility(View.GONE);
		}
		
		volumeLevel.setProgress(ViewByRoom.volume);
	
		volumeLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			public void onStartTrackingTouch(SeekBar arg0) 
			{
				startVolumeControl();
				if(!adjustingVolume) {
					adjustingVolume = true;
					new AdjustVolume().execute();
				}
				
			}
			public void onStopTrackingTouch(SeekBar arg0)
			{
				stopVolumeControl();
			}
		  
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// In relative mode the number means nothing to the user, so the label keeps the
				// +/- run built by showIndicator.
				if((ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY || ViewByRoom.volumeControlType == 2)
					return;
				
				volIndicator.setText(Integer.toString(progress));
				ViewByRoom.volume = progress;
			}
		});
		
		// Baseline for the poller: nothing is sent until the progress moves away from this value.
		previousVolume = volumeLevel.getProgress();
		
		if(!adjustingVolume) {
			adjustingVolume = true;
			new AdjustVolume().execute();
		}
		
		// A present Up extra whose value is false falls through to the Down check.
		if(intent.hasExtra("Up") && intent.getBooleanExtra("Up", true)) {
			volumeLevel.incrementProgressBy(1);
			showIndicator(true);
		}
		else if(intent.hasExtra("Down") && intent.getBooleanExtra("Down", true)) {
			volumeLevel.incrementProgressBy(-1);
			showIndicator(false);
		}
		else { //opened without a hardware volume key
			
			if((ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY || ViewByRoom.volumeControlType == 2)
				volIndicator.setText(getString(R.string.Vol) + "\n");
			else
				showIndicator(true);
			hardwareVolume = false;
				
		}
    }
    
    private class AdjustVolume extends AsyncTask<Void, Void, Boolean> {

    	@Override
		protected Boolean doInBackground(Void... args) {

			// Counts polls since the last change and is reset on each send, so the loop ends after
			// six quiet polls of 500 ms, roughly three seconds.
			int unchangedVolumeCounter = 0;

			while (!endTimer && unchangedVolumeCounter < 6) {
				/*
				 * With relative volume control, send an up or down step and
				 * reset the local level to the middle.
				 */
				if ((previousVolume != volumeLevel.getProgress()) // new vol num from UI
						&& (((ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) || (ViewByRoom.volumeControlType == 2))) { // and relative control
					// set volume to the middle
					CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID
							+ "?AdjustVolume="
							+ (volIndicator.getText().toString().contains("+") ? 2
									: -2));
					// The step sent above is +2 when the label holds any '+', else -2; re-centring
					// the progress here makes the next press register as a change again.
					unchangedVolumeCounter = 0;
					volumeLevel.setProgress(ViewByRoom.maxVolume / 2);
					previousVolume = ViewByRoom.maxVolume / 2;
				} else if (previousVolume != volumeLevel.getProgress()) { // new vol num from UI
					CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID
							+ "?Volume="
							+ volumeLevel.getProgress());
					unchangedVolumeCounter = 0;
					previousVolume = volumeLevel.getProgress();
				}
				SystemClock.sleep(500);
				unchangedVolumeCounter++;
			}
			// Cleared before the final request so a new press can start a fresh poller.
			adjustingVolume = false;

			// A final request is sent on every exit: a single step of ±1 in relative mode when the
			// label holds a +/- run, otherwise the current absolute level.
			if (((ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY || ViewByRoom.volumeControlType == 2)
					&& !volIndicator.getText().equals(getString(R.string.Vol)
							+ "\n")) {
				CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID
						+ "?AdjustVolume="
						+ (volIndicator.getText().toString()
								.contains("+") ? 1 : -1));
			} else {
				CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID
						+ "?Volume="
						+ volumeLevel.getProgress());
			}
			// True means the loop ended through inactivity rather than through endTimer.
			if (unchangedVolumeCounter >= 6)
				return true;
			else
				return false;
		}

		protected void onPostExecute(Boolean timeout) { 
			super.onPostExecute(timeout);
			
			// When endTimer ended the loop, nothing is done here.
			if(timeout) {
				ViewByRoom.disableReturnFromSleep = true;
				endTimer = true;
				finish();
			}
		}
	}
    
    /**
     * Relative mode builds 'Vol', a newline and a run of signs: a press in the same direction
     * appends a sign, while a change of direction or a full run of five restarts at one sign.
     * Example: '+++++' then up gives '+'; '++' then down gives '-'. Absolute mode shows the number
     * and stores it in ViewByRoom.volume.
     */
    private void showIndicator(boolean up) {
    	if ((ViewByRoom.controllerFeatures & Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY) == Setup.SUPPORT_RELATIVE_VOLUME_CONTROL_ONLY || ViewByRoom.volumeControlType == 2) {
    		// need to send up/down commands to server
    		if(volIndicator.getText().equals("")) {
    			volIndicator.setText(getString(R.string.Vol) + "\n");
    		}
    		
    		if (up
    				&& (volIndicator.getText().equals(getString(R.string.Vol) + "\n+++++") 
    						|| volIndicator.getText().toString().contains("-"))) {
    			volIndicator.setText(getString(R.string.Vol) + "\n+");
    		}
    		else if (!up
    				&& (volIndicator.getText().equals(getString(R.string.Vol) + "\n-----") 
    						|| volIndicator.getText().toString().contains("+"))) {
    			volIndicator.setText(getString(R.string.Vol) + "\n-");
    		}
    		else {
    			volIndicator.setText(volIndicator.getText() + (up ? "+" : "-"));
    		}
    	}
    	else {
    		volIndicator.setText(Integer.toString(volumeLevel.getProgress()));
			ViewByRoom.volume = volumeLevel.getProgress();
    	}
    }
    

    @Override
	public boolean onKeyDown(int keycode, KeyEvent e) 
	{
		switch(keycode) {
		    case KeyEvent.KEYCODE_VOLUME_DOWN:
		    	// Auto-repeat acts on one event in four: the first press acts and sets the count
		    	// to 1, repeats raise it to 2, 3, then 4, which resets it to 0 so the next repeat
		    	// acts.
		    	if(repeatCount != 0) {
		    		repeatCount++;
		    		if(repeatCount > 3)
		    			repeatCount = 0;
		    	}
		    	else {
		    		repeatCount++;
		    		startVolumeControl(); 
		    		volumeLevel.incrementProgressBy(-1);
		    		if(!adjustingVolume) {
						adjustingVolume = true;
						new AdjustVolume().execute();
					}
		    		showIndicator(false);
		    	}
		       return true;
		    case KeyEvent.KEYCODE_VOLUME_UP:
		    	if(repeatCount != 0) {
		    		repeatCount++;
		    		if(repeatCount > 3)
		    			repeatCount = 0;
		    	}
		    	else {
		    		repeatCount++;
		    		startVolumeControl(); 
		    		volumeLevel.incrementProgressBy(1);
		    		if(!adjustingVolume) {
						adjustingVolume = true;
						new AdjustVolume().execute();
					}
		    		showIndicator(true);
		    	}
		        return true;
		}
		
		return super.onKeyDown(keycode, e);
	}
    
	@Override
	public boolean onKeyUp(int keycode, KeyEvent e)
	{
		switch(keycode) {
	    	case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	case KeyEvent.KEYCODE_VOLUME_UP:
	    		stopVolumeControl();
	    		// Reset so the next press acts at once.
	    		repeatCount = 0;
	    		return true;
		}
		return super.onKeyUp(keycode, e);
	}
	
	private void startVolumeControl()
	{
		// Cancels a pending delayed close so the popup stays open while the user keeps adjusting;
		// cancel interrupts its sleep, and AsyncTask skips onPostExecute for a cancelled task.
		if(endVolumeControlTask != null && endTimer) {
			endVolumeControlTask.cancel(true);
			endTimer = false;
		}
		
		// The caller's step is applied on top of the shared level set here.
		volumeLevel.setProgress(ViewByRoom.volume);
	}
	
	private void stopVolumeControl()
	{
		// Schedules the close once; while endTimer is set, a second release does nothing. Setting
		// the flag also ends the poller, which then sends its final request.
		if(!endTimer) {
			endVolumeControlTask = new endVolumeControl().execute();
			endTimer = true;
		}
		
	}
		
	//finishes the activity once the inactivity timeout has passed
	private class endVolumeControl extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... args) {	
			// Waits on a background thread so the UI stays responsive during the delay.
			SystemClock.sleep(timeOut);	
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) { 
			super.onPostExecute(v);
			// Sets the same ViewByRoom flag as the timeout and back paths before finishing.
			ViewByRoom.disableReturnFromSleep = true;
			endTimer = true;
			finish();
		}
	}
	
	@Override
	public boolean onSearchRequested() 
	{
		// Consumes the search key without starting a search.
		return true;
	}
    
    @Override
	public void onBackPressed()
	{
		ViewByRoom.disableReturnFromSleep = true;
		endTimer = true;
		finish();
	}

    @Override
    public void onPause() {
    	// Ends the poller when the popup leaves the foreground; the poller still sends its final
    	// request.
    	endTimer = true;
    	
    	super.onPause();
    }
}
