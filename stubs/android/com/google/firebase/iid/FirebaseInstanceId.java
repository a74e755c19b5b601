/* Stand-in for the Firebase client (tokens and messages come from Google's servers, which no machine here reaches): see README. */
package com.google.firebase.iid;

import java.util.UUID;

/** Makes a random token once and keeps it for the process. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
