// Stand-in for the YouTube Android Player API (com.google.android.youtube.player): the outcome of
// initializing a YouTube view or player, with the dialog that helps the user fix a recoverable one.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    ERROR_CONNECTING_TO_SERVICE,
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID,
    INVALID_APPLICATION_SIGNATURE;

    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    /** True when the user can fix it: install, update or enable the YouTube app. */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED;
    }

    /** A dialog whose button opens the YouTube app's store page (or its settings) with requestCode. */
    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        String message;
        String button;
        final Intent intent;
        switch (this) {
        case SERVICE_MISSING:
            message = "This app won't run without the YouTube App, which is missing from your device";
            button = "Get YouTube App";
            intent = storeIntent();
            break;
        case SERVICE_VERSION_UPDATE_REQUIRED:
            message = "This app won't work unless you update the YouTube App.";
            button = "Update YouTube App";
            intent = storeIntent();
            break;
        case SERVICE_DISABLED:
            message = "This app won't work unless you enable the YouTube App.";
            button = "Enable YouTube App";
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", YOUTUBE_PACKAGE, null));
            break;
        default:
            throw new IllegalArgumentException("Unexpected errorReason: " + name());
        }
        return new AlertDialog.Builder(activity)
                .setTitle("YouTube")
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
    }

    private static Intent storeIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YOUTUBE_PACKAGE));
    }
}
