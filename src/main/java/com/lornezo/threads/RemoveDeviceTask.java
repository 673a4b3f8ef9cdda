/*
 * Asks the server to remove the device tied to a session on a background thread, and reports the
 * result to a RemoveDeviceListener on the UI thread. The session ID is the only execute parameter.
 */
package com.lornezo.threads;

import android.os.AsyncTask;

import com.lornezo.interfaces.RemoveDeviceListener;
import com.lornezo.model.threads.RemoveDeviceResponse;
import com.lornezo.utils.APIV4Wrapper;

import org.json.JSONObject;

public class RemoveDeviceTask extends AsyncTask<String, Void, RemoveDeviceResponse> {
	
	private RemoveDeviceListener mListener;
	
	public RemoveDeviceTask(RemoveDeviceListener l, String sessionId){
		this.mListener = l;
		
		execute(sessionId);
	}

	@Override
	protected RemoveDeviceResponse doInBackground(String... params) {
		String sessionId = params[0];
		
		// Used both when the wrapper returns null and when anything in the try block throws.
		String description = "No response from server";
		RemoveDeviceResponse result = new RemoveDeviceResponse();
		
		try {
			String response = APIV4Wrapper.removeDevice(sessionId);
			
			if (response == null){
				result.success = false;
				result.description = description;
			} else {
				JSONObject jsonObj = new JSONObject(response);
				
				JSONObject status = jsonObj.getJSONObject("status");
				String statusCode = status.getString("code");
				if (statusCode.equals("ok")){
					result.success = true;
				} else {
					String des = status.getString("description");
					result.success = false;
					result.description = des;
					// The status code is recorded only for failures the server reports; on the
					// null-response and exception paths it is not set.
					result.code = statusCode;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			result.success = false;
			result.description = description;
		}	
		
		return result;
	}
	
	public void setOnRemoveDeviceListener(RemoveDeviceListener l){
		this.mListener = l;
	}
	
	@Override
	protected void onPostExecute(RemoveDeviceResponse result) {
		if (this.mListener != null && result != null){
			if (result.success){
				this.mListener.removeDeviceFinished();
			} else {
				this.mListener.removeDeviceFailed(result.code, result.description);
			}
		}
	}
}
