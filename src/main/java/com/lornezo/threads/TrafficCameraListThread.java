package com.lornezo.threads;

import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornezo.LorneZoApp;
import com.lornezo.interfaces.CameraListListener;
import com.lornezo.interfaces.WiFiDisconnectedListener;
import com.lornezo.model.GeoRect;
import com.lornezo.model.TrafficCamera;
import com.lornezo.model.TrafficCameraManager;
import com.lornezo.network.NetworkUtils;
import com.lornezo.utils.APIV4Wrapper;
import com.lornezo.utils.GeoUtils;
import com.lornezo.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Traffic Camera List retrieval thread
 *
 */
public class TrafficCameraListThread extends Thread {

	/** Time interval in milliseconds to wait between downloads for new cameras */
	private static final int DOWNLOAD_INTERVAL = 150000; // 2:30 minutes

	/** Quit flag for thread */
	private boolean quitting = false;

	/** Are we waiting on the queue */
	private boolean queueEmpty = true;

	/** Camera list listener */
	private CameraListListener cameraListener = null;

	/** WiFi Disconnected listener */
	private WiFiDisconnectedListener wifiDisconnectedListener = null;

	/**
	 * Creates a new TrafficCameraListThread
	 * @param cameraListener Listener to receive new camera lists
	 * @param wifiDisconnectedListener Listener to warn when WiFi is required but disconnected
	 */
	public TrafficCameraListThread(CameraListListener cameraListener, WiFiDisconnectedListener wifiDisconnectedListener) {
		this.cameraListener = cameraListener;
		this.wifiDisconnectedListener = wifiDisconnectedListener;
		setName("TrafficCameraListThread");
		// The thread starts as soon as it is constructed, so both listeners must be ready before
		// the constructor returns.
		start();
	}

	/**
	 * Has this thread been flagged to quit?
	 * @return true if we should quit
	 */
	public synchronized boolean isQuitting() {
		return quitting;
	}

	/**
	 * Sets the quit flag to true, which will stop the thread at its next opportunity
	 */
	public synchronized void stopThread() {
		quitting = true;
		// Wakes run() out of its timed wait so the quit flag is seen at once rather than after up
		// to 150 seconds.
		notify();
	}


	/**
	 * Builds request to get cameras around the current position
	 * @return The request to execute
	 */
	private String buildV4Request() {
		String req = null;

		// build request for cameras
		Location loc = LorneZoApp.getConfiguration().getLastKnownLocation();

		double range = TrafficCameraManager.getInstance().getCameraRangeInMeters();
		int maxNr = TrafficCameraManager.getInstance().getCameraMaxNr();

		// The rectangle spans range meters around the last known location and bounds the query
		// together with the limit and closest-first order.
		GeoRect gr = GeoUtils.buildRect(loc, range);

		req = APIV4Wrapper.buildUrl("trafficcam/get_cameras");
		req = Utils.append(req, "?session_id=", LorneZoApp.getConfiguration().getSessionId(), GeoUtils.formatForPhantomApiV4(loc, gr),
				"&limit=", String.valueOf(maxNr), "&order=closest");

		Log.d("NEW CAMERA REQUEST", "Camera distance: " +range);
		Log.e("NEW CAMERA REQUEST", req);
		return req;
	}

	/**
	 * Returns null when cam_data is missing or empty; entries that fail to parse are logged and
	 * skipped, so the list can be shorter than cam_data. Throws JSONException when the status
	 * check fails.
	 */
	private ArrayList<TrafficCamera> processApiv4Response(String response) throws JSONException {
		Log.e("!!!!!!!!!!!!!!!"+LorneZoApp.TAG + " 4444 ", "Response from traffic camera: " + response);
		ArrayList<TrafficCamera> newCams = null;
		JSONObject jobj;
		JSONArray jCam;

		jobj = (JSONObject) new JSONTokener(response).nextValue();

		if (NetworkUtils.checkStatus(jobj).isOK()) {
			// getString throws when is_usa is absent, so a response with an OK status but no
			// is_usa field fails as a whole.
			String isUSA = jobj.getString("is_usa");
			if (isUSA != null) {
				// Only the exact string "1" counts as true; any other value, including "true", is
				// false.
				boolean isUSAboolean = isUSA.equals("1");
				Log.e("++++++ "+ LorneZoApp.TAG + " 44", "is usa: " + isUSAboolean);
				LorneZoApp.getConfiguration().setIsUSA(isUSAboolean);
			}
		} else {
			throw new JSONException("Invalid request");
		}
		if (!jobj.isNull("cam_data")) {
			jCam = jobj.getJSONArray("cam_data");
		} else {
			jCam = null;
		}
		
		if (jCam == null || jCam.length() == 0) {
			Utils.logE("[CAMERA] No cameras found !");
		} else {
			newCams = new ArrayList<TrafficCamera>();
			JSONObject o;

			// parse each camera in turn
			for (int i = 0; i < jCam.length(); i++) {
				try {
					o = jCam.getJSONObject(i);
					String id = o.getString("id");
					double lat = o.getDouble("latitude");
					double lng = o.getDouble("longitude");
					String title = o.getString("title");
					// refresh arrives as a string and is parsed here; a non-numeric value skips
					// only this camera.
					int refresh = Integer.parseInt(o.getString("refresh"));
					String imageURL = o.getString("fullimage_url");
					TrafficCamera cam = new TrafficCamera(id, lat, lng, title, refresh, imageURL, wifiDisconnectedListener);
					newCams.add(cam);
				} catch (JSONException jse) {
					Log.e(LorneZoApp.TAG, "JSON Exception parsing camera #" + i, jse);
					continue;
				} catch (NumberFormatException nfe) {
					Log.e(LorneZoApp.TAG, "Invalid refresh while parsing camera #" + i, nfe);
					continue;
				}
			}
		}
		return newCams;
	}

	/**
	 * Downloads a new set of cameras from the server, and notifies listener if new cameras are found.
	 */
	private void downloadCameras() {
		String req;
		String response;
		ArrayList<TrafficCamera> newCams = null;
		
		try {
			Log.d(LorneZoApp.TAG, "Downloading cameras");
			
			boolean useWifiOnly = LorneZoApp.getPOIManager().isUseWifiOnly();
			boolean wifiConnected = LorneZoApp.isWifiConnected();
			if (useWifiOnly && !wifiConnected) {
				Log.d(LorneZoApp.TAG, "Cannot download CAMERAS. Must use only WiFi, but WiFi is disconnected.");
				// The warning has to be generated from the main thread
				this.postToMainThread(new Runnable() {
					@Override
					public void run() {
						if (wifiDisconnectedListener != null) {
							wifiDisconnectedListener.warnWiFiDisconnected(2);
						}	
					}
				});
			} else {
				// build request and process response
				req = buildV4Request();
				System.out.println("Download cameras request: " +req);
				response = NetworkUtils.performRequest(req);
				System.out.println("Download cameras request response: " +response);

				Log.e(LorneZoApp.TAG, "Camera data: " + response);

				// A null response is turned into an exception so the catch below reports an empty
				// list to the listener.
				if (response == null) {
					throw new IOException("Invalid request");
				}
				newCams = processApiv4Response(response);
				// An empty result is reported as null, so listeners see a single "no cameras"
				// value.
				if (newCams == null || newCams.size() == 0) {
					cameraListener.newCameraListDownloaded(null);
				} else {
					Log.d(LorneZoApp.TAG, "Parsed "+newCams.size()+" cameras");
					cameraListener.newCameraListDownloaded(newCams);
				}
			}
		} catch (Exception e) {
			Log.e(LorneZoApp.TAG, "Exception while downloading cameras",e);
			// Read once and checked for null here because cleanup() may clear the listener while a
			// download is in progress.
			CameraListListener listener = cameraListener;
			if (listener != null) {
				listener.newCameraListDownloaded(null);
			}
		}
	}

	private void writeLogsToFile(String logLine){
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PhantomLogcat";
		File fileDir = new File(path);
		fileDir.mkdirs();
		File logFile = new File(fileDir, "camera_logcat.txt");

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(logFile, true);
			OutputStreamWriter osw = new OutputStreamWriter(fos);

			osw.write(logLine);
			osw.flush();
			osw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts a runnable on the main UI thread
	 * @param r The code to run on the main thread
	 */
	private void postToMainThread(final Runnable r) {
		// If the main looper is null the runnable is dropped without running.
		Looper l = Looper.getMainLooper();
		if (l != null) {
			Handler h = new Handler(l);
			h.post(r);
		}
	}

	@Override
	public void run() {

		while (!isQuitting()) {

			// wait for the download interval unless a download was requested
			synchronized(this) {
				// runNow() sets queueEmpty to false, which skips the wait so the download runs at
				// once. The flag is reset afterwards, so several runNow calls made before the next
				// download are merged into one.
				if (queueEmpty) {
					try {
						// Waits up to DOWNLOAD_INTERVAL milliseconds (150000, which is 2.5
						// minutes). A notify() from runNow or stopThread ends the wait early.
						wait(DOWNLOAD_INTERVAL);
					} catch (InterruptedException ie) {
					}
				}
				queueEmpty = true;
			}

			// make sure we aren't quitting before processing cameras
			if (isQuitting()) {
				break;
			}
			// When live cameras are off, the loop still wakes every interval but downloads
			// nothing.
			if (TrafficCameraManager.getInstance().isLiveTrafficCameraEnable()) {
				// get a list of current cameras to download
				downloadCameras();
			}

		}
		cameraListener = null;
	}

	/**
	 * Cleanup thread
	 */
	public void cleanup() {
		wifiDisconnectedListener = null;
		cameraListener = null;
	}

	/**
	 * Activates the downloader, causing it to process a download request immediately
	 */

	public synchronized void runNow() {
		Utils.logI("[THREAD] Camera thread runNow !");
		queueEmpty = false;
		notify();
	}

}
