/*
 * Asks the server to resend the confirmation email for a session on a background thread, then
 * calls resendEmailFinished or resendEmailFailed on a ResendEmailListener on the UI thread.
 */
package com.lornezo.threads;

import android.os.AsyncTask;

import com.lornezo.interfaces.ResendEmailListener;
import com.lornezo.model.threads.ResendEmailResponse;
import com.lornezo.utils.APIV4Wrapper;

import org.json.JSONObject;

public class ResendEmailTask extends AsyncTask<String, Void, ResendEmailResponse> {
	
	private ResendEmailListener mListener;
	
	public ResendEmailTask(ResendEmailListener l, String sessionId){
		this.mListener = l;
		
		// Only the first parameter is read; the two nulls are ignored.
		execute(sessionId, null, null);
	}

	@Override
	protected ResendEmailResponse doInBackground(String... params) {
		String sessionId = params[0];
		
		ResendEmailResponse result = new ResendEmailResponse();
		
		try {
			String response = APIV4Wrapper.resendConfirmationEmail(sessionId);
			
			if (response == null){
				result.success = false;
				result.description = "No response from server";
			} else {
				JSONObject jsonObj = new JSONObject(response);
				
				JSONObject status = jsonObj.getJSONObject("status");
				String statusCode = status.getString("code");
				if (statusCode.equals("ok")){
					result.success = true;
				} else {
					// A refusal from the server gets the same text as a missing response, because
					// the status description is never read.
					result.success = false;
					result.description = "No response from server";
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			result.success = false;
			result.description = "No response from server";
		}	
		
		return result;
	}
	
	public void setResendEmailListener(ResendEmailListener l){
		this.mListener = l;
	}
	
	@Override
	protected void onPostExecute(ResendEmailResponse result) {
		// The listener reference is kept after delivery.
		if (this.mListener != null && result != null){
			if (result.success){
				this.mListener.resendEmailFinished();
			} else {
				this.mListener.resendEmailFailed(result.description);
			}
		}
	}
}
