/*
 * Shows one level of a media collection, or search results, and lets the user play or queue what
 * is listed. A LoadMediaItems background task picks a service call from query, itemToGetID and
 * searchByZone, records the level's flags, name and ID, and has loadMusicItems append the returned
 * items to parallel row lists: one entry per row in list mode, or one array of noPerLine slots per
 * row in grid mode. onProgressUpdate, on the UI thread, sets itemCount and the MyCustomAdapter
 * that draws those lists. Row clicks open a child Search or send play requests, and navLevelFlags
 * shapes rows, buttons and menu.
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

import com.AlraRia.ksoap2.SoapObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class Search extends ListActivity
{
    /**
     * Static, so there is one reference of each for every Search screen at once. searchHandler
     * shows loadingPleaseWaitDialog and onProgressUpdate dismisses it. The three play buttons show
     * addingSongsDialog, and sendIndividualItems.onPostExecute dismisses it.
     */
    static ProgressDialog loadingPleaseWaitDialog = null, addingSongsDialog = null;
    /**
     * The running load. searchHandler cancels it before starting a replacement, and onDestroy
     * cancels it when the screen goes away.
     */
    AsyncTask<Void, Integer, Void> loadMediaItemsTask;
    ArrayList<Bitmap []> artworksInLine;
    /**
     * Grid-mode rows: index i of each list is the same row, and each element is an array of
     * noPerLine slots. A grid header row keeps its letter in slot 0 of its names array and nulls
     * elsewhere.
     */
    ArrayList<String[]> coverArtIDsInLine, namesInLine, itemIDsInLine;
    ArrayList<boolean[]> itemSelectedInLine;
    /**
     * List-mode rows: every add appends once to each of these lists, so one index addresses the
     * same row in all of them. getView and the click listeners rely on that.
     */
    ArrayList<String> itemName, itemLine2, itemLine3, itemID, groupName;
    ArrayList<Boolean> itemSelected;
    /**
     * itemType holds one TYPE_ constant per row in either mode and is what getItemViewType
     * returns. itemFlags is null for headers and for the no-items row, and OnItemClickListener
     * checks for that before masking.
     */
    ArrayList<Integer> itemType, itemFlags;
    /**
     * The grid row being filled. loadMusicItems writes one slot per item, and addItem stores these
     * same arrays rather than copies, so new arrays must be allocated after a row is stored and
     * before the next item is written.
     */
    String[] names, images1, itemIDs;
    private MyCustomAdapter mAdapter;
    /**
     * Latest service response. LoadMediaItems writes it on its background thread, and
     * loadMusicItems reads it right after each call.
     */
    private SoapObject musicServicesInfo;
    /**
     * Modes sent as the AddToQueue argument of PlayMediaCollectionOrItem2.
     */
    static final int
        PLAY_NOW = 0,
        ADD_TO_QUEUE = 1,
        ADD_AND_PLAY_NOW = 2;
    /**
     * Row view types returned by getItemViewType. getViewTypeCount returns TYPE_MAX_COUNT, which
     * must stay above every type value. With TYPE_ALBUM_GRID at 14 it is 15, so a new type needs a
     * value below it or a raised count.
     */
    private static final int
            TYPE_HEADER = 0,
            TYPE_1NN_ITEM = 1,
            TYPE_1NC_ITEM = 2,
            TYPE_1SN_ITEM = 3,
            TYPE_1SC_ITEM = 4,
            TYPE_2NN_ITEM = 5,
            TYPE_2NC_ITEM = 6,
            TYPE_2SN_ITEM = 7,
            TYPE_2SC_ITEM = 8,
            TYPE_3NN_ITEM = 9,
            TYPE_3NC_ITEM = 10,
            TYPE_3SN_ITEM = 11,
            TYPE_3SC_ITEM = 12,
            TYPE_GRID_HEADER = 13,
            TYPE_ALBUM_GRID = 14,
            TYPE_MAX_COUNT = TYPE_ALBUM_GRID + 1;
    /**
     * searchByZone picks the by-zone search in LoadMediaItems and is cleared after that call.
     * groupSelected is set true after each load and by select all, and set false when any box is
     * unchecked or deselect all runs.
     */
    boolean stopListView = false,
            searchByZone = false,
            groupSelected;
    /**
     * The row count the adapter reports. It changes only in onProgressUpdate on the UI thread, so
     * rows appended by the background load stay hidden until the next progress report.
     */
    int
        itemCount = 0;
    /**
     * When query and itemToGetID are both empty, the load lists the zone's music services.
     * Otherwise itemToGetID is the collection to browse or search in.
     */
    String
        query = "",
        itemToGetID;
    /**
     * Paging: the first request asks for maxItems from startIndex. When a browse returns a full
     * page, the loop asks for maxAddItems at a time until a shorter page comes back.
     */
    int
        startIndex = 0,
        maxItems = 200,
        maxAddItems = 50;
    /**
     * Chosen in onCreate: true only for a screen opened with the Albums extra while cover art is
     * enabled. It decides which set of parallel lists the adapter and the senders use.
     */
    private boolean
        displayGrid = false;
    /**
     * navLevelID, navLevelFlags and navLevelName describe the collection now shown and are copied
     * from the response's ID, Flags and Name. The flags decide row types, the play buttons and the
     * menu, and the ID is the collection that is searched and refreshed.
     */
    String
        navLevelID;
    int
        navLevelFlags = 0;
    String
        navLevelName = "";
    public static final String
            SEARCH_BY_ZONE = "Search By Zone";
    String serviceType = "";

    boolean
            searching = false;
    /**
     * column is the next free slot of the grid row being filled, and a nonzero value left after a
     * page marks a partly filled last row. gName is the current group or letter header; a new
     * header row is added only when an item's group differs from it.
     */
    int column = 0;
    String gName = "";
    /**
     * Slots per grid row: taken from the cover_art layout in onCreate, and 1 in list mode. getView
     * indexes the seven-entry id arrays below by slot, so it must not exceed seven.
     */
    private int
            noPerLine;
    /**
     * Slot i of a grid row uses entry i of each of these four arrays for its frame, title, cover
     * art and check box.
     */
    int[] albumResourceIdNo = { R.id.album0,
            R.id.album1,
            R.id.album2,
            R.id.album3,
            R.id.album4,
            R.id.album5,
            R.id.album6 };
    int[] nameResourceIdNo = {
            R.id.album_title0,
            R.id.album_title1,
            R.id.album_title2,
            R.id.album_title3,
            R.id.album_title4,
            R.id.album_title5,
            R.id.album_title6 };
    int[] artworkResourceIdNo = {
            R.id.cover_art0,
            R.id.cover_art1,
            R.id.cover_art2,
            R.id.cover_art3,
            R.id.cover_art4,
            R.id.cover_art5,
            R.id.cover_art6 };
    int[] selectedResourceIdNo = {
            R.id.selected0,
            R.id.selected1,
            R.id.selected2,
            R.id.selected3,
            R.id.selected4,
            R.id.selected5,
            R.id.selected6 };

    /**
     * The checked state a new row starts with. Select all and deselect all change it, so rows from
     * pages that arrive later match the user's last choice.
     */
    private boolean
            allInitiallyChecked = true;
    int
            servicesIndex,
            currentPosition;
    boolean includeItems;
    static boolean firstTime;
    /**
     * Codes passed through publishProgress to onProgressUpdate.
     */
    private final int
            DONE_LOADING_CURRENT = 1,
            DONE_LOADING_NEW_SECTION = 2,
            NO_ITEMS = 0,
            DEBUG = 16;
    /**
     * Selection flags of the grid row being filled. They are allocated together with names,
     * images1 and itemIDs, and addItem stores them with those arrays.
     */
    boolean[] itemSelecteds;

    /**
     * Creates every row list first, because searchHandler clears them. A search intent goes to
     * searchHandler, which starts its own load. Otherwise the screen browses the collection named
     * by the itemId extra, in grid or list mode. In demo mode no load task runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.selectmusic);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);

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

        // Closing the search UI without searching finishes this screen.
        SearchManager mSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchManager.setOnCancelListener(new SearchManager.OnCancelListener()
        {
            @Override
            public void onCancel()
            {
                finish();
            }
        });
        itemCount = 0;
        // The play buttons stay hidden until onProgressUpdate finds a nav level that allows adding
        // to the queue.
        playNowButtons = (RelativeLayout) findViewById(R.id.playnowbuttons);
        playNowButtons.setVisibility(View.GONE);
        itemToGetID = "";
        Intent intent = getIntent();
        // On this path displayGrid stays false and noPerLine stays 0, so a search always shows
        // list rows.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchHandler(intent);
        } else {
            query = "";
            // The itemId extra is the collection ID that OnItemClickListener or
            // OnAWButtonClickListener stored when opening this screen.
            itemToGetID = (String) intent.getCharSequenceExtra("itemId");
            // does it show grid?
            if (ViewByRoom.useCoverArtInAlbumSearch && intent.getBooleanExtra("Albums", false))
            {
                displayGrid = true;
                LayoutInflater inflater = (LayoutInflater) this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.cover_art,
                        null).findViewById(R.id.cover_art);

                // Example: if the cover_art layout held seven album frames, noPerLine would be 7
                // and each grid row would show up to seven albums.
                noPerLine = ll.getChildCount();

                names = new String[noPerLine];
                images1 = new String[noPerLine];
                itemIDs = new String[noPerLine];
                itemSelecteds = new boolean[noPerLine];
            } else {
                noPerLine = 1;
                displayGrid = false;
            }

            // No progress dialog is shown on the browse path. The list appears when the first
            // progress report arrives.
            loadMediaItemsTask = new LoadMediaItems();
            if (!ViewByRoom.demo)
                loadMediaItemsTask.execute();
        }
    }

    /**
     * Rows may have been added, or selections changed, while paused (onPause invalidated the
     * adapter). The list is therefore redrawn from the current lists.
     */
    @Override
    public void onResume() {
        super.onResume();
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
    }


    /**
     * When this activity instance is reused for a new intent, setIntent keeps getIntent in step.
     * Only search actions start a new load; any other action is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchHandler(intent);
        }
    }

    /**
     * Example: a search from onSearchRequested carries no app data. If a level has loaded,
     * navLevelID is non-null, so searchByZone stays false and itemToGetID becomes that ID, which
     * gives a search within the current collection. If nothing has loaded yet, navLevelID is null
     * and the search runs across the zone.
     */
    private void searchHandler(Intent intent) {
        query = intent.getStringExtra(SearchManager.QUERY);
        Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
        searchByZone = false;
        if (appData != null) {
            searchByZone = appData.getBoolean(SEARCH_BY_ZONE, false);
            navLevelID = appData.getString("Nav Level ID");
        }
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
        if (loadMediaItemsTask != null)
            loadMediaItemsTask.cancel(true);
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
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        // onProgressUpdate dismisses this dialog once the first results, or the no-items row, are
        // shown.
        loadingPleaseWaitDialog = ProgressDialog.show(this, null, getString(R.string.Loading), true);
        stopListView = false;

        loadMediaItemsTask = new LoadMediaItems();
        if (!ViewByRoom.demo)
            loadMediaItemsTask.execute();
    }


    /**
     * Runs on the load's background thread and only appends to the row lists. Each item in
     * MediaItems may first add a group header. It then gets its Flags, ID and display lines, and
     * either fills the next grid slot or becomes one list row. A missing MediaItems adds the
     * no-items row only when no list row exists yet; an empty one always adds it.
     */
    public void loadMusicItems()
    {
        String line1, line2;
        Integer flags;
        SoapObject mediaItems, currentMediaItem, currentAttributes, keyVal;
        String ID, artwork = null;
        mediaItems = (SoapObject) musicServicesInfo.getProperty("MediaItems");
        if (mediaItems == null) {
            if (itemName.size() == 0)
                addItem(getString(R.string.NoItems), "", "", null, "", "");
        } else {
            if (mediaItems.getPropertyCount() != 0) {
                int numberOfMediaItems = mediaItems.getPropertyCount();

                // A previous page ended in the middle of a grid row (column != 0). This page's items
                // keep filling that last row's arrays from the current column. The row stays in
                // every parallel list, which the list may be drawing meanwhile; addItem does not
                // add it again.
                if (displayGrid && column != 0 && namesInLine.size() != 0) {
                    // Taking back the same four arrays means the slots written below land directly
                    // in the row already listed.
                    int currentTopOfArray = namesInLine.size() - 1;

                    names = namesInLine.get(currentTopOfArray);

                    images1 = coverArtIDsInLine.get(currentTopOfArray);

                    itemIDs = itemIDsInLine.get(currentTopOfArray);

                    itemSelecteds = itemSelectedInLine.get(currentTopOfArray);      //takes up previously added line

                }

                for (int i = 0; i < numberOfMediaItems; i++)
                {
                    currentMediaItem = (SoapObject) mediaItems.getProperty(i);
                    // grouped collection: add a header whenever the GroupName attribute changes
                    if ((navLevelFlags & ViewByRoom.GROUPED_COLLECTION) == ViewByRoom.GROUPED_COLLECTION)
                    {
                        currentAttributes = (SoapObject) currentMediaItem.getProperty("Attributes");
                        if (currentAttributes != null) {
                            // Attributes are key/value pairs: property 0 is the key and property 1
                            // the value, and pairs without a value are skipped. Example: items in
                            // groups A, A, B add a header before the first item and before the
                            // third item only.
                            for (int j = 0; j < currentAttributes.getPropertyCount(); j++) {
                                keyVal = (SoapObject) currentAttributes.getProperty(j);
                                if (keyVal.getProperty(1) == null)
                                    continue;
                                else if (keyVal.getProperty(0).toString().equals("GroupName")
                                        && !gName.equals(keyVal.getProperty(1).toString())) {
                                    gName = keyVal.getProperty(1).toString();
                                    addSeparatorItem(gName);
                                    break;
                                }
                            }
                        }
                    }
                    String name = null;
                    // Flags must parse as an integer. It later picks the row type and decides
                    // whether a click opens a child screen.
                    flags = Integer.parseInt(currentMediaItem.getProperty("Flags").toString());
                    ID = currentMediaItem.getProperty("ID").toString();
                    line1 = null;
                    line2 = null;
                    // With DisplayXML, metadata entry 0 is the name, 1 becomes the row's second
                    // line and 2 its third, and entry 3 is appended to the third. Example: Song,
                    // Artist, Album, Disc 1 gives a third line of "Album - Disc 1". With fewer
                    // entries the missing lines stay null, which gives a row type with fewer
                    // lines.
                    if (currentMediaItem.getProperty("DisplayXML") != null) {
                        String itemDisplayXML = currentMediaItem.getProperty("DisplayXML").toString();
                        ArrayList<String> array = DisplayXML.getMetadata(itemDisplayXML);
                        for (int j = 0; j < array.size(); j++) {
                            if (j == 0) {
                                name = array.get(0);
                            }
                            if (j == 1) {
                                line1 = array.get(1);
                            }
                            if (j == 2) {
                                line2 = array.get(2);
                            }
                            if (j == 3) {
                                line2 = line2 + " - " + array.get(3);
                            }
                        }
                    } else {
                        name = currentMediaItem.getProperty("Name").toString();
                    }

                    // Grid sections go by first character. A digit starts a # section, a letter
                    // starts a section named by its upper-case form, and any other character stays
                    // in the current section. Example: 7 Songs, apple, Avenue, Blue give headers
                    // #, A and B, with apple and Avenue under A.
                    if (displayGrid) {
                        artwork = null;
                        char c = name.charAt(0);
                        if (c >= '0' && c <= '9') {
                            if (!gName.equals("#")) {
                                gName = "#";
                                // A partly filled row is stored before the header, so the header
                                // appears after it. The slot counter and all four row arrays then
                                // restart for the new section.
                                addGridSeparator(gName, names, images1, itemIDs,  column != 0);
                                column = 0;

                                names = new String[noPerLine];
                                images1 = new String[noPerLine];
                                itemIDs = new String[noPerLine];
                                itemSelecteds = new boolean[noPerLine];
                            }
                        } else if ((c >= 'a' && c <= 'z')
                                || (c >= 'A' && c <= 'Z')) {
                            if (gName.equals("") || gName.charAt(0) != Character.toUpperCase(c)) {
                                gName = name.substring(0, 1).toUpperCase(Locale.US);
                                addGridSeparator(gName, names, images1, itemIDs,  column != 0);
                                column = 0;

                                names = new String[noPerLine];
                                images1 = new String[noPerLine];
                                itemIDs = new String[noPerLine];
                                itemSelecteds = new boolean[noPerLine];
                            }
                        }

                        // the Artwork attribute names the cover art file
                        currentAttributes = (SoapObject) currentMediaItem.getProperty("Attributes");
                        // When no Artwork value is found, artwork stays null and getView shows the
                        // default logo for that slot.
                        for (int j = 0; currentAttributes != null && j < currentAttributes.getPropertyCount(); j++) {
                            keyVal = (SoapObject) currentAttributes.getProperty(j);
                            if (keyVal.getProperty(1) == null)
                                continue;
                            else if (keyVal.getProperty(0).toString().equals("Artwork")
                                    && !gName.equals(keyVal.getProperty(1).toString())) {
                                artwork = keyVal.getProperty(1).toString();
                                break;
                            }
                        }

                        // Example with noPerLine 7: items fill slots 0 to 6. Writing slot 6 stores
                        // the row and resets column to 0 with fresh arrays.
                        names[column] = name;
                        itemIDs[ column] = ID;
                        images1[ column] = artwork;

                        if (column == noPerLine - 1) {
                            addItem(names, images1, itemIDs);
                            column = 0;
                            names = new String[noPerLine];
                            images1 = new String[noPerLine];
                            itemIDs = new String[noPerLine];
                            itemSelecteds = new boolean[noPerLine];
                        } else {
                            column++;
                        }
                    } else {
                        addItem(name, line1, line2, flags, ID, gName);
                    }
                }
                // A partly filled last row is stored so it shows now. column keeps its value, so
                // the next page continues the same row.
                if (displayGrid) {
                    if (column != 0) {
                        addItem(names, images1, itemIDs);
                    }
                }
            } else {
                addItem(getString(R.string.NoItems), "", "", null, "",
                        "");
            }
        }
    }

    /**
     * Every slot of the new row, empty ones included, starts with the current allInitiallyChecked
     * value. A reopened row, still the last one listed, is not added again.
     */
    void addItem(String[] addNames, String[] addAWIDs, String[] addIDs) {
        // The check compares array identity, so only the very row object being reopened is
        // skipped. A different row with equal names would still be added.
        if (namesInLine.size() != 0 && namesInLine.get(namesInLine.size() - 1) == addNames)
            return;
        namesInLine.add(addNames);
        coverArtIDsInLine.add(addAWIDs);
        itemIDsInLine.add(addIDs);

        for (int i = 0; i < noPerLine; i++)
            itemSelecteds[i] = allInitiallyChecked;

        itemSelectedInLine.add(itemSelecteds);
        itemType.add(TYPE_ALBUM_GRID);

    }

    /**
     * The parameters shadow the fields of the same names, so the arrays allocated after flushing
     * are local and only serve as the header row. itemSelecteds is not a parameter, so that field
     * is replaced here. The caller allocates new field arrays afterwards for the next album row.
     */
    void addGridSeparator(String item, String[] names, String[] images1, String[] itemIDs,
            boolean writePreviousRow) {

        if (writePreviousRow) {
            addItem(names, images1, itemIDs);

            column = 0;

            names = new String[noPerLine];
            images1 = new String[noPerLine];
            itemIDs = new String[noPerLine];
            itemSelecteds = new boolean[noPerLine];
        }

        // The header text goes in slot 0. getView reads it from there, and sendIndividualItems
        // skips the row by its type.
        names[0] = item;
        namesInLine.add(names);
        coverArtIDsInLine.add(images1);
        itemIDsInLine.add(itemIDs);
        itemSelectedInLine.add(itemSelecteds);
        itemType.add(TYPE_GRID_HEADER);
    }

    /**
     * Appends one list row and picks its view type from the flags and from which lines are null. A
     * row that cannot be selected has its selection forced to false, so it never starts checked.
     * Example: a level with ALLOW_SELECT and an item with ALLOW_ADD_TO_QUEUE and
     * MEDIA_ITEM_COLLECTION, a second line and no third line, gives TYPE_2SC_ITEM.
     */
    void addItem(String addName, String addLine2, String addLine3, Integer addFlags, String addID,
                 String gName) {
        itemName.add(addName);
        itemLine2.add(addLine2);
        itemLine3.add(addLine3);
        itemFlags.add(addFlags);
        itemID.add(addID);
        groupName.add(gName);
        itemSelected.add(allInitiallyChecked);
            int type;
            // The type name encodes three things. The digit is the number of text lines. S means
            // selectable: the nav level has ALLOW_SELECT and the item has ALLOW_ADD_TO_QUEUE. C
            // means container: the item has MEDIA_ITEM_COLLECTION.
            if (addFlags == null) { // no flags, e.g. the "no items" entry
                type = TYPE_1NN_ITEM;
            } else if (addLine2 == null) {
                if ((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT && (addFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE) {
                    if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
                        type = TYPE_1SC_ITEM;
                    else
                        type = TYPE_1SN_ITEM;
                } else {
                    itemSelected.set(itemSelected.size() - 1, false);
                    if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) {
                        type = TYPE_1NC_ITEM;
                    } else {
                        type = TYPE_1NN_ITEM;
                    }

                }
            } else if (addLine3 == null) {
                if ((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT && (addFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE) {
                    if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
                        type = TYPE_2SC_ITEM;
                    else
                        type = TYPE_2SN_ITEM;
                } else {
                    itemSelected.set(itemSelected.size() - 1, false);
                    if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION){
                        type = TYPE_2NC_ITEM;
                    } else {
                        type = TYPE_2NN_ITEM;
                    }
                }
            } else {
                if ((navLevelFlags & ViewByRoom.ALLOW_SELECT) == ViewByRoom.ALLOW_SELECT && (addFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE) {
                    if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION)
                        type = TYPE_3SC_ITEM;
                    else
                        type = TYPE_3SN_ITEM;
                } else {
                    itemSelected.set(itemSelected.size() - 1, false);
                    if ((addFlags & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION){
                        type = TYPE_3NC_ITEM;
                    } else {
                        type = TYPE_3NN_ITEM;
                    }
                }
            }
        itemType.add(type);
    }

    /**
     * Adds a list-mode header row with nulls in the other lists and no selection, so indexes stay
     * aligned across all eight lists.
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
     * Performs one load in the background. It picks the service call, records the nav level,
     * converts items through loadMusicItems, and reports through publishProgress so the UI thread
     * can attach or refresh the adapter. search marks a search result, and a search result is
     * never paged further.
     */
    private class LoadMediaItems extends AsyncTask<Void, Integer, Void>
    {
        boolean search = false;


        @Override
        protected Void doInBackground(Void... params)
        {
            // Nothing to browse or search: ask for the zone's music services.
            if (itemToGetID.equals("") && query.equals("")) {
                musicServicesInfo = (SoapObject) CTService
                        .sendWebServiceMethod("GetMusicServicesForZone2",
                                "ZoneID", ViewByRoom.zoneID);
            } else if (searchByZone == true) {
                search = true;
                musicServicesInfo = (SoapObject) CTService
                        .sendWebServiceMethod("SearchMediaCollectionByZone",
                                "ZoneID", ViewByRoom.zoneID,
                                "OnlySearchCurrentMusicService", false,
                                "StartIndex", startIndex, "MaxItems", maxItems,
                                "SearchText", query);
                // Reset so that later loads don't search by zone again
                searchByZone = false;
            } else if (!query.equals("")) {
                // A query with a collection ID searches only within that collection.
                search = true;
                musicServicesInfo = (SoapObject) CTService.sendWebServiceMethod(
                        "SearchMediaCollection2", "CollectionID",
                        itemToGetID, "StartIndex", startIndex, "MaxItems",
                        maxItems, "SearchText", query);
            } else {
                search = false;
                musicServicesInfo = (SoapObject) CTService.sendWebServiceMethod(
                        "GetMediaCollection2", "CollectionID",
                        itemToGetID, "StartIndex", startIndex, "MaxItems",
                        maxItems, "Filter", null);

            }
            // A cancelled load (a newer search replaced it) adds nothing to the lists.
            if (isCancelled())
                return null;

            // Missing Flags, Name or ID reset the level values to 0 or empty rather than keeping
            // the previous level's values.
            if (musicServicesInfo != null) {
                // Save navlevel info
                if (musicServicesInfo.getProperty("Flags") == null) {
                    navLevelFlags = 0;
                } else {
                    navLevelFlags = Integer.parseInt(musicServicesInfo.getProperty("Flags").toString());
                }
                if (musicServicesInfo.getProperty("Name") == null) {
                    navLevelName = "";
                } else {
                    navLevelName = musicServicesInfo.getProperty("Name").toString();
                }
                if (musicServicesInfo.getProperty("ID") == null) {
                    navLevelID = "";
                } else {
                    navLevelID = musicServicesInfo.getProperty("ID").toString();
                }
                groupSelected = true;

                includeItems = true;
                // Save all items in global arrayList
                loadMusicItems();
                // Display these results on the UI
                publishProgress(DONE_LOADING_CURRENT);

                // To save time dont loop if we didnt reach max
                if (musicServicesInfo.getProperty("MediaItems") != null) {
                    int numberOfMediaItems = ((SoapObject) musicServicesInfo
                            .getProperty("MediaItems")).getPropertyCount();
                    int newStartIndex = startIndex + numberOfMediaItems;
                    // Example: the first page returns 200 of 200, so newStartIndex is 200. The
                    // loop asks for 50 from 200; a reply of 50 moves it to 250 and continues,
                    // while a reply of 30 ends it. Searches never loop, and cancellation is
                    // checked before each request.
                    while (numberOfMediaItems == maxItems && search == false && !isCancelled()) {
                        maxItems = maxAddItems;
                        musicServicesInfo = (SoapObject) CTService
                                .sendWebServiceMethod("GetMediaCollection2",
                                        "CollectionID", itemToGetID,
                                        "StartIndex", newStartIndex, "MaxItems",
                                        maxItems, "Filter", null);
                        // A failed page ends the task quietly, and rows already loaded stay on
                        // screen.
                        if (musicServicesInfo == null) {
                            return null;
                        }
                        loadMusicItems();
                        publishProgress(DONE_LOADING_NEW_SECTION);
                        if (musicServicesInfo.getProperty("MediaItems") == null) {
                            numberOfMediaItems = 0;
                        } else
                            numberOfMediaItems = ((SoapObject) musicServicesInfo
                                    .getProperty("MediaItems")).getPropertyCount();
                        newStartIndex = newStartIndex + numberOfMediaItems;
                    }
                }
            } else {
                // No response: the level state is cleared and list mode is forced. The no-items
                // row is held in the list-mode lists, so that is what the adapter counts.
                displayGrid = false;
                groupSelected = false;
                includeItems = false;
                navLevelFlags = 0;
                navLevelName = "";
                navLevelID = "";
                addItem(getString(R.string.NoItems), "", "", null, "", "");
                publishProgress(NO_ITEMS);
            }
            return null;
        }

        /**
         * Runs on the UI thread and is the only place itemCount changes. The first report of a
         * load builds a new adapter and sets it. Later pages only update itemCount and notify;
         * this relies on the adapter made by the DONE_LOADING_CURRENT report published earlier,
         * since progress reports arrive in order.
         */
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            switch (progress[0])
            {
                case NO_ITEMS:
                    mAdapter = new MyCustomAdapter();
                    if (displayGrid) {
                        itemCount = namesInLine.size();
                    } else {
                        itemCount = itemName.size();
                    }
                    if (itemCount == 0) {
                        itemCount = 1;
                    }
                    setListAdapter(mAdapter);
                    if (loadingPleaseWaitDialog != null && loadingPleaseWaitDialog.isShowing())
                        loadingPleaseWaitDialog.dismiss();
                    break;
                case DONE_LOADING_CURRENT:
                    mAdapter = new MyCustomAdapter();
                    // Show the 'play' buttons
                    if ((navLevelFlags & ViewByRoom.ALLOW_ADD_TO_QUEUE) == ViewByRoom.ALLOW_ADD_TO_QUEUE) {
                        playNowButtons.setVisibility(View.VISIBLE);
                        findViewById(R.id.playnowlayout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!ViewByRoom.demo) {
                                    addingSongsDialog = ProgressDialog.show(
                                            Search.this, null,
                                            getString(R.string.AddingToQSlow),
                                            true);
                                    new sendIndividualItems().execute(PLAY_NOW);
                                }
                            }
                        });
                        findViewById(R.id.addandplaylayout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!ViewByRoom.demo) {
                                    addingSongsDialog = ProgressDialog.show(
                                            Search.this, null,
                                            getString(R.string.AddingToQSlow),
                                            true);
                                    new sendIndividualItems().execute(ADD_AND_PLAY_NOW);
                                }
                            }
                        });

                        findViewById(R.id.addtoqueuelayout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!ViewByRoom.demo) {
                                    addingSongsDialog = ProgressDialog.show(
                                            Search.this, null,
                                            getString(R.string.AddingToQSlow),
                                            true);
                                    new sendIndividualItems().execute(ADD_TO_QUEUE);
                                }
                            }
                        });
                    }
                    if (displayGrid) {
                        itemCount = namesInLine.size();
                    } else {
                        itemCount = itemName.size();
                    }
                    setListAdapter(mAdapter);
                    if (loadingPleaseWaitDialog != null && loadingPleaseWaitDialog.isShowing())
                        loadingPleaseWaitDialog.dismiss();
                    break;

                case DONE_LOADING_NEW_SECTION:
                    if (displayGrid) {
                        itemCount = namesInLine.size();
                    } else {
                        itemCount = itemName.size();
                    }
                    // Rows appended by the latest page become visible here.
                    mAdapter.notifyDataSetChanged();

                    break;
                case DEBUG:
                    mAdapter = new MyCustomAdapter();
                    if (displayGrid) {
                        itemCount = namesInLine.size();
                    } else {
                        itemCount = itemName.size();
                    }
                    setListAdapter(mAdapter);
                    if (loadingPleaseWaitDialog != null
                            && loadingPleaseWaitDialog.isShowing())
                        loadingPleaseWaitDialog.dismiss();

                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
        }

    }


    /**
     * Reads the activity's row lists directly and reports itemCount rows, so it draws only what
     * onProgressUpdate has counted. Selection changes go through its setters, which write the
     * lists and redraw.
     */
    private class MyCustomAdapter extends BaseAdapter {
        private LayoutInflater mInflater = (LayoutInflater) Search.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public MyCustomAdapter() {

        }

        @Override
        public int getItemViewType(int position) {
            return itemType.get(position);
        }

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
         * Grid mode only: sets every slot of one row, header rows included, and redraws. Select
         * all calls it once per row.
         */
        public void setAlbumSelectedStatus(int position, boolean selected)
        {
            if (displayGrid) {
                boolean[] b = itemSelectedInLine.get(position);
                for (int i = 0; i < noPerLine; i++) {
                    b[i] = selected;
                }
                itemSelectedInLine.set(position, b);
                notifyDataSetChanged();
            }
        }

        /**
         * List mode: stores one row's check state and redraws.
         */
        public void setSelectedStatus(int position, boolean selected) {
            itemSelected.set(position, selected);
            notifyDataSetChanged();

        }

        /**
         * A recycled view is reused only when its tag, set to the view type at inflation, matches
         * this row's type; otherwise a new layout is inflated. Several types share a layout: 1NC
         * and 3NC use onenc, and 1SN and all SC types use onesc. Listeners are created on every
         * call, so a recycled view always refers to the position it now shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout[] albumView = new RelativeLayout[noPerLine];
            TextView[] albumName = new TextView[noPerLine];
            ImageView[] albumAW = new ImageView[noPerLine];
            CheckBox[] albumSelected = new CheckBox[noPerLine];

            boolean selectable = false;
            int type = getItemViewType(position);
            if (convertView == null || (convertView != null
                    && (Integer) convertView.getTag() != type)) {

                switch (type) {

                    case TYPE_GRID_HEADER:
                        convertView = mInflater.inflate(R.layout.header_text1, null);
                        break;
                    case TYPE_HEADER:
                        convertView = mInflater.inflate(R.layout.header_text, null);
                        break;
                    case TYPE_ALBUM_GRID:
                        convertView = mInflater.inflate(R.layout.cover_art, null);
                        break;
                    case TYPE_3NN_ITEM:
                        convertView = mInflater.inflate(R.layout.threenn, null);
                        break;
                    case TYPE_3SN_ITEM:
                        convertView = mInflater.inflate(R.layout.threesn, null);
                        break;
                    case TYPE_2NN_ITEM:
                        convertView = mInflater.inflate(R.layout.twonn, null);
                        break;
                    case TYPE_2SN_ITEM:
                        convertView = mInflater.inflate(R.layout.twosn, null);
                        break;
                    case TYPE_1NN_ITEM:
                        convertView = mInflater.inflate(R.layout.one, null);
                        break;
                    case TYPE_1NC_ITEM:
                    case TYPE_3NC_ITEM:
                        convertView = mInflater.inflate(R.layout.onenc, null);
                        break;
                    case TYPE_2NC_ITEM:
                        convertView = mInflater.inflate(R.layout.twonc, null);
                        break;
                    case TYPE_1SN_ITEM:
                        convertView = mInflater.inflate(R.layout.onesc, null);
                        break;
                    case TYPE_1SC_ITEM:
                    case TYPE_2SC_ITEM:
                    case TYPE_3SC_ITEM:
                        convertView = mInflater.inflate(R.layout.onesc, null);
                        break;
                }
                convertView.setTag(type);
            }
            TextView name;
            TextView line2;
            TextView line3;
            CheckBox selectedItem;
            // In grid mode no list text is set here; grid header and album rows fill their own
            // views below.
            if (!displayGrid) {
                name = (TextView) convertView.findViewById(R.id.itemname);
                name.setText(itemName.get(position));
            }
            // Which text views and check box are filled depends on type. 1NN, 1NC, 3NC and header
            // rows show only the name.
            switch (type) {
                case TYPE_1NN_ITEM:
                    break;
                case TYPE_2NN_ITEM:
                case TYPE_2NC_ITEM:
                    line2 = (TextView) convertView.findViewById(R.id.itemline2);
                    line2.setText(itemLine2.get(position));
                    break;
                case TYPE_2SN_ITEM:
                    selectedItem = (CheckBox) convertView
                            .findViewById(R.id.selected);
                    selectedItem.setChecked(itemSelected.get(position));
                    selectable = true;
                    line2 = (TextView) convertView.findViewById(R.id.itemline2);
                    line2.setText(itemLine2.get(position));
                    break;
                case TYPE_3NN_ITEM:
                    line2 = (TextView) convertView.findViewById(R.id.itemline2);
                    line2.setText(itemLine2.get(position));
                    line3 = (TextView) convertView.findViewById(R.id.itemline3);
                    line3.setText(itemLine3.get(position));
                    break;
                case TYPE_3SN_ITEM:
                    line2 = (TextView) convertView.findViewById(R.id.itemline2);
                    line2.setText(itemLine2.get(position));
                    line3 = (TextView) convertView.findViewById(R.id.itemline3);
                    line3.setText(itemLine3.get(position));
                    selectedItem = (CheckBox) convertView
                            .findViewById(R.id.selected);
                    selectedItem.setChecked(itemSelected.get(position));
                    selectable = true;
                    break;

                case TYPE_1SN_ITEM:
                case TYPE_1SC_ITEM:
                case TYPE_2SC_ITEM:
                case TYPE_3SC_ITEM:
                    selectedItem = (CheckBox) convertView
                            .findViewById(R.id.selected);
                    selectedItem.setChecked(itemSelected.get(position));
                    selectable = true;

                    break;

                case TYPE_HEADER:
                    break;

                case TYPE_GRID_HEADER:
                        name = (TextView) convertView.findViewById(R.id.itemname);
                        name.setText(namesInLine.get(position)[0]);
                    break;

                case TYPE_ALBUM_GRID:
                    for (int i = 0; i < noPerLine; i++) {
                        albumView[i] = (RelativeLayout) convertView
                                .findViewById(albumResourceIdNo[i]);
                        if (namesInLine.get(position)[i] != null) { // empty slots in a partly filled row are hidden
                            albumView[i].setVisibility(View.VISIBLE);
                            albumName[i] = (TextView) (convertView
                                    .findViewById(nameResourceIdNo[i]));
                            albumName[i].setText(namesInLine.get(position)[i]);
                            albumAW[i] = (ImageView) convertView
                                    .findViewById(artworkResourceIdNo[i]);
                            // The Artwork value is a file name under the app's files directory,
                            // and a path that resolves outside it counts as missing. A missing
                            // file or any exception shows the default logo. An out-of-memory error
                            // only logs, leaving whatever image the recycled view already had.
                            if (coverArtIDsInLine.get(position)[i] != null) {
                                File filesDir = getFilesDir();
                                File artFile = new File(filesDir, coverArtIDsInLine.get(position)[i]);
                                try {
                                    if (!isInFolder(filesDir, artFile))
                                        throw new FileNotFoundException(artFile.getPath());
                                    String file = artFile.getAbsolutePath();
                                    InputStream fis = new BufferedInputStream(new FileInputStream(file), 2000);

                                    albumAW[i].setImageBitmap(BitmapFactory.decodeStream(fis));
                                    fis.close();
                                } catch (Exception e) {
                                    albumAW[i].setImageDrawable(getResources().getDrawable(R.drawable.mce_logo_small));
                                } catch (OutOfMemoryError e) {
                                    Log.e("Bitmap", "Out of memory error");
                                }
                                
                            } else {
                                albumAW[i].setImageDrawable(getResources()
                                        .getDrawable(R.drawable.mce_logo_small));
                            }
                            // Tapping a cover opens that album's contents, while the check box
                            // toggles just this slot.
                            albumAW[i].setOnClickListener(new OnAWButtonClickListener(
                                    position, i));
                            albumSelected[i] = (CheckBox) convertView
                                    .findViewById(selectedResourceIdNo[i]);
                            albumSelected[i]
                                    .setChecked(itemSelectedInLine.get(position)[i]);
                            albumSelected[i]
                                    .setOnClickListener(new onAlbumCheckClickedListener(
                                            position, i));
                        } else {
                            albumView[i].setVisibility(RelativeLayout.GONE);

                        }
                    }
                    break;
            }
            // Only rows with a check box get the check listener.
            if (selectable == true) {
                selectedItem = (CheckBox) convertView
                        .findViewById(R.id.selected);
                selectedItem.setOnClickListener(new OnCheckClickedListener(
                        position));
            }

            // Grid rows take clicks per slot, through the cover and check box, rather than per
            // row.
            if (type != TYPE_ALBUM_GRID && type != TYPE_GRID_HEADER)
                convertView.setOnClickListener(new OnItemClickListener(position));
            return convertView;
        }

    }

    public static class ViewHolder
    {
        public TextView textView;
    }

    /**
     * Compares canonical paths, which resolve .. and links, and appends a separator so that a
     * sibling folder sharing the prefix does not match. Example: base /a/files and name ../x give
     * /a/x, which does not start with /a/files/, so the result is false.
     */
    private static boolean isInFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * The CheckBox has already toggled itself when this runs. The if/else re-applies that state,
     * and unchecking also clears groupSelected. Saving to itemSelected keeps the state when the
     * row's view is recycled.
     */
    private class OnCheckClickedListener implements View.OnClickListener
    {
        private int mPosition;

        OnCheckClickedListener(int position)
        {
            mPosition = position;
        }

        @Override
        public void onClick(View v)
        {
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

    /**
     * Works like OnCheckClickedListener for one grid slot. The row's array is changed in place, so
     * the set call stores the same array back.
     */
    private class onAlbumCheckClickedListener implements View.OnClickListener {
        private int mPosition, mOffset;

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
            boolean[] b = itemSelectedInLine.get(mPosition);
            b[mOffset] = ckedItem.isChecked();
            itemSelectedInLine.set(mPosition, b);

        }
    }

    /**
     * Opens a child Search in list mode for the tapped album's ID.
     */
    private class OnAWButtonClickListener implements View.OnClickListener {
        private int mPosition, mOffset;

        OnAWButtonClickListener(int position, int offset) {
            mPosition = position;
            mOffset = offset;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Search.this, Search.class);
            intent.putExtra("Albums", false);
            intent.putExtra("itemId", itemIDsInLine.get(mPosition)[mOffset]);
            startActivityForResult(intent, ViewByRoom.SELECTMUSIC_ACTIVITY);
        }
    }

    /**
     * Row click for list rows, bound to the position that was drawn.
     */
    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // Container items (MEDIA_ITEM_COLLECTION) open another Search one level down. A container named
            // "Albums" asks that screen for the cover-art grid. Any other row is played at once,
            // except the row whose name equals the English text "No Items Found".
            if (itemFlags.get(mPosition) != null
                    && (itemFlags.get(mPosition) & ViewByRoom.MEDIA_ITEM_COLLECTION) == ViewByRoom.MEDIA_ITEM_COLLECTION) { // isContainer
                Intent intent = new Intent(Search.this, Search.class);

                // Only a container named exactly Albums asks for grid mode, and the child also
                // needs cover art enabled to use it.
                if (itemName.get(mPosition).equals("Albums"))
                    intent.putExtra("Albums", true);
                else
                    intent.putExtra("Albums", false);
                // This becomes the child's itemToGetID, so the child browses this container.
                intent.putExtra("itemId", itemID.get(mPosition));
                startActivityForResult(intent, ViewByRoom.SELECTMUSIC_ACTIVITY);
            }
            else if (!itemName.get(mPosition).equals("No Items Found")){
                if (!ViewByRoom.demo)
                    new playMediaItem().execute(mPosition);
            }
        }
    }

    /**
     * Plays one row's item with PLAY_NOW on a background thread; the reply is not used.
     */
    private class playMediaItem extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... position) {
            CTService.sendWebServiceMethod("PlayMediaCollectionOrItem2",
                    "ZoneID", ViewByRoom.zoneID, "ItemID",
                    itemID.get(position[0]), "Filter", null, "AddToQueue", PLAY_NOW);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from an earlier inflate from doubling up.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        // The menu depends on the nav level. ALLOW_SELECT gives select/deselect, ALLOW_REFRESH
        // gives refresh, and the playlists level gets playlist editing. Otherwise the menu offers
        // search.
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


    /**
     * Home returns to ViewByRoom, and FLAG_ACTIVITY_CLEAR_TOP removes activities above it in the
     * task. Refresh and the select items return true after acting; unknown items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
            Intent intent;
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Go room
                    intent = new Intent(this, ViewByRoom.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return true;

                case R.id.search:
                    this.onSearchRequested();
                    return true;
                case R.id.refresh_library:
                    if (!ViewByRoom.demo)
                        new refreshLibrary().execute();
                    result = true;
                    break;
                case R.id.select_all:
                    // Changing allInitiallyChecked as well as the current rows makes later pages
                    // start checked too.
                    allInitiallyChecked = true;
                    groupSelected = true;
                    if (displayGrid) {
                        for (int i = 0; i < itemSelectedInLine.size(); i++) {
                            mAdapter.setAlbumSelectedStatus(i, true);
                            result = true;
                        }

                    } else {
                        for (int i = 0; i < itemSelected.size(); i++) {
                            mAdapter.setSelectedStatus(i, true);
                            result = true;
                        }
                    }
                    break;

                case R.id.deselect_all:
                    // Mirrors select all, so later pages also start unchecked.
                    allInitiallyChecked = false;
                    groupSelected = false;
                    if (displayGrid) {
                        for (int i = 0; i < itemSelectedInLine.size(); i++) {
                            mAdapter.setAlbumSelectedStatus(i, false);
                            result = true;
                        }
                    } else {
                        for (int i = 0; i < itemSelected.size(); i++) {
                            mAdapter.setSelectedStatus(i, false);
                            result = true;
                        }
                    }
                    break;
                // Hands EditPlaylist the whole name and ID lists as they stand now.
                case R.id.edit_playlists:
                    intent = new Intent(this, EditPlaylist.class);
                    intent.putStringArrayListExtra("Playlist Names", itemName);
                    intent.putStringArrayListExtra("Playlist IDs", itemID);

                    startActivityForResult(intent, ViewByRoom.EDIT_PLAYLIST);
                    return true;

                default:
                    return super.onOptionsItemSelected(item);

        }

        return result;
    }

    /**
     * Sends every checked item to the zone in row order, with one call each. In grid mode it walks
     * every slot, skipping empty slots (null ID) and header rows; in list mode it checks each
     * itemSelected entry. Example: PLAY_NOW with X, Y and Z checked sends X with PLAY_NOW and Y
     * and Z with ADD_TO_QUEUE.
     */
    private class sendIndividualItems extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            if (displayGrid) {
                for (int i = 0; i < itemSelectedInLine.size(); i++) {
                    for (int j = 0; j < noPerLine; j++) {
                        if (itemIDsInLine.get(i)[j] != null) {
                            if (itemSelectedInLine.get(i)[j]
                                    && itemType.get(i) != TYPE_GRID_HEADER) {
                                CTService.sendWebServiceMethod(
                                        "PlayMediaCollectionOrItem2", "ZoneID",
                                        ViewByRoom.zoneID, "ItemID",
                                        itemIDsInLine.get(i)[j], "Filter",
                                        null, "AddToQueue", params[0]);
                                // Only the first selected album uses the requested mode (PLAY_NOW
                                // or ADD_AND_PLAY_NOW). Every later one is sent with ADD_TO_QUEUE,
                                // so it lines up behind the first instead of replacing it.
                                params[0] = ADD_TO_QUEUE;
                            }
                        }
                    }
                }
                return null;
            } else {
                for (int i = 0; i < itemName.size(); i++) {
                    if (itemSelected.get(i)) {
                        if (params[0] == PLAY_NOW) {
                            CTService.sendWebServiceMethod(
                                    "PlayMediaCollectionOrItem2", "ZoneID",
                                    ViewByRoom.zoneID, "ItemID", itemID.get(i),
                                    "Filter", null, "AddToQueue", params[0]);
                        } else {
                            CTService.sendWebServiceMethod(
                                    "PlayMediaCollectionOrItem2", "ZoneID",
                                    ViewByRoom.zoneID, "ItemID", itemID.get(i),
                                    "Filter", null, "AddToQueue", params[0]);
                        }



                        // As in grid mode, only the first selected item gets the requested mode.
                        // The rest are queued with ADD_TO_QUEUE.
                        params[0] = ADD_TO_QUEUE;
                    }

                }
                return null;
            }

        }

        /**
         * Closes the dialog the button opened, after every call has returned.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (addingSongsDialog != null && addingSongsDialog.isShowing())
                addingSongsDialog.dismiss();
        }

    }

    private class sendPlayNowItems extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {

            CTService.sendWebServiceMethod("PlayMediaCollectionOrItem2",
                    "ZoneID", ViewByRoom.zoneID, "ItemID", navLevelID, "Filter",
                    null, "AddToQueue", params[0]);

            return null;


        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (addingSongsDialog != null && addingSongsDialog.isShowing())
                addingSongsDialog.dismiss();
        }

    }

    /**
     * Asks the service to refresh the collection now shown; the list is not reloaded afterwards.
     */
    private class refreshLibrary extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... args) {
            CTService.sendWebServiceMethod("RefreshMediaCollection", "ZoneID",
                    ViewByRoom.zoneID, "CollectionID", navLevelID);
            return null;
        }
    }

    /**
     * Opens the search UI with an empty query and no app data. searchHandler then decides between
     * a zone search and an in-collection search from navLevelID alone.
     */
    @Override
    public boolean onSearchRequested() {
        startSearch("", false, null, false);
        return false;
    }

    /**
     * Hands the 'Up' and 'Down' volume keys to VolHandler.
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the volume keys consumes them, so only VolHandler reacts.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Intent intent = new Intent(this, VolHandler.class);
            intent.putExtra("Up", true);
            intent.putExtra("Down", false);
            startActivity(intent);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Intent intent = new Intent(this, VolHandler.class);
            intent.putExtra("Up", false);
            intent.putExtra("Down", true);
            startActivity(intent);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * The list is invalidated while paused, and onResume redraws it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the paging loop at its next isCancelled check.
        if (loadMediaItemsTask != null)
            loadMediaItemsTask.cancel(true);
    }

    /**
     * Found in onCreate and shown only after a load at a level that allows adding to the queue.
     */
    RelativeLayout playNowButtons;

}
