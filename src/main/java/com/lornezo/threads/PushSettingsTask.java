/*
 * Sends the push preferences of a session to the server on a background thread: the on/off state,
 * the nearby-alert state with its distance, and a type list. It reports success or failure to a
 * PushSettingsListener on the UI thread. The task runs as soon as it is constructed, so
 * setPushSettingsListener must be called before the result arrives. The status parsing and the
 * callbacks work the same way as in ManagePushSettingsTimeTask.
 */
package com.lornezo.threads;

import android.os.AsyncTask;
import android.util.Log;

import com.lornezo.interfaces.PushSettingsListener;
import com.lornezo.model.threads.Response;
import com.lornezo.utils.APIV4Wrapper;

import org.json.JSONObject;

public class PushSettingsTask extends AsyncTask<String, Void, Response> {
	private String sessionID;
	private String pushID;
	private boolean pushState;
	private boolean pushNearbyState;
	private int pushNearbyDistance;
	private String types;
	
	private PushSettingsListener mListener;
	
	public PushSettingsTask(String sessionId, String pushId, boolean pushState, boolean pushNearbyState, int pushNearbyDistance, String types) {
		this.sessionID = sessionId;
		this.pushID = pushId;
		this.pushState = pushState;
		this.pushNearbyState = pushNearbyState;
		this.pushNearbyDistance = pushNearbyDistance;
		this.types = types;
		this.execute(null, null, null);
	}

	@Override
	protected Response doInBackground(String... params) {
		// The result defaults to a failure with this text, which is what is reported when the
		// wrapper returns null or parsing throws.
		Response result = new Response();	
		result.success = false;
		result.description = "No response from server";
		try {
			String response = APIV4Wrapper.sendPushSettings(this.sessionID, this.pushID, this.pushState, this.pushNearbyState, this.pushNearbyDistance, this.types);
			Log.d("LORNEZO", "SEND PUSH SETTINGS RESPONSE: " + response);
			
			if (response != null){
				JSONObject json = new JSONObject(response);
				JSONObject status = json.getJSONObject("status");
				String code = status.getString("code");
				// Any code other than "ok" is a failure carrying the server's description; if that
				// key is missing, the default text stays.
				if (code.equals("ok")){
					result.success = true;
					result.description = null;
				} else {
					String description = status.getString("description");
					result.description = description;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void setPushSettingsListener(PushSettingsListener l){
		this.mListener = l;
	}
	
	@Override
	protected void onPostExecute(Response response) {
		if (this.mListener != null && response != null){
			if (!response.success){
				this.mListener.failedSendingPushSettings(response.description);
			}else{
				this.mListener.finishedSendingPushSettings();
			}
		}
		// Releases the listener after a single delivery.
		this.mListener = null;
	}
}
