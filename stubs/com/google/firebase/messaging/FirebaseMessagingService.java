// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: no FCM connection exists here;
// a message reaches the service only when a test calls onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
