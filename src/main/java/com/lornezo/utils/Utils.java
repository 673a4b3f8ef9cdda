package com.lornezo.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.lornezo.LorneZoApp;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the screens, tasks and threads.
 */
public class Utils {

	private static final String TAG = LorneZoApp.TAG;

	private Utils() {
	}

	public static void logI(String message) {
		// Logs only when DEBUG is set. String.valueOf keeps a null message away from Log, which
		// rejects null.
		if (LorneZoApp.DEBUG) Log.i(TAG, String.valueOf(message));
	}

	public static void logE(String message) {
		if (LorneZoApp.DEBUG) Log.e(TAG, String.valueOf(message));
	}

	public static void logD(String message) {
		logD(TAG, message);
	}

	public static void logD(String tag, String message) {
		if (LorneZoApp.DEBUG) Log.d(tag, String.valueOf(message));
	}

	/** True for a null or empty list. */
	public static boolean isListEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	/** Joins the parts in order; a null part adds nothing. */
	public static String append(String... parts) {
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			// append("a", null, "b") gives "ab"; no arguments give "".
			if (part != null) builder.append(part);
		}
		return builder.toString();
	}

	/** An hour of the day, 0 to 24, as "HH:00". */
	public static String getHourString(int hourOfDay) {
		// Locale.US keeps ASCII digits on any device locale: 7 gives "07:00" and 24 gives "24:00".
		return String.format(Locale.US, "%02d:00", hourOfDay);
	}

	/** Removes the app's push notifications from the status bar. */
	public static void cancelNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll clears every notification this app has posted.
		if (manager != null) manager.cancelAll();
	}

	public static boolean isValidEmail(CharSequence email) {
		// Null or empty fails before the pattern runs.
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Opens the dialler with the number filled in. */
	public static void startDialAcitivty(Context context, String phone) {
		// Uri.encode keeps characters such as '#' and '+' part of the number. ACTION_DIAL only
		// fills in the dialler and places no call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone)));
		context.startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Only Wi-Fi counts: a live mobile or ethernet connection returns false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isGooglePlayServicesReady(Context context) {
		// Checks only that the package is installed, not its version or whether it is enabled.
		return isPackageInstalled(context, "com.google.android.gms");
	}

	public static boolean isGoogleMapInstalled(Context context) {
		return isPackageInstalled(context, "com.google.android.apps.maps");
	}

	private static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The device's stable id: Settings.Secure.ANDROID_ID, or where the device has none, a random
	 * UUID made once and kept in the preferences.
	 */
	public static String getDeviceUUID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null or empty; the stored UUID stands in for it.
		if (TextUtils.isEmpty(id)) {
			id = LorneZoApp.getPreferenceString("KEY_DEVICE_UUID", null);
			if (TextUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString();
				// Stored so that later calls return the same UUID.
				LorneZoApp.setPreferenceString("KEY_DEVICE_UUID", id);
			}
		}
		return id;
	}
}
