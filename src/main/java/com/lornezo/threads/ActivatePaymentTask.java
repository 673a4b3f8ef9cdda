/*
 * Sends a purchase receipt and its signature for a session to the server on a background thread,
 * then reports success or failure to a listener on the UI thread. The three inputs pass through
 * execute in a fixed order (session ID, receipt, signature) and are read back by index in
 * doInBackground. On success the subscription data string travels in the result's description
 * field, which onPostExecute hands to activationPaymentFinished.
 */
package com.lornezo.threads;

import android.os.AsyncTask;
import android.util.Log;

import com.lornezo.interfaces.ActivatePaymentListener;
import com.lornezo.model.threads.ActivatePaymentResult;
import com.lornezo.utils.APIV4Wrapper;

import org.json.JSONObject;

public class ActivatePaymentTask extends AsyncTask<String, Void, ActivatePaymentResult> {
	private ActivatePaymentListener mListener;

	public ActivatePaymentTask(String sessionID, String receipt, String signature) {
		execute(sessionID, receipt, signature);
	}

	@Override
	protected ActivatePaymentResult doInBackground(String... params) {
		ActivatePaymentResult result = new ActivatePaymentResult();
		// This default message is kept for a null response and for every exception path.
		String description = "No response from server";
		String sessionID = params[0];
		String receiptData = params[1];
		String receiptSignature = params[2];
		
		try {
			Log.d("PAYMENT SD, SIGNATURE:", receiptData + " " + receiptSignature);
			String response = APIV4Wrapper.activatePayment(sessionID, receiptData, receiptSignature);
			Log.d("PAYMENT RESPONSE:" , response);
			
			if (response == null) {
				result.success = false;
				result.description = description;
			} else {
				JSONObject jsonResponse = new JSONObject(response);
				Log.d("PAYMENT RESPONSEJSON:" ,jsonResponse.toString());
				JSONObject status = jsonResponse.getJSONObject("status");
				Log.d("PAYMENT RESPONSE STATUS OBJECT:", status.toString());
				String statuscode = status.getString("code");
				Log.d("PAYMENT RESPONSE STATUS CODE:" , statuscode);
				if (statuscode.equals("ok")) {
					// Success
					String subscription_data = jsonResponse.getString("subscription_data");
					Log.d("PAYMENT RESPONSE SUBSCRIPTION DATA:" , subscription_data);
					result.success = true;
					// The description field doubles as the payload on success, so
					// activationPaymentFinished receives subscription data rather than an error
					// text.
					result.description = subscription_data;
					Log.d("INAPP", "OK");
				} else {
					// Failed
					description = status.getString("description");
					Log.d("PAYMENT RESPONSE DESCRIPTION:",description);
					result.success = false;
					result.description = description;
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ERROR ON PAYMENT",e.toString());
			// Any failure here, including a missing status or subscription_data key, reports the
			// default text, not the exception message.
			result.success = false;
			result.description = description;
		}
		
		return result;
	}
	
	public void setActivatePaymentListener(ActivatePaymentListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onPostExecute(ActivatePaymentResult result) {
		// Without a listener the result is dropped.
		if (mListener == null) return;
		
		if (result == null) return;
		if (result.success == true) {
			mListener.activationPaymentFinished(result.description);
		} else {
			mListener.activationPaymentFailed(result.description);
		}
	}

}
