package com.crashlytics.android;

import android.util.Log;

/** Stand-in for Crashlytics, which no registry serves: reports go to android.util.Log. */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }

    /**
     * Crashlytics only keeps this message for crash reports; here it only reaches logcat.
     */
    public static void log(String message) {
        Log.i(TAG, message);
    }
}
