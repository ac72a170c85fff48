/*
 * Lists zones as rows that show the zone name, its current source name and a power button, with
 * groups (IDs above 1000) listed before rooms under header rows. The data comes from static lists
 * on ViewByRoom. sortRoomsAndGroups lays it out into parallel m* lists indexed by row position,
 * and sortPower must rebuild mZonePowers in that same layout. Power changes go through
 * CTRESTService in AsyncTasks, and each one ends by starting UpdatePowerInfo, which reloads the
 * zones and re-sorts the power states. Tapping a row records the zone and closes the dialog
 * through ViewByRoom.
 */
package com.AlraRia.Tablet;

import android.app.ListFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RoomsFragment extends ListFragment {

	/**
	 * These lists run in parallel: index i in each of them describes list row i, header rows
	 * included.
	 */
	ArrayList<String> mZoneNames;
	ArrayList<String> mSourceNames;
	ArrayList<Integer> mZoneSources;
	ArrayList<Boolean> mZonePowers;
	ArrayList<Integer> mZoneIDs;
	ArrayList<Integer> mSourceIDs;
	/**
	 * Created here because, when there are no groups, sortRoomsAndGroups appends to this list
	 * instead of replacing it.
	 */
	ArrayList<Integer> mItemType = new ArrayList<Integer>();	

	/**
	 * Kept so that onStop can cancel a refresh that is still running.
	 */
	AsyncTask<Void, Void, Void> updatePowerTask;
	
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ROOM = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		// With no zones there is nothing to show, so the dialog is closed and control goes back to
		// the activity through the same call used after a row is picked.
		if (ViewByRoom.zoneIDs == null || ViewByRoom.zoneIDs.size() == 0) {		
			((ViewByRoom)getActivity()).closeRoomsSourcesDialog();		
			((ViewByRoom) getActivity()).onActivityResult(5, 5, null);
			Log.d("NullSearch", "Rooms: ZoneIDs null at onCreate");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View topView = inflater.inflate(R.layout.rooms, container, false);
		// These are plain references, so until sortRoomsAndGroups replaces them, changes such as
		// toggling power write straight into ViewByRoom's lists.
		mZoneNames = ViewByRoom.zoneNames;
		mZonePowers = ViewByRoom.zonePowers;
		mZoneSources = ViewByRoom.zoneSources;
		mSourceNames = ViewByRoom.sourceNames;
		mSourceIDs = ViewByRoom.sourceIDs;	
		mZoneIDs = ViewByRoom.zoneIDs;

		sortRoomsAndGroups();

		RelativeLayout allOn;
		allOn = (RelativeLayout) topView.findViewById(R.id.allon);
		allOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new setAllPower().execute(true);
			}
		});
		
		RelativeLayout allOff;
		allOff = (RelativeLayout) topView.findViewById(R.id.alloff);
		allOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new setAllPower().execute(false);
			}
		});
		// Starts the asynchronous refresh before the adapter exists; its onPostExecute tolerates a
		// missing adapter.
		updatePower();
		if (mZoneNames != null)
			setListAdapter(new roomAdapter());

		return topView;
	}
 
	// Populate sorted list of zone names and related zone attributes.
	// Groups (ZoneIDs greater than 1000) are displayed separate from the rooms.	
	private void sortRoomsAndGroups() {
		// Worked example: IDs [3, 5, 1001, 1002] become six rows: groups header, 1001, 1002, rooms
		// header, 3, 5. From the first ID above 1000 onward, each entry goes into the groups
		// section.
		ArrayList<String> tempZoneNames = new ArrayList<String>();
		ArrayList<Boolean> tempZonePowers = new ArrayList<Boolean>();
		ArrayList<Integer> tempZoneSources = new ArrayList<Integer>();
		ArrayList<Integer> tempZoneIDs = new ArrayList<Integer>();
		ArrayList<Integer> tempItemType = new ArrayList<Integer>();
		boolean isZoneGroups = false;
		int i;
		if (ViewByRoom.zoneIDs != null) {			
			for (i=0; i < ViewByRoom.zoneIDs.size(); i++) {
				if (ViewByRoom.zoneIDs.get(i) > 1000 && !isZoneGroups) {
					// Add groups header to the zone list
					tempZoneNames.add(getString(R.string.RoomGrps));
					// Header rows get a false power, a null source and a null ID so that every
					// parallel list stays the same length.
					tempZonePowers.add(false);
					tempZoneSources.add(null);
					tempZoneIDs.add(null);
					tempItemType.add(TYPE_HEADER);
					isZoneGroups = true;
				}
				if (isZoneGroups) {
					tempZoneNames.add(ViewByRoom.zoneNames.get(i));
					tempZonePowers.add(ViewByRoom.zonePowers.get(i)); 
					tempZoneSources.add(ViewByRoom.zoneSources.get(i)); 
					tempZoneIDs.add(ViewByRoom.zoneIDs.get(i)); 
					tempItemType.add(TYPE_ROOM);
				}
			}
			// No groups found
			if (!isZoneGroups) {
				// Without groups the m* lists keep aliasing ViewByRoom's lists and only the row
				// types are filled in.
				for (i=0; i < ViewByRoom.zoneIDs.size(); i++) 
					mItemType.add(TYPE_ROOM);
				return;		
			}	
			
			// Add rooms after groups
			tempZoneNames.add(getString(R.string.Rooms));
			tempZonePowers.add(false);
			tempZoneSources.add(null); 
			tempZoneIDs.add(null);
			tempItemType.add(TYPE_HEADER);
			for (i=0; i<ViewByRoom.zoneIDs.size(); i++) {
				if (ViewByRoom.zoneIDs.get(i) <= 1000) {
					tempZoneNames.add(ViewByRoom.zoneNames.get(i));
					tempZonePowers.add(ViewByRoom.zonePowers.get(i)); 
					tempZoneSources.add(ViewByRoom.zoneSources.get(i)); 
					tempZoneIDs.add(ViewByRoom.zoneIDs.get(i)); 
					tempItemType.add(TYPE_ROOM);
				}
			}
			
			// Fresh lists here mean that, in the grouped layout, the m* lists no longer alias
			// ViewByRoom's lists.
			mZoneNames = new ArrayList<String>();
			mZonePowers = new ArrayList<Boolean>();
			mZoneSources = new ArrayList<Integer>();
			mZoneIDs = new ArrayList<Integer>();
			mItemType = new ArrayList<Integer>();
			for (i=0; i < tempZoneIDs.size(); i++) {
				mZoneNames.add(tempZoneNames.get(i));
				mZonePowers.add(tempZonePowers.get(i));
				mZoneSources.add(tempZoneSources.get(i));
				mZoneIDs.add(tempZoneIDs.get(i));
				mItemType.add(tempItemType.get(i));
			}					
		}
		else {
			Log.d("NullSearch", "Rooms: ZoneIDs null at sortRooms...");
			((ViewByRoom)getActivity()).closeRoomsSourcesDialog();
			((ViewByRoom) getActivity()).onActivityResult(5, 5, null);			
		}
	}
	
	// Start thread for updating zone power status.
	void updatePower() {
		updatePowerTask = new UpdatePowerInfo().execute();
	}

	// Sort power in same order as rooms and groups.
	private void sortPower() {
		// The same pass as sortRoomsAndGroups, applied to powers only. Example: IDs [3, 5, 1001,
		// 1002] with powers [t, f, t, f] give [false, t, f, false, t, f], with false in the places
		// of the two headers.
		ArrayList<Integer> tempIDs = ViewByRoom.zoneIDs;
		ArrayList<Boolean> tempZonePowers = new ArrayList<Boolean>();
		boolean isZoneGroups = false;
		int i;
		for (i=0; i<tempIDs.size(); i++) {
			if (tempIDs.get(i) > 1000 && !isZoneGroups) {
				tempZonePowers.add(false);
				isZoneGroups = true;
			}
			if (isZoneGroups) {
				tempZonePowers.add(ViewByRoom.zonePowers.get(i)); 				
			}
		}					
		// In the ungrouped case mZonePowers is left as UpdatePowerInfo set it, which is
		// ViewByRoom.zonePowers itself.
		if (!isZoneGroups) {
			return;		
		}
		tempZonePowers.add(false);
		for (i=0; i<tempIDs.size(); i++) {
			if (tempIDs.get(i) <= 1000) {
				tempZonePowers.add(ViewByRoom.zonePowers.get(i));
			}
		}
		mZonePowers = new ArrayList<Boolean>();
		for (i=0; i<tempZonePowers.size(); i++) {
			mZonePowers.add(tempZonePowers.get(i));
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// A cancelled task never runs onPostExecute, so the adapter is not touched after the
		// fragment stops.
		if (updatePowerTask != null) updatePowerTask.cancel(true);
	}

	// Handle zone clicks.
	private class OnItemClickListener implements View.OnClickListener 
	{
		private int mPosition;

		OnItemClickListener(int position)
		{
			mPosition = position;
		}

		public void onClick(View v) {
			// Only room rows get this listener, so the ID at this position is never a header's
			// null.
			ViewByRoom.zoneID = mZoneIDs.get(mPosition);
			// The chosen zone ID is stored under "Last Zone".
			SharedPreferences settings = getActivity().getSharedPreferences("CTPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("Last Zone", mZoneIDs.get(mPosition));
			editor.commit();			
			((ViewByRoom)getActivity()).closeRoomsSourcesDialog();
			((ViewByRoom) getActivity()).onActivityResult(5, 5, null);
		}
	}

	// Adapter for main room list.
	class roomAdapter extends ArrayAdapter<String> {
		roomAdapter() {
			super(getActivity(), R.layout.onebutton, mZoneNames);			
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = getActivity().getLayoutInflater();
			TextView name;
			View view;
			// Header rows are recognised by their text matching one of the two header strings, not
			// by mItemType.
			if (mZoneNames.get(position).equals(getString(R.string.Rooms)) ||
				mZoneNames.get(position).equals(getString(R.string.RoomGrps))) {
				view = mInflater.inflate(R.layout.header_text, null);
				name = (TextView) view.findViewById(R.id.itemname);
			}
			else {
				view = mInflater.inflate(R.layout.onebutton, null);
				TextView sourceName = (TextView) view.findViewById(R.id.line1);
				if (mSourceNames != null) {
					// The source name comes from matching the zone's source ID against mSourceIDs;
					// if nothing matches, line1 keeps its layout default.
					for (int i=0; i<mSourceNames.size(); i++) {
						if (mSourceIDs.get(i).equals(mZoneSources.get(position))) {
							sourceName.setText(mSourceNames.get(i));
							break;
						}
					}
				}
				else Log.d("NullSearch", "Rooms: mSourceNames is null");
				Button powerIndicator = (Button)view.findViewById(R.id.power);
				powerIndicator.setOnClickListener(new OnPowerClickListener(position));
				if (mZonePowers.get(position) == true)
					powerIndicator.setBackgroundResource(R.drawable.power_on);
				else
					powerIndicator.setBackgroundResource(R.drawable.power_off);
				view.setOnClickListener(new OnItemClickListener(position));
				RelativeLayout row = (RelativeLayout)view.findViewById(R.id.roomheader);
				name = (TextView) view.findViewById(R.id.itemname);
				// The currently selected zone is drawn in bold on the preselected background.
				if (ViewByRoom.zoneID == mZoneIDs.get(position)) {
					name.setTypeface(null, Typeface.BOLD);
					row.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.select_bar_preselected));
				} 
				else {
					name.setTypeface(null, Typeface.NORMAL);
					row.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.selection_sm));
				}	
			}
			name.setText(mZoneNames.get(position));
			view.setTag(mItemType.get(position)); // SetTag which allows us to detect if the view is Header or Regular Item
			return(view);
		}
				
		private class OnPowerClickListener implements View.OnClickListener {
			private int mPosition;

			OnPowerClickListener(int position) {
				mPosition = position;
			}

			public void onClick(View powerIndicator) {					
				// The change is shown first: the icon and the stored state flip before the request
				// is sent, and the later refresh overwrites them with the server's state.
				if (mZonePowers.get(mPosition) == true) {
					powerIndicator.setBackgroundResource(R.drawable.power_off);
				}
				else {
					powerIndicator.setBackgroundResource(R.drawable.power_on);
				}
				mZonePowers.set(mPosition, !mZonePowers.get(mPosition));																		
				// The new state is passed as 1 or 0 because this task takes only Integer
				// arguments.
				new setPower().execute(mPosition, mZonePowers.get(mPosition) ? 1 : 0);
			}
		}

		/*
		 * Thread to set zone status
		 */
		private class setPower extends AsyncTask<Integer, Void, Void> {
			@Override
			protected Void doInBackground(Integer... args) {	
				// For example, turning zone 7 on requests "zones/7?power=true".
				CTRESTService.getRESTData("zones/" + String.valueOf(mZoneIDs.get(args[0])) + 
						"?power=" + String.valueOf(args[1] == 1));
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Redraws with the state already flipped locally while the new refresh runs.
				updatePower();
				notifyDataSetChanged();
			}
		}
	}

	/*
	 * Thread to set all zone power status
	 */
	private class setAllPower extends AsyncTask<Boolean, Void, Void> {
		@Override
		protected Void doInBackground(Boolean... power) {
			// Sets every zone at once. Nothing is flipped locally; the rows change only after the
			// refresh that follows.
			CTRESTService.getRESTData("zones?power=" + power[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updatePower();
		}
	}

	/*
	 * Thread to get all zone power status.
	 */
	class UpdatePowerInfo extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			CTRESTService.loadSourcesAndZones();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Only the power states are refreshed here; names, sources and IDs keep the layout
			// built in onCreateView.
			mZonePowers = ViewByRoom.zonePowers;
			sortPower();
			// Any exception from the redraw, such as when no adapter was ever set, is ignored.
			try {
				((ArrayAdapter<String>)getListAdapter()).notifyDataSetChanged();
			}
			catch (Exception e) {				
			}
		}
	}
}
