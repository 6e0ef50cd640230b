package com.aldevia.baselib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Screen helpers for dialogs that must not be rebuilt by a rotation while they are open.
 */
public class Screen {

    /**
     * Fixes the activity to the orientation it has now, including the reverse ones, so the
     * screen does not turn while the lock holds. A null activity (a detached fragment) is ignored.
     */
    public static void lockOrientation(Activity activity) {
        if (activity == null) {
            return;
        }
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        final int orientation = activity.getResources().getConfiguration().orientation;
        final int requested;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Rotation 0 is landscape on a tablet and 90 on a phone; the other two are reversed.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else {
            // Rotation 0 is portrait on a phone and 270 on a tablet; the other two are reversed.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }
        activity.setRequestedOrientation(requested);
    }

    /**
     * Lets the activity follow the sensor and the user's setting again.
     */
    public static void unlockOrientation(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
