/*
 * Lets the user set the server address, either typed in or found on the local Wi-Fi network.
 * onCreate chooses Wi-Fi or Ethernet, may switch Wi-Fi on, and opens FirstTimeMessage;
 * onActivityResult then wires the controls and may start a search. A search runs startWiFi, which
 * works out the subnet prefix and tries to register a JmDNS listener; if that fails, five
 * StartSearching tasks probe the subnet over HTTP while FindRunningCT waits for them and checks
 * each hit with CTRESTService. A chosen address goes through StoreIPAddress, and restartApp
 * relaunches ViewByRoom in a fresh task.
 */
package com.AlraRia.Tablet;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class SystemSetup extends ListActivity {
 
    // Static Variables	
	private	static final String EVENT_TYPE  			= "_alraria_ws._tcp.local.";	
    /**
     * Static, so it outlives one activity instance; startWiFi creates it only when null, and
     * onDestroy closes and nulls it.
     */
    public  static JmDNS 		jmdns 					= null;
    public  static WifiManager	wifi					= null;
    public  static ServiceInfo 	info  					= null;
    public  static ServiceListener listener				= null;
    /**
     * Address of the Wi-Fi interface, built in startWiFi from the connection info and passed to
     * JmDNS.create.
     */
    public 	static InetAddress 	intf					= null;
    /**
     * True once the JmDNS listener is registered. It decides whether startWiFi falls back to the
     * HTTP scan and whether a list click asks JmDNS to resolve the name or stores the entry
     * directly.
     */
    private static boolean 		useZeroConfig 			= false;
    /**
     * Created on the UI thread in onCreate, only when Wi-Fi is used; the JmDNS listener posts
     * found service names to it.
     */
    private static Handler		mUpdateHandler;
    
    // Instance Variables
    AsyncTask<Integer, String, Void> searchTask;
    AsyncTask<Void, String, Void> findRunningTask;
    AsyncTask<Void, String, Boolean> startWifiTask;
	Button auto, doneButton;
	/**
	 * Backing list of the list adapter: service names in zeroconf mode, or addresses confirmed by
	 * FindRunningCT. Each startSearching call replaces it.
	 */
	ArrayList<String> activeIP;
    ProgressDialog findCTDialog;
    /**
     * Addresses that answered the HTTP probe; the five scan tasks add to it concurrently, so each
     * add is synchronized on the list.
     */
    ArrayList<String> possibleServerIP;           
    ArrayAdapter<String> listOfServers;
	WifiManager.MulticastLock lock;
	EditText IPInput;
	TextView IPLabel, instructions;
	/**
	 * Prefix is the first three octets with a trailing dot, e.g. "192.168.1."; it stays null until
	 * startWiFi runs.
	 */
	String prefix, warningDialog;			
	private boolean useWifi = true;
	/**
	 * Count of finished scan tasks; volatile because FindRunningCT spins on it from another thread
	 * until it reaches 5.
	 */
	private volatile int done = 0;
	/**
	 * Used for both connect and read on every probe, so a silent address costs about half a second
	 * per wait.
	 */
	private int timeout = 500; // 500 milliseconds
	
	final String GLOBAL_PREFS_NAME = "FindCT";
	/**
	 * Preferences file that keeps the chosen server address and the last zone.
	 */
	final String PREFS_NAME = "CTPrefsFile";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.setup);
	    findCTDialog = new ProgressDialog(this);
	    ConnectivityManager connManager = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A connected or connecting Ethernet link wins: Wi-Fi setup, discovery and the auto button
		// are skipped, and the user can only type an address. The null check covers devices
		// without that network type.
		if ((connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET)!=null) 
	    		&& (connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnectedOrConnecting())) useWifi = false;	
	    instructions = (TextView) findViewById(R.id.instructions);
	    if (useWifi) {
	    	wifi =  (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);	
	    
	    	// If we are allowed to, turn on our own Wifi if it's off
	    	if (!ViewByRoom.emulator && (ViewByRoom.wifiAutoOn) && (!wifi.isWifiEnabled())) wifi.setWifiEnabled(true);
	    	
	    	// Wait 10 seconds for Wifi to turn on before timing out and moving on
	    	long timeOut = SystemClock.elapsedRealtime()+10000;
	    	while ((!ViewByRoom.emulator) && (ViewByRoom.wifiAutoOn) && (!wifi.isWifiEnabled()) && (SystemClock.elapsedRealtime()<timeOut));
	    	// Sleep 0.1 sec to let the system get all settled
        	try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}; 
        	
	    	// Runs on the UI thread for each zeroconf find: dismisses the progress dialog, appends
	    	// the name and swaps the manual-entry controls for the list.
	    	mUpdateHandler = new Handler() {
	    	    public void handleMessage(Message msg) {
	    	    	try {findCTDialog.dismiss();} catch (Exception e) {} 
		    		instructions.setText(Html.fromHtml(getString(R.string.find_address)));
	   	    		activeIP.add(msg.getData().getString("serverName"));
	   	    		if (listOfServers != null) listOfServers.notifyDataSetChanged();
	   	    		getListView().setVisibility(View.VISIBLE);
	    	    	auto.setVisibility(View.GONE); 
	    	    	doneButton.setVisibility(View.GONE); 
	    	        IPInput.setVisibility(View.GONE);
	    	        IPLabel.setVisibility(View.GONE);
	    	    }
	    	};
	    	warningDialog = getString(R.string.Setup); 
	    } else {
	    	instructions.setText(getString(R.string.EnterAddress));
	    }
	    ViewByRoom.freshStart = false;
		// Request code 5; onActivityResult ignores the code and only checks the result value.
		startActivityForResult(new Intent(this, FirstTimeMessage.class), 5); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of 1 restarts straight away; any other result builds the setup screen, so the
		// views below are looked up only after the first-time message returns.
		if (resultCode == 1) restartApp();
		else {
			auto = (Button) findViewById(R.id.auto);
			if (useWifi) {
				auto.setOnClickListener(new View.OnClickListener() {
					// Prefix is null until startWiFi has run, so the first tap runs the whole
					// startup and later taps rescan the subnet without clearing the earlier lists.
					public void onClick(View v) {if (prefix == null) startSearching(); else findUsingScan();}
				});
			} else auto.setVisibility(View.GONE);
			
	    	IPLabel = (TextView) findViewById(R.id.label);
	        IPInput = (EditText) findViewById(R.id.enterIP);
	        IPInput.setText(ViewByRoom.serverIP);
	        IPInput.setOnKeyListener(new View.OnKeyListener() {
		        public boolean onKey(View V, int keyCode, KeyEvent event) {
		            // Only a key-down Enter saves and restarts; returning false for other keys
		            // lets the EditText handle typing.
		            if (event.getAction() == KeyEvent.ACTION_DOWN) {
		                switch (keyCode) {
		                case KeyEvent.KEYCODE_ENTER:
		                	StoreIPAddress(IPInput.getText().toString());
		                	ViewByRoom.firstStartup = false;
		                	restartApp();
		                	return true;
		                default:
		                    break;
		                }
		            }
		            return false;
		        }
	        });
		    	
	        doneButton = (Button) findViewById(R.id.done);
		    doneButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {
		    		StoreIPAddress(IPInput.getText().toString());
		            ViewByRoom.firstStartup = false;
		    		restartApp();
		    	}
		    });
		        
		    getWindow().setSoftInputMode (android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		    TextView header = (TextView) findViewById(R.id.room); 
		    header.setText(getString(R.string.SysSetup));
		    // Searching starts on its own only with wifiAutoOn and Wi-Fi in use. Otherwise the
		    // auto button starts it, and scans on later taps.
		    if ((ViewByRoom.wifiAutoOn) && (useWifi)) startSearching();
		}
	}
	
	private void startSearching() {
	    // Cancels a dialog still on screen before the field is replaced by a new one.
	    if (findCTDialog.isShowing()) findCTDialog.cancel();
        findCTDialog = ProgressDialog.show(this, getString(R.string.WaitConnect), warningDialog , true);
	    findCTDialog.setCancelable(true);	
	    // Fresh lists for each search; startWiFi binds the adapter to activeIP, so the list must
	    // exist first.
	    possibleServerIP = new ArrayList<String>();    
	    activeIP = new ArrayList<String>();    
	    // if we are able to use an underlying Zero Config daemon, use that first
    	startWifiTask = new startWiFi();
        startWifiTask.execute();			
	}
	
	private void findUsingZeroConfig () {
    	// This uses an underlying Zero Configuration daemon to help find servers
    	try {
	        // The listener is also kept in the static field so onDestroy knows to close JmDNS.
	        jmdns.addServiceListener(EVENT_TYPE, listener = new ServiceListener() {
	        	@Override
				public void serviceAdded(ServiceEvent event) {
	        		Bundle messageBundle = new Bundle();
	        		// Only the service name is sent; the address comes later, when a click calls
	        		// requestServiceInfo and serviceResolved fires.
	        		messageBundle.putString("serverName", event.getName());
	        		Message message = new Message();
            		message.setData(messageBundle);
            		// The name goes through the handler because JmDNS calls the listener on its
            		// own threads, not the UI thread.
            		mUpdateHandler.sendMessage(message);  
		    	}
		        	
		        @Override
				public void serviceRemoved(ServiceEvent event) {
		        	System.out.println("REMOVE: "+event.getName());
		        }
		        
		        @Override
				public void serviceResolved(ServiceEvent event) {
		       		// Once the user picks the server, we'll store it for next time
		        	StoreIPAddress(event.getInfo().getHostAddress());
		        	ViewByRoom.firstStartup = false;
		        	restartApp();
		       	}
		    });
	        // Reached only if addServiceListener did not throw.
	        useZeroConfig = true;
    	} catch (Exception e) {useZeroConfig = false;}
	}
	
	private void findUsingScan() {
    	// Reset before the five tasks start; FindRunningCT waits until each one has counted itself
    	// in.
    	done = 0;
    	searchTask = new StartSearching();
        // Ranges are half-open: 0–50, 51–101, 102–152, 153–203 and 204–254, so the last octet 255
        // is not probed.
        searchTask.execute(0, 51);
    	searchTask = new StartSearching();
        searchTask.execute(51, 102);
    	searchTask = new StartSearching();
        searchTask.execute(102, 153);
    	searchTask = new StartSearching();
        searchTask.execute(153, 204);
    	searchTask = new StartSearching();
        searchTask.execute(204, 255);
    	findRunningTask = new FindRunningCT();
        findRunningTask.execute();
	}

	 // This task finds the possible ServerIP addresses within this Wifi network
    private class StartSearching extends AsyncTask<Integer, String, Void> {
        @Override
		protected Void doInBackground (Integer...rangeStart) {
    		for (int i = rangeStart[0]; i < rangeStart[1]; i++) {
    			String testAdr = "http://"+prefix+String.valueOf(i)+"/AlraRia/Images/clear.gif";
    			HttpURLConnection urlConn = null;
    			try {
	            	URL url = new URL(testAdr);
	            	urlConn = (HttpURLConnection)url.openConnection();
	            	urlConn.setConnectTimeout(timeout);
	            	urlConn.setReadTimeout(timeout);
	            	InputStream is = new BufferedInputStream(urlConn.getInputStream());
	            	// getInputStream throws on connection failure or an HTTP error status, so
	            	// getting here means the image was served.
	            	if (is != null) { // found a web page
	            		synchronized (possibleServerIP) {possibleServerIP.add(prefix+String.valueOf(i));}
	            		publishProgress(prefix+String.valueOf(i));
	            	}
	            } catch (MalformedURLException e) {}
                  catch (Exception e) {} 
                  finally {urlConn.disconnect();}
	        }
    		// Locks the activity so increments from the five tasks cannot overwrite each other.
    		synchronized (SystemSetup.this) {done++;}
	        return null;
	    }
	    
        @Override
		protected void onProgressUpdate(String...found) {
			findCTDialog.setMessage(warningDialog+"\n"+getString(R.string.PossibleAddr)+found[0]);
	    }
    }
    
	// This task works out the Wifi subnet and starts Zero Configuration discovery
    private class startWiFi extends AsyncTask<Void, String, Boolean> {
    	@Override
		protected Boolean doInBackground (Void...params) {
			int ip = 0;
		   	if (useWifi) {
		    	try {
			    	WifiInfo wifiInfo = wifi.getConnectionInfo();	
			    	ip = wifiInfo.getIpAddress();
			    	byte[] byteaddr = new byte[] { 	(byte) (ip & 0xff),  (byte) (ip >> 8 & 0xff),
	                							(byte) (ip >> 16 & 0xff), (byte) (ip >> 24 & 0xff)};
			    	intf = InetAddress.getByAddress(byteaddr);
    			} catch (Exception e) {return false;}
	    	}
	    	String adr = Formatter.formatIpAddress (ip);
    		int indexOfLastByte = adr.lastIndexOf(".");  
    		prefix = adr.substring(0, indexOfLastByte+1);
    		
    	    // Now we try to start a ZeroConfig server that isn't going to hold us up if we can't find it on someone's box
		   	if (useWifi) {
		       	try {
		    		// Reuses a JmDNS left by an earlier instance. A failure here is swallowed and
		    		// leaves useZeroConfig as it was.
		    		if (jmdns == null) jmdns = JmDNS.create(intf);  // Create Zero Configuration daemon for searching the network
		        	findUsingZeroConfig();
		       	} catch (Exception e) {}
		   	}
			return true;
	    }
    	@Override
    	protected void onPostExecute(Boolean startedNetwork) {
    		// False only when reading the Wi-Fi address failed; the dialog then shows a connection
    		// problem and no scan starts.
    		if ((!startedNetwork) && (findCTDialog!=null)) findCTDialog.setMessage(getString(R.string.ConnectionProb));
        	else {
        		// The adapter is bound on the UI thread; the handler and FindRunningCT notify it
        		// after they append.
        		setListAdapter(listOfServers = new ArrayAdapter<String>(SystemSetup.this,R.layout.one,activeIP));
        		// The HTTP scan is the fallback used only when the JmDNS listener was not
        		// registered.
        		if (!useZeroConfig) findUsingScan();  // Otherwise, we scan the subnet over HTTP
        	}
    	}
    }
	 // This task checks if the servers are running and updates the dialog box 
    private class FindRunningCT extends AsyncTask<Void, String, Void> {
        @Override
		protected Void doInBackground (Void...voids) {
	        // Busy-waits until all five scan tasks have incremented done, relying on the volatile
	        // read.
	        while (done < 5) {}  // wait until all the IP checks are over
	        // Now we actually look for a running AlraRia system
	        for (int i=0; i<possibleServerIP.size();i++) {
	        	// loadSysInfo takes no arguments, so each candidate is set into ViewByRoom's
	        	// address and port before the call; after the loop they hold the last candidate
	        	// tried.
	        	ViewByRoom.serverIP=possibleServerIP.get(i);
	        	ViewByRoom.serverPort=ViewByRoom.standardRESTPort;
	        	if (CTRESTService.loadSysInfo()) { 
		        	publishProgress(possibleServerIP.get(i));
	        	} 
	        } 
	        return null;
	    }
	    
        @Override
		protected void onProgressUpdate(String...found) {
			instructions.setText("Should be showing progress");
			findCTDialog.setMessage(warningDialog+"\n"+getString(R.string.FoundCT1)+" "+found[0]);
			// Confirmed addresses are appended to the list shown to the user.
			activeIP.add(found[0]);
			if (listOfServers != null) listOfServers.notifyDataSetChanged();
			// Since progress only gets shown when we find an IP, we'll go ahead and use it for now
			StoreIPAddress(found[0]);
	    }
        
        @Override
        protected void onPostExecute(Void result) {			
        	super.onPostExecute(result);
        	// If dismissing fails, the activity is finished.
        	try {findCTDialog.dismiss();} catch (Exception e) {SystemSetup.this.finish();}
	    	
	        // With exactly one confirmed server, it was already stored in onProgressUpdate, so the
	        // app just restarts.
	        if (activeIP.size() == 1) { ViewByRoom.firstStartup = false; restartApp();	} // Only found one, so we're done
	        else if (activeIP.size() > 1) {  // found multiple, so let's allow the user to choose
	        	// With several, the list is shown and onListItemClick handles the pick.
	        	instructions.setText(getString(R.string.FoundCT));
	        	getListView().setVisibility(View.VISIBLE);
	        	auto.setVisibility(View.GONE); 
	        	IPInput.clearFocus();
	        } 
	        else {
	            // With none, the not-found text is put in front of the current instructions.
	            try {instructions.setText((getString(R.string.FoundCTNot)+"\n\n"+instructions.getText()));} 
	            catch (Exception e) {SystemSetup.this.finish();}
	        }
        }
    }
    
    @Override
	public void onListItemClick (ListView parent, View v, int position, long id) {
    	// Position indexes activeIP, the list behind the adapter.
    	String result = activeIP.get(position);
        // In zeroconf mode entries are service names, so resolution is requested and
        // serviceResolved stores the address and restarts.
        if (useZeroConfig) jmdns.requestServiceInfo(EVENT_TYPE, result); // We'll let zeroconf tell us the result
    	else {
    		StoreIPAddress(result);
        	ViewByRoom.firstStartup = false;
    		restartApp();
    	}		
    }
    
   
    void StoreIPAddress(String serverIP) {
		// Only a different address updates ViewByRoom and sets result 2; the preferences are
		// written either way, with Last Zone reset to 0.
		if (!serverIP.equals(ViewByRoom.serverIP)) { // not equal
			ViewByRoom.serverIP=serverIP;
			ViewByRoom.serverPort=ViewByRoom.standardRESTPort;
			setResult(2); // Tells [ViewByRoom] that we've changed to a new system
		}
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);	
		SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Last Zone", 0);
        editor.putString("CT Server IP", serverIP);
        editor.commit();
    }
    
	public void restartApp () {
		// WebService is stopped before ViewByRoom is started again.
		Intent intent = new Intent(getApplicationContext(), WebService.class);    
		stopService(intent);
		Intent i = new Intent (this, ViewByRoom.class); 
	    // CLEAR_TASK with NEW_TASK clears the current task, so ViewByRoom starts as its new root
	    // and this activity goes with it.
	    i.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(i); 
	}
	
	/**
	 * Back restarts the app, the same as the home button and every completed pick.
	 */
	public void onBackPressed() {restartApp();}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
	    switch (item.getItemId()) {
		    case android.R.id.home: restartApp(); break;
		    default: result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	@Override
	public boolean onSearchRequested() { return true;	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {super.onConfigurationChanged(newConfig);}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (findCTDialog != null) findCTDialog.dismiss();
	    if (searchTask != null) searchTask.cancel(true);
	    if (findRunningTask != null) findRunningTask.cancel(true);
	    if (startWifiTask != null) startWifiTask.cancel(true);
 	    // Closed and nulled so the next instance creates a new JmDNS.
 	    if ((jmdns != null) && (listener != null)) {
		    try {jmdns.close();} catch (Exception e) {}
		    jmdns=null;
	    }
	    try {lock.release();} catch (Exception e) {}
	}	
}
