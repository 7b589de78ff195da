// Stand-in for Firebase's RemoteMessage: Firebase Cloud Messaging needs Google Play services,
// Google's servers and the app's Firebase project, none of which exists here.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A push: an optional notification (title and body) and a data map. Built with
 * {@code new RemoteMessage.Builder().setNotification(title, body).addData(k, v).build()}.
 */
public class RemoteMessage {
    private final Notification notification;
    private final Map<String, String> data;

    private RemoteMessage(Notification notification, Map<String, String> data) {
        this.notification = notification;
        this.data = data;
    }

    /**
     * The sender: always null, as no FCM sender exists here.
     */
    public String getFrom() {
        return null;
    }

    /**
     * The notification part, or null for a data-only message.
     */
    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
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

    public static class Builder {
        private Notification notification;
        private final Map<String, String> data = new HashMap<>();

        public Builder setNotification(String title, String body) {
            notification = new Notification(title, body);
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(notification, new HashMap<>(data));
        }
    }
}
