// Stand-in for the YouTube Android Player API (com.google.android.youtube.player): the standalone
// player is reached as a plain ACTION_VIEW of the video's YouTube address (the YouTube app or a
// browser plays it).
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {
    /** Extra a player returns on failure: the name of a YouTubeInitializationResult. */
    static final String EXTRA_INITIALIZATION_RESULT = "initialization_result";

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
        if (videoId == null) {
            throw new NullPointerException("The videoId cannot be null");
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(videoId)));
    }

    /**
     * Reads the result a player returned in its result intent (as the library does, the intent
     * must be given); UNKNOWN_ERROR when it names none.
     */
    public static YouTubeInitializationResult getReturnedInitializationResult(Intent intent) {
        String name = intent.getStringExtra(EXTRA_INITIALIZATION_RESULT);
        if (name != null) {
            try {
                return YouTubeInitializationResult.valueOf(name);
            } catch (IllegalArgumentException e) {
                // not a known result
            }
        }
        return YouTubeInitializationResult.UNKNOWN_ERROR;
    }
}
