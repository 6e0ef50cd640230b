package com.aldevia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.aldevia.ui.TrainingPlayerFragment;

/**
 * A {@link BroadcastReceiver} that receives a broadcast alarm, and launches
 * the appropriate services to handle the alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {

        if (intent.getAction() != null) {
            // creates an intent to start the PlaybackService
            Intent playbackIntent = new Intent(ctx, TrainingPlayerFragment.PlaybackService.class);

            // forward the correct action
            playbackIntent.setAction(intent.getAction());
            if (intent.hasExtra("com.aldevia.playback.extra.DELAY")) {
                playbackIntent.putExtra("com.aldevia.playback.extra.DELAY", intent.getLongExtra("com.aldevia.playback.extra.DELAY", 0));
            }
            if (intent.hasExtra("com.aldevia.playback.extra.VIBRATE")) {
                playbackIntent.putExtra("com.aldevia.playback.extra.VIBRATE", intent.getBooleanExtra("com.aldevia.playback.extra.VIBRATE", false));
            }

            ctx.startService(playbackIntent);
        }
    }
}
