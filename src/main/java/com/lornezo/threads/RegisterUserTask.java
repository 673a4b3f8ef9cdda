/*
 * Registers a user with an email, password and push ID on a background thread. On the UI thread it
 * then either reports a login with the new session to a RegisterUserListener or passes the failure
 * text to it. The three values reach doInBackground as the execute parameters in a fixed order.
 * The listener is given to the constructor and can be replaced through setOnRegisterUserListener
 * before the result arrives.
 */
package com.lornezo.threads;

import android.os.AsyncTask;

import com.lornezo.interfaces.RegisterUserListener;
import com.lornezo.model.threads.RegisterResponse;
import com.lornezo.utils.APIV4Wrapper;

import org.json.JSONObject;

public class RegisterUserTask extends AsyncTask<String, Void, RegisterResponse> {
	
	private RegisterUserListener mListener;
	
	public RegisterUserTask(RegisterUserListener l, String email, String password, String pushId){
		this.mListener = l;
		
		execute(email, password, pushId);
	}

	@Override
	protected RegisterResponse doInBackground(String... params) {
		// Reads in the same order as the constructor's execute call: email, password, push ID.
		String email = params[0];
		String password = params[1];
		String pushId = params[2];
		
		RegisterResponse result = new RegisterResponse();
		String description = "No response from server";
		try {
			String response = APIV4Wrapper.register(email, password, pushId);
			if (response == null){
				result.success = false;
				result.description = description;
			} else {
				JSONObject jsonObj = new JSONObject(response);
				
				JSONObject status = jsonObj.getJSONObject("status");
				String statusCode = status.getString("code");
				if (statusCode.equals("ok")){
					// A success status without session_id or subscription_data throws here, and
					// the catch reports it with the default failure text.
					String sessionId = jsonObj.getString("session_id");
					String subscriptionData = jsonObj.getString("subscription_data");
					
					result.success = true;
					result.sessionId = sessionId;
					result.email = email;
					result.password = password;
					result.subscriptionData = subscriptionData;
					// A newly registered account is always reported as not yet verified.
					result.isEmailVerified = false;
				} else {
					String des = status.getString("description");
					result.success = false;
					result.description = des;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			result.success = false;
			result.description = description;
		}	
		
		return result;
	}
	
	public void setOnRegisterUserListener(RegisterUserListener l){
		this.mListener = l;
	}
	
	@Override
	protected void onPostExecute(RegisterResponse result) {
		// The listener reference is not cleared after delivery.
		if (this.mListener != null && result != null){
			if (result.success){
				this.mListener.logedIn(result.sessionId, 
						result.email, 
						result.password, 
						result.subscriptionData,
						result.isEmailVerified
						);
			} else {
				this.mListener.registerFailed(result.description);
			}
		}	
	}

}
