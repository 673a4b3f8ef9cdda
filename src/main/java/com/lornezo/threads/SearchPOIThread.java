package com.lornezo.threads;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornezo.LorneZoApp;
import com.lornezo.interfaces.POIDownloadListener;
import com.lornezo.interfaces.WiFiDisconnectedListener;
import com.lornezo.model.GeoRect;
import com.lornezo.model.POI;
import com.lornezo.network.NetworkUtils;
import com.lornezo.utils.APIV4Wrapper;
import com.lornezo.utils.GeoUtils;
import com.lornezo.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Background loop that downloads POIs around the last known location every two minutes or on
 * runNow(), and delivers them on the main thread.
 */
public class SearchPOIThread extends Thread {
	private static final int DOWNLOAD_INTERVAL = 2 * 60 * 1000; // 2 minutes
	
	/**
	 * Both flags are guarded by this object's monitor; read and write them only in synchronized
	 * code.
	 */
	private boolean quitting = false;
	private boolean queueEmpty = true;

	private POIDownloadListener poiListener;
	private WiFiDisconnectedListener wifiDisconnectedListener;
	private String mSessionID;
	
	public SearchPOIThread(POIDownloadListener listener, WiFiDisconnectedListener wifiListener){
		poiListener = listener;
		wifiDisconnectedListener = wifiListener;
		
		mSessionID = LorneZoApp.getConfiguration().getSessionId();
		
		setName("POIDownloadThread");
		start();
	}

	public synchronized boolean isQuitting() {
		return quitting;
	}
	
	public synchronized void stopThread(){
		quitting = true;
		notify();
	}

	/**
	 * Setting queueEmpty before notify makes a request made while a download is running trigger
	 * one more pass instead of being lost.
	 */
	public synchronized void runNow(){
		Utils.logI("-----> SEARCH POI: runNow");
		
		queueEmpty = false;
		notify();
	}

	private Location getLocation(){
		return LorneZoApp.getPOIManager().getLastKnownLocation();
	}
	
	private String buildRequest(){
		Location location = getLocation();
		double range = LorneZoApp.getPOIManager().getDownloadRangeInMeters();	
		int maxNr = LorneZoApp.getPOIManager().getDownloadMaxNr();
		// Callers must make sure the location is non-null; downloadPOIs checks it first.
		GeoRect boundRect = GeoUtils.buildRect(location, range);
		String types = "";
		// Example: enabled indices 0 and 2 give "id0,id2" built from POI_TYPE_IDS.
		for(int i = 0; i < POI.POI_TYPE_IDS.length; i++) {
			if ( LorneZoApp.getPOIManager().isPoiEnable(i) ) {
				if (types.compareTo("") != 0) {
					types = types + ",";
				}
				types = types + POI.POI_TYPE_IDS[i];
			}
		}
		// If no POIs should be returned send inexistent POI types so no one is returned
		if (types.equals("")) {
			types = ",";
		}
		
		String url = APIV4Wrapper.buildUrl("poi/search");
		
		return Utils.append(url, "?session_id=", mSessionID,
				"&lat=", String.valueOf(location.getLatitude()),
				"&lng=", String.valueOf(location.getLongitude()),
				GeoUtils.formatForPhantom(boundRect),
				"&limit=", String.valueOf(maxNr),
				"&order=closest",
				"&types=", types);
	}
	
	private ArrayList<POI> processResponse(String dataStr) throws JSONException {
		JSONObject jsonData = (JSONObject) new JSONTokener(dataStr).nextValue();
		if (!NetworkUtils.checkStatus(jsonData).isOK()){
			// Invalid result
			throw new JSONException("Invalid request");
		}
		
		JSONArray data = jsonData.getJSONArray("poi_data");
		ArrayList<POI> result = new ArrayList<POI>();
		
		for(int i=0; i<data.length(); i++){
			try {
				JSONObject obj = data.getJSONObject(i);
				int id = obj.getInt("id");
				double lat = obj.getDouble("latitude");
				double lon = obj.getDouble("longitude");
				int type = obj.getInt("type");
				double direction;
				// A numeric direction is used; a boolean false becomes -1.0, and true or any other
				// value rethrows, skipping the POI.
				try{
					direction = obj.getDouble("direction");
				} catch (JSONException e){
					// A "false" direction means the POI has no direction
					if (obj.getBoolean("direction")){
						throw e;
					}
					direction = -1.0;
				}
				
				String color = obj.getString("icon");
				
				POI poi = new POI(id, lat, lon, type, direction, color);				
				result.add(poi);
			} catch (JSONException e) {
				Log.e("PA", "JSON Exception parsing POI #" + i, e);
			} catch (NumberFormatException e) {
				Log.e("PA", "Invalid coordinates while parsing POI #" + i, e);
			}
		}
		
		return result;
	}
	
	private void downloadPOIs(){
		Location location = getLocation();
		if (location == null){
			// Cannot download POIs where we don't have any location
			return;
		}
		
		String url = buildRequest();
		
		if (url == null){
			// Cannot make the search url so we cannot contact the server.
			return;
		}
		
		// Stays null when the request fails or throws, and listeners then receive null.
		ArrayList<POI> arrayList = null;
		try {
			Log.d("PA", "Downloading POIs");
			
			// Check if we should use only WiFi to receive POIs
			boolean onlyWifi = LorneZoApp.getPOIManager().isUseWifiOnly();
			boolean wifiConnected = LorneZoApp.isWifiConnected();
			
			if (onlyWifi && !wifiConnected) {
				warnWifiDisconnected();
				// Wi-Fi disconnected, don't do any searches now
				return;
			}
			
			String dataStr = NetworkUtils.performRequest(url);
			if (dataStr == null){
				// Cannot request data from server
			} else {
				arrayList = processResponse(dataStr);
				
				int poiTotalListSize = arrayList.size();
				if (poiTotalListSize > 0) {
					// The last element is the farthest, given the closest-first order asked in the
					// request.
					LorneZoApp.getPOIManager().setRealDownloadRange(arrayList.get(poiTotalListSize - 1), poiTotalListSize);
				} else {
					LorneZoApp.getPOIManager().setDefaultRealDownloadRange();
				}
				
				//we verify if there are any newly reported POIs which have not yet being added to DB and are not in the list
				ArrayList<POI> reportedList = LorneZoApp.getPOIManager().getReportedList();
				synchronized (reportedList) {
					for(int i = 0; i < reportedList.size(); i++) {
						POI storedPoi = reportedList.get(i);
						//we add it in the list if the ID is not present in the list
						if( ! arrayList.contains(storedPoi) ) {
							arrayList.add(storedPoi);
						}
					}
				}

				//we delete all the POIs which have been deleted by users
				ArrayList<POI> deletedList = LorneZoApp.getPOIManager().getDeletedList();
				synchronized (deletedList) {
					for(int i = 0; i < deletedList.size(); i++) {
						POI storedPoi = deletedList.get(i);
						if( arrayList.contains(storedPoi) ) {
							int index = arrayList.indexOf(storedPoi);
							arrayList.remove(index);
						}
					}
				}
				
			}
		} catch (Exception e){
			// Catch and settle any exception that occurs inside request
			Log.e("PA", "Exception while downloading POIs", e);
		}
		
		// Also called after a failed request, so listeners must accept a null list.
		notifyNewPOIs(arrayList);
	}
	
	private void notifyNewPOIs(final ArrayList<POI> pois){
		postToMainThread(new Runnable() {
			@Override
			public void run() {
				if (poiListener != null){
					poiListener.newPOIsDownloaded(pois);
				}
			}
		});
	}
	
	private void warnWifiDisconnected(){
		postToMainThread(new Runnable() {
			@Override
			public void run() {
				Log.d("PA", "Cannot download POIs. Must use only WiFi, but WiFi is disconnected.");
				if (wifiDisconnectedListener != null){
					wifiDisconnectedListener.warnWiFiDisconnected(1);
				}
			}
		});
	}
	
	private void postToMainThread(Runnable r){
		Looper mainLooper = Looper.getMainLooper();
		if (mainLooper != null){
			Handler handler = new Handler(mainLooper);
			handler.post(r);
		}
	}
	
	@Override
	public void run(){
		while (!isQuitting()){
			// Wait for the download interval or an explicit runNow() request
			synchronized (this){
				if (queueEmpty){
					try
					{
						// Wakes after the interval, on runNow(), or on stopThread(); a pending
						// runNow skips the wait entirely.
						wait(DOWNLOAD_INTERVAL);
					} catch (InterruptedException ex) { }
				}
				// Reset before downloading so a runNow during the download schedules another pass.
				queueEmpty = true;
			}
			
			// Checked again so a stop received while waiting does not start a download.
			if (isQuitting()) break;
			
			downloadPOIs();
		}
		
		poiListener = null;
	}

	public void cleanup(){
		poiListener = null;
		wifiDisconnectedListener = null;
	}
}
