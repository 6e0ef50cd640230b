// Stand-in for Google Analytics v3 for Android (com.google.analytics.tracking.android.EasyTracker):
// one tracker per app that takes hits and sends nothing anywhere; a hit only shows in the debug log.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static EasyTracker sInstance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    /** Takes a hit built by MapBuilder; nothing is sent. */
    public void send(Map<String, String> params) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Hit not sent: " + params);
        }
    }
}
