/*
 * Builds and posts one system notification per call, whose tap opens ActivitySplash carrying the
 * given data string under KEY_PUSH_NOTIFICATION. One shared instance does the work.
 * createNotification builds a one-shot PendingIntent and the notification, makes sure the default
 * channel exists, and then posts it. It posts under a time-based id that also serves as the
 * PendingIntent request code.
 */
package com.lornezo.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lornezo.R;
import com.lornezo.activities.ActivitySplash;
import com.lornezo.utils.Utils;

public class PushNotificationFactory {

    private static final String TAG = "PushNotificationFactory";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares it; the class keeps no state between calls.
     */
    private static final PushNotificationFactory ourInstance = new PushNotificationFactory();

    public static PushNotificationFactory getInstance() {
        return ourInstance;
    }

    private PushNotificationFactory() {
    }

    public void createNotification(Context context, String title, String body, String data) {
        Intent targetIntent = new Intent(context, ActivitySplash.class);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        targetIntent.putExtra("KEY_PUSH_NOTIFICATION", data);
        int uniqueId = getUniqueId();
        // Giving each notification its own request code keeps their PendingIntents apart, so a
        // later notification does not reuse an earlier PendingIntent with the older extras;
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), uniqueId, targetIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = context.getString(R.string.default_notification_channel_id);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibrate pattern alternates off and on durations in milliseconds, here five
        // one-second steps; BigTextStyle lets the whole body show when the notification is
        // expanded.
        Notification notification =
                new NotificationCompat.Builder(context.getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created just before posting so that on API 26 and later the channel named
        // by channelId exists when notify runs; creating it again with the same id on later calls
        // is allowed.
        createNotificationChannel(context, notificationManager);
        notificationManager.notify(uniqueId, notification);
        Utils.logD(TAG, " notification was created");
    }

    private void createNotificationChannel(Context context, NotificationManager notificationManager) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            String id = context.getString(R.string.default_notification_channel_id);
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private int getUniqueId() {
        // The id is the current time in milliseconds modulo 10000, so it lies in 0..9999; for
        // example 123456789 gives 6789, and ids repeat every ten seconds.
        long time = System.currentTimeMillis();
        time = time % 10000;
        return (int) time;
    }
}
