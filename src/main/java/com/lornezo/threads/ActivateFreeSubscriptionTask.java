/*
 * Asks the server to activate a free subscription for a session on a background thread, then
 * reports the outcome to a listener on the UI thread. The constructor starts the task at once, so
 * a listener added later through the setter is used only if it is set before onPostExecute runs.
 * doInBackground turns the server's JSON into a result object, and its success flag picks which
 * listener callback fires.
 */
package com.lornezo.threads;

import android.os.AsyncTask;

import com.lornezo.interfaces.ActivateFreeSubscriptionListener;
import com.lornezo.model.threads.ActivateFreeSubscriptionResult;
import com.lornezo.utils.APIV4Wrapper;

import org.json.JSONObject;

public class ActivateFreeSubscriptionTask extends AsyncTask<String, Void, ActivateFreeSubscriptionResult> {
	private ActivateFreeSubscriptionListener mListener;

	public ActivateFreeSubscriptionTask(String sessionID) {
		// Running execute in the constructor means each instance runs exactly once, because
		// AsyncTask refuses a second execute on the same task.
		execute(sessionID);
	}

	@Override
	protected ActivateFreeSubscriptionResult doInBackground(String... params) {
		ActivateFreeSubscriptionResult result = new ActivateFreeSubscriptionResult();
		// This default message is reported for a null response and for any exception, including
		// JSON parse errors and missing keys.
		String description = "No response from server";
		String sessionID = params[0];
		
		try {
			String response = APIV4Wrapper.activateFreeSubscription(sessionID);
			
			if (response == null) {
				result.success = false;
				result.description = description;
			} else {
				JSONObject jsonResponse = new JSONObject(response);
				JSONObject status = jsonResponse.getJSONObject("status");
				// Only a status code of exactly "ok" counts as success; any other code reports the
				// server's own description.
				if (status.getString("code").equals("ok")) {
					// Success
					String subscription_data = jsonResponse.getString("subscription_data");
					result.success = true;
					result.setSubscriptionData(subscription_data);
				} else {
					// Failed
					description = status.getString("description");
					result.success = false;
					result.description = description;
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.success = false;
			result.description = description;
		}
		
		return result;
	}
	
	public void setActivateFreeSubscriptionListener(ActivateFreeSubscriptionListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onPostExecute(ActivateFreeSubscriptionResult result) {
		// Without a listener the result is dropped silently.
		if (mListener == null) return;
		
		if (result == null) return;
		if (result.success == true) {
			mListener.activatingFreeSubscriptionFinished(result.getSubscriptionData());
		} else {
			mListener.activatingFreeSubscriptionFailed(result.description);
		}
	}

}
