// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served here).
// Crash reports go nowhere; log lines and keys are written to logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public void setUserId(String id) {
        Log.d(TAG, "user=" + id);
    }
}
