/* Stand-in for the Firebase client (tokens and messages come from Google's servers, which no machine here reaches): see README. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The host calls onMessageReceived for each message that arrives. */
public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
