/* Stand-in for the Firebase client (tokens and messages come from Google's servers, which no machine here reaches): see README. */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** body is null for a message with no notification payload. */
    public RemoteMessage(String from, Map<String, String> data, String body) {
        this.from = from;
        this.data = data;
        this.notification = body == null ? null : new Notification(body);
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
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
