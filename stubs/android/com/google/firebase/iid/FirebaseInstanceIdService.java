/* Stand-in for the Firebase client (tokens and messages come from Google's servers, which no machine here reaches): see README. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The host calls onTokenRefresh when the token changes. */
public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
