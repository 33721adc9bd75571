// Stand-in for Firebase Cloud Messaging's RemoteMessage: a data map and an optional notification
// payload, built with the public constructors so that a test can deliver a message.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {

    public static final class Notification {

        private final String mTitle;
        private final String mBody;

        public Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        mData = data;
        mNotification = notification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }
}
