/*
 * Fetches JSON from a zone, source and playback REST server over plain HTTP and copies the parsed
 * values into static fields of ViewByRoom, and of WidgetConfig for the widget, which the rest of
 * the app reads as shared state. Every request passes through getRESTData, which targets
 * ViewByRoom.serverIP and serverPort under /api/v1/, or through getRemoteData, which targets the
 * remote demo pool. Both are static synchronized, so requests run one at a time. The load methods
 * return a boolean success or redraw flag, while the get methods return parsed JSON or null.
 * loadSourcesAndZones rebuilds the parallel name and ID lists that refreshListOfDisplayInfos and
 * the translate methods index into. getDemoServer picks the least busy pool server, derives a
 * SHA-256 token and connects to it.
 */
package com.AlraRia.Tablet;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static members and is never instantiated; all results travel through ViewByRoom and
 * WidgetConfig fields or through return values.
 */
public class CTRESTService {
	/**
	 * Kept static so each finally block can disconnect it. Both request methods lock the same
	 * class monitor, so they never use it at the same time.
	 */
	private static HttpURLConnection RESTConnection;
	/**
	 * Used for both the connect and the read timeout, so an unreachable server makes a call return
	 * null after roughly 5 seconds per phase.
	 */
	private static final int URL_TIMEOUT = 5000;
	// Address for the REST services
	private static final String baseURL = "/api/v1/";

	/**
	 * Returns the whole response body, or null on any exception. This includes HTTP error
	 * statuses, because getInputStream throws IOException for them. Callers treat null as meaning
	 * the server gave no usable answer.
	 */
	public synchronized static String getRESTData( String command ) {
		String jsonData = null;
		try {
			// Disable keep-alive so sockets are not reused between requests
			System.setProperty("http.keepAlive", "false");
			URL url = new URL( "http://" + ViewByRoom.serverIP + ":" + ViewByRoom.serverPort + baseURL + command);

			// Connect to the server
			RESTConnection = (HttpURLConnection) url.openConnection();
			RESTConnection.setConnectTimeout(URL_TIMEOUT);
			RESTConnection.setReadTimeout(URL_TIMEOUT);

			// Get the InputStream
			
			InputStream inStream;   
            inStream =  RESTConnection.getInputStream();  
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8") , 8);  
            StringBuilder sb = new StringBuilder();  
            String line = null;  
  
            while ((line = reader.readLine()) != null) {  
                // readLine strips line terminators, so a "\n" is added back after each line. This
                // keeps tokens split across lines apart for the JSON parser. A non-empty body
                // therefore always ends in "\n", and an empty body gives "" rather than null.
                sb.append(line + "\n");  
            }  
  
            inStream.close();  
            jsonData = sb.toString();         

		} catch (MalformedURLException e) {
			jsonData = null;
		} catch (SocketTimeoutException e) {
			jsonData = null;
		} catch (IOException e) {
			jsonData = null;
		} catch (Exception e) {
			// Any other exception, such as a runtime error while opening the connection, is also
			// reported as null.
			jsonData = null;
		} finally {
			if (RESTConnection != null) RESTConnection.disconnect();
		}

		return jsonData;
	}
	
	/**
	 * Polls the zone status, copies every field into ViewByRoom, and concatenates a subset of them
	 * into a fingerprint string. It returns true only when that fingerprint differs from the one
	 * stored in ViewByRoom.zoneStatusChangeTest. Initialized, TaskCompleted, TaskName,
	 * TaskProgress, LicenseValid and TrackProgress are left out of the fingerprint, so changes in
	 * those alone return false.
	 */
	public static boolean loadZonesStatusInfo( int zoneNumber ) {
		String temp = null;
		boolean reDraw = false;
		String changeTest = "";

		temp = getRESTData("zones/" + zoneNumber + "/status");
		if( temp != null )
		{
			try {
				JSONObject json = (JSONObject) new JSONTokener( temp ).nextValue();
				
				ViewByRoom.initialized = json.optBoolean("Initialized");

				ViewByRoom.taskCompleted = json.optBoolean("TaskCompleted");

				ViewByRoom.taskName = json.optString("TaskName");

				ViewByRoom.taskProgress = json.optInt("TaskProgress");
				
				ViewByRoom.sessionID = json.optString("SessionID");
				
				// Values are appended with no separators. For example, SessionID "s1" followed by
				// QueueSongIndex 4 gives "s14" before the next value is added.
				changeTest = changeTest + ViewByRoom.sessionID;

				ViewByRoom.licenseValid = json.optBoolean("LicenseValid");

				ViewByRoom.queueSongIndex = json.optInt("QueueSongIndex");
				
				changeTest = changeTest + String.valueOf(ViewByRoom.queueSongIndex);
				
				ViewByRoom.configChangedID = json.optInt("ConfigChangedID");			
				
				changeTest = changeTest + String.valueOf(ViewByRoom.configChangedID);
				
				ViewByRoom.playlistsChangedID = json.optInt("PlaylistsChangedID");
				
				changeTest = changeTest + String.valueOf(ViewByRoom.playlistsChangedID);
				
				ViewByRoom.changeQueueID = json.optInt("ChangeQueueID");
				
				changeTest = changeTest + String.valueOf(ViewByRoom.changeQueueID);
				
				ViewByRoom.changeSlideShowID = json.optInt("ChangeSlideShowID");
				
				changeTest = changeTest + String.valueOf(ViewByRoom.changeSlideShowID);

				ViewByRoom.changeMetaDataID = json.optInt("ChangeMetaDataID");			
				
				changeTest = changeTest + String.valueOf(ViewByRoom.changeMetaDataID);

				ViewByRoom.currProgress = json.optInt("TrackProgress");

				ViewByRoom.duration = json.optInt("TrackDuration");			
				
				changeTest = changeTest + String.valueOf(ViewByRoom.duration);

				ViewByRoom.zoneName = json.optString("Name");
				
				changeTest = changeTest + ViewByRoom.zoneName;

				ViewByRoom.power = json.optBoolean("Power");
				
				changeTest = changeTest + String.valueOf(ViewByRoom.power);

				ViewByRoom.volume = json.optInt("Volume");			
				
				changeTest = changeTest + String.valueOf(ViewByRoom.volume);

				ViewByRoom.mute = json.optBoolean("Mute");
				
				changeTest = changeTest + String.valueOf(ViewByRoom.mute);

				ViewByRoom.zoneSource = json.optInt("SourceID");			
				
				changeTest = changeTest + String.valueOf(ViewByRoom.zoneSource);
				
				ViewByRoom.sleepEnabled = json.optBoolean("SleepEnabled");
				
				changeTest = changeTest + String.valueOf(ViewByRoom.sleepEnabled);

				ViewByRoom.status = json.optInt("Status");			
				
				changeTest = changeTest + String.valueOf(ViewByRoom.status);
				
				// ViewByRoom.zoneStatusChangeTest must be non-null before the first call, because
				// equals is called on it.
				if( !ViewByRoom.zoneStatusChangeTest.equals(changeTest) )
				{
					ViewByRoom.zoneStatusChangeTest = changeTest;
					reDraw = true;
				}

			} catch ( JSONException e ) {
				// If parsing fails partway through, the fields assigned before the failure keep
				// their new values and reDraw stays false.
				Log.d("AlraRia ZonesStatusChangeTest", "JSON Exception" + e.getLocalizedMessage());
			}
			// connected reflects only whether a body arrived; a body that fails to parse still
			// counts as connected.
			ViewByRoom.connected = true;
		}
		else
			ViewByRoom.connected = false;

		return reDraw;
	}
	
	/**
	 * Reads controller-wide info, including feature flags, versions, MAC address and the EQ and
	 * volume ranges. It returns true when a body arrived and parsed as an object, and false on a
	 * network or parse failure.
	 */
	public static boolean loadSysInfo() {
		String temp = null;
		boolean rJSONResponse = false;

		temp = getRESTData("system/info");
		try
		{
			if( temp != null )
			{
				rJSONResponse = true;
				JSONObject json = (JSONObject) new JSONTokener( temp ).nextValue();
				if( json == null )
					rJSONResponse = false;
				else
				{
					ViewByRoom.controllerFeatures = json.optInt("ControllerFeatures");
					ViewByRoom.RESTVersion = json.optString("RESTServicesVersion");
					ViewByRoom.AlraRiaVersion = json.optString("AlraRiaServicesVersion");
					ViewByRoom.macAddress = json.optString("MACAddress");
					ViewByRoom.isSystemSleepEnabled = json.optBoolean("IsSystemSleepEnabled");
					
					// optJSONObject gives null when the key is absent or not an object. In that
					// case the previous EQ range values are kept.
					JSONObject jEQrange = json.optJSONObject("EQSettings");
					if( jEQrange != null && !jEQrange.equals("") )
					{
						ViewByRoom.EQMinimum = jEQrange.optInt("Minimum");
						ViewByRoom.EQMaximum = jEQrange.optInt("Maximum");
						ViewByRoom.EQIncrement = jEQrange.optInt("Increment");
					}
					
					JSONObject jVolumerange = json.optJSONObject("VolumeSettings");
					if( jVolumerange != null && !jVolumerange.equals("") )
					{
						ViewByRoom.volumeMinimum = jVolumerange.optInt("Minimum");
						ViewByRoom.volumeMaximum = jVolumerange.optInt("Maximum");
						ViewByRoom.volumeIncrement = jVolumerange.optInt("Increment");
					}
				}
			}
		}
		catch ( JSONException e ) {
			rJSONResponse = false;
		}

		return rJSONResponse;
	}

	/**
	 * Loads the full settings of one zone into ViewByRoom. It returns false when the server gives
	 * no body or when parsing throws.
	 */
	public static boolean loadZoneInfo(int zoneNumber) {
		String temp = null;
		boolean rJSONResponse = false;

		temp = getRESTData("zones/" + zoneNumber);
		if( temp != null )
		{
			rJSONResponse = true;
			try {
				JSONObject json = (JSONObject) new JSONTokener( temp ).nextValue();

				ViewByRoom.balance = json.optInt("Balance");
				ViewByRoom.bass =  json.optInt("Bass");
				ViewByRoom.dnd = json.optBoolean("DND");
				ViewByRoom.enableMuteOrPage = json.optBoolean("EnableMuteOrPage");
				ViewByRoom.enabledSources = json.optInt("EnabledSources");
				// Unlike the opt getters, getDouble throws when FixedVolume is missing or not
				// numeric. That makes the method return false with the fields above already
				// assigned. The fraction is scaled and truncated; for example, 0.355 becomes 35.5
				// and then 35.
				ViewByRoom.fixedVolume = (int)(100 * json.getDouble("FixedVolume"));
				ViewByRoom.fixedVolumeEnabled = json.optBoolean("FixedVolumeEnabled");
				// Capital-H Hidden is a separate ViewByRoom field from the lowercase hidden set by
				// loadSourceInfo.
				ViewByRoom.Hidden = json.optBoolean("Hidden");
				ViewByRoom.keypadLock =  json.optBoolean("KeypadLock");
				ViewByRoom.loudness = json.optBoolean("Loudness");
				ViewByRoom.masterMode = json.optBoolean("MasterMode");
				ViewByRoom.maxVolume = json.optInt("MaxVolume");
				// Mute, Name, Power, SleepEnabled, SourceID and Volume share fields with
				// loadZonesStatusInfo, so whichever call runs last wins. This method does not
				// update zoneStatusChangeTest.
				ViewByRoom.mute = json.optBoolean("Mute");
				ViewByRoom.zoneName = json.optString("Name");
				ViewByRoom.pageVolume = json.optInt("PageVolume");
				ViewByRoom.partyMode = json.optBoolean("PartyMode");
				ViewByRoom.power =  json.optBoolean("Power");
				ViewByRoom.powerOnVolume = json.optInt("PowerOnVolume");
				ViewByRoom.resetPowerOnVolume = json.optBoolean("ResetPowerOnVolume");
				ViewByRoom.sleepEnabled = json.optBoolean("SleepEnabled");
				ViewByRoom.zoneSource =  json.optInt("SourceID");
				ViewByRoom.treble = json.optInt("Treble");
				ViewByRoom.volume = json.optInt("Volume");
				ViewByRoom.volumeControlType = json.optInt("VolumeControlType");
				ViewByRoom.wakeupEnabled = json.optBoolean("WakeupEnabled");

			} catch ( JSONException e ) {
							      rJSONResponse = false;
			}
		}

		return rJSONResponse;
	}

	/**
	 * Loads one source's description into ViewByRoom. It returns false on a missing body or a
	 * JSONException.
	 */
	public static boolean loadSourceInfo(int sourceNumber) {
		String temp = null;
		boolean rJSONResponse = false;

		temp = getRESTData("sources/" + sourceNumber);
		if( temp != null )
		{
			rJSONResponse = true;
			try {
				JSONObject json = (JSONObject) new JSONTokener( temp ).nextValue();

				ViewByRoom.sourceName =  json.optString("Name");
				ViewByRoom.isShared = json.optBoolean("IsShared");
				ViewByRoom.mediaTypesSupported = json.optInt("MediaTypesSupported");
				ViewByRoom.sourceID = json.optInt("SourceID");
				ViewByRoom.sourceType =  json.optInt("Type");
				ViewByRoom.hidden = json.optBoolean("Hidden");

			} catch ( JSONException e ) {
				rJSONResponse = false;
			}
		}

		return rJSONResponse;
	}

	/**
	 * Loads the now-playing state of one zone, including queue counters, transport state, the
	 * current song and the next song. It returns false on a missing body or a parse error.
	 */
	public static boolean loadNowPlaying(int zoneNumber) {
		String temp = null;
		boolean rJSONResponse = false;

		temp = getRESTData("zones/" + zoneNumber + "/nowplaying");
		if( temp != null )
		{
			rJSONResponse = true;
			try {
				JSONObject json = (JSONObject) new JSONTokener( temp ).nextValue();

				ViewByRoom.queueCount =  json.optInt("QueueCount"); 

				ViewByRoom.queueSongIndex = json.optInt("QueueSongIndex");

				ViewByRoom.changeQueueID = json.optInt("ChangeQueueID");
				
				ViewByRoom.changeSlideShowID = json.optInt("ChangeSlideShowID");
				
				ViewByRoom.changeMetaDataID = json.optInt("ChangeMetaDataID");
				
				ViewByRoom.status = json.optInt("Status");
				
				ViewByRoom.controls = json.optInt("Controls");
				
				ViewByRoom.repeatMode = json.optInt("RepeatMode");
				
				ViewByRoom.shuffleMode = json.optBoolean("ShuffleMode");
				
				// Progress comes from the key CurrProgress here, but from TrackProgress in
				// loadZonesStatusInfo; both write the same field.
				ViewByRoom.currProgress = json.optInt("CurrProgress");
				
				ViewByRoom.slideShowAvailable = json.optBoolean("SlideShowAvailable");
				
				ViewByRoom.sourceLockedByZoneID = json.optInt("SourceLockedByZoneID");
				
				ViewByRoom.serviceLogoURI = json.optString("ServiceLogoURI");
				
				JSONObject jCurrSong = json.optJSONObject("CurrSong");
				
				if( jCurrSong != null )
				{
					ViewByRoom.flags = jCurrSong.optInt("Flags");

					ViewByRoom.songID = jCurrSong.optString("ID");

					ViewByRoom.songTitle = jCurrSong.optString("Title");

					ViewByRoom.songType = jCurrSong.optInt("Type");

					ViewByRoom.artworkURI = jCurrSong.optString("ArtworkURI");

					ViewByRoom.albumName = jCurrSong.optString("Album");

					ViewByRoom.artists = jCurrSong.optString("Artists");

					ViewByRoom.duration = jCurrSong.optInt("Duration");

					ViewByRoom.genres = jCurrSong.optString("Genres");

					ViewByRoom.released = jCurrSong.optString("Released");

					ViewByRoom.track = jCurrSong.optInt("Track");

					ViewByRoom.bitRate = jCurrSong.optInt("BitRate");

					ViewByRoom.listenerCount = jCurrSong.optInt("ListenerCount");

					ViewByRoom.stationBand = jCurrSong.optString("StationBand");

					ViewByRoom.stationDescription = jCurrSong.optString("StationDescription");

					ViewByRoom.stationFrequency = jCurrSong.optString("StationFrequency");

					ViewByRoom.stationName = jCurrSong.optString("StationName");

					ViewByRoom.stationSlogan = jCurrSong.optString("StationSlogan");

					ViewByRoom.rating = jCurrSong.optInt("Rating");

					// This is null when the song has no DisplayInfo array.
					ViewByRoom.displayInfo = jCurrSong.optJSONArray("DisplayInfo");
					
					JSONArray contextMenuItems = jCurrSong.optJSONArray("ContextMenuItems");
					
					// The menu arrays are cleared first, so a song without ContextMenuItems does
					// not show the previous song's menu.
					ViewByRoom.contextMenuItemTitle = null;
					ViewByRoom.contextMenuItemValue = null;
										
					if( contextMenuItems != null )
					{
						int nItems = contextMenuItems.length();
						// The two arrays are parallel: index i of each comes from the same menu
						// item. getJSONObject throws on a non-object entry, which jumps to the
						// catch and leaves the arrays partly filled.
						ViewByRoom.contextMenuItemTitle = new String[nItems];
						ViewByRoom.contextMenuItemValue = new String[nItems];
						
						for( int i=0 ; i < nItems ; i++ )
						{
							JSONObject jItem = contextMenuItems.getJSONObject(i);
							
							ViewByRoom.contextMenuItemTitle[i] 	= jItem.optString("Title");
							ViewByRoom.contextMenuItemValue[i] 	= jItem.optString("Value");
						}
					}
					
				}
				else
				{
					// With no current song, an empty queue gets the noMusic placeholder title and
					// zero controls. A non-empty queue keeps its title and the controls parsed
					// above. Both branches set flags to 1 and clear the artwork and display info.
					if( ViewByRoom.queueCount == 0 )
					{
						ViewByRoom.artworkURI = "";
						ViewByRoom.controls = 0;
						ViewByRoom.flags = 1;
						ViewByRoom.songTitle = ViewByRoom.noMusic;
						ViewByRoom.displayInfo = new JSONArray();
					}
					else
					{
						ViewByRoom.flags = 1;
						ViewByRoom.artworkURI = "";
						ViewByRoom.displayInfo = new JSONArray();
					}
				}

				// When NextSong is absent, the nextSong fields are left untouched and may still
				// hold values from an earlier call.
				JSONObject jNextSong = json.optJSONObject("NextSong");

				if( jNextSong != null )
				{
					ViewByRoom.nextSongFlags = jNextSong.optInt("Flags");

					ViewByRoom.nextSongID = jNextSong.optString("ID");

					ViewByRoom.nextSongTitle = jNextSong.optString("Title");

					ViewByRoom.nextSongType = jNextSong.optInt("Type");

					ViewByRoom.nextSongArtworkURI = jNextSong.optString("ArtworkURI");

					ViewByRoom.nextSongAlbumName = jNextSong.optString("Album");

					ViewByRoom.nextSongArtists = jNextSong.optString("Artists");

					ViewByRoom.nextSongDuration = jNextSong.optInt("Duration");

					ViewByRoom.nextSongGenres = jNextSong.optString("Genres");

					ViewByRoom.nextSongReleased = jNextSong.optString("Released");

					ViewByRoom.nextSongTrack = jNextSong.optInt("Track");

					ViewByRoom.nextSongBitRate = jNextSong.optInt("BitRate");

					ViewByRoom.nextSongListenerCount = jNextSong.optInt("ListenerCount");

					ViewByRoom.nextSongStationBand = jNextSong.optString("StationBand");

					ViewByRoom.nextSongStationDescription = jNextSong.optString("StationDescription");

					ViewByRoom.nextSongStationFrequency = jNextSong.optString("StationFrequency");

					ViewByRoom.nextSongStationName = jNextSong.optString("StationName");

					ViewByRoom.nextSongStationSlogan = jNextSong.optString("StationSlogan");

					ViewByRoom.nextSongRating = jNextSong.optInt("Rating");
				}
			} catch ( JSONException e ) {
				rJSONResponse = false;
			}
		}

		return rJSONResponse;
	}

	/**
	 * Returns true only for a message whose ID is non-empty and differs from ViewByRoom.messageID.
	 * Polling the same message again, or a failed request, returns false. ViewByRoom.messageID
	 * must be non-null.
	 */
	public static boolean getMessage () {
		String temp = null;
		boolean rJSONResponse = false;

		try
		{
			temp = getRESTData("system/message");
		
			if( temp != null )
			{
				JSONObject json = (JSONObject) new JSONTokener( temp ).nextValue();
	
				if( json != null )
				{
					// check to see if this is a new unique message
					if( !json.optString("ID").equals("") && !ViewByRoom.messageID.equals(json.optString("ID"))) {
						ViewByRoom.messageID = json.optString("ID");
						ViewByRoom.messageTitle = json.optString("Title");
						ViewByRoom.messageBody = json.optString("Body");
						ViewByRoom.messageButtons = json.optInt("Buttons");
						ViewByRoom.messageDuration = json.optInt("Duration");
				
						rJSONResponse = true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rJSONResponse;
	}

	/**
	 * Replaces ViewByRoom.zonesArray and rebuilds the zone lists when the fetched array is not
	 * equal to the stored one. It returns true whenever the body parses as an array, whether or
	 * not a rebuild happened.
	 */
	public static boolean loadZones() {
		boolean rJSONResponse = false;
		try {
			String temp = getRESTData("zones");

			if( temp != null )
			{
				// The JSONArray constructor throws JSONException when the body is not an array,
				// and the method then returns false.
				JSONArray tempZonesArray = new JSONArray( temp );
				if(tempZonesArray != null && !tempZonesArray.equals( ViewByRoom.zonesArray ))
				{
					ViewByRoom.zonesArray = tempZonesArray;
					createArrayOfZoneItems();
				}
				rJSONResponse = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rJSONResponse;
	}

	/**
	 * The order matters. Zones load first, then sources, then display infos.
	 * refreshListOfDisplayInfos indexes by ViewByRoom.sourceIDs, which createArrayOfSourceItems
	 * rebuilds from the new sources.
	 */
	public static void loadSourcesAndZones() {
		loadZones();
		
		JSONArray tempSourcesArray;

		try {
			String temp = getRESTData("sources");

			// A failed sources request returns early and skips the display-info refresh. A sources
			// parse error, by contrast, still falls through to the refresh using the previous
			// source IDs.
			if( temp == null )
				return;

			tempSourcesArray = new JSONArray( temp );
			if(tempSourcesArray != null && !tempSourcesArray.equals(ViewByRoom.sourcesArray))
			{
				ViewByRoom.sourcesArray = tempSourcesArray;
				createArrayOfSourceItems();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		refreshListOfDisplayInfos();

	}
	
	/**
	 * Builds a list parallel to ViewByRoom.sourceIDs, where entry i is the current DisplayInfo of
	 * source sourceIDs.get(i), or null. For example, sourceIDs [1, 4] and a response that lists
	 * sources 4 and 2 gives [null, DisplayInfo of 4]. ViewByRoom.sourceIDs must be non-null.
	 */
	public static boolean refreshListOfDisplayInfos() {
		boolean rJSONResponse = false;
		
		try {
			String temp = getRESTData("sources/nowplaying");
				
			if( temp != null )
			{
				JSONArray sourcesNowPlaying = new JSONArray(temp);
				if(sourcesNowPlaying != null ){
					rJSONResponse = true;
					ArrayList<JSONArray> tempDisplayInfo = new ArrayList<JSONArray>();
					for( int i=0 ; i<ViewByRoom.sourceIDs.size() ; i++ ){
						boolean foundID = false;
						for( int j=0 ; j<sourcesNowPlaying.length() ; j++ ) {
							// optInt gives 0 for an entry without SourceID. The Integer from
							// sourceIDs is unboxed for the comparison.
							if( sourcesNowPlaying.getJSONObject(j).optInt("SourceID") == ViewByRoom.sourceIDs.get(i) ) {
								foundID = true;
								JSONObject currSong = sourcesNowPlaying.getJSONObject(j).optJSONObject("CurrSong");
								if( currSong != null ) {
									tempDisplayInfo.add( currSong.optJSONArray("DisplayInfo") );
								} else
									tempDisplayInfo.add(null);
								// Only the first matching entry for a source is used.
								break;
							}
						}
						if( !foundID )
							tempDisplayInfo.add(null);
					}
					// The list is fully built before it is published, and the field is replaced
					// with a new object rather than edited in place.
					if( ViewByRoom.displayInfos != null )
						synchronized( ViewByRoom.displayInfos ) { ViewByRoom.displayInfos = tempDisplayInfo; }
					else
						ViewByRoom.displayInfos = tempDisplayInfo;
					}
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rJSONResponse;
	}
	
	/**
	 * Turns ViewByRoom.zonesArray into four parallel lists of name, power, source and ID, one
	 * entry per non-hidden zone. Index i refers to the same zone in every list, which the
	 * name-to-ID lookup relies on. The throwing getters are used, so a zone without a Hidden key
	 * is skipped.
	 */
	private static void createArrayOfZoneItems() {
		ArrayList<String> mZoneNames 		= new ArrayList<String>();
		ArrayList<Boolean> mZonePowers 		= new ArrayList<Boolean>();
		ArrayList<Integer> mZoneSources 	= new ArrayList<Integer>();
		ArrayList<Integer> mZoneIDs 		= new ArrayList<Integer>();
		
		int numberOfZones = ViewByRoom.zonesArray.length();
		for( int i = 0 ; i < numberOfZones ; i++ ) 
		{
			JSONObject order = null;
			try {
				order = ViewByRoom.zonesArray.getJSONObject(i);
				if( order != null && order.getBoolean("Hidden")==false)
				{
					mZoneNames.add( order.getString("Name") );
					mZonePowers.add( order.getBoolean("Power") );
					mZoneSources.add( order.getInt("SourceID") );
					mZoneIDs.add( order.getInt("ZoneID") );
				}
		
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
		
		// Each list is swapped for its new object one at a time, rather than being cleared and
		// refilled.
		if( ViewByRoom.zoneNames != null )
		{
			synchronized( ViewByRoom.zoneNames ) { ViewByRoom.zoneNames = mZoneNames; }
		}
		else
		{
			ViewByRoom.zoneNames = mZoneNames;
		}
		if( ViewByRoom.zonePowers != null )
		{
			synchronized( ViewByRoom.zonePowers ) { ViewByRoom.zonePowers = mZonePowers; }
		}
		else
		{
			ViewByRoom.zonePowers = mZonePowers;
		}
		if( ViewByRoom.zoneSources != null )
		{
			synchronized( ViewByRoom.zoneSources ) { ViewByRoom.zoneSources = mZoneSources; }
		}
		else
		{
			ViewByRoom.zoneSources = mZoneSources;
		}
		if( ViewByRoom.zoneIDs != null )
		{
			synchronized( ViewByRoom.zoneIDs ) { ViewByRoom.zoneIDs = mZoneIDs; }
		}
		else
		{
			ViewByRoom.zoneIDs = mZoneIDs;
		}
	}

	/**
	 * Builds parallel name, type and ID lists from ViewByRoom.sourcesArray for non-hidden sources.
	 * Opt getters are used, so a missing Hidden counts as visible, a missing name becomes "" and a
	 * missing number becomes 0. This keeps every visible source in all three lists.
	 */
	private static void createArrayOfSourceItems() {
		ArrayList<String> mSourceNames 		= new ArrayList<String>();
		ArrayList<Integer> mSourceTypes 	= new ArrayList<Integer>();
		ArrayList<Integer> mSourceIDs 		= new ArrayList<Integer>();
		
		int numberOfSources = ViewByRoom.sourcesArray.length();
		for( int i = 0 ; i < numberOfSources ; i++ ) 
		{
			JSONObject order = ViewByRoom.sourcesArray.optJSONObject(i);
			if( order!= null && order.optBoolean("Hidden")==false)
			{
				mSourceNames.add( order.optString("Name") );
				mSourceTypes.add( order.optInt("Type") );
				mSourceIDs.add( order.optInt("SourceID") );
			}
		}

		if( ViewByRoom.sourceNames != null )
		{
			synchronized( ViewByRoom.sourceNames ) { ViewByRoom.sourceNames = mSourceNames; }
		}
		else
		{
			ViewByRoom.sourceNames = mSourceNames;
		}
		if( ViewByRoom.sourceTypes != null )
		{
			synchronized( ViewByRoom.sourceTypes ) { ViewByRoom.sourceTypes = mSourceTypes; }
		}
		else
		{
			ViewByRoom.sourceTypes= mSourceTypes;
		}
		if( ViewByRoom.sourceIDs != null )
		{
			synchronized( ViewByRoom.sourceIDs ) { ViewByRoom.sourceIDs = mSourceIDs; }
		}
		else
		{
			ViewByRoom.sourceIDs = mSourceIDs;
		}
	}
	
	/**
	 * Returns the Name of each slideshow image for a zone, in server order. It returns null when
	 * the request fails or the body is not an array, and an empty list when the array is empty.
	 */
	public static ArrayList<String> getSlideImagesData(int zoneNumber) {
		ArrayList<String> slideImages = null;

		try {
			String temp = getRESTData("slideshow/zones/" + zoneNumber );

			if( temp != null )
			{
				JSONArray tempSlideImagesArray = new JSONArray( temp );
				if( tempSlideImagesArray != null )
				{
					slideImages = createArrayOfSlideShowArt(tempSlideImagesArray);
				}
			}
		} catch (JSONException e) {	}

		return slideImages;
	}
	
	/**
	 * Entries that are not objects or have no Name are skipped silently, because the catch
	 * swallows the exception.
	 */
	private static ArrayList<String> createArrayOfSlideShowArt(JSONArray json) {
		ArrayList<String> slideImageList = new ArrayList<String>();

		int numberOfImages = json.length();
		for( int i = 0 ; i < numberOfImages ; i++ ) 
		{
			JSONObject order;
			try {
				order = json.getJSONObject(i);

				if( order!= null)
				{
					slideImageList.add( order.getString("Name") );
				}
			
			} catch (Exception e) {
			}
			
		}
		return slideImageList;
	}
	
	/**
	 * Performs a linear search for an exact name match and returns the ID at the same index in
	 * ViewByRoom.sourceIDs. When names repeat, the first match wins. It returns -1 when nothing
	 * matches or the lists have not been built.
	 */
	static int translateSourceNameToID( String sourceName ){
		
		if( ViewByRoom.sourceNames != null ) {
			
			int numberOfSources = ViewByRoom.sourceNames.size();
			
			for( int i=0 ; i<numberOfSources ; i++ ) {
				
				if( ViewByRoom.sourceNames.get(i).equals(sourceName) ) {
					return ViewByRoom.sourceIDs.get(i);
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Works like translateSourceNameToID but over the zone lists, relying on zoneNames and zoneIDs
	 * being built in parallel by createArrayOfZoneItems.
	 */
	static int translateZoneNameToID( String zoneName ){
		
		if( ViewByRoom.zoneNames != null ) {
					
			int numberOfZones = ViewByRoom.zoneNames.size();
			
			for( int i=0 ; i<numberOfZones ; i++ ) {
				
				if( ViewByRoom.zoneNames.get(i).equals(zoneName) ) {
					return ViewByRoom.zoneIDs.get(i);
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Picks one of four media endpoints. If both the ID and the query are empty, it fetches the
	 * zone root and ignores the other arguments. If searchByZone is set, it searches the current
	 * zone. If the query is non-empty, it searches inside itemToGetID. Otherwise it browses
	 * itemToGetID; for example, ID x, limit 50 and offset 100 gives "media/x?limit=50&offset=100".
	 * The query is URL-encoded but itemToGetID is not, and both must be non-null.
	 */
	public static JSONObject getMusicServicesInfo(String itemToGetID, String query, boolean searchByZone, int limit, int offset) {
		
		JSONObject jItemToGet = null;
		
		String json;
		
		if( itemToGetID.equals("") && query.equals("")) { //retrieve the root items
			
			json = getRESTData("media/zones/" + ViewByRoom.zoneID);
		}
		else {
			if( searchByZone ) { //search through the current zone
				
				json = getRESTData("media/zones/" + ViewByRoom.zoneID + "/search/" + Uri.encode(query) + "?limit=" + limit + "&offset=" + offset);
			}
			else {
				
				if( !query.equals("")) { //call the search
					
					json = getRESTData("media/search/" + itemToGetID + "/" + Uri.encode(query) + "?limit=" + limit + "&offset=" + offset);
				}
				else {
					
					json = getRESTData("media/" + itemToGetID + "?limit=" + limit + "&offset=" + offset);
				}
			}
		}
		
		try {
			if( json != null )
				jItemToGet = (JSONObject) new JSONTokener( json ).nextValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jItemToGet;
	}
	
	/**
	 * A limit of -1 leaves out the limit parameter and sends only the offset. It returns the
	 * MediaItems array of the current zone's queue, or null when the request fails, parsing fails
	 * or the key is absent.
	 */
	public static JSONArray getQueueItems(int limit, int offset) {
		
		JSONArray jQueueItems = null;
		
		String json; 
		
		if( limit == -1 ){
			json = getRESTData("zones/" + ViewByRoom.zoneID + "/queue?offset=" + offset );
		} else {
			json = getRESTData("zones/" + ViewByRoom.zoneID + "/queue?limit=" + limit + "&offset=" + offset );
		}
		
		if( json != null ){
			JSONObject tempJson;
			try {
				tempJson = (JSONObject) new JSONTokener(json).nextValue();
				
				if( tempJson == null )
					return jQueueItems;
				else
				{
					jQueueItems = tempJson.optJSONArray("MediaItems");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
			
		return jQueueItems;
	}
	
	/**
	 * Expects the schedule body to be a JSON array. A parse error yields null, and so does an
	 * unreachable server.
	 */
	public static JSONArray getWakeSchedule(){
		
		JSONArray jWakeSchedule = null;
		
		String json = getRESTData("zones/" + ViewByRoom.zoneID + "/schedule");
		
		if( json != null )
		{
			try
				{
					jWakeSchedule = (JSONArray) new JSONTokener( json ).nextValue();
				}
				catch (JSONException e) 
					{
						e.printStackTrace();
					}
		}
		return jWakeSchedule;
	}

	/**
	 * Returns the playlists as parsed from the body, or null when the request or parsing fails.
	 */
	public static JSONArray getCTPlaylists() {
		JSONArray jPlaylists = null;
		
		String json = getRESTData("playlists");
		
		if( json == null ) return jPlaylists;
		
		try{
		
			jPlaylists = (JSONArray) new JSONTokener( json ).nextValue();
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jPlaylists;
	}
	
	/**
	 * Makes both requests every time and needs both bodies to succeed. It writes only WidgetConfig
	 * fields and leaves ViewByRoom alone. When CurrSong is absent, the widget's song fields keep
	 * their earlier values.
	 */
	public static boolean getWidgetUpdateInfo(int zone) {
		boolean rJSONResponse = false;
		
		String jsonNowPlaying = getRESTData("zones/" + zone + "/nowplaying");
		
		String jsonZoneInfo = getRESTData("zones/" + zone);
		
		if( jsonNowPlaying != null && jsonZoneInfo != null ) {
			
			rJSONResponse = true;
			
			try {
				
				JSONObject json = (JSONObject) new JSONTokener( jsonNowPlaying ).nextValue();
				
				WidgetConfig.status = json.optInt("Status");
				
				JSONObject jCurrSong = json.optJSONObject("CurrSong");
				if( jCurrSong != null ) {
					WidgetConfig.flags = jCurrSong.optInt("Flags");

					// The defaults "Unknown" here and "Room" below apply only when the key is
					// missing.
					WidgetConfig.songTitle = jCurrSong.optString("Title", "Unknown");
					
					WidgetConfig.artworkID = jCurrSong.optString("ArtworkURI");

					WidgetConfig.artist = jCurrSong.optString("Artists");
				}
				
				json = (JSONObject) new JSONTokener( jsonZoneInfo ).nextValue();
				
				WidgetConfig.currentZonePower = json.optBoolean("Power");
				
				WidgetConfig.currentZoneName = json.optString("Name", "Room");
				
				
			} catch (JSONException e) {
				rJSONResponse = false;
			}
		}
		
		return rJSONResponse;
	}
	
	/**
	 * Absolute base for getRemoteData; commands such as "pool/..." and "connect/..." are appended
	 * to it unchanged.
	 */
	private static final String baseURLRemote = "http://casaremote.example/api/remote/servers/";
	
	/**
	 * Appended after the server id and seed in findToken before hashing.
	 */
	private static final String demoPassword = "YOUR_DEMO_SERVER_PASSWORD"; // demo server password
	
	/**
	 * Twice the local timeout, used for both the connect and read phases of remote calls.
	 */
	private static final int demoURL_TIMEOUT = 10000; // 10 seconds
	
	/**
	 * Works the same way as getRESTData but targets the remote base with the longer timeout.
	 * Because it shares the class lock and RESTConnection, a slow remote call holds up local
	 * polling until it finishes.
	 */
	public synchronized static String getRemoteData( String command ) {
		String jsonData = null;
		try {
			// Disable keep-alive so sockets are not reused between requests
			System.setProperty("http.keepAlive", "false");
			URL url = new URL( baseURLRemote + command );

			// Connect to the server
			RESTConnection = (HttpURLConnection) url.openConnection();
			RESTConnection.setConnectTimeout(demoURL_TIMEOUT);
			RESTConnection.setReadTimeout(demoURL_TIMEOUT);

			// Get the InputStream
			
			InputStream inStream;   
            inStream =  RESTConnection.getInputStream();  
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8") , 8);  
            StringBuilder sb = new StringBuilder();  
            String line = null;  
  
            while ((line = reader.readLine()) != null) {  
                sb.append(line + "\n");  
            }  
  
            inStream.close();  
            jsonData = sb.toString();         

		} catch (MalformedURLException e) {
			jsonData = null;
		} catch (SocketTimeoutException e) {
			jsonData = null;
		} catch (IOException e) {
			jsonData = null;
		} catch (Exception e) {
			jsonData = null;
		} finally {
			if (RESTConnection != null) RESTConnection.disconnect();
		}

		return jsonData;
	}
	
	/**
	 * Fetches the demo pool and picks the server with the fewest activeClients. It then requests a
	 * connection using a token derived from that server's id and seed, and stores the returned
	 * address and ports in ViewByRoom. It returns true only when the connect response parses.
	 */
	public static boolean getDemoServer() {
		boolean rJSONResponse = false;
		
		String demoPoolJson = getRemoteData("pool/CasaDemoPool");
		
		try {
			JSONArray demoPoolArray;
			
			if( demoPoolJson != null ){
			
				demoPoolArray = (JSONArray) new JSONTokener( demoPoolJson ).nextValue();
			}
			else {
				
				return rJSONResponse;
			}
			
			JSONObject demoServerObject = null;
			
			if( demoPoolArray == null || demoPoolArray.length() < 1 )
				return rJSONResponse;
			
			int minActiveClients = 0;
			
			// find server with the least connections
			for( int i=0 ; i<demoPoolArray.length() ; i++ ) {
				
				JSONObject currentDemoServerObject = demoPoolArray.optJSONObject(i);
				
				if( currentDemoServerObject != null ) {
					
					int currentActiveClients = currentDemoServerObject.optInt("activeClients");
					
					if( i==0 ) { // use first as default
						minActiveClients = currentActiveClients;
						demoServerObject = currentDemoServerObject;
					}
					else if( currentActiveClients <= minActiveClients ){
						minActiveClients = currentActiveClients;
						demoServerObject = currentDemoServerObject;
					}
				}
			}
			
			if( demoServerObject == null ) return rJSONResponse;
			
			String token = findToken(demoServerObject);
			
			// The connect path has the form connect/serverId/clientID/token, and
			// ViewByRoom.clientID must already be set.
			String demoConnectionJson = getRemoteData("connect/" + demoServerObject.optString("id") + "/" + ViewByRoom.clientID + "/" + token );
		
			if( demoConnectionJson != null ) {
				
				try {
					JSONObject demoConnectionObject = (JSONObject) new JSONTokener( demoConnectionJson).nextValue();
					
					// set appropriate values
					ViewByRoom.demoId = demoConnectionObject.optString("id");
					ViewByRoom.demoSeed = demoConnectionObject.optString("seed");
					ViewByRoom.demoName = demoConnectionObject.optString("name");
					ViewByRoom.demoIP = demoConnectionObject.optString("ipAddress");
					// Falls back to hostName when ipAddress is missing or empty.
					if( ViewByRoom.demoIP.equals("")) {
						ViewByRoom.demoIP = demoConnectionObject.optString("hostName");
					}
					ViewByRoom.demoPortNumber = demoConnectionObject.optInt("portNumber");
					ViewByRoom.demoImagePortNumber = demoConnectionObject.optInt("imagePortNumber");
					ViewByRoom.demoSettingsPortNumber = demoConnectionObject.optInt("settingsPortNumber");
					ViewByRoom.demoPoolName = demoConnectionObject.optString("poolName");
					
					rJSONResponse = true;

				} catch (Exception e) {
				}
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rJSONResponse;
	}
	
	/**
	 * Hashes the concatenation of id, seed and the demo password with SHA-256, using the platform
	 * default charset for the bytes. It returns the digest as uppercase hex, so a 32-byte digest
	 * gives 64 characters.
	 */
	private static String findToken( JSONObject demoServerObject ) {
		
		// concat id, seed and password
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		String demoServerToken = demoServerObject.optString("id") + demoServerObject.optString("seed") + demoPassword;
		return bin2hex(digest.digest(demoServerToken.getBytes()));
	}
	
	private static String bin2hex(byte[] data) {
		// BigInteger(1, data) reads the bytes as a positive number. The width of data.length*2
		// zero-pads the result, so a digest starting with byte 0x00 still yields its leading "00";
		// for 32 bytes the format is "%064X".
		return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
	}
}
