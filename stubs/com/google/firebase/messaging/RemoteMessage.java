/*
 * Stand-in for Firebase's RemoteMessage, read from a delivered intent's extras as FCM lays them
 * out: keys starting with "gcm.notification." make the notification, the other keys the data map.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public RemoteMessage(Bundle extras) {
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            String value = String.valueOf(extras.get(key));
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                notification = new Notification();
            } else {
                data.put(key, value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
    }
}
