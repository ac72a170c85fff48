/*
 * Dialog fragment for a help or update message with up to two buttons. newInstance maps a bitmask
 * of button types to the text, visibility and value of each button and packs them, with the title,
 * body and id, into the arguments. onCreateView reads those arguments into static fields, and
 * either button calls sendResult, which stores the current app major version and closes the
 * dialog. The dialog also closes whenever the fragment pauses.
 */
package com.AlraRia.Tablet;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;

public class HelpMessageFragment extends DialogFragment {

    static final int OK = 1;
    static final int CANCEL = 2;
    static final int YES = 4;
    static final int NO = 8;

    /**
     * Static, so every instance shares these views and values; the most recently created view
     * overwrites them.
     */
    static TextView body;
    static TextView title;
    static Button button1;
    static int button1Value;
    static Button button2;
    static int button2Value;
    static String messID;
    static int duration;
    View topView;

    Timer timer;

    // Create a new instance of HelpMessageFragment, providing "messID"
    // as an argument.
    static HelpMessageFragment newInstance(String title, String body, int buttonType, String messID) {
        HelpMessageFragment sDFrag = new HelpMessageFragment();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Body", body);
        // Stores whatever the static duration holds when called, not a value passed in.
        args.putInt("Duration", duration);

        String butt1Text = "";
        int butt1Visi = View.GONE;
        int butt1Value = 0;
        String butt2Text = "";
        int butt2Visi = View.GONE;
        int butt2Value = 0;
        // Bit 2 fills the second button; CANCEL takes priority over NO, so a mask with both shows
        // only Cancel.
        if ((buttonType & CANCEL) == CANCEL) {
            butt2Visi = View.VISIBLE;
            butt2Text = ViewByRoom.cancel;
            butt2Value = CANCEL;
        }
        else if ((buttonType & NO) == NO) {
            butt2Visi = View.VISIBLE;
            butt2Text = ViewByRoom.no;
            butt2Value = NO;
        }

        // Bit 1 fills the first button with OK, taking priority over YES. For example OK | CANCEL
        // = 3 gives OK and Cancel, YES | NO = 12 gives Yes and No, and 0 leaves both buttons
        // hidden.
        if ((buttonType & OK) == OK) {
        	butt1Visi = View.VISIBLE;
        	butt1Text = ViewByRoom.ok;
            butt1Value = OK;
        }
        else if ((buttonType & YES) == YES) {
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
        // Removes the frame and draws the content in the Holo dialog theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Get the message from the arguments set in newInstance
        super.onCreateView(inflater, container, savedInstanceState);
        topView = inflater.inflate(R.layout.help_message_dialog, container, false);
        title = (TextView)topView.findViewById(R.id.helpmessagetitle);
        title.setText(getArguments().getString("Title"));
        body = (TextView)topView.findViewById(R.id.helpmessagebody);
        body.setText(getArguments().getString("Body"));
        button1 = (Button)topView.findViewById(R.id.helpmessagebutton1);
        button1.setVisibility(getArguments().getInt("Button1 Visibility"));
        button1.setText(getArguments().getString("Button1 Text"));
        button1Value = getArguments().getInt("Button1 Value");
        button1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                sendResult(button1Value);
            }
        });
        button2 = (Button)topView.findViewById(R.id.helpmessagebutton2);
        button2.setVisibility(getArguments().getInt("Button2 Visibility"));
        button2.setText(getArguments().getString("Button2 Text"));
        button2Value = getArguments().getInt("Button2 Value");
        button2.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                sendResult(button2Value);
            }
        });
        messID = getArguments().getString("ID");
        return topView;
    }

    /**
     * Every button has the same effect. It records this app's major version both in the prefs
     * file and in memory, then closes the dialog.
     */
    private void sendResult (int buttValue) {
        // Clearing this flag lets the caller show the message again later if needed.
        ViewByRoom.showingUpdateMessage = false;
        SharedPreferences settings = getActivity().getSharedPreferences("CTPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Stored in the prefs file and copied to ViewByRoom.previousAppMajorVersion so that later
        // checks in this run see the same version as a later launch would.
        editor.putInt("Previous App Major Version", ViewByRoom.APP_MAJOR_VERSION);
        editor.commit();
        ViewByRoom.previousAppMajorVersion = ViewByRoom.APP_MAJOR_VERSION;
        dismiss();
    }

    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        // Pausing closes the dialog without calling sendResult, so the version is not recorded and
        // the message is not marked as seen.
        dismissDialog();
    }

    void dismissDialog() {
        dismiss();
     }

}
