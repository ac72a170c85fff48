/*
 * Shows a fragment for an external device without specific controls: on creation it marks the
 * current device as the external type, refreshing the options menu on change, and on start it
 * loads the shared power button and makes the volume button open VolHandler.
 */
package com.AlraRia.Tablet;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

public class UnknownFragment extends Fragment{

	View topView;
	Button softVolume;
	
	
	 @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
     topView = inflater.inflate(R.layout.unknowndevice,container,false);
     if (ViewByRoom.currentDevice!=ViewByRoom.EXTERNAL_DEVICE_TYPE){
 		ViewByRoom.currentDevice=ViewByRoom.EXTERNAL_DEVICE_TYPE;
 		getActivity().invalidateOptionsMenu();
     	}
    return topView;
    }
	 
    @Override
    public void onStart() {
    	// Setup runs before super.onStart(), and is skipped while the fragment has no activity.
    	setupUnknown();
    	super.onStart();
    }
    
    void setupUnknown(){
    	if (getActivity()!=null){
  
	 		
    		((ViewByRoom) getActivity()).loadPowerButton();
  		
    	
    		
    		
    	softVolume= (Button) topView.findViewById(R.id.softvol);
		 
		 softVolume.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                
            	Intent intent= new Intent(getActivity(), VolHandler.class);
		   		startActivity(intent);

            	}	  
            });  
    	}
  }

	    
}
