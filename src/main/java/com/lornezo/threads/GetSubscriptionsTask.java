/*
 * Fetches the subscription lists for a session on a background thread, then reports them or an
 * error message to a listener on the UI thread. The listener is normally given to the constructor,
 * which starts the task at once. On an "ok" status, both the allsubs and free_subscription strings
 * are passed to subscriptionFinished.
 */
package com.lornezo.threads;

import android.os.AsyncTask;

import com.lornezo.interfaces.SubscriptionsListener;
import com.lornezo.model.threads.SubscriptionResponse;
import com.lornezo.utils.APIV4Wrapper;

import org.json.JSONObject;

public class GetSubscriptionsTask extends AsyncTask<String, Void, SubscriptionResponse> {
	
	private SubscriptionsListener mListener;
	
	public GetSubscriptionsTask(SubscriptionsListener listener, String sessionID) {
		mListener = listener;
		execute(sessionID);
	}

	@Override
	protected SubscriptionResponse doInBackground(String... params) {
		// This default message is used for a null response and for any exception.
		String description = "No response from server";
		String sessionID = params[0];
		SubscriptionResponse result = new SubscriptionResponse();
		
		try {
			String response = APIV4Wrapper.getSubscriptions(sessionID);
			if (response == null) {
				result.success = false;
				result.description = description;
			} else {
				JSONObject jsonResponse = new JSONObject(response);
				JSONObject status = jsonResponse.getJSONObject("status");
				if (status.getString("code").equals("ok")) {
					// Success
					String allsubs = jsonResponse.getString("allsubs");
					String freeSubscription = jsonResponse.getString("free_subscription");
					result.success = true;
					result.allSubs = allsubs;
					result.freeSub = freeSubscription;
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
	
	public void setSubscriptionListener(SubscriptionsListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onPostExecute(SubscriptionResponse result) {
		// Without a listener the result is dropped.
		if (mListener == null) return;
		
		if (result == null) return;
		if (result.success == true) {
			mListener.subscriptionFinished(result.allSubs, result.freeSub);
		} else {
			mListener.subscriptionFailed(result.description);
		}
	}
}
