package com.aldevia.ui;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.AlarmReceiver;
import com.aldevia.util.FinishSetAndStartNextTask;
import com.aldevia.util.UIUtils;
import java.util.Date;

public class TrainingPlayerFragment extends ListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so the fragment and the service share one notification helper.
     */
    private static PlayerNotification playerNotification = new PlayerNotification();

    private interface RepetitionQuery {
        String[] PROJECTION = { "set_repetition_id",
                "exercise_name_localized",
                "planned_training_projectile_weight",
                "planned_repetitions_number",
                "planned_forced_repetitions_number",
                "planned_negative_repetitions_number",
                "planned_rest_before",
                "planned_execution_time",
                "repetition_started_time",
                "repetition_rest_started_time",
                "equipment_type",
                "on_time",
                "exercise_id",
                "training_projectile_weight",
                "repetitions_number",
                "forced_repetitions_number",
                "negative_repetitions_number",
                "max_positive_reps",
                "max_forced_reps",
                "max_negative_reps",
                "execution_time",
                "tempo",
                "repetition_compleated",
                "repetition_compleated_time",
                "main_muscle_type",
                "images_small",
                "images_small_2",
                "group_id",
                "repetitions_suported",
                "unplanned",
                "user_exercise_name",
                "repetition_function_text",
                "two_handed",
                "execution_technic", };
    }

    /**
     * Background service that keeps the player notification and countdown alarms in step with the
     * stored player state. In planned timer mode it starts or finishes sets automatically when
     * their planned time runs out.
     */
    public static class WorkoutDemonService extends IntentService implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        public static String START_CURRENT_SET_ACTION = "START_CURRENT_SET_ACTION";
        public static String FINISH_CURRENT_SET_ACTION = "FINISH_CURRENT_SET_ACTION";
        private static PendingIntent mAlarmIntent;

        private boolean mAutomaticExecutionStart = false;
        private boolean mAutomaticExecutionFinish = false;
        private boolean mPlayCountdownSound = false;
        private boolean mVibrate = false;

        private String actionCommand;

        private float mWeight;
        private int mPositiveRepsNumber;
        private int mForcedRepsNumber;
        private int mNegativeRepsNumber;

        private String mCurrentPlannedExerciseName;
        private String mCurrentPlannedSupersetLabel;
        private long mPlannedExecutionTime;
        private long mPlannedRest;

        private String mPlayerState;
        private long mTrainingRestStartedTime;
        private long mRepetitionStartedTime;
        private String mRepetitionId;
        private String mTrainingId;
        private String mTrainingName;
        private String mGroupId;
        private String mProgramId;
        private String mProgramName;
        private String mProgramWeightUnit;

        private String mEquipmentType;
        private boolean mOnTime;
        private boolean mOnMax = false;
        private boolean mRepsSupported = true;
        private String mTempo;

        public WorkoutDemonService() {
            super("WorkoutDemonService");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            playerNotification.cancelNotification(getApplicationContext());
            actionCommand = intent.getAction();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            getContentResolver().registerContentObserver(
                    TrainerContract.TrainingSets.CONTENT_URI, true, mObserver);

            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            settings.registerOnSharedPreferenceChangeListener(this);
            initDemon(settings);

            // This loop runs for the life of the worker thread. Each tick either performs a
            // pending explicit action or, in planned timer mode with access granted, starts or
            // finishes the current set once its planned time has passed. Nothing happens while no
            // repetition is selected, and a pending action stays pending until one is.
            while (true) {
                // wait() releases the monitor while it waits.
                synchronized (this) {
                    try {
                        wait(1000); // poll once a second
                        if (!TextUtils.isEmpty(mRepetitionId)) {
                            if (START_CURRENT_SET_ACTION.equals(actionCommand)) {
                                startSet();
                            } else if (FINISH_CURRENT_SET_ACTION
                                    .equals(actionCommand)) {
                                finishSet();
                            } else {
                                SharedPreferences sp = PreferenceManager
                                        .getDefaultSharedPreferences(getApplicationContext());
                                int trainingMode = sp.getInt("TIMER_TRAINING_MODE", 1);
                                if (1 == trainingMode) {
                                    int plannedTrainingMode = sp.getInt("TIMER_PLANNED_TRAINING_MODE", 1);
                                    if (1 == plannedTrainingMode
                                            && AccountUtils.checkTimerAccessGranted(getApplicationContext())) {
                                        // A zero planned rest outside a group means the user ends
                                        // the rest. Inside a group, a zero rest still lets the set
                                        // start on the next tick.
                                        boolean restControlledByUser = mPlannedRest == 0
                                                && TextUtils.isEmpty(mGroupId);
                                        if ("PLAYER_REST".equals(mPlayerState)
                                                && mAutomaticExecutionStart
                                                && !restControlledByUser) {
                                            long timestamp = System
                                                    .currentTimeMillis();
                                            long restedFor = timestamp
                                                    - mTrainingRestStartedTime;
                                            // Times are in ms and checked once a second, so a set
                                            // can start up to about a second late. Example: a 90 s
                                            // rest is 90000 ms, and the set starts on the first
                                            // tick at or after rest start + 90000.
                                            if (restedFor >= mPlannedRest) {
                                                startSet();
                                            }
                                        } else if ("PLAYER_WORKOUT"
                                                .equals(mPlayerState)
                                                && mAutomaticExecutionFinish
                                                && mPlannedExecutionTime > 0) {
                                            long timestamp = System
                                                    .currentTimeMillis();
                                            long executedFor = timestamp
                                                    - mRepetitionStartedTime;
                                            // mPlannedExecutionTime is 0 for sets not done on
                                            // time, so the check above already excludes them.
                                            if (executedFor >= mPlannedExecutionTime) {
                                                finishSet();
                                            }
                                        }
                                    }
                                }
                            }
                            // An explicit action is consumed after one tick, whether or not it
                            // caused a transition.
                            actionCommand = null;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        private void startSet() {
            System.err.println("Start set");
            long timestamp = System.currentTimeMillis();
            // Measured from the stored rest start and passed to the task as the rest actually
            // taken.
            long actualRest = timestamp - mTrainingRestStartedTime;

            // The pending countdown alarm is cancelled because the rest ends now.
            if (mPlayCountdownSound) {
                stopPlaybackService();
            }
            new PlayerToWorkoutTask(mRepetitionId, actualRest).execute();
        }

        private void finishSet() {
            System.err.println("Finish set");
            long timestamp = System.currentTimeMillis();
            long actualExecutionTime = timestamp - mRepetitionStartedTime;
            if (mPlayCountdownSound) {
                stopPlaybackService();
            }
            new FinishSetAndStartNextTask(mRepetitionId, actualExecutionTime,
                    new OnSetCompleteListener() {
                        @Override
                        public void onSetComplete() {
                            // After the set is finished and the next one started, state is
                            // reloaded from preferences for the next set.
                            stopSelf();
                            initDemon(PreferenceManager
                                    .getDefaultSharedPreferences(WorkoutDemonService.this));
                        }
                    }).execute();

        }

        /**
         * Training mode 1 is planned. With planned mode 1 and timer access granted, the timed view
         * is used, otherwise the untimed one. Any other training mode shows the unplanned view.
         */
        private void showTimerMode() {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            int trainingMode = sp.getInt("TIMER_TRAINING_MODE", 1);
            if (1 == trainingMode) {
                int plannedTrainingMode = sp.getInt("TIMER_PLANNED_TRAINING_MODE", 1);
                if (1 == plannedTrainingMode
                        && AccountUtils.checkTimerAccessGranted(getApplicationContext())) {
                    showPlannedWithTimerMode();
                } else {
                    showPlannedWithoutTimerMode();
                }
            } else {
                showUnplannedTimerMode();
            }
        }

        private void showPlannedWithTimerMode() {
            String formatedWeight = null;
            // Weight and reps stay null when they are not positive. An on-max set shows "max"
            // instead of a number.
            if (mWeight > 0) {
                formatedWeight = Float.toString(mWeight);
            }
            String formatedReps = null;
            if (mPositiveRepsNumber > 0) {
                formatedReps = Integer.toString(mPositiveRepsNumber);
            }
            if (mOnMax) {
                formatedReps = "max";
            }
            if ("PLAYER_REST".equals(mPlayerState)) {
                long timestamp = System.currentTimeMillis();
                long restedFor = timestamp - mTrainingRestStartedTime;
                long sec3 = 3 * 1000;
                // The countdown alarm fires 3 s before the rest ends. Example: a 60000 ms rest
                // with 20000 ms elapsed schedules the alarm in 37000 ms. With 3 s or less left, no
                // alarm is set.
                long timeLeft = mPlannedRest - restedFor - sec3;
                if (mPlayCountdownSound && UIUtils.hasFroyo()) {
                    if (timeLeft > 0) {
                        startPlaybackService(timeLeft, mVibrate);
                    }
                } else if (mVibrate && UIUtils.hasFroyo()) {
                    if (timeLeft > 0) {
                        startVibrateService(timeLeft);
                    }
                }

                // Mode 2 marks rest and passes the rest start and length so the notification can
                // count down. The workout branch passes 3, and other player states pass 5.
                playerNotification.startNotification(getApplicationContext(),
                        mTrainingRestStartedTime, mPlannedRest, 2,
                        mCurrentPlannedSupersetLabel,
                        mCurrentPlannedExerciseName, formatedWeight,
                        formatedReps, mTempo, mTrainingId, mTrainingName, mProgramId,
                        mProgramName);
            } else if ("PLAYER_WORKOUT".equals(mPlayerState)) {
                long timestamp = System.currentTimeMillis();
                long executedFor = timestamp - mRepetitionStartedTime;
                long sec3 = 3 * 1000;
                // Same 3 s lead as for rest, measured from the repetition start.
                long timeLeft = mPlannedExecutionTime - executedFor - sec3;
                if (mPlayCountdownSound && UIUtils.hasFroyo()) {
                    if (timeLeft > 0) {
                        startPlaybackService(timeLeft, mVibrate);
                    }
                } else if (mVibrate && UIUtils.hasFroyo()) {
                    if (timeLeft > 0) {
                        startVibrateService(timeLeft);
                    }
                }

                playerNotification.startNotification(getApplicationContext(),
                        mRepetitionStartedTime, mPlannedExecutionTime, 3,
                        mCurrentPlannedSupersetLabel,
                        mCurrentPlannedExerciseName, formatedWeight,
                        formatedReps, mTempo, mTrainingId, mTrainingName, mProgramId,
                        mProgramName);
            } else {
                // For any other player state, mode 5 shows only training and program details, and
                // the countdown alarm is cancelled.
                playerNotification.startNotification(getApplicationContext(),
                        0, 0, 5, null, null, null, null,
                        null, mTrainingId, mTrainingName, mProgramId, mProgramName);
                if (mPlayCountdownSound) {
                    stopPlaybackService();
                }
            }
        }

        private void showPlannedWithoutTimerMode() {
            String formatedWeight = null;
            if (mWeight > 0) {
                formatedWeight = Float.toString(mWeight);
            }
            String formatedReps = null;
            if (mPositiveRepsNumber > 0) {
                formatedReps = Integer.toString(mPositiveRepsNumber);
            }
            if (mOnMax) {
                formatedReps = "max";
            }

            playerNotification.startNotification(getApplicationContext(),
                    mTrainingRestStartedTime, mPlannedRest, 1,
                    mCurrentPlannedSupersetLabel, mCurrentPlannedExerciseName,
                    formatedWeight, formatedReps, mTempo, mTrainingId, mTrainingName,
                    mProgramId, mProgramName);
            if (mPlayCountdownSound) {
                stopPlaybackService();
            }
        }

        private void showUnplannedTimerMode() {
            playerNotification.startNotification(getApplicationContext(), 0, 0,
                    0, null, null, null, null, null,
                    mTrainingId, mTrainingName, mProgramId, mProgramName);
            if (mPlayCountdownSound) {
                stopPlaybackService();
            }
        }

        /**
         * This observer only logs changes, and stopDemon unregisters it.
         */
        private final ContentObserver mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                System.out.println("WorkoutDemonService: set notified");
            }
        };

        /**
         * Preference callbacks arrive on the main thread while the polling loop runs on the worker
         * thread.
         */
        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            if ("PLAYER_TRAINING".equals(key)
                    || "TIMER_TRAINING_MODE".equals(key)
                    || "TIMER_PLANNED_TRAINING_MODE".equals(key)
                    || "automatic_execution_start".equals(key)
                    || "automatic_execution_finish".equals(key)
                    || "play_countdown_sound".equals(key)
                    || "vibrate_on_coundown".equals(key)
                    || "REPETITION_STATE".equals(key)
                    || "one_time_notifications".equals(key)) {
                // Every other listed key always reloads state. A repetition state change reloads
                // only when it reaches PLAYER_STOPPED, and a change of PLAYER_REPETITION alone
                // triggers no reload.
                if (!"REPETITION_STATE".equals(key)
                        || sharedPreferences.getString("REPETITION_STATE",
                                "PLAYER_STOPPED").equals("PLAYER_STOPPED")) {
                    System.out
                            .println("-----------Reinit demon from sp---------------");
                    initDemon(sharedPreferences);
                }
            }
        }

        /**
         * Reads settings and the current player state, loads the training and the selected set's
         * planned values from the provider, then updates the notification. It is called at start,
         * on relevant preference changes and after each finished set.
         */
        final void initDemon(SharedPreferences settings) {
            System.err.println("---Init demon---");
            mAutomaticExecutionStart = settings.getBoolean(
                    "automatic_execution_start", false);
            mAutomaticExecutionFinish = settings.getBoolean(
                    "automatic_execution_finish", false);
            mPlayCountdownSound = settings.getBoolean("play_countdown_sound",
                    false);
            mVibrate = settings.getBoolean("vibrate_on_coundown", false);

            mPlayerState = settings.getString("REPETITION_STATE",
                    "PLAYER_STOPPED");
            mRepetitionId = settings.getString("PLAYER_REPETITION", null);
            mTrainingId = settings.getString("PLAYER_TRAINING", null);
            // When no rest start is stored, the rest is taken to have started now.
            mTrainingRestStartedTime = settings.getLong("PLAYER_REST_STARTED",
                    new Date().getTime());

            // Without a training, the mode 4 notification is posted and the service stops.
            if (mTrainingId == null) {
                playerNotification.startNotification(getApplicationContext(),
                        0, 0, 4, null, null, null, null, null, null, null, null, null);
                stopDemon();
            } else {
                ContentResolver cr = getContentResolver();

                Cursor c = cr.query(
                        TrainerContract.Trainings.buildTrainingsAllDataUri(),
                        new String[] {
                                "program_id",
                                "program_name",
                                "program_weight_unit",
                                "training_name",
                                "training_started_time", },
                        "training_id=?", new String[] { mTrainingId },
                        null);
                boolean found = false;
                if (c.moveToFirst()) {
                    found = true;
                    mProgramId = c.getString(0);
                    mProgramName = c.getString(1);
                    mProgramWeightUnit = c.getString(2);
                    mTrainingName = c.getString(3);
                }
                c.close();
                // stopDemon only asks the service to stop. Execution continues, and the
                // notification is still refreshed below.
                if (!found) {
                    stopDemon();
                }

                // With no repetition selected, only the notification is refreshed, from whatever
                // set fields are still held.
                if (TextUtils.isEmpty(mRepetitionId)) {
                    showTimerMode();
                } else {
                    // Rows come in repetition_order_weight order, so neighbouring rows are sets
                    // that follow each other in the plan. Deleted repetitions are excluded.
                    c = cr
                            .query(TrainerContract.TrainingSets
                                    .buildRepetitonAllDataUri(),
                                    RepetitionQuery.PROJECTION,
                                    "parent_training_id=? AND repetition_deleted=?",
                                    new String[] { mTrainingId, "0" },
                                    "repetition_order_weight ASC");
                    found = false;
                    if (c.moveToFirst()) {
                        String previousExerciseId = c
                                .getString(RepetitionQuery.EXERCISE_ID);
                        String curSetId = c
                                .getString(RepetitionQuery.SET_REPETITION_ID);
                        String previousGroupId = c
                                .getString(RepetitionQuery.GROUP_ID);
                        while (!c.isAfterLast()) {
                            // mGroupId follows the cursor, so it holds the group of the row where
                            // the scan stops.
                            mGroupId = c.getString(RepetitionQuery.GROUP_ID);
                            // A new block begins when an ungrouped row is followed by a different
                            // exercise or by a grouped row, or when the group id changes. curSetId
                            // ends as the first set of the block holding the current repetition,
                            // and the counting pass below starts from it.
                            if ((TextUtils.isEmpty(previousGroupId) &&
                                    (!previousExerciseId.equals(c.getString(RepetitionQuery.EXERCISE_ID))
                                    || !TextUtils.isEmpty(c.getString(RepetitionQuery.GROUP_ID))))
                                    || (!TextUtils.isEmpty(previousGroupId)
                                            && !previousGroupId.equals(c.getString(RepetitionQuery.GROUP_ID)))) {
                                previousExerciseId = c.getString(RepetitionQuery.EXERCISE_ID);
                                curSetId = c.getString(RepetitionQuery.SET_REPETITION_ID);
                                previousGroupId = c.getString(RepetitionQuery.GROUP_ID);
                            }
                            if (mRepetitionId.equals(c
                                    .getString(RepetitionQuery.SET_REPETITION_ID))) {
                                found = true;

                                mWeight = c.getFloat(RepetitionQuery.PLANNED_TRAINING_PROJECTILE_WEIGHT);
                                mPositiveRepsNumber = c.getInt(RepetitionQuery.PLANNED_REPETITIONS_NUMBER);
                                mForcedRepsNumber = c.getInt(RepetitionQuery.PLANNED_FORCED_REPETITIONS_NUMBER);
                                mNegativeRepsNumber = c.getInt(RepetitionQuery.PLANNED_NEGATIVE_REPETITIONS_NUMBER);
                                mEquipmentType = c.getString(RepetitionQuery.EQUIPMENT_TYPE);
                                mOnTime = c.getLong(RepetitionQuery.ON_TIME) == 1;
                                // Automatic finish applies only to sets done on time. This
                                // override lasts until the next initDemon reads the preferences
                                // again.
                                if (mOnTime == false) {
                                    mAutomaticExecutionFinish = false;
                                }
                                mRepsSupported = c.getLong(RepetitionQuery.REPETITIONS_SUPPORTED) == 1;

                                String exerciseName = c.getString(RepetitionQuery.EXERCISE_NAME_LOC);
                                String userSetName = c.getString(RepetitionQuery.USER_EXERCISE_NAME);
                                if (!TextUtils.isEmpty(userSetName)) {
                                    exerciseName = userSetName;
                                }
                                if (TextUtils.isEmpty(mGroupId)) {
                                    mCurrentPlannedSupersetLabel = "";
                                } else {
                                    if (TrainerContract.Exercises.isKeyDropsetKey(mGroupId)) {
                                        mCurrentPlannedSupersetLabel = getString(R.string.dropset);
                                    } else {
                                        mCurrentPlannedSupersetLabel = getString(R.string.superset);
                                    }
                                }
                                mCurrentPlannedExerciseName = exerciseName;
                                // planned_rest_before is in seconds and is kept in ms to compare
                                // with currentTimeMillis differences, e.g. 90 becomes 90000.
                                mPlannedRest = c.getLong(RepetitionQuery.PLANNED_REST_BEFORE) * 1000;
                                // This is zero when the column is null or the set is not done on
                                // time, which turns off the automatic finish check.
                                mPlannedExecutionTime = !c.isNull(RepetitionQuery.PLANNED_EXECUTION_TIME) && mOnTime ? c
                                        .getLong(RepetitionQuery.PLANNED_EXECUTION_TIME) * 1000
                                        : 0;

                                mRepetitionStartedTime = c.getLong(RepetitionQuery.REPETITION_STARTED_TIME);

                                mOnMax = c.getLong(RepetitionQuery.MAX_POSITIVE_REPS) == 1;

                                mTempo = c.getString(RepetitionQuery.TEMPO);

                                break;
                            }
                            c.moveToNext();
                        }

                        // For a group, append the set counter as current/total
                        if (!TextUtils.isEmpty(mGroupId)) {
                            int currGroupSetIndex = 0;
                            int groupSetsTotal = 0;

                            c.moveToFirst();
                            while (!c.isAfterLast() && !curSetId.equals(c.getString(RepetitionQuery.SET_REPETITION_ID))) {
                                c.moveToNext();
                            }

                            // This counts the consecutive rows of the group, starting from its
                            // first set. The current set's 1-based position becomes its index.
                            // Example: grouped rows A, B, C with B current append " 2/3" to the
                            // label.
                            while (!c.isAfterLast() && mGroupId.equals(c.getString(RepetitionQuery.GROUP_ID))) {
                                groupSetsTotal++;
                                curSetId = c.getString(RepetitionQuery.SET_REPETITION_ID);
                                if (mRepetitionId.equals(curSetId)) {
                                    currGroupSetIndex = groupSetsTotal;
                                }
                                c.moveToNext();
                            }
                            // This stays 0 when the current repetition is not in that run, and
                            // then no counter is appended.
                            if (currGroupSetIndex > 0) {
                                mCurrentPlannedSupersetLabel += (" " + currGroupSetIndex + "/" +
                                        groupSetsTotal);
                            }
                        }
                    }
                    c.close();
                    if (!found) {
                        stopDemon();
                    }
                    showTimerMode();
                }

            }
        }

        /**
         * Both listeners are unregistered and the countdown alarm is cancelled before stopSelf.
         */
        private void stopDemon() {
            getContentResolver().unregisterContentObserver(mObserver);
            PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext())
                    .unregisterOnSharedPreferenceChangeListener(this);

            if (mPlayCountdownSound) {
                stopPlaybackService();
            }

            stopSelf();
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void startPlaybackService(long millisInFuture, boolean vibrate) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent playbackIntent = new Intent(getApplicationContext(),
                    AlarmReceiver.class);
            playbackIntent.setAction("com.aldevia.playback.action.PLAY");
            playbackIntent.putExtra("com.aldevia.playback.extra.VIBRATE", vibrate);

            // Request code 1 with FLAG_CANCEL_CURRENT replaces an earlier pending broadcast that
            // has the same action. mAlarmIntent is static and keeps only the most recent one,
            // which is the one stopPlaybackService cancels, even from a later service instance.
            mAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    1, playbackIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // From KitKat on, set() may be deferred and batched, so setExact keeps the cue on
            // time. Elapsed realtime ignores wall-clock changes, and WAKEUP fires even while the
            // device sleeps.
            if (UIUtils.hasKitKat()) {
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + millisInFuture,
                        mAlarmIntent);
            } else {
                alarmMgr
                        .set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + millisInFuture,
                                mAlarmIntent);
            }
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void startVibrateService(long millisInFuture) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent vibrationIntent = new Intent(getApplicationContext(),
                    AlarmReceiver.class);
            vibrationIntent.setAction("com.aldevia.playback.action.VIBRATE");

            mAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    1, vibrationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            if (UIUtils.hasKitKat()) {
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + millisInFuture,
                        mAlarmIntent);
            } else {
                alarmMgr
                        .set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + millisInFuture,
                                mAlarmIntent);
            }

        }

        private void stopPlaybackService() {
            if (mAlarmIntent != null) {
                AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmMgr.cancel(mAlarmIntent);
            }
        }

        /**
         * The service's own column list. The indexes below refer to this array, not to the
         * fragment's, and must match its positions.
         */
        private interface RepetitionQuery {
            String[] PROJECTION = { "set_repetition_id",
                    "exercise_name_localized",
                    "planned_training_projectile_weight",
                    "planned_repetitions_number",
                    "planned_forced_repetitions_number",
                    "planned_negative_repetitions_number",
                    "planned_rest_before",
                    "planned_execution_time",
                    "repetition_started_time",
                    "repetition_rest_started_time",
                    "equipment_type",
                    "on_time",
                    "exercise_id",
                    "training_projectile_weight",
                    "repetitions_number",
                    "forced_repetitions_number",
                    "negative_repetitions_number",
                    "max_positive_reps",
                    "max_forced_reps",
                    "max_negative_reps",
                    "execution_time",
                    "tempo",
                    "repetition_compleated",
                    "repetition_compleated_time",
                    "main_muscle_type",
                    "images_small",
                    "images_small_2",
                    "group_id",
                    "repetitions_suported",
                    "unplanned",
                    "user_exercise_name",
                    "repetition_function_text", };

            // Column indexes in PROJECTION
            int SET_REPETITION_ID = 0;
            int EXERCISE_NAME_LOC = 1;
            int PLANNED_TRAINING_PROJECTILE_WEIGHT = 2;
            int PLANNED_REPETITIONS_NUMBER = 3;
            int PLANNED_FORCED_REPETITIONS_NUMBER = 4;
            int PLANNED_NEGATIVE_REPETITIONS_NUMBER = 5;
            int PLANNED_REST_BEFORE = 6;
            int PLANNED_EXECUTION_TIME = 7;
            int REPETITION_STARTED_TIME = 8;
            int EQUIPMENT_TYPE = 10;
            int ON_TIME = 11;
            int EXERCISE_ID = 12;
            int MAX_POSITIVE_REPS = 17;
            int TEMPO = 21;
            /**
             * GROUP_ID 27 is "group_id" in this array. Inserting or removing a column earlier in
             * the list shifts every later index.
             */
            int GROUP_ID = 27;
            int REPETITIONS_SUPPORTED = 28;
            int USER_EXERCISE_NAME = 30;
        }
    }
}
