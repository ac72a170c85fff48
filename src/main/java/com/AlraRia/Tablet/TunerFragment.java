/*
 * Shows the tuner controls for the selected zone, driven by static state held in ViewByRoom.
 * onCreateView inflates the layout and looks up the fixed views. Each onStart then calls
 * loadTunerAndCommonButtons, which shows only the supported bands, enables direct tune, scan, step
 * and seek from the ViewByRoom.controls bits, and attaches listeners. Those listeners send REST
 * commands through background AsyncTasks that first wait while ViewByRoom.upDating is set. Cover
 * art is fetched over HTTP on another background task and falls back to the selected band's
 * drawable; listeners also set ViewByRoom.stopUpdates and stopUpdateTimer to pause and resume
 * updates.
 */
package com.AlraRia.Tablet;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TunerFragment  extends Fragment{
	  View topView;
	  private EditText directTune;
	  private Button currentBandButton;
	  int currentBand;
	  private static final String getImageURL= "/AlraRia/GetImage.ashx?ID=";
	  TextView [] metad= new TextView [ViewByRoom.NO_OF_METADATA_LINES];
	  TextView scan;
	  TextView tune;
	  TextView seek;
	  private Button scanStart;
		private Button tuneUp;
		private Button tuneDown;
		private Button seekDown;
		private Button seekUp;
		private Button softVolume;
		/**
		 * Static, so every instance of this fragment shares it; getImage sets it on its background
		 * thread.
		 */
		private static String currentArtworkID;
		/**
		 * Set by bandHandler to the drawable of the band whose name matches
		 * ViewByRoom.stationBand; getImage returns it when the artwork ID is null or empty.
		 */
		private static Drawable defaultCoverArt;
		private final static int UNKNOWN=0;
			/**
			 * Single-bit band codes: bandHandler tests them against
			 * ViewByRoom.mediaTypesSupported, and the chosen one becomes currentBand and the band
			 * number in the REST path.
			 */
			private final static int AM				=0x00000001;
			private final static int FM				=0x00000002;
			private final static int WX				=0x00000004;
			private final static int XM				=0x00000008;
			private final static int SIRIUS			=0x00000010;
			private final static int DAB			=0x00000020;
			private final static int DAB_PLUS		=0x00000040;
			private final static int RDS			=0x00000001;
			private final static int BANDS			=2;

			/**
			 * Capability bits, each tested against ViewByRoom.controls as (controls & bit)==bit,
			 * so a control is enabled only when its bit is set.
			 */
			private final static int CAN_SEEK_UP		= 0x00000004;
			private final static int CAN_SEEK_DOWN		= 0x00000008;
			private final static int CAN_SCAN			= 0x00000010;
			private final static int CAN_STEP			= 0x00000020;
			private final static int CAN_QUERY_PRESETS	= 0x00000040;
			private final static int CAN_SELECT_PRESETS	= 0x00000080;
			private final static int CAN_SAVE_PRESETS	= 0x00000100;
			private final static int CAN_DIRECT_TUNE_AMFM	= 0x00000200;
			private final static int CAN_DIRECT_TUNE_XM_SIRIUS	= 0x00000400;
			private final static int CAN_DIRECT_TUNE_DAB		= 0x00000800;
		 private final static int NONE=0x00000000;
	
		private final static int I_NET_RADIO		=0x00000100;
		/**
		 * Milliseconds, used for both the connect and the read timeout.
		 */
		private final static int URL_TIMEOUT		=5000;
	  AsyncTask<String, Void, Drawable> imageTask;
	  /**
	   * Added only to URLs built from a server artwork ID, not to IDs that already start with
	   * "http".
	   */
	  private static String imageTransform="&Transform=1&Width=600&Height=600&Reflection=20";

	  
	  @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  
		 
	    topView = inflater.inflate(R.layout.tuner,container,false);
	   
	    // Only finds views and sets the volume listener; band and capability state is applied in
	    // onStart so it is refreshed each time the fragment starts.
	    setUpTuner();
	    return topView;
	    }

	   @Override
	    public void onStart() {
		  
		   super.onStart();
		   
		    // The options menu is invalidated only when the device type actually changes to the
		    // tuner.
		    if (ViewByRoom.currentDevice!=ViewByRoom.TUNER_TYPE){
		    		ViewByRoom.currentDevice=ViewByRoom.TUNER_TYPE;
		    		getActivity().invalidateOptionsMenu();
		    }
		   loadTunerAndCommonButtons();
		   displayCoverArt(ViewByRoom.artworkURI);
	   }
	 private void setUpTuner(){
		 
		 softVolume= (Button) topView.findViewById(R.id.softvol);
		 
		 softVolume.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                
            	Intent intent= new Intent(getActivity(), VolHandler.class);
		   		startActivity(intent);

            	}	  
            });  
		 directTune= (EditText) topView.findViewById(R.id.freq);
				
		 
	
		 scan= (TextView)topView.findViewById(R.id.scan);

		 scanStart= (Button)topView.findViewById(R.id.scanstart);

		 tune= (TextView)topView.findViewById(R.id.tune);
		 
		
		 seek= (TextView)topView.findViewById(R.id.seek);
		 
	 }
    
  void loadTunerAndCommonButtons(){
	  // getActivity() returns null once the fragment is detached; then no button state or listener
	  // is set up.
	  ViewByRoom tuneractivity= (ViewByRoom) getActivity();
		if(tuneractivity!=null){

  		
  			
  			 tuneractivity.loadPowerButton();
  			
  		
		// The band buttons must be handled before the direct-tune check, because bandHandler sets
		// currentBand; if no band name matches, currentBand keeps its old value (0 at first),
		// which disables direct tune.
		Button amBand= (Button) topView.findViewById(R.id.amband);
		bandHandler(amBand, AM, "AM", R.drawable.amfm);
		Button fmBand= (Button) topView.findViewById(R.id.fmband);
		bandHandler(fmBand, FM, "FM", R.drawable.amfm);
		Button wxBand= (Button) topView.findViewById(R.id.wxband);
		bandHandler(wxBand, WX, "WX", R.drawable.weather1);
		Button dabBand= (Button) topView.findViewById(R.id.dabband);
		bandHandler(dabBand, DAB, "DAB", R.drawable.dab);
		Button dabPlusBand= (Button) topView.findViewById(R.id.dabplusband);
		bandHandler(dabPlusBand, DAB_PLUS, "DAB+", R.drawable.dab_plus);
		Button siriusBand= (Button) topView.findViewById(R.id.siriusband);
		bandHandler(siriusBand, SIRIUS, "Sirius", R.drawable.sirius);
		Button xmBand= (Button) topView.findViewById(R.id.xmband);
		bandHandler(xmBand, XM, "XM", R.drawable.xm);
		// Direct tune needs the capability bit for the current band's family, e.g. controls 0x200
		// with currentBand FM (2) enables the field, while XM (8) under that same mask leaves it
		// disabled.
		if (((ViewByRoom.controls & CAN_DIRECT_TUNE_AMFM)==CAN_DIRECT_TUNE_AMFM && (currentBand==AM|| currentBand==FM || currentBand==WX))
				||(((ViewByRoom.controls & CAN_DIRECT_TUNE_XM_SIRIUS)==CAN_DIRECT_TUNE_XM_SIRIUS) && (currentBand==XM || currentBand==SIRIUS))
				||(((ViewByRoom.controls & CAN_DIRECT_TUNE_DAB)==CAN_DIRECT_TUNE_DAB) && (currentBand==DAB || currentBand==DAB_PLUS))){
			
				directTune.setEnabled(true);
				// The two-element default keeps s[1] valid when the title or station is null.
				// Example: station "FM:101.1" gives ["FM","101.1"], and the field shows "101.1".
				// A name without ':' leaves the field empty.
				String [] s={"",""};
				if (ViewByRoom.songTitle!=null && ViewByRoom.stationName!=null){
					 s= ViewByRoom.stationName.split(":");
				}
				
				directTune.setText(s.length>1? s[1]: "");
		}else
		{
			directTune.setEnabled(false);
		}
		
		// Tapping the field clears it and pauses updates with a counter of 10, against 2 for a
		// band click.
		directTune.setOnClickListener(new OnClickListener(){
		        public void onClick(View v){
		            
		        	((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
		        	directTune.setText("");
		        	ViewByRoom.stopUpdates=true;
					ViewByRoom.stopUpdateTimer=10;
		        }	  
		});
		
		directTune.setOnKeyListener(new OnKeyListener(){
		    

			// Only ENTER on ACTION_DOWN is consumed; other keys and ACTION_UP return false so the
			// EditText still handles normal typing.
			public boolean onKey(View V, int keyCode, KeyEvent event) {
				boolean  bReturnValue=true;
			    if(event.getAction() == KeyEvent.ACTION_DOWN){
			    	
			    switch(keyCode)
			    {
			              case KeyEvent.KEYCODE_ENTER:
			            	  InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			            	    imm.hideSoftInputFromWindow(directTune.getWindowToken(), 0);
			            	   // E.g. text "101.1" produces the path
			            	   // zones/<zoneID>/tuner/band/-1/tune/101.1; updates resume as soon
			            	   // as the task is started.
			            	   String[] args={"tune",directTune.getText().toString()};
			            	   new tuning().execute(args); 
			            	   ViewByRoom.stopUpdates=false;
			            	   break;

			    default:  bReturnValue=false;
			    }
			    }
			    else
			    {
			    	bReturnValue=false;
			    }
				return bReturnValue;
			}
			});
		
	
		
		if ((ViewByRoom.controls & CAN_SCAN)==CAN_SCAN){
				scan.setTextColor(getResources().getColor(R.color.white));
				scanStart.setEnabled(true);
				scanStart.setTextColor(getResources().getColor(R.color.white));	
 			}
 		else
 		{		scan.setTextColor(getResources().getColor(R.color.lightgray));
				scanStart.setEnabled(false);
				scanStart.setTextColor(getResources().getColor(R.color.black));
 		}
 		
 
		scanStart.setOnClickListener(new OnClickListener(){
			        public void onClick(View v){
			            
			        	((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
			        	String args[]={"Scan","start"};
						// The button's own label holds the scan state: "Start" sends Scan/start
						// and relabels to Stop, anything else sends Scan/stop and relabels to
						// Start.
						if (scanStart.getText().equals(getString(R.string.Start)))
						{	
							new tuning().execute(args); 
							scanStart.setText(getString(R.string.Stop));
						}
						else 
						{	args[1]="stop";
							new tuning().execute(args); 
							scanStart.setText(getString(R.string.Start));
						}
						}
								
			  });
				

			tune.setTextColor(getResources().getColor(R.color.white));
	
			tuneUp= (Button) topView.findViewById(R.id.tuneup);
		
			tuneDown= (Button) topView.findViewById(R.id.tunedown);
		
		 // One capability bit enables both step directions together.
		 if ((ViewByRoom.controls & CAN_STEP)==CAN_STEP){
			tuneUp.setEnabled(true);
		
			tuneDown.setEnabled(true);
		}
		else
		{		tune.setTextColor(getResources().getColor(R.color.lightgray));
				tuneUp.setEnabled(false);
				tuneDown.setEnabled(false);
		}
		 
				
		tuneUp.setOnClickListener(new OnClickListener(){
		        public void onClick(View v){
		            
		        	((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
		        	ViewByRoom.stopUpdates=false;
		        	String[] args={"step","up"};
			   		new tuning().execute(args); 	   
		        }	  
		});

		tuneDown.setOnClickListener(new OnClickListener(){
		        public void onClick(View v){
		            
		        	((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
		        	ViewByRoom.stopUpdates=false;
		        	String[] args={"step","down"};
			   		new tuning().execute(args);  
		        }	  
		});

		 // The seek label starts gray and turns white if either seek direction is enabled below.
		 seek.setTextColor(getResources().getColor(R.color.lightgray));
		
		 seekUp= (Button) topView.findViewById(R.id.seekup);
		if ((ViewByRoom.controls & CAN_SEEK_UP)==CAN_SEEK_UP){
			seekUp.setEnabled(true);
			seek.setTextColor(getResources().getColor(R.color.white));
		}
		else
		{			
			seekUp.setEnabled(false);
		}
		
		 
		
		seekUp.setOnClickListener(new OnClickListener(){
		        public void onClick(View v){
		            
		        	((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
		        	ViewByRoom.stopUpdates=false;
		        	String[] args={"seek","up"};
			   		new tuning().execute(args); 	
		        }	  
		});
		
		seekDown= (Button) topView.findViewById(R.id.seekdown);
		if ((ViewByRoom.controls & CAN_SEEK_DOWN)==CAN_SEEK_DOWN){
			seekDown.setEnabled(true);
			seek.setTextColor(getResources().getColor(R.color.white));
		}
		else
		{
			seekDown.setEnabled(false);
		}
		
			
		seekDown.setOnClickListener(new OnClickListener(){
	        public void onClick(View v){
	            ((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
	        	ViewByRoom.stopUpdates=false;
	        	String[] args={"seek","down"};
		   		new tuning().execute(args); 	
	        }	  
		});
		
		displayMetadata();
  		displayCoverArt(ViewByRoom.artworkURI);	
 		// Keeps the soft keyboard hidden when the fragment is shown, even though the layout holds
 		// an EditText.
 		tuneractivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
  }
    
  /**
   * The band code is stored as the button's tag so the shared click handler can read it back; a
   * button is shown only if every bit of code is in mediaTypesSupported, and bold marks the band
   * whose name equals ViewByRoom.stationBand, e.g. "DAB+".
   */
  private void bandHandler(Button bandButton, int code, String bandname, int imageID){
		if ((ViewByRoom.mediaTypesSupported & code)==code){	  
			bandButton.setTag(code);
			bandButton.setVisibility(View.VISIBLE);
 			if (bandname.equals(ViewByRoom.stationBand)){
 				bandButton.setTypeface(null, Typeface.BOLD);
 				defaultCoverArt= getResources().getDrawable(imageID);
 				((ImageView) topView.findViewById(R.id.coverart)).setImageDrawable(getResources().getDrawable(imageID));
 				currentBandButton=bandButton;
 				currentBand=code;
 			}
 			else
 			{	
 				bandButton.setTypeface(null, Typeface.NORMAL);
 			}
 		}
 		else
 		{	 bandButton.setVisibility(View.GONE);
 		
 		}
		bandButton.setOnClickListener(new OnClickListener(){
		        public void onClick(View v) {
		        	((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
		        	ViewByRoom.stopUpdates=true;	
		        	ViewByRoom.stopUpdateTimer=2;
		        	// The click pauses updates with a counter of 2, sends the band change, and
		        	// updates the bold button and currentBand locally before the server answers.
		        	int bandClicked= (Integer)v.getTag();
					new sendBandChange().execute(bandClicked);
		           
		        	if (currentBandButton!=null)
		        		currentBandButton.setTypeface(null, Typeface.NORMAL);
			        ((Button) v).setTypeface(null, Typeface.BOLD);
				    currentBandButton=(Button)v;
				    currentBand=(Integer)v.getTag();
				    displayCoverArt(ViewByRoom.artworkURI);	
		        	}
		  });
 	}
  
  /**
   * Sends zones/<zoneID>/tuner/band/<code>, e.g. FM gives .../band/2, then re-enables updates once
   * the request returns.
   */
  private class sendBandChange extends  AsyncTask<Integer, Void, Void> {
	  protected Void doInBackground(Integer... args) {
		  long timeOut=SystemClock.elapsedRealtime();
		  // wait up to 15 seconds for a running update to finish
		  while(ViewByRoom.upDating && SystemClock.elapsedRealtime()<timeOut+15000)
			  ;
		  CTRESTService.getRESTData("zones/"+ViewByRoom.zoneID+"/tuner/band/" + args[0]);
		  ViewByRoom.stopUpdates=false;
		  return null;
	  }
  }

  /**
   * Sends band -1 with a command and argument, e.g. {"seek","up"} gives
   * zones/<zoneID>/tuner/band/-1/seek/up; unlike sendBandChange it leaves stopUpdates alone, so
   * callers set it.
   */
  private class tuning extends  AsyncTask<String, Void, Void> {
	  protected Void doInBackground(String... args) {
		  long timeOut=SystemClock.elapsedRealtime();
		  // wait up to 15 seconds for a running update to finish
		  while(ViewByRoom.upDating && SystemClock.elapsedRealtime()<timeOut+15000)
			  ; 
		  CTRESTService.getRESTData("zones/"+ViewByRoom.zoneID+"/tuner/band/-1/" + args[0]+"/"+args[1]);
		  return null;
	  }
  }
  
  /**
   * metad holds the views of this fragment's layout. Four lines are filled, so
   * NO_OF_METADATA_LINES must be at least 4.
   */
  private void displayMetadata(){
	  metad[0]=(TextView) topView.findViewById(R.id.metadata0) ;
	  metad[1]=(TextView) topView.findViewById(R.id.metadata1) ;
	  metad[2]=(TextView) topView.findViewById(R.id.metadata2) ;
	  metad[3]=(TextView) topView.findViewById(R.id.metadata3) ;
	  
	  // With displayInfo present, optString(i) gives "" for a missing index, so fewer than four
	  // entries blank the remaining lines.
	  if (ViewByRoom.displayInfo!=null)
		  for (int i=0;i<4;i++){
			  metad[i].setText(ViewByRoom.displayInfo.optString(i));
		  	}
	   else {
		   metad[0].setText(ViewByRoom.songTitle);
		   metad[1].setText(ViewByRoom.artists);
		   metad[2].setText(ViewByRoom.albumName);
		   metad[3].setText(ViewByRoom.genres);
	   }
	  
	  
  }

  /**
   * Each call starts a new background fetch and keeps the latest task in imageTask.
   */
  private void displayCoverArt(String newArtworkID){
	  imageTask= new  getImage().execute(newArtworkID);
  }
  
  private static Drawable ImageOperations( final Context ctx, String awID, final String saveFilename, final String transform) {
	  
	    HttpURLConnection urlConnection = null;
	    
	    if (!awID.startsWith("http"))
	    		awID="http://" + ViewByRoom.serverIP+ getImageURL + Uri.encode(awID)+transform;
	    
	    Drawable d = null;

	    try {
	    	URL url = new URL(awID);
	        urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setConnectTimeout(URL_TIMEOUT);
	        urlConnection.setReadTimeout(URL_TIMEOUT);
	       
	        InputStream in = new BufferedInputStream(urlConnection.getInputStream());	
	        d = Drawable.createFromStream(in, "src");
	    
	    }
	    catch (Exception e) {
	    	 Log.e("MediaPlayer", "Artwork exception:" + e.toString());
	      
	    }
	    finally {
	      // The connection is closed whether decoding succeeded or failed.
	      if (urlConnection!=null)
	    	  urlConnection.disconnect();
	    }
	    
	    return d;  
	  }
  
	  private class getImage extends  AsyncTask<String, Void, Drawable> {
		 
		  protected Drawable doInBackground(String... newArtworkID) {
			  	currentArtworkID=newArtworkID[0];
			  
			  	// A null or empty ID yields defaultCoverArt, which is itself null until
			  	// bandHandler has matched a band.
			  	return  ((currentArtworkID!=null)&&(!currentArtworkID.equals("")))? ImageOperations(getActivity(),currentArtworkID,"image.jpg",imageTransform): defaultCoverArt;
		  }
		  
	      protected void onPostExecute(Drawable image) {
	          super.onPostExecute(image);
		  if (!isCancelled()){
		    	  ImageView coverArt= (ImageView) topView.findViewById(R.id.coverart);
		    	  // A null result (failed fetch or no default) leaves the current cover art
		    	  // unchanged.
		    	  if (image!=null){
	            		coverArt.setImageDrawable(image);             		
	            	}
		    	}
	      }
		  
	  } 
}
