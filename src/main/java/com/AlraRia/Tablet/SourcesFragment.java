/*
 * Shows the zone's enabled sources as a list and lets the user switch the zone to one of them.
 * When the view is created, an updateSources task loads sources and zones through CTRESTService in
 * the background. It then filters ViewByRoom's shared source lists by the enabledSources bitmask
 * into five parallel lists, which ButtonAdapter reads by row position. Tapping a row or its change
 * button starts a changeSource task that sends the switch request, then either starts WebService
 * or opens SelectMusic, and finally closes the rooms/sources dialog. Both tasks are cancelled when
 * the fragment stops.
 */
package com.AlraRia.Tablet;

import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SourcesFragment extends ListFragment{

	View topView;
	Button nowPlaying;
	Button edit;
	/**
	 * mSourceNames, mSourceTypes, mSourceIDs, list1 and list2 are parallel lists: index i in each
	 * describes the same enabled source, and the adapter needs all five to have the same length.
	 */
	ArrayList<String> mSourceNames = new ArrayList<String>();
	ArrayList<Integer> mSourceTypes = new ArrayList<Integer>();
	ArrayList<Integer> mSourceIDs = new ArrayList<Integer>();
	static final int SOURCE_ENABLED = 1;
	ArrayList<String> list1 = new ArrayList<String>();
	ArrayList<String> list2 = new ArrayList<String>();
	/**
	 * These references let onStop cancel whichever task is still running; each click replaces
	 * changeSourceTask with the newest task.
	 */
	AsyncTask<Integer, Void, Boolean> changeSourceTask;
	AsyncTask<Void, Void, Void> updateSourcesTask;

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		ViewByRoom.wentToSelectSource = false;
		topView = inflater.inflate(R.layout.selectsource, container, false);
		// The list is filled only when this task's onPostExecute runs, so until then the inflated
		// layout has no adapter.
		updateSourcesTask = new updateSources().execute();
		return topView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a task still running
		// at stop will not change the list or start an activity.
		if(changeSourceTask != null)
			changeSourceTask.cancel(true);
		if(updateSourcesTask != null)
			updateSourcesTask.cancel(true);
	}

	/**
	 * Builds one row per enabled source by reading the parallel lists at the row's position; the
	 * row count comes from mSourceNames, which backs the adapter.
	 */
	class ButtonAdapter extends ArrayAdapter<String> {

		ButtonAdapter() {
			super(getActivity(), R.layout.source_row, mSourceNames);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, so its listeners are replaced on every call, and
			// visibility, typeface and background are set in each branch so the row shows its new
			// position.
			if (convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(R.layout.source_row, null);

			Button change = (Button) convertView.findViewById(R.id.change);
			change.setOnClickListener(new OnChangeButtonClickListener(position));
			convertView.setOnClickListener(new OnItemClickListener(position));
			// INVISIBLE rather than GONE keeps the button's space, so external device rows line up
			// with the others.
			if(mSourceTypes.get(position) == ViewByRoom.EXTERNAL_DEVICE_TYPE)
				change.setVisibility(View.INVISIBLE);
			else
				change.setVisibility(View.VISIBLE);

			TextView name = (TextView) convertView.findViewById(R.id.name);
			RelativeLayout row = (RelativeLayout) convertView.findViewById(R.id.thisrow);
			// The row whose source ID matches the zone's current source is drawn bold on the
			// preselected background; all other rows get the normal style.
			if(ViewByRoom.zoneSource == mSourceIDs.get(position))
			{
				name.setTypeface(null, Typeface.BOLD);
				row.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_bar_preselected));
			}
			else
			{
				name.setTypeface(null, Typeface.NORMAL);
				row.setBackgroundDrawable(getResources().getDrawable(R.drawable.selection));
			}
			if(mSourceNames.get(position) != ""){
				name.setText(mSourceNames.get(position));
			}
			TextView l1 = (TextView) convertView.findViewById(R.id.line1);
			TextView l2 = (TextView) convertView.findViewById(R.id.line2);
			// The name's top padding depends on how many info lines are shown: 2 with both lines,
			// 9 with only line1, and 15 with none.
			if(!"".equals(list1.get(position))){
				l1.setVisibility(View.VISIBLE);
				l1.setText(list1.get(position));
				if(ViewByRoom.zoneSource == mSourceIDs.get(position)) {
					l1.setTypeface(null, Typeface.BOLD);
				}else{
					l1.setTypeface(null, Typeface.NORMAL);
				}
				if(!"".equals(list2.get(position))){
					name.setPadding(2, 2, 0, 0);
					l2.setVisibility(View.VISIBLE);
					l2.setText(list2.get(position));
					if(ViewByRoom.zoneSource == mSourceIDs.get(position)) {
						l2.setTypeface(null, Typeface.BOLD);
					}else{
						l2.setTypeface(null, Typeface.NORMAL);
					}
				}else{
					name.setPadding(2, 9, 0, 0);
					l2.setVisibility(View.GONE);
				}
			}else{
				name.setPadding(2, 15, 0, 0);
				l1.setVisibility(View.GONE);
				l2.setVisibility(View.GONE);
			}
			return(convertView);
		}

		private class OnChangeButtonClickListener implements OnClickListener {
			private int mPosition;

			OnChangeButtonClickListener(int position) {
				mPosition = position;
			}

			@Override
			public void onClick(View v) {
				// Passing 1 tells changeSource to open music browsing after the switch.
				changeSourceTask = new changeSource().execute(mPosition, 1);
			}
		}

		private class OnItemClickListener implements OnClickListener {
			private int mPosition;

			OnItemClickListener(int position) {
				mPosition = position;
			}

			@Override
			public void onClick(View v) {
				// Passing 0 switches only, so onPostExecute starts WebService instead of browsing.
				changeSourceTask = new changeSource().execute(mPosition, 0);
			}
		}
	}

	/**
	 * args[0] is a row position in the parallel lists; args[1] == 1 requests browsing. The switch
	 * request is sent only when zoneSource differs from that row's source ID.
	 */
	private class changeSource extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... args) {
			// If the row is already the zone's source, no REST call is made, but the return value
			// still follows args[1], so browsing can still start.
			if(ViewByRoom.zoneSource != mSourceIDs.get(args[0])){
				CTRESTService.getRESTData("zones/" + ViewByRoom.zoneID + "?SourceID=" + String.valueOf(mSourceIDs.get(args[0])));
			}
			if(args[1] != 1)
				return false;
			return true;
		}

		@Override
		protected void onPostExecute(Boolean startBrowse) {
			super.onPostExecute(startBrowse);
			// getActivity() is null if the fragment was detached while the request ran; in that
			// case nothing is started and the dialog is not closed.
			if(getActivity() != null){
				if(startBrowse){
					Intent intent = new Intent(getActivity(), SelectMusic.class);
					intent.putExtra("itemId", "");
					intent.putExtra("First Time", true);
					intent.putExtra("Service Type", "");
					// Started from the fragment so the result comes back to this fragment with
					// request code SELECTMUSIC_ACTIVITY.
					SourcesFragment.this.startActivityForResult(intent, ViewByRoom.SELECTMUSIC_ACTIVITY);
				}
				else{
					Intent intent = new Intent(getActivity(), WebService.class);
					getActivity().startService(intent);
				}
				((ViewByRoom)getActivity()).closeRoomsSourcesDialog();
			}
		}
	}

	private class updateSources extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... args) {
			CTRESTService.loadSourcesAndZones();
			return null;
		}

		@Override
		protected void onPostExecute(Void args)
		{
			super.onPostExecute(args);
			// each bit of enabledSources flags one source, lowest bit first
			int mEnabledSources = ViewByRoom.enabledSources;
			mSourceNames.clear();
			mSourceTypes.clear();
			mSourceIDs.clear();
			list1.clear();
			list2.clear();
			for(int i =0; i<ViewByRoom.sourceIDs.size(); i++)
			{
				// Example: enabledSources 5 (binary 101) keeps sources 0 and 2 and skips source 1;
				// the shift after each index moves the next source's bit into the lowest place.
				if((mEnabledSources & SOURCE_ENABLED) == SOURCE_ENABLED)
				{
					mSourceNames.add(ViewByRoom.sourceNames.get(i));
					mSourceTypes.add(ViewByRoom.sourceTypes.get(i));
					mSourceIDs.add(ViewByRoom.sourceIDs.get(i));
					// Only media players with display info get info lines; others get empty
					// strings so list1 and list2 stay aligned.
					if(ViewByRoom.sourceTypes.get(i) != null && ViewByRoom.sourceTypes.get(i) == ViewByRoom.MEDIA_PLAYER_TYPE
							&& ViewByRoom.displayInfos.get(i) != null){
						// The first two display-info entries become the row's two info lines.
						list1.add(ViewByRoom.displayInfos.get(i).optString(0));
						list2.add(ViewByRoom.displayInfos.get(i).optString(1));
					}else{
						list1.add("");
						list2.add("");
					}

				}
				mEnabledSources >>= 1;
			}
			// The adapter is created only after all five lists are complete, because it reads them
			// directly by position.
			setListAdapter(new SourcesFragment.ButtonAdapter());
			// The list is scrolled to four entries before the zone's source value, clamped at 0;
			// for example, zoneSource 6 selects position 2 and zoneSource 3 selects position 0.
			int position = ViewByRoom.zoneSource - 4;
			if(position < 0)
				position = 0;
			setSelection(position);
		}
	}
}
