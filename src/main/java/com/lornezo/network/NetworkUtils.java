package com.lornezo.network;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET helpers for the API, the device id and the user agent sent with every request.
 */
public class NetworkUtils {

	/**
	 * 5000 ms applies to the connect and to each read separately, so a whole request can run
	 * longer than 5 s.
	 */
	private static final int TIMEOUT = 5000;

	private static String DEVICE_ID;
	/**
	 * Used as is until setUserAgent runs.
	 */
	private static String USER_AGENT = "LorneZo";

	private NetworkUtils() {
	}

	/** The answer's status: {"status":{"code":"ok"|other,"description":text}}. */
	public static class Status {
		private final String code;

		Status(String code) {
			this.code = code;
		}

		/**
		 * Case-sensitive: only "ok" passes, and "OK" does not.
		 */
		public boolean isOK() {
			return "ok".equals(code);
		}
	}

	/**
	 * Throws JSONException when "status" or its "code" is missing.
	 */
	public static Status checkStatus(JSONObject json) throws JSONException {
		JSONObject status = json.getJSONObject("status");
		return new Status(status.getString("code"));
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		connection.setRequestProperty("User-Agent", USER_AGENT);
		return connection;
	}

	/** GETs the url; returns the body, or null when the server answers with an HTTP error. */
	public static String performRequest(String url) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			// Any code other than 200, including other 2xx codes, gives null, so callers must
			// handle null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = connection.getInputStream();
			try {
				return convertStreamToString(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** GETs a camera image; the caller reads and closes the stream. */
	public static InputStream performTrafficCamRequest(String url) throws IOException {
		// For an HTTP error status, getInputStream throws IOException instead of returning a
		// stream.
		return open(url).getInputStream();
	}

	public static String convertStreamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		// Decoding runs once on all the bytes, so a UTF-8 character split across two reads stays
		// whole. The stream is read to its end and left open.
		return out.toString("UTF-8");
	}

	public static String getDEVICE_ID() {
		return DEVICE_ID;
	}

	public static void setDEVICE_ID(String deviceId) {
		DEVICE_ID = deviceId;
	}

	public static void setUserAgent(Context context) {
		// For example "LorneZo/<package> (Android <release>; <model>)".
		USER_AGENT = "LorneZo/" + context.getPackageName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
