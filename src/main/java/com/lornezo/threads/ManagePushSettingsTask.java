/*
 * Sends a session's push notification settings to the server on a background thread, then reports
 * success or a message to a listener. The settings are stored in fields by the constructor, which
 * then starts the task, so the AsyncTask parameters carry nothing. The response stays a failure
 * unless the server's status code is "ok".
 */
package com.lornezo.threads;

import android.os.AsyncTask;
import android.util.Log;

import com.lornezo.interfaces.PushSettingsListener;
import com.lornezo.model.threads.Response;
import com.lornezo.utils.APIV4Wrapper;

import org.json.JSONObject;

public class ManagePushSettingsTask extends AsyncTask <String, Void, Response> {
	private String sessionID;
	private String pushID;
	private boolean pushState;
	private boolean pushNearbyState;
	private int pushNearbyDistance;
	private String types;
	
	private PushSettingsListener mListener;
		
	public ManagePushSettingsTask(String sessionID,
								String pushID, 
								boolean pushState,
								boolean pushNearbyState,
								int pushNearbyDistance,
								String types) {
		this.sessionID = sessionID;
		this.pushID = pushID;
		this.pushState = pushState;
		this.pushNearbyState = pushNearbyState;
		this.pushNearbyDistance = pushNearbyDistance;
		this.types = types;
		
		// The three null parameters are ignored; doInBackground reads the fields instead.
		execute(null, null, null);
	}

	@Override
	protected Response doInBackground(String... params) {
		Response result = new Response();
		// These defaults remain when the reply is null or any exception is thrown.
		result.success = false;
		result.description = "No response from server";
		
		try {
			String response = APIV4Wrapper.sendPushSettings(this.sessionID, 
														this.pushID, 
														this.pushState, 
														this.pushNearbyState, 
														this.pushNearbyDistance, 
														this.types);
			Log.d("LORNEZO", "SEND PUSH SETTINGS RESPONSE: " + response);
			
			if (response != null) {
				JSONObject responseJson =  new JSONObject(response);
				JSONObject statusJson = responseJson.getJSONObject("status");
				if (statusJson.getString("code").equals("ok")) {
					result.success = true;
					// The description is cleared on success, so only failures carry a message.
					result.description = null;
				} else {
					result.description = statusJson.getString("description");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void setPushSettingsListener(PushSettingsListener listener) {
		this.mListener = listener;
	}
	
	@Override
	protected void onPostExecute(Response result) {
		if (mListener != null && result != null) {
			if (!result.success) {
				mListener.failedSendingPushSettings(result.description);
			} else {
				mListener.finishedSendingPushSettings();
			}
		}
		
		// The listener is cleared after delivery so the finished task no longer holds it.
		mListener = null;
	}

}
