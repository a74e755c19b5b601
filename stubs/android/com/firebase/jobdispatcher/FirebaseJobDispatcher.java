/* Stand-in for the Firebase Job Dispatcher (not served): only the constructors the app calls; see README. */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    public FirebaseJobDispatcher(GooglePlayDriver driver) {
    }
}
