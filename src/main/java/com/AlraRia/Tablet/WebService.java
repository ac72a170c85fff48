/*
 * Background Android service that polls the music server through CTRESTService about once a second
 * and passes the results to the app's screens and home-screen widget. onCreate starts the endless
 * AlraRiaInfo loop and onDestroy cancels it. onStartCommand handles extras from each start
 * request, queues cover-art downloads and runs a one-shot QuickAlraRiaInfo refresh. Both tasks
 * write the shared *Good flags and the ViewByRoom statics, then call sendCurrentInfo, which
 * broadcasts NEW_INFO_FOUND and may rebuild the widget. Failures go out as MESSAGE broadcasts
 * whose "Type" extra holds a ViewByRoom message code.
 */
package com.AlraRia.Tablet;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/*
 * Service that runs in the background and detects any song change 
 * (caused by any means)
 */
public class WebService extends Service {
	
	private boolean failedInLoop = false;
	private Exception testException;
	
	/**
	 * Milliseconds the loop sleeps between passes, so one pass takes this long plus however long
	 * its network calls take.
	 */
	private final long REFRESH_PERIOD = 1000;
	private static final String NEW_INFO_FOUND = "com.AlraRia.action.INFO_FOUND";
	private static final String MESSAGE = "com.AlraRia.action.CT_INFO_MESSAGE";
	static final int TURN_POWER_ON = 1;
	static final int TURN_POWER_OFF = 2;
	/**
	 * Countdown for demo pings. Starting at 0, the first ping fires on the second pass; after the
	 * reset to 30 it fires again on every 32nd pass, about every 32 seconds.
	 */
	private int pingCount = 0;
    private static boolean updateUI;
    AsyncTask<Void, Void, Void> infoTask;
    /**
     * Written by both the loop and the quick refresh on background threads. updateWidget reads
     * zoneGood and currentSongGood to decide whether the widget can be refreshed.
     */
    private boolean systemInfoGood, zoneGood, sourceGood, currentSongGood;  // all must be true to send the current info from the loop
    /**
     * Appended to the GetImage query that getBitmap builds for server-relative art IDs.
     */
    private final String imageTransform = "&Type=jpg&Transform=1&Width=130&Height=130";  
	/**
	 * Used as both the connect and the read timeout in BitmapImageOperations.
	 */
	private final int URL_TIMEOUT=5000;  // milliseconds
	/**
	 * Gates widget refreshes. It is loaded from the "Widget Running" preference in onCreate and
	 * set to true by an "App Widget" start extra.
	 */
	boolean updateWidget = false;
	long imageStorageTimer;
	Serializable sAppInfo;
	byte[] sImageIDs;
	long sImageIDsCkSum;
	String[] IDs;
	/**
	 * Filled by loadInfo.doInBackground and read in its onPostExecute; null selects the fallback
	 * icon.
	 */
	Bitmap bmp;
	/**
	 * Rebuilt on every widget refresh or widget message; never reused across calls.
	 */
	RemoteViews remoteViews;
	int appWidgetIds[];
	AppWidgetManager appWidgetManager;
	int appWidgetZone =0;
	boolean autoUpdate = true;
	boolean sendingDialog = false;

	/**
	 * Downloads each art ID in the list into the app's private files directory, under a file named
	 * from the ID's hash. IDs whose file already exists are skipped, so cached art is never
	 * refetched by this task.
	 */
	private class loadBitmapsToStorage  extends AsyncTask<ArrayList<String>, Void, Void> {

		@Override
		protected Void doInBackground(ArrayList<String>... artIDs) {    		 
			 if (artIDs[0] != null) {
				 for (String artID : artIDs[0]) {			 
					 // Cancellation is checked only between IDs, so a download already in progress
					 // always finishes.
					 if (isCancelled()) return null;
					 if (artID != null) {
						 try {
							 	String fileNameHashCode;

							 	// For example, ID "abc" has hashCode 96354 and is stored as file
							 	// "96354". Different IDs with equal hash codes share one file.
							 	fileNameHashCode = String.valueOf(Math.abs(artID.hashCode()));

							 	File file = new File (getFilesDir(),fileNameHashCode);
								if (!file.exists()) {
							 		Bitmap image = getBitmap(artID);
									// A failed download or decode writes no file, so a later
									// request tries that ID again.
									if (image == null) continue;
									try{
										FileOutputStream fos =
											openFileOutput(fileNameHashCode,
												WebService.MODE_WORLD_READABLE);
										// Stored as JPEG at quality 70 whatever format the server
										// sent.
										image.compress(Bitmap.CompressFormat.JPEG, 70, fos);
										fos.flush();
										fos.close();
									}
									catch(FileNotFoundException e) {
								        // File errors skip only this ID; the loop goes on with the
								        // rest.
								        continue;
									}
								    catch (IOException e) {
								        continue;} 
			            		    catch (Exception e) {
			                		  Log.e("AlraRia","Exception processing album AW: " + e.toString()); 
			                	    }
								}

							} catch (NullPointerException e) {
								 // A NullPointerException ends the whole batch, not just this ID.
								 Log.e("AlraRia","SelectMusic - Null in LoadBitmapsToStorage:" + e.toString());
								 return null;
							}

        				}
        			}
        		}
        	return null;         
  		}
      }
	
	/**
	 * Asks the UI to start wake-on-LAN only when a MAC address is stored and system sleep is
	 * enabled. It then starts the polling loop and keeps its handle so onDestroy can cancel it.
	 */
	public void onCreate() {
		SharedPreferences settings = getSharedPreferences("CTPrefsFile", MODE_PRIVATE);
		updateWidget = settings.getBoolean("Widget Running", false);
		if (!ViewByRoom.wolMacAddr.equals(""))  {
			if (ViewByRoom.isSystemSleepEnabled) {
				sendMessage(ViewByRoom.START_WOL);
			}
		}
		
		Log.d("AlraRia", "Starting AlraRiaInfo loop in WebServices" );
		infoTask = new AlraRiaInfo().execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			// cancel(true) interrupts the thread. The sleep's InterruptedException is caught, and
			// the loop ends at its next isCancelled check.
			infoTask.cancel(true);
		}
	}
	
	/**
	 * Polling loop that runs until cancelled. Each pass checks the network and, when connected and
	 * initialized, reloads all server state. It then broadcasts that state or a message describing
	 * why it could not.
	 */
	private class AlraRiaInfo extends AsyncTask<Void, Void, Void> { 
		
		@Override
		protected Void doInBackground(Void... params) {
			// Countdown for server message checks. The first check happens on pass 12, about 12
			// seconds in; after the reset to 1 it runs on every third pass.
			int getMessageDelay = 10;
	    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	    	// Loop until AsyncTask is cancelled
	    	while(!isCancelled()) {
	    		try
				{
	            	// Check if wifi is on (if not emulator)
	            	if (!(ViewByRoom.serverIP.equals("255.255.255.255")) &&
	            			(ViewByRoom.emulator || ViewByRoom.demo || (connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnected()) || 
	            				(ViewByRoom.wifiAutoOn && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) )) {       		
	            		// Its result decides whether this pass does the full reload below.
	            		boolean updateInfo = CTRESTService.loadZonesStatusInfo(ViewByRoom.zoneID);
	
		            	//check for a message after about 10 seconds
		            	if (getMessageDelay-- < 0) {
		            		getMessageDelay=1;
		            		if(CTRESTService.getMessage()) {
		            			Log.d("AlraRia", "Got message from AlraRia");
		            			sendMessage(ViewByRoom.SYSTEM_MESSAGE);
		            		}
		            	}
	            	
		            	if (ViewByRoom.connected) {
		            		if (ViewByRoom.initialized && updateInfo) {
		            			// Saves the MAC address reported by the server as the wake-on-LAN
		            			// address, so onCreate can wake that system on a later start.
		            			if (!ViewByRoom.wolMacAddr.equals(ViewByRoom.macAddress)) {    // change the wola address
		            				ViewByRoom.wolMacAddr = ViewByRoom.macAddress;
		            				SharedPreferences settings = getSharedPreferences("CTPrefsFile", MODE_PRIVATE);
		       	     				SharedPreferences.Editor editor = settings.edit();
		       	     				editor.putString("Wake On Lan Address", ViewByRoom.wolMacAddr);
		       	     				editor.commit();
		            			}
		            			// All four loads run on every pass. A single failure clears
		            			// ViewByRoom.sessionID instead of broadcasting partial info.
		            			systemInfoGood = CTRESTService.loadSysInfo();
		            			zoneGood = CTRESTService.loadZoneInfo(ViewByRoom.zoneID);
		            			sourceGood = CTRESTService.loadSourceInfo(ViewByRoom.zoneSource);
		            			currentSongGood = CTRESTService.loadNowPlaying(ViewByRoom.zoneID);
		            			//now load the general Sources and Zones info
								CTRESTService.loadSourcesAndZones(); 		
		            			if (!currentSongGood || !sourceGood || !zoneGood || !systemInfoGood) {
		            				Log.d("AlraRia", "WebService Failed Good, Line 162");
		            				ViewByRoom.sessionID = "";
		            			} else {
			        				Log.d("AlraRia", "WebService sendCurrentInfo");
			        				sendCurrentInfo();
		            			}
		            		} else if (!ViewByRoom.initialized) {
								// While the server is still initializing, the dialog shows task
								// and percent, e.g. "Scan:\n40%".
								sendMessage(ViewByRoom.SHOW_DIALOG, getString(R.string.StartCT), ViewByRoom.taskName + ":\n" + ViewByRoom.taskProgress + "%", false);
		            		}
		            	} else {
	            			// An earlier major version than this app's takes precedence over the sleep
	            			// and not-connected messages.
	            			if (ViewByRoom.previousAppMajorVersion < ViewByRoom.APP_MAJOR_VERSION) sendMessage(ViewByRoom.UPDATE_ALRARIA);
	            			else if (ViewByRoom.isSystemSleepEnabled) {
            					if (ViewByRoom.isSystemSleepEnabled) sendMessage(ViewByRoom.START_WOL_DIALOG);
	            			} else {		            			
            					Log.d("AlraRia", "WebService Failed Connected, Line 177");
    	        				sendMessage(ViewByRoom.CT_NOT_FOUND);
	        					ViewByRoom.sessionID = "";
	            			}
		            	}
		            } else {
		            	// With the network unusable, a WIFI_OFF message is sent only when
		            	// wifiAutoOn is set, but the session ID is cleared either way.
		            	if (ViewByRoom.wifiAutoOn) sendMessage(ViewByRoom.WIFI_OFF);
	            		Log.d("AlraRia", "WebService Failed Connected, Line 186, Demo=" + ViewByRoom.demo + ", ServerIP:" + ViewByRoom.serverIP);

		            	ViewByRoom.sessionID = "";
	            	}
					if (ViewByRoom.demo) {
						if (pingCount-- < 0) {
							pingCount = 30;
							CTRESTService.getRemoteData("ping/" + ViewByRoom.demoId + "/" + ViewByRoom.clientID);
						}
					}
		            
	    		} catch(Exception e) {
					Log.e("AlraRia", "End of WebService loop:" + e.toString());
	            }
	    		try {
					Thread.sleep(REFRESH_PERIOD);
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	} 
	    	return null;
		}
		
	}
	
	@Override
	/**
	* onBind method is required for any service but is not used
	*/
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.getBooleanExtra("Refresh Cover Art", false)) {
					sImageIDsCkSum =0L;
            }
			// getCoverArts ignores a missing list, so starts without this extra queue no
			// downloads.
			getCoverArts(intent.getStringArrayListExtra("Load Cover Arts"));
			
			// Every start overwrites this value, and it defaults to true when the extra is absent.
			autoUpdate = intent.getBooleanExtra("Auto Update", true);

			// A start can only switch widget updates on; no branch here switches them off.
			if (intent.getBooleanExtra("App Widget", false)) {
					updateWidget = true;
			}

			if (!ViewByRoom.emulator) {
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// Sends WIFI_OFF only when ethernet is not connected, wifiAutoOn is set and wifi
				// is not connected.
				if ( !((connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) != null) &&
						(connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnected()))
        					&& (ViewByRoom.wifiAutoOn) && !((connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) 
        						&& (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()))){
            			Log.d("AlraRia", "onStartCommand in WebService sendMessage Wifi off");
        				if (ViewByRoom.wifiAutoOn) sendMessage(ViewByRoom.WIFI_OFF);

        			}	
			}
			
			new QuickAlraRiaInfo().execute();

		} else {
			Log.d("AlraRia", "onStartCommand intent is null in WebServices");
		}
		// START_STICKY lets the system recreate the service after it is killed, and the
		// null-intent branch above handles that restart.
		return START_STICKY;

	}
	
	/**
	 * One-shot refresh that reloads song, source and zone without waiting for the next loop pass.
	 * It reuses the loop's last systemInfoGood value.
	 */
	private class QuickAlraRiaInfo extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			currentSongGood = CTRESTService.loadNowPlaying(ViewByRoom.zoneID);
			sourceGood = CTRESTService.loadSourceInfo(ViewByRoom.zoneSource);
			zoneGood = CTRESTService.loadZoneInfo(ViewByRoom.zoneID);
			// Unlike the loop, one successful load is enough to broadcast here.
			if (currentSongGood || sourceGood || zoneGood || systemInfoGood) {							
				if (failedInLoop) {   // Exception occurred in the main AlraRiaInfo.  Log the cause of the loop's exception.
					if (infoTask.isCancelled()) {
						Log.e("AlraRia", "Ran Quick AlraRiaInfo & AlraRiaInfo is cancelled");
					} else 	{
						Log.e("AlraRia", "Exception in loop = " + testException);
					}
				}
				Log.d("AlraRia", "WebService Quick sendCurrentInfo");
				sendCurrentInfo();
			}
			return null;
		}
    }
	
    /**
     * Broadcasts that new info is ready, with the static updateUI flag, and refreshes the widget
     * when widget updates are on.
     */
    private void sendCurrentInfo()
    {
    	
        Intent intent = new Intent(NEW_INFO_FOUND);
        intent.putExtra("Update UI", updateUI);
        sendBroadcast(intent);

        if (updateWidget) updateWidget();
    }

    void updateWidget() {
    	// The widget is refreshed only when both zone and song loaded. The server call runs on the
    	// caller's background thread, and loadInfo fetches the artwork before the views are
    	// pushed.
    	if (zoneGood && currentSongGood) {
            appWidgetManager = AppWidgetManager.getInstance(this);
            if (appWidgetManager != null) {
            	appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, CTWidget.class));
            	
    			remoteViews = new RemoteViews(getPackageName(), R.layout.widget);
            	CTRESTService.getWidgetUpdateInfo(ViewByRoom.zoneID);
				new loadInfo().execute();

            }
    	}

    }
    
    /**
     * Fetches the widget artwork off the main thread, then onPostExecute fills the RemoteViews and
     * pushes them to every widget instance.
     */
    private class loadInfo extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected Void doInBackground(Void... params) {

			// A null or empty artwork ID leaves bmp null, which selects the fallback icon below.
			if ((WidgetConfig.artworkID !=null) && !WidgetConfig.artworkID.equals("")) {
	    		bmp = getBitmap(WidgetConfig.artworkID);
			}
			else {
				bmp = null;
			}

			return null;
		}
    	
    	@Override
		protected void onPostExecute(Void voids) {
			super.onPostExecute(voids);
 			remoteViews.setTextViewText(R.id.widgetzonename, WidgetConfig.currentZoneName);
	    	remoteViews.setTextViewText(R.id.widgetsongtitle, WidgetConfig.songTitle);
	    	remoteViews.setTextViewText(R.id.widgetartist, WidgetConfig.artist);
	    	
			if (bmp == null) {
				// With no artwork, a stream or a station shows the radio icon. Any other case
				// shows the logo.
				if ((WidgetConfig.flags & ViewByRoom.MEDIA_ITEM_STREAM) == ViewByRoom.MEDIA_ITEM_STREAM) remoteViews.setImageViewResource(R.id.widgetcoverart, R.drawable.i_net_radio);
				else if	((WidgetConfig.flags & ViewByRoom.MEDIA_ITEM_STATION) == ViewByRoom.MEDIA_ITEM_STATION) remoteViews.setImageViewResource(R.id.widgetcoverart, R.drawable.i_net_radio);
				else remoteViews.setImageViewResource(R.id.widgetcoverart, R.drawable.mce_logo);
			} else {
				remoteViews.setImageViewBitmap(R.id.widgetcoverart, bmp);
			}

			// This hides the not-connected overlay once real info is shown.
			remoteViews.setViewVisibility(R.id.ncbackground,View.GONE);

	        // Tapping the zone name opens WidgetConfig. FLAG_CANCEL_CURRENT with request code 0
	        // replaces any earlier PendingIntent for it.
	        Intent updateConfig = new Intent(WebService.this, WidgetConfig.class);
			updateConfig.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			updateConfig.setAction("com.AlraRia.Widget.action.ROOM");
			PendingIntent pendingIntent = PendingIntent.getActivity(WebService.this, 0,
				updateConfig, PendingIntent.FLAG_CANCEL_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widgetzonename, pendingIntent);

			Intent powerIntent = new Intent(WebService.this, CTWidget.class);
			powerIntent.setAction("com.AlraRia.action.Widget.POWER");
			// The button offers the opposite of the current state: a powered zone shows the off
			// button, which sends TURN_POWER_OFF (2). Both branches share request code 0 and one
			// action, so FLAG_UPDATE_CURRENT swaps the extra in the same PendingIntent.
			if (WidgetConfig.currentZonePower) {
				powerIntent.putExtra("Button Press",TURN_POWER_OFF);
				PendingIntent powerPIntent = PendingIntent.getBroadcast(WebService.this, 0, powerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setViewVisibility(R.id.offbackground,View.GONE);
				remoteViews.setViewVisibility(R.id.widgetpoweroff,View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widgetpoweron,View.GONE);
				remoteViews.setOnClickPendingIntent(R.id.widgetpoweroff, powerPIntent);
			} else {
				powerIntent.putExtra("Button Press", TURN_POWER_ON);
				PendingIntent powerPIntent = PendingIntent.getBroadcast(WebService.this, 0, powerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setViewVisibility(R.id.offbackground,View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widgetpoweroff,View.GONE);
				remoteViews.setViewVisibility(R.id.widgetpoweron,View.VISIBLE);
				remoteViews.setOnClickPendingIntent(R.id.widgetpoweron, powerPIntent);
			}
	        startAppFromAppWidget();
			
			new Intent(WebService.this, CTWidget.class).setAction("com.AlraRia.Widget.action.SOURCE");
			try {
				// Exceptions from the push are ignored, and the widget keeps whatever it showed
				// before.
				appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
			} 
			catch (Exception e) {}
    	}
    }
    
	/**
	 * Sends a coded message to the app and, when widget updates are on, mirrors it on the widget's
	 * not-connected overlay.
	 */
	private void sendMessage(int msgNumber) {
        Intent intent = new Intent(MESSAGE);
        intent.putExtra("Type", msgNumber);
        sendBroadcast(intent);
        if (updateWidget) sendWidgetMessage(msgNumber);
    	
	}
	private void sendWidgetMessage(int msgNumber) {
		String message="";
		
		// For CT_NOT_FOUND the not-connected text overrides the wifi text. Any other message
		// without wifiAutoOn shows an empty string.
		if (ViewByRoom.wifiAutoOn) message = getString(R.string.WifiOff);
		if (msgNumber == ViewByRoom.CT_NOT_FOUND) message= getString(R.string.NotConnectedCT);

    			// Builds fresh views with the overlay visible; these replace the widget's previous
    			// views.
    			appWidgetManager = AppWidgetManager.getInstance(this);
            	appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, CTWidget.class));
    			remoteViews = new RemoteViews(getPackageName(), R.layout.widget);
            	remoteViews.setViewVisibility(R.id.ncbackground,View.VISIBLE);
            	remoteViews.setTextViewText(R.id.notconnected, message);
	        startAppFromAppWidget();
	        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
    /**
     * Makes both the logo and the not-connected overlay open ViewByRoom. It must run before
     * updateAppWidget so the clicks are part of the pushed views.
     */
    private void startAppFromAppWidget() {
        Intent intent = new Intent(this, ViewByRoom.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                 intent, PendingIntent.FLAG_CANCEL_CURRENT);
         
	    remoteViews.setOnClickPendingIntent(R.id.widgetlogo, pendingIntent);
	    remoteViews.setOnClickPendingIntent(R.id.ncbackground, pendingIntent);

	}

	/**
	 * Dialog variant with title, text and button flag; unlike the one-argument form, it never
	 * touches the widget.
	 */
	private void sendMessage(int msgNumber, String title, String text, boolean showButton) {
        Intent intent = new Intent(MESSAGE);
        intent.putExtra("Type", msgNumber);
        intent.putExtra("Title", title);
        intent.putExtra("Message", text);
        intent.putExtra("Show Button", showButton);
        sendBroadcast(intent);
	}

	private void getCoverArts(ArrayList<String> ids) {
		if (ids != null) {
			new loadBitmapsToStorage().execute(ids);
		}
    }

    /**
     * An ID not starting with "http" is URI-encoded and sent to the server's GetImage handler with
     * the resize transform; for example "a b" becomes "a%20b". Full URLs are fetched as given.
     */
    Bitmap getBitmap(String artID) {
    	String imageURL = "";
    	if (!artID.startsWith("http")) {
	        imageURL = Uri.encode(artID);
    		imageURL = "http://"+ ViewByRoom.serverIP + "/AlraRia/GetImage.ashx?ID=" +
    			imageURL + imageTransform;
    	} else imageURL = artID;
    	return BitmapImageOperations(imageURL);
    }
    
    /**
     * Returns null on any failure: a bad URL, a connection or read error, or data that
     * BitmapFactory cannot decode.
     */
    Bitmap BitmapImageOperations(String httpPath) {
		Bitmap bitmap = null;
		HttpURLConnection uConn;
		try {
	        URL uURL = new URL(httpPath);
			uConn= (HttpURLConnection) uURL.openConnection();
		} catch (MalformedURLException e) {
            return bitmap;
        } catch (IOException e) 	{
            return bitmap;
        } catch (Exception e) {
            return bitmap;
        }
		// Timeouts are set after openConnection, but the actual connect only happens in
		// getInputStream, so they still apply.
		uConn.setConnectTimeout(URL_TIMEOUT);
		uConn.setReadTimeout(URL_TIMEOUT);
		try {
			InputStream is=new BufferedInputStream(uConn.getInputStream(), 2000);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (MalformedURLException e) {
            return null;
        } catch (IOException e) 	{
            return null;
        } catch (Exception e) {
            return null;
        } finally {
        	// Runs on success and on every early return from the try block, so the connection is
        	// always released.
        	uConn.disconnect();
        }
	return bitmap;	
    }
}
