/*
 * Starts the Legs training through the UI, then builds the WorkoutDemonService from the start
 * intent the player recorded and drives it as a user would. Each notification action's saved
 * intent is fed back into that same service instance. The effects are read from Robolectric's
 * shadows of the notification manager, alarm manager, media player and vibrator, plus the
 * preferences and set rows. Because the service works on its own schedule, checks poll through
 * waitLong, which settles pending work between tries for up to 10 s.
 */
package com.aldevia.player;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.TrainingPlayerFragment;
import com.aldevia.util.AlarmReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.aldevia.player.PlayerScreen.SETS;
import static com.aldevia.player.PlayerScreen.prefs;
import static com.aldevia.player.PlayerScreen.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's services from a started training: WorkoutDemonService (notification, countdown
 * alarm, automatic start/finish), AlarmReceiver and PlaybackService, through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = com.aldevia.shadows.ShadowPackageMonitor.class)
public class PlayerServicesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that later notification actions reach the same service instance rather than a new
     * one.
     */
    private ServiceController<TrainingPlayerFragment.WorkoutDemonService> demon;

    @Before
    public void setUp() {
        PlayerScreen.data();
    }

    /** The user finishes with the training: the demon posts its last notification and rests. */
    @After
    public void tearDown() throws Exception {
        // Clearing the player keys, then settling and sleeping 1.2 s, gives the service's
        // background work time to end before the next test's data is seeded.
        prefs().edit().remove("PLAYER_TRAINING").remove("PLAYER_REPETITION").commit();
        TestUtil.settle();
        Thread.sleep(1200);
    }

    /** Starts the training from its sets screen, then the workout service the player asked for. */
    private void startWithDemon() throws Exception {
        PlayerScreen.start();
        TestUtil.settle();
        Intent started = next(TrainingPlayerFragment.WorkoutDemonService.class);
        // Created and started with start id 1; each press then sends another command with start id
        // 2.
        demon = Robolectric.buildService(TrainingPlayerFragment.WorkoutDemonService.class, started)
                .create().startCommand(0, 1);
    }

    /**
     * Drains the recorded started-service intents until one targets the given class, so intents
     * for other services are consumed and lost. It fails when the queue runs out.
     */
    private Intent next(Class<?> service) {
        Intent i;
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (i != null && !i.getComponent().getClassName().equals(service.getName()));
        assertNotNull(service.getSimpleName() + " started", i);
        return i;
    }

    private static void waitLong(Callable<Boolean> condition) throws Exception {
        // Unlike TestUtil.waitFor, this loop settles pending work on every pass, which the
        // service's posted updates need in order to run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            TestUtil.settle();
        }
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification is looked up under id 0.
        return shadowOf(nm).getNotification(0);
    }

    private String title() {
        Notification n = notification();
        // Null when no notification has been posted yet, so polling on the title is safe before
        // the first post.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private String action() {
        Notification n = notification();
        // The title of the first action, or null when there is no notification or it has no
        // actions.
        return n == null || n.actions == null ? null : n.actions[0].title.toString();
    }

    private void press(String actionTitle) {
        // The first action's intent is replayed into the running service instead of being sent,
        // because the service is driven by hand.
        PendingIntent pi = notification().actions[0].actionIntent;
        assertEquals(actionTitle, notification().actions[0].title.toString());
        Intent sent = shadowOf(pi).getSavedIntent();
        assertTrue(shadowOf(pi).isServiceIntent());
        demon.withIntent(sent).startCommand(0, 2);
    }

    private String set(String column, String id) {
        return value(SETS, column, "set_repetition_id=?", id);
    }

    @Test
    public void countdownAlarmPlaysTheTimerSoundAndVibrates() throws Exception {
        // Both effects are switched on before starting, since the service reads them when the
        // alarm fires.
        prefs().edit().putBoolean("play_countdown_sound", true).putBoolean("vibrate_on_coundown", true).commit();
        startWithDemon();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitLong(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // With a 90 s rest and the alarm 3 s early, the trigger lands 87 s after the rest starts.
        // The lower bound leaves up to 7 s for the time spent starting and polling.
        long left = alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime();
        assertTrue("rings 3 s before the 90 s rest ends: " + left, left > 80000 && left <= 87000);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());

        // A 500 ms duration lets the sound finish when the looper is advanced by 1 s below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // Captures the player that PlaybackService creates, since the service does not expose it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        // The broadcast reaches AlarmReceiver, which only records a start of PlaybackService; the
        // test builds that service itself.
        alarms.fireAlarm(alarm);
        TestUtil.settle();
        Intent play = next(TrainingPlayerFragment.PlaybackService.class);
        assertEquals("com.aldevia.playback.action.PLAY", play.getAction());
        Robolectric.buildService(TrainingPlayerFragment.PlaybackService.class, play).create().startCommand(0, 1);
        ShadowMediaPlayer sound = shadowOf(created[0]);
        assertEquals(R.raw.timer, sound.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        // The vibration lasts 3000 ms, matching the 3 s countdown.
        assertEquals(3000, vibrator.getMilliseconds());

        // the sound ends: the player is released and the vibration stopped
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, sound.getState());
        assertTrue(vibrator.isCancelled());

        // ending the rest cancels the countdown
        press("Start set");
        // Starting the set removes the scheduled countdown alarm.
        waitLong(() -> alarms.peekNextScheduledAlarm() == null);
    }

    @Test
    public void notificationShowsTheStatusAndItsActionsStartAndFinishTheSet() throws Exception {
        startWithDemon();
        // The 90 s rest shows as minutes, so the title starts with "Rest: 1:" for any second left
        // above 60.
        waitLong(() -> title() != null && title().startsWith("Rest: 1:"));
        assertEquals("Barbell squat", String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        // Tapping the notification opens the sets screen of T1.
        assertEquals(TrainerContract.Trainings.buildTrainingSetsUri("T1"), open.getData());

        press("Start set");
        waitLong(() -> "PLAYER_WORKOUT".equals(prefs().getString("REPETITION_STATE", null)));
        waitLong(() -> "Finish set".equals(action()));
        // The action switches to "Finish set" before the title is checked, so the title read here
        // belongs to the workout state.
        assertEquals("Set in progress", title());

        press("Finish set");
        waitLong(() -> "1".equals(set("repetition_compleated", "S1")));
        // Finishing S1 moves the player to S2 and back into rest, and the action returns to "Start
        // set".
        assertEquals("S2", prefs().getString("PLAYER_REPETITION", null));
        assertEquals("PLAYER_REST", prefs().getString("REPETITION_STATE", null));
        waitLong(() -> "Start set".equals(action()));
    }

    @Test
    public void demonStartsAndFinishesSetsByItselfWhenAsked() throws Exception {
        prefs().edit().putBoolean("automatic_execution_start", true)
                .putBoolean("automatic_execution_finish", true).commit();
        // S1 gets a 1 s rest and a 1 s execution, so with both automatic options on the service
        // starts and finishes it without any press.
        android.content.ContentValues timed = new android.content.ContentValues();
        timed.put("planned_rest_before", 1);
        timed.put("on_time", true);
        timed.put("planned_execution_time", 1);
        app.getContentResolver().update(SETS, timed, "set_repetition_id=?", new String[]{"S1"});
        startWithDemon();
        waitLong(() -> "PLAYER_WORKOUT".equals(prefs().getString("REPETITION_STATE", null)));
        assertEquals("S1", prefs().getString("PLAYER_REPETITION", null));
        waitLong(() -> "1".equals(set("repetition_compleated", "S1")));
        assertEquals("S2", prefs().getString("PLAYER_REPETITION", null));
        // The recorded execution time covers at least the planned 1 s.
        assertTrue(Long.parseLong(set("execution_time", "S1")) >= 1000);
        // S2 has a planned rest of 90 s: it waits in rest
        Thread.sleep(1500);
        TestUtil.settle();
        assertEquals("PLAYER_REST", prefs().getString("REPETITION_STATE", null));
    }
}
