/*
 * Turns an incoming push into a notification and an in-app broadcast. onMessageReceived reads
 * optional notification text from the notify key and a JSON payload from pa_data. It drops the
 * push if the payload is empty or cannot be parsed, then opens the private preferences before
 * handing off to parseMessage. parseMessage picks the activity to open by pa_type, writes some
 * values to preferences and to the intent, and posts the notification; when it built a bundle, it
 * also broadcasts that bundle to receivers in this package. The preference helpers all read the
 * field set in onMessageReceived.
 */
package com.lornezo.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.lornezo.R;
import com.lornezo.activities.ActivityPageView;
import com.lornezo.activities.ActivitySplash;
import com.lornezo.activities.ActivitySubscriptions;
import com.lornezo.utils.Utils;
import com.lornezo.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class PhantomGCMListenerService extends GcmListenerService {

    /**
     * Assigned on every message before parseMessage runs; the preference helpers read it directly,
     * so calling them earlier would throw NullPointerException.
     */
    private SharedPreferences mSharedPreferences;

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Utils.logD("[GCM] ON MESSAGE RECEIVED");
        if (bundle != null) {
            // The text is optional; a push without it still goes on and later gets a fixed
            // fallback body.
            String notificationMsg = bundle.containsKey("notify")? bundle.getString("notify"): null;
            String pushJSONData = bundle.getString("pa_data");
            JSONObject jsonObject = null;
            // isEmpty covers both a missing payload and an empty one.
            if (TextUtils.isEmpty(pushJSONData)){
                Utils.logE("[GCM] Push received, but message is null");
                return;
            }
            // A parse error is only printed; jsonObject then stays null and the check below ends
            // handling.
            try {
                jsonObject = new JSONObject(pushJSONData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject == null){
                Utils.logE("[GCM] Push received, but json object is null");
                return;
            }
            // Must come before parseMessage, since isValidPush and the preference setters read
            // this field.
            mSharedPreferences = getSharedPreferences("LorneZo", Context.MODE_PRIVATE);
            // A parsing failure inside parseMessage, such as a missing key or a non-numeric
            // pa_poi, is printed and the push is dropped without a notification.
            try {
                parseMessage(notificationMsg, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            Utils.logE("[GCM] Push received, but bundle is null");
        }
    }

    private void parseMessage(String notificationMsg, JSONObject jsonObject) throws JSONException{
        // Throws JSONException when pa_type is absent or cannot be read as an int;
        // onMessageReceived catches it.
        final int type = jsonObject.getInt("pa_type");
        if (!isValidPush(type)){
            Utils.logE("[GCM] Push received, but it's not valid !");
            Utils.logE("[GCM] Push data -> type: " + type + ", is user exists: "+ isUserExists());
            return;
        }
        // Both stay null for an unmatched type; bundle also stays null for a message push without
        // text.
        Intent intentToOpen = null;
        Bundle bundle = null;
        switch (type) {
            case Constants.PUSH_TYPE_MESSAGE:
                intentToOpen = new Intent(this, ActivitySplash.class);
                // Without text no bundle is made, so this case shows a notification but sends no
                // broadcast.
                if (!TextUtils.isEmpty(notificationMsg)) {
                    bundle = new Bundle();
                    bundle.putString("KEY_MESSAGE", notificationMsg);
                    setPreferenceString("KEY_MESSAGE", notificationMsg);
                }
                break;
            case Constants.PUSH_TYPE_SUBS:
                intentToOpen = new Intent(this, ActivitySubscriptions.class);
                // isNull is true for a missing key or a JSON null, and both map to -1.
                int subscription_id = jsonObject.isNull("pa_subscription") ? -1 : jsonObject.getInt("pa_subscription");
                setPreferenceBoolean("KEY_OPEN_SUBSCRIPTION_PAGE", true);
                // Passing a null message to putString removes any stored KEY_MESSAGE value.
                setPreferenceString("KEY_MESSAGE", notificationMsg);
                setPreferenceInteger("KEY_SUB_ID", subscription_id);
                intentToOpen.putExtra("KEY_SUB_ID", subscription_id);
                bundle = new Bundle();
                bundle.putString("KEY_MESSAGE", notificationMsg);
                bundle.putInt("KEY_SUB_ID", subscription_id);
                break;
            case Constants.PUSH_TYPE_LINK:
                intentToOpen = new Intent(this, ActivityPageView.class);
                // A missing pa_link already throws from getString; the check below rejects an
                // empty string.
                String link = jsonObject.getString("pa_link");
                if (TextUtils.isEmpty(link)) {
                    throw new JSONException("[GCM] Subs type is: " + type + ", but the JSON data does not contain any link");
                }
                intentToOpen.putExtra("KEY_LINK", link);
                bundle = new Bundle();
                bundle.putString("KEY_MESSAGE", notificationMsg);
                bundle.putString("KEY_LINK", link);
                break;
            case Constants.PUSH_TYPE_NEW_POI:
                intentToOpen = new Intent(this, ActivitySplash.class);
                String poiID = jsonObject.getString("pa_poi");
                // A non-numeric id throws NumberFormatException, which the caller catches as a
                // generic Exception.
                int poi_id = Integer.valueOf(poiID);
                setPreferenceInteger("KEY_POI_ID", poi_id);
                intentToOpen.putExtra("KEY_POI_ID", poi_id);
                bundle = new Bundle();
                // This bundle carries only the POI id, with no message text.
                bundle.putInt("KEY_POI_ID", poi_id);
                break;
            // Unknown types leave intentToOpen null and are rejected just below.
            default:
                break;
        }
        if (intentToOpen == null) {
            Utils.logE("[GCM] Push received, but after parsing the intent is null!");
            return;
        }
        // If the target activity is already in the task, the activities above it are closed
        // instead of another copy being stacked.
        intentToOpen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and NOTIFICATION_ID are shared by every push, so a newer push replaces
        // the shown notification and its pending intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToOpen, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fallback only affects the notification body; the broadcast bundle keeps the original
        // value.
        notificationMsg = TextUtils.isEmpty(notificationMsg) ? "LorneZo Notification" : notificationMsg;
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("LorneZo Notification")
                .setContentText(notificationMsg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Constants.NOTIFICATION_ID, notificationBuilder.build());
        // A message push without text reaches here with bundle still null, so it gets no
        // broadcast.
        if (bundle != null) {
            notifyBroadcast(type, bundle);
        }
    }

    // POI pushes are only accepted when a user is logged in
    private boolean isValidPush(int type) {
        // Every type except 4 passes; type 4 also needs both stored credentials, so an empty
        // stored password, for example, rejects it.
        final boolean isPoi = type == 4;
        return !isPoi || isUserExists();
    }

    private void notifyBroadcast(int type, Bundle bundle){
        bundle = bundle != null ? bundle : new Bundle();
        // KEY_ACTION carries the push type so receivers can tell the cases apart.
        bundle.putInt("KEY_ACTION", type);
        Intent intent = new Intent("INTENT_FILTER_GCM_MESSAGE");
        // Limits delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        this.sendBroadcast(intent);
    }

    /**
     * Reads the private preferences, so mSharedPreferences must be set first.
     */
    private boolean isUserExists() {
        String email = getPreferenceString("KEY_USERNAME", null);
        String password = getPreferenceString("KEY_PASSWORD", null);
        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password);
    }

    /**
     * Each setter opens a fresh editor and calls apply, which updates memory at once and writes to
     * disk in the background.
     */
    private SharedPreferences.Editor getSHEditor() {
        return mSharedPreferences.edit();
    }

    private SharedPreferences getSharedPreference() {
        return mSharedPreferences;
    }

    private void setPreferenceBoolean(String key, boolean value) {
        getSHEditor().putBoolean(key, value).apply();
    }

    private void setPreferenceInteger(String key, int value) {
        getSHEditor().putInt(key, value).apply();
    }

    private void setPreferenceString(String key, String value) {
        getSHEditor().putString(key, value).apply();
    }

    private String getPreferenceString(String key, String defaultValue) {
        return getSharedPreference().getString(key, defaultValue);
    }
}
