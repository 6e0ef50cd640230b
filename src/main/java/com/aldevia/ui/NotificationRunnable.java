package com.aldevia.ui;

import android.content.Context;

/**
 * Updates the notification every second until the training is finished or
 * the notification is canceled.
 */
class NotificationRunnable implements Runnable {

    final TrainingPlayerFragment.PlayerNotification notification;

    private final Context context;

    NotificationRunnable(
            TrainingPlayerFragment.PlayerNotification notification, Context context) {
        this.notification = notification;
        this.context = context;
    }

    /**
     * This loop sleeps a second per round, so it must run on a background thread. Only the status
     * flag or the cancel flag ends it.
     */
    @Override
    public void run() {
        // 4 is the finished training status
        while ((notification.mTrainingStatus != 4)
                && !notification.notificationCanceled) {
            if (notification.mOneTimeNotification) {
                /*
                 * Only update when the notification data have changed
                 */
                if (notification.checkChanges(context)) {
                    notification.makeNotification(context);
                }
            } else {
                notification.makeNotification(context);
            }

            // An interrupt does not end the loop; only the two flags do.
            try {
                Thread.sleep(1000L);
            } catch (final InterruptedException e) {
                // Do nothing
            }
        }
        // Update the notification once more after the training execution stops
        if (!notification.notificationCanceled) {
            notification.makeNotification(context);
        }
    }

}
