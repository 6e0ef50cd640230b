// Stand-in for the YouTube Android Player API (com.google.android.youtube.player): loads a video's
// thumbnail into a YouTubeThumbnailView and tells its listener.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {

    interface OnThumbnailLoadedListener {
        void onThumbnailLoaded(YouTubeThumbnailView thumbnail, String videoId);

        void onThumbnailError(YouTubeThumbnailView thumbnail, ErrorReason reason);
    }

    enum ErrorReason {
        NETWORK_ERROR,
        INTERNAL_ERROR,
        UNKNOWN_ERROR,
        EMPTY_PLAYLIST,
        PLAYLIST_END,
        BAD_VIDEO_ID
    }

    void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

    /** Shows the thumbnail of the video; throws IllegalStateException after release(). */
    void setVideo(String videoId);

    void release();
}
