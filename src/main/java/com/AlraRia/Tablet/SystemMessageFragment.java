/*
 * Shows a system message with up to two answer buttons and reports the chosen answer to the
 * server. newInstance turns a bitmask of OK, CANCEL, YES and NO into the label, visibility and
 * value of each button. It stores these in the arguments along with the title, body, duration and
 * message ID, and onCreateView binds them to the views. A click runs messageResult, which sends
 * the button value for the message ID over REST in the background and then dismisses the dialog.
 * The dialog is also dismissed whenever the fragment pauses.
 */
package com.AlraRia.Tablet;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;

public class SystemMessageFragment extends DialogFragment {

	View topView;
	/**
	 * Each dialog keeps its own views, button values and message ID.
	 */
	TextView title;
	TextView body;
	Button button1;
	Button button2;
	/**
	 * Each value is one of the flag constants below, or 0 for a button that stays hidden.
	 */
	int button1Value;
	int button2Value;
	String messID;
	static int duration;
	Timer timer;
	/**
	 * The flags are distinct powers of two, so several can be combined in one buttonText mask.
	 */
	private static final int OK = 1;
	private static final int CANCEL = 2;
	private static final int YES = 4;
	private static final int NO = 8;

	static SystemMessageFragment newInstance(String invitation, String body, int buttonText, String messID, int duration) {
		SystemMessageFragment sDFrag = new SystemMessageFragment();

		Bundle args = new Bundle();
		args.putString("Title", invitation);
		args.putString("Body", body);
		args.putInt("Duration", duration);
		String butt1Text = "";
		int butt1Visi = View.GONE;
		int butt1Value = 0;
		String butt2Text = "";
		int butt2Visi = View.GONE;
		int butt2Value = 0;

		// Button2 is the negative answer, and CANCEL wins over NO when both bits are set; for
		// example, mask 6 (CANCEL and YES) gives button1 YES and button2 CANCEL, while mask 0
		// hides both buttons.
		if((buttonText & CANCEL) == CANCEL){
			butt2Visi = View.VISIBLE;
			butt2Text = ViewByRoom.cancel;
			butt2Value = CANCEL;
		}else if((buttonText & NO) == NO){
			butt2Visi = View.VISIBLE;
			butt2Text = ViewByRoom.no;
			butt2Value = NO;
		}
		// Button1 is the positive answer, and OK wins over YES when both bits are set.
		if((buttonText & OK) == OK){
			butt1Visi = View.VISIBLE;
			butt1Text = ViewByRoom.ok;
			butt1Value = OK;
		}else if((buttonText & YES) == YES){
			butt1Visi = View.VISIBLE;
			butt1Text = ViewByRoom.yes;
			butt1Value = YES;
		}

		args.putString("Button1 Text", butt1Text);
		args.putInt("Button1 Visibility", butt1Visi);
		args.putInt("Button1 Value", butt1Value);
		args.putString("Button2 Text", butt2Text);
		args.putInt("Button2 Visibility", butt2Visi);
		args.putInt("Button2 Value", butt2Value);
		args.putString("ID", messID);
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

		topView = inflater.inflate(R.layout.sys_message_dialog, container, false);
		title = (TextView) topView.findViewById(R.id.sysmessagetitle);
		title.setText(getArguments().getString("Title"));
		body = (TextView) topView.findViewById(R.id.sysmessagebody);
		body.setText(getArguments().getString("Body"));
		button1 = (Button) topView.findViewById(R.id.sysmessagebutton1);
		button1.setVisibility(getArguments().getInt("Button1 Visibility"));
		button1.setText(getArguments().getString("Button1 Text"));
		button1Value = getArguments().getInt("Button1 Value");
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The value sent is the flag stored from the arguments, for example 1 for OK.
				sendResult(button1Value);
			}
		});
		button2 = (Button) topView.findViewById(R.id.sysmessagebutton2);
		button2.setVisibility(getArguments().getInt("Button2 Visibility"));
		button2.setText(getArguments().getString("Button2 Text"));
		button2Value = getArguments().getInt("Button2 Value");
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendResult(button2Value);
			}
		});
		// The result task reads this at send time, so it carries this dialog's message ID.
		messID = getArguments().getString("ID");
		return topView;
	}

	private void sendResult(int buttValue)
	{
		new messageResult().execute(buttValue);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onPause(){
		super.onPause();
		// Dismissing on every pause means a message still on screen when the activity pauses is
		// closed without any answer being sent.
		dismissDialog();
	}



	void dismissDialog(){
		dismiss();
	}

    private class messageResult extends AsyncTask<Integer,Void, Void>
    {
    	protected Void doInBackground(Integer... args)
    	{
    		// A YES click on a message with ID m requests "system/message/m/4".
    		CTRESTService.getRESTData("system/message/" + messID + "/" + args[0]);
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);
    		// Dismissing only after the request returns keeps the dialog on screen while the
    		// answer is being sent.
    		dismiss();
    	}
    }
}
