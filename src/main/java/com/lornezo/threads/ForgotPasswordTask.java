/*
 * Asks the server to start a password reset for a user name on a background thread, then reports
 * success or a message to a listener. The constructor URL-encodes the name as UTF-8, which can
 * throw UnsupportedEncodingException, before it starts the task. doInBackground parses the JSON
 * status, and onPostExecute picks the callback from the success flag.
 */
package com.lornezo.threads;

import android.os.AsyncTask;

import com.lornezo.interfaces.ForgotPasswordListener;
import com.lornezo.model.threads.ForgotPasswordResponse;
import com.lornezo.utils.APIV4Wrapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordTask extends AsyncTask<String, Void, ForgotPasswordResponse> {
	private ForgotPasswordListener mListener;

	public ForgotPasswordTask(ForgotPasswordListener listener, String userName) throws UnsupportedEncodingException {
		mListener = listener;
		String encodedUserName = URLEncoder.encode(userName, "UTF-8");
		// Only params[0] is read; the two nulls are ignored.
		execute(encodedUserName, null, null);
	}

	@Override
	protected ForgotPasswordResponse doInBackground(String... params) {
		ForgotPasswordResponse response = new ForgotPasswordResponse();
		String userName = params[0];
		
		try {
			String result = APIV4Wrapper.forgotPassword(userName);
			
			if (result == null) {
				response.success = false;
				response.description = "No response from server";
			} else {
				JSONObject jsonResponse = new JSONObject(result);
				JSONObject status = jsonResponse.getJSONObject("status");
				if (status.getString("code").equals("ok")) {
					// Success
					response.success = true;
				} else {
					// Failed
					response.success = false;
					response.description = status.getString("description");
				}	
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Only an IOException sets a message here; JSON and other exceptions leave the
			// response fields as they were before the exception.
			response.description = "No internet connection!";
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	public void setForgotPasswordListener(ForgotPasswordListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onPostExecute(ForgotPasswordResponse result) {
		if (mListener == null) return;
		
		if (result == null) return;
		// The success callback carries no data, so only the failure path passes a description.
		if (result.success == true) {
			mListener.forgotPasswordFinished();
		} else {
			mListener.forgotPasswordFailed(result.description);
		}
	}

}
