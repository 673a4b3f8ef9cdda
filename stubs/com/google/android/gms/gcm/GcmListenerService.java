/*
 * Stand-in for the legacy Google Cloud Messaging receiver (com.google.android.gms.gcm). It does
 * the host's part of delivery: started with the RECEIVE intent it hands the extras (less "from")
 * to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            String from = bundle.getString("from");
            bundle.remove("from");
            onMessageReceived(from, bundle);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
