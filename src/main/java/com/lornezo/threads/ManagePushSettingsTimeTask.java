/*
 * Sends a push block setting, made of a key and an array of days, for one session and push ID to
 * the server on a background thread, and reports the outcome to a PushSettingsListener on the UI
 * thread. The constructor starts the task itself, so it has to be created on the UI thread, and a
 * listener set through setPushSettingsListener is only used if it is set before onPostExecute
 * runs.
 */
package com.lornezo.threads;

import android.os.AsyncTask;
import android.util.Log;

import com.lornezo.interfaces.PushSettingsListener;
import com.lornezo.model.threads.Response;
import com.lornezo.utils.APIV4Wrapper;

import org.json.JSONObject;

public class ManagePushSettingsTimeTask extends AsyncTask<String, Void, Response> {
	private String sessionID;
    private String[] days;
    private String key;
    int pushID;
    private PushSettingsListener mListener;

    public ManagePushSettingsTimeTask(String sessionId, int pushID, String key, String[] days){
    	this.sessionID = sessionId;
    	this.pushID = pushID;
        this.days = days;
        this.key = key;
    	// Starting here means each instance runs once, as soon as it is built; doInBackground
    	// ignores the null params and reads the fields instead.
    	this.execute(null, null, null);
    }
    
	@Override
	protected Response doInBackground(String... params) {
		// The result starts as a failure with this text, so the listener gets it when the wrapper
		// returns null or any parsing step throws.
		Response result = new Response();	
		result.success = false;
		result.description = "No response from server";
		try {
			String response = APIV4Wrapper.sendPushBlockSettings(sessionID, pushID, this.key , this.days);
			Log.d("LORNEZO","SEND PUSH TIME SETTINGS RESPONSE: " + response);
			if (response != null){
				JSONObject json = new JSONObject(response);
				JSONObject status = json.getJSONObject("status");
				String code = status.getString("code");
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
		// Releases the listener once the result has been delivered.
		this.mListener = null;
	}
}
