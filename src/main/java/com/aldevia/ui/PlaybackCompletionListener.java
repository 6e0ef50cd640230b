/*
 * Calls the playback service's reliaseMediaPlayer as soon as a MediaPlayer finishes playback; the
 * completed player itself is not passed along.
 */
package com.aldevia.ui;

import android.media.MediaPlayer;

/**
 * Releases the media player when the playback completes
 */
class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    final TrainingPlayerFragment.PlaybackService service;

    PlaybackCompletionListener(TrainingPlayerFragment.PlaybackService service) {
        this.service = service;
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        service.reliaseMediaPlayer();
    }
}
