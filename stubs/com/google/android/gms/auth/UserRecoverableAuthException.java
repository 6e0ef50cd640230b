// Stand-in for Google Play services auth (com.google.android.gms.auth): a token request the user
// can fix by starting the carried intent (e.g. a consent screen).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** A copy of the intent that lets the user recover, or null if there is none. */
    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
