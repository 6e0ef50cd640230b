package com.aldevia.shadows;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's package manager cannot register package monitors (SDK 35), which the platform's
 * ShareActionProvider does; on the host nothing installs packages, so there is nothing to watch.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    @Implementation
    protected void unregister() {
    }
}
