/*
 * Logs in with a user name, password and Google ID on a background thread, then reports to a
 * listener. On an "ok" status, the session ID, subscription data and email-verified flag from the
 * server, along with the user name and password as given, go to logedIn. Otherwise failedLogingIn
 * gets a message picked by how far the request got.
 */
package com.lornezo.threads;

import android.os.AsyncTask;

import com.lornezo.interfaces.LoginListener;
import com.lornezo.model.threads.LoginResponse;
import com.lornezo.utils.APIV4Wrapper;

import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, LoginResponse> {
	private LoginListener listener;

	public LoginTask(LoginListener listener, String username, String password, String google_id) {
		this.listener = listener;

		execute(username, password, google_id);
	}

	@Override
	protected LoginResponse doInBackground(String... params) {
		LoginResponse response = new LoginResponse();
		response.success = false;
		String description = "No response from server";
		// The response starts as a failure with this message, so paths that never set success
		// report failure.
		response.description = "No response from server";
		
		String username = params[0];
		String password = params[1];
		String googleID = params[2];
		
		try {
			String result = APIV4Wrapper.login(username, password, googleID);
			// On a parse failure the raw server response is reported
			description = result;
			
			// A null result skips parsing and keeps the default message.
			if (result == null) {
				response.description = "No response from server";
			} else {
				JSONObject jsonResponse = new JSONObject(result);

				JSONObject status = jsonResponse.getJSONObject("status");
				if (status.getString("code").equals("ok")) {
					// Login Success
					String session_id = jsonResponse.getString("session_id");
					String subscription_data = jsonResponse.getString("subscription_data");
					boolean is_email_verified = jsonResponse.getBoolean("is_email_verified");
					
					response.success = true;
					response.sessionId = session_id;
					// The email reported is the user name passed in, not a value read from the
					// server.
					response.email = username;
					response.password = password;
					response.subscriptionData = subscription_data;
					response.isEmailVerified = is_email_verified;
				} else {
					// Failed
					description = status.getString("description");
					response.description = description;
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The message depends on where the exception happened: the default text if the login
			// call itself threw, or the raw server reply if parsing failed after it.
			response.description = description;
		}
		
		return response;
	}
	
	public void setLoginListener(LoginListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onPostExecute(LoginResponse result) {
		if (listener == null) return;
		
		if (result == null) return;
		if (result.success == true) {
			listener.logedIn(result.sessionId, result.email, result.password, result.subscriptionData, result.isEmailVerified);
		} else {
			listener.failedLogingIn(result.description);
		}
	}
}
