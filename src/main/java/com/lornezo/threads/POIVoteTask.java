/*
 * Sends a vote or delete request for a POI to a URL given by the caller on a background thread,
 * and hands a POIDeletedResponse to a POIDeleteListener on the UI thread. The constructor stores
 * the vote context and executes right away with the URL as the only parameter. doInBackground
 * fills the response from those fields plus the server status, and onPostExecute delivers it and
 * then clears the listener.
 */
package com.lornezo.threads;

import android.os.AsyncTask;
import android.util.Log;

import com.lornezo.interfaces.POIDeleteListener;
import com.lornezo.model.POI;
import com.lornezo.model.threads.POIDeletedResponse;
import com.lornezo.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class POIVoteTask extends AsyncTask<String, Void, POIDeletedResponse> {
	public static final int VOTE_CONFIRM = 2;
	public static final int SUBMIT_PROBLEM = 4;
	
	private boolean alertAudio;
	private int voteScore;
	private String poiType;
	private POI mPOI;
	private boolean mIsDelete = false;
	
	private POIDeleteListener mPOIDeleteListener;
	
	public POIVoteTask(String url, boolean alertAudio, int voteScore, String poiType, POI poi, boolean isDelete){
		this.alertAudio = alertAudio;
		this.voteScore = voteScore;
		this.poiType = poiType;
		this.mPOI = poi;
		this.mIsDelete = isDelete;
		execute(url);
	}
	
	@Override
	protected POIDeletedResponse doInBackground(String... params) {
		POIDeletedResponse result = new POIDeletedResponse();
		// These are set before the request, so the listener gets the POI, the audio flag and the
		// delete flag even when the request fails.
		result.description = null;
		result.alertAudio = this.alertAudio;
		result.poi = this.mPOI;
		result.deleted = mIsDelete;
		
		String url = params[0];
		
		try {
			String dataStr = NetworkUtils.performRequest(url);
			Log.d("PA", "Vote response data: " + dataStr);
			
			// If the body does not parse to a JSON object, an exception is thrown and the catch
			// below turns it into a failed vote.
			JSONObject jsonData = (JSONObject) new JSONTokener(dataStr).nextValue();
			if (!NetworkUtils.checkStatus(jsonData).isOK()) {
				throw new JSONException("Response is not OK!");
			}
			
			// poiType and score are set only on success, so a failed response leaves them at their
			// defaults.
			result.poiType = this.poiType;
			result.score = this.voteScore;
			result.success = true;
			result.description = !result.deleted ? "Thanks for your vote" : "Successfully deleted";
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PA", "Invalid Request");
			result.success = false;
			// Votes and deletes share this failure text.
			result.description = "Your vote failed";
		}

		return result;
	}
	
	public void setPOIDeleteListener(POIDeleteListener l){
		this.mPOIDeleteListener = l;
	}
	
	@Override
	protected void onPostExecute(POIDeletedResponse response) {
		if (this.mPOIDeleteListener != null && response != null){
			this.mPOIDeleteListener.voted(response);
		}
		this.mPOIDeleteListener = null;
	}
}
