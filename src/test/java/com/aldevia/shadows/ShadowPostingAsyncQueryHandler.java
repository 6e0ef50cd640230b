package com.aldevia.shadows;

import android.content.AsyncQueryHandler;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAsyncQueryHandler;

/**
 * Robolectric answers AsyncQueryHandler.startQuery at once, inside the call. On Android the answer
 * reaches the main thread later; this shadow posts the query to the main looper so code that
 * starts a query before building its views (the program copy dialog) or before reading its
 * arguments (the exercise editor) runs as it does there.
 */
@Implements(AsyncQueryHandler.class)
public class ShadowPostingAsyncQueryHandler extends ShadowAsyncQueryHandler {

    @Implementation
    @Override
    protected void startQuery(final int token, final Object cookie, final Uri uri,
            final String[] projection, final String selection, final String[] selectionArgs,
            final String orderBy) {
        new Handler(Looper.getMainLooper()).post(() -> ShadowPostingAsyncQueryHandler.super
                .startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy));
    }
}
