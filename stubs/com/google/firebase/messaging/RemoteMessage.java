/* Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a delivered message. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String KEY_TITLE = "gcm.notification.title";
    private static final String KEY_BODY = "gcm.notification.body";
    private static final String KEY_FROM = "from";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        Bundle bundle = extras == null ? new Bundle() : extras;
        for (String key : bundle.keySet()) {
            // This stub leaves only the title, body and from keys out of the data, while the
            // library also drops other keys starting with gcm. or google.
            if (!key.equals(KEY_TITLE) && !key.equals(KEY_BODY) && !key.equals(KEY_FROM)) {
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        from = bundle.getString(KEY_FROM);
        boolean hasNotification = bundle.containsKey(KEY_TITLE) || bundle.containsKey(KEY_BODY);
        notification = hasNotification ? new Notification(bundle.getString(KEY_TITLE), bundle.getString(KEY_BODY)) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
