/*
 * Builds request URLs for the radar service's v4 API and performs them, returning the raw response
 * body as a String. Each URL starts with BASE_URL plus an endpoint path. Registration and login
 * send form fields in a POST body through performRequestWithPost and getQuery. Every other call
 * appends its parameters as a query string and hands the URL to NetworkUtils.performRequest. Most
 * failures are printed and turned into a null return instead of being thrown, so callers must
 * handle null results.
 */
package com.lornezo.utils;

import android.content.ContentValues;
import android.os.Build;
import android.util.Log;

import com.lornezo.LorneZoApp;
import com.lornezo.activities.ReportPoiData;
import com.lornezo.model.POI;
import com.lornezo.network.NetworkUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public class APIV4Wrapper {
	
	/**
	 * The JVM system property "lornezo.api.url" overrides the default base, which must end with
	 * "/" because endpoint paths are appended directly.
	 */
	private static String BASE_URL = System.getProperty("lornezo.api.url", "https://api.radar-service.example/api/v4/");
	
	public static String buildUrl(String request) {
		return BASE_URL + request;
	}

	/**
	 * Only builds the URL and sends nothing. The session id is appended as given, without URL
	 * encoding.
	 */
	public static String buildGetPOIRequest(String sessionId, int poiID) {
		return buildUrl("user/get_poi") + "?session_id="+sessionId+"&id="+poiID;
	}
	
	/**
	 * Gives the same URL that vote() builds, so callers can hand it to their own task instead of
	 * sending it here.
	 */
	public static String buildVoteRequest(String sessionId, int weight, int poiID) {
		String request = buildUrl("poi/vote") + "?session_id=" + sessionId;
		request = request + "&poi_id=" + poiID;
		return request + "&vote=" + weight;
	}

	/**
	 * Adds "output=json" to params, so the caller's ContentValues is changed. Returns the response
	 * body on success. Any IOException before the response is read, including a malformed URL,
	 * returns "No internet connection!". Failures while reading return null, as do any other
	 * exceptions.
	 */
	public static String performRequestWithPost(String urlStr, ContentValues params) {
		
		Log.d("REQUEST", ""+urlStr);
		
        HttpURLConnection urlConnection = null;
        
    	try {
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection(); 
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// Chunk length 0 lets HttpURLConnection choose its default chunk size, so the body
			// length need not be known up front.
			urlConnection.setChunkedStreamingMode(0);
			urlConnection.setReadTimeout(5000);
			urlConnection.setConnectTimeout(5000);
			
			// Added before getQuery runs, so it is encoded into the body along with the caller's
			// fields.
			params.put("output", "json");
	    
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(getQuery(params));
			writer.flush();
			// The writer is closed before getInputStream, so the whole body is sent before the
			// response is awaited.
			writer.close();
			os.close();
	    
			try {
				
				InputStream in = urlConnection.getInputStream();
				return NetworkUtils.convertStreamToString(in);
				
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				// Runs whether reading succeeds or fails; afterwards control reaches the final
				// return null unless a body was already returned.
				urlConnection.disconnect();
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			return "No internet connection!";
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		return null;
	}

	/**
	 * Joins the entries as key=value pairs separated by "&", each part URL-encoded as UTF-8. For
	 * example, email "a b" and output "json" give "email=a+b&output=json". Pairs follow keySet
	 * iteration order rather than the order they were put. An empty map yields "".
	 */
	private static String getQuery(ContentValues params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		Iterator<String> it = params.keySet().iterator();

	    while(it.hasNext())
	    {
	        // The first flag keeps a leading "&" off the result.
	        if (first)
	            first = false;
	        else
	            result.append("&");
	        String key = it.next();
	        result.append(URLEncoder.encode(key, "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(params.getAsString(key), "UTF-8"));
	    }

	    return result.toString();
	}

	public static String register(String user, String password, String deviceId) {
		String url = buildUrl("user/register");
		ContentValues params = new ContentValues();
		
		params.put("device_id", deviceId);
		params.put("email", user);
		params.put("password", password);
		// For example, on an Android 9 device this sends "Android 9".
		params.put("os_version", "Android " + Build.VERSION.RELEASE);
		return APIV4Wrapper.performRequestWithPost(url, params);
	}
	
	public static String login(String user, String password, String deviceId) {
		String url = buildUrl("user/login");
		Log.e("LOGIN", ""+ url);
		ContentValues params = new ContentValues();
		
		params.put("email", user);
		params.put("password", password);
		params.put("device_id", deviceId);
		params.put("os_version", "Android " + Build.VERSION.RELEASE);
		return APIV4Wrapper.performRequestWithPost(url, params);
	}

	public static String logout(String sessionId) {
		String url = buildUrl("user/logout") + "?session_id=" + sessionId;

		try {
			return NetworkUtils.performRequest(url);
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return null;
	}

	public static String report(ReportPoiData reportData) {
		String sessionId = reportData.getSessionID();

		double latitude = reportData.getLat();
		double longitude = reportData.getLon();
		// The direction is always POI.DIRECTION_DEFAULT, whatever the report data holds.
		int direction = POI.DIRECTION_DEFAULT;
		int poiType = reportData.getPoiType().getId();

		String url = buildUrl("poi/report") + "?session_id=" + sessionId;

		// Doubles are appended with Double.toString, so 52.5 becomes "52.5".
		url = url + "&latitude=" + latitude;
		url = url + "&longitude=" + longitude;
		url = url + "&direction=" + direction;
		url = url + "&enforcement_type=" + poiType;
		
		try {
			return NetworkUtils.performRequest(url);
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return null;
	}

	public static String vote(String sessionId, int poiId, int vote) {
		String url = buildUrl("poi/vote") + "?session_id=" + sessionId;

		url = url + "&poi_id=" + poiId;
		url = url + "&vote=" + vote;
		
		try {
			return NetworkUtils.performRequest(url);
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return null;
	}

	public static String search(String sessionId, double centerLat, double centerLon,
			double southWestLat, double southWestLon, double northEastLat,
			double northEastLon, int limit, String order, String types) {
		String url = buildUrl("poi/search") + "?session_id=" + sessionId;

		url = url + "&lat=" + centerLat;
		url = url + "&lng=" + centerLon;
		url = url + "&lat_sw=" + southWestLat;
		url = url + "&lng_sw=" + southWestLon;
		url = url + "&lat_ne=" + northEastLat;
		url = url + "&lng_ne=" + northEastLon;
		url = url + "&limit=" + limit;
		// order and types are appended exactly as passed, with no encoding.
		url = url + "&order=" + order;
		url = url + "&types=" + types;
		
		try {
			return NetworkUtils.performRequest(url);
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return null;
	}

	public static String activateSubscription(String sessionId, String pin) {
		
		String url = buildUrl("user/activate_subs") + "?session_id="+sessionId;
		
		url = url + "&pin="+pin;
		
		try {
			return NetworkUtils.performRequest(url);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return null;
	}

	public static String getSubscriptions(String sessionId) {
		
		String url = buildUrl("user/get_subscriptions") + "?session_id="+sessionId;
		
		try {
			return NetworkUtils.performRequest(url);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
		return null;
	}

	public static String activateFreeSubscription(String sessionId) {
		
		String url = buildUrl("user/activate_free_subs") + "?session_id="+sessionId;
		
		// Always requests free subscription id 1.
		url = url + "&free_sub_id=1";
		
		try {
			return NetworkUtils.performRequest(url);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public static String activatePayment(String sessionId, String data, String signature) {
		Log.d("ACTIVATE PAYMENT:", "before build url");
		String url = buildUrl("user/google_iap") + "?session_id="+sessionId;
		// The signed data and signature are URL-encoded so that characters such as &, = or + in
		// them don't split or alter the query. The one-argument encode uses the platform default
		// charset.
		String encodedData = URLEncoder.encode(data);
		url = url + "&signed_data=" + encodedData;
		
		String encodedSig = URLEncoder.encode(signature);
		url = url + "&signature=" + encodedSig;
		
		try {
			return NetworkUtils.performRequest(url);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static String resendConfirmationEmail(String sessionId) {
		String url = buildUrl("user/resend_email") + "?session_id="+sessionId;
		try {
			return NetworkUtils.performRequest(url);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String removeDevice(String sessionId) {
		String url = buildUrl("user/remove_device") + "?session_id="+sessionId;
		try {
			return NetworkUtils.performRequest(url);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike the other calls, an IOException from the request reaches the caller. Only
	 * IllegalStateException is caught here.
	 */
	public static String forgotPassword(String email ) throws IOException {
		String url = buildUrl("user/forgot_pass") + "?email=" + email;
		try {
			return NetworkUtils.performRequest( url );
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String sendPushSettings(String session, String pushString, boolean pushGlobalEnabled, boolean pushAlertsEnabled, int pushAlertsDistance, String pushAlerts ) {

		String url = buildUrl("user/push") + "?session_id="+session;
		
		url = url + "&push_id="+pushString;
		
		// Booleans are sent as "1" or "0".
		String pushEnabled = "0";
		if (pushGlobalEnabled) {
			pushEnabled = "1";
		}
		
		url = url + "&push_state="+pushEnabled;
		
		String nearbyEnabled = "0";
		if (pushAlertsEnabled) {
			nearbyEnabled = "1";
		} 
		
		url = url + "&push_nearby_state="+nearbyEnabled;
		url = url + "&push_nearby_distance="+pushAlertsDistance;
		url = url + "&push_nearby_poi_types="+pushAlerts;
		Log.e("PA PUSH URL", "is: " + url);
		
		try {
			return NetworkUtils.performRequest(url);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Maps '+' to '-' and '/' to '_', and drops '=' and newlines, leaving all other characters as
	 * they are. For example, "a+b/c=\n" becomes "a-b_c". It builds the result by string
	 * concatenation, one character at a time.
	 */
	public static String customEncode(String s) {
		String urlStr = "";
		for (int i = 0; i < s.length(); i++) {
			char a = s.charAt(i);
			if (a == '+') {
				urlStr += "-";
			} else if (a == '/') {
				urlStr += "_"; 
			}else if (a == '=' || a == '\n') {
				//SKIP
			} else {
				urlStr += a;
			}
		}
		return urlStr;
	}

	public static String sendPushBlockSettings(String sessionID, int poiTypeId, String googlePushString, String[] days) {

		String url = buildUrl("user/blockpush") + "?session_id="+sessionID;
		
		url = url + "&poi_type_id=" + poiTypeId;
		
		// For each day it reads preferences keyed googlePushString + day. With prefix "p" and day
		// "Mon", it reads boolean "pMon" plus "pMonMin" and "pMonMax", whose defaults are 0 and 24
		// hours.
		for(int i=0; i < days.length; i++) {
			String day = days[i];
			
			String preferenceName = googlePushString + day;
			int horizStart = LorneZoApp.getPreferenceInteger(preferenceName + "Min", 0);
			int horizEnd = LorneZoApp.getPreferenceInteger(preferenceName + "Max", 24);
			
			// Hours are converted to seconds. For example, 8 becomes 28800 and 24 becomes 86400.
			horizStart = horizStart * 60 * 60;
			horizEnd  = horizEnd * 60 * 60;
			boolean isEnabled = LorneZoApp.getPreferenceBoolean(preferenceName, false);		
			
			// Day numbers are 1-based, while array indexes are 0-based: entry 0 sends day=1.
			url += "&days_array[" + i + "][day]=" + (i + 1) + "&days_array[" + i + "][enabled]=" + ((isEnabled)?("1"):("0")) + 
					"&days_array[" + i + "][start_time]=" + horizStart + "&days_array[" + i + "][end_time]=" + horizEnd;
		}
		
		Utils.logD("TEST URL", "TEST URL: " + url );
		// The brackets in the days_array keys are percent-encoded only after the whole URL is
		// built, so the log line above still shows raw brackets.
		String encodedUrl = url.replace("[", "%5B");
		
		encodedUrl = encodedUrl.replace("]", "%5D");
		
		try {
			return NetworkUtils.performRequest( encodedUrl );
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
