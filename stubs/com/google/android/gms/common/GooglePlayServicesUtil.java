// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil):
// the services count as present, so the availability check answers SUCCESS. The error dialog
// still works for the codes a user can fix (it opens the Play services page in the store).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    /**
     * Always answers SUCCESS, whatever the device holds, while Play services checks that its app
     * is installed, enabled and recent enough.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        switch (errorCode) {
        case ConnectionResult.SERVICE_MISSING:
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
        case ConnectionResult.SERVICE_DISABLED:
        case ConnectionResult.SERVICE_INVALID:
            return true;
        default:
            return false;
        }
    }

    /**
     * A dialog explaining the error; for a recoverable one its button starts the store page with
     * requestCode. Returns null for SUCCESS.
     */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(errorMessage(errorCode));
        if (isUserRecoverableError(errorCode)) {
            // Every recoverable code opens the store page here, SERVICE_DISABLED included, whereas
            // Play services sends a disabled app to its settings screen instead.
            builder.setPositiveButton(errorCode == ConnectionResult.SERVICE_DISABLED ? "Enable" : "Get",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
                            try {
                                activity.startActivityForResult(intent, requestCode);
                            } catch (ActivityNotFoundException e) {
                                dialog.dismiss();
                            }
                        }
                    });
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }

    /**
     * The texts are fixed English here, while Play services gives localized ones.
     */
    private static String errorMessage(int errorCode) {
        switch (errorCode) {
        case ConnectionResult.SERVICE_MISSING:
            return "This app won't run without Google Play services, which are missing from your device.";
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            return "This app won't run unless you update Google Play services.";
        case ConnectionResult.SERVICE_DISABLED:
            return "This app won't work unless you enable Google Play services.";
        case ConnectionResult.SERVICE_INVALID:
            return "Google Play services on this device are not authentic.";
        default:
            return "Google Play services error " + errorCode + ".";
        }
    }
}
