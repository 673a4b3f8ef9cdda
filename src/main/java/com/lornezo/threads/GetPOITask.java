/*
 * Fetches a single POI by ID for a session on a background thread and hands the whole response
 * object to one listener callback. APIV4Wrapper builds the request string and NetworkUtils sends
 * it. The reply must pass NetworkUtils.checkStatus, after which the first entry of poi_data
 * becomes a POI. Any failure leaves the response at its defaults: success false with a default
 * description.
 */
package com.lornezo.threads;

import android.os.AsyncTask;

import com.lornezo.interfaces.POIResponseListener;
import com.lornezo.model.POI;
import com.lornezo.model.threads.POIResponse;
import com.lornezo.network.NetworkUtils;
import com.lornezo.utils.APIV4Wrapper;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetPOITask extends AsyncTask <Void, Void, POIResponse> {
	private String mSessionID;
	private int mPOIId;
	
	private POIResponseListener mListener;
	
	public GetPOITask(String sessionID, int id) {
		mSessionID = sessionID;
		mPOIId = id;
		
		// The AsyncTask parameters are unused; the inputs travel through the fields set just
		// above.
		execute(null, null, null);
	}

	@Override
	protected POIResponse doInBackground(Void... params) {
		POIResponse response = new POIResponse();
		response.success = false;
		response.description = "No response from the server";
		
		String requestString = APIV4Wrapper.buildGetPOIRequest(mSessionID, mPOIId);
		
		try {
			String responseString = NetworkUtils.performRequest(requestString);
			
            JSONTokener tokener = new JSONTokener(responseString);
            // The cast throws if the top-level JSON value is not an object, and that is caught
            // below like any other failure.
            JSONObject jsonResponse = (JSONObject) tokener.nextValue();
            // A status that is not OK is turned into an exception, so it shares the single failure
            // path.
            if (!NetworkUtils.checkStatus(jsonResponse).isOK()) throw new JSONException("Response is not OK!");
            
            // Only the first element of poi_data is used; an empty array throws and ends as a
            // failure.
            JSONObject poiData = jsonResponse.getJSONArray("poi_data").getJSONObject(0);
            
            int id = poiData.getInt("id");
            double latitude = poiData.getDouble("latitude");
            double longitude = poiData.getDouble("longitude");
            int direction = poiData.getInt("direction");
            int type = poiData.getInt("type");
            String icon = poiData.getString("icon");
            
            // The constructor takes type before direction, the reverse of the order in which they
            // are read above.
            POI poi = new POI(id, latitude, longitude, type, direction, icon);
            response.success = true;
            response.description = null;
            response.poi = poi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return response;
	}
	
	public void setOnPOIResponseListener(POIResponseListener listener) {
		this.mListener = listener;
	}
	
	@Override
	protected void onPostExecute(POIResponse poiResponse) {
		if (mListener != null && poiResponse != null) mListener.onDone(poiResponse);
		
		// The listener is cleared after delivery so the finished task no longer holds it.
		mListener = null;
	}
}
