package com.lornezo.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lornezo.LorneZoApp;
import com.lornezo.activities.ActivityPageView;
import com.lornezo.activities.ActivitySplash;
import com.lornezo.activities.ActivitySubscriptions;
import com.lornezo.utils.Utils;
import com.lornezo.utils.Constants;

import java.util.Map;

import org.json.JSONException;

/**
 * Handles the FCM token refresh and incoming messages. A message's data map is stored in
 * preferences. A typed data payload can also broadcast an event. A notification payload produces a
 * system notification.
 */
public class PhantomFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PhantomFirebaseMessagingService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Utils.logD(TAG, " onNewToken from firebase: " + token);
        // The token is only saved locally under KEY_GCM_REGISTRATION_ID here; nothing is sent over
        // the network in this class.
        sendRegistrationToServer(token);
    }

    /**
     * Save in shared preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        LorneZoApp.setPreferenceString("KEY_GCM_REGISTRATION_ID", token);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Utils.logD(TAG, " onMessageReceived() from firebase: " +
                remoteMessage.getFrom());
        // Check if message contains a data payload.
        String strData = "";
        Map<String, String> data = remoteMessage.getData();
        if (data != null && !data.isEmpty()) {
            handleData(data);
            // strData stays "" when the data map is null or empty, so the notification then
            // carries an empty push-data extra.
            strData = data.toString();
        } else {
            Utils.logD(TAG, " push notification data payload is null");
        }

        // Check the notification payload
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            // A JSONException or a type that is no number is caught and logged, so a bad payload
            // still lets the notification below be shown.
            try {
                parseMessage(notification.getBody(), data);
            } catch (JSONException | NumberFormatException e) {
                Utils.logD(TAG, " parsing message data exception: " + e.getMessage());
                e.printStackTrace();
            }
            // The notification is built only when a notification payload exists. A data-only
            // message is stored and broadcast but never shown.
            createNotification(notification.getTitle(), notification.getBody(), strData);
        } else {
            Utils.logD(TAG, " push notification is null");
        }
    }

    private void createNotification(String title, String body, String pushData) {
        Utils.logD(TAG, " push notification title: " + title + ", body: " + body);
        PushNotificationFactory.getInstance().createNotification(this, title, body, pushData);
    }

    /**
     * Here we handle custom push notification data payload.
     * The payload is saved to the shared preferences.
     *
     * @param data The custom push notification data payload.
     */
    private void handleData(Map<String, String> data) {
        Utils.logD(TAG, " push notification data payload is: " + data);
        setPreferenceString("KEY_PUSH_NOTIFICATION", data.toString());
    }

    /**
     * Parsing data object (from custom data payload)
     * -----------------------------------------
     * [Type 1] - Message: Text message
     * -----------------------------------------
     * [Type 2] - Link to Webview
     * link: web url to be opened in the page view
     * Message: Text message
     * -----------------------------------------
     * [Type 3] - Subscriptions page
     * subscription: Integer value of the subscription id
     * Message: Text message
     * -----------------------------------------
     * [Type 4] - Nearby POI Alert, only for an existing user
     * poi_id: Integer value of the poi id
     */
    private void parseMessage(String message, Map<String, String> data) throws JSONException {
        Intent targetIntent;
        Bundle bundle = null;
        if (data == null) {
            return;
        }
        String value = data.get("pa_type");
        // A non-numeric pa_type throws NumberFormatException, which onMessageReceived catches. A
        // missing pa_type becomes -1 and falls through to the default branch.
        int type = value != null ? Integer.valueOf(value) : -1;
        // Only type 4 needs a stored user; every other type, including unknown ones, passes this
        // check.
        if (!isValidPush(type)) {
            Utils.logE("[GCM] Push received, but it's not valid !");
            Utils.logE("[GCM] Push data -> type: " + type + ", is user exists: " + isUserExists());
            return;
        }
        switch (type) {
            case Constants.PUSH_TYPE_MESSAGE:
                targetIntent = new Intent(this, ActivitySplash.class);
                if (!TextUtils.isEmpty(message)) {
                    bundle = new Bundle();
                    bundle.putString("KEY_MESSAGE", message);
                    setPreferenceString("KEY_MESSAGE", message);
                }
                break;
            case Constants.PUSH_TYPE_LINK:
                targetIntent = new Intent(this, ActivityPageView.class);
                String link = data.get("pa_link");
                if (TextUtils.isEmpty(link)) {
                    // Type 2 without a link aborts parsing before any broadcast, for example when
                    // pa_link is absent or "".
                    throw new JSONException("[GCM] Subs type is: " + type
                            + ", but the JSON data does not contain any link");
                }
                targetIntent.putExtra("KEY_LINK", link);
                bundle = new Bundle();
                bundle.putString("KEY_MESSAGE", message);
                bundle.putString("KEY_LINK", link);
                break;
            case Constants.PUSH_TYPE_SUBS:
                targetIntent = new Intent(this, ActivitySubscriptions.class);
                int subId = -1;
                String subscriptionID = data.get("pa_subscription");
                if (subscriptionID != null) {
                    // An absent pa_subscription keeps subId at -1, and that -1 is still stored and
                    // broadcast.
                    subId = Integer.valueOf(subscriptionID);
                }
                setPreferenceBoolean("KEY_OPEN_SUBSCRIPTION_PAGE", true);
                setPreferenceString("KEY_MESSAGE", message);
                setPreferenceInteger("KEY_SUB_ID", subId);
                targetIntent.putExtra("KEY_SUB_ID", subId);
                bundle = new Bundle();
                bundle.putString("KEY_MESSAGE", message);
                bundle.putInt("KEY_SUB_ID", subId);
                break;
            case Constants.PUSH_TYPE_NEW_POI:
                targetIntent = new Intent(this, ActivitySplash.class);
                String poiID = data.get("pa_poi");
                if (poiID == null) {
                    // Type 4 without pa_poi returns silently, with no broadcast and no log.
                    return;
                }
                int poiId = Integer.valueOf(poiID);
                setPreferenceInteger("KEY_POI_ID", poiId);
                targetIntent.putExtra("KEY_POI_ID", poiId);
                bundle = new Bundle();
                bundle.putInt("KEY_POI_ID", poiId);
                break;
            default:
                targetIntent = null;
                break;
        }
        // Type 1 with an empty message leaves bundle null, so no broadcast is sent for it.
        if (bundle != null) {
            // notify the listeners about the current push notification
            notifyBroadcast(type, bundle);
        }
        // Only the default branch leaves targetIntent null, and that branch is reached only for
        // types outside 1–4.
        if (targetIntent == null) {
            // no need to parse further because the intent is null
            // this can only mean that the type of the custom data payload is invalid
            Utils.logE("[GCM] Push received, but after parsing the intent is null!");
            return;
        }
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        TextUtils.isEmpty(message);
    }

    /**
     * Type 4 (nearby POI) is accepted only when both a username and a password are stored. All
     * other types are always valid.
     */
    private boolean isValidPush(int type) {
        boolean needLogin = 4 == type;
        if (!needLogin) {
            return true;
        }
        return isUserExists();
    }

    private void notifyBroadcast(int action, Bundle data) {
        if (data == null) {
            data = new Bundle();
        }
        // KEY_ACTION carries the push type so receivers of INTENT_FILTER_GCM_MESSAGE can tell the
        // payload kinds apart.
        data.putInt("KEY_ACTION", action);

        Intent gcmEvent = new Intent("INTENT_FILTER_GCM_MESSAGE");
        gcmEvent.setPackage(getPackageName());
        gcmEvent.putExtras(data);

        sendBroadcast(gcmEvent);
    }

    private boolean isUserExists() {
        String username = getPreferenceString("KEY_USERNAME", null);
        String passw = getPreferenceString("KEY_PASSWORD", null);
        // An empty string counts as missing, just like null.
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(passw);
    }

    //region ==================== SHARED PREFERENCES METHODS ======================================

    private SharedPreferences.Editor getSHEditor() {
        return getSharedPreference().edit();
    }

    private SharedPreferences getSharedPreference() {
        return getSharedPreferences("LorneZo", MODE_PRIVATE);
    }

    private void setPreferenceBoolean(String key, boolean value) {
        // apply() writes asynchronously; a read right after it may still see the in-memory value
        // but not a persisted one.
        getSHEditor().putBoolean(key, value).apply();
    }

    private void setPreferenceInteger(String key, int value) {
        getSHEditor().putInt(key, value).apply();
    }

    private void setPreferenceString(String key, String value) {
        getSHEditor().putString(key, value).apply();
    }

    private String getPreferenceString(String key, String defValue) {
        return getSharedPreference().getString(key, defValue);
    }
    //endregion
}
