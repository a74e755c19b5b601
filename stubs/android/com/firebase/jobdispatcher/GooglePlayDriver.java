/* Stand-in for the Firebase Job Dispatcher (not served): only the constructors the app calls; see README. */
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
    public GooglePlayDriver(Context context) {
    }
}
