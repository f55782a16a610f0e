/*
 * Stand-in for Fabric Crashlytics' com.crashlytics.android.Crashlytics (crash reporting). Only the
 * calls the SDK makes; instead of reporting, each one is written to the Android log (tag
 * "Crashlytics").
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setString(String key, String value) {
        Log.i(TAG, "setString " + key + "=" + value);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "setUserIdentifier " + identifier);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
