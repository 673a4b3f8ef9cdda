/*
 * On token refresh, logs the event and drops the string kept under YOUR_GCM_SENDER_ID in the
 * default shared preferences; no new token is requested here.
 */
package com.lornezo.gcm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.lornezo.utils.Utils;

public class PhantomInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Utils.logI("[GCM] On token refresh");
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPreferences.edit().putString("YOUR_GCM_SENDER_ID", null).apply();
    }
}
