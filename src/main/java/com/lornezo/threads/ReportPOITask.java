/*
 * Submits a user's POI report on a background thread. When the server accepts it, the task builds
 * a local POI from the reported position and type plus the server's new ID, and logs a Flurry
 * analytics event. It then passes a ReportedPOIResponse to a POIReportListener on the UI thread.
 * The ReportPoiData given to the constructor is the only input, and doInBackground ignores the
 * null execute params.
 */
package com.lornezo.threads;

import android.os.AsyncTask;

import com.flurry.android.FlurryAgent;
import com.lornezo.activities.ReportPoiData;
import com.lornezo.interfaces.POIReportListener;
import com.lornezo.model.POI;
import com.lornezo.model.threads.ReportedPOIResponse;
import com.lornezo.utils.APIV4Wrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReportPOITask extends AsyncTask<String, Void, ReportedPOIResponse> {
	
	private POIReportListener mListener;
	private ReportPoiData reportPoiData;
	
	public ReportPOITask(ReportPoiData data) {
		this.reportPoiData = data;
		execute(null, null, null);
	}
	
	@Override
	protected ReportedPOIResponse doInBackground(String... params) {
		ReportedPOIResponse result = new ReportedPOIResponse();
		
		try {
			String response = APIV4Wrapper.report(this.reportPoiData);
			if (response == null){
				result.success = false;
				result.description = "No response from server";
			} else {
				System.out.println("Report response: " + response);
				JSONObject jsonObj = new JSONObject(response);
				
				JSONObject status = jsonObj.getJSONObject("status");
				String statusCode = status.getString("code");
				if (statusCode.equals("ok")){
					// Only the ID comes from the server; the position and type are taken from the
					// local report data.
					int userPoiId = jsonObj.getInt("id");
					double lat = this.reportPoiData.getLat();
					double lon = this.reportPoiData.getLon();
					
					int type = this.reportPoiData.getPoiType().getId();
					// The new POI gets the default direction and the "green" icon, not values from
					// the server.
					double direction = POI.DIRECTION_DEFAULT;
					
					POI poi = new POI(userPoiId, lat, lon, type, direction, "green");
	
					Map<String, String> eventParams = new HashMap<String, String>();
					eventParams.put("POI Type", POI.getPOITypeStr(poi.getPOIType()));
					// The event is logged only for a report the server accepted, tagged with the
					// POI type name.
					FlurryAgent.logEvent("POI Report", eventParams);
					
					result.success = true;
					result.description = "No response from server";
					result.enforcmentType = type;
					result.poi = poi;
				} else {
					String des = status.getString("description");
					result.success = false;
					result.description = des;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			result.success = false;
			// An unparsable response or a missing id is reported as if the server had not
			// answered.
			result.description = "No response from server";
		}
		
		return result;
	}
	
	public void setReportedPOIListener(POIReportListener l){
		this.mListener = l;
	}
	
	@Override
	protected void onPostExecute(ReportedPOIResponse result) {
		super.onPostExecute(result);
		
		if (this.mListener != null && result != null){
			this.mListener.newPOIReported(result);
			// The listener is cleared only when a result is delivered, so a null result leaves it
			// attached.
			this.mListener = null;
		}
	}
}
