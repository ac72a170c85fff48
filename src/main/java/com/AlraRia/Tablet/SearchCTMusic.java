/*
 * Shows one level of a music library, or a search result, as a list or as a grid of album covers,
 * and sends picked items to the current zone for playback. onCreate or searchHandler starts
 * LoadMediaItems, which fetches pages of media items from CTRESTService in the background and has
 * loadMusicItems turn each page into rows. List rows go into the itemName family of parallel lists
 * and grid rows into the InLine lists, and itemType is shared by both with one entry per row.
 * Progress updates on the UI thread set itemCount and attach or refresh MyCustomAdapter, which
 * draws each row by its type. Checkbox listeners and the select menu change the selection state,
 * sendIndividualItems walks it to play or queue checked items, and clicking a collection row or a
 * cover opens another copy of this activity one level down.
 */
package com.AlraRia.Tablet;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a ListActivity it draws its rows through setListAdapter, so the selectmusic layout has to
 * supply the list view that ListActivity looks up.
 */
public class SearchCTMusic extends ListActivity {
	
	/**
	 * The running load, kept so that a new search or onDestroy can cancel it before another
	 * starts.
	 */
	AsyncTask<Void, Integer, Void> loadMediaItemsTask;
	int currentPosition;
	int servicesIndex;
	boolean stopListView = false;
	/**
	 * List mode keeps one row per index across itemName, itemLine2, itemLine3, itemFlags, itemID,
	 * groupName, itemSelected and itemType. Both list add methods append to every one of them, so
	 * the indexes stay aligned.
	 */
	ArrayList<String> itemName;
	ArrayList<String> itemLine2;
	ArrayList<String> itemLine3;
	ArrayList<Integer> itemFlags;
	ArrayList<String> itemID;
	ArrayList<String> groupName;
	ArrayList<Integer> itemType;
	ArrayList<Boolean> itemSelected;
	/**
	 * Grid mode keeps one row per index across namesInLine, coverArtIDsInLine, itemIDsInLine and
	 * itemSelectedInLine. Each entry is an array with one slot per cell, noPerLine long, and a
	 * header row stores its letter in slot 0 of its names array.
	 */
	ArrayList<String[]> namesInLine;
	ArrayList<String[]> itemIDsInLine;
	ArrayList<String[]> coverArtIDsInLine;
	ArrayList<boolean[]> itemSelectedInLine;
	/**
	 * Number of rows the adapter reports. It is set only in onProgressUpdate on the UI thread, so
	 * rows the background task appends stay hidden until the next progress update.
	 */
	int itemCount = 0;
	boolean includeItems; 
	boolean groupSelected;
	
	/**
	 * When true, the server searches the whole zone. doInBackground clears it after its first
	 * request.
	 */
	boolean searchByZone = false;
	String query = "";
	/**
	 * The first request asks for maxItems items starting at startIndex. The paging loop then
	 * lowers maxItems to maxAddItems for each further page.
	 */
	int startIndex = 0;
	int maxItems = 200;
	int maxAddItems = 50;
	
	/**
	 * True only when the activity is opened for albums with cover art enabled. Rows are then grid
	 * rows, and getView skips the list name line. A null server response sets it back to false.
	 */
	private boolean displayGrid = false;
	/**
	 * Bit mask read from the current level's Flags. It picks the row types, the options menu and
	 * whether the playback buttons appear.
	 */
	int navLevelFlags = 0;
	String navLevelName = "";
	String navLevelID;
	
	String serviceType = "";
	boolean searching = false;
	/**
	 * column is the next free cell in the grid row being filled, from 0 to noPerLine-1. gName is
	 * the last group or letter header emitted. Both keep their values across batches.
	 */
	int column = 0;	
	String gName = "";
	/**
	 * Index i of each array names the views of grid cell i in the cover_art layout. getView reads
	 * them for every i below noPerLine.
	 */
	int[] albumResourceIdNo = {R.id.album0, R.id.album1, R.id.album2, R.id.album3, R.id.album4, R.id.album5, R.id.album6};
	int[] nameResourceIdNo = {R.id.album_title0, R.id.album_title1, R.id.album_title2, R.id.album_title3, R.id.album_title4, R.id.album_title5, R.id.album_title6};
	int[] artworkResourceIdNo = {R.id.cover_art0, R.id.cover_art1, R.id.cover_art2, R.id.cover_art3, R.id.cover_art4, R.id.cover_art5, R.id.cover_art6};
	int[] selectedResourceIdNo = {R.id.selected0, R.id.selected1, R.id.selected2, R.id.selected3, R.id.selected4, R.id.selected5, R.id.selected6};
	
	/**
	 * Type names read as line count, then S with a checkbox or N without, then C with the more
	 * arrow or N without.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_1NN_ITEM = 1; //no checkbox no info line 2
	private static final int TYPE_1NC_ITEM = 2; //no checkbox no info line 2 with more Arrow
	private static final int TYPE_1SN_ITEM = 3; //checkbox no info line 2   
	private static final int TYPE_1SC_ITEM = 4; //checkbox no info line 2 with more arrow
	private static final int TYPE_2NN_ITEM = 5;
	private static final int TYPE_2NC_ITEM = 6;
	private static final int TYPE_2SN_ITEM = 7;
	private static final int TYPE_2SC_ITEM = 8;
	private static final int TYPE_3NN_ITEM = 9;
	private static final int TYPE_3NC_ITEM = 10;
	private static final int TYPE_3SN_ITEM = 11;
	private static final int TYPE_3SC_ITEM = 12;
	private static final int TYPE_GRID_HEADER = 13;
	private static final int TYPE_ALBUM_GRID = 14;
	/**
	 * getViewTypeCount must cover every type value, and the types run from 0, so the count is one
	 * past the highest.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_ALBUM_GRID + 1;
	
    private MyCustomAdapter mAdapter;
	
    /**
     * Selection state given to each newly added row or cell. Select all and deselect all change
     * it, so rows from later pages match the last choice.
     */
    private boolean allInitiallyChecked = true;
    
    static final int PLAY_NOW = 0;
	static final int ADD_TO_QUEUE = 1;
	static final int ADD_AND_PLAY_NOW =2;
	
	/**
	 * loadingPleaseWaitDialog is shown only by searchHandler and dismissed by a progress update.
	 * addingSongsDialog is shown by the playback buttons and dismissed when sendIndividualItems
	 * finishes.
	 */
	static ProgressDialog loadingPleaseWaitDialog = null;
	static ProgressDialog addingSongsDialog = null;
	RelativeLayout playNowButtons;
	
	/**
	 * Cells per grid row, taken from the child count of the cover_art layout. It is 1 in list
	 * mode.
	 */
	private int noPerLine;
	
	/**
	 * Empty string unless an ID was passed or the search is scoped to a level. It is sent as the
	 * level to fetch.
	 */
	String itemToGetID; //service ID to get items from
	
	public static final String SEARCH_BY_ZONE="Search By Zone";
	
	/**
	 * The grid row being filled: the name, artwork URI, ID and selection of each cell. These are
	 * replaced with fresh arrays whenever a row or header is closed, so a listed row is never
	 * written through them again.
	 */
	String[] names;
	String[] images1;
	String[] itemIDs;//for selection
	boolean[] itemSelecteds;
	ArrayList<Bitmap[]> artworksInLine;
	
	/**
	 * Codes passed through publishProgress that pick the UI step in onProgressUpdate.
	 */
	private final int DONE_LOADING_CURRENT = 1;
	private final int DONE_LOADING_NEW_SECTION = 2;
	private final int NO_ITEMS = 0;
	private final int DEBUG = 16;
	static boolean firstTime;
	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectmusic);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		
		
		namesInLine = new ArrayList<String[]>();
		coverArtIDsInLine = new ArrayList<String[]>();
		itemIDsInLine = new ArrayList<String[]>();
		itemSelectedInLine = new ArrayList<boolean[]>();
		
		itemName = new ArrayList<String>(); //Text for line 1
		itemLine2 = new ArrayList<String>(); // Text for line 2 
		itemLine3 = new ArrayList<String>(); // Text for line 3
		itemFlags = new ArrayList<Integer>(); //Flags 
		itemID = new ArrayList<String>();  // Item ID
		groupName = new ArrayList <String>(); // Group name used for headers
		itemType = new ArrayList<Integer>(); //View type of each row
		itemSelected = new ArrayList<Boolean>(); //Is the item checked or not
		
		// Closing the search dialog without a query ends this screen.
		final SearchManager mSearchManager =
	            (SearchManager)getSystemService(Context.SEARCH_SERVICE);
	        mSearchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
	            @Override
	            public void onCancel() {
	            	finish();
	            }
	        });
		itemCount = 0;
		
		// Hidden until a load shows a level that allows adding to the queue.
		playNowButtons = (RelativeLayout) findViewById(R.id.playnowbuttons);
		playNowButtons.setVisibility(View.GONE);
		itemToGetID = "";
		Intent intent = getIntent();
	    // A search intent starts the load through searchHandler. Any other start reads the level
	    // to show from the itemId extra.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        searchHandler(intent);
	    } else {
	        query = "";
	        itemToGetID = (String) intent.getCharSequenceExtra("itemId");
	        if (ViewByRoom.useCoverArtInAlbumSearch && intent.getBooleanExtra("Albums", false)) {
	            displayGrid = true;
	            // The cover_art layout is inflated here only to count its cells. That count sizes
	            // every grid row array.
	            LayoutInflater   layoutInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            View coverArt = layoutInflater.inflate(R.layout.cover_art, null);
		        LinearLayout ll = (LinearLayout) coverArt.findViewById(R.id.cover_art);
		        noPerLine = ll.getChildCount();
			    names = new String[noPerLine];
			    images1 = new String[noPerLine];
			    itemIDs = new String[noPerLine];
			    itemSelecteds = new boolean[noPerLine];
	        } else {
	            noPerLine = 1;
	            displayGrid = false;
	        }

	        loadMediaItemsTask = new LoadMediaItems();
			loadMediaItemsTask.execute();
	    } 
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// mAdapter is null until the first progress update, so a resume before then has nothing to
		// refresh.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	     // setIntent makes later getIntent calls return this intent rather than the one that
	     // created the activity.
	     setIntent(intent);
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        searchHandler(intent);
	    }
	  }
	/**
	 * Example: a search started from the menu carries no app data. If a level has been loaded,
	 * navLevelID still holds that level's ID, so the query runs inside that level. If nothing has
	 * been loaded yet, navLevelID is null and the search covers the zone.
	 */
	private void searchHandler(Intent intent) {
		query = intent.getStringExtra(SearchManager.QUERY);
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        searchByZone = false;
        if (appData != null) { 
        	searchByZone = appData.getBoolean(SEARCH_BY_ZONE, false);
        	navLevelID = appData.getString("Nav Level ID");
        }
        
        //Without app data and a nav level, search by zone
        if (appData == null && navLevelID == null) {
        	searchByZone = true;
        }
        itemToGetID = "";
        if (!searchByZone && navLevelID != null) {
        	itemToGetID = navLevelID;
        }
        itemCount = 0;
        // A search delivered to the running screen replaces what it shows: the load still running
        // stops, and the rows start empty.
        if (loadMediaItemsTask != null) {
        	loadMediaItemsTask.cancel(true);
        }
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
        gName = "";
        column = 0;
        if (mAdapter != null) {
        	mAdapter.notifyDataSetChanged();
        }

        loadingPleaseWaitDialog = ProgressDialog.show(SearchCTMusic.this, null, getString(R.string.Loading), true);
        stopListView = false;
        loadMediaItemsTask = new LoadMediaItems();
		loadMediaItemsTask.execute();
	}

	/**
	 * Runs on the background thread and appends one batch to the row lists. Null media adds a
	 * no-items row only when no list row exists yet, so a later empty page does not add it twice.
	 * A non-null batch of zero items adds the row in every case.
	 */
	public void loadMusicItems(JSONArray mediaItems, int numberOfMediaItems)
	{
		if (mediaItems == null) { //Handle no items
			if (itemName.size() == 0) {
				addItem(getString(R.string.NoItems), "", "", null, "", "");				
			}
		} else if (numberOfMediaItems != 0) {
			if (displayGrid) {
                // Each batch closes its half-filled last row so it can be shown at once. Because
                // column is kept across batches, a nonzero column means that row was left open, so
                // this batch fills its arrays further. The row stays in the lists, which the list
                // may be drawing meanwhile, and addItem does not add it a second time.
                if (column != 0 && namesInLine.size() != 0) {
                    //Reopen the last, unfinished row so it can be filled up
                    int currentTopOfArray = namesInLine.size()-1;
                	names = namesInLine.get(currentTopOfArray);
                	images1 = coverArtIDsInLine.get(currentTopOfArray);
    				itemIDs = itemIDsInLine.get(currentTopOfArray);
    				itemSelecteds = itemSelectedInLine.get(currentTopOfArray);

                }
            }
			for (int i=0; i<numberOfMediaItems; i++) {
				JSONObject currentMediaItem = mediaItems.optJSONObject(i);
				// GROUPED_COLLECTION on the level turns on group headers. gName persists across batches, so a
				// group split between two batches gets only one header.
				if ((navLevelFlags & ViewByRoom.GROUPED_COLLECTION) == ViewByRoom.GROUPED_COLLECTION) {
					String groupName = currentMediaItem.optString("GroupName");
					if (!groupName.equals("") && !groupName.equals(gName)) {
						gName = groupName;
						addSeparatorItem(gName);
					}
				}
				// optInt gives 0 when Flags is missing, so such an item still gets non-null flags
				// with no bits set, and addItem then picks a type from the line texts.
				Integer flags = currentMediaItem.optInt("Flags");
				String ID = currentMediaItem.optString("ID");
				
				// DisplayInfo slot 0 is the name and slot 1 the second line. Slots 2 and 3 are
				// joined for the third line. Missing slots read as empty strings, and an empty
				// name falls back to Title.
				JSONArray displayData = currentMediaItem.optJSONArray("DisplayInfo");
				String name = "";
				String l1 = "";
				String l2 = "";
				if (displayData != null) {
					name = displayData.optString(0);
					l1 = displayData.optString(1);
					l2 = displayData.optString(2) + displayData.optString(3);
				}
				if (name.equals("")) {
					name = currentMediaItem.optString("Title");
				}
				
				if (displayGrid) {
	                // Cells are grouped by their first character: any digit goes under "#", a
	                // letter under its upper case form, and any other character stays under the
	                // current header. Example: Abba, abc, 10cc gives header A, two cells, then
	                // header # and one cell.
	                char c = name.charAt(0);
                    if (c >= '0' && c <= '9') {
						if (!gName.equals("#")) {
	                    	gName = "#";
	                    	// column != 0 tells addGridSeparator that the open row already holds
	                    	// cells and must be listed before the header.
	                    	addGridSeparator(gName, names, images1, itemIDs, column != 0);
                  	
	                    	// addGridSeparator has just listed the arrays it was given, or fresh
	                    	// ones, as the header row, so the caller starts new arrays here.
	                    	column = 0;
	                    	names = new String[noPerLine];
	                    	images1 = new String[noPerLine];
	            			itemIDs = new String[noPerLine];
	            			itemSelecteds = new boolean[noPerLine];
	                	}
	                } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
						if (gName.equals("") || gName.charAt(0) != Character.toUpperCase(c)) {
							gName = name.substring(0, 1).toUpperCase(Locale.US);
							addGridSeparator(gName, names, images1, itemIDs, column != 0);
		                   
	                    	
	                    	column = 0;
	                    	names = new String[noPerLine];
	                    	images1 = new String[noPerLine];
	            			itemIDs = new String[noPerLine];
	            			itemSelecteds = new boolean[noPerLine];
						}
	                }
					String artwork;
                    artwork = currentMediaItem.optString("ArtworkURI");
					names[column] = name;
					itemIDs[column] = ID;
					images1[column] = artwork;
					// A full row is listed at once. Example with seven cells per row: the seventh
					// item lands in column 6, closes the row, and column returns to 0.
					if (column == noPerLine-1) {
						addItem(names, images1, itemIDs);
						column = 0;
		            	names = new String[noPerLine];
		            	images1 = new String[noPerLine];
		    			itemIDs = new String[noPerLine];
		    			itemSelecteds = new boolean[noPerLine];
					} else {
						column = column+1;
					}
					
				} else {
					addItem(name, l1, l2, flags, ID, gName);
				}
				
			}
			//Catch last album not completed.
			if (displayGrid) {
				// The partial last row is listed now so it shows at once, and the next batch may
				// reopen it.
				if (column != 0) {
					addItem(names, images1, itemIDs);
					
				}
			}
		} else {
			addItem(getString(R.string.NoItems), "", "", null, "", "");
		}
	}
	/**
	 * The row's selection array is the itemSelecteds field, not a parameter, so callers must give
	 * that field a fresh array after every row. Otherwise two rows would share one selection
	 * state. Empty slots are marked too, but they are skipped when sending because their ID is
	 * null. A reopened row, still the last one listed, is not added again.
	 */
	void addItem(String[] addNames, String[] addAWIDs, String[] addIDs) {
		if (namesInLine.size() != 0 && namesInLine.get(namesInLine.size()-1) == addNames) {
			return;
		}
		namesInLine.add(addNames);
        coverArtIDsInLine.add(addAWIDs);
		itemIDsInLine.add(addIDs);
		for (int i=0; i<noPerLine; i++) {
			itemSelecteds[i]=allInitiallyChecked;
		}
		itemSelectedInLine.add(itemSelecteds);
		itemType.add(TYPE_ALBUM_GRID);
	}
	/**
	 * Appends a letter header row to the grid lists. When add is true, the open row is listed
	 * first and the header gets fresh arrays. The array parameters are locals, so of the caller's
	 * state only itemSelecteds and column change. The header shares the itemSelecteds field array,
	 * which the caller replaces afterwards.
	 */
	void addGridSeparator(String name, String[] names, String[] images1, String[] itemIDs, boolean add) {
		if (add) {
			addItem(names, images1, itemIDs);
			names = new String[noPerLine];
        	images1 = new String[noPerLine];
			itemIDs = new String[noPerLine];
			itemSelecteds = new boolean[noPerLine];
			column = 0;
		}
		names[0] = name;
		namesInLine.add(names);
		coverArtIDsInLine.add(images1);
		itemIDsInLine.add(itemIDs);
		itemSelectedInLine.add(itemSelecteds);
		
		itemType.add(TYPE_GRID_HEADER);
		
	}
	/**
	 * Row type depends on how many text lines are used, on a checkbox and on a more arrow. The
	 * checkbox appears only when the level has ALLOW_SELECT and the item has ALLOW_ADD_TO_QUEUE.
	 * MEDIA_ITEM_COLLECTION on the item adds the arrow. Null flags give a plain one-line row, as used for the "No Items" row.
	 */
	void addItem(String name, String l2, String l3, Integer flags, String ID, String gName) {
		itemName.add(name);
		itemLine2.add(l2);
		itemLine3.add(l3);
		itemFlags.add(flags);
		itemID.add(ID);
		groupName.add(gName);
		itemSelected.add(allInitiallyChecked);
		// Example: on a level with ALLOW_SELECT, an item with ALLOW_ADD_TO_QUEUE, l2 "Artist" and
		// l3 "" gets TYPE_2SN_ITEM. The same item with MEDIA_ITEM_COLLECTION also set gets
		// TYPE_1SC_ITEM.
		int type;
		if (flags == null) {
			type = TYPE_1NN_ITEM;
		} else {
			// An empty second line gives a one-line type even when l3 has text.
			if ("".equals(l2)) {
				if ((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT && (flags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE) {
					if ((flags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
						type = TYPE_1SC_ITEM;
					} else {
						type = TYPE_1SN_ITEM;
					}
				} else {
					if ((flags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
						type = TYPE_1NC_ITEM;
					} else {
						type = TYPE_1NN_ITEM;
					}
				}
			} else if ("".equals(l3)) {
				if ((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT && (flags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE) {
					if ((flags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
						type = TYPE_1SC_ITEM;
					} else {
						type = TYPE_2SN_ITEM;
					}
				} else {
					if ((flags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
						type = TYPE_2NC_ITEM;
					} else {
						type = TYPE_2NN_ITEM;
					}
				}
			} else {
				if ((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT && (flags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE) {
					if ((flags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
						type = TYPE_3SC_ITEM;
					} else {
						type = TYPE_3SN_ITEM;
					}
				} else {
					if ((flags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
						type = TYPE_3NC_ITEM;
					} else {
						type = TYPE_3NN_ITEM;
					}
				}
			}
		}
		itemType.add(type);
	}
	
	/**
	 * List header row. Its line, flag and ID entries are null so every list keeps one entry per
	 * row, and it starts unchecked.
	 */
	void addSeparatorItem(final String item) {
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
	 * Fetches the level or search result off the UI thread and builds the rows here. The rows
	 * reach the UI through publishProgress. Within one task, DONE_LOADING_CURRENT is always
	 * published before any DONE_LOADING_NEW_SECTION, so the adapter exists by the time the latter
	 * only refreshes it.
	 */
	private class LoadMediaItems extends AsyncTask<Void, Integer, Void> {
		
		/**
		 * Searches come back as a single page. Only browsing pages further.
		 */
		boolean search = false;
@Override
		protected Void doInBackground(Void... params) {
			if (searchByZone || !query.equals("")) {
				search = true;
			}
			JSONObject musicServicesInfo = CTRESTService.getMusicServicesInfo(itemToGetID, query, searchByZone, maxItems, startIndex);
			// Cleared so the paging requests that follow do not search by zone.
			searchByZone = false;
			if (!isCancelled()) {
				if (musicServicesInfo != null){
					// The level fields are written from the background thread. The menu, the
					// adapter and the buttons read them after the next progress update.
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
							// Example: pages of 200, 50, 50 and 12 items are requested from
							// offsets 0, 200, 250 and 300. The 12-item page is shorter than
							// maxItems, so the loop ends there.
							int newStartIndex = startIndex+numberOfMediaItems;
							// The loop runs while the last page was full. maxItems keeps its
							// lowered value for any later load by this activity.
							while (numberOfMediaItems == maxItems && !search) {
								maxItems = maxAddItems; //after the first load, fetch smaller batches
								musicServicesInfo = CTRESTService.getMusicServicesInfo(itemToGetID, "", searchByZone, maxItems, newStartIndex);
								// A failed or itemless page ends paging without a message. Rows
								// already published stay shown.
								if (musicServicesInfo == null) {
									return null;
								}
								mediaItems = musicServicesInfo.optJSONArray("MediaItems");
								if (mediaItems == null) {
									return null;
								}
								numberOfMediaItems = mediaItems.length();
								loadMusicItems(mediaItems, numberOfMediaItems);
								if (isCancelled()) {
									break;
								}
								publishProgress(DONE_LOADING_NEW_SECTION);
								newStartIndex = newStartIndex + numberOfMediaItems;
							}
						}
					}
				} else {
					// A null response resets the level state and leaves a single no-items row in
					// list mode.
					displayGrid = false;
					groupSelected = false;
					includeItems = false;
					navLevelFlags = 0;
					navLevelName = "";
					navLevelID = "";
					addItem(getString(R.string.NoItems), "", "", null, "", "");
					publishProgress(NO_ITEMS);
				}
			} 
    		return null;
		}

        @Override
        protected void onProgressUpdate(Integer... progress) {

            switch(progress[0]) {
            case NO_ITEMS:
            	// NO_ITEMS is published only after displayGrid was set to false, so the count
            	// comes from the list rows.
            	mAdapter = new MyCustomAdapter();
            	if (displayGrid) {
                    itemCount = namesInLine.size();
                } else {
                    itemCount = itemName.size();
                }
            	// At least one row is counted, so the "No Items" row that doInBackground adds
            	// before this update is shown.
            	if (itemCount == 0) {
            		itemCount = 1;
            	}
            	setListAdapter(mAdapter);
    			if (loadingPleaseWaitDialog != null && loadingPleaseWaitDialog.isShowing()) {
	    			loadingPleaseWaitDialog.dismiss();
	    		}	
            	break;
            case DEBUG:
            	mAdapter = new MyCustomAdapter();
            	if (displayGrid) {
                    itemCount = namesInLine.size();
                } else {
                    itemCount = itemName.size();
                }
            	setListAdapter(mAdapter);
    			if (loadingPleaseWaitDialog != null && loadingPleaseWaitDialog.isShowing()) {
	    			loadingPleaseWaitDialog.dismiss();
	    		}
            	break;
            case DONE_LOADING_CURRENT:
            	// The menu is rebuilt because onCreateOptionsMenu reads navLevelFlags and
            	// navLevelName, which the task has just set.
            	invalidateOptionsMenu();
            	mAdapter = new MyCustomAdapter();
            	// The play, add-and-play and add-to-queue buttons appear only for levels with
            	// ALLOW_ADD_TO_QUEUE.
            	if ((navLevelFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE) {
					playNowButtons.setVisibility(View.VISIBLE);
					
						// Each button starts a send with its own first action. sendIndividualItems
						// turns every later checked item into a plain add.
						findViewById(R.id.playnowlayout).setOnClickListener(
				                new View.OnClickListener() {
				                    @Override
				                    public void onClick(View view) {
				                    	addingSongsDialog = ProgressDialog.show(SearchCTMusic.this, null, getString(R.string.AddingToQSlow), true);
				                    	new sendIndividualItems().execute("playNow");
				                    }
				                }
				            );
				            findViewById(R.id.addandplaylayout).setOnClickListener(
				                new View.OnClickListener() {
				                    @Override
				                    public void onClick(View view) {
				                    	addingSongsDialog = ProgressDialog.show(SearchCTMusic.this, null, getString(R.string.AddingToQSlow), true);
				                    	new sendIndividualItems().execute("addPlay");
				                    }
				                }
				            );
				            findViewById(R.id.addtoqueuelayout).setOnClickListener(
				                new View.OnClickListener() {
				                    @Override
				                    public void onClick(View view) {
				                    	addingSongsDialog = ProgressDialog.show(SearchCTMusic.this, null, getString(R.string.AddingToQSlow), true);
				                    	new sendIndividualItems().execute("add");
				                    }
				                }
				            );
				}
                if (displayGrid) {
                    itemCount = namesInLine.size();
                } else {
                    itemCount = itemName.size();
                }
            	setListAdapter(mAdapter); 
            	if (loadingPleaseWaitDialog != null && loadingPleaseWaitDialog.isShowing()) {
	    			loadingPleaseWaitDialog.dismiss();
	    		}
            	
                break;
            case DONE_LOADING_NEW_SECTION:
            	if (displayGrid) {
                    itemCount = namesInLine.size();
                } else {
                    itemCount = itemName.size();
                }
            	
            	// Only refreshes the adapter made by DONE_LOADING_CURRENT. itemCount was raised
            	// just above, so the new rows appear.
            	mAdapter.notifyDataSetChanged();
            	break;
            }
	        	
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		
		MenuInflater inflater = getMenuInflater();
		
			// Level flags pick the menu: ALLOW_SELECT gives select/deselect, and ALLOW_REFRESH gives
			// refresh. A level titled "AlraRia Playlists" gets playlist editing, and all others get search.
			if ((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT) {
				inflater.inflate(R.menu.select_options, menu);
			} else if ((navLevelFlags & ViewByRoom.ALLOW_REFRESH) == ViewByRoom.ALLOW_REFRESH) {
				inflater.inflate(R.menu.refresh_options, menu);
			} else if (navLevelName.equals("AlraRia Playlists")) {
				inflater.inflate(R.menu.edit_playlists, menu);
			} else {
				inflater.inflate(R.menu.search_option, menu);
			}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // CLEAR_TOP returns to an existing ViewByRoom and closes the screens above it, these
	        // lists included.
	        case android.R.id.home:
            	Intent intent1 = new Intent(SearchCTMusic.this, ViewByRoom.class);
            	intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(intent1);
	            return true;
	        case R.id.search:
	            onSearchRequested();
	            return true;
	            
	        case R.id.refresh_library:
	        	new refreshLibrary().execute();
	        	return true;
	            
	        case R.id.edit_playlists:
	        	// Passes the names and IDs of the rows now listed, which on this level are the
	        	// playlists.
	        	Intent intent = new Intent(SearchCTMusic.this, EditPlaylist.class);
	        	intent.putStringArrayListExtra("Playlist Names", itemName);
	        	intent.putStringArrayListExtra("Playlist IDs", itemID);
	        	startActivityForResult(intent, ViewByRoom.EDIT_PLAYLIST);
	        	return true;
	            
	        case R.id.select_all:
	        	// Also sets the default for rows added later, and groupSelected records the
	        	// choice. In grid mode every cell of every row is set, headers included.
	        	allInitiallyChecked = true;
	        	groupSelected = true;
	        	if (displayGrid) {
	        		for (int i = 0; i < itemSelectedInLine.size(); i++) {
	            		mAdapter.setAlbumSelectedStatus(i, true);
	            	}
	        	} else {
	        		for (int i = 0; i < itemSelected.size(); i++) {
		        		mAdapter.setSelectedStatus(i, true);
		        	}
	        	}
	        	return true;
	        case R.id.deselect_all:
	        	allInitiallyChecked = false;    	
	        	groupSelected = false;
	        	if (displayGrid) {
	        		for (int i = 0; i < itemSelectedInLine.size(); i++) {
	            		mAdapter.setAlbumSelectedStatus(i, false);
	            	}
	        	} else {
	        		for (int i = 0; i < itemSelected.size(); i++) {
		        		mAdapter.setSelectedStatus(i, false);
		        	}
	        	}
	        	
	        	return true;
            default:
                return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Asks the server to refresh the library of the level last loaded. The response is ignored and
	 * the list is not reloaded.
	 */
	private class refreshLibrary extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			CTRESTService.getRESTData("media/refresh/" + navLevelID);
			return null;
		}
		
	}
	
	
	
	@Override
	public boolean onSearchRequested() {
	    // Opens the search UI with an empty query and no app data, so searchHandler decides the
	    // scope from navLevelID.
	    startSearch("", false, null, false);
	    return false;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent ke) {
        // Volume keys are taken over. Each press opens VolHandler with the direction in the Up and
        // Down extras and returns true, which consumes the key so the default volume handling does
        // not run.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        	Intent intent = new Intent(SearchCTMusic.this, VolHandler.class);
        		intent.putExtra("Up", true);
        		intent.putExtra("Down", false);
		       startActivity(intent);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        	Intent intent = new Intent(SearchCTMusic.this, VolHandler.class);
        		intent.putExtra("Up", false);
        		intent.putExtra("Down", true);
		       startActivity(intent);
            
            return true;
        } else {
            return super.onKeyDown(keyCode, ke);
        }
		
    }
	@Override  
    public void onPause() {  
		super.onPause();
		if (mAdapter != null) {
			// Tells the list its data is invalid while paused. onResume refreshes it again.
			mAdapter.notifyDataSetInvalidated();
		}
 }
	@Override  
    public void onDestroy() {  
		super.onDestroy();  
		// cancel(true) may interrupt the running request. doInBackground checks isCancelled
		// between steps and stops publishing once the check is true.
		if (loadMediaItemsTask != null) {
			loadMediaItemsTask.cancel(true);
		}
    }
	
    /**
     * Draws rows straight from the activity's lists and holds no data of its own, so each load can
     * create a fresh instance.
     */
    private class MyCustomAdapter extends BaseAdapter {
    	
private LayoutInflater mInflater;

        public MyCustomAdapter() {
        	mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getItemViewType(int position) {
                // Indexes the shared itemType, which holds grid types in grid mode and list types
                // in list mode.
                return itemType.get(position);
        }

        @Override
        public int getViewTypeCount() {
                return TYPE_MAX_COUNT;
        }
        
        public int getCount() {
            // Returns itemCount rather than a list size, so rows the background task is still
            // adding are not drawn early.
            return itemCount;
        }

        public String getItem(int position) {
            return itemName.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Does nothing in list mode. In grid mode it sets every cell of the row, empty ones too,
         * editing the array in place so the row keeps the same array object.
         */
        public void setAlbumSelectedStatus(int position, boolean flag) {
        	if (displayGrid) {
        		boolean b[] = itemSelectedInLine.get(position);
             	for (int i = 0; i < noPerLine; i++) {
            		b[i] = flag;
            	}
        		itemSelectedInLine.set(position, b);
        		notifyDataSetChanged();
	        }
        }
        public void setSelectedStatus(int position, boolean flag) {
        	
        	itemSelected.set(position, flag);
        	notifyDataSetChanged();
        }

		/**
		 * A recycled view is reused only when its tag holds the same row type. Otherwise the
		 * layout for the type is inflated and tagged. Several types share a layout: TYPE_1SC, 1SN,
		 * 2SC and 3SC all use onesc.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// One slot per cell, for grid rows. List rows leave them unused.
			RelativeLayout albumView[] = new RelativeLayout[noPerLine];
			TextView albumName[] = new TextView[noPerLine];
			ImageView albumAW[] = new ImageView[noPerLine];
			CheckBox albumSelected[] = new CheckBox[noPerLine];
			boolean selectable = false;
			
			
			int type = getItemViewType(position);
			
			if (convertView == null || (convertView != null && (Integer) convertView.getTag() != type)) {
                
                // Inflate the correct layout
                switch(type) {
                case TYPE_1NN_ITEM:
                	convertView = mInflater.inflate(R.layout.one, null);
                    break;
                case TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.header_text, null);
                    break;
                case TYPE_2NN_ITEM:
                    convertView = mInflater.inflate(R.layout.twonn, null);
                    break;
                case TYPE_GRID_HEADER:
                    convertView = mInflater.inflate(R.layout.header_text1, null);
                    break;
                case TYPE_ALBUM_GRID:
                	convertView = mInflater.inflate(R.layout.cover_art, null);
                	break;
                case TYPE_3NN_ITEM:
                	convertView = mInflater.inflate(R.layout.threenn, null);
                	break;
                case TYPE_2SN_ITEM:
                	convertView = mInflater.inflate(R.layout.twosn, null);
                	break;
                case TYPE_1SC_ITEM:
                	convertView = mInflater.inflate(R.layout.onesc, null);
                	break;
                case TYPE_1SN_ITEM:
                	convertView = mInflater.inflate(R.layout.onesc, null);
                	break;
                case TYPE_2SC_ITEM:
                	convertView = mInflater.inflate(R.layout.onesc, null);
                	break;
                case TYPE_1NC_ITEM:
                	convertView = mInflater.inflate(R.layout.onenc, null);
                	break;
                case TYPE_2NC_ITEM:
                	convertView = mInflater.inflate(R.layout.twonc, null);
                	break;
                case TYPE_3SC_ITEM:
                	convertView = mInflater.inflate(R.layout.onesc, null);
                	break;
                case TYPE_3SN_ITEM:
                	convertView = mInflater.inflate(R.layout.threesn, null);
                	break;
                case TYPE_3NC_ITEM:
                	convertView = mInflater.inflate(R.layout.onenc, null);
                	break;
                }
                
                convertView.setTag(type);
			}
			
			if (!displayGrid) {
				TextView name = (TextView) convertView.findViewById(R.id.itemname);
				name.setText(itemName.get(position));		
			}
				
			// Cases without a break fall through. The 1SN and 2SN types set the checkbox and then
			// the second line, and 3SN sets the checkbox and then both extra lines.
			switch (type) {
            case TYPE_1SN_ITEM:
            case TYPE_2SN_ITEM: {
            	CheckBox selectedItem = (CheckBox) convertView.findViewById(R.id.selected);
				selectedItem.setChecked(itemSelected.get(position));
				selectable = true;
            }
            case TYPE_2NC_ITEM:
            case TYPE_2NN_ITEM: {
            	TextView line2 = (TextView) convertView.findViewById(R.id.itemline2);
				line2.setText(itemLine2.get(position));
            	break;
            }
            case TYPE_1SC_ITEM:
            case TYPE_2SC_ITEM:
            case TYPE_3SC_ITEM: {
            	CheckBox selectedItem = (CheckBox) convertView.findViewById(R.id.selected);
				selectedItem.setChecked(itemSelected.get(position));
				selectable = true;
            	break;
            }
            case TYPE_3SN_ITEM: {
            	CheckBox selectedItem = (CheckBox) convertView.findViewById(R.id.selected);
				selectedItem.setChecked(itemSelected.get(position));
				selectable = true;
            }
            case TYPE_3NN_ITEM: {
            	TextView line2 = (TextView) convertView.findViewById(R.id.itemline2);
				line2.setText(itemLine2.get(position));
            	TextView line3 = (TextView) convertView.findViewById(R.id.itemline3);
				line3.setText(itemLine3.get(position));
            	break;
            }
            case TYPE_GRID_HEADER: {
            	TextView name = (TextView) convertView.findViewById(R.id.itemname);
            	// A grid header keeps its letter in slot 0 of the row's names array.
            	name.setText(namesInLine.get(position)[0]);
            	break;
            }
            case TYPE_ALBUM_GRID:
            	for (int i = 0; i < noPerLine; i++) {
            		albumView[i] = (RelativeLayout) convertView.findViewById(albumResourceIdNo[i]);
            		// A null name marks an empty cell, which is hidden. This is how a partial last
            		// row shows fewer covers.
            		if (namesInLine.get(position)[i] != null) {
            			albumView[i].setVisibility(View.VISIBLE);	
	            		albumName[i] = (TextView) convertView.findViewById(nameResourceIdNo[i]);
	                    albumName[i].setText(namesInLine.get(position)[i]);
	                    albumAW[i] = (ImageView) convertView.findViewById(artworkResourceIdNo[i]);
	                        // The cover is read from the file WebService caches under the hash of its ArtworkURI.
	                        // A file that fails to open or decode shows the default logo. On
	                        // OutOfMemoryError the image is left as it was, so a recycled cell can
	                        // keep the previous picture.
	                        if (coverArtIDsInLine.get(position)[i] != null) {
	                        	String file = new File(getFilesDir(), String.valueOf(Math.abs(coverArtIDsInLine.get(position)[i].hashCode()))).getAbsolutePath();
	                        	try {
		                        	  InputStream fis = new BufferedInputStream(new FileInputStream(file), 2000);
	                                  albumAW[i].setImageBitmap(BitmapFactory.decodeStream(fis));
	                                  fis.close();
	                        	} catch (Exception e) {
	                        		albumAW[i].setImageDrawable(getResources().getDrawable(R.drawable.mce_logo_small));
	                        	} catch(OutOfMemoryError e) {
		                            Log.e("Bitmap","Out of memory error");
		                        }
	    	                	
	    	                } else {
	    	                	albumAW[i].setImageDrawable(getResources().getDrawable(R.drawable.mce_logo_small));
	    	                }
	                        // Listeners are created on each draw with the row and cell, so a
	                        // recycled view always acts on the row it now shows.
	                        albumAW[i].setOnClickListener(new OnAWButtonClickListener(position, i));
	                        albumSelected[i] = (CheckBox)convertView.findViewById(selectedResourceIdNo[i]);
	                        albumSelected[i].setChecked(itemSelectedInLine.get(position)[i]);
							albumSelected[i].setOnClickListener(new onAlbumCheckClickedListener(position, i));
            		} else {
            			albumView[i].setVisibility(View.GONE);
            		}
            	}
            	break;
            default:
            	break;
            }
			// The checkbox listener is attached after the switch, for every type that set
			// selectable.
			if (selectable) {
				CheckBox selectedItem = (CheckBox) convertView.findViewById(R.id.selected);
				selectedItem.setOnClickListener( new OnCheckClickedListener(position));
			}
			// List rows, headers included, get a row click listener. Grid rows handle clicks per
			// cover instead.
			if (type != TYPE_ALBUM_GRID && type != TYPE_GRID_HEADER) {
				convertView.setOnClickListener( new OnItemClickListener(position));
			}
            return convertView;
            
        }
		
    }
    
    public static class ViewHolder {
        public TextView textView;
    }
    
/**
 * Copies a row checkbox into itemSelected. The click has already toggled the box, so isChecked is
 * the new state. Unchecking also clears groupSelected.
 */
private class OnCheckClickedListener implements View.OnClickListener {
    	
		 private int mPosition;

         OnCheckClickedListener(int position){
               mPosition = position;
         }
         @Override
         public void onClick(View v) {
              CheckBox ckedItem = (CheckBox)v; 
              
              if (ckedItem.isChecked()) {
                 ckedItem.setChecked(true);
              } else {
                 ckedItem.setChecked(false);
                 groupSelected=false;
              }
              itemSelected.set(mPosition, ckedItem.isChecked());
         }
   }
/**
 * Copies a cell checkbox into its slot of the row's selection array. Unchecking also clears
 * groupSelected.
 */
private class onAlbumCheckClickedListener implements View.OnClickListener {
	
	private int mPosition;
	private int mOffset;

     onAlbumCheckClickedListener(int position, int offset){
           mPosition = position;
           mOffset = offset;
     }
     @Override
     public void onClick(View v) {
          CheckBox ckedItem = (CheckBox)v; 
          
          if (ckedItem.isChecked()) {
             ckedItem.setChecked(true);
          } else {
             ckedItem.setChecked(false);
             groupSelected=false;
          }
          boolean b[] = itemSelectedInLine.get(mPosition);
          b[mOffset] = ckedItem.isChecked();
          itemSelectedInLine.set(mPosition, b);
     }
}

/**
 * Opens this activity for the clicked album's ID in list mode, because the Albums extra is false.
 */
private class OnAWButtonClickListener implements View.OnClickListener {
	
	private int mPosition;
	private int mOffset;

    OnAWButtonClickListener(int position, int offset){
          mPosition = position;
          mOffset = offset;
    }
    @Override
    public void onClick(View v) {
    	Intent intent = new Intent(SearchCTMusic.this, SearchCTMusic.class);
    	intent.putExtra("Albums", false);
		intent.putExtra("itemId", itemIDsInLine.get(mPosition)[mOffset]);
		startActivityForResult(intent, ViewByRoom.SELECTMUSIC_ACTIVITY);   
    }
}
   private class OnItemClickListener implements View.OnClickListener {
           private int mPosition;

           OnItemClickListener(int position){
                 mPosition = position;
           }
           @Override
           public void onClick(View v) {
                // Collection items open a nested list, which uses the album grid only when the
                // row is named "Albums". Other rows play at once, except the row named "No Items
                // Found".
                if (itemFlags.get(mPosition) != null && (itemFlags.get(mPosition) & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
                	Intent intent = new Intent(SearchCTMusic.this, SearchCTMusic.class);
                	if (itemName.get(mPosition).equals("Albums")) {
	                	intent.putExtra("Albums", true);
	                } else {
	                	intent.putExtra("Albums", false);
	                }
                    intent.putExtra("itemId", itemID.get(mPosition));
            		startActivityForResult(intent, ViewByRoom.SELECTMUSIC_ACTIVITY);                   
                 } else if (!itemName.get(mPosition).equals("No Items Found")) {
                	 new playMediaItem().execute(mPosition);
                  }
           }
     }

	
	
	
   /**
    * params[0] is the action for the first item sent only, after which it becomes add. Example:
    * with playNow and three checked items, the requests carry playNow, add, add. Rows are walked
    * in display order, so the first checked row is the one played.
    */
   private class sendIndividualItems extends AsyncTask<String, Void, Void> {
		 	@Override
		 	protected Void doInBackground(String... params) {
		 		
		 		if (displayGrid) {
		 			for (int i = 0; i < itemSelectedInLine.size(); i++) {
		 				for (int j = 0; j < noPerLine; j++) {
		 					// Skips empty cells, which have a null ID, as well as unchecked cells
		 					// and header rows.
		 					if (itemIDsInLine.get(i)[j] != null && itemSelectedInLine.get(i)[j] && itemType.get(i) != TYPE_GRID_HEADER) {
		 						CTRESTService.getRESTData("media/zones/" + ViewByRoom.zoneID + "/play/" + itemIDsInLine.get(i)[j] + "?addtoqueue=" + params[0]);
		 		            	params[0] = "add";
		 					}
		 				}
		 			}
		 		} else {
		 			// Every checked row is sent, whether or not it showed a checkbox, because each
		 			// row starts with allInitiallyChecked.
		 			for (int i = 0; i < itemName.size(); i++) {
		 				if (itemSelected.get(i)) {
		 					CTRESTService.getRESTData("media/zones/" + ViewByRoom.zoneID + "/play/" + itemID.get(i) + "?addtoqueue=" + params[0]);
		 	            	params[0] = "add";
		 				}
		 			}
		 		}
		 		return null;
		 	}
		 	@Override
		 	protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Dismissed on the UI thread once all requests have returned.
				if (addingSongsDialog != null && addingSongsDialog.isShowing()) {
	    			addingSongsDialog.dismiss();
	    		}
			} 	
     }
   /**
    * Sends one play-now request for the row at the given position to ViewByRoom.zoneID. The
    * response is ignored.
    */
   private class playMediaItem extends AsyncTask<Integer, Void, Void> {
		 	@Override
		 	protected Void doInBackground(Integer... pos) {
		 		
		 		CTRESTService.getRESTData("media/zones/" + ViewByRoom.zoneID + "/play/" + itemID.get(pos[0]) + "?addtoqueue=playnow");
		 		return null;
		 	}
		 	@Override
		 	protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
			} 	
     }
}
