/*
 * Runs the main tablet screen for one room: it shows what that room is playing and sends commands
 * to the server in response to the user. onCreate reads the saved connection settings. It then
 * either opens SystemSetup on a first run, or asks CTInit to connect and shows a status dialog. A
 * broadcast receiver is active between onStart and onStop. A NEW_INFO_FOUND broadcast makes it
 * start a background fetch of zone, now-playing and source data, and a MESSAGE broadcast makes it
 * show a dialog or count a missed contact. When a fetch finishes, updateUI picks a media player,
 * tuner or fallback fragment by source type and refreshes the queue pane. Power buttons, menu
 * items and volume keys pass request paths to CTRESTService.getRESTData on background tasks, or
 * open other activities.
 */
package com.AlraRia.Tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Most state lives in static fields, so it outlives any single instance of the activity. This
 * class reads and writes that state from both the UI thread and background tasks.
 */
public class ViewByRoom extends Activity {

	/**
	 * saveAppVersion stores this value when it differs from the stored previousAppMajorVersion.
	 */
	static final int APP_MAJOR_VERSION = 4;
	static final int MIN_ALRARIA_MAJOR_VERSION = 5;
	/**
	 * Private broadcast action. When it arrives, CTInfoReceiver dismisses the status dialog and
	 * starts the current-info fetch.
	 */
	private static final String NEW_INFO_FOUND = "com.AlraRia.action.INFO_FOUND";
	static final String CHECK_CT_SERVICE = "com.AlraRia.action.START_SERVICE";
	/**
	 * Broadcast action whose int extra "Type" selects the branch CTInfoReceiver takes.
	 */
	static final String MESSAGE = "com.AlraRia.action.CT_INFO_MESSAGE";
	static final int GO_TO_NOW_PLAYING = 1;
	static final int CTINIT_ACTIVITY = 5;
	static final int CT_NOT_FOUND = 6;
	static final int ROOMS_ACTIVITY = 8;
	static final int SYSTEM_SETUP_ACTIVITY = 9;
	static final int SELECTSOURCE_ACTIVITY = 6;
	static final int SELECTMUSIC_ACTIVITY = 7;
	static final int PLAYLIST_NAME_ACTIVITY = 10;
	static final int ADD_PLAYLIST_NAME = 8;
	/**
	 * Each permission flag holds its own bit, so the flags can be combined with OR and tested with
	 * AND.
	 */
	static final int ALLOW_ADD_TO_QUEUE = 0x00001000;
	static final int ALLOW_SELECT = 0x00002000;
	static final int ALLOW_REFRESH = 0x00004000;
	static final int ALLOW_DELETE = 0x00008000;
	static final int ALLOW_EJECT = 0x00010000;
	static final int ALLOW_SORT_AND_INDEX = 0x00020000;
	static final int ALLOW_MOVE = 0x00100000;
	static final int ALLOW_RENAME = 0x00080000;
	static final int ALLOW_SEARCH = 0x00200000;
	static final int EXCLUDE_SELEXT_OVERRIDE = 0x00040000;
	static final int CANCEL_DIALOG = 10;
	static final int EDIT_PLAYLIST = 11;
	static final int SHOW_DIALOG = 11;
	static final int UPDATE_UI = 8;
	static final int VIEW_QUEUE_ACTIVITY = 14;
	static final int SLEEP_SCHEDULE_ACTIVITY = 12;
	static final int ADD_DIALOG = 12;
	static final int ROOM_SETUP_ACTIVITY = 13;
	static final int ON_ACTIVITY_RESULT = 2;
	/**
	 * Media item kinds, one bit per kind, from 0x01 up to 0x100.
	 */
	static final int CONTINUOUS_STREAM = 0x00000040;
	static final int GROUPED_COLLECTION = 0x00000010;
	static final int MEDIA_ITEM_COLLECTION = 0x00000008;
	static final int MEDIA_ITEM_STATION = 0x00000004;
	public static final int MEDIA_ITEM_STREAM = 0x00000002;
	static final int MEDIA_ITEM_TRACK = 0x00000001;
	static final int PLAYLIST = 0x00000020;
	static final int SELECT_ITEMS_BY_IMAGE_RECOMMENDED = 0x00000100;
	static final int START_WOL_DIALOG = 4;
	static final int START_WOL = 5;
	/**
	 * Source type codes that updateUI compares with sourceType and currentDevice.
	 * MEDIA_PLAYER_TYPE and TUNER_TYPE get their own fragments; any other value falls to
	 * UnknownFragment.
	 */
	static final int EXTERNAL_DEVICE_TYPE = 4;
	static final int MEDIA_PLAYER_TYPE = 1;
	static final int TUNER_TYPE = 2;
	static final int UNKNOWN_TYPE = 0;
	static final int BITWISE_TYPE = 8;
	static final int GOT_SOURCESINFO = 0x00004000;
	static final int GOT_SONGSINFO = 0x00008000;
	static final int GOT_ZONESINFO = 0x00002000;
	static final int GOT_SYSTEMINFO = 0x00001000;
	static final int GOT_APPINFO = 0x00000400;
	static final int FIRST_START = 0x00000000;
	static final int STARTED_SYSTEM_SETUP = 0x00000001;
	static final int NEW_IP = 0x00000002;
	static final int RESULT_BAD_IP = 3;
	static final int RESULT_LICENSE_FAIL = 4;
	static final int RESULT_SOURCE_CHANGE = 6;
	static final int RESULT_ZONE_CHANGE = 5;
	static final int RESULT_WIFI_STARTED = 7;
	static final int FOUND_POSSIBLE_SERVERS = 0x00000080;
	static final int FOUND_SERVER = 0x00000100;
	static final int NO_SERVER = 0x00000200;
	static final int SEARCHING_FOR_SERVER = 0x00000040;
	static final int STARTING_WIFI = 0x00000020;
	/**
	 * Message type codes read from the "Type" extra in CTInfoReceiver, together with
	 * START_WOL_DIALOG, START_WOL, CT_NOT_FOUND and SHOW_DIALOG.
	 */
	static final int NOT_CONNECTED = 14;
	static final int UPDATE_ALRARIA = 13;
	static final int UNKNOWN_MESSAGE = 0;
	static final int ERROR_MESSAGE = 1;
	static final int RECEIVED_BROADCAST = 0x00000010;
	static final int SENT_BROADCAST = 0x00000004;
	static final int VERIFY_CONNECTION_WITH_CT = 7;
	static final int WIFI_OFF = 3;
	static final int SYSTEM_MESSAGE = 2;
	/**
	 * Playback status codes. status starts at STOPPED, and updateUI moves the queue's song index
	 * only while status is not STOPPED.
	 */
	static final int PAUSED = 1;
	static final int PLAYING = 2;
	static final int STOPPED = 0;
	/**
	 * Private preferences file that holds the connection and demo settings read in onCreate, plus
	 * the version written by saveAppVersion.
	 */
	public static final String PREFS_NAME = "CTPrefsFile";
	static boolean connected;							//connected to CT app
	static String AlraRiaVersion;
	static String RESTVersion;
	static boolean licenseValid;
	static boolean demo = false;
	static boolean debug = false;
	static String demoIP;
	/**
	 * Default port for serverPort. In demo mode, onCreate overwrites serverPort with the stored
	 * demo port.
	 */
	public static final String standardRESTPort = "8735";
	static int demoPortNumber;
	static int demoImagePortNumber;
	static int demoSettingsPortNumber;
	static String demoPoolName;
	static String demoId;
	static String demoSeed;
	static String demoName;
	static String demoHostName;
	static String clientID;
	static String sessionID;
	static boolean isShared;
	static String messageID = "";
	static int controllerFeatures;
	static boolean masterMode = false;
	static boolean slideShowAvailable;
	static String zoneInfoJson = "";
	static ArrayList<String> zoneNames;
	static ArrayList<Integer> zoneIDs;
	static ArrayList<Boolean> zonePowers;
	static JSONArray zonesArray;
	static int balance = 0;
	static int bass = 0;
	static boolean dnd = false;
	static boolean enableMuteOrPage = true;
	static int enabledSources = -1;
	static int fixedVolume = 40;
	static boolean fixedVolumeEnabled = false;
	static boolean Hidden = false;
	static boolean keypadLock = false;
	static boolean loudness = false;
	static int maxVolume = 100;
	static boolean mute = false;
	static String zoneName = "";
	static int pageVolume = 40;
	static boolean partyMode = false;
	/**
	 * A boxed Boolean. setPower builds its request path from power.toString(), which gives "true"
	 * or "false".
	 */
	static Boolean power = false;
	static int powerOnVolume = 40;
	static boolean resetPowerOnVolume = false;
	static int treble = 0;
	static int volume = 0;
	static int volumeControlType = 0;
	/**
	 * updateUI passes this to CTRESTService.loadSourceInfo after the zone info has been loaded.
	 */
	static int zoneSource;
	static int mediaTypesSupported = 0;
	static int sourceID = 0;
	/**
	 * updateUI's switch reads this to choose the now-playing fragment.
	 */
	static int sourceType = 0;
	static String sourceName = "Source";
	static boolean hidden = false;
	static int controls = 0;
	static int track;						//current track num in album
	static int status = STOPPED;
	static int queueCount = 0;
	static int queueSongIndex = 0;
	static int repeatMode = 0;
	static boolean shuffleMode = false;
	static int sourceLockedByZoneID = 0;
	static int flags = 0;
	static String songTitle = "";
	static String artworkURI = null;
	static int songType;						//stations, internet, etc.
	static String albumName;
	static String artists;
	static String genres;
	static String released;
	static int rating;
	static String stationName;
	static String stationBand;
	static String stationFrequency;
	static String stationDescription;
	static int duration = 0;
	static int currProgress;
	static int bitRate;
	static String serviceType;
	static String songID;
	static String currentSongJson;
	static int nextSongFlags = 0;
	static String nextSongTitle = "";
	static String nextSongArtworkURI = null;
	static int nextSongType;
	static int nextSongTrack;						//current track num in album
	static String nextSongAlbumName;
	static String nextSongArtists;
	static String nextSongGenres;
	static String nextSongReleased;
	static int nextSongRating;
	static String nextSongStationName;
	static String nextSongStationBand;
	static String nextSongStationFrequency;
	static String nextSongStationSlogan;
	static String nextSongStationDescription;
	static int nextSongDuration = 0;
	static int nextSongListenerCount;
	static int nextSongBitRate;
	static String nextSongID;
	/**
	 * Source ID that updateUI last showed; it stays -1 until updateUI first runs.
	 */
	static int currentSource = -1;
	/**
	 * Titles that updateUI last saw. It compares them with nextSongTitle and songTitle to decide
	 * whether the queue pane needs a full reload or only an index update.
	 */
	static String currentNextSong = "";
	static String currentSongName = "";
	/**
	 * Zone used in every REST path built here. It is read from the "Last Zone" preference and can
	 * be changed by a Room parameter in a launch URI.
	 */
	static int zoneID = 0;
	static int zone = 0;
	static boolean wifiAutoOff;
	static boolean wifiAutoOn;
	public static String serverIP;
	public static String serverPort = standardRESTPort;
	static String serviceLogoURI;
	static boolean useCoverArtInAlbumSearch = true;
	static int startupStep = 0;
	static boolean sourceChanged = false;
	static int previousAppMajorVersion = 0;
	static String wolMacAddr = "";
	static boolean initialized = false;
	static boolean isWOLActive = false;
	static int changeQueueID;
	static int changeMetaDataID;
	static int changeSlideShowID;
	static int configChangedID;
	static int playlistsChangedID;
	static int lastChangedEventID = -1;
	public static int NO_OF_METADATA_LINES = 4;
	static String sourceJson;
	static JSONArray sourcesArray;
	static ArrayList<String> sourceNames;
	static ArrayList<Integer> sourceIDs;
	static ArrayList<Integer> sourceTypes;
	static ArrayList<Integer> zoneSources;
	static String messageTitle;
	static String messageBody;
	static int messageButtons;
	static int messageDuration;
	static boolean isSystemSleepEnabled;
	static boolean sleepEnabled;
	/**
	 * onCreate sets this when it finds no configured address. While it is set, CTInfoReceiver
	 * ignores MESSAGE broadcasts.
	 */
	static boolean firstStartup = false;
	/**
	 * Becomes true after the first fetch whose result is applied. Most options menu items appear
	 * only once it is true.
	 */
	static boolean appInitialized = false;
	boolean didRetry;
	static boolean showStartMessage;
	static boolean wifiWasOff;
	
	/**
	 * The latest fetch started by startCurrentInfoTask; onSaveInstanceState cancels it.
	 */
	AsyncTask<Boolean, Void, Void> currentInfoTask;
	
	ConnectivityManager connManager;
	/**
	 * CTInfoReceiver writes ERROR_MESSAGE text here only when this is not null.
	 */
	TextView tv;
	static boolean disableReturnFromSleep;
	private boolean contextItemsAvailable = false;
	
	boolean oldShuffleMode = false;
	private int currentZone = -1;
	SpinnerAdapter roomSpinner = null;
	ActionBar.OnNavigationListener mOnNavigationListener;
	
	boolean sourcesShowing = false;
	
	boolean getCurrentInfo = true;
	boolean pollingRunning = false;
	static boolean twelveHrClock;
	
	//Options Items
	static boolean slideShowOn;
	static boolean autoUpdate = true;
	/**
	 * Once set, later WIFI_OFF broadcasts return without showing the dialog or calling
	 * CTInfoReceiver's CTInit call again.
	 */
	static boolean startWifi = false;
	/**
	 * The source type whose fragment is assumed to be showing. updateUI compares it with
	 * sourceType and sets it to 0 when an in-place refresh throws.
	 */
	static int currentDevice = 0;
	
	/**
	 * Localized button labels, cached in onCreate.
	 */
	static String ok;
	static String cancel;
	static String yes;
	static String no;
	static String noMusic;
	
	//Context menu entries
	static String[] contextMenuItemTitle;
	/**
	 * Parallel to contextMenuItemTitle: when a title is picked, the value at the same index is
	 * sent as "itemId".
	 */
	static String[] contextMenuItemValue;
	
	//Settings
	static int volumeMinimum;
	static int volumeMaximum;
	static int volumeIncrement;
	static int EQMinimum;
	static int EQMaximum;
	static int EQIncrement;
	/**
	 * Saved in the instance state so that onCreate shows the update message again after the
	 * activity is recreated.
	 */
	static boolean showingUpdateMessage;
	
	/**
	 * onDestroy releases the lock inside a try block, so a null lock or one that is not held is
	 * ignored.
	 */
	static WifiManager.WifiLock wifiLock;
	/**
	 * Comes from the "Lock Zone" preference. It hides the room choice and all-on menu items, and
	 * setAllOn sends nothing while it is set.
	 */
	static boolean disallowRoomSelection;
	static boolean upDatingOnStart = false;
	static int stopUpdateTimer = 0;
	static String persistentZoneID;
	
	//for testing
	static String zoneStatusChangeTest = "";
		
	/**
	 * Launch intent kept for the first background fetch, which applies an ACTION_VIEW URI's
	 * parameters. The fetch then clears it so the parameters apply only once.
	 */
	static Intent startupIntent;
		
	ActionBar actionBar;
	
	/**
	 * False while a power flip animation runs. setPower waits for it, for up to 15 seconds, before
	 * it re-enables updates.
	 */
	private boolean powerFlipDone = true;
	
	Animation flipIn, flipOut; 						//Animation initialization
	Button powerOn, powerOff;
	
	RelativeLayout mainOn, mainOff;
	
	static boolean wentToSelectSource = false;
	
	int count = 0;
	
	static int ctNotFoundCounter = 0;
	
	private boolean sourceOnly;
	static boolean upDating = false;
	static boolean updateUI;
	
	static JSONArray displayInfo;
	static String sysInfoJson = "";
	static ArrayList<JSONArray> displayInfos;
	static boolean freshStart = true;
	static int listenerCount;
	/**
	 * While true, the background fetch does no work and its results are not applied. Power clicks
	 * and volume keys set it; onResume, setPower and onRestoreInstanceState clear it.
	 */
	static boolean stopUpdates = true;
	static boolean zoneChanged = false;
	
	/**
	 * Timer for the auto-dismiss of the current system message; showSysMessage replaces it each
	 * time it runs.
	 */
	Timer timer;
	
	long timeCk;
	
	int id;
	boolean returnFromSleep = false;
	
	static boolean emulator = false;
	
	static boolean taskCompleted;
	static int taskProgress;
	static String taskName;
	
	static String stationSlogan;
	static boolean wakeupEnabled;
	static String macAddress = "";
	
	//Vendor customizations
	Object vendorName;
	Object vendorProductName;
	Object vendorAndroidBackgroundImageID;
	Object vendorAndroidStartupImageID;
	Object vendorAndroidDefaultRoomImageID;
	Object vendorBrowserBackgroundImageID;
	Object vendorBrowserWatermarkImageID;
	Object vendorWebSiteURL;
	
	private final int CAN_SAVE_AS_PLAYLIST = 0x00200000;

    /**
     * A restored instance resumes updates here, because onCreate clears stopUpdates only when
     * there is no saved state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	stopUpdates = false;
    }

    /**
     * Loads the stored settings, then either starts first-run setup or sets up the screen and
     * starts connecting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Kept for the background fetch, which reads a room, power state, volume and source from
        // an ACTION_VIEW URI.
        startupIntent = getIntent();

        noMusic = getString(R.string.NoMusic);
        ok = getString(R.string.ok);
        cancel = getString(R.string.Cancel);
        yes = getString(R.string.yes);
        no = getString(R.string.no);
                        
        // The layout must be set before the findViewById calls below. The queue frame can be
        // missing from the layout, and later code checks for that.
        setContentView(R.layout.nowplaying);
        
        connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The default of 0 means no version was saved yet. It then differs from APP_MAJOR_VERSION,
        // so the receiver writes the version on the first successful contact.
        previousAppMajorVersion = settings.getInt("Previous App Major Version", 0);
        zoneID = settings.getInt("Last Zone", 0);
        serverIP = settings.getString("CT Server IP", "255.255.255.255");
        demo = settings.getBoolean("Demo", false);
        demoId = settings.getString("Demo ID", "");
        demoSeed = settings.getString("Demo Seed", "");
        demoName = settings.getString("Demo Name", "");
        demoHostName = settings.getString("Demo Host Name", "");
        demoIP = settings.getString("Demo IP", "255.255.255.255");
        demoPortNumber = settings.getInt("Demo Port Number", 8735);
        demoImagePortNumber = settings.getInt("Demo Image Port Number", 0);
        demoSettingsPortNumber = settings.getInt("Demo Settings Port Number", 0);
        demoPoolName = settings.getString("Demo Pool Name", "CasaDemoPool");
        wolMacAddr = settings.getString("Wake On Lan Address", "");
        clientID = settings.getString("Client ID", "");

        // Get Import Preferences from the default Shared Preference
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		wifiAutoOff = prefs.getBoolean("Auto Wifi Off", false);					//get user choices
		wifiAutoOn = prefs.getBoolean("Auto Wifi On", true);					//get user choices
		WifiManager wifiManager = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
		// Captured at launch so that onDestroy turns Wi-Fi back off only if it was off at launch
		// and Auto Wifi Off is set.
		wifiWasOff = !wifiManager.isWifiEnabled();
		disallowRoomSelection = prefs.getBoolean("Lock Zone", false);
		twelveHrClock = prefs.getBoolean("12HourClk", true);
        
        if((demo && demoIP == "255.255.255.255") || (!demo && serverIP.equals("255.255.255.255"))){		//not initialized
        	showStartMessage = true;
        	firstStartup = true;
    		startSystemSetup(firstStartup);
		}else{
			showStartMessage = false;
			if(demo){
				// Demo mode overwrites serverIP and serverPort with the stored demo address and
				// port.
				serverIP = demoIP;
				serverPort = String.valueOf(demoPortNumber);
			}
			
			// After recreation, shows the update message again if it was showing when state was
			// saved.
			if(savedInstanceState != null) {
				boolean updateMsg = savedInstanceState.getBoolean("Show Update Message");
				if(updateMsg){
					showUpdateMessage();
				}
			}
			
			slideShowOn = prefs.getBoolean("SlideShowOn", false);					//get user choices
			useCoverArtInAlbumSearch = prefs.getBoolean("Use Album Covers", true);	//get user choices
					
			ActionBar actionBar = getActionBar();
			// Custom action bar view. updateUI and loadPowerButton later look up the title,
			// subtitle and power buttons inside it.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.actionbartitle);
			
			// The queue frame may be absent, so it is null-checked. The now-playing frame is used
			// without a check.
			FrameLayout qFrame = (FrameLayout)findViewById(R.id.queueframe);
			FrameLayout npFrame = (FrameLayout)findViewById(R.id.nowplayingframe);
			
			if(qFrame!= null){
				// A tap on the queue or now-playing area calls CTInit.connectionInit with
				// START_WOL when system sleep is enabled, and always closes any open rooms or
				// sources panel.
				qFrame.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(isSystemSleepEnabled){
							CTInit.connectionInit(ViewByRoom.this, START_WOL);
							}
						closeRoomsSourcesDialog();
					}
					
				});
			}
			
			npFrame.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(isSystemSleepEnabled){
						CTInit.connectionInit(ViewByRoom.this, START_WOL);
						}
					closeRoomsSourcesDialog();
				}
				
			});
			
			// The connection attempt runs on every create, including a recreation.
			CTInit.connectionInit(this, START_WOL);
			// Only a fresh start clears stopUpdates and shows the connecting dialog with its
			// ChangeAddr button.
			if(savedInstanceState == null){
				stopUpdates = false;
				showDialog(this.getString(R.string.connecting) + " " + serverIP, View.VISIBLE, this.getString(R.string.ChangeAddr));
			}										
        }           
	}
	
	/**
	 * Starts SystemSetup without waiting for a result, passing firstStart as the "First Start"
	 * extra.
	 */
	void startSystemSetup(boolean firstStart){
		Intent In = new Intent(this, SystemSetup.class);					//Start system setup
		In.putExtra("First Start", firstStart);
		startActivity(In);
	}
    
    /**
     * Shows the single status dialog tagged "dialog", or updates its text. Callers pass
     * View.VISIBLE or View.GONE as showSetupButton.
     */
    void showDialog(String dialog, int showSetupButton, String buttonText) {
        // If the status dialog is already showing, only update its text.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment prev = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
        if (prev != null && prev.isAdded()) {
        	// The dialog is already showing, so only its text changes through
        	// StatusDialogFragment.message; showSetupButton and buttonText are not used on this
        	// path.
        	StatusDialogFragment.message.setText(dialog);
        }else{		
	        // Create and show the dialog.
        	
        	DialogFragment newFragment = StatusDialogFragment.newInstance(dialog, showSetupButton, buttonText);
        	// show commits a fragment transaction, which throws once state has been saved. The
        	// dialog is then skipped.
        	try{
        		newFragment.show(ft, "dialog");
        	}catch(Exception e){
        		//Ignore this
        	}
        }
    }
    
    /**
     * Replaces any showing system message with a new one built from messageTitle, messageBody,
     * messageButtons, messageID and messageDuration, then schedules its auto-dismiss.
     */
    void showSysMessage() {
    	
    	Log.d("AlraRia","Received message. message duration = " + messageDuration);
    	
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment prev = (DialogFragment)getFragmentManager().findFragmentByTag("sysMessage");
        if (prev != null && prev.isAdded()) {
        	Log.d("AlraRia","Killing previous message");
        	// Dismissing the old message first keeps only one "sysMessage" on screen.
        	prev.dismiss();
	     }

	    // Create and show the dialog.
        	
      	DialogFragment newFragment = SystemMessageFragment.newInstance(messageTitle, 
       																	messageBody, 
       																	messageButtons,
       																	messageID,
       																	messageDuration);
      	try{
			Log.d("AlraRia","Creating New Fragment with message: " + messageBody);
      		newFragment.show(ft, "sysMessage");
      	}catch(Exception e){
      		Log.d("AlraRia","Exception creating new message: " + e.toString());
      	}
        
      	
      	// The timer of an earlier message would otherwise close this one.
      	if(timer != null) timer.cancel();
      	// messageDuration is in seconds: 5 schedules KillDialog after 5000 ms, and 0 or less
      	// schedules nothing. A new Timer is needed because a cancelled Timer cannot schedule
      	// tasks.
      	if(messageDuration > 0){
      		timer = new Timer();
      		timer.schedule(new KillDialog(),messageDuration*1000);
      	}
    }
    
    /**
     * Shows the update help message under the "helpMessage" tag, replacing a copy that is visible.
     */
    void showUpdateMessage() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment prev = (DialogFragment)getFragmentManager().findFragmentByTag("helpMessage");
        if (prev != null && prev.isAdded()) {
        	// Only a visible earlier copy is dismissed; one that is added but hidden stays.
        	if(prev.isVisible()){
        		prev.dismiss();
        	}
        }


	    // Create and show the dialog.        	
      	DialogFragment newFragment = HelpMessageFragment.newInstance(getString(R.string.UpdateMessageTitle), 
    		  													getString(R.string.UpdateMessageBody), 
    		  													HelpMessageFragment.OK,
    		  													"");
      	try{
      		newFragment.show(ft, "helpMessage");
      		// Set only after show succeeds. onSaveInstanceState then records the message as
      		// showing, so onCreate shows it again after recreation.
      		showingUpdateMessage = true;
      	}catch(Exception e){
      		//Ignore this
      	}
    }

	void dialogCancelled() {
		finish();
	}

	/**
	 * disableReturnFromSleep is set here and cleared at the end of onResume, so the onResume that
	 * follows a start does not mark a return from sleep.
	 */
	@Override
    public void onStart() {
        super.onStart();
            			
        disableReturnFromSleep = true;
        
    	IntentFilter mIntentFilter = new IntentFilter();
    	mIntentFilter.addAction(NEW_INFO_FOUND);
    	mIntentFilter.addAction(MESSAGE);
		// From TIRAMISU on, the receiver is registered as not exported, so other apps cannot
		// deliver these actions to it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(CTInfoReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(CTInfoReceiver, mIntentFilter);
		}
		
    }
    
	
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts arrive only while the
     * activity is started.
     */
    private BroadcastReceiver CTInfoReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if(intent.getAction().equals(NEW_INFO_FOUND)){        				
    			// On a successful contact, the current version is stored once each time it
    			// changes.
    			if(previousAppMajorVersion != APP_MAJOR_VERSION){					//write version to file if different
    				previousAppMajorVersion =  APP_MAJOR_VERSION;						//Update version to latest
    				saveAppVersion(APP_MAJOR_VERSION);
    			}
    			// A successful contact resets the missed-contact counter used below.
    			ctNotFoundCounter = 0;
    			
    			Fragment sDFrag = getFragmentManager().findFragmentByTag("dialog");

    			if((sDFrag != null) && sDFrag.isAdded()){
    				((StatusDialogFragment)sDFrag).dismiss();
    			}
    			// Passing false fetches zone, now-playing and source info, not only the source.
    			startCurrentInfoTask(false);					//Now get the info
       		}else if(!firstStartup && intent.getAction().equals(MESSAGE)) {		//Important status Messages
    			// A missing Type becomes UNKNOWN_MESSAGE, which falls to default and returns.
    			switch(intent.getIntExtra("Type",UNKNOWN_MESSAGE)){
    			case(ERROR_MESSAGE):
    				String msg = intent.getStringExtra("Error Message");
    				if (tv != null){
						tv.setText(msg);
					}
        			return;
    	        case(SYSTEM_MESSAGE):
    	        	showSysMessage();
    	        	return;
    			case(WIFI_OFF):
    				// Only the first WIFI_OFF while startWifi is false shows the dialog and calls
    				// CTInit with WIFI_OFF.
    				if(!startWifi){
    					startWifi = true;
    		        	showDialog(getString(R.string.StartingWifi), View.GONE,"");
    		        	CTInit.connectionInit(ViewByRoom.this, WIFI_OFF);
    				}
    				return;
    			case(START_WOL_DIALOG):
					showDialog(getString(R.string.CTSleep), View.VISIBLE,getString(R.string.WakeCT));
					return;
    			case(START_WOL):										//wake on lan started
    				CTInit.connectionInit(ViewByRoom.this,START_WOL);
    				break;
    			case(CT_NOT_FOUND):
    				break;
    			case (SHOW_DIALOG):
    		        int show;
    		        if(intent.getBooleanExtra("Show Button", false)){
    		        	show = View.VISIBLE;
    		        }else{
    		        	show = View.GONE;
    		        }
    				
    				// Title and Message are joined by a newline. The boolean "Show Button" extra
    				// decides whether the button is visible.
    				showDialog(intent.getStringExtra("Title") + "\n" + intent.getStringExtra("Message"),show,intent.getStringExtra("Show Button"));
    				return;
    			case(UPDATE_ALRARIA):
    				showUpdateMessage();
    				return;
    			case(NOT_CONNECTED):
    				showDialog(getString(R.string.NetworkNotConnected), View.GONE,"");
    				return;	
    			default:
    				return;
    			}
    			
    			// Only START_WOL and CT_NOT_FOUND reach here; every other type returns.
    			// Each of them counts as a missed contact with the server.
    			ctNotFoundCounter++;
    			
    			// Worked example: the 4th miss shows the connecting dialog again with a Change
    			// Setting button and calls CTInit with CT_NOT_FOUND. Misses 5 to 599 do nothing,
    			// and the 600th resets the count to 0 so the cycle repeats. Any NEW_INFO_FOUND
    			// resets the count early.
    			switch(ctNotFoundCounter){
    			case (4):
			    	showDialog(getString(R.string.connecting) + " " + serverIP, View.VISIBLE,"Change Setting");
			        CTInit.connectionInit(ViewByRoom.this, CT_NOT_FOUND);						
    				break;
    			case(600):
        			ctNotFoundCounter = 0;
    				break;
    			}
        	}
    	}
	};
    
    
	/**
	 * Asks WebService for fresh data on every resume and re-enables updates.
	 */
	@Override
    public void onResume() {
        super.onResume();

        invalidateOptionsMenu();		//invoke onPrepareOptionsMenu
        
        if(zoneChanged){
        	zoneChanged = false;
        }
        requestCTUpdate();
        // A power flip interrupted by leaving the screen counts as finished, so a waiting setPower
        // task can end.
        powerFlipDone = true;
        stopUpdates = false;
        
        // returnFromSleep is set only for a resume that onStart did not just precede, because
        // onStart sets disableReturnFromSleep and this method clears it.
        if(!pollingRunning && !disableReturnFromSleep){
        	returnFromSleep = true;
        }    
        disableReturnFromSleep = false;
    }
    
	/**
	 * Starts WebService with no extras. Each call reaches the service again even if it is already
	 * running.
	 */
	void requestCTUpdate(){
		Intent serviceIntent = new Intent(getApplicationContext(), WebService.class);
        startService(serviceIntent);
	}
	
    /**
     * Branches on resultCode, not requestCode, so a given result code has the same effect
     * whichever activity returns it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        if(sourceChanged){
        	sourceChanged = false;
        }
    	switch(resultCode){
    	case (ON_ACTIVITY_RESULT):
    		// ON_ACTIVITY_RESULT sends the next fetch back to zone 0.
    		zoneID = 0;
    		break;
    	case (CTINIT_ACTIVITY):
    		startCurrentInfoTask(false);
    		break;
    	case (ADD_PLAYLIST_NAME):
    		// Null data, missing extras or an empty PlaylistName skip the save. A non-empty name
    		// saves the current zone's queue in the background.
    		if(data != null){
    			Bundle conData = data.getExtras();
    			if(conData != null){
    				if(!conData.getString("PlaylistName").equals("")){							//save the queue as a playlist
    					new savePlaylist().execute(conData.getString("PlaylistName"));
    				}
    			}
    		}
    		break;
    	default:
    		break;
    	}

    	// Every result clears both flags, whatever its code.
    	returnFromSleep = false;
    	upDating = false;
    }
    
    /**
     * Loads zone, now-playing and source info off the UI thread, then refreshes the fragments in
     * onPostExecute. Its Boolean argument is the sourceOnly flag.
     */
    private class getCurrentInfoInBackground extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... sourceOnly) {	
        	
        	// The whole fetch is skipped while updates are stopped or after the task is cancelled.
        	if(!stopUpdates && !isCancelled()){
        		Uri uri = null;
        		boolean externalStartup = false;
        		
        		// An ACTION_VIEW launch URI can name a room, a power state, a volume and a source.
        		// For example, ?room=Kitchen&volume=25 looks up the zone ID for "Kitchen", loads
        		// that zone, then sets its volume to 25.
        		if(startupIntent != null && startupIntent.getAction() != null && startupIntent.getAction().equals(Intent.ACTION_VIEW)){
        			externalStartup = true;
        			sourceOnly[0] = false;
        			uri = startupIntent.getData();
        			// Room and source names are looked up in the lists, which a cold start has
        			// not loaded yet.
        			CTRESTService.loadSourcesAndZones();
        			// The capitalized parameter name is tried first and the lowercase name second;
        			// each parameter below follows the same pattern.
        			String setRoom = uri.getQueryParameter("Room");
        			if(setRoom == null){
        				setRoom = uri.getQueryParameter("room");
        			}
    				if(setRoom != null){
    					try{
    						// A numeric room is taken as a zone ID; anything else is translated by
    						// name.
    						zoneID = Integer.parseInt(setRoom);
    					}catch(NumberFormatException e){
    						zoneID = CTRESTService.translateZoneNameToID(setRoom);
    					}
    				}
        			// Cleared so the URI is applied once and not on every later fetch.
        			startupIntent = null;
        		}
        		// Zone info loads before source info, and loadSourceInfo receives zoneSource as it
        		// stands after that call.
        		CTRESTService.loadZoneInfo(zoneID);
        		CTRESTService.loadNowPlaying(zoneID);
        		CTRESTService.loadSourceInfo(zoneSource);
        		
        		// URI commands are sent only after the zone's current data has loaded, and they
        		// target zoneID as set above.
        		if(externalStartup){
        			
        			String setPower = uri.getQueryParameter("Power");
        			if(setPower == null){
        				setPower = uri.getQueryParameter("power");
        			}
        			if(setPower != null){
        				// The power value is URL-encoded and passed on as given.
        				CTRESTService.getRESTData("zones/" + zoneID + "?power=" + Uri.encode(setPower));
        			}
        			String setVolume = uri.getQueryParameter("Volume");
        			if(setVolume == null){
        				setVolume = uri.getQueryParameter("volume");
        			}
        			if(setVolume != null){
        				// For example Volume=25 on zone 3 sends "zones/3?volume=25" and sets the
        				// local volume to 25. A Volume that is not a whole number is ignored.
        				try{
        					volume = Integer.parseInt(setVolume);
        					CTRESTService.getRESTData("zones/" + zoneID + "?volume=" + volume);
        				}catch(NumberFormatException e){
        				}
        			}
        			String setSource = uri.getQueryParameter("Source");
        			if(setSource == null){
        				setSource = uri.getQueryParameter("source");
        			}
    				// A numeric source is used as an ID; anything else is translated by name
    				// before it is sent as sourceID.
    				if(setSource != null){
    					int tmpSource;
    					try{
    						tmpSource = Integer.parseInt(setSource);
    					}catch(NumberFormatException e){
    						tmpSource = CTRESTService.translateSourceNameToID(setSource);
    					}
    					CTRESTService.getRESTData("zones/" + zoneID + "?sourceID=" + tmpSource);
        			}
        		}
        	}
        	return null;
        }
        
        /**
         * Runs on the UI thread. It is skipped if the task was cancelled or updates were stopped
         * while the fetch ran.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

           if(!this.isCancelled() && !stopUpdates){
                ViewByRoom.this.sourceOnly = true;
                updateUI = false;
                
                updateUI();
                // The first applied fetch marks the app initialized; the menu is then rebuilt so
                // items gated on appInitialized appear.
                if(!appInitialized){
                	appInitialized = true;
                }
               
               invalidateOptionsMenu();
            }  
        }
    }
    
    /**
     * Sends the name URL-encoded in the path. For example, "My Mix" on zone 2 becomes
     * zones/2/queue/save/My%20Mix.
     */
    private class savePlaylist extends AsyncTask<String, Void, Void> {	
		@Override
		protected Void doInBackground(String... args) {
			CTRESTService.getRESTData("zones/" + zoneID + "/queue/save/" + Uri.encode(args[0]));
			return null;
		}
    }
    
    /**
     * Switches every zone in one request, zones?power=true or zones?power=false. Nothing is sent
     * while room selection is locked.
     */
    private class setAllOn extends AsyncTask<Boolean, Void, Void> {	
		@Override
		protected Void doInBackground(Boolean... power) {
			if(!disallowRoomSelection){
				CTRESTService.getRESTData("zones?power=" + power[0].toString());
			}
			return null;
		}
    }
    
    /**
     * Sends the current power value for zoneID, then waits for the flip animation before it
     * re-enables updates.
     */
    private class setPower extends AsyncTask<Void, Void, Void> {	
		@Override
		protected Void doInBackground(Void... args) {
			CTRESTService.getRESTData("zones/" + zoneID + "?power=" + power.toString());
			
			//Wait for power animation to complete
			long timeOut = SystemClock.elapsedRealtime();
			// Spins until powerFlipDone turns true on the UI thread or 15 seconds pass, so a
			// stalled animation cannot keep updates stopped.
			while(!powerFlipDone){
				if(SystemClock.elapsedRealtime() >= timeOut + 15000){
					break;		//something went wrong
				}
			}
			// Updates resume only after the flip. Until then onPostExecute skips its refresh and
			// cannot redraw the power state mid-animation.
			stopUpdates = false;
			return null;
		}
    }
    
    /**
     * Keeps the newest task in currentInfoTask so that onSaveInstanceState can cancel it.
     */
    private void startCurrentInfoTask(boolean sourceOnly){
    	currentInfoTask = new getCurrentInfoInBackground().execute(sourceOnly);        
    }
   
	/**
	 * Rebuilds the screen from the static state: action bar titles, room power, the now-playing
	 * fragment chosen by sourceType, and the queue pane for media players. All fragment changes go
	 * into one transaction.
	 */
	private void updateUI() {
		Fragment RoomFrag= getFragmentManager().findFragmentById(R.id.roomsframe);
		if(RoomFrag != null){
			((RoomsFragment)RoomFrag).updatePower();
		}
		//only load the device fragment if the source type has changed
		Fragment nPFrag= getFragmentManager().findFragmentById(R.id.nowplayingframe);
		Fragment vQFrag= getFragmentManager().findFragmentById(R.id.queueframe);
		
		ActionBar actionBar = getActionBar();
		View v = actionBar.getCustomView();
		
		TextView actionTitle = (TextView) v.findViewById(R.id.actiontitle);
		// Without a queue frame, the title text size is set to 20.
		if(findViewById(R.id.queueframe) == null){
			actionTitle.setTextSize(20);
		}
		actionTitle.setText(zoneName);
		TextView actionSubtitle = (TextView) v.findViewById(R.id.actionsubtitle);
		actionSubtitle.setText(sourceName);
		
		int primFrag = 0;
		FragmentTransaction transaction;
		Fragment newFragment;

		transaction = getFragmentManager().beginTransaction();

		// Each case creates a new fragment, but refreshes the showing fragment in place only when
		// currentDevice already matches. Otherwise the replace after the switch swaps in the new
		// fragment.
		switch(sourceType){
			case(MEDIA_PLAYER_TYPE):
				primFrag = R.id.nowplayingframe;
				newFragment = new MediaPlayerFragment();

				// The queue pane appears only for media players, and only in layouts that have a
				// queue frame.
				if(findViewById(R.id.queueframe) != null){
					findViewById(R.id.queueframe).setVisibility(View.VISIBLE);
					
					// The existing queue fragment is kept only when the source is unchanged and
					// its item list holds queueCount entries. If queueCount is 12 but 11 items are
					// loaded, a new default queue replaces it.
					if(vQFrag!=null && (vQFrag == null || (currentSource == sourceID 
							&& ((ViewQueue.ViewQueueFragment)vQFrag).qItemName != null
							&& ((ViewQueue.ViewQueueFragment)vQFrag).qItemName.length == queueCount))){
						
						// A shuffle toggle or a change of room reloads the whole queue.
						if(oldShuffleMode!=shuffleMode || (currentZone!=zone)){		//Shuffle Mode Has changed or a different Room
							currentZone = zone;
							oldShuffleMode = shuffleMode;
							currentNextSong = nextSongTitle;
							((ViewQueue.ViewQueueFragment)vQFrag).loadQueueFrameData();
						}else if(vQFrag!=null && (!currentNextSong.equals(nextSongTitle) && 
								currentSongName.equals(songTitle) || queueSongIndex == 0)){	
							// Reached when the next title changed while the current song stayed
							// the same, or when queueSongIndex is 0. Because && binds tighter than
							// ||, an index of 0 alone is enough.
							currentSource = sourceID;
							currentZone = zone;
							currentNextSong = nextSongTitle;
							((ViewQueue.ViewQueueFragment)vQFrag).loadQueueFrameData();
						}else if(vQFrag!=null && status != STOPPED && currentDevice == MEDIA_PLAYER_TYPE){
							
							// Otherwise, while a media player is playing or paused, only the
							// highlighted song index moves.
							currentSource = sourceID;
							currentSongName = songTitle;
							currentNextSong = nextSongTitle;
							
							((ViewQueue.ViewQueueFragment)vQFrag).updateSongIndex();
						}
					}else{
						vQFrag = ViewQueue.ViewQueueFragment.newInstance(0);		//Show default queue
						transaction.replace(R.id.queueframe, vQFrag);
					}
				}
				currentSongName = songTitle;
				// The fragment is refreshed in place only if a media player fragment is already
				// showing. A failed refresh resets currentDevice to 0, so the check below replaces
				// the fragment.
				if(nPFrag != null && currentDevice == MEDIA_PLAYER_TYPE){
					try{
						((MediaPlayerFragment)nPFrag).loadMediaPlayerAndCommonButtons();					
					}catch(Exception e){
						currentDevice = 0;
					}
				}
				break;
			case(TUNER_TYPE):
				primFrag = R.id.nowplayingframe;
				newFragment = new TunerFragment();									//get the fragment
				if(findViewById(R.id.queueframe) != null){
					findViewById(R.id.queueframe).setVisibility(View.GONE);
					// Tuners have no queue, so the queue fragment is removed and its frame hidden.
					if(vQFrag!=null){
						transaction.remove(vQFrag);
					}
				}
				if(nPFrag != null && currentDevice == TUNER_TYPE){
					try{
						((TunerFragment)nPFrag).loadTunerAndCommonButtons();
					}catch(Exception e){
						currentDevice = 0;
					}
				}
				break;
			default:
				primFrag = R.id.nowplayingframe;
				newFragment = new UnknownFragment();									//get the fragment
				if(findViewById(R.id.queueframe) != null){
					findViewById(R.id.queueframe).setVisibility(View.GONE);
					if(vQFrag!=null){
						transaction.remove(vQFrag);
					}
				}
				// External device sources (type 4) and unknown types both land here. An in-place
				// refresh happens only when currentDevice is EXTERNAL_DEVICE_TYPE.
				if(nPFrag != null && currentDevice == EXTERNAL_DEVICE_TYPE){
					try{
						((UnknownFragment)nPFrag).setupUnknown();
					}catch(Exception e){
						currentDevice = 0;
					}
				}
				break;
		}
		// Replaces the primary fragment when none is showing or the type differs. For example, a
		// switch from a tuner (2) to a media player (1) while currentDevice is still 2 swaps in a
		// new MediaPlayerFragment.
		if(nPFrag == null || sourceType != currentDevice){
			transaction.replace(primFrag, newFragment);										//Device Type has changed, always replace
		}
			// Recorded before the commit so that the next pass compares against this source and
			// zone.
			currentSource = sourceID;
			currentZone = zone;
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// commit throws once state has been saved; the update is then dropped.
		try{
			transaction.commit();
		}catch(Exception e){
			//Ignore commit failures
		}
	}
	
	/**
	 * Clicks powerOff when power is true and powerOn otherwise, which runs that button's listener.
	 * loadPowerButton must have run first, or the buttons are null.
	 */
	public void changePower(){
		if(power){
			powerOff.performClick();
		}else{
			powerOn.performClick();				
		}
	}
	
	/**
	 * Binds the action bar power buttons and the now-playing fragment's on and off panels, and
	 * shows the pair that matches power. Does nothing until a now-playing fragment exists.
	 */
	public void loadPowerButton(){

		Fragment nPFrag= getFragmentManager().findFragmentById(R.id.nowplayingframe);
		if(nPFrag != null){
			ActionBar actionBar = getActionBar();
			View v = actionBar.getCustomView();
					
			powerOff = (Button)v.findViewById(R.id.poweroff);
			powerOn = (Button)v.findViewById(R.id.poweron);
			
			// The now-playing fragment's view must contain onmain and offmain panels.
			mainOn = (RelativeLayout)nPFrag.getView().findViewById(R.id.onmain);
			mainOff = (RelativeLayout)nPFrag.getView().findViewById(R.id.offmain);
			
			if(power){
				powerOn.setVisibility(View.VISIBLE);
				powerOff.setVisibility(View.GONE);								
				mainOn.setVisibility(View.VISIBLE);
				mainOff.setVisibility(View.INVISIBLE);				
			}else{
				powerOn.setVisibility(View.GONE);
				powerOff.setVisibility(View.VISIBLE);
				mainOn.setVisibility(View.INVISIBLE);
				mainOff.setVisibility(View.VISIBLE);
			}
			
			// The animations are reloaded on each call, and every click sets their listeners
			// again.
			flipOut = AnimationUtils.loadAnimation(this, R.anim.flip_out);
			flipIn = AnimationUtils.loadAnimation(this, R.anim.flip_in);
			
//			Set up power off button
			powerOff.setOnClickListener(new View.OnClickListener() {
				// powerOff is visible while the zone is off, and clicking it turns power on.
				@Override
				public void onClick(View v) {
					closeRoomsSourcesDialog();
					powerOn.setVisibility(View.VISIBLE);
					powerOff.setVisibility(View.GONE);
				
					// Updates stop before the request is sent, and setPower clears stopUpdates
					// only once powerFlipDone is true.
					ViewByRoom.stopUpdates = true;
					ViewByRoom.stopUpdateTimer = 2;
					// Cleared before the task starts so that setPower waits for the animation.
					powerFlipDone = false;
					power = true;
				    new setPower().execute();
					mainOff.startAnimation(flipOut);
					// A listener set just after startAnimation still fires, because the animation
					// runs on later frames of this thread.
					flipOut.setAnimationListener(new Animation.AnimationListener(){
				
						@Override
						public void onAnimationEnd(Animation animation) {
							// Halfway through the flip, the panels swap and the on panel flips in.
							mainOn.setVisibility(View.VISIBLE);
							mainOff.setVisibility(View.INVISIBLE);
							mainOn.startAnimation(flipIn);
						}
				
						@Override
						public void onAnimationRepeat(Animation arg0) {}
						@Override
						public void onAnimationStart(Animation arg0) {}
					});
					flipIn.setAnimationListener(new Animation.AnimationListener(){

						@Override
						public void onAnimationEnd(Animation arg0) {
							// The end of the second half lets the waiting setPower task finish.
							powerFlipDone = true;
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {}

						@Override
						public void onAnimationStart(Animation arg0) {}
					});
						
				}
			});
			
			//		Set up power on button
			powerOn.setOnClickListener(new View.OnClickListener() {
				// Mirrors the off handler: powerOn is visible while the zone is on, and clicking
				// it sets power to false and flips from the on panel to the off panel.
				@Override
				public void onClick(View v) {
					closeRoomsSourcesDialog();
					powerOn.setVisibility(View.GONE);
					powerOff.setVisibility(View.VISIBLE);
		
					ViewByRoom.stopUpdates = true;
					ViewByRoom.stopUpdateTimer = 2;
					powerFlipDone = false;
					power = false;
				    new setPower().execute();
					mainOn.startAnimation(flipOut);
					flipOut.setAnimationListener(new Animation.AnimationListener(){
		
						@Override
						public void onAnimationEnd(Animation animation) {
							mainOn.setVisibility(View.INVISIBLE);
							mainOff.setVisibility(View.VISIBLE);
							mainOff.startAnimation(flipIn);
						}
		
						@Override
						public void onAnimationRepeat(Animation arg0) {}
						@Override
						public void onAnimationStart(Animation arg0) {}
					});
					flipIn.setAnimationListener(new Animation.AnimationListener(){
		
						@Override
						public void onAnimationEnd(Animation arg0) {
							powerFlipDone = true;			
						}
		
						@Override
						public void onAnimationRepeat(Animation arg0) {}

						@Override
						public void onAnimationStart(Animation arg0) {}
					});
						
				}
			});

			//Open the sleep schedule on long click
			powerOn.setOnLongClickListener(new View.OnLongClickListener() {
							// A long press on powerOn opens the sleep schedule. Its result falls
							// to the default case of onActivityResult.
							@Override
							public boolean onLongClick(View v) {
					    		Intent next = new Intent(ViewByRoom.this, SleepSchedule.class);
					    		startActivityForResult(next, SLEEP_SCHEDULE_ACTIVITY);
								return true;
							}
			});
			
			//Power on all zones on long click
			powerOff.setOnLongClickListener(new View.OnLongClickListener() {
							// A long press on powerOff turns every zone on, unless room selection
							// is locked.
							@Override
							public boolean onLongClick(View v) {
								new setAllOn().execute(true);
					    		return true;
							}
			});
		}
	}
	
	/**
	 * Pops the "Rooms" and "Sources" back stack entries when those panels are added. An inclusive
	 * pop also removes any entries added after the named one.
	 */
	public void closeRoomsSourcesDialog(){
		RoomsFragment roomsFrag = (RoomsFragment)getFragmentManager().findFragmentById(R.id.roomsframe);
		SourcesFragment sourcesFrag = (SourcesFragment)getFragmentManager().findFragmentById(R.id.sourcesframe);
        
		if(roomsFrag != null && roomsFrag.isAdded()){
	        getFragmentManager().popBackStack("Rooms", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
			
			if(sourcesFrag != null && sourcesFrag.isAdded()){
	        getFragmentManager().popBackStack("Sources", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		
	}
	
	/**
	 * Volume keys open the VolHandler activity with Up and Down extras and stop updates until
	 * onResume. Returning true consumes the key, so the system volume does not change.
	 */
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = true;
	    if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
	    		closeRoomsSourcesDialog();
	    		stopUpdates = true;
	    		Intent VolHandler = new Intent(this, VolHandler.class);
	    		VolHandler.putExtra("Up", true);
			    VolHandler.putExtra("Down", false);
			    startActivity(VolHandler);
	    }else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
	    		closeRoomsSourcesDialog();
	    		stopUpdates = true;
	    		Intent VolHandler = new Intent(this, VolHandler.class);
	    	    VolHandler.putExtra("Up", false);
	    	    VolHandler.putExtra("Down", true);
	    	    startActivity(VolHandler);
	    }else{
	    		result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	/**
	 * Acts only for media-player sources, prefilling the search with the current artist and
	 * selecting that text when it is non-empty. Returns true even when no search starts.
	 */
	@Override
    public boolean onSearchRequested(){
		if(currentDevice == MEDIA_PLAYER_TYPE){
			Bundle appData = new Bundle();
			appData.putBoolean("Search By Zone", true);
			boolean useArtist = true;
			if(artists == null || artists.equals("")){
				useArtist = false;
			}
			startSearch(artists, useArtist, appData, false);
		}
		return true;
	}
	
	/**
	 * Runs after invalidateOptionsMenu. Visibility depends on appInitialized and currentDevice;
	 * the room lock is applied last, so it overrides the earlier settings.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
    	if(appInitialized && currentDevice == MEDIA_PLAYER_TYPE){
    		menu.findItem(R.id.search).setVisible(true);
    		menu.findItem(R.id.saveplaylist).setVisible(true);
    	}else{
    		menu.findItem(R.id.search).setVisible(false);
    		menu.findItem(R.id.saveplaylist).setVisible(false);
    	}
    	// Media players and tuners both get the browse item, titled BrowseMusic.
    	if((appInitialized) && ((currentDevice == MEDIA_PLAYER_TYPE ) || (currentDevice == TUNER_TYPE))){
    		menu.findItem(R.id.searchservice).setVisible(true).setTitle(getString(R.string.BrowseMusic));
    	}else{
    		menu.findItem(R.id.searchservice).setVisible(false);
    	}
    	if(appInitialized){
    		menu.findItem(R.id.allon).setVisible(true);
    		menu.findItem(R.id.alloff).setVisible(true);
    		menu.findItem(R.id.settings).setVisible(true);
    		menu.findItem(R.id.sleep).setVisible(true);
    		menu.findItem(R.id.waketomusic).setVisible(true);
    		menu.findItem(R.id.roomchoice).setVisible(true);
    		menu.findItem(R.id.sourcechoice).setVisible(true);
    	}else{
    		menu.findItem(R.id.allon).setVisible(false);
    		menu.findItem(R.id.alloff).setVisible(false);
    		menu.findItem(R.id.settings).setVisible(false);
    		menu.findItem(R.id.sleep).setVisible(false);
    		menu.findItem(R.id.waketomusic).setVisible(false);
    		menu.findItem(R.id.roomchoice).setVisible(false);
    		menu.findItem(R.id.sourcechoice).setVisible(false);
    	}	

		if(disallowRoomSelection){						// don't show rooms option or allOn
    		menu.findItem(R.id.roomchoice).setVisible(false);
    		menu.findItem(R.id.allon).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Context items sit between the two inflated menus, each using its array index as its item ID;
	 * three titles get IDs 0, 1 and 2.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
    	menu.clear();

		getMenuInflater().inflate(R.menu.settings_hdr, menu);
    	if(appInitialized && currentDevice == MEDIA_PLAYER_TYPE && contextMenuItemTitle != null){
	    	for(int i = 0; i < contextMenuItemTitle.length; i++){
	        	menu.add(0, i, 0, contextMenuItemTitle[i]);
	        }
    	}
		getMenuInflater().inflate(R.menu.settings2, menu);
		return true;
    }

    /**
     * Context items are matched by title, not ID, and open SearchCTMusic with the paired value.
     * The switch below still runs afterwards on the item's ID.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
    	closeRoomsSourcesDialog();
    	
      if(contextMenuItemTitle != null){				//check in case this is called and the queue is empty
	      for(int i = 0; i < contextMenuItemTitle.length; i++){
	        	// Only the first matching title is used.
	        	if(contextMenuItemTitle[i].equals(item.getTitle())){
	        		Intent openContextResults = new Intent(this, SearchCTMusic.class);	//show search results
	        		openContextResults.putExtra("Context Item", true);
	        		openContextResults.putExtra("Albums", false);					//Do not include Albums
	        		openContextResults.putExtra("itemId", contextMenuItemValue[i]);
	        		startActivityForResult(openContextResults, 0);
	        		break;
	        	}
	        }
      }
    		          
        switch (item.getItemId()) {
            case R.id.roomchoice:			        					
				if(getFragmentManager().findFragmentById(R.id.sourcesframe) != null){	//Sources in play
					closeRoomsSourcesDialog();	
				}
			  	FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        transaction.setCustomAnimations(R.anim.frag_slide_in_up, R.anim.frag_slide_out_up);
			  	Fragment roomsF = getFragmentManager().findFragmentById(R.id.roomsframe);

			  	// Acts as a toggle: adds the rooms panel under the "Rooms" back stack entry if it
			  	// is absent, and pops that entry otherwise.
			  	if(roomsF == null){
			  		transaction.add(R.id.roomsframe, new RoomsFragment());
			  		transaction.addToBackStack("Rooms");
			  	}else{
			        getFragmentManager().popBackStack("Rooms", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			  	}
			  	transaction.commit();
	            return true;
	        case R.id.sourcechoice:			        					
				if(getFragmentManager().findFragmentById(R.id.roomsframe) != null){		//Rooms in play
					closeRoomsSourcesDialog();
				}
			  	FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
		        transaction1.setCustomAnimations(R.anim.frag_slide_in_up, R.anim.frag_slide_out_up);
			  	Fragment sourcesF = getFragmentManager().findFragmentById(R.id.sourcesframe);
			  	// Same toggle as rooms, using the "Sources" back stack entry.
			  	if(sourcesF == null){
			  		transaction1.add(R.id.sourcesframe, new SourcesFragment());
			  		transaction1.addToBackStack("Sources");
			  	}else{
			        getFragmentManager().popBackStack("Sources", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			  	}
			  	transaction1.commit();
	            return true;
	    	case R.id.saveplaylist:
	    		Intent pDialog = new Intent(this, PlaylistDialog.class);
	    		// The result returns through onActivityResult; a PlaylistName extra with result
	    		// code ADD_PLAYLIST_NAME starts the save.
	    		startActivityForResult(pDialog, PLAYLIST_NAME_ACTIVITY); 
	    		return true;
	        case R.id.alloff:
	        	new setAllOn().execute(false);
	            return true;
	        case R.id.allon:
	        		new setAllOn().execute(true);
	            return true;
	        case R.id.search:
	            onSearchRequested();
	            return true;
	        case R.id.syssettings:
	    		Intent In = new Intent(this, SystemSetup.class);
	    		// Opens SystemSetup from the menu with "First Start" set to true and waits for a
	    		// result.
	    		In.putExtra("First Start", true);
	    		startActivityForResult(In, SYSTEM_SETUP_ACTIVITY);
	            return true;
	        case R.id.syspreferences:
	        	Intent SPIn = new Intent(this, MyPreferences.class);
	    		startActivity(SPIn);
	    		return true;
            case R.id.settings:
            	Intent selectRoom = new Intent(this, Setup.class);
				startActivityForResult(selectRoom, ROOM_SETUP_ACTIVITY);
           	    return true; 
           	case R.id.waketomusic:
	    		Intent wIn = new Intent(this, WakeupSchedule.class);
	    		startActivity(wIn);
	    		return true;
	    	case R.id.sleep:
	    		Intent next = new Intent(this, SleepSchedule.class);
	    		startActivity(next);
				return true;
	    	case R.id.searchservice:
	    		Intent selectMusic = new Intent(this, SelectMusic.class);
	    		startActivityForResult(selectMusic, SELECTMUSIC_ACTIVITY);
	    		return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
   
	/**
	 * commit writes synchronously, and callers here run on the UI thread.
	 */
	private void saveAppVersion(int appVersion) {
		// Write the App Version to the preferences file
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("Previous App Major Version", appVersion);
		editor.commit();
	} 
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The background fetch, animations and CTInit.startWifiTask are stopped before state is
		// saved. This keeps them from touching views or fragments after this point.
		if(currentInfoTask!=null) {
			currentInfoTask.cancel(true);
			}
		if (mainOn != null){
			mainOn.clearAnimation();
		}
		if (mainOff != null){
			mainOff.clearAnimation();
		}
		
		if(CTInit.startWifiTask != null){
			CTInit.startWifiTask.cancel(true);
			}      					
    	// The status dialog is dismissed, not saved; onCreate shows a new one only on a fresh
    	// start.
    	Fragment prev = getFragmentManager().findFragmentByTag("dialog");
    	if (prev != null && prev.isAdded()) {
        	((StatusDialogFragment)prev).dismiss();
        }
    	// onCreate reads this flag back to decide whether to show the update message again.
    	savedInstanceState.putBoolean("Show Update Message", showingUpdateMessage);
           
    	super.onSaveInstanceState(savedInstanceState);
	}
    /**
     * Pairs with registerReceiver in onStart; broadcasts sent while the activity is stopped are
     * missed.
     */
    @Override
    public void onStop(){
    	super.onStop();
    			
		unregisterReceiver(CTInfoReceiver);
    }
	
	/**
	 * Turns Wi-Fi back off only if it was off when this instance was created and Auto Wifi Off is
	 * set.
	 */
	@Override
	public void onDestroy() {	
		super.onDestroy();
		
		if(wifiAutoOff && wifiWasOff){
			WifiManager wifiManager = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
		    wifiManager.setWifiEnabled(false);
		}

		try{
			wifiLock.release();
		}catch(Exception e){
			//ignore this
		}
	}
	
	/**
	 * Runs on the Timer's thread and ends that thread, then dismisses the "sysMessage" dialog on
	 * the UI thread.
	 */
	class KillDialog extends TimerTask {
        @Override
        public void run() {
        	timer.cancel(); //Terminate the timer thread
        	runOnUiThread(new Runnable() {
        		public void run() {
         			// The lookup is by tag, so it closes whichever system message is showing when
         			// the timer fires.
         			Fragment prev = getFragmentManager().findFragmentByTag("sysMessage");
        			if (prev != null && prev.isAdded()) {
            			((SystemMessageFragment)prev).dismiss();
            		}
        		}
        	});
          }
    }
}
