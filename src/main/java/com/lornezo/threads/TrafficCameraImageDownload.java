package com.lornezo.threads;

import android.util.Log;

import com.lornezo.LorneZoApp;
import com.lornezo.interfaces.WiFiDisconnectedListener;
import com.lornezo.model.TrafficCamera;
import com.lornezo.network.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Processes traffic camera image download requests
 *
 */
public class TrafficCameraImageDownload extends Thread {

	/** Camera for which to download an image */
	private TrafficCamera cam;
	
	/** The request to execute to download the imageURL */
	private String req;
	
	/** WiFi Disconnected listener */
	private WiFiDisconnectedListener wifiDisconnectedListener = null;
	
	/**
	 * Creates a new download request for a camera
	 * @param cam Camera to download image on
	 * @param req Request to use to download camera
	 * @param wifiDisconnectedListener Listener to warn when WiFi is required but disconnected
	 */
	public TrafficCameraImageDownload(TrafficCamera cam, String req, WiFiDisconnectedListener wifiDisconnectedListener) {
		this.cam = cam;
		this.req = req;
		this.wifiDisconnectedListener = wifiDisconnectedListener;
		setName("TrafficCameraImageDownload");
	}
	
	@Override
	public void run() {
		// Stays null when the WiFi-only rule blocks the download, so the finally block only closes
		// a stream that was really opened.
		InputStream is = null;
		try {
			boolean useWifiOnly = LorneZoApp.getPOIManager().isUseWifiOnly();
			boolean wifiConnected = LorneZoApp.isWifiConnected();
			if (useWifiOnly && !wifiConnected) {
				Log.d(LorneZoApp.TAG, "Cannot download CAMERAS. Must use only WiFi, but WiFi is disconnected.");
				if (wifiDisconnectedListener != null) {
					// Code 3 marks a warning from a single camera image download; the list thread
					// uses 2. This call runs on this worker thread, not the main thread.
					wifiDisconnectedListener.warnWiFiDisconnected(3);
				}
			} else {
				// build request and process response
				is = NetworkUtils.performTrafficCamRequest(req);
				cam.loadImageComplete(is);
			}
			
		} catch (Exception e) {
			Log.w(LorneZoApp.TAG, "Exception while downloading camera image");
			// The camera is told that the load ended, so a later refresh can try again.
			cam.loadImageComplete(null);
		} finally {
			try {
				if (is != null) is.close();
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Dropping the camera reference lets this finished thread stop holding the camera and its
		// image.
		System.gc();
		cam = null;
	}
	
}
