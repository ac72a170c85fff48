/*
 * Shows the current zone's play queue in a list, fills it from a REST service in the background,
 * and lets the user play, remove or clear queue items. In portrait the activity adds the list
 * fragment; in landscape it finishes at once. While started, it also turns info broadcasts into a
 * dialog that a timer may close. The fragment's LoadMediaItems task fills four parallel arrays
 * sized from ViewByRoom.queueCount. It loads a window around the playing song first, then later
 * sections, then earlier ones, and publishes progress so the adapter redraws. Static fields on
 * ViewByRoom (queueCount, queueSongIndex, zoneID and the message fields) carry state between this
 * code and the rest of the program.
 */
package com.AlraRia.Tablet;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewQueue extends Activity {

	/**
	 * Closes the current system message after its duration. showSysMessage replaces it for each
	 * message, and KillDialog cancels it when it fires.
	 */
	Timer timer;
	/**
	 * Registered in onStart and unregistered in onStop, so messages are handled only while the
	 * activity is started.
	 */
	private BroadcastReceiver CTInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("AlraRia","Entered Select Music Broadcast Receiver");
			if (intent.getAction().equals("com.AlraRia.action.CT_INFO_MESSAGE")) {
				int type = intent.getIntExtra("Type", 0);
				// Only SYSTEM_MESSAGE is shown. A missing Type reads as 0 and is ignored.
				if (type == ViewByRoom.SYSTEM_MESSAGE) {
					showSysMessage();
				}
			}
		}
	};
	
	/**
	 * Builds the dialog from the message fields on ViewByRoom. Any dialog still holding the
	 * "sysMessage" tag is dismissed first, so at most one message is on screen.
	 */
	void showSysMessage() {
		Log.d("AlraRia","Received message in Select Music. message duration = " + ViewByRoom.messageDuration);
	    // The transaction begun here is handed to show(), which adds the dialog under its tag and
	    // commits.
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    DialogFragment sysMessage = (DialogFragment)getFragmentManager().findFragmentByTag("sysMessage");
	    if ((sysMessage != null) && sysMessage.isAdded()) {
	    	Log.d("AlraRia","Killing previous message");
	        	sysMessage.dismiss();
	    }
	    SystemMessageFragment newFragment = SystemMessageFragment.newInstance(ViewByRoom.messageTitle, ViewByRoom.messageBody, ViewByRoom.messageButtons, ViewByRoom.messageID, ViewByRoom.messageDuration);
	    // If showing fails, the failure is only logged, and the timer below is still set up.
	    try {
	    Log.d("AlraRia","Creating New Fragment with message: " + ViewByRoom.messageBody);
	    newFragment.show(ft, "sysMessage");
	    } catch(Exception e) {
	    	Log.d("AlraRia","Exception creating new message: " + e.toString());
	    }

		// The earlier message's timer ends with it, so it cannot close this one.
		if (timer != null) {
			timer.cancel();
		}
		if (ViewByRoom.messageDuration > 0) {
			timer = new Timer();
			   // The duration is in seconds and schedule() takes milliseconds, so a duration of 5
			   // becomes a 5000 ms delay. A duration of 0 or less leaves the dialog open until it
			   // is replaced or dismissed.
			   timer.schedule(new KillDialog(), ViewByRoom.messageDuration * 1000);
		}
	}
	
	/**
	 * List fragment for the queue. Its four arrays are shared by the loader task, both adapters
	 * and the click listeners, and every index into them is a queue position.
	 */
	public static class ViewQueueFragment extends ListFragment {

		View topView;
		/**
		 * MAX_ITEMS is the size of the first request, centred on the playing song. MAX_ADD_ITEMS
		 * is the size of each later request.
		 */
		private static int MAX_ITEMS = 200;
		private static int MAX_ADD_ITEMS = 500;
		static boolean stopLoadingInBackground = false;
		TextView queueSize;
		/**
		 * Parallel arrays of one length, one slot per queue position. qItemName also backs the
		 * adapters, so when the loader replaces the arrays it must build a new adapter.
		 */
		String[] qItemName;
		String[] qItemLine2;
		boolean[] qItemRemoveChecked;
		boolean[] qItemPlaying;
		/**
		 * Queue position of the playing song, taken from ViewByRoom.queueSongIndex. The loader
		 * clamps a negative value to 0.
		 */
		private int currentIndex;
		int startIndex = 0;
		String qItems;
		String noItems;
		String noInfo;
		String loading;
		private QueueAdapter qAdapter;
		QueueDeleteAdapter qDAdapter;
		ImageView currentIndicator;
		boolean editMode = false;
		/**
		 * These handles are kept so that the buttons and onDestroy can cancel the running tasks.
		 */
		AsyncTask<Void, Integer, Boolean> loadMediaItemsTask;
		AsyncTask<Void, Void, Integer> removeQueueItemsTask;
		AsyncTask<Void, Void, Void> deleteTask;
		AsyncTask<Boolean, Void, Void> adapterTask;
		/**
		 * Codes passed through publishProgress to tell onProgressUpdate which stage of the load
		 * has finished.
		 */
		final int DONE_LOADING_CURRENT = 1;
		final int DONE_LOADING_NEW_SECTION = 2;
		final int NO_ITEMS = 0;
		final int DEBUG = 16;
		
		
		public static ViewQueueFragment newInstance(int index) {
			ViewQueueFragment viewQ = new ViewQueueFragment();
			return viewQ;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
			// fragment.
			setHasOptionsMenu(true);

			
			// Reuses the shared layout: the queue title, edit controls and size label are shown,
			// and the play-now buttons are hidden.
			topView = inflater.inflate(R.layout.selectmusic, container,false);
			topView.findViewById(R.id.queue_title).setVisibility(View.VISIBLE);
			topView.findViewById(R.id.playnowbuttons).setVisibility(View.GONE);
			topView.findViewById(R.id.queue_edit).setVisibility(View.VISIBLE);
			topView.findViewById(R.id.edit_buttons).setVisibility(View.GONE);
			topView.findViewById(R.id.edit_buttons1).setVisibility(View.VISIBLE);
			queueSize = (TextView)topView.findViewById(R.id.queuesize);
			queueSize.setVisibility(View.VISIBLE);
			
			
			Button findPlayingItem = (Button)topView.findViewById(R.id.findplaying);
			findPlayingItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In landscape the host is cast to ViewByRoom to close its rooms and sources
					// dialog, so this fragment must be hosted by ViewByRoom in that orientation.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
					}
					setSelectionPointer();
				}
			});
			Button clearQueue = (Button)topView.findViewById(R.id.clearqueue);
			clearQueue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Guards against clicks that arrive after the fragment has been detached from
					// its activity.
					if (getActivity() != null) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
						}
						// With the count zeroed first, the reload that deleteQ starts sizes its
						// arrays for an empty queue. The length check in the loader then drops any
						// rows the server still returns.
						ViewByRoom.queueCount = 0;
						// Stops the running loader so it does not keep filling the arrays while
						// the queue is being cleared.
						if (loadMediaItemsTask != null) {
							loadMediaItemsTask.cancel(true);
						}
						deleteTask = new deleteQ().execute();
					}
				}
			});
			Button remove = (Button)topView.findViewById(R.id.remove);
			remove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getActivity() != null) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
						}
						// Empties the visible list while the delete requests run. RemoveQueueItems
						// reloads everything afterwards.
						qDAdapter.notifyDataSetInvalidated();
						if (loadMediaItemsTask != null) {
							loadMediaItemsTask.cancel(true);
						}
						removeQueueItemsTask = new RemoveQueueItems().execute();
					}
				}
			});
			Button cancel = (Button)topView.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() != null) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
						}

						// Leaves edit mode without sending anything. The checked flags stay as
						// they are in qItemRemoveChecked.
						leaveEditMode();
					}
				}
			});
			
			// Starts the first load as soon as the view exists. Any loader from an earlier view is
			// cancelled first.
			loadQueueFrameData();
			editMode = false;
			loading = getString(R.string.StillLoading);
			noItems = getString(R.string.NoItems);
			noInfo = getString(R.string.NoInfo);
			qItems = getString(R.string.QItems);
			return topView;
		}
		
		/**
		 * Moves the playing marker to ViewByRoom.queueSongIndex on whichever adapter is showing.
		 * For example, going from 5 to 8 clears qItemPlaying[5], sets qItemPlaying[8] and scrolls
		 * to row 5. A negative index clears the old marker and leaves currentIndex unchanged.
		 */
		public void updateSongIndex() {
			if (getActivity() != null) {
				if (editMode && (qDAdapter != null)) {
					qDAdapter.setPlayingQueueItem(currentIndex, false);
				} else if (qAdapter != null) {
					qAdapter.setPlayingQueueItem(currentIndex, false);
				}
				if (ViewByRoom.queueSongIndex >= 0) {
					currentIndex = ViewByRoom.queueSongIndex;
					if (editMode && (qDAdapter != null)) {
						qDAdapter.setPlayingQueueItem(currentIndex, true);
						qDAdapter.notifyDataSetChanged();
						setSelectionPointer();
					} else if (qAdapter != null) {
						qAdapter.setPlayingQueueItem(currentIndex, true);
						qAdapter.notifyDataSetChanged();
						setSelectionPointer();
					}
				}
			}
		}
		/**
		 * Scrolls so that up to three rows show above the playing song. A currentIndex of 10
		 * selects row 7, and a currentIndex of 2 clamps to row 0. It does nothing when the
		 * fragment has no view.
		 */
		void setSelectionPointer() {
			int selectionIndex = currentIndex-3;
			if (selectionIndex < 0) {
				selectionIndex = 0;
			}
			if (getView() != null) {
				setSelection(selectionIndex);
			}
		}

		/**
		 * Cancels the loader and invalidates whichever adapter is showing, so the list stops
		 * reading the arrays until new data arrives.
		 */
		void invalidateData() {
			if (loadMediaItemsTask != null) {
				loadMediaItemsTask.cancel(true);
			}
			if (editMode && (qDAdapter != null)) {
				qDAdapter.notifyDataSetInvalidated();
			} else if (qAdapter != null) {
				qAdapter.notifyDataSetInvalidated();
			}
		}
		/**
		 * Each call asks the previous loader to stop before starting a new one, so two tasks do
		 * not fill the same arrays at once.
		 */
		public void loadQueueFrameData() {

			invalidateData();
			
			loadMediaItemsTask = new LoadMediaItems().execute();
		}

		public void repositionSong() {
			
		}
		/**
		 * Undoes the edit_queue menu action: fast scroll returns, the normal button row is shown,
		 * and QueueAdapter is set back on the list.
		 */
		final void leaveEditMode() {
			getListView().setFastScrollEnabled(true);
			topView.findViewById(R.id.edit_buttons).setVisibility(View.GONE);
			topView.findViewById(R.id.edit_buttons1).setVisibility(View.VISIBLE);
			topView.findViewById(R.id.queuesize).setVisibility(View.VISIBLE);
			setListAdapter(qAdapter);
			setSelectionPointer();

			editMode = false;
			// Makes onPrepareOptionsMenu run again so the edit item reappears now that the edit
			// buttons are hidden.
			getActivity().invalidateOptionsMenu();
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			// The edit item is hidden before the view exists, until the first section is shown
			// and while the edit buttons are showing.
			if ((topView == null)|| (qAdapter == null) || (topView.findViewById(R.id.edit_buttons).getVisibility() == View.VISIBLE)) {
				menu.findItem(R.id.edit_queue).setVisible(false);
			} else {	
				menu.findItem(R.id.edit_queue).setVisible(true);
			}
		}
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.queue_options, menu);
			super.onCreateOptionsMenu(menu,inflater);
		}

		/**
		 * edit_queue swaps in the checkbox adapter over the same arrays and turns fast scroll off.
		 * Home returns to ViewByRoom with CLEAR_TOP, so any activities above an existing
		 * ViewByRoom in the task are closed instead of a new one being stacked.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result = true;
			switch (item.getItemId()) {
			case R.id.edit_queue:
				getListView().setFastScrollEnabled(false);
				topView.findViewById(R.id.edit_buttons).setVisibility(View.VISIBLE);
				topView.findViewById(R.id.edit_buttons1).setVisibility(View.GONE);
				topView.findViewById(R.id.queuesize).setVisibility(View.GONE);
				// The new adapter wraps the current qItemName array. Its constructor refreshes the
				// menu, which hides the edit item now that edit_buttons is visible.
				qDAdapter = new QueueDeleteAdapter();
				setListAdapter(qDAdapter);
				editMode = true;
				// Same scroll rule as setSelectionPointer: up to three rows above the playing
				// song, clamped at 0.
				int selectionIndex = currentIndex-3;
				if (selectionIndex < 0) {
					selectionIndex = 0;
				}
				setSelection(selectionIndex);
				break;
			case android.R.id.home:
		    	Intent mainIntent = new Intent(getActivity(), ViewByRoom.class);
            	mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(mainIntent);
				break;		
			default:
				result = super.onOptionsItemSelected(item);
			}
			return result;
		}

		@Override
		public void onPause() {
			super.onPause();
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}

		@Override
		public void onDestroy() {
			// Every background task is stopped here so that none of them updates the views after
			// the fragment is destroyed. A pause lets them finish, as nothing starts them again.
			if (loadMediaItemsTask != null) {
				loadMediaItemsTask.cancel(true);
			}
			if (removeQueueItemsTask != null) {
				removeQueueItemsTask.cancel(true);
			}
			if (deleteTask != null) {
				deleteTask.cancel(true);
			}
			if (adapterTask != null) {
				adapterTask.cancel(true);
			}
			super.onDestroy();
		}
		
		/**
		 * Fills the arrays from the server in three stages: a window of MAX_ITEMS around the
		 * playing song, then MAX_ADD_ITEMS sections after it, then sections before it. It checks
		 * isCancelled between items so a cancel stops writes quickly. It returns true only if it
		 * was never cancelled.
		 */
		private class LoadMediaItems extends AsyncTask<Void, Integer, Boolean> {

			@Override
			protected Boolean doInBackground(Void... params) {

				JSONArray mediaItems;
				JSONObject currentMediaItem;
				JSONArray displayData;

				// Get the currently playing song
				currentIndex = ViewByRoom.queueSongIndex;
				// When nothing is playing, the index is negative and is treated as position 0.
				if (currentIndex < 0 ){
					currentIndex = 0;
				}
					int i;
					// Initially load 200 songs starting with the current playing song centered in the list
					int initStartIndex = currentIndex - (MAX_ITEMS/2);
					// If currentIndex is 150, the window is positions 50 to 249. If currentIndex
					// is 30, the start clamps to 0 and the window is 0 to 199.
					if (initStartIndex < 0) {
						initStartIndex = 0;
					}
					// This local value shadows the field. It moves down toward 0 while the earlier
					// sections load.
					int startIndex = initStartIndex;
					int endIndex = startIndex + MAX_ITEMS;
					
					// Called as (count, first position). A null result counts as an empty queue.
					mediaItems = CTRESTService.getQueueItems(MAX_ITEMS, startIndex);
					int numberOfMediaItems = 0;
					if (mediaItems != null) {
						numberOfMediaItems = mediaItems.length();
					} 
					// When the first response has items, the arrays cover the whole queue and
					// start filled with the "still loading" text, so unloaded rows show it. An
					// empty or null response gives one "no items" row and sets the count to 0.
					if (numberOfMediaItems != 0) {
						qItemName = new String[ViewByRoom.queueCount];
						qItemLine2 = new String[ViewByRoom.queueCount];
						qItemRemoveChecked = new boolean[ViewByRoom.queueCount];
						qItemPlaying = new boolean[ViewByRoom.queueCount];
						for (i=0; i < ViewByRoom.queueCount; i++) {
							// Checked for each placeholder because the queue can be long.
							if (isCancelled()) {
								return false;
							}
							qItemName[i] = loading;
							qItemLine2[i] = "";
							qItemRemoveChecked[i] = false;
							qItemPlaying[i] = false;
						}
					} else {
						ViewByRoom.queueCount = 0;
						qItemName = new String[1];
						qItemLine2 = new String[1];
						qItemRemoveChecked = new boolean[1];
						qItemPlaying = new boolean[1];
						qItemName[0] = noItems;
						qItemLine2[0] = "";
						qItemRemoveChecked[0] = false;
						qItemPlaying[0] = false;
					}

					
					// Response item i belongs at queue position i + startIndex.
					for (i=0; i < numberOfMediaItems; i++) {
						currentMediaItem = mediaItems.optJSONObject(i);
						// Keeps writes inside the arrays sized from queueCount. Reaching their
						// end ends this section; the rows loaded so far are still shown.
						if (isCancelled()) {
							return false;
						}
						if (i + startIndex >= qItemName.length) {
							break;
						}
						if (currentMediaItem == null) {
							qItemName[i + startIndex] = noInfo;
						} else {
							if (i + startIndex == currentIndex) {
								qItemPlaying[i + startIndex] = true;
							} else {
								qItemPlaying[i + startIndex] = false;
							}
							displayData = currentMediaItem.optJSONArray("DisplayInfo");
							if (displayData != null) {
								qItemName[i + startIndex] = displayData.optString(0);
								qItemLine2[i + startIndex] = displayData.optString(1) + displayData.optString(2);
							} else {
								qItemName[i + startIndex] = "";
							}

							if (qItemName[i + startIndex].equals("")) {
								qItemName[i + startIndex] = currentMediaItem.optString("Title");
								qItemLine2[i + startIndex] = currentMediaItem.optString("Artists");
							}
							if (qItemName[i + startIndex].equals("")) {
								qItemName[i + startIndex] = noInfo;
							}
						}
					}
					if (!isCancelled()) {
						// The UI thread then builds the adapter and scrolls to the playing song,
						// before the rest of the queue has loaded.
						publishProgress(DONE_LOADING_CURRENT);
					}

					// Load the rest of the queue after the initial section
					while ((endIndex < ViewByRoom.queueCount) && !isCancelled()) {
						// With queueCount at 1250 and a window of 0 to 199, the requests are 500
						// items at 200, 700 and 1200. endIndex then reaches 1700 and the loop
						// ends.
						int addIndex = endIndex;
						endIndex += MAX_ADD_ITEMS;
						mediaItems = CTRESTService.getQueueItems(MAX_ADD_ITEMS, addIndex);
						if (mediaItems != null && !isCancelled()) {
							numberOfMediaItems = mediaItems.length();
						} else {
							// A failed request or a cancel ends the whole task, and the rows not
							// yet loaded keep the placeholder text.
							return false;
						}
						for (i=0; i < numberOfMediaItems; i++) {
							currentMediaItem = mediaItems.optJSONObject(i);
							if (isCancelled()) {
								return false;
							}
							if (i + addIndex >= qItemName.length) {
								break;
							}
							if (currentMediaItem == null) {
								qItemName[i + addIndex] = noInfo;
							} else {
								if (i + addIndex == currentIndex) {
									qItemPlaying[i + addIndex] = true;
								} else {
									qItemPlaying[i + addIndex] = false;
								}
								displayData = currentMediaItem.optJSONArray("DisplayInfo");
								if (displayData != null) {
									qItemName[i + addIndex] = displayData.optString(0);
									qItemLine2[i + addIndex] = displayData.optString(1) + displayData.optString(2);
								} else {
									qItemName[i + addIndex] = "";
								}

								if (qItemName[i + addIndex].equals("")) {
									qItemName[i + addIndex] = currentMediaItem.optString("Title");
									qItemLine2[i + addIndex] = currentMediaItem.optString("Artists");
								}
								if (qItemName[i + addIndex].equals("")) {
									qItemName[i + addIndex] = noInfo;
								}
							}
						}
						if (!isCancelled()) {
							// Each later section triggers its own redraw.
							publishProgress(DONE_LOADING_NEW_SECTION);
						}
					}
					
					// Load the part of the queue before the initial section
					while ((startIndex > 0) && !isCancelled()) {
						// With startIndex at 1100, the requests are 500 items at 600, 500 at 100,
						// and finally 100 at 0.
						if (startIndex > MAX_ADD_ITEMS) {
							startIndex -= MAX_ADD_ITEMS;
							mediaItems = CTRESTService.getQueueItems(MAX_ADD_ITEMS, startIndex);
						} else {
							// The count equals the remaining start, so this last request ends just
							// before the first window.
							mediaItems = CTRESTService.getQueueItems(startIndex, 0);
							startIndex = 0;
						}
						if (mediaItems != null && !isCancelled()) {
							numberOfMediaItems = mediaItems.length();
						} else {
							return false;
						}
						for (i=0; i < numberOfMediaItems; i++) {
							currentMediaItem = mediaItems.optJSONObject(i);
							if (isCancelled()) {
								return false;
							}
							if (currentMediaItem == null) {
								qItemName[i + startIndex] = noInfo;
							} else {
								if (i + startIndex == currentIndex) {
									qItemPlaying[i + startIndex] = true;
								} else {
									qItemPlaying[i + startIndex] = false;
								}
								displayData = currentMediaItem.optJSONArray("DisplayInfo");
								if (displayData != null) {
									qItemName[i + startIndex] = displayData.optString(0);
									qItemLine2[i + startIndex] = displayData.optString(1) + displayData.optString(2);
								} else {
									qItemName[i + startIndex] = "";
								}

								if (qItemName[i + startIndex].equals("")) {
									qItemName[i + startIndex] = currentMediaItem.optString("Title");
									qItemLine2[i + startIndex] = currentMediaItem.optString("Artists");
								}
								if (qItemName[i + startIndex].equals("")) {
									qItemName[i + startIndex] = noInfo;
								}
							}
						}
					}
					if (!isCancelled()) {
						// One redraw after all the earlier sections. It also runs when there were
						// no earlier sections.
						publishProgress(DONE_LOADING_NEW_SECTION);
					}
					if (isCancelled()) {
						return false;
					} else {
						return true;
					}
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				
				// Runs on the UI thread, so the views can be changed here.
				switch(progress[0]){
				case DONE_LOADING_CURRENT:
					// Shows the queue size, for example "1250 " followed by the qItems text.
					queueSize.setText(String.valueOf(ViewByRoom.queueCount) + " " + qItems);
					topView.findViewById(R.id.playnowbuttons).setVisibility(View.GONE);
					topView.findViewById(R.id.queue_edit).setVisibility(View.VISIBLE);
					if (!isCancelled() && (getActivity() != null)) {
						// A new adapter is needed because this load replaced the arrays that the
						// old adapter wrapped.
						qAdapter = new QueueAdapter();
						setListAdapter(qAdapter);
						setSelectionPointer();
					}
					break;
				case DONE_LOADING_NEW_SECTION:
					if (!isCancelled() && (getActivity() != null)) {
						// In edit mode the checkbox adapter is showing. Both adapters read the
						// same arrays, so only the visible one needs notifying.
						if (editMode) {
							qDAdapter.notifyDataSetChanged();
						} else {
							qAdapter.notifyDataSetChanged();
						}
					}
					break;
				}
			}
			
			@Override
			protected void onPostExecute(Boolean startAdapter) {
				super.onPostExecute(startAdapter);
				if (startAdapter) {
					try {
					    ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
						getListView().setFastScrollEnabled(true);
					} catch(Exception e) {
						//Do Nothing return to caller. There is no one to handle this
					}
				} else {
					try {
					    ((BaseAdapter)getListAdapter()).notifyDataSetInvalidated();
					} catch(Exception e) {
						//Do Nothing return to caller. There is no one to handle this
					}
				}
			}
			
			@Override
			protected void onCancelled() {
				try {
				    ((BaseAdapter)getListAdapter()).notifyDataSetInvalidated();
				} catch(Exception e) {
					//Do Nothing return to caller. There is no one to handle this
				}
			}

		}

		/**
		 * Holds the row position it was bound to. A click asks the server to play that position,
		 * updates ViewByRoom.queueSongIndex, and moves the playing marker locally without waiting
		 * for a reply.
		 */
		private class OnItemClickListener implements View.OnClickListener {
			private int mPosition;
			OnItemClickListener(int position){
				mPosition = position;
			}

			@Override
			public void onClick(View v) {	
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					((ViewByRoom) getActivity()).closeRoomsSourcesDialog();
				}
				// The play request runs on a background thread, so the local marker update below
				// does not wait for it.
				new sendNewSong().execute(mPosition);
				ViewByRoom.queueSongIndex = mPosition;
				if (editMode) {
					qDAdapter.setPlayingQueueItem(currentIndex, false);
				} else {
					qAdapter.setPlayingQueueItem(currentIndex, false);
				}
				currentIndex = mPosition;

				if (editMode) {
					qDAdapter.setPlayingQueueItem(currentIndex, true);
					qDAdapter.notifyDataSetChanged();
				} else {
					qAdapter.setPlayingQueueItem(currentIndex, true);
					qAdapter.notifyDataSetChanged();
				}
				getActivity().setResult(6);
			}
			
		}

		/**
		 * Stores each checkbox state by position, so it survives row recycling. getView applies it
		 * again on every bind.
		 */
		private class OnRemoveClickListener implements View.OnClickListener {
			private int mPosition;
			OnRemoveClickListener(int position){
				mPosition = position;
			}

			@Override
			public void onClick(View v) {	
				CheckBox ckedItem = (CheckBox)v;
				if (ckedItem.isChecked()) {
					ckedItem.setChecked(true);
				} else {
					ckedItem.setChecked(false);
				}
				// The click has already toggled the box, so the stored flag follows the box's new
				// state.
				qItemRemoveChecked[mPosition] = ckedItem.isChecked();
				
			}
			
		}

		/**
		 * Plain queue adapter. Its row count comes from qItemName, and each row reads the parallel
		 * arrays. The constructor refreshes the options menu so onPrepareOptionsMenu runs again.
		 */
		class QueueAdapter extends ArrayAdapter<String> {
			QueueAdapter() {
				super(getActivity(), R.layout.twoqnnblack, qItemName);
			    getActivity().invalidateOptionsMenu();
			}
	
			
			/**
			 * Writes only the shared array. The caller must notify the adapter so the row redraws.
			 */
			public void setPlayingQueueItem(int position, boolean selected) {
				qItemPlaying[position] = selected;
			}
			
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View row = convertView;
				if (row == null) {
					LayoutInflater inflater = getActivity()
							.getLayoutInflater();
					row = inflater.inflate(R.layout.twoqnnblack, null);
				}
				TextView name = (TextView) row.findViewById(R.id.itemname);
				TextView line2 = (TextView) row.findViewById(R.id.itemline2);
				// Recycled rows are blanked first, so a position past the arrays never shows stale
				// text.
				name.setText("");
				line2.setText("");
				// The adapter's count comes from the array it was built with, but the loader may
				// since have replaced qItemName with a shorter one. Positions past the current
				// array get a blank row.
				if (position < qItemName.length ) {
					name.setText(qItemName[position]);
					line2.setText(qItemLine2[position]);
					currentIndicator = (ImageView) row.findViewById(R.id.qplaying);
					if (qItemPlaying[position]) {
						currentIndicator.setVisibility(View.VISIBLE);
					} else {
						currentIndicator.setVisibility(View.GONE);
					}
					// A new listener is made on every bind, so it always carries this row's
					// position.
					row.setOnClickListener(new OnItemClickListener(position));
				}
				return (row);
			}
		}
		
		/**
		 * Edit-mode adapter. It is the same as QueueAdapter, plus a checkbox on each row whose
		 * state comes from qItemRemoveChecked.
		 */
		class QueueDeleteAdapter extends ArrayAdapter<String> {
			QueueDeleteAdapter() {
				super(getActivity(), R.layout.twoqnnblack_remove, qItemName);
				getActivity().invalidateOptionsMenu();
			}


			public void setPlayingQueueItem(int position, boolean selected) {
				qItemPlaying[position] = selected;
			}
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View row = convertView;
				if (row == null) {
					LayoutInflater inflater = getActivity()
							.getLayoutInflater();
					row = inflater.inflate(R.layout.twoqnnblack_remove, null);
				}
				TextView name = (TextView) row.findViewById(R.id.itemname);
				TextView line2 = (TextView) row.findViewById(R.id.itemline2);
				name.setText("");
				line2.setText("");
				if (position < qItemName.length ) {
					name.setText(qItemName[position]);
					line2.setText(qItemLine2[position]);
					currentIndicator = (ImageView) row.findViewById(R.id.qplaying);
					if (qItemPlaying[position]) {
						currentIndicator.setVisibility(View.VISIBLE);
					} else {
						currentIndicator.setVisibility(View.GONE);
					}
					CheckBox select = (CheckBox) row.findViewById(R.id.selected);
					// setChecked does not call the click listener, so restoring the state here
					// does not change the stored flags.
					select.setOnClickListener(new OnRemoveClickListener(position));
					select.setChecked(qItemRemoveChecked[position]);
					row.setOnClickListener(new OnItemClickListener(position));
				}
				return (row);
			}
		}
		
		/**
		 * Sends one delete request for each checked row, keeps currentIndex in step with the
		 * removals, then reloads the whole queue.
		 */
		class RemoveQueueItems extends AsyncTask<Void, Void, Integer> {

			@Override
			protected Integer doInBackground(Void... params) {
				int removed = 0;
				int i;
				// Works from the last position to the first, so each delete by index does not
				// shift rows still waiting to be sent. To remove 2 and 5, it deletes 5 and then 2.
				// If currentIndex was 7, it ends at 5.
				for (i=qItemName.length-1; i >= 0; i--) {
					if (qItemRemoveChecked[i] == true) {
						removed++;
						if (i < currentIndex) {
							currentIndex--;
						}
						// Runs on the background thread, one request at a time. The response is
						// not checked.
						CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID + "/queue/delete/" + i);
					}

				}
				// Publishes the playing position after the removals.
				ViewByRoom.queueSongIndex = currentIndex;
				return removed;
			}

			@Override
			protected void onPostExecute(Integer removed) {
				super.onPostExecute(removed);
				// The count is taken from the list the removal worked on, as the poll may already
				// have loaded the server's new count.
				ViewByRoom.queueCount = qItemName.length - removed;
				// Edit mode ends before the reload, so its first section installs QueueAdapter.
				editMode = false;
				loadMediaItemsTask = new LoadMediaItems().execute();
				topView.findViewById(R.id.edit_buttons).setVisibility(View.GONE);
				topView.findViewById(R.id.edit_buttons1).setVisibility(View.VISIBLE);
				topView.findViewById(R.id.queuesize).setVisibility(View.VISIBLE);

			}
		}

		/**
		 * Clears the whole queue with one request, then starts a fresh load on the UI thread.
		 */
		class deleteQ extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void...args) {
				CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID + "/queue/delete");
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				loadMediaItemsTask = new LoadMediaItems().execute();
			}
		}

		/**
		 * Asks the server to play the given queue position. The response is ignored.
		 */
		private class sendNewSong extends AsyncTask<Integer, Void, Void> {
			
			@Override
			protected Void doInBackground(Integer... params) {
				CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID+ "/queue/play/" + params[0]);
				return null;
			}
		}
	}

	/**
	 * Saves the queue under the given name, appended to the request path as it is. The response is
	 * ignored.
	 */
	private class savePlaylist extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... args) {
			CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID+ "/queue/save/" + args[0]);
	
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the default result. A click on a queue row replaces it with 6.
		setResult(RESULT_OK);
		// Create Center Pane List Fragment
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			finish();
		} else {
			// After recreation the fragment manager restores the fragment itself, so adding it
			// again would show two lists.
			if (savedInstanceState == null) {
				ViewQueueFragment viewQ = new ViewQueueFragment();
				viewQ.setArguments(getIntent().getExtras());
				getFragmentManager().beginTransaction().add(android.R.id.content, viewQ).commit();
			}
		}

	}

	@Override
	public void onStart() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.AlraRia.action.CT_INFO_MESSAGE");
		// Paired with unregisterReceiver in onStop.
		registerReceiver(CTInfoReceiver, mIntentFilter);
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
        unregisterReceiver(CTInfoReceiver);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning true consumes the search key without opening any search UI.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// PLAYLIST_NAME_ACTIVITY returns a playlist name, and only a non-empty name is saved.
		if (requestCode == ViewByRoom.PLAYLIST_NAME_ACTIVITY && data != null) {
			Bundle extras = data.getExtras();
			if ((extras != null) && (!extras.getString("PlaylistName").equals(""))) {
				new savePlaylist().execute(extras.getString("PlaylistName"));
			}
		}
	}
	@Override
	public void onBackPressed() {
		ViewQueueFragment.stopLoadingInBackground = true;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    boolean result = true;
		
		// The volume keys open VolHandler with Up and Down flags instead of changing the volume
		// here. All other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	    	Intent volHandler = new Intent(ViewQueue.this, VolHandler.class);
	    	volHandler.putExtra("Up", true);
	    	volHandler.putExtra("Down", false);
	    	startActivity(volHandler);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	    	Intent volHandler = new Intent(ViewQueue.this, VolHandler.class);
	    	volHandler.putExtra("Up", false);
	    	volHandler.putExtra("Down", true);
	    	startActivity(volHandler);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
	    return result;
	}
	
	/**
	 * Scheduled once for each timed message by showSysMessage. When it fires, it closes whatever
	 * dialog then holds the "sysMessage" tag.
	 */
	class KillDialog extends TimerTask {
	  
	  @Override
	  public void run() {
	    // Cancelling the timer means the task runs only once. This runs on the timer's thread, so
	    // the dialog is looked up and dismissed on the UI thread.
	    timer.cancel();
	    runOnUiThread(new Runnable() {
	      public void run() {
		Fragment sysMessage = getFragmentManager().findFragmentByTag("sysMessage");
		if ((sysMessage != null) && (sysMessage.isAdded())) {
		    ((SystemMessageFragment)sysMessage).dismiss();
		}
	      }
	    });
	  }
	}

}
