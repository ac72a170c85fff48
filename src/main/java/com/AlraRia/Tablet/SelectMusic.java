/*
 * Browses music sources in two panes and sends play and queue requests for what the user picks.
 * The activity adds a left-pane SelectMusicFragment marked by the "Services" argument. The first
 * time that fragment finishes loading, it calls startNextLevel to fill the right pane with the
 * first service, and later clicks push or replace right-pane fragments the same way. Each fragment
 * loads its level in a DownLoadMediaItems task, which fills parallel row lists (or per-row arrays
 * in cover-art grid mode) that MyCustomAdapter draws once onProgressUpdate publishes a row count.
 * Static fields such as firstTime, loadingPleaseWaitDialog, navLevelID and addingSongsDialog are
 * shared between the activity and every fragment. The activity also shows timed system message
 * dialogs from broadcasts and sends volume keys to VolHandler.
 */
package com.AlraRia.Tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectMusic extends Activity {
        
	@Override
    public void onCreate(Bundle savedInstanceState) {                                          	
		super.onCreate (savedInstanceState);
		// The result is set before anything else, so a caller waiting on this activity gets
		// RESULT_OK when it finishes.
		setResult(RESULT_OK);
		setContentView(R.layout.selection);
		
		ActionBar actionBar = getActionBar();
		// Title and subtitle come from static fields on ViewByRoom, so they show whatever zone and
		// source were last stored there.
		actionBar.setTitle(ViewByRoom.zoneName);
		actionBar.setSubtitle(ViewByRoom.sourceName);
		
		// On recreation the FragmentManager restores the fragments itself, so a fragment is built
		// only on a fresh start. Adding one again would stack a second left pane.
		if (savedInstanceState == null) {
			SelectMusicFragment selectMusicF = new SelectMusicFragment();
			Fragment selectMusicFL = getFragmentManager().findFragmentById(R.id.selectionLframe);
			
			// This is a second guard, so a left frame that already holds a fragment is left alone.
			if (selectMusicFL == null) {
				Bundle b = new Bundle();
				// "Services" true marks the left pane. onCreateView uses it to pick the onencblack
				// layout, which the rest of the fragment treats as the left-pane marker.
				b.putBoolean("Services", true);	
				// firstTime makes the left pane's first finished load open its first real row in
				// the right pane.
				firstTime = true;
				b.putString("Service Type",getIntent().getStringExtra("Service Type"));
				// This is true only when the activity was started by a search intent.
				b.putBoolean("Search", Intent.ACTION_SEARCH.equals(getIntent().getAction()));
				selectMusicF.setArguments(b);
				
				getFragmentManager().beginTransaction().add(R.id.selectionLframe, selectMusicF).commit();								
			}
		}				
    }
	
	/**
	 * It is registered in onStart and unregistered in onStop, so system messages are shown only
	 * while the activity is visible.
	 */
	private BroadcastReceiver CTInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("AlraRia","Entered Select Music Broadcast Receiver");
			
			if (intent.getAction().equals("com.AlraRia.action.CT_INFO_MESSAGE")) {
				int mType = intent.getIntExtra("Type", 0);
				// Only SYSTEM_MESSAGE raises a system message dialog. Other types are ignored.
				if (mType == ViewByRoom.SYSTEM_MESSAGE) {
					showSysMessage();
				}
			}
		}

	};
	
	/**
	 * Holds the Timer of the latest timed message. KillDialog cancels it from its own thread once
	 * it fires.
	 */
	Timer timer;
	
	/**
	 * Reads the message fields stored on ViewByRoom, closes any message dialog already shown under
	 * the "sysMessage" tag, shows a new SystemMessageFragment under that same tag, and arms a
	 * timer when the message has a duration. Reusing the tag lets both this method and KillDialog
	 * find the current dialog.
	 */
	void showSysMessage() {
		Log.d("AlraRia","Received message in Select Music. message duration = " + ViewByRoom.messageDuration);

		// The transaction is begun here but is committed only by show(ft, ...) below.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DialogFragment sysMessage = (DialogFragment) getFragmentManager().findFragmentByTag("sysMessage");
		if (sysMessage != null && sysMessage.isAdded()) {
			Log.d("AlraRia","Killing previous message");
			sysMessage.dismiss();
		}
		    	
		SystemMessageFragment newFragment = SystemMessageFragment.newInstance(ViewByRoom.messageTitle, ViewByRoom.messageBody, ViewByRoom.messageButtons, ViewByRoom.messageID, ViewByRoom.messageDuration);
		    	
		try {
			Log.d("AlraRia","Creating New Fragment with message: " + ViewByRoom.messageBody);
		    // show commits the transaction. If it throws, for example after the activity state is
		    // saved, the error is only logged and the timer is still set up.
		    newFragment.show(ft, "sysMessage");
		} catch (Exception e) {
			Log.d("AlraRia","Exception creating new message: " + e.toString());
		}
		
		// The earlier message's timer is cancelled, so it cannot close this message.
		if (timer != null)
			timer.cancel();
		// A duration of zero or less leaves the message open until the user or a later message
		// closes it.
		if (ViewByRoom.messageDuration > 0) {
			// Each timed message starts a new Timer, and the field keeps only the latest.
			timer = new Timer();
			// The duration is in seconds: a messageDuration of 5 schedules KillDialog after 5000
			// ms.
			timer.schedule(new KillDialog(), ViewByRoom.messageDuration*1000);
		}

	}
	
	@Override
	public void onBackPressed() {
		// Back pops the right pane's back stack or closes the activity. The shared loading dialog
		// is then closed, so a load started for the level being left does not keep its spinner on
		// screen.
		super.onBackPressed();
		if ((loadingPleaseWaitDialog != null) && (loadingPleaseWaitDialog.isShowing()))
			loadingPleaseWaitDialog.dismiss();
	}
	
	/**
	 * Grid fragments hide the left pane in onResume so the cover grid gets the full width, and
	 * other fragments show it again.
	 */
	void hideLeftFragment(boolean hide) {
		if (hide)
			findViewById(R.id.selectionLframe).setVisibility(View.GONE);
		else
			findViewById(R.id.selectionLframe).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens a new level in the right pane. With addToBack true, the new fragment replaces the
	 * current one and is pushed, so Back returns to it. With false, the whole back stack is popped
	 * first and nothing is pushed, so a service chosen in the left pane starts the right pane from
	 * its root.
	 */
	void startNextLevel(String itemName, String itemID, boolean addToBack, boolean isAlbums, String searchQuery) {
		// The new fragment is never a search (search false). The caller's isAlbums goes in as
		// "Previous Fragment".
		SelectMusicFragment selectMusicF = SelectMusicFragment.newInstance(itemName, itemID, false, isAlbums, searchQuery);
		if (addToBack) {
			getFragmentManager().beginTransaction().replace(R.id.selectionRframe, selectMusicF).addToBackStack(null).commit();
		} else {
			try {
				// A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued
				// before the replace, so the two run in that order. Any exception from either call
				// is swallowed.
				getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
				getFragmentManager().beginTransaction().replace(R.id.selectionRframe, selectMusicF).commit();
			} catch (Exception e) {}
		}
	}
	
	//start a search, passing whether it covers all music sources or only the current navigation level
	@Override  
	public boolean onSearchRequested() {
		// The bundle goes to startSearch as app data, so the searching activity can read
		// SEARCH_BY_ZONE and the level ID from the search intent.
		Bundle searchMethod = new Bundle();
		searchMethod.putBoolean(SelectMusicFragment.SEARCH_BY_ZONE, false);
		
		Fragment selectMusicFrameRight = getFragmentManager().findFragmentById(R.id.selectionRframe);
		if (selectMusicFrameRight != null) { //User continues to be in navigating a Music Sources page, so search within media only
				// navLevelID is static and holds the ID of whichever fragment finished loading
				// last.
				searchMethod.putString("Nav Level ID", SelectMusicFragment.navLevelID);
		} else { //User is at the first level of navigating Music Sources, so search all music sources
			searchMethod.putBoolean(SelectMusicFragment.SEARCH_BY_ZONE, true);
		}		
		
		// The search box opens empty, and this activity's own search is used, not the global one.
		startSearch("", true, searchMethod, false);
	  return true; 
	}
	
	//intercept volume key event to send to server
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and turned into a VolHandler activity with Up and Down flags,
		// so the device's own stream volume does not change. Other keys go to the default
		// handling.
		boolean returnState = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Intent intent = new Intent(this, VolHandler.class);
			intent.putExtra("Up", true);
			intent.putExtra("Down", false);
			startActivity(intent);
			returnState = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Intent intent = new Intent(this, VolHandler.class);
			intent.putExtra("Up", false);
			intent.putExtra("Down", true);
			startActivity(intent);
			returnState = true;
		} else
			returnState = super.onKeyDown(keyCode, event);
		
		return returnState;
	}

	/**
	 * Results sent to the activity itself are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override  
	public void onStart() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.AlraRia.action.CT_INFO_MESSAGE");
		// Registration happens on every onStart and is paired with the unregistration in onStop.
		registerReceiver(CTInfoReceiver, mIntentFilter);
		super.onStart();
	}

	@Override  
	public void onStop() {
		super.onStop();
		// Unregistering here balances onStart. A second unregister without a matching register
		// would throw IllegalArgumentException.
		unregisterReceiver(CTInfoReceiver);

	}

	/**
	 * One level of the browser, shown in either pane. In flat mode each row is one index across
	 * itemName, itemLine2, itemLine3, itemFlags, itemID, groupName, itemSelected and itemType, so
	 * all of them must grow together. In grid mode each row is a set of noPerLine-slot arrays in
	 * namesInLine, coverArtIDsInLine, itemIDsInLine and itemSelectedInLine, with itemType still
	 * giving the row type. Rows are added on the background thread, but the adapter sees only
	 * itemCount, which is updated on the UI thread.
	 */
	public static class SelectMusicFragment extends ListFragment {
		
		/**
		 * Shared by all instances. Whichever play or queue task finishes first closes it.
		 */
		static ProgressDialog addingSongsDialog = null;
		/**
		 * Static and written by every load, so refresh, play-whole-level and search act on the
		 * last level any fragment loaded.
		 */
		static String navLevelID = "";
		
		/**
		 * These progress codes are passed from doInBackground to onProgressUpdate.
		 */
		private final int DONE_LOADING_CURRENT=1;
		private final int DONE_LOADING_NEW_SECTION=2;
		private final int NO_ITEMS=0;
		private final int DEBUG = 16;
		private final int URL_TIMEOUT = 5000;
    	static final int PLAY_NOW = 0;
    	static final int ADD_TO_QUEUE = 1;
    	static final int ADD_AND_PLAY_NOW = 2;
    	/**
    	 * addItem picks these row types from the text lines and the S and C flags. ListView needs
    	 * each value to be below getViewTypeCount, so a new type must stay under TYPE_MAX_COUNT.
    	 */
    	private static final int TYPE_HEADER = 0;
    	private static final int TYPE_1NN_ITEM = 1;
    	private static final int TYPE_1NC_ITEM = 2;
    	private static final int TYPE_1SN_ITEM = 3;
    	private static final int TYPE_1SC_ITEM = 4;
    	private static final int TYPE_2NN_ITEM = 5;
    	private static final int TYPE_2NC_ITEM = 6;
    	private static final int TYPE_2SN_ITEM = 7;
    	private static final int TYPE_2SC_ITEM = 8;
    	private static final int TYPE_3NN_ITEM = 9;
    	private static final int TYPE_3NC_ITEM = 10;
    	private static final int TYPE_3SN_ITEM = 11;
    	private static final int TYPE_3SC_ITEM = 12;
    	private static final int TYPE_2NN_SEARCH_ITEM = 13;
    	private static final int TYPE_GRID_HEADER = 14;
    	private static final int TYPE_ALBUM_GRID = 15;
    	/**
    	 * TYPE_MAX_COUNT works out to 16, one more than the highest type.
    	 */
    	private static final int TYPE_MAX_COUNT = TYPE_ALBUM_GRID+1;    	    	
    	/**
    	 * The first request asks for 50 items. A full first page triggers follow-up requests of
    	 * 100 items each, until a page comes back short.
    	 */
    	private static int MAX_ITEMS = 50;
    	private static int MAX_ADD_ITEMS = 100;
    	private static String imageTransform = "&Transform=1&Width=130&Height=130";
    	
    	/**
    	 * Kept so onPause can cancel a load that is still running.
    	 */
    	AsyncTask<Void, Integer, Void> loadMediaItemsTask;
    	AsyncTask<ArrayList<String[]>, Void, Void> loadTrackListTask;
    	
    	String noItems;
    	String addingToQ;
    	String addingToQSlow;
    	String other;
    	String loading;
    	
    	/**
    	 * Row count reported by the adapter. It is copied from the list sizes only in
    	 * onProgressUpdate, so the ListView never asks for a row the UI thread has not been told
    	 * about, even while the background thread keeps adding rows.
    	 */
    	int itemCount = 0;
    	boolean stopListView = false;
    	/**
    	 * True means the whole level is taken as selected, so the play buttons send one request
    	 * for navLevelID instead of one per checked row. Any uncheck clears it, and select all
    	 * sets it again.
    	 */
    	boolean groupSelected;
		boolean includeItems;
		
		boolean searchByZone = false; //tell whether search was initiated from the first level of navigation (from homepage), or from within an item screen
		/**
		 * A non-empty query makes the load a search, and searches fetch only the first page.
		 */
		String query = "";
		
		public final static String SEARCH_BY_ZONE = "Search By Zone";
		
		/**
		 * Cover-art grid mode, set in onCreateView and cleared if the level fails to load. It
		 * decides which set of row lists the adapter and the selection code read.
		 */
		private boolean displayGrid = false;
		boolean isAlbums;
		
    	/**
    	 * Flags of the loaded level. They choose the menu, whether the play buttons appear, and
    	 * whether rows get checkboxes.
    	 */
    	int navLevelFlags = 0;
    	String navLevelName = "";
    	/**
    	 * Besides the row layout, this marks the pane: onencblack means the left pane, which gets
    	 * no menu and no loading dialog and uses single choice.
    	 */
    	int onencLayoutID;
    	String serviceType = "";
    	
		/**
		 * Next free slot in the grid row being built. It carries over between pages, so a row left
		 * part-filled by one page is finished by the next.
		 */
		int column = 0;
    	ArrayList<String[]> namesInLine, coverArtIDsInLine, itemIDsInLine;
    	ArrayList<boolean[]> itemSelectedInLine;
    	ArrayList<int[]> itemsAvailableInLine;
    	ArrayList<String> itemName, itemLine2, itemLine3;
    	ArrayList<String> itemID;
    	ArrayList<String> groupName;
    	ArrayList<Integer> itemType;
    	ArrayList<Integer> itemFlags, itemsAvailable;
    	ArrayList<Boolean> itemSelected;
    	private MyCustomAdapter mAdapter;
    	
    	SelectMusic activity;
    	
    	/**
    	 * The current group or grid section name. It carries over between pages, so a section that
    	 * runs onto the next page does not get a second header.
    	 */
    	String gName = "";
    	String itemToGetID;
    	/**
    	 * The grid row under construction. addItem stores these arrays by reference, so a fresh
    	 * set must be allocated before the next row is filled.
    	 */
    	String names[], itemIDs[], images1[];
    	boolean itemSelecteds[];
    	int itemsAvailables[];
    	static boolean previousIsAlbums = false;
    	
    	public SelectMusicFragment() {
    	}

        /**
         * Builds a right-pane fragment. An item name of exactly "Albums" turns on grid mode when
         * ViewByRoom.useCoverArtInAlbumSearch is set.
         */
        static SelectMusicFragment newInstance(String itemName, String itemID, boolean search, boolean previousAlbums, String searchQuery) {
        	SelectMusicFragment f = new SelectMusicFragment();

            Bundle b = new Bundle();
            b.putBoolean("Services", false);
            b.putBoolean("Previous Fragment", previousAlbums);
            b.putString("Item Name",itemName);
            b.putString("Item ID",itemID);
            b.putBoolean("Search",search);
            b.putString("Query",searchQuery);
            f.setArguments(b);
            
            return f;
        }
          		
        RelativeLayout playNowButtons;
    	int servicesIndex;
    	/**
    	 * The checked row of the left pane, kept across rotation through onSaveInstanceState.
    	 */
    	int currentPosition;
    	
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);	        
	        // The fragment adds its own menu items, which onCreateOptionsMenu picks from the level
	        // flags.
	        setHasOptionsMenu(true);
	    }   
	    
	    View topView;
	    TextView tv;
	    
	    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
        	// The cast requires the host to be SelectMusic, since startNextLevel and
        	// hideLeftFragment are called on it.
        	activity=(SelectMusic)getActivity();
        
        	// The left pane is shown by default. onResume hides it again for a grid.
        	activity.hideLeftFragment(false);
        	
            topView = inflater.inflate(R.layout.selectmusic, container, false);
            
    		noItems = getString(R.string.NoItems);
    		addingToQ = getString(R.string.AddingToQ);
    		addingToQSlow = getString(R.string.AddingToQSlow);
    		other = getString(R.string.Other);
    		loading = getString(R.string.Loading);
    		
    		// All row lists are created fresh each time the view is built, and the load below
    		// fills them again.
    		namesInLine = new ArrayList<String[]>();
	    	coverArtIDsInLine = new ArrayList<String[]>();
    		itemIDsInLine = new ArrayList<String[]>();
    		itemSelectedInLine = new ArrayList<boolean[]>();
    		itemName = new ArrayList<String>();
    		itemLine2 = new ArrayList<String>();
    		itemLine3 = new ArrayList<String>();
    		itemFlags = new ArrayList<Integer>();
    		itemID = new ArrayList<String>();
    		groupName = new ArrayList<String>();
    		itemType = new ArrayList<Integer>();
    		itemSelected = new ArrayList<Boolean>();
	    	itemCount = 0;
	    	
        	playNowButtons = (RelativeLayout)topView.findViewById(R.id.playnowbuttons);
        	playNowButtons.setVisibility(View.GONE);
        	
        	Bundle args = getArguments();
        	itemToGetID = "";
        	// With no arguments, nothing is loaded and the view stays empty.
        	if (args != null) {
        		if (args.getString("Item ID") != null)
        			itemToGetID = args.getString("Item ID");
        		if (args.getString("Item Name") != null)
        			isAlbums = args.getString("Item Name").equals("Albums");
        		
        		query = args.getString("Query","");
        		
        		// Left pane: restore which service row was checked before rotation.
        		if (args.getBoolean("Services", false) != false) { //This is services screen                                                                              
            		if (savedInstanceState != null) {
            			currentPosition = savedInstanceState.getInt("Current Position", 0);
            		}
            		onencLayoutID = R.layout.onencblack;
            	} else {       		
            		// Right pane: restore the scroll position. The field copy is used otherwise,
            		// and it survives because the instance is retained.
            		previousIsAlbums = args.getBoolean("Previous Fragment");
            		onencLayoutID = R.layout.onenc;
            		if (savedInstanceState != null) 
            			oldResultListPosition = savedInstanceState.getInt("List Position",0);
            		else
            			oldResultListPosition = resultListPosition;
            	}
        	   	
            	if (args.getString("Service Type") != null) {
            		serviceType = args.getString("Service Type");
            	}
                        	
                if (ViewByRoom.useCoverArtInAlbumSearch && isAlbums) {
                	displayGrid = true;
                	// The cover_art layout is inflated only to count its slots. For example, four
                	// album children give noPerLine 4. getView indexes eight-entry ID arrays by
                	// slot, so the layout must hold at most eight.
                	View ll = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cover_art, null);
                	LinearLayout covers = (LinearLayout) ll.findViewById(R.id.cover_art);
    	    		noPerLine = covers.getChildCount();                    		
    	    		names = new String[noPerLine];
    	    		images1 = new String[noPerLine];
    	    		itemIDs = new String[noPerLine];
    	    		itemSelecteds = new boolean[noPerLine];
    			} else {
    				noPerLine = 1;
    				displayGrid = false;
    			}
            	
            	// Only right-pane loads show the loading dialog. Because the dialog is static, one
            	// that is already showing is reused instead of a second one being opened.
            	if (onencLayoutID != R.layout.onencblack) {
	            	if ((loadingPleaseWaitDialog == null) || (!loadingPleaseWaitDialog.isShowing())) {
	            		loadingPleaseWaitDialog = ProgressDialog.show(activity, null, loading, true);
	            		loadingPleaseWaitDialog.setCancelable(true);
	            	}
            	}
            	
            	// Each new view starts a fresh load into the lists just created.
            	loadMediaItemsTask = new DownLoadMediaItems();
       			loadMediaItemsTask.execute();            	
            }         	
           
            return topView;
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
        	super.onActivityCreated(savedInstanceState);
        	// A retained instance keeps its fields, such as resultListPosition and
        	// currentPosition, through configuration changes, while the view is still rebuilt.
        	setRetainInstance(true);
        }
        
        @Override
        public void onResume() {
        	super.onResume();
        	// Applies the grid's full-width layout each time the fragment becomes visible, since
        	// another fragment may have changed the left pane meanwhile.
        	if (displayGrid) {
        		activity.hideLeftFragment(true);
        	} else {
        		activity.hideLeftFragment(false);
        	}
        	// Redraws the rows, so checkbox states changed while paused show up.
        	if (mAdapter != null)
        		mAdapter.notifyDataSetChanged();
        }
        
        
    	@Override
        public void onStart() {  
            super.onStart();
            	
            //Do nothing right now
        }
	   
        /**
         * Starting checkbox state for new rows. Select all and deselect all change it, so rows
         * from later pages match the user's last choice.
         */
        private boolean allInitiallyChecked = true;
        private int noPerLine;
        
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    			// EDIT_PLAYLIST reloads this level from scratch. Every parallel list must be
	    			// cleared before the new load appends to it.
	    			if (requestCode == ViewByRoom.EDIT_PLAYLIST) {
		    			namesInLine.clear();
		    	    	coverArtIDsInLine.clear();
	    	    		itemIDsInLine.clear();
	    	    		itemSelectedInLine.clear();
	    	    		itemName.clear();
	    	    		itemLine2.clear();
	    	    		itemLine3.clear();
	    	    		itemFlags.clear();
	    	    		itemID.clear();
	    	    		groupName.clear();
	    	    		itemType.clear();
	    	    		itemSelected.clear();
	    	    		
	    	    		// itemCount is not reset here. The new load's first progress update sets
	    	    		// it from the cleared and refilled lists.
	    	    		loadingPleaseWaitDialog = ProgressDialog.show(activity, null, loading, true);
	    	    		loadMediaItemsTask = new DownLoadMediaItems();
	    	   			loadMediaItemsTask.execute();
	    			}
	    }
        
    	/**
    	 * Runs on the load task's background thread and only appends rows. It turns one page of
    	 * server items into flat rows or grid rows, and in grid mode it then asks WebService to
    	 * fetch that page's cover art.
    	 */
    	public void loadMusicItems(JSONArray mediaItems, int numberOfMediaItems) {
    		ArrayList<String> coverArtIDs = new ArrayList<String>();
    		
    		if (mediaItems == null) {
    			// A missing item array adds the "no items" row only when nothing is listed yet.
    			// Emptiness is judged by itemName in both modes.
    			if (itemName.size() == 0) {
    				if (displayGrid) {
    					addGridSeparator(noItems, names, images1, itemIDs, column != 0);
    				} else {
    					addSeparatorItem(noItems);
    				}
    			}
    		} else if (numberOfMediaItems == 0) {
    			// An empty array adds the "no items" text as a header row.
    			addSeparatorItem(noItems);
    		} else {
    			// When a grid page ended on a part-filled row (column not 0), the new page keeps
    			// filling that last row's arrays from the current column. The row stays in the
    			// lists, which the list may be drawing meanwhile, and addItem does not add it again.
    			if (displayGrid && column != 0) {
    				int currentTopOfArray = namesInLine.size()-1;
    				
    				if (namesInLine.size() != 0) {
    					names = namesInLine.get(currentTopOfArray);
    					images1 = coverArtIDsInLine.get(currentTopOfArray);
    					itemIDs = itemIDsInLine.get(currentTopOfArray);
    					itemSelecteds = itemSelectedInLine.get(currentTopOfArray);
    				}
    			}
    			
    			for (int i = 0; i < numberOfMediaItems; i++) {
    				JSONObject currentMediaItem = mediaItems.optJSONObject(i);
    				
    				// Grouped levels get a header row each time GroupName changes. For example,
    				// groups A, A, B give a header before the first and the third item. The left
    				// pane adds headers only when a page has more than 10 items.
    				if ((navLevelFlags & ViewByRoom.GROUPED_COLLECTION) == ViewByRoom.GROUPED_COLLECTION) { //if search list, then add group names
    			    	if ((onencLayoutID != R.layout.onencblack) || (numberOfMediaItems > 10)) {
    				    	String groupName = currentMediaItem.optString("GroupName");
    				    	
    				    	if (!groupName.equals("")) {
    				    		if (!groupName.equals(gName)) {
    				    			gName = groupName;
    				    			addSeparatorItem(gName);
    				    		}
    				    	}
    			    	}
    				}
    				
    				// optInt gives 0 when "Flags" is missing, so flags here is never null.
    				Integer flags = currentMediaItem.optInt("Flags");
    				String ID = currentMediaItem.optString("ID");
    				
    				// DisplayInfo holds the name, the second line, and the third line built from
    				// two joined parts. optString gives "" for a missing index, so a short array
    				// just leaves empty lines, which addItem treats as absent.
    				JSONArray displayData = currentMediaItem.optJSONArray("DisplayInfo");
    				String name = "";
    				String l1 = "";
    				String l2 = "";
    				
    				if (displayData != null) {
    					name = displayData.optString(0);
    					l1 = displayData.optString(1);
    					l2 = displayData.optString(2) + displayData.optString(3);
    				}
    			
    				// When DisplayInfo gives no name, "Title" is used.
    				if (name.equals(""))
    					name = currentMediaItem.optString("Title");
    				
    				// Grid sections follow the first character in upper case: a digit goes to "#",
    				// a letter to that letter, and anything else to the localized "Other". A
    				// change writes any part-filled row, adds a header that takes over the current
    				// arrays, and starts a new empty row. For example, "abba", "AC/DC", "Beatles"
    				// give header A, one row, then header B.
    				if (displayGrid) { //if new section, then pick up the section number
    					char c = name.toUpperCase(Locale.US).charAt(0);
    					if (c >= '0' && c <= '9') {
    						if (!gName.equals("#")) {
    							gName = "#";
    							addGridSeparator(gName, names, images1, itemIDs, column != 0);
    							column = 0;
    							names = new String[noPerLine];
        	    	    		images1 = new String[noPerLine];
        	    	    		itemIDs = new String[noPerLine];
        	    	    		itemSelecteds = new boolean[noPerLine];
    						}
    					} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
    						// gName holds the upper-cased first letter, so it compares directly
    						// with c.
    						if (gName.equals("") || (gName.charAt(0) != c)) {
    							gName = name.substring(0, 1).toUpperCase(Locale.US);
    							addGridSeparator(gName, names, images1, itemIDs, column != 0);
    							column = 0;
    							names = new String[noPerLine];
        	    	    		images1 = new String[noPerLine];
        	    	    		itemIDs = new String[noPerLine];
        	    	    		itemSelecteds = new boolean[noPerLine];
    						}
    					} else {
    						if (!gName.equals(other)) {
    							gName = other;
    							addGridSeparator(gName, names, images1, itemIDs, column != 0);
    							column = 0;
    							names = new String[noPerLine];
        	    	    		images1 = new String[noPerLine];
        	    	    		itemIDs = new String[noPerLine];
        	    	    		itemSelecteds = new boolean[noPerLine];
    						}
    					}
    					
    					String artworkURI = currentMediaItem.optString("ArtworkURI");
    					names[column] = name;
    					itemIDs[column] = ID;   					
    					images1[column] = artworkURI;
    					coverArtIDs.add(artworkURI);
    					// When the last slot is filled, the row is stored. With noPerLine 4, items
    					// at columns 0 to 3 make one row, and the fifth item starts a new array
    					// set at column 0.
    					if (column == noPerLine-1) {
    						addItem(names, images1, itemIDs);
    						column = 0;

    		    			names = new String[noPerLine];
    			    		images1 = new String[noPerLine];
    			    		itemIDs = new String[noPerLine];
    			    		itemSelecteds = new boolean[noPerLine];
    					} else
    						column++;
    					
    				} else {
    					addItem(name, l1, l2, flags, ID, gName);
    				}
    			}
    			// A part-filled last row is written so it can be seen. The next page takes it up
    			// at the top of this method and finishes it.
    			if (displayGrid && column != 0) {
    				addItem(names, images1, itemIDs);
    			}
    		}
    		
    		if (displayGrid) {
    			// Only this page's artwork URIs are sent. getView later reads them from the cache
    			// files WebService is expected to write.
    			Intent intent = new Intent(getActivity(), WebService.class);     	        
            	intent.putStringArrayListExtra("Load Cover Arts", coverArtIDs);	
    			getActivity().startService(intent);
    		}
    	}
    	
    	/**
    	 * Every slot of the row, empty ones too, takes allInitiallyChecked. The array is stored as
    	 * it is, so callers allocate a new one before building the next row. A reopened row, still
    	 * the last one listed, is not added again.
    	 */
    	void addItem(String[] addNames, String[] addAWIDs, String[] addIDs) {
    		// The identity check catches the reopened row that loadMusicItems takes up again, so
    		// the same arrays are not listed twice.
    		if (namesInLine.size() != 0 && namesInLine.get(namesInLine.size()-1) == addNames)
    			return;
    		namesInLine.add(addNames);
        	coverArtIDsInLine.add(addAWIDs);
    		itemIDsInLine.add(addIDs);
    		
    		for (int i=0; i < noPerLine; i++) {
    			// This writes to the itemSelecteds field, not a parameter, so callers must keep
    			// that field paired with the row arrays they pass in.
    			itemSelecteds[i] = allInitiallyChecked;
    		}
    		
    		itemSelectedInLine.add(itemSelecteds);
    		itemType.add(TYPE_ALBUM_GRID);
    	}
    	
    	/**
    	 * A grid header uses the same four-array row shape as an album row, with its title in slot
    	 * 0 and the other slots null. The array parameters hide the fields, so the new arrays made
    	 * here stay local, and callers allocate their own next row afterwards.
    	 */
    	void addGridSeparator(String item, String[] names, String[] images1, String[] itemIDs, boolean writePreviousRow) {
    		if (writePreviousRow) {
    			addItem(names, images1, itemIDs);
    			column = 0;

    			names = new String[noPerLine];
        		images1 = new String[noPerLine];
        		itemIDs = new String[noPerLine];
        		itemSelecteds = new boolean[noPerLine];    	    			
    		}
			names[0] = item;     			
    		// The header keeps the arrays it was given, which is why callers replace them before
    		// filling more slots.
    		namesInLine.add(names);
        	coverArtIDsInLine.add(images1);
    		itemIDsInLine.add(itemIDs);
    		itemSelectedInLine.add(itemSelecteds);
    		itemType.add(TYPE_GRID_HEADER);
    	}
    	
    	/**
    	 * The row type comes from the item flags. ALLOW_SEARCH set with ALLOW_ADD_TO_QUEUE and
    	 * ALLOW_SELECT clear gives the search-input row. Otherwise, empty second and third lines
    	 * decide the line count, the "S" types need ALLOW_SELECT on the level and
    	 * ALLOW_ADD_TO_QUEUE on the item, and MEDIA_ITEM_COLLECTION picks the "C" types. Null
    	 * flags give a plain one-line row.
    	 */
    	void addItem(String addName, String addLine2, String addLine3, Integer addFlags, String addID, String gName) {
    		// Every parallel list gets exactly one entry here, keeping all row indices aligned.
    		itemName.add(addName);
    		itemLine2.add(addLine2);
    		itemLine3.add(addLine3);
    		itemFlags.add(addFlags);
    		itemID.add(addID);
    		itemSelected.add(allInitiallyChecked);
    		groupName.add(gName);
    		int type;
    		
    		// Null flags come only from the failed-load row in DownLoadMediaItems.
    		if (addFlags == null)
    			type = TYPE_1NN_ITEM;
    		else {
    			if (((addFlags & ViewByRoom.ALLOW_SEARCH) == ViewByRoom.ALLOW_SEARCH) && 
        			((addFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == 0) && 
        			((addFlags & ViewByRoom.ALLOW_SELECT) == 0)) {
        			type = TYPE_2NN_SEARCH_ITEM;
        		} else {
        			// For example, a collection item with no second line, on a level without
        			// ALLOW_SELECT, gives TYPE_1NC_ITEM. The same item on a level with
        			// ALLOW_SELECT, where the item also has ALLOW_ADD_TO_QUEUE, gives
        			// TYPE_1SC_ITEM.
        			if ("".equals(addLine2)) { //no second line
        				if (((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT) &&
        					((addFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE)) { //anything selectable?
        					if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
        						type = TYPE_1SC_ITEM;
        					} else {
        						type = TYPE_1SN_ITEM;
        					}
        				} else {
        					if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
        						type = TYPE_1NC_ITEM;
        					else
        						type = TYPE_1NN_ITEM;
        				}
        			} else if ("".equals(addLine3)) { //no 3rd line
        				if (((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT) &&
        					((addFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE)) { //anything selectable?
        					if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
        						type = TYPE_1SC_ITEM;
        					} else {
        						type = TYPE_2SN_ITEM;
        					}
        				} else {
        					if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
        						type = TYPE_2NC_ITEM;
        					else
        						type = TYPE_2NN_ITEM;
        				}
        			} else {
        				if (((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT) &&
        					((addFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE)) { //anything selectable?
        					if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
        						type = TYPE_3SC_ITEM;
        					} else {
        						type = TYPE_3SN_ITEM;
        					}
        				} else {
        					if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
        						type = TYPE_3NC_ITEM;
        					} else {
        						type = TYPE_3NN_ITEM;
        					}
        				}
        			}
        		}
    		}
    		itemType.add(type);
    	}
    	
    	
    	/**
    	 * Header rows have null ID, flags and group, and are unselected. A null ID lets the left
    	 * pane's first-load scan skip them, and the false selection keeps them out of per-item
    	 * sends.
    	 */
    	void addSeparatorItem(String item) {
    		itemName.add(item);
    		itemLine2.add(null);
    		itemLine3.add(null);
    		itemFlags.add(null);
    		itemID.add(null);
    		groupName.add(null);
    		itemSelected.add(false);
    		itemType.add(TYPE_HEADER);
    	}
    	    	
        /**
         * Runs again whenever invalidateOptionsMenu is called after a load, so the menu follows
         * the loaded level's flags. The left pane clears its menu and adds nothing. Otherwise the
         * first match wins: add-to-queue, then refresh, then the playlists level by title, then
         * plain search.
         */
        @Override  
    	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	    super.onCreateOptionsMenu(menu, inflater);
    	    menu.clear(); 	    
    	    if (onencLayoutID != R.layout.onencblack) {
        	    if ((navLevelFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE)
        	    	inflater.inflate(R.menu.select_options, menu);
        	    else if ((navLevelFlags & ViewByRoom.ALLOW_REFRESH) == ViewByRoom.ALLOW_REFRESH)
        	    	inflater.inflate(R.menu.refresh_options, menu);        	    
        	    else {
        	    	if (navLevelName.equals("AlraRia Playlists"))
        	    		inflater.inflate(R.menu.edit_playlists, menu);
        	    	else
	        	    	inflater.inflate(R.menu.search_option, menu);
        	    }
    	    }
    	}
    	    
    	@Override  
        public boolean onOptionsItemSelected(MenuItem item) {
    		// Left-pane instances return false for the selection items, so the framework keeps
    		// offering the item to other fragments, such as the right pane.
    		boolean handled = true;
            switch (item.getItemId()) {
        		case android.R.id.home:
    			Intent intent = new Intent(activity, ViewByRoom.class);
    	        // CLEAR_TOP brings back an existing ViewByRoom and closes the activities above it.
    	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        startActivity(intent);
                break;
        		case R.id.search:
        			activity.onSearchRequested();
        			break;
        		case R.id.refresh_library:
        			new refreshLibrary().execute();
        			break;
        		case R.id.edit_playlists:
        			if (onencLayoutID != R.layout.onencblack) {
	        			intent = new Intent(activity,EditPlaylist.class);
	        			intent.putStringArrayListExtra("Playlist Names", itemName);
	        			startActivity(intent);
        			} else
        				handled = false;
        			break;
        		case R.id.select_all:
        			if (onencLayoutID != R.layout.onencblack) {        				
	       	    			// The select-all flag is set before the rows are updated, so rows
	       	    			// loaded by later pages also start checked.
	       	    			allInitiallyChecked = true;
	       	    			groupSelected = true;
	       	    			if (displayGrid) {
		       	    			for (int i=0; i < itemSelectedInLine.size(); i++)
		       	    				mAdapter.setAlbumSelectedStatus(i, true);
	       	    			} else {
			       	    		for (int i=0; i < itemSelected.size(); i++)
			       	    			mAdapter.setSelectedStatus(i, true);
	       	    			}
        			} else
        				handled = false;
        			break;
        		case R.id.deselect_all:
        			if (onencLayoutID != R.layout.onencblack) {
        				allInitiallyChecked = false;
	       	    			groupSelected = false;
	       	    			if (displayGrid) {
		       	    			for (int i=0; i < itemSelectedInLine.size(); i++)
		       	    				mAdapter.setAlbumSelectedStatus(i, false);
	       	    			} else {
			       	    		for (int i=0; i < itemSelected.size(); i++)
			       	    			mAdapter.setSelectedStatus(i, false);
	       	    			}
        			} else
        				handled = false;
        			break;
            default:
                handled = super.onOptionsItemSelected(item);
            }
        return handled;
    	}
        	
        @Override
        //saves current state in case of rotation
    	public void onSaveInstanceState(Bundle outState) {
    		super.onSaveInstanceState(outState);
    	      
    		// currentPosition is saved for the left pane, and the scroll position for the right.
    		outState.putInt("Current Position", currentPosition);         	      
    		outState.putInt("List Position", resultListPosition);      		
    	}
            
    	@Override
    	public void onPause() {
    		super.onPause();
    		
    		// cancel(true) interrupts the task thread, and doInBackground stops at its next
    		// isCancelled check between pages.
    		if (loadMediaItemsTask != null) {
    			loadMediaItemsTask.cancel(true);
    		}
    		
    		if (loadTrackListTask != null) {
    			loadTrackListTask.cancel(true);
    		}
    		
			// The first visible row is stored here, but getView also overwrites this field with
			// each row it draws.
			resultListPosition = getListView().getFirstVisiblePosition();
    		if (mAdapter != null) {
    			mAdapter.notifyDataSetInvalidated();
    		}
    		
    		if ((loadingPleaseWaitDialog != null) && (loadingPleaseWaitDialog.isShowing()))
				loadingPleaseWaitDialog.dismiss();
			
    	}
        
    	@Override
    	public void onStop() {
    		super.onStop();
    	}
        
    	@Override
    	public void onDestroyView() {
    		super.onDestroyView();
    	}
    	
    	int resultListPosition;
    	int oldResultListPosition;
    	/**
    	 * Loads the fragment's level. It asks for 50 items, and when a non-search page comes back
    	 * full it fetches pages of 100 from the running offset until a short page, a null
    	 * response, a missing array or cancellation. For example, pages of 50, 100 and 37 are
    	 * requested at offsets 0, 50 and 150, and the loop then stops because 37 is below 100.
    	 */
    	class DownLoadMediaItems extends AsyncTask<Void, Integer, Void> {

			boolean search = false;

			protected Void doInBackground(Void... unused) {
				int startIndex = 0;
				int maxItems = MAX_ITEMS;
				int maxAddItems = MAX_ADD_ITEMS;
				String queryString = "";
				
				// A search is decided before the first request and turns paging off.
				if (searchByZone || !query.equals("")) {
					search = true;
				}
				
				JSONObject musicServicesInfo = CTRESTService.getMusicServicesInfo(itemToGetID, query, searchByZone, maxItems, startIndex);
				// Cleared after the first request, so follow-up pages and reloads in this fragment
				// are not zone-wide searches.
				searchByZone = false;

				if (!isCancelled()) {
					// On a failed request the level falls back to flat mode with one "no items"
					// row, and its shared fields are cleared.
					if (musicServicesInfo == null) {
						displayGrid = false;
						groupSelected = false;
						includeItems = false;
						
						navLevelFlags = 0;
		    			navLevelName = "";
		    			navLevelID = "";
						
						addItem(noItems, "", "", null, "", "");
						// publishProgress hands the code to onProgressUpdate on the UI thread.
						publishProgress(NO_ITEMS);
					} else {
						navLevelFlags = musicServicesInfo.optInt("Flags");
						navLevelName = musicServicesInfo.optString("Title");
						navLevelID = musicServicesInfo.optString("ID");
						groupSelected = true;
						includeItems = true;
						
						JSONArray mediaItems = musicServicesInfo.optJSONArray("MediaItems");
						
						if (mediaItems == null) {
							loadMusicItems(mediaItems, 0);
							publishProgress(DONE_LOADING_CURRENT);
						} else {
							int numberOfMediaItems = mediaItems.length();
							loadMusicItems(mediaItems, numberOfMediaItems);
							if (!isCancelled()) {
								publishProgress(DONE_LOADING_CURRENT);
								int newStartIndex = startIndex+numberOfMediaItems;
								int newMaxItems = maxItems;
								
								// newMaxItems starts at the first page size, so the first
								// comparison checks for a full 50-item page and later ones for a
								// full 100-item page.
								while (numberOfMediaItems == newMaxItems && !search) {
									newMaxItems = maxAddItems;
									musicServicesInfo = CTRESTService.getMusicServicesInfo(itemToGetID, queryString, searchByZone, maxAddItems, newStartIndex);
									if (musicServicesInfo == null) {
										// A failed follow-up request still publishes, so the count
										// matches the rows already added.
										publishProgress(DONE_LOADING_NEW_SECTION);
										break;
									}
									mediaItems = musicServicesInfo.optJSONArray("MediaItems");
									if (mediaItems == null)
										break;
									numberOfMediaItems = mediaItems.length();
									loadMusicItems(mediaItems, numberOfMediaItems);
									if (isCancelled())
										break;
									publishProgress(DONE_LOADING_NEW_SECTION);
									newStartIndex += numberOfMediaItems;
								}
							}
						}
					}
				}
							
				return null;
			}

			@Override 
			protected void onProgressUpdate(Integer... progress) {
				// Runs on the UI thread, which is the only place itemCount is updated from the
				// lists filled in the background.
				switch (progress[0]) {
				case (DONE_LOADING_CURRENT):
					// Rebuilds the menu now that navLevelFlags is known.
					activity.invalidateOptionsMenu();
					
					mAdapter = new MyCustomAdapter();
					
						// The three buttons differ only in the action sent: "playNow", "addPlay"
						// or "add". With groupSelected, one request covers the whole level.
						// Otherwise each checked row is sent on its own.
						if ((navLevelFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE) {
							playNowButtons.setVisibility(View.VISIBLE);
							topView.findViewById(R.id.playnowlayout).setOnClickListener(
				            		new View.OnClickListener(){ 
				            			public void onClick(View v) {
				            				if (groupSelected) {
				            					addingSongsDialog = ProgressDialog.show(activity, null, addingToQ, true);
				            					new sendPlayNowItems().execute("playNow");
				            				} else  {
				            					addingSongsDialog = ProgressDialog.show(activity, null, addingToQSlow, true);
				            					new sendIndividualItems().execute("playNow");
				            				}
				            			}
				            		});
		            	
							topView.findViewById(R.id.addandplaylayout).setOnClickListener(
				            		new View.OnClickListener(){ 
				            			public void onClick(View v) {
				            				if (groupSelected) {
				            					addingSongsDialog = ProgressDialog.show(activity, null, addingToQ, true);
				            					new sendPlayNowItems().execute("addPlay");	            					
				            				} else  {
				            					addingSongsDialog = ProgressDialog.show(activity, null, addingToQSlow, true);
				            					new sendIndividualItems().execute("addPlay");	            					
				            				}
				            			}
				            		});
							
			            	topView.findViewById(R.id.addtoqueuelayout).setOnClickListener(
				            		new View.OnClickListener(){ 
				            			public void onClick(View v) {
				            				if (groupSelected) {
				            					addingSongsDialog = ProgressDialog.show(activity, null, addingToQ, true);
				            					new sendPlayNowItems().execute("add");
				            				} else  {
				            					addingSongsDialog = ProgressDialog.show(activity, null, addingToQSlow, true);
				            					new sendIndividualItems().execute("add");	            					
				            				}
				            			}
				            		});
						}						
					if (displayGrid) {
						itemCount = namesInLine.size();
					} else {
						itemCount = itemName.size();
					}
									
					// Setting the adapter for the first page replaces any adapter left from a
					// previous load.
					setListAdapter(mAdapter);
					if ((loadingPleaseWaitDialog != null) && (loadingPleaseWaitDialog.isShowing()))
						loadingPleaseWaitDialog.dismiss();
					break;
				// Later pages reuse the adapter set for the first page and only raise the count.
				case (DONE_LOADING_NEW_SECTION):
					if (displayGrid) {
						itemCount = namesInLine.size();
					} else {
						itemCount = itemName.size();
					}
					
					mAdapter.notifyDataSetChanged();
					break;
				case (NO_ITEMS):
					mAdapter = new MyCustomAdapter();
	         		if (displayGrid) {
						itemCount = namesInLine.size();
					} else {
						itemCount = itemName.size();
					}	
	         		// The count is kept at one or more, so the "no items" row is drawn.
	         		if (itemCount == 0)
	         			itemCount = 1;
	         		
	         		setListAdapter(mAdapter);
	         		if ((loadingPleaseWaitDialog != null) && (loadingPleaseWaitDialog.isShowing()))
	            		loadingPleaseWaitDialog.dismiss();
					break;
				case (DEBUG):
					mAdapter = new MyCustomAdapter();
					if (displayGrid) {
						itemCount = namesInLine.size();
					} else {
						itemCount = itemName.size();
					}
					setListAdapter(mAdapter);
					if ((loadingPleaseWaitDialog != null) && (loadingPleaseWaitDialog.isShowing()))
		            	loadingPleaseWaitDialog.dismiss();
				}
			}
			
	        /**
	         * Runs only when the task was not cancelled.
	         */
	        protected void onPostExecute(Void unused) {
	        	super.onPostExecute(unused);
	        	
	        	if (getListView() == null) {
	        		getActivity().finish();
	        	}
	        	
	        	// Scrolls back to the remembered row. Row 0 needs no call.
	        	if (oldResultListPosition != 0) {
	        		setSelection(oldResultListPosition);
	        	}
	        	// Only the left (services) pane is single-choice. On its first load it opens the
	        	// first row with a non-null ID, if any, in the right pane, which skips header rows, and
	        	// clears the back stack. Later loads only re-check the remembered row.
	        	if (onencLayoutID == R.layout.onencblack) {
	        		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        		if (firstTime) {
	        			currentPosition = 0;
	        			
	        			while (currentPosition < itemName.size()) {
	        				if (itemID.get(currentPosition) != null)
	        					break;
	        				currentPosition++;
	        			}
	        			
	        			if (activity != null && currentPosition < itemName.size())
	        				activity.startNextLevel(itemName.get(currentPosition),itemID.get(currentPosition), false, isAlbums, "");
	        			getListView().setItemChecked(currentPosition, true);
	        			firstTime = false;
	        		} else
	        			getListView().setItemChecked(currentPosition, true);
	        	}
	        }
		}
	       
    	public static class ViewHolder {
    		public TextView textView;
    	}
    	
    	/**
    	 * Draws rows straight from the fragment's lists. getCount follows itemCount, not the list
    	 * sizes, and a recycled view is reused only when its tag matches the row type.
    	 */
    	private class MyCustomAdapter extends BaseAdapter {
    		
    	    private LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	    @Override  
    	    public int getItemViewType(int position) {  
    	    	return itemType.get(position);  
    	    }  
    	    
    	    //to update when types of rows are added
    	    @Override  
    	    public int getViewTypeCount() { 
    	    	return TYPE_MAX_COUNT;  
    	    }  
    	    
    	    @Override
    	    public int getCount() {
    	    	return itemCount;
    	    }

    	    @Override
    	    public String getItem(int position) {
    	    	return itemName.get(position);
    	    }

    	    @Override
    	    public long getItemId(int position) {
    	    	return position;
    	    }
    	    
    	    /**
    	     * Sets every slot in one grid row. Select all calls it on header rows too, so their
    	     * unused selection arrays change as well, and sendIndividualItems skips them.
    	     */
    	    public void setAlbumSelectedStatus(int position, boolean selected) {
    	    	if (displayGrid) {
	    	    	boolean b[] = itemSelectedInLine.get(position);
	    			for (int i=0; i < noPerLine; i++)
	    				b[i] = selected;
	    	    	itemSelectedInLine.set(position, b); 
	    	    	notifyDataSetChanged();
	    		}
    	    }
    	    
    	    public void setSelectedStatus(int position, boolean selected) {
    	    	itemSelected.set(position, selected);
    	    	notifyDataSetChanged();
    	    }
    	    
    	    /**
    	     * Slot i of a grid row uses entry i of each of these arrays, so they cap a grid row at
    	     * eight slots.
    	     */
    	    int[] albumResourceIdNo =  { R.id.album0, R.id.album1, R.id.album2, R.id.album3, R.id.album4, R.id.album5, R.id.album6, R.id.album7};
			int[] nameResourceIdNo =  { R.id.album_title0, R.id.album_title1, R.id.album_title2, R.id.album_title3, R.id.album_title4, R.id.album_title5, R.id.album_title6, R.id.album_title7};
			int[] artworkResourceIdNo =  { R.id.cover_art0, R.id.cover_art1, R.id.cover_art2, R.id.cover_art3, R.id.cover_art4, R.id.cover_art5, R.id.cover_art6, R.id.cover_art7};
			int[] selectedResourceIdNo =  { R.id.selected0, R.id.selected1, R.id.selected2, R.id.selected3, R.id.selected4, R.id.selected5, R.id.selected6, R.id.selected7};
    	    
    	    @Override
    	    public View getView(int position, View convertView, ViewGroup parent) {
		    	// Records the last drawn position, which onSaveInstanceState and later loads treat
		    	// as the scroll position.
		    	resultListPosition = position;
		    	
		    	RelativeLayout[] albumView;
		    	TextView[] albumName;
		    	ImageView[] albumAW;
		    	CheckBox[] albumSelected;
		    	
		    	albumView = new RelativeLayout[noPerLine];
		    	albumName = new TextView[noPerLine];
		    	albumAW = new ImageView[noPerLine];
		    	albumSelected = new CheckBox[noPerLine];		    			   	
    	    	    	    	
		    	boolean selectable = false;
    	    	int type = getItemViewType(position);
    	    	// The tag holds the boxed type. Integer.valueOf caches small values, so the
    	    	// identity check matches equal types and a view of another type is inflated again.
    	    	if (convertView == null || (convertView != null && (Integer) convertView.getTag() != Integer.valueOf(type))) {
    	    		
	    	    	switch (type) {
	    	    		case TYPE_HEADER:
	    	        		convertView = mInflater.inflate(R.layout.header_text, null);
	    	        		break;
	    	    		case TYPE_1NN_ITEM:
	    	        		convertView = mInflater.inflate(R.layout.one, null);
	    	        		break;
	    	    		case TYPE_1NC_ITEM: 
	    	    		case TYPE_3NC_ITEM:
	    	        		// One-line "C" rows use the pane's own layout, which differs between
	    	        		// the left and right panes. Three-line "C" rows show their first line in it.
	    	        		convertView = mInflater.inflate(onencLayoutID, null);
	    	        		break;
	    	        	case TYPE_1SN_ITEM:
	    	        		convertView = mInflater.inflate(R.layout.onesn, null);
	    	        		break;
	    	        	case TYPE_1SC_ITEM:
	    	        	case TYPE_3SC_ITEM:
	    	        		convertView = mInflater.inflate(R.layout.onesc, null);
	    	        		break;
	    	        	case TYPE_2NN_ITEM:
	    	        		convertView = mInflater.inflate(R.layout.twonn, null);
	    	        		break;
	    	        	case TYPE_2NC_ITEM:
	    	        		convertView = mInflater.inflate(R.layout.twonc, null);
	    	        		break;
	    	        	case TYPE_2SN_ITEM:
	    	        		convertView = mInflater.inflate(R.layout.twosn, null);
	    	        		break;
	    	        	case TYPE_3NN_ITEM:
	    	        		convertView = mInflater.inflate(R.layout.threenn, null);
	    	        		break;
	    	        	case TYPE_3SN_ITEM:
	    	        		convertView = mInflater.inflate(R.layout.threesn, null);
	    	        		break;
	    	        	case TYPE_2NN_SEARCH_ITEM:
	    	        		convertView = mInflater.inflate(R.layout.twosearch, null);
	    	        		break;
    		    		case TYPE_GRID_HEADER:
	    	        		convertView = mInflater.inflate(R.layout.header_text1, null);
	    	        		break;
    		    		case TYPE_ALBUM_GRID:
	    	        		convertView = mInflater.inflate(R.layout.cover_art, null);
	    	        		break;
	    			}
	    	    	convertView.setTag(type);
    	    	}
    	    		
				// Every flat row layout is expected to have an itemname view. Grid rows set their
				// text in the switch below.
				if (!displayGrid) {
        	    	TextView name = (TextView)convertView.findViewById(R.id.itemname);        	    
        	    	name.setText(itemName.get(position));
				}
    	    		
    	    	switch (type) {
    	    		case TYPE_1SN_ITEM: //1 line selectable
    	    		case TYPE_1SC_ITEM:
    	    		case TYPE_3SC_ITEM:
    	    			CheckBox selectedItem = (CheckBox)convertView.findViewById(R.id.selected);
    	    			selectedItem.setChecked(itemSelected.get(position));
    	    			selectable = true;
    	    			break;
    	    		// This case falls through on purpose: after the checkbox it goes on to set the
    	    		// second line. The three-line selectable case below does the same.
    	    		case TYPE_2SN_ITEM: //2 lines selectable
    	    			selectedItem = (CheckBox)convertView.findViewById(R.id.selected);
    	    			selectedItem.setChecked(itemSelected.get(position));
    	    			selectable = true;
        	        case TYPE_2NN_ITEM: //2 lines
        	        case TYPE_2NC_ITEM:
        	        	TextView line2 = (TextView)convertView.findViewById(R.id.itemline2);        	    
        	            line2.setText(itemLine2.get(position));
        	            break;
        	        case TYPE_3SN_ITEM: //3 lines selectable
        	        	selectedItem = (CheckBox)convertView.findViewById(R.id.selected);
        	        	selectedItem.setChecked(itemSelected.get(position));
        	        	selectable = true;
        	        case TYPE_3NN_ITEM: //3 lines
        	        	line2 = (TextView)convertView.findViewById(R.id.itemline2);
        	            line2.setText(itemLine2.get(position));
        	            TextView line3 = (TextView)convertView.findViewById(R.id.itemline3);
        	            line3.setText(itemLine3.get(position));
        	        	break;
        	        case TYPE_2NN_SEARCH_ITEM:
        	        	EditText searchInput = (EditText)convertView.findViewById(R.id.itemSearch);
        	        	// A fresh listener on each bind ties the search field to the row's current
        	        	// position.
        	        	searchInput.setOnEditorActionListener(new OnSearchEditorActionListener(position));
        	        	break;
        	        case TYPE_GRID_HEADER:
        	        	TextView name = (TextView)convertView.findViewById(R.id.itemname);        	    
        	            name.setText(namesInLine.get(position)[0]);
        	        	break;
        	        case TYPE_ALBUM_GRID:
        	        	// Empty slots, such as the unused slots of a part-filled last row, are
        	        	// hidden. Filled slots show the title, cached art and a checkbox.
        	        	for (int i=0; i < noPerLine; i++) {
        	        		albumView[i] = (RelativeLayout)convertView.findViewById(albumResourceIdNo[i]);
        	        		if (namesInLine.get(position)[i] != null) {
        	        			albumView[i].setVisibility(View.VISIBLE);        	        			
        	        			albumName[i] = (TextView)convertView.findViewById(nameResourceIdNo[i]);
    	        				albumName[i].setText(namesInLine.get(position)[i]);
    	        				albumAW[i] = (ImageView)convertView.findViewById(artworkResourceIdNo[i]);
    	        				// The cache file name is the absolute value of the URI's hash code
    	        				// in the app's files directory. When it is missing or cannot be
    	        				// read, the default logo is shown. Out-of-memory errors are only
    	        				// logged.
    	        				if (coverArtIDsInLine.get(position)[i] != null) {
    	        					//cover art is cached in a file named after the hash of its URI
    	        					String fileName = String.valueOf(Math.abs(coverArtIDsInLine.get(position)[i].hashCode()));

    	        					String file = new File(activity.getFilesDir(), fileName).getAbsolutePath();
    	        					try {
    	        						InputStream fis = new BufferedInputStream(new FileInputStream(file), 2000);
    	        						albumAW[i].setImageBitmap(BitmapFactory.decodeStream(fis));
    	        						fis.close();
    	        					} catch (Exception e) {
    	        						albumAW[i].setImageDrawable(getResources().getDrawable(R.drawable.mce_logo_small));
    	        					} catch (OutOfMemoryError e) {
    	        						Log.e("Bitmap","Out of memory error");
    	        					}	
    	        				} else
    	        					albumAW[i].setImageDrawable(getResources().getDrawable(R.drawable.mce_logo_small));
    	        				// Tapping the artwork opens that album as a pushed level. The
    	        				// checkbox only toggles its own slot.
    	        				albumAW[i].setOnClickListener(new OnAWButtonClickListener(position, i));
    	        				albumSelected[i] = (CheckBox)convertView.findViewById(selectedResourceIdNo[i]);   
    	        				albumSelected[i].setChecked(itemSelectedInLine.get(position)[i]);
    	        				albumSelected[i].setOnClickListener(new onAlbumCheckClickedListener(position, i));
        	        		} else
        	        			albumView[i].setVisibility(View.GONE);
        	    		}
        	    		break;
        	        default:
        	        	break;
    	    	}
    	    			
    	    	if (selectable) {
    	    		CheckBox selectedItem = (CheckBox)convertView.findViewById(R.id.selected);
    				selectedItem.setOnClickListener(new OnCheckClickedListener(position));
    			}
    	    	
    	    	//only turn on listener for items that display items when the item is clicked
    	    	if ((type != TYPE_ALBUM_GRID) && 
    	    		(type != TYPE_2NN_SEARCH_ITEM))
    	    		convertView.setOnClickListener(new OnItemClickListener(position));
    	    	
    	        return convertView;
    	    }
    	    
    	    
    	}
            
    	private class OnItemClickListener  implements View.OnClickListener {           
    		private int mPosition;

    		OnItemClickListener(int position) {
    			mPosition = position;
    		}
            
    		@Override
    		public void onClick(View v) {
    			// This also updates currentPosition, which onPostExecute uses to check the same
    			// row after a reload.
    			if (onencLayoutID == R.layout.onencblack) { //first selected Fragment so there is no parent menu behind us
    				getListView().setItemChecked(mPosition, true);
    				currentPosition = mPosition;
    			}

    			// The guard skips clicks on rows that have since been removed, for example by a
    			// reload.
    			if (itemName != null && itemName.size() > mPosition) {
    				String tempName = "";
    			
    				// An item's name is passed on only when SELECT_ITEMS_BY_IMAGE_RECOMMENDED is set.
    				// The next level checks that name for "Albums" to turn on the grid.
    				if ((itemFlags.get(mPosition) != null) && ((itemFlags.get(mPosition) & ViewByRoom.SELECT_ITEMS_BY_IMAGE_RECOMMENDED) == ViewByRoom.SELECT_ITEMS_BY_IMAGE_RECOMMENDED))
    					tempName = itemName.get(mPosition);
    			
    				// Collection rows open a deeper level. From the left pane this replaces the
    				// right pane and clears its back stack. From the right pane the new level is
    				// pushed so Back returns here. Any other row is played now, except the "no
    				// items" row.
    				if ((onencLayoutID == R.layout.onencblack) && (itemFlags.get(mPosition) != null) &&
    					((itemFlags.get(mPosition) & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)) {
    					activity.startNextLevel(tempName, itemID.get(mPosition), false, isAlbums, "");
    				} else if ((itemFlags.get(mPosition) != null) && 
    					((itemFlags.get(mPosition) & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)) {
    					activity.startNextLevel(tempName, itemID.get(mPosition), true, isAlbums, "");
    				} else if (!(itemName.get(mPosition).equals(noItems))) {
    					addingSongsDialog = ProgressDialog.show(activity, null, addingToQ, true);
    					
    					new playMediaItem().execute(mPosition);
    				}
    			}
    		}
    	}
    	
    	/**
    	 * Pressing Done or Enter in a search row opens that row's level as a pushed right-pane
    	 * level, with the typed text as its query. The new fragment's non-empty query makes its
    	 * load a single-page search.
    	 */
    	private class OnSearchEditorActionListener implements TextView.OnEditorActionListener { 
    		private int mPosition;
    		
    		OnSearchEditorActionListener(int position) {
    			mPosition = position;
    		}

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					activity.startNextLevel(itemName.get(mPosition), itemID.get(mPosition), true, isAlbums, v.getText().toString());
                	handled = true;
                }
				return handled;
			}
    	}
    	
    	/**
    	 * Asks the server to refresh the level in navLevelID, which is the last level any fragment
    	 * loaded. The response is ignored.
    	 */
    	private class refreshLibrary extends AsyncTask<Void, Void, Void>  {
    		@Override
            protected Void doInBackground(Void... args) {
				String sourceRequest = "media/refresh/" + navLevelID;           
				CTRESTService.getRESTData(sourceRequest);
				return null;
    		}
    	}
    	
    	/**
    	 * Plays one row at once. For example, item "42" in zone "3" gives
    	 * "media/zones/3/play/42?addtoqueue=playnow". onPostExecute closes the shared adding
    	 * dialog.
    	 */
    	private class playMediaItem extends AsyncTask<Integer, Void, Void>  {
			protected Void doInBackground(Integer... position) {
            	String addToQueue="?addtoqueue=playnow";
				
				String sourceRequest = "media/zones/" + ViewByRoom.zoneID + "/play/" + itemID.get(position[0])+addToQueue; 
		        
            	CTRESTService.getRESTData(sourceRequest);
            				
				return null;
    		}
    		
    		protected void onPostExecute(Void results) {
    	    	super.onPostExecute(results);
    	    	
    	    	if ((addingSongsDialog != null) && (addingSongsDialog.isShowing())) {
    	    		addingSongsDialog.dismiss();
    	    	}
    		}
    	}

		/**
		 * Sends a single request for the whole level in navLevelID, with the button's action as
		 * the addtoqueue value.
		 */
		class sendPlayNowItems extends AsyncTask<String, Void, Void> {

			protected Void doInBackground(String... actions) {
				String addToQueue = "?addtoqueue=" + actions[0];

				String sourceRequest = "media/zones/" + ViewByRoom.zoneID
						+ "/play/" + navLevelID + addToQueue;

				CTRESTService.getRESTData(sourceRequest);

				return null;
			}

			protected void onPostExecute(Void results) {
				super.onPostExecute(results);
				// Exceptions from dismissing are swallowed, for example when the dialog's window
				// is already gone.
				try {
					if ((addingSongsDialog != null)
							&& (addingSongsDialog.isShowing())) {
						addingSongsDialog.dismiss();
					}
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Sends one request per checked row in list order. The first uses the button's action, and
		 * every later one uses "add". So three checked rows with "playNow" play the first and
		 * queue the other two. Grid mode skips empty slots and header rows.
		 */
		class sendIndividualItems extends AsyncTask<String, Void, Void> {

			protected Void doInBackground(String... actions) {
				
				if (displayGrid) { // grouped results
					for (int i = 0; i < itemSelectedInLine.size(); i++) {
						for (int j = 0; j < noPerLine; j++) {
							if (itemIDsInLine.get(i)[j] != null) {
								if (((itemSelectedInLine.get(i)[j])) && (itemType.get(i) != TYPE_GRID_HEADER)) {
									String addToQueue = "?addtoqueue=" + actions[0];
			
									String sourceRequest = "media/zones/" + ViewByRoom.zoneID + "/play/" + itemIDsInLine.get(i)[j] + addToQueue;
			
									CTRESTService.getRESTData(sourceRequest);
		
									// Rewriting the varargs array switches all later requests in
									// this run to "add".
									actions[0] = "add";
								}
							}
						}
					}
				} else {				
					for (int i = 0; i < itemName.size(); i++) {
						if (itemSelected.get(i)) {
							String addToQueue = "?addtoqueue=" + actions[0];
	
							String sourceRequest = "media/zones/" + ViewByRoom.zoneID + "/play/" + itemID.get(i) + addToQueue;
	
							CTRESTService.getRESTData(sourceRequest);
	
							actions[0] = "add";
						}
					}
				}
				return null;
			}

			protected void onPostExecute(Void results) {
				super.onPostExecute(results);
				try {
					if ((addingSongsDialog != null)
							&& (addingSongsDialog.isShowing())) {
						addingSongsDialog.dismiss();
					}
				} catch (Exception e) {
				}
			}
		}
		
		/**
		 * By the time onClick runs, the click has already toggled the box, so the setChecked calls
		 * keep its state. Unchecking clears groupSelected, so the play buttons switch to per-row
		 * sends. Checking again does not restore it.
		 */
		private class OnCheckClickedListener implements View.OnClickListener {           
    		private int mPosition;

    		OnCheckClickedListener(int position) {
    			mPosition = position;
    		}
            
    		@Override
    		public void onClick(View v) {
    			CheckBox ckedItem = (CheckBox) v;
    			if (ckedItem.isChecked()) {
    				ckedItem.setChecked(true);    				
    			} else {
    				ckedItem.setChecked(false);
    				groupSelected = false;
    			}
    			
    			itemSelected.set(mPosition, ckedItem.isChecked());     		
    		}   		
    	}
		
		private class onAlbumCheckClickedListener implements View.OnClickListener {           
    		private int mPosition;
    		private int mOffset;

    		onAlbumCheckClickedListener(int position, int offset) {
    			mPosition = position;
    			mOffset = offset;
    		}
            
    		@Override
    		public void onClick(View v) {
    			CheckBox ckedItem = (CheckBox) v;
    			if (ckedItem.isChecked()) {
    				ckedItem.setChecked(true);
    			} else {
    				ckedItem.setChecked(false);
    				groupSelected = false;
    			}
    			
    			// The row's array is stored by reference, so writing the slot updates the list
    			// entry directly.
    			boolean b[] = itemSelectedInLine.get(mPosition);
    			b[mOffset] = ckedItem.isChecked();
            	itemSelectedInLine.set(mPosition, b);
    		}   		
    	}
		
		/**
		 * Opens the album in this grid slot as a pushed right-pane level, so Back returns to the
		 * grid.
		 */
		private class OnAWButtonClickListener implements View.OnClickListener {    
    		private int mPosition;
    		private int mOffset;

    		OnAWButtonClickListener(int position, int offset) {
    			mPosition = position;
    			mOffset = offset;
    		}
            
    		@Override
    		public void onClick(View v) {
    			activity.startNextLevel(namesInLine.get(mPosition)[mOffset], itemIDsInLine.get(mPosition)[mOffset], true, isAlbums, "");
    		}
    	}
	}
	
	/**
	 * Static and shared with the fragments. It is set when the activity adds the left pane and
	 * cleared after the first service is opened automatically.
	 */
	static boolean firstTime;
	/**
	 * Static, so the activity and every fragment check and close the same loading dialog.
	 */
	static ProgressDialog loadingPleaseWaitDialog = null;
	
	/**
	 * This runs on the Timer thread. Cancelling ends that thread once this run is done; the dialog
	 * is looked up and dismissed on the UI thread.
	 */
	class KillDialog extends TimerTask {
		@Override
		public void run() {
			// Cancelling from inside run lets this run finish and then ends the Timer's thread.
			timer.cancel(); //Terminate the timer thread
			
			runOnUiThread(new Runnable() {
				public void run() {
					// The dialog is looked up by tag when the timer fires, so whichever message is
					// showing then is closed.
					Fragment sysMessage = getFragmentManager().findFragmentByTag("sysMessage");
				    if (sysMessage != null && sysMessage.isAdded()) {
				    	((SystemMessageFragment) sysMessage).dismiss();
				    }
				}
			});
		}
	}
}
