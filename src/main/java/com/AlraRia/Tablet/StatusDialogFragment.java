/*
 * Shows a status message dialog with one optional action button, whose behaviour depends on the
 * button's label. newInstance packs the message, button visibility and label into the arguments,
 * and onCreateView reads them back. The button either reopens system setup or starts a
 * wake-and-reconnect attempt, and cancelling the dialog notifies the host activity.
 */
package com.AlraRia.Tablet;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class StatusDialogFragment extends DialogFragment {

	View topView;
	/**
	 * This field is static, so it holds the text view of the most recently created dialog, and any
	 * later setText reaches that one.
	 */
	static TextView message;

	static StatusDialogFragment newInstance(String invitation, int visibility, String type) {
		StatusDialogFragment sDFrag = new StatusDialogFragment();

		Bundle args = new Bundle();
		args.putString("Dialog", invitation);
		args.putInt("Button Visibility", visibility);
		args.putString("Button Text", type);
		sDFrag.setArguments(args);

		return sDFrag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		topView = inflater.inflate(R.layout.fragment_dialog, container, false);
		message = (TextView) topView.findViewById(R.id.text);
		message.setText(getArguments().getString("Dialog"));
		// The visibility value is one of View's VISIBLE, INVISIBLE or GONE constants, as given to
		// newInstance.
		topView.findViewById(R.id.dialogbutton).setVisibility(getArguments().getInt("Button Visibility"));
		Button startSetup = (Button) topView.findViewById(R.id.dialogbutton);
		startSetup.setText(getArguments().getString("Button Text"));
		startSetup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button butt = (Button) topView.findViewById(R.id.dialogbutton);
				String typeOfButton = (String) butt.getText();
				// The action is chosen by comparing the label with string resources; a label that
				// matches neither does nothing on click.
				if(typeOfButton.equals(getString(R.string.ChangeAddr))){
					((ViewByRoom)getActivity()).startSystemSetup(true);
					dismiss();
				}
				else if(typeOfButton.equals(getString(R.string.WakeCT)))
				{
					// Hiding the button leaves only the waiting message, and the dialog stays open
					// until dismissDialog or a cancel closes it.
					message.setText(getString(R.string.WaitReconnect));
					butt.setVisibility(View.GONE);
					CTInit.connectionInit(getActivity(), ViewByRoom.START_WOL);
				}
			}
		});
		return topView;
	}

	void dismissDialog()
	{
		dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The cast requires the host activity to be a ViewByRoom; back press or an outside touch
		// is reported to it through dialogCancelled.
		super.onCancel(dialog);
		((ViewByRoom)getActivity()).dialogCancelled();
	}
}
