/*
 * Runs the player for a training in progress: a list fragment that shows the current set in
 * expanded, collapsed or minimized form with rest, execution and total-time timers, and a
 * background IntentService that polls the same state once a second to start or finish sets
 * automatically, schedule countdown alarms and keep a status-bar notification current. Both read
 * the shared default preferences (PLAYER_TRAINING, PLAYER_REPETITION, REPETITION_STATE,
 * PLAYER_REST_STARTED, PLAYER_STATE) and the training-set rows from the content provider, and both
 * rebuild when either changes. Set transitions are written by async tasks, so the screen follows
 * them through those listeners, not through direct calls.
 */
package com.aldevia.ui;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.aldevia.R;
import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.AlarmReceiver;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.CalculateTrainingTonnageTask;
import com.aldevia.util.FinishSetAndStartNextTask;
import com.aldevia.util.FinishTrainingTask;
import com.aldevia.util.Lists;
import com.aldevia.util.StartTrainingDbLogTask;
import com.aldevia.util.SwipeToChangeTwoViewsGestureListener;
import com.aldevia.util.UIUtils;
import com.aldevia.util.UpdateStatisticTask;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the player for the running training. onResume registers a content observer and a
 * preference listener and calls initPlayer, which leads to recreateUI, two nested asynchronous
 * queries, buildUiFromCursor and finally showTimerMode, which starts the timer loops. Most fields
 * are view references looked up once in onCreateView. The rest mirror the current set and the
 * player preferences and are overwritten on every rebuild, so a value read between two rebuilds
 * may belong to the previous set.
 */
public class TrainingPlayerFragment extends ListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so one instance is shared by everything in the process that touches the
     * notification; in the shown code WorkoutDemonService drives it. It keeps the last values it
     * was given so it can tell whether the notification content has changed.
     */
    private static PlayerNotification playerNotification = new PlayerNotification();

    private GestureDetectorCompat mCollapsedSwipeUpDetector;

    private View mTrainingPlayerContainer;
    private View mPlayerExtraView;
    private View mCollapsedExerciseInfo;
    private View mCollapsedPlayerExtraView;
    private ExercisesAdapter mExercisesAdapter;

    private AlertDialog.Builder mAccessDeniedDialog;
    private AlertDialog.Builder mCheckTrainingFinishDialog;

    /**
     * Created on the thread that builds the fragment, so the timer runnables it posts run on that
     * thread's looper and may touch views. All three timer loops post through this one handler so
     * onPause and reInitPlayer can stop them with removeCallbacks.
     */
    Handler h1 = new Handler();

    private String mTrainingId;
    private String mTrainingName;
    private String mProgramId;
    private String mProgramName;
    private boolean mOnTime;
    private boolean mOnMax = false;
    private String mGroupId;
    private String mRepetitionId;
    /**
     * Rows for the list adapter, mixing SetExercise headers, SetRepetition rows and, when there is
     * no current set, a single EmptyStub. buildUiFromCursor replaces the whole list on each
     * rebuild.
     */
    private List mRepetitions;
    /**
     * True when PLAYER_STATE was 2 on the last initPlayer. initPlayer compares the old and new
     * values to decide whether the blurred background must be cleared before it is regenerated.
     */
    private boolean mPlayerExpanded = false;
    private String mProgramWeightUnit;
    private boolean mSkipConfirmations = false;
    private boolean mAutomaticExecutionStart = false;
    private boolean mAutomaticExecutionFinish = false;
    /**
     * One of PLAYER_STOPPED, PLAYER_REST or PLAYER_WORKOUT as read from REPETITION_STATE.
     * showPlannedWithTimerMode chooses the rest timer, the execution timer or the paused layout
     * from it.
     */
    private String mPlayerState;

    /**
     * Wall-clock millisecond values: training start from the trainings query, rest start from the
     * PLAYER_REST_STARTED preference, and set start from the repetition_started_time column. The
     * timers subtract them from System.currentTimeMillis().
     */
    private long mTrainingStartedTime;
    private long mTrainingRestStartedTime;
    private long mRepetitionStartedTime;

    private String mCurrentPlannedExerciseName;
    private String mCurrentPlannedSupersetLabel;
    private String mCurrentPlannedExecutionTechnic;
    SetRepetition mCurrentPlannedSet;
    private String mCurrentUnPlannedExerciseName;
    private String mCurrentUnPlannedExecutionTechnic;
    /**
     * Id of the set an unplanned set will be inserted in front of. It is null when the current set
     * was not found, and the unplanned dialog then inserts by the rules of InsetUnplannedSetTask.
     */
    private String mSetToAddUnPlannedBeforeIt;
    private String mCurrentPlannedExerciseId = null;
    private String mCurrentUnPlannedExerciseId = null;

    /**
     * Planned rest and planned execution time in milliseconds, converted from the stored seconds.
     * Zero execution time means the set has no planned duration, so no target is shown and no
     * reached style is applied.
     */
    private long mPlannedRest;
    /**
     * Measured rest and execution time in milliseconds, filled just before a set is started or
     * finished and passed on to the tasks and dialogs.
     */
    private long mActualRest;
    private long mActualExecutionTime;
    private long mPlannedExecutionTime;
    private String mSetInfo;

    private float mWeight;
    private int mPositiveRepsNumber;
    private int mNegativeRepsNumber;
    private int mForcedRepsNumber;
    private String mTempo;
    private String mEquipmentType;
    /**
     * Mirrors the repetitions_suported column of the current set; it is set on each rebuild and
     * read nowhere else in this class.
     */
    private boolean mRepsSupported = true;

    private TextView mCollapsedExerciseNameTextView;
    private TextView mCollapsedExecutionTechnicTextView;
    private TextView mCollapsedTimePassedTextView;
    private TextView mCollapsedTotalTimeTextView;
    private TextView mCollapsedPlanedTimeTextView;
    private TextView mCollapsedExecutionTimeTextView;
    private TextView mCollapsedPlanedExecutionTimeTextView;
    private TextView mCollapsedSupersetNameTextView;
    private CheckedTextView mCollapsedEditResultsCheckedTextView;
    private View mHeaderContainer;
    private View mExerciseInfo;
    private TextView mExerciseNameTextView;
    private TextView mTimePassedTextView;
    private TextView mTotalTimeTextView;
    private TextView mExecutionTimeTextView;
    private TextView mPlanedTimeTextView;
    private TextView mPlanedExecutionTimeTextView;
    private View mNotificationContainer;
    private View mCollapsedNotificationContainer;
    private TextView mSetLabelTextView;
    private ImageView mBlurredBackgroundImageView;
    private View mExerciseNameContainer;
    private View mCollapsedSupersetContainer;
    private View mCollapsedExerciseNameContainer;
    private View mCollapsedExecutionTechnicContainer;
    private View mRestTimeContainer;
    private View mExecutiontTimeContainer;
    private View mCollapsedRestTimeContainer;
    private View mCollapsedExecutionTimeContainer;
    private View mPlannedValuesContainer;
    private View mCollapsedPlannedWithTimerContainer;
    private View mCollapsedPlannedWithoutTimerContainer;
    private View mPlannedWithTimerContainer;
    private View mPlannedWithoutTimerContainer;
    private View mPlannedTimeDivider;
    private View mCollapsedPlannedTimeDivider;
    private View mExecutiontTimeDivider;
    private View mCollapsedExecutiontTimeDivider;
    private View mMinimizedPlannedTimeDivider;
    private View mMinimizedExecutiontTimeDivider;
    private View mCollapsedPlannedExercisesLabelContainer;
    private View mCollapsedUnplannedExercisesLabelContainer;
    private View mUnplannedExercisesLabelContainer;
    private View mUnplannedContainer;
    private View mCollapsedUnplannedContainer;
    private View mManualFinishContainer;
    private View mAutomaticFinishContainer;
    private View mCollapsedManualFinishContainer;
    private View mCollapsedAutomaticFinishContainer;
    private View mWithoutTimerFinishContainer;
    private View mTimerContainer;
    private View mCollapsedTimerContainer;
    private View mCollapsedWithoutTimerFinishContainer;
    private View mMinimizedExecutionTimeContainer;
    private View mMinimizedRestTimeContainer;
    private TextView mMinimizedTimePassedTextView;
    private TextView mMinimizedExecutionTimeTextView;
    private TextView mMinimizedPlanedTimeTextView;
    private TextView mMinimizedPlanedExecutionTimeTextView;
    private View mAutomaticStartContainer;
    private View mCollapsedAutomaticStartContainer;
    private View mMinimizedInfoContainer;
    private TextView mMinimizedInfoLabel;
    private View mPauseButton;
    private GestureDetectorCompat mExpandedSwipeDownDetector;
    private View mPlayButton;
    private View mCollapsedPauseButton;
    private View mCollapsedPlayButton;
    private View mExpandedContainer;
    private View mCollapsedContainer;
    private View mMinimizedContainer;
    private View mPausedContainer;
    private View mCollapsedPausedContainer;
    private View mExpandButton;
    private View mCollapsedExpandButton;
    private View mFinishRepetitionView;
    private View mCollapsedFinishRepetitionView;
    private View mAddNextSetButton;
    private View mCollapsedAddNextSetButton;
    private View mEnterResultsButton;
    private View mCollapsedEnterResultsButton;
    private CheckedTextView mEditResultsCheckedTextView;
    private View mFinishRestView;
    private View mCollapsedFinishRestView;
    private View mMinimizeButton;
    private GestureDetectorCompat mCollapsedSwipeDownDetector;
    private GestureDetectorCompat mMinimizedSwipeUpDetector;
    private View mPlannedExercisesButton;
    private View mCollapsedPlannedExercisesButton;
    private ImageButton mNextButton;
    private ImageButton mFindTrainingButton;
    private View mToTimerButton;
    private View mToWithoutTimerButton;
    private View mCollapsedToTimerButton;
    private View mCollapsedToWithoutTimerButton;
    private View mUnplannedExercisesButton;
    private View mCollapsedUnplannedExercisesButton;
    /**
     * True when buildUiFromCursor found no current set. The unplanned-set dialog then asks
     * InsetUnplannedSetTask to append after the highest order weight instead of inserting before a
     * set.
     */
    private boolean mAddUnplannedAsLast = false;

    // Rest timer: updates the time passed since the rest started
    Runnable run1 = new Runnable() {
        // Ticks every 500 ms while the player rests. Each tick shows the rest containers in all
        // three layouts, writes the elapsed time and rebinds the finish-rest buttons to startSet.
        // isDetached() only ends the loop after an explicit detach; onPause and reInitPlayer stop
        // it by removing the callback.
        @Override
        public void run() {
            boolean restControlledByUser = false;
            if (!isDetached()) {
                mRestTimeContainer.setVisibility(View.VISIBLE);
                mExecutiontTimeContainer.setVisibility(View.GONE);
                long millis = System.currentTimeMillis() - mTrainingRestStartedTime;
                mTimePassedTextView.setText(UIUtils.getTimerTimeString(millis));
                mFinishRestView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSet();
                    }
                });
                mCollapsedRestTimeContainer.setVisibility(View.VISIBLE);
                mCollapsedExecutionTimeContainer.setVisibility(View.GONE);
                mCollapsedTimePassedTextView.setText(UIUtils.getTimerTimeString(millis));
                mCollapsedFinishRestView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSet();
                    }
                });
                mMinimizedRestTimeContainer.setVisibility(View.VISIBLE);
                mMinimizedExecutionTimeContainer.setVisibility(View.GONE);
                mMinimizedTimePassedTextView.setText(UIUtils.getTimerTimeString(millis));
                // No planned rest outside of a superset: the user decides when to go on
                if (mPlannedRest == 0L && TextUtils.isEmpty(mGroupId)) {
                    restControlledByUser = true;
                }
                // Worked example: a stored planned rest of 60 s becomes mPlannedRest = 60000, so
                // once 60000 ms have passed all three rest texts switch to the reached style. A
                // rest the user controls keeps the normal style however long it runs.
                if (millis >= mPlannedRest && !restControlledByUser) {
                    mTimePassedTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText_Reached);
                    mCollapsedTimePassedTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText_Reached);
                    mMinimizedTimePassedTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText_Reached);
                } else {
                    mTimePassedTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText);
                    mCollapsedTimePassedTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText);
                    mMinimizedTimePassedTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText);
                }
                // Reposting every 500 ms keeps the shown seconds at most half a second behind the
                // clock.
                h1.postDelayed(this, 500L);
            }
        }
    };

    // Execution timer: updates the time passed since the set started
    Runnable run2 = new Runnable() {
        // Ticks every 500 ms while a set is executed. Besides the elapsed time it shows or hides
        // the planned execution time, syncs the edit-results checkbox with mSkipConfirmations and
        // rebinds the finish buttons to finishSet on every tick.
        @Override
        public void run() {
            if (!isDetached()) {
                mRestTimeContainer.setVisibility(View.GONE);
                mExecutiontTimeContainer.setVisibility(View.VISIBLE);
                long millis = System.currentTimeMillis() - mRepetitionStartedTime;
                mExecutionTimeTextView.setText(UIUtils.getTimerTimeString(millis));
                mExecutionTimeTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText);
                mCollapsedRestTimeContainer.setVisibility(View.GONE);
                mCollapsedExecutionTimeContainer.setVisibility(View.VISIBLE);
                mCollapsedExecutionTimeTextView.setText(UIUtils.getTimerTimeString(millis));
                mCollapsedExecutionTimeTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText);
                mMinimizedRestTimeContainer.setVisibility(View.GONE);
                mMinimizedExecutionTimeContainer.setVisibility(View.VISIBLE);
                mMinimizedExecutionTimeTextView.setText(UIUtils.getTimerTimeString(millis));
                mMinimizedExecutionTimeTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText);
                // Only a positive planned time gets a divider, a target text and the reached
                // style. Example: 45 s planned is 45000 ms, so at 45000 ms elapsed the texts turn
                // to the reached style; with 0 the target views are hidden.
                if (mPlannedExecutionTime > 0L) {
                    mExecutiontTimeDivider.setVisibility(View.VISIBLE);
                    mCollapsedExecutiontTimeDivider.setVisibility(View.VISIBLE);
                    mMinimizedExecutiontTimeDivider.setVisibility(View.VISIBLE);
                    mPlanedExecutionTimeTextView.setText(UIUtils.getTimerTimeString(mPlannedExecutionTime));
                    mCollapsedPlanedExecutionTimeTextView.setText(UIUtils.getTimerTimeString(mPlannedExecutionTime));
                    mMinimizedPlanedExecutionTimeTextView.setText(UIUtils.getTimerTimeString(mPlannedExecutionTime));
                    mPlanedExecutionTimeTextView.setVisibility(View.VISIBLE);
                    mCollapsedPlanedExecutionTimeTextView.setVisibility(View.VISIBLE);
                    mMinimizedPlanedExecutionTimeTextView.setVisibility(View.VISIBLE);
                    if (millis >= mPlannedExecutionTime) {
                        mExecutionTimeTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText_Reached);
                        mCollapsedExecutionTimeTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText_Reached);
                        mMinimizedExecutionTimeTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText_Reached);
                    } else {
                        mExecutionTimeTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText);
                        mCollapsedExecutionTimeTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText);
                        mMinimizedExecutionTimeTextView.setTextAppearance(getActivity(), R.style.PlayerTimerText);
                    }
                } else {
                    mPlanedExecutionTimeTextView.setVisibility(View.GONE);
                    mCollapsedPlanedExecutionTimeTextView.setVisibility(View.GONE);
                    mMinimizedPlanedExecutionTimeTextView.setVisibility(View.GONE);
                    mExecutiontTimeDivider.setVisibility(View.GONE);
                    mCollapsedExecutiontTimeDivider.setVisibility(View.GONE);
                    mMinimizedExecutiontTimeDivider.setVisibility(View.GONE);
                }
                // The checkbox shows the inverse of skip_confirmations: checked means the results
                // dialog will be shown after the set.
                if (mSkipConfirmations) {
                    mEditResultsCheckedTextView.setChecked(false);
                    mCollapsedEditResultsCheckedTextView.setChecked(false);
                } else {
                    mEditResultsCheckedTextView.setChecked(true);
                    mCollapsedEditResultsCheckedTextView.setChecked(true);
                }
                mEditResultsCheckedTextView.setOnClickListener(new EditResultsCheckedTextViewClickListner());
                mCollapsedEditResultsCheckedTextView.setOnClickListener(new EditResultsCheckedTextViewClickListner());
                mFinishRepetitionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishSet();
                    }
                });
                mCollapsedFinishRepetitionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishSet();
                    }
                });
                h1.postDelayed(this, 500L);
            }
        }
    };

    // Total training time
    Runnable run3 = new Runnable() {
        // Updates the total training time in the footer and the collapsed view every 500 ms. It
        // uses UIUtils.getTimeString, unlike the set timers, which use getTimerTimeString.
        @Override
        public void run() {
            if (!isDetached()) {
                long millis = System.currentTimeMillis() - mTrainingStartedTime;
                mTotalTimeTextView.setText(UIUtils.getTimeString(millis));
                mCollapsedTotalTimeTextView.setText(UIUtils.getTimeString(millis));
                h1.postDelayed(this, 500L);
            }
        }
    };

    /**
     * Fires on changes under the training-sets URI, including descendants, as registered in
     * onResume. The handler is created with the fragment, so onChange runs on that thread and can
     * rebuild the views; the getActivity() check skips a change delivered after the fragment lost
     * its activity.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                reInitPlayer(PreferenceManager
                        .getDefaultSharedPreferences(getActivity()));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapter and both dialog builders are made once here and reused; show() on a builder
        // makes a new dialog each time.
        super.onCreate(savedInstanceState);
        mExercisesAdapter = new ExercisesAdapter(getActivity());

        mAccessDeniedDialog = new AlertDialog.Builder(getActivity());
        mAccessDeniedDialog.setTitle(getString(R.string.action_not_allowed));
        mAccessDeniedDialog
                .setMessage(getString(R.string.action_not_allowed_desc));
        mAccessDeniedDialog.setPositiveButton(
                getString(R.string.action_not_allowed_find_training),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Opens the screen returned by UIUtils.startSubsOpenActivity with the
                        // hosting activity's intent data and the SHOW_FROM_TIMER tag, then closes
                        // this dialog.
                        UIUtils.startSubsOpenActivity(getActivity(), new Intent(Intent.ACTION_VIEW, getActivity().getIntent().getData()),
                                "SHOW_FROM_TIMER");
                        dialog.cancel();
                    }
                });
        mAccessDeniedDialog.setNegativeButton(
                getString(R.string.action_not_allowed_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        mCheckTrainingFinishDialog = new AlertDialog.Builder(getActivity());
        mCheckTrainingFinishDialog.setTitle(getString(R.string.finish_training));
        mCheckTrainingFinishDialog
                .setMessage(getString(R.string.finish_training_desc));
        mCheckTrainingFinishDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Confirming ends the training through stopTraining; cancelling only
                        // closes the dialog.
                        stopTraining();
                    }
                });
        mCheckTrainingFinishDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The footer must be added before setListAdapter, since older platform versions reject
        // addFooterView once an adapter is set. It holds the total time, the next button and the
        // button that opens the training.
        super.onViewCreated(view, savedInstanceState);

        View footer = getActivity().getLayoutInflater().inflate(
                R.layout.training_player_fragment_bottom_bar, null);
        mTotalTimeTextView = (TextView) footer.findViewById(R.id.total_time);
        mNextButton = (ImageButton) footer.findViewById(R.id.training_next_button);
        mFindTrainingButton = (ImageButton) footer.findViewById(R.id.training_minimize_button);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes only the current repetition id. The player is rebuilt from preferences
                // only when the callback gets an empty id; otherwise the refresh is left to the
                // observers.
                new FinishSetAndStartNextTask(mRepetitionId,
                        new FinishSetAndStartNextTask.FinishSetAndStartNextTaskCallback() {
                            @Override
                            public void onOperationFinished(String startedSetId) {
                                if (TextUtils.isEmpty(startedSetId)) {
                                    reInitPlayer(PreferenceManager.getDefaultSharedPreferences(getActivity()));
                                }
                            }
                        }).execute();
            }
        });

        mFindTrainingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mProgramId stays null until the training query in recreateUI returns, so a click
                // before that does nothing.
                if (mProgramId != null) {

                    Uri setUri = TrainerContract.Trainings.buildTrainingSetsUri(mTrainingId);
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            setUri);
                    final Intent upIntent = new Intent(Intent.ACTION_VIEW, TrainerContract.TrainingPrograms.buildTrainingsUri(mProgramId));
                    upIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", mProgramName);
                    // The program screen intent travels as an extra so the training screen can use
                    // it for up navigation, with the program name as its title.
                    intent.putExtra("com.aldevia.UP_INTENT", upIntent);
                    startActivity(intent);

                }
            }
        });
        getListView().addFooterView(footer);
        setListAdapter(mExercisesAdapter);
    }

    /**
     * Initializes layout for Training Player.
     *
     * @param settings - application settings containing state of Training
     */
    private void initPlayer(SharedPreferences settings) {
        // Reads the mode switches and the player state from preferences on every call.
        // mAutomaticExecutionFinish may be turned off again by buildUiFromCursor when the current
        // set is not timed.
        mSkipConfirmations = settings.getBoolean("skip_confirmations", false);
        mAutomaticExecutionStart = settings.getBoolean("automatic_execution_start", false);
        mAutomaticExecutionFinish = settings.getBoolean("automatic_execution_finish", false);

        mPlayerState = settings.getString("REPETITION_STATE", "PLAYER_STOPPED");
        mRepetitionId = settings.getString("PLAYER_REPETITION", null);
        mTrainingId = settings.getString("PLAYER_TRAINING", null);
        // Without a saved rest start the current time is used, so the rest timer starts at zero.
        mTrainingRestStartedTime = settings.getLong("PLAYER_REST_STARTED", new Date().getTime());
        // Retrieve saved state of Player: 1 - minimized, 2 - expanded, otherwise collapsed
        int playerState = settings.getInt("PLAYER_STATE", 0);
        // The previous expanded flag is kept so that only a change from not expanded to expanded
        // clears the old blurred image at once; an already expanded player keeps it until the new
        // one is drawn.
        boolean lastPlayerExpanded = mPlayerExpanded;
        mPlayerExpanded = playerState == 2;

        if (!TextUtils.isEmpty(mTrainingId)) {
            if (mPlayerExpanded) {
                if (!lastPlayerExpanded) {
                    generateBackground(500, true);
                } else {
                    generateBackground(500, false);
                }
            }
        }

            // With no training the screen may sleep again and the player is hidden; with a
            // training the screen is kept on and the saved PLAYER_STATE picks the visible
            // container.
            if (mTrainingId == null) {
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                hidePlayer();
            } else {
                getActivity().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showPlayer();
                switch (playerState) {
                    case 1:
                        minimizePlayer();
                        break;
                    case 2:
                        expandPlayer();
                        break;
                    default:
                        collapsePlayer();
                        break;
                }

                // Starts WorkoutDemonService when it is not found among running services; that
                // service keeps timers, alarms and the notification going while this screen is
                // away.
                if (!isWorkoitDemonRunning()) {
                    System.out.println("Demon not running");
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), WorkoutDemonService.class);
                    getActivity().startService(intent);
                }
                // Starts the asynchronous reload of the training and its sets; the views are
                // filled when the queries return.
                recreateUI();
            }


    }

    /**
     * Placeholder row used when there is no current set; the adapter gives it view type 4 and the
     * empty layout.
     */
    private static class EmptyStub {

        public EmptyStub() {
        }
    }

    /**
     * Columns for the repetitions query. The constants below must equal the positions in
     * PROJECTION, so a column added or moved needs both lists changed together. Position 9 is
     * fetched but has no constant.
     */
    private interface RepetitionQuery {

        String[] PROJECTION = {
                "set_repetition_id",//0
                "exercise_name_localized",//1
                "planned_training_projectile_weight",//2
                "planned_repetitions_number",//3
                "planned_forced_repetitions_number",//4
                "planned_negative_repetitions_number",//5
                "planned_rest_before",//6
                "planned_execution_time",//7
                "repetition_started_time",//8
                "repetition_rest_started_time",//9
                "equipment_type",//10
                "on_time",//11
                "exercise_id",//12
                "training_projectile_weight",//13
                "repetitions_number",//14
                "forced_repetitions_number",//15
                "negative_repetitions_number",//16
                "max_positive_reps",//17
                "max_forced_reps",//18
                "max_negative_reps",//19
                "execution_time",//20
                "tempo",//21
                "repetition_compleated",//22
                "repetition_compleated_time",//23
                "main_muscle_type",//24
                "images_small",//25
                "images_small_2",//26
                "group_id",//27
                "repetitions_suported",//28
                "unplanned",              //29
                "user_exercise_name",  //30
                "repetition_function_text", //31
                "two_handed", //32
                "execution_technic", //33
        };

        int TRAINING_SET_REPETITION_ID = 0;
        int EXERCISE_NAME_LOCALIZED = 1;
        int PLANNED_TRAINING_SET_REPETITION_WEIGHT = 2;
        int PLANNED_REPETITIONS_NUMBER = 3;
        int PLANNED_FORCED_REPETITIONS_NUMBER = 4;
        int PLANNED_NEGATIVE_REPETITIONS_NUMBER = 5;
        int PLANNED_REST_BEFORE = 6;
        int PLANNED_EXECUTION_TIME = 7;
        int REPETITION_STARTED_TIME = 8;
        int EQUIPMENT_TYPE = 10;
        int ON_TIME = 11;
        int EXERCISE_ID = 12;
        int TRAINING_PROJECTILE_WEIGHT = 13;
        int REPETITIONS_NUMBER = 14;
        int FORCED_REPETITIONS_NUMBER = 15;
        int NEGATIVE_REPETITIONS_NUMBER = 16;
        int MAX_POSITIVE_REPS = 17;
        int MAX_FORCED_REPS = 18;
        int MAX_NEGATIVE_REPS = 19;
        int EXECUTION_TIME = 20;
        int TEMPO = 21;
        int REPETITION_COMPLEATED = 22;
        int REPETITION_COMPLEATED_TIME = 23;
        int MAIN_MUSCLE_TYPE = 24;
        int IMAGES_SMALL = 25;
        int IMAGES_SMALL_2 = 26;
        int GROUP_ID = 27;
        int REPETITIONS_SUPORTED = 28;
        int UN_PLANNED = 29;
        int USER_EXERCISE_NAME = 30;
        int REPETITION_FUNCTION_TEXT = 31;
        int TWO_HANDED = 32;
        int EXECUTION_TECHNIC = 33;
    }

    /**
     * Rebuilds the player from the repetitions of the training. Columns must follow
     * RepetitionQuery.PROJECTION, and the rows of one block must be adjacent, because every pass
     * below walks the cursor linearly. Does nothing but close the cursor while the fragment is
     * detached or not resumed; the cursor is always closed here.
     */
    public void buildUiFromCursor(Cursor cursor) {
        // Checks both conditions because the query returns asynchronously and the fragment may
        // have paused or lost its activity meanwhile.
        if (getActivity() != null && isResumed()) {
            // No current set, or a training without sets: the list shows a single placeholder and
            // unplanned sets will be appended at the end.
            if (TextUtils.isEmpty(mRepetitionId) || !cursor.moveToFirst()) {
                mRepetitions = new ArrayList<Object>();
                mRepetitions.add(new TrainingPlayerFragment.EmptyStub());
                mAddUnplannedAsLast = true;
                mSetToAddUnPlannedBeforeIt = null;
                mCurrentPlannedExerciseId = null;
                mCurrentPlannedExerciseName = null;

                // The last row by order weight is offered as the default exercise of the next
                // unplanned set; with no rows nothing is preselected.
                if (cursor.moveToLast()) {
                    mCurrentUnPlannedExerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID); 
                    String exerciseName = cursor.getString(RepetitionQuery.EXERCISE_NAME_LOCALIZED);
                    String userExerciseName = cursor.getString(RepetitionQuery.USER_EXERCISE_NAME);
                    if (!TextUtils.isEmpty(userExerciseName)) {
                        exerciseName = userExerciseName;
                    }
                    mCurrentUnPlannedExerciseName = exerciseName;
                    mCurrentUnPlannedExecutionTechnic = cursor.getString(RepetitionQuery.EXECUTION_TECHNIC);
                } else {
                    mCurrentUnPlannedExerciseId = null;
                    mCurrentUnPlannedExerciseName = null;
                    mCurrentUnPlannedExecutionTechnic = null;
                }
                cursor.close();
                // After the early return the timers are still started through showTimerMode, so
                // the total time keeps running when no set is current.
                if (mExercisesAdapter != null) {
                    mExercisesAdapter.setData(mRepetitions);
                }
                if (isResumed()) {
                    showTimerMode();
                }
                return;
            }
            // From here the cursor is known to have a first row and mRepetitionId is non-empty.
            // The method walks it three times: to find the current set, to build the list rows of
            // its block, and to find the insertion point for unplanned sets.
            mAddUnplannedAsLast = false;
            // The gender setting selects which image column the exercise headers load,
            // IMAGES_SMALL_2 for female and IMAGES_SMALL otherwise.
            boolean isFemale = UIUtils.isGenderFemale(FitTrainer.getApplicationContextStatic());
            String lastExerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);
            String lastRepetitionId = cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID);
            String lastGroupId = cursor.getString(RepetitionQuery.GROUP_ID);
            String lastExecutionTechnic = cursor.getString(RepetitionQuery.EXECUTION_TECHNIC);

            // Reset so a current set that is not found leaves no planned execution time from the
            // previous set.
            mPlannedExecutionTime = 0;

            while (!cursor.isAfterLast()) {
                // Overwritten on every row; after the loop it holds the current row's group when
                // the set was found, or the last row's group otherwise.
                mGroupId = cursor.getString(RepetitionQuery.GROUP_ID); 
                // Remember the first set of each exercise or group block
                if (TextUtils.isEmpty(lastGroupId) && (!lastExerciseId.equals(cursor.getString(RepetitionQuery.EXERCISE_ID)) || !TextUtils.isEmpty(cursor.getString(RepetitionQuery.GROUP_ID)) || !TextUtils.equals(lastExecutionTechnic, cursor.getString(RepetitionQuery.EXECUTION_TECHNIC)))
                        || !TextUtils.isEmpty(lastGroupId) && !lastGroupId.equals(cursor.getString(RepetitionQuery.GROUP_ID))) {
                    // Worked example: rows A, A, B in group g, C in group g, D without group. At A
                    // the second A changes nothing; B has a group, so B starts a block and
                    // lastGroupId becomes g; C has the same group; D has another group value, so D
                    // starts a block. The block starts are A, B and D.
                    lastExerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);
                    lastRepetitionId = cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID);
                    lastGroupId = cursor.getString(RepetitionQuery.GROUP_ID);
                    lastExecutionTechnic = cursor.getString(RepetitionQuery.EXECUTION_TECHNIC);
                }

                // Match on the current repetition; the break below leaves the cursor on this row,
                // and lastRepetitionId holds the first set of its block.
                if (mRepetitionId.equals(cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID))) {
                    mWeight = cursor.getFloat(RepetitionQuery.PLANNED_TRAINING_SET_REPETITION_WEIGHT);
                    mPositiveRepsNumber = cursor.getInt(RepetitionQuery.PLANNED_REPETITIONS_NUMBER);
                    mForcedRepsNumber = cursor.getInt(RepetitionQuery.PLANNED_FORCED_REPETITIONS_NUMBER);
                    mNegativeRepsNumber = cursor.getInt(RepetitionQuery.PLANNED_NEGATIVE_REPETITIONS_NUMBER);
                    mEquipmentType = cursor.getString(RepetitionQuery.EQUIPMENT_TYPE);
                    mCurrentPlannedExerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);
                    mCurrentPlannedExecutionTechnic = cursor.getString(RepetitionQuery.EXECUTION_TECHNIC);

                    // The on_time column is 1 for timed sets. A set that is not timed turns
                    // automatic finishing off until the next initPlayer reads the preference
                    // again.
                    mOnTime = cursor.getLong(RepetitionQuery.ON_TIME) == 1; 
                    if (!mOnTime) {
                        mAutomaticExecutionFinish = false;
                    }


                    mRepsSupported = (cursor.getLong(RepetitionQuery.REPETITIONS_SUPORTED) == 1); 

                    String exerciseName = cursor.getString(RepetitionQuery.EXERCISE_NAME_LOCALIZED);
                    String userExerciseName = cursor.getString(RepetitionQuery.USER_EXERCISE_NAME);
                    if (!TextUtils.isEmpty(userExerciseName)) {
                        exerciseName = userExerciseName;
                    }
                    // The label depends on the group id: no group means no label and no superset
                    // row, a drop-set key gives the drop-set label, any other group the superset
                    // label.
                    if (TextUtils.isEmpty(mGroupId)) {
                        mCurrentPlannedSupersetLabel = "";
                        mCollapsedSupersetContainer.setVisibility(View.GONE);
                    } else {
                        if (TrainerContract.Exercises.isKeyDropsetKey(mGroupId)) {
                            mCurrentPlannedSupersetLabel = getString(R.string.ui_DROP_SET);
                            mCollapsedSupersetContainer.setVisibility(View.VISIBLE);
                        } else {
                            mCurrentPlannedSupersetLabel = getString(R.string.ui_SUPERSET);
                            mCollapsedSupersetContainer.setVisibility(View.VISIBLE);
                        }
                    }
                    mCurrentPlannedExerciseName = exerciseName;

                    // The database stores seconds: a stored 90 gives 90000 ms. A null planned
                    // execution time counts as 0, meaning no target.
                    mPlannedRest = cursor.getLong(RepetitionQuery.PLANNED_REST_BEFORE) * 1000;
                    mPlannedExecutionTime = cursor.isNull(RepetitionQuery.PLANNED_EXECUTION_TIME) ? 0 : cursor.getLong(RepetitionQuery.PLANNED_EXECUTION_TIME) * 1000;
                    // Same rule as in the rest timer: without a planned rest outside a group, the
                    // planned time and its dividers are hidden in all three layouts.
                    boolean isRestControlledByUser = mPlannedRest == 0 && TextUtils.isEmpty(mGroupId);
                    if (isRestControlledByUser) {
                        mPlanedTimeTextView.setVisibility(View.GONE);
                        mCollapsedPlanedTimeTextView.setVisibility(View.GONE);
                        mMinimizedPlanedTimeTextView.setVisibility(View.GONE);
                        mPlannedTimeDivider.setVisibility(View.GONE);
                        mCollapsedPlannedTimeDivider.setVisibility(View.GONE);
                        mMinimizedPlannedTimeDivider.setVisibility(View.GONE);
                    } else {
                        mPlanedTimeTextView.setVisibility(View.VISIBLE);
                        mCollapsedPlanedTimeTextView.setVisibility(View.VISIBLE);
                        mMinimizedPlanedTimeTextView.setVisibility(View.VISIBLE);
                        mPlannedTimeDivider.setVisibility(View.VISIBLE);
                        mCollapsedPlannedTimeDivider.setVisibility(View.VISIBLE);
                        mMinimizedPlannedTimeDivider.setVisibility(View.VISIBLE);
                        mPlanedTimeTextView.setText(UIUtils.getTimerTimeString(mPlannedRest));
                        mCollapsedPlanedTimeTextView.setText(UIUtils.getTimerTimeString(mPlannedRest));
                        mMinimizedPlanedTimeTextView.setText(UIUtils.getTimerTimeString(mPlannedRest));
                    }
                    mRepetitionStartedTime = cursor.getLong(RepetitionQuery.REPETITION_STARTED_TIME);
                    // A set counts as "max" when any of the three max flags is 1; the flag is
                    // stored in the field and passed into mCurrentPlannedSet.
                    mOnMax = cursor.getLong(RepetitionQuery.MAX_POSITIVE_REPS) == 1 || cursor.getLong(RepetitionQuery.MAX_FORCED_REPS) == 1 || cursor.getLong(RepetitionQuery.MAX_NEGATIVE_REPS) == 1;                           
                    mTempo = cursor.getString(RepetitionQuery.TEMPO);

                    mSetInfo = cursor.getString(RepetitionQuery.REPETITION_FUNCTION_TEXT);

                    // Describes the current set for the planned values panel: not finished,
                    // current, with the block's first repetition id. Rest and planned execution
                    // are passed as the stored seconds, not the millisecond fields.
                    mCurrentPlannedSet = new SetRepetition(
                    false,
                    true,
                    lastRepetitionId,
                    cursor.getString(RepetitionQuery.EXERCISE_ID),
                    cursor.getFloat(RepetitionQuery.PLANNED_TRAINING_SET_REPETITION_WEIGHT),
                    cursor.getInt(RepetitionQuery.PLANNED_REPETITIONS_NUMBER),
                    cursor.getInt(RepetitionQuery.PLANNED_FORCED_REPETITIONS_NUMBER),
                    cursor.getInt(RepetitionQuery.PLANNED_NEGATIVE_REPETITIONS_NUMBER),
                    cursor.getFloat(RepetitionQuery.TRAINING_PROJECTILE_WEIGHT),
                    cursor.getInt(RepetitionQuery.REPETITIONS_NUMBER),
                    cursor.getInt(RepetitionQuery.FORCED_REPETITIONS_NUMBER),
                    cursor.getInt(RepetitionQuery.NEGATIVE_REPETITIONS_NUMBER),
                    mOnMax,
                    cursor.getLong(RepetitionQuery.PLANNED_REST_BEFORE),
                    cursor.getLong(RepetitionQuery.PLANNED_EXECUTION_TIME),
                    cursor.getLong(RepetitionQuery.EXECUTION_TIME),
                    cursor.getInt(RepetitionQuery.ON_TIME) == 1,
                    cursor.getString(RepetitionQuery.EQUIPMENT_TYPE),
                    cursor.getLong(RepetitionQuery.REPETITION_COMPLEATED_TIME),
                    cursor.getString(RepetitionQuery.TEMPO),
                    mProgramWeightUnit,
                    cursor.getInt(RepetitionQuery.TWO_HANDED) == 1
                    );

                    initSetValues(getActivity(), mPlannedValuesContainer, mCurrentPlannedSet);

                    // The button that opens the training is hidden when the host activity is
                    // SetActivity already showing this training.
                    if ((getActivity() instanceof SetActivity) && (mTrainingId != null) && mTrainingId.equals(((SetActivity) getActivity()).getTrainingId())) {
                        mFindTrainingButton.setVisibility(View.GONE);
                    } else {
                        mFindTrainingButton.setVisibility(View.VISIBLE);
                    }

                    break;
                }
                cursor.moveToNext();
            }

            // Second pass: move back to the first set of the current block so its rows can be
            // added in order. If the current set was never matched, this is the start of the last
            // block.
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !lastRepetitionId.equals(cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID))) {
                cursor.moveToNext();
            }
            mRepetitions = new ArrayList<Object>();
            // A single exercise gets one header followed by its planned sets; the edit-results
            // checkbox is shown only in this case.
            if (TextUtils.isEmpty(mGroupId)) {
                mEditResultsCheckedTextView.setVisibility(View.VISIBLE);

                lastExerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);
                lastExecutionTechnic = cursor.getString(RepetitionQuery.EXECUTION_TECHNIC);
                String picUrls;
                if (isFemale) {
                    picUrls = cursor.getString(RepetitionQuery.IMAGES_SMALL_2);
                } else {
                    picUrls = cursor.getString(RepetitionQuery.IMAGES_SMALL);
                }
                String url1 = null;
                String url2 = null;
                if (!TextUtils.isEmpty(picUrls)) {
                    // Only the first two comma-separated URLs are used: "a.png,b.png,c.png" gives
                    // url1 a.png and url2 b.png; a single URL leaves url2 null.
                    String[] urls = picUrls.split(",");
                    url1 = urls[0];
                    if (urls.length > 1) {
                        url2 = urls[1];
                    }
                }

                String exerciseName = cursor.getString(RepetitionQuery.EXERCISE_NAME_LOCALIZED);
                String userExerciseName = cursor.getString(RepetitionQuery.USER_EXERCISE_NAME);
                if (!TextUtils.isEmpty(userExerciseName)) {
                    exerciseName = userExerciseName;
                }
                mRepetitions.add(new SetExercise(lastExerciseId,
                exerciseName,
                cursor.getString(RepetitionQuery.MAIN_MUSCLE_TYPE),
                (url1),
                (url2),
                lastExecutionTechnic));

                // Continues while the exercise and technic stay the same and no group starts,
                // which is the same boundary as the block search above.
                while (!cursor.isAfterLast() && lastExerciseId.equals(cursor.getString(RepetitionQuery.EXERCISE_ID)) && TextUtils.isEmpty(cursor.getString(RepetitionQuery.GROUP_ID)) && TextUtils.equals(lastExecutionTechnic, cursor.getString(RepetitionQuery.EXECUTION_TECHNIC))) {
                    // Unplanned rows are skipped here, so unplanned sets inserted into a
                    // single-exercise block do not appear in the list.
                    if (cursor.getInt(RepetitionQuery.UN_PLANNED) == 0) {

                        boolean isCurrent = false;
                        boolean isCompleted = cursor.getInt(RepetitionQuery.REPETITION_COMPLEATED) == 1;
                        boolean mOnMax = (cursor.getInt(RepetitionQuery.MAX_POSITIVE_REPS) == 1 || cursor.getInt(RepetitionQuery.MAX_FORCED_REPS) == 1 || cursor.getInt(RepetitionQuery.MAX_NEGATIVE_REPS) == 1);
                        lastRepetitionId = cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID);
                        // The current set is drawn as current even if its row is marked completed,
                        // so the current layout wins over the finished one.
                        if (mRepetitionId.equals(lastRepetitionId)) {
                            isCurrent = true;
                            isCompleted = false;
                        }

                        mRepetitions.add(new SetRepetition(
                        isCompleted,
                        isCurrent,
                        lastRepetitionId,
                        cursor.getString(RepetitionQuery.EXERCISE_ID),
                        cursor.getFloat(RepetitionQuery.PLANNED_TRAINING_SET_REPETITION_WEIGHT),
                        cursor.getInt(RepetitionQuery.PLANNED_REPETITIONS_NUMBER),
                        cursor.getInt(RepetitionQuery.PLANNED_FORCED_REPETITIONS_NUMBER),
                        cursor.getInt(RepetitionQuery.PLANNED_NEGATIVE_REPETITIONS_NUMBER),
                        cursor.getFloat(RepetitionQuery.TRAINING_PROJECTILE_WEIGHT),
                        cursor.getInt(RepetitionQuery.REPETITIONS_NUMBER),
                        cursor.getInt(RepetitionQuery.FORCED_REPETITIONS_NUMBER),
                        cursor.getInt(RepetitionQuery.NEGATIVE_REPETITIONS_NUMBER),
                        mOnMax,
                        cursor.getLong(RepetitionQuery.PLANNED_REST_BEFORE),
                        cursor.getLong(RepetitionQuery.PLANNED_EXECUTION_TIME),
                        cursor.getLong(RepetitionQuery.EXECUTION_TIME),
                        cursor.getInt(RepetitionQuery.ON_TIME) == 1,
                        cursor.getString(RepetitionQuery.EQUIPMENT_TYPE),
                        cursor.getLong(RepetitionQuery.REPETITION_COMPLEATED_TIME),
                        cursor.getString(RepetitionQuery.TEMPO),
                        mProgramWeightUnit,
                        cursor.getInt(RepetitionQuery.TWO_HANDED) == 1
                        ));
                    }
                    cursor.moveToNext();
                }
            }
            else {
                // Group branch: every row of the group is listed, unplanned or not. currentSetNum
                // counts the rows and currentSetPosition records where the current one is.
                int currentSetPosition = 0;
                int currentSetNum = 0;
                mEditResultsCheckedTextView.setVisibility(View.INVISIBLE);
                lastExerciseId = null;

                // Walks only while the group id stays equal, so the list ends at the first row of
                // another group or of a single exercise.
                while (!cursor.isAfterLast() && mGroupId.equals(cursor.getString(RepetitionQuery.GROUP_ID))) { 
                    currentSetNum += 1;
                    // In this loop every row has the non-empty group id, so the third clause holds
                    // on each pass and every set gets its own exercise header.
                    if (TextUtils.isEmpty(lastExerciseId)
                    || !lastExerciseId.equals(cursor.getString(RepetitionQuery.EXERCISE_ID))
                    || !TextUtils.isEmpty(cursor.getString(RepetitionQuery.GROUP_ID))
                    || !TextUtils.equals(lastExecutionTechnic, cursor.getString(RepetitionQuery.EXECUTION_TECHNIC))) {
                        lastExerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID); 
                        lastExecutionTechnic = cursor.getString(RepetitionQuery.EXECUTION_TECHNIC);

                        String picUrls;
                        if (isFemale) {
                            picUrls = cursor.getString(RepetitionQuery.IMAGES_SMALL_2);
                        } else {
                            picUrls = cursor.getString(RepetitionQuery.IMAGES_SMALL);
                        }
                        String url1 = null;
                        String url2 = null;
                        if (!TextUtils.isEmpty(picUrls)) {
                            String[] urls = picUrls.split(",");
                            url1 = urls[0];
                            if (urls.length > 1) {
                                url2 = urls[1];
                            }
                        }

                        String exerciseName = cursor.getString(RepetitionQuery.EXERCISE_NAME_LOCALIZED);
                        String userExerciseName = cursor.getString(RepetitionQuery.USER_EXERCISE_NAME);
                        if (!TextUtils.isEmpty(userExerciseName)) {
                            exerciseName = userExerciseName;
                        }
                        mRepetitions.add(new SetExercise(lastExerciseId,
                        exerciseName,
                        cursor.getString(RepetitionQuery.MAIN_MUSCLE_TYPE),
                        (url1),
                        (url2),
                        lastExecutionTechnic));
                    }

                    lastRepetitionId = cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID);
                    boolean isCurrent = false;
                    boolean isCompleted = cursor.getInt(RepetitionQuery.REPETITION_COMPLEATED) == 1;
                    boolean mOnMax = (cursor.getInt(RepetitionQuery.MAX_POSITIVE_REPS) == 1 || cursor.getInt(RepetitionQuery.MAX_FORCED_REPS) == 1 || cursor.getInt(RepetitionQuery.MAX_NEGATIVE_REPS) == 1);
                    if (mRepetitionId.equals(lastRepetitionId)) {
                        currentSetPosition = currentSetNum;
                        isCurrent = true;
                        isCompleted = false;
                    }

                    mRepetitions.add(new SetRepetition(
                    isCompleted,
                    isCurrent,
                    lastRepetitionId,
                    cursor.getString(RepetitionQuery.EXERCISE_ID),
                    cursor.getFloat(RepetitionQuery.PLANNED_TRAINING_SET_REPETITION_WEIGHT),
                    cursor.getInt(RepetitionQuery.PLANNED_REPETITIONS_NUMBER),
                    cursor.getInt(RepetitionQuery.PLANNED_FORCED_REPETITIONS_NUMBER),
                    cursor.getInt(RepetitionQuery.PLANNED_NEGATIVE_REPETITIONS_NUMBER),
                    cursor.getFloat(RepetitionQuery.TRAINING_PROJECTILE_WEIGHT),
                    cursor.getInt(RepetitionQuery.REPETITIONS_NUMBER),
                    cursor.getInt(RepetitionQuery.FORCED_REPETITIONS_NUMBER),
                    cursor.getInt(RepetitionQuery.NEGATIVE_REPETITIONS_NUMBER),
                    mOnMax,
                    cursor.getLong(RepetitionQuery.PLANNED_REST_BEFORE),
                    cursor.getLong(RepetitionQuery.PLANNED_EXECUTION_TIME),
                    cursor.getLong(RepetitionQuery.EXECUTION_TIME),
                    cursor.getInt(RepetitionQuery.ON_TIME) == 1,
                    cursor.getString(RepetitionQuery.EQUIPMENT_TYPE),
                    cursor.getLong(RepetitionQuery.REPETITION_COMPLEATED_TIME),
                    cursor.getString(RepetitionQuery.TEMPO),
                    mProgramWeightUnit,
                    cursor.getInt(RepetitionQuery.TWO_HANDED) == 1
                    ));
                    cursor.moveToNext();
                }
                // Worked example: a superset of three sets whose current set is the second gives
                // the label followed by " 2/3". If the current set was not in the group the label
                // stays without a counter.
                if (currentSetPosition > 0) {
                    mCurrentPlannedSupersetLabel = mCurrentPlannedSupersetLabel + " " + (currentSetPosition) + "/" + (currentSetNum);
                    mCollapsedSupersetNameTextView.setText(mCurrentPlannedSupersetLabel);
                }
            }
            if (TextUtils.isEmpty(mGroupId)) {
                mSetLabelTextView.setText(R.string.ui_SINGLE_EXERCISE);
            } else {
                mSetLabelTextView.setText(mCurrentPlannedSupersetLabel);
            }

            // Third pass: find the current set again to decide where the next unplanned set goes
            // and which exercise to offer for it.
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !mRepetitionId.equals(cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID))) {
                cursor.moveToNext();
            }
            // Not found: no default exercise and no insertion point.
            if (cursor.isAfterLast()) {
                mCurrentUnPlannedExerciseId = null;
                mSetToAddUnPlannedBeforeIt = null;
                mCurrentUnPlannedExerciseName = null;
            } else {
                String exerciseName = cursor.getString(RepetitionQuery.EXERCISE_NAME_LOCALIZED);
                String userExerciseName = cursor.getString(RepetitionQuery.USER_EXERCISE_NAME);
                if (!TextUtils.isEmpty(userExerciseName)) {
                    exerciseName = userExerciseName;
                }
                mCurrentUnPlannedExerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);                          
                mCurrentUnPlannedExerciseName = exerciseName;
                // An unplanned set is inserted in front of the current set, and the current set's
                // exercise is offered by default.
                mSetToAddUnPlannedBeforeIt = cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID);                          
                // If the row just before the current set is unplanned, its exercise is offered
                // instead, so repeated unplanned sets default to the same exercise.
                cursor.moveToPrevious();
                if (!cursor.isBeforeFirst() && cursor.getInt(RepetitionQuery.UN_PLANNED) == 1) {
                    mCurrentUnPlannedExerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);                          
                    exerciseName = cursor.getString(RepetitionQuery.EXERCISE_NAME_LOCALIZED);
                    userExerciseName = cursor.getString(RepetitionQuery.USER_EXERCISE_NAME);
                    if (!TextUtils.isEmpty(userExerciseName)) {
                        exerciseName = userExerciseName;
                    }
                    mCurrentUnPlannedExerciseName = exerciseName;
                }
            }
            cursor.close();
            // The views are only filled while resumed; the cursor is closed in every path before
            // this.
            if (isResumed()) {
                if (mExercisesAdapter != null) {
                    mExercisesAdapter.setData(mRepetitions);
                }
                showTimerMode();
            }
        } else {
            cursor.close();
        }
    }

    /**
     * Finds the demon by comparing class names with the services reported by ActivityManager.
     */
    private boolean isWorkoitDemonRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WorkoutDemonService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rest is measured up to this click and handed to PlayerToWorkoutTask, which marks the set as
     * started. Example: rest started 75 s ago gives mActualRest = 75000.
     */
    private void startSet() {
        mActualRest = System.currentTimeMillis() - mTrainingRestStartedTime;
        new TrainingPlayerFragment.PlayerToWorkoutTask(mRepetitionId, mActualRest).execute();
    }

    /**
     * Both durations end now: execution from the set's start time and rest from
     * PLAYER_REST_STARTED. With confirmations skipped the values go straight to
     * FinishSetAndStartNextTask; otherwise a results dialog is shown.
     */
    private void finishSet() {
        mActualExecutionTime = System.currentTimeMillis() - mRepetitionStartedTime;
        mActualRest = System.currentTimeMillis() - mTrainingRestStartedTime;
        if (mSkipConfirmations) {
            new FinishSetAndStartNextTask(mRepetitionId, mActualRest, mActualExecutionTime, new FinishSetAndStartNextTask.FinishSetAndStartNextTaskCallback() {

                @Override
                public void onOperationFinished(String newStartedRepId) {
                    if (TextUtils.isEmpty(newStartedRepId)) {
                        reInitPlayer(PreferenceManager.getDefaultSharedPreferences(getActivity()));
                    }
                }

            }).execute();
        } else {
            // Any earlier results dialog with the same tag is removed in the same transaction, so
            // only one is on screen, and the back stack entry lets Back close it.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("RepetitionFinishedDialogFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            NewRepetitionFinishedDialogFragment dialogFragment = NewRepetitionFinishedDialogFragment.newInstance(
                mRepetitionId,
                mCurrentPlannedExerciseId,
                mWeight,
                mPositiveRepsNumber,
                mForcedRepsNumber,
                mNegativeRepsNumber,
                mActualRest,
                mActualExecutionTime,
                mOnTime,
                mEquipmentType,
                new Date().getTime(),
                mProgramWeightUnit,
                mSetInfo,
                mCurrentPlannedExecutionTechnic
                );
            // The target fragment lets the dialog call addUserRepetitionData on this fragment when
            // the user confirms.
            dialogFragment.setTargetFragment(this, 1);
            dialogFragment.show(ft, "RepetitionFinishedDialogFragment");
            // The task starts right away, in parallel with the open dialog, and gets only the
            // repetition id; the dialog supplies the measured values later.
            new FinishSetAndStartNextTask(mRepetitionId, new FinishSetAndStartNextTask.FinishSetAndStartNextTaskCallback() {

                @Override
                public void onOperationFinished(String newStartedRepId) {
                    if (TextUtils.isEmpty(newStartedRepId)) {
                        reInitPlayer(PreferenceManager.getDefaultSharedPreferences(getActivity()));
                    }
                }
            }).execute();
        }
    }

    /**
     * Loads the training row first and only then the repetitions, because the repetitions need the
     * program weight unit and the training start that the first query provides. Both queries run
     * through AsyncQueryHandler, so the results arrive later on this thread.
     */
    private void recreateUI() {
        if ((getActivity() == null) || !isResumed()) {
            return;
        }
        if (TextUtils.isEmpty(mTrainingId)) {
            hidePlayer();
        } else {
            AsyncQueryHandler asyncTrainingQueryHandler = new AsyncQueryHandler(FitTrainer.getApplicationContextStatic().getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    // Column positions follow the projection passed to startQuery below: program
                    // id, program name, weight unit, training name and start time.
                    if (cursor.moveToFirst()) {
                        mProgramId = cursor.getString(0);
                        mProgramName = cursor.getString(1);
                        mProgramWeightUnit = cursor.getString(2);
                        mTrainingName = cursor.getString(3);
                        mTrainingStartedTime = cursor.getLong(4);
                        // The sets are ordered by repetition_order_weight; buildUiFromCursor
                        // depends on that order for its linear block walks. When the training row
                        // is missing no set query runs and the player keeps its previous contents.
                        AsyncQueryHandler asyncRepetitionsQueryHandler = new AsyncQueryHandler(FitTrainer.getApplicationContextStatic().getContentResolver()) {
                            @Override
                            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                                super.onQueryComplete(token, cookie, cursor);
                                buildUiFromCursor(cursor);
                            }
                        };
                        asyncRepetitionsQueryHandler.startQuery(-1, null,
                        TrainerContract.TrainingSets.buildRepetitonAllDataUri(),
                        RepetitionQuery.PROJECTION,
                        "parent_training_id=? AND repetition_deleted=?",
                        new String[]{mTrainingId, "0"},
                        "repetition_order_weight ASC");
                    }
                    cursor.close();
                }
            };
            asyncTrainingQueryHandler.startQuery(-1, null,
            TrainerContract.Trainings.buildTrainingsAllDataUri(),
            new String[]{
                    "program_id",
                    "program_name",
                    "program_weight_unit",
                    "training_name",
                    "training_started_time",
            },
            "training_id=?",
            new String[]{mTrainingId},
            null);
        }
    }

    /**
     * Data of an exercise header row in the list: id, display name, muscle type, up to two image
     * URLs and the execution technic.
     */
    private static class SetExercise {
        private String exerciseId;
        private String exerciseName;
        private String mainMuscleType;
        private String image1;
        private String image2;
        private String executionTechnic;

        public SetExercise(String exerciseId, String exerciseName, String mainMuscleType, String image1, String image2, String executionTechnic) {
            this.exerciseId = exerciseId;
            this.exerciseName = exerciseName;
            this.mainMuscleType = mainMuscleType;
            this.image1 = image1;
            this.image2 = image2;
            this.executionTechnic = executionTechnic;
        }
    }

    /**
     * Fills weight, reps and tempo views inside the given view, which may be the planned values
     * panel or a list row; both layouts must contain these ids. Finished sets show the actual
     * values, others the planned ones.
     */
    private static void initSetValues(Context context, View view, SetRepetition set) {
        TextView weightTextView = (TextView) view.findViewById(R.id.tv_plan_weight);
        TextView weightLabelTextView = (TextView) view.findViewById(R.id.tv_plan_weight_label);
        TextView repsTextView = (TextView) view.findViewById(R.id.tv_plan_reps);
        TextView repsLabelTextView = (TextView) view.findViewById(R.id.tv_plan_reps_label);
        TextView tempoTextView = (TextView) view.findViewById(R.id.tv_tempo);
        
        String weightUnitLabelText = "";
        // Only "metric" and "imperial" get a unit label; any other value leaves it empty.
        if ("metric".equals(set.weightUnit)) {
            weightUnitLabelText = context.getString(R.string.weight_unit_metric_short);
        } else if ("imperial".equals(set.weightUnit)) {
            weightUnitLabelText = context.getString(R.string.weight_unit_imperial_short);
        }
        
        weightLabelTextView.setText(weightUnitLabelText);
        
        // For a bodyweight equipment type with weight 0 the label reads "bodyweight" and the
        // number is hidden. Weights use "0.##": 22.5 shows as "22.5", 20.0 as "20".
        if (set.finished) {
            if (TrainerContract.Exercises.getBodyweightExercises().contains(set.equipmentType)
                    && set.weight == 0) {
                weightLabelTextView.setText(context.getString(R.string.bodyweight));
                weightTextView.setVisibility(View.GONE);
            } else {
                weightLabelTextView.setText(weightUnitLabelText);
                weightTextView.setVisibility(View.VISIBLE);
                weightTextView.setText(new DecimalFormat("0.##").format(set.weight));
            }
            
            if (set.onTime && set.positiveRepsNumber == 0 && set.forcedRepsNumber == 0
                    && set.negativeRepsNumber == 0) {
                // The actual execution_time is written in milliseconds by addUserRepetitionData,
                // so it is shown as is, while the planned time below is stored in seconds and
                // multiplied by 1000.
                repsTextView.setText(UIUtils.getTimerTimeString(set.executionTime));
                repsLabelTextView.setVisibility(View.GONE);
            } else {
                // The three kinds of reps are summed: 8 positive, 2 forced and 0 negative show
                // "10", or "10x2" for a two-handed set.
                String topText = new DecimalFormat("0.##").format(set.positiveRepsNumber
                        + set.forcedRepsNumber + set.negativeRepsNumber);
                if (set.twoHanded) {
                    topText += "x2";
                }
                repsTextView.setText(topText);
                repsLabelTextView.setVisibility(View.VISIBLE);
                repsLabelTextView.setText(context.getString(R.string.reps));
            }
        } else {
            if (TrainerContract.Exercises.getBodyweightExercises().contains(set.equipmentType)
                    && set.plannedWeight == 0) {
                weightLabelTextView.setText(context.getString(R.string.bodyweight));
                weightTextView.setVisibility(View.GONE);
            } else {
                weightLabelTextView.setText(weightUnitLabelText);
                weightTextView.setVisibility(View.VISIBLE);
                weightTextView.setText(new DecimalFormat("0.##").format(set.plannedWeight));
            }
            
            // A "max" set shows "max" even when it is also timed.
            if (set.onMax) {
                String topText = "max";
                repsTextView.setText(topText);
                repsLabelTextView.setVisibility(View.VISIBLE);
                repsLabelTextView.setText(context.getString(R.string.reps));
            } else if (set.onTime && set.plannedPositiveRepsNumber == 0
                    && set.plannedForcedRepsNumber == 0 && set.plannedNegativeRepsNumber == 0) {
                repsTextView.setText(UIUtils.getTimerTimeString(set.plannedExecutionTime * 1000L));
                repsLabelTextView.setVisibility(View.GONE);
            } else {
                String topText = new DecimalFormat("0.##").format(set.plannedPositiveRepsNumber
                        + set.plannedForcedRepsNumber + set.plannedNegativeRepsNumber);
                if (set.twoHanded) {
                    topText += "x2";
                }
                repsTextView.setText(topText);
                repsLabelTextView.setVisibility(View.VISIBLE);
                repsLabelTextView.setText(context.getString(R.string.reps));
            }
        }
        
        // The tempo resource is a format string; an empty tempo is shown as "-".
        if (TextUtils.isEmpty(set.tempo)) {
            tempoTextView.setText(String.format(context.getString(R.string.tempo), "-"));
        } else {
            tempoTextView.setText(String.format(context.getString(R.string.tempo), set.tempo));
        }
    }

    /**
     * These methods only change view visibility. The static variants further down only write
     * PLAYER_STATE, and the change returns here through onSharedPreferenceChanged and initPlayer.
     */
    private void showPlayer() {
        mTrainingPlayerContainer.setVisibility(View.VISIBLE);
    }
    
    private void hidePlayer() {
        mTrainingPlayerContainer.setVisibility(View.GONE);
    }
    
    private void collapsePlayer() {
        mTrainingPlayerContainer.setVisibility(View.VISIBLE);
        mExpandedContainer.setVisibility(View.GONE);
        mCollapsedContainer.setVisibility(View.VISIBLE);
        mMinimizedContainer.setVisibility(View.GONE);
    }
    
    private void expandPlayer() {
        mTrainingPlayerContainer.setVisibility(View.VISIBLE);
        mCollapsedContainer.setVisibility(View.GONE);
        mExpandedContainer.setVisibility(View.VISIBLE);
        mMinimizedContainer.setVisibility(View.GONE);
    }
    
    private void minimizePlayer() {
        mTrainingPlayerContainer.setVisibility(View.VISIBLE);
        mCollapsedContainer.setVisibility(View.GONE);
        mExpandedContainer.setVisibility(View.GONE);
        mMinimizedContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Blurs a snapshot of the default background and shows it behind the expanded player. The
     * delay gives the layout time to draw before the snapshot is taken.
     */
    @TargetApi(16)
    private void generateBackground(int delay, boolean clearBackgroundImmediately) {
        // Clearing first stops an old blurred image from showing while the new one is prepared.
        if (clearBackgroundImmediately) {
            mBlurredBackgroundImageView.setImageBitmap(null);
            if (UIUtils.hasJellyBean()) {
                mBlurredBackgroundImageView.setBackground(null);
            } else {
                mBlurredBackgroundImageView.setBackgroundDrawable(null);
            }
        }
        
        Handler h = new Handler();
        Runnable run = new Runnable() {
            
            @Override
            public void run() {
                try {
                    // The background view is looked up from the root view because it lies outside
                    // this fragment's layout; if it is absent nothing happens.
                    View backView = mExpandedContainer.getRootView().findViewById(R.id.default_background);
                    if (backView != null) {
                        backView.setDrawingCacheEnabled(true);
                        backView.destroyDrawingCache();
                        backView.buildDrawingCache();
                        // The drawing cache is rebuilt so the snapshot reflects the current
                        // content.
                        Bitmap bitmapOriginal = backView.getDrawingCache();
             
                        RenderScript rs = RenderScript.create(getActivity());
        
                        Allocation input = Allocation.createFromBitmap(rs, bitmapOriginal);
                        Allocation output = Allocation.createTyped(rs, input.getType());
                        // Radius 8 is within the intrinsic's range of up to 25.
                        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                        script.setRadius(8f);
                        script.setInput(input);
                        script.forEach(output);
        
                        // The blurred pixels are copied back into the snapshot bitmap, which is
                        // then shown directly.
                        output.copyTo(bitmapOriginal);
        
                        mBlurredBackgroundImageView.setBackgroundColor(getResources().getColor(android.R.color.white));
                        mBlurredBackgroundImageView.setImageBitmap(bitmapOriginal);
                    }
                } catch (Exception e) {
                    // just can't create background.
                }
            }
        };
        h.postDelayed(run, delay);
    }

    /**
     * It's called when set is finished
     */
    private void enterResults() {
        // No timer ran here, so the execution time is estimated from the tempo: with 10 planned
        // positive reps and 4 s per rep from calculateExecutionTime the estimate is 40000 ms. The
        // results dialog opens with these values.
        mActualRest = System.currentTimeMillis() - mTrainingRestStartedTime;
        int repetitionExecutionTime = UIUtils.calculateExecutionTime(mTempo);
        mActualExecutionTime = mPositiveRepsNumber * repetitionExecutionTime * 1000;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("RepetitionFinishedDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        NewRepetitionFinishedDialogFragment newFragment = NewRepetitionFinishedDialogFragment.newInstance(
                mRepetitionId, mCurrentPlannedExerciseId, mWeight, mPositiveRepsNumber,
                mForcedRepsNumber, mNegativeRepsNumber, mActualRest, mActualExecutionTime,
                mOnTime, mEquipmentType, new Date().getTime(), mProgramWeightUnit, mSetInfo, 
                mCurrentPlannedExecutionTechnic);
        newFragment.setTargetFragment(this, 1);
        newFragment.show(ft, "RepetitionFinishedDialogFragment");

        // As in finishSet, the task starts at once with only the repetition id while the dialog
        // waits for input.
        new FinishSetAndStartNextTask(mRepetitionId, new
            FinishSetAndStartNextTask.FinishSetAndStartNextTaskCallback() {
            
            @Override
            public void onOperationFinished(String startedSetId) {
                if (TextUtils.isEmpty(startedSetId)) {
                    reInitPlayer(PreferenceManager.getDefaultSharedPreferences(getActivity()));
                }
            }
            
        }).execute();
    }
    
    /**
     * Finishes the current set and starts the next one without showing the results dialog
     */
    private void nextSet() {
        // Same tempo-based estimate as enterResults, but the values go straight to the task
        // without a dialog.
        mActualRest = System.currentTimeMillis() - mTrainingRestStartedTime;
        int repetitionExecutionTime = UIUtils.calculateExecutionTime(mTempo);
        mActualExecutionTime = mPositiveRepsNumber * repetitionExecutionTime * 1000; 

        new FinishSetAndStartNextTask(mRepetitionId, mActualRest, mActualExecutionTime, new 
                FinishSetAndStartNextTask.FinishSetAndStartNextTaskCallback() {
            
            @Override
            public void onOperationFinished(String startedSetId) {
                if (TextUtils.isEmpty(startedSetId)) {
                    reInitPlayer(PreferenceManager.getDefaultSharedPreferences(getActivity()));
                }
            }
            
        }).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters declared on the root element of
        // fragment_training are not applied.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_training, null);
        mTrainingPlayerContainer = rootView.findViewById(R.id.training_player_container);
        mExpandedContainer = rootView.findViewById(R.id.expanded_container);
        mHeaderContainer = rootView.findViewById(R.id.header_container);
        mSetLabelTextView = (TextView) rootView.findViewById(R.id.set_label_text_view);
        mTimePassedTextView = (TextView) rootView.findViewById(R.id.time_passed_text_view);
        mPlanedTimeTextView = (TextView) rootView.findViewById(R.id.planned_time_text_view);
        mExerciseNameTextView = (TextView) rootView.findViewById(R.id.exercise_name_text_view);
        mRestTimeContainer = rootView.findViewById(R.id.rest_time_container);
        mFinishRestView = rootView.findViewById(R.id.finish_rest_text_view);
        mExecutiontTimeContainer = rootView.findViewById(R.id.execution_time_container);
        mExecutionTimeTextView = (TextView) rootView.findViewById(R.id.execution_time_text_view);
        mPlanedExecutionTimeTextView = (TextView) rootView.findViewById(R.id.planned_execution_time_text_view);
        mFinishRepetitionView = rootView.findViewById(R.id.finish_repetition_text_view);
        mEditResultsCheckedTextView = (CheckedTextView) rootView.findViewById(R.id.edit_results_check_text_view);
        mPlannedTimeDivider = rootView.findViewById(R.id.planned_time_devider_text_view);
        mExecutiontTimeDivider = rootView.findViewById(R.id.execution_time_devider_text_view);
        mBlurredBackgroundImageView = (ImageView) rootView.findViewById(R.id.blurred_background);
        mUnplannedContainer = rootView.findViewById(R.id.unplanned_container);
        mPlannedWithTimerContainer = rootView.findViewById(R.id.planned_with_timer_container);
        mPlannedWithoutTimerContainer = rootView.findViewById(R.id.planned_without_timer_container);
        mNotificationContainer = rootView.findViewById(R.id.notification_container);
        mUnplannedExercisesLabelContainer = rootView.findViewById(R.id.unplanned_exercises_label_container);
        mPlannedExercisesButton = rootView.findViewById(R.id.planned_results_button);
        mUnplannedExercisesButton = rootView.findViewById(R.id.unplanned_results_button);
        mToTimerButton = rootView.findViewById(R.id.planned_to_timer);
        mToWithoutTimerButton = rootView.findViewById(R.id.planned_without_timer);
        mExerciseNameContainer = rootView.findViewById(R.id.exercise_name_container);
        mExerciseInfo = rootView.findViewById(R.id.exercise_info);
        mAddNextSetButton = rootView.findViewById(R.id.add_next_set_button);
        mEnterResultsButton = rootView.findViewById(R.id.enter_results_button);
        mPlayerExtraView = rootView.findViewById(R.id.player_extra);
        mAutomaticStartContainer = rootView.findViewById(R.id.automatic_start_container);
        mAutomaticFinishContainer = rootView.findViewById(R.id.automatic_finish_container);
        mManualFinishContainer = rootView.findViewById(R.id.manual_finish_container);
        mWithoutTimerFinishContainer = rootView.findViewById(R.id.without_timer_finish_container);
        mTimerContainer = rootView.findViewById(R.id.timer_container);
        mPausedContainer = rootView.findViewById(R.id.paused_container);
        mPlayButton = rootView.findViewById(R.id.play_button);
        mPauseButton = rootView.findViewById(R.id.pause_button);
        
        mEnterResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterResults();
            }
        });
        
        // This button runs nextSet, which records the tempo estimate and moves on without a
        // dialog.
        rootView.findViewById(R.id.finish_training_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSet();
            }
        });
        
        // Minimizes the player and opens an exercise picker; the picked exercise comes back in
        // onActivityResult with request code 0.
        rootView.findViewById(R.id.add_next_set_button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minimizePlayer(getActivity());
                
                Uri uri = TrainerContract.Exercises.CONTENT_URI;
                Intent workoutIntent = new Intent(Intent.ACTION_PICK, uri);
                startActivityForResult(workoutIntent, 0);
            }
        });
        
        mAddNextSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddUnplannedSetDialog();
            }
        });

        // An empty click listener makes the container clickable, so taps on it are consumed and do
        // not reach views beneath.
        mExpandedContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {}
        });
        
        // Touches on the header go to the swipe-down detector; the detectors are created in
        // onActivityCreated and are first used when a touch arrives.
        mHeaderContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return mExpandedSwipeDownDetector.onTouchEvent(event);
            }
        });
        
        // Collapsing goes through PLAYER_STATE; the preference listener then rebuilds the player
        // in collapsed form.
        rootView.findViewById(R.id.keep_in_background_button).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                collapsePlayer(getActivity());
            }
        });
        
        rootView.findViewById(R.id.finish_training_in_background__button).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mCheckTrainingFinishDialog.show();
            }
        });
        
        mPlannedExercisesButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                switchToTrainingModePlanned();
            }
        });
        
        mUnplannedExercisesButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                switchToTrainingModeUnplanned();
            }
        });
        
        // Timer mode needs the access check; the mode is saved as TIMER_PLANNED_TRAINING_MODE 1
        // and the layout is refreshed at once. Without access the dialog offers the screen from
        // UIUtils.startSubsOpenActivity.
        mToTimerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (AccountUtils.checkTimerAccessGranted(getActivity())) {
                    SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sProps.edit().putInt("TIMER_PLANNED_TRAINING_MODE", 1).commit();
                    
                    showTimerMode();
                } else {
                    mAccessDeniedDialog.show();
                }
            }
        });
        
        mToWithoutTimerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sProps.edit().putInt("TIMER_PLANNED_TRAINING_MODE", 0).commit();
                
                showTimerMode();
            }
        });
        
        mPlayerExtraView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showTrainingPlayerModesDialog();
            }
        });
        
        // Writes PLAYER_STOPPED; the preference listener accepts that value and rebuilds the
        // player in the paused layout.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sProps.edit().putString("REPETITION_STATE", "PLAYER_STOPPED").commit();
            }
        });
        
        // Restarts the rest clock and logs the start in the database through
        // StartTrainingDbLogTask. PLAYER_REST_STARTED is not a key the listener watches, so this
        // write alone does not rebuild the player.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sProps.edit().putLong("PLAYER_REST_STARTED", new Date().getTime()).commit();
                
                new StartTrainingDbLogTask(getActivity(), "REPETITION_MODE", null).execute(mRepetitionId);
            }
        });
        
        mMinimizeButton = rootView.findViewById(R.id.minimize_button);
        mExpandButton =rootView.findViewById(R.id.expand_button);
        mCollapsedContainer = rootView.findViewById(R.id.collapsed_container);
        mCollapsedTotalTimeTextView = (TextView) rootView.findViewById(R.id.total_training_time_text);
        mCollapsedExerciseNameTextView = (TextView) rootView.findViewById(R.id.exercise_name_text_view_collapsed);
        mCollapsedTimePassedTextView = (TextView) rootView.findViewById(R.id.time_passed_text_view_collapsed);
        mCollapsedPlanedTimeTextView = (TextView) rootView.findViewById(R.id.planned_time_text_view_collapsed);
        mCollapsedExecutionTimeTextView = (TextView) rootView.findViewById(R.id.execution_time_text_view_collapsed);
        mCollapsedPlanedExecutionTimeTextView = (TextView) rootView.findViewById(R.id.planned_exec_time_text_view_collapsed);
        mCollapsedPlannedTimeDivider = rootView.findViewById(R.id.planned_time_devider_text_view_collapsed);
        mCollapsedExecutiontTimeDivider = rootView.findViewById(R.id.execution_time_devider_text_view_collapsed);
        mCollapsedUnplannedContainer = rootView.findViewById(R.id.unplanned_container_collapsed);
        mCollapsedPlannedWithTimerContainer = rootView.findViewById(R.id.planned_with_timer_container_collapsed);
        mCollapsedPlannedWithoutTimerContainer = rootView.findViewById(R.id.planned_without_timer_container_collapsed);
        mCollapsedNotificationContainer = rootView.findViewById(R.id.notification_container_collapsed);
        mCollapsedPlannedExercisesLabelContainer = rootView.findViewById(R.id.planned_exercises_label_container_collapsed);
        mCollapsedUnplannedExercisesLabelContainer = rootView.findViewById(R.id.unplanned_exercises_label_container_collapsed);
        mCollapsedPlannedExercisesButton = rootView.findViewById(R.id.planned_results_button_collapsed);
        mCollapsedUnplannedExercisesButton = rootView.findViewById(R.id.unplanned_results_button_collapsed);
        mCollapsedToTimerButton = rootView.findViewById(R.id.planned_to_timer_collapsed);
        mCollapsedToWithoutTimerButton = rootView.findViewById(R.id.planned_without_timer_collapsed);
        mPlannedValuesContainer = rootView.findViewById(R.id.planned_values_container2);
        mCollapsedExerciseNameContainer = rootView.findViewById(R.id.exercise_name_container_collapsed);
        mCollapsedExerciseInfo = rootView.findViewById(R.id.exercise_info_collapsed);
        mCollapsedAddNextSetButton = rootView.findViewById(R.id.add_next_set_button_collapsed);
        mCollapsedRestTimeContainer = rootView.findViewById(R.id.rest_time_container_collapsed);
        mCollapsedFinishRestView = rootView.findViewById(R.id.finish_rest_text_view_collapsed);
        mCollapsedExecutionTimeContainer = rootView.findViewById(R.id.execution_time_container_collapsed);
        mCollapsedFinishRepetitionView = rootView.findViewById(R.id.finish_repetition_text_view_collapsed);
        mCollapsedEditResultsCheckedTextView = (CheckedTextView) rootView.findViewById(R.id.edit_results_check_text_view_collapsed);
        mCollapsedEnterResultsButton = rootView.findViewById(R.id.enter_results_button_collapsed);
        mCollapsedPlayerExtraView = rootView.findViewById(R.id.player_extra_collapsed);
        mCollapsedAutomaticStartContainer = rootView.findViewById(R.id.automatic_start_container_collapsed);
        mCollapsedAutomaticFinishContainer = rootView.findViewById(R.id.automatic_finish_container_collapsed);
        mCollapsedManualFinishContainer = rootView.findViewById(R.id.manual_finish_container_collapsed);
        mCollapsedWithoutTimerFinishContainer = rootView.findViewById(R.id.without_timer_finish_container_collapsed);
        mCollapsedTimerContainer = rootView.findViewById(R.id.timer_container_collapsed);
        mCollapsedPausedContainer = rootView.findViewById(R.id.paused_container_collapsed);
        mCollapsedPlayButton = rootView.findViewById(R.id.play_button_collapsed);
        mCollapsedPauseButton = rootView.findViewById(R.id.pause_button_collapsed);
        mCollapsedSupersetContainer = rootView.findViewById(R.id.superset_container_collapsed);
        mCollapsedSupersetNameTextView = (TextView) rootView.findViewById(R.id.superset_name_text_view_collapsed);
        mCollapsedExecutionTechnicContainer = rootView.findViewById(R.id.execution_technic_container_collapsed);
        mCollapsedExecutionTechnicTextView = (TextView) rootView.findViewById(R.id.execution_technic_text_view_collapsed);
        rootView.findViewById(R.id.add_next_set_button2_collapsed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                minimizePlayer(getActivity());
                
                Uri uri = TrainerContract.Exercises.CONTENT_URI;
                Intent workoutIntent = new Intent(Intent.ACTION_PICK, uri);
                startActivityForResult(workoutIntent, 0);
            }
        });
        
        mCollapsedAddNextSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddUnplannedSetDialog();
            }
        });
        
        mCollapsedEnterResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterResults();
            }
        });
        
        rootView.findViewById(R.id.finish_training_button_collapsed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextSet();
            }
        });
        
        mExpandButton.setOnClickListener(new View.OnClickListener() {			
            @Override
            public void onClick(View v) {
                expandPlayer(getActivity());
            }
        });
        
        mMinimizeButton.setOnClickListener(new View.OnClickListener() {			
            @Override
            public void onClick(View v) {
                minimizePlayer(getActivity());
            }
        });
        
        mCollapsedPlannedExercisesButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                switchToTrainingModePlanned();
            }
        });
        
        mCollapsedUnplannedExercisesButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                switchToTrainingModeUnplanned();
            }
        });
        
        mCollapsedToTimerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (AccountUtils.checkTimerAccessGranted(getActivity())) {
                    SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sProps.edit().putInt("TIMER_PLANNED_TRAINING_MODE", 1).commit();
                    
                    showTimerMode();
                } else {
                    mAccessDeniedDialog.show();
                }
            }
        });
        
        mCollapsedToWithoutTimerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sProps.edit().putInt("TIMER_PLANNED_TRAINING_MODE", 0).commit();
                
                showTimerMode();
            }
        });
        
        rootView.findViewById(R.id.finish_training_in_background_button_collapsed).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mCheckTrainingFinishDialog.show();
            }
        });
        
        // Both detectors get every event before the results are combined, since each needs the
        // whole event stream to recognise its fling; the event is consumed if either handled it.
        mCollapsedContainer.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = mCollapsedSwipeUpDetector.onTouchEvent(event); 
                if (mCollapsedSwipeDownDetector.onTouchEvent(event)) {
                    result = true;
                }
                return result;
            }
        });
        
        mCollapsedContainer.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {}
        });
        
        mCollapsedPlayerExtraView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showTrainingPlayerModesDialog();
            }
        });
        
        mCollapsedPauseButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sProps.edit().putString("REPETITION_STATE", "PLAYER_STOPPED").commit();
            }
        });
        
        mCollapsedPlayButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
                sProps.edit().putLong("PLAYER_REST_STARTED", new Date().getTime()).commit();
                
                new StartTrainingDbLogTask(getActivity(), "REPETITION_MODE", null).execute(mRepetitionId);
            }
        });
        
        View helpButton = rootView.findViewById(R.id.collapsed_help_button);
        UIUtils.addHelpAlertDialog(getActivity(), helpButton, R.string.help_title, R.string.help_text);
        
        mMinimizedContainer = rootView.findViewById(R.id.minimized_container);
        mCollapsedExpandButton = rootView.findViewById(R.id.expand_button_collapsed);
        mMinimizedInfoContainer = rootView.findViewById(R.id.minimized_info_container);
        mMinimizedRestTimeContainer = rootView.findViewById(R.id.minimized_rest_time_container);
        mMinimizedExecutionTimeContainer = rootView.findViewById(R.id.minimized_execution_time_container);
        mMinimizedExecutionTimeTextView = (TextView) rootView.findViewById(R.id.minimized_execution_time_text_view);
        mMinimizedPlanedTimeTextView = (TextView) rootView.findViewById(R.id.minimized_planned_time_text_view);
        mMinimizedTimePassedTextView = (TextView) rootView.findViewById(R.id.minimized_time_passed_text_view);
        mMinimizedPlanedExecutionTimeTextView = (TextView) rootView.findViewById(R.id.minimized_planned_execution_time_text_view);
        mMinimizedPlannedTimeDivider = rootView.findViewById(R.id.minimized_planned_time_devider_text_view);
        mMinimizedExecutiontTimeDivider = rootView.findViewById(R.id.minimized_execution_time_devider_text_view);
        mMinimizedInfoLabel = (TextView) rootView.findViewById(R.id.minimized_info_label);
        
        // Writes PLAYER_STATE 0, so the player returns to the collapsed form after the preference
        // listener runs.
        mCollapsedExpandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapsePlayer(getActivity());
            }
        });
        
        mMinimizedContainer.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {			}
        });
        
        // The minimized bar only reacts to the upward swipe, which brings back the collapsed form.
        mMinimizedContainer.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return mMinimizedSwipeUpDetector.onTouchEvent(event); 
            }
        });
        
        return rootView;
    }

    private void showAddUnplannedSetDialog() {
        // Opens the unplanned-set dialog with zero weight and reps, the measured rest up to now,
        // the saved on-time option and the current time as completion time. The insertion point
        // and the default exercise come from the last buildUiFromCursor run, or from
        // onActivityResult.
        long execution = 0;
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());
        boolean onTime = settings.getBoolean(
                "REPETITION_ON_TIME_OPTION_TAG", false);
        long compleatedTime = new Date().getTime();
        boolean hideRest = false;


        mActualRest = System.currentTimeMillis() - mTrainingRestStartedTime;

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("AddUnplannedSetFragmentTag");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        float weight = 0f; 
        int positiveRepsNumber = 0;
        int forcedRepsNumber = 0;
        int negativeRepsNumber = 0; 
        // hideRest is passed as false, and mAddUnplannedAsLast tells the insert task to append
        // when no current set exists.
        AddUnplannedSetDialogFragment newFragment = AddUnplannedSetDialogFragment
                .newInstance(mTrainingId, mSetToAddUnPlannedBeforeIt,
                        weight, positiveRepsNumber, forcedRepsNumber, negativeRepsNumber,
                mActualRest,
                execution,
                        onTime,
                        compleatedTime, mCurrentUnPlannedExerciseId,
                        hideRest,
                        mProgramWeightUnit, mAddUnplannedAsLast,
                        mCurrentUnPlannedExecutionTechnic);

        newFragment.setTargetFragment(this, 1);
        newFragment.show(ft, "AddUnplannedSetFragmentTag");
    }
    
    /**
     * The dialog edits the player option preferences.
     */
    private void showTrainingPlayerModesDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("TrainingPlayerModesFragmentTag");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        TrainingPlayerModesDialogFragment newFragment = new TrainingPlayerModesDialogFragment();
        newFragment.show(ft, "TrainingPlayerModesFragmentTag");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the exercise picker, is handled; a cancelled pick changes nothing.
        switch (requestCode) {
        case 0:
            if (resultCode == Activity.RESULT_OK) {
                // The exercise was selected
                Uri exerciseUri = data.getData();
                // The picked exercise replaces the default so the dialog opens for it.
                mCurrentUnPlannedExerciseId = TrainerContract.Exercises
                        .getExerciseId(exerciseUri);
                showAddUnplannedSetDialog();
            }
            break;
        }
    }

    /**
     * Shows the button that switches to unplanned mode and the planned label;
     * showUnplannedExercises does the reverse.
     */
    private void showPlannedExercises() {
        mPlannedExercisesButton.setVisibility(View.GONE);
        mCollapsedPlannedExercisesButton.setVisibility(View.GONE);
        mUnplannedExercisesButton.setVisibility(View.VISIBLE);
        mCollapsedUnplannedExercisesButton.setVisibility(View.VISIBLE);

        mCollapsedPlannedExercisesLabelContainer.setVisibility(View.VISIBLE);

        mUnplannedExercisesLabelContainer.setVisibility(View.GONE);
        mCollapsedUnplannedExercisesLabelContainer.setVisibility(View.GONE);

    }

    private void showUnplannedExercises() {
        mPlannedExercisesButton.setVisibility(View.VISIBLE);
        mCollapsedPlannedExercisesButton.setVisibility(View.VISIBLE);
        mUnplannedExercisesButton.setVisibility(View.GONE);
        mCollapsedUnplannedExercisesButton.setVisibility(View.GONE);

        mCollapsedPlannedExercisesLabelContainer.setVisibility(View.GONE);

        mUnplannedExercisesLabelContainer.setVisibility(View.VISIBLE);
        mCollapsedUnplannedExercisesLabelContainer.setVisibility(View.VISIBLE);

    }

    /**
     * TIMER_TRAINING_MODE 1, the default, means planned training; timer mode also needs
     * TIMER_PLANNED_TRAINING_MODE 1 and granted access, otherwise the planned layout without timer
     * is used. Any other mode value gives the unplanned layout.
     */
    private void showTimerMode() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        int trainingMode = sp.getInt("TIMER_TRAINING_MODE", 1);

        if (1 == trainingMode) {
            // Planned training mode
            showPlannedExercises();
            int plannedTrainingMode = sp.getInt(
                    "TIMER_PLANNED_TRAINING_MODE", 1);
            if (1 == plannedTrainingMode
                    && AccountUtils.checkTimerAccessGranted(getActivity())) {
                // With timer mode
                showPlannedWithTimerMode();
            } else {
                // Without timer mode
                showPlannedWithoutTimerMode();
            }
        } else {
            // Unplanned training mode
            showUnplannedExercises();
            showUnplannedTimerMode();
        }
        // Starts the total-time loop. reInitPlayer removes the callbacks before calling
        // initPlayer; calls from the buttons post without removing first.
        h1.postDelayed(run3, 0);
    }

    /**
     * Without a current planned exercise only the notification container is visible in both
     * layouts.
     */
    private void showPlannedWithTimerMode() {
        mExerciseNameContainer.setVisibility(View.GONE);

        initExerciseNameViews(mCurrentPlannedExerciseName,
                mCurrentPlannedExerciseId, mCurrentPlannedExecutionTechnic);

        mCollapsedExerciseNameContainer.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(mCurrentPlannedExerciseId)) {
            mNotificationContainer.setVisibility(View.VISIBLE);
            mUnplannedContainer.setVisibility(View.GONE);
            mPlannedWithTimerContainer.setVisibility(View.GONE);
            mPlannedWithoutTimerContainer.setVisibility(View.GONE);

            mCollapsedNotificationContainer.setVisibility(View.VISIBLE);
            mCollapsedUnplannedContainer.setVisibility(View.GONE);
            mCollapsedPlannedWithTimerContainer.setVisibility(View.GONE);
            mCollapsedPlannedWithoutTimerContainer.setVisibility(View.GONE);

            mCollapsedExerciseNameContainer.setVisibility(View.GONE);
            mPlannedValuesContainer.setVisibility(View.GONE);
        } else {
            mNotificationContainer.setVisibility(View.GONE);
            mUnplannedContainer.setVisibility(View.GONE);
            mPlannedWithTimerContainer.setVisibility(View.VISIBLE);
            mPlannedWithoutTimerContainer.setVisibility(View.GONE);

            mCollapsedNotificationContainer.setVisibility(View.GONE);
            mCollapsedUnplannedContainer.setVisibility(View.GONE);
            mCollapsedPlannedWithTimerContainer.setVisibility(View.VISIBLE);
            mCollapsedPlannedWithoutTimerContainer.setVisibility(View.GONE);

            mCollapsedExerciseNameContainer.setVisibility(View.VISIBLE);
            mPlannedValuesContainer.setVisibility(View.VISIBLE);
        }

        // The rest state runs the rest timer and offers pause; the workout state runs the
        // execution timer and offers neither play nor pause; any other state shows the paused
        // layout with a play button.
        if ("PLAYER_REST".equals(mPlayerState)) {
            if (mAutomaticExecutionStart) {
                showAutomaticExecutionStartLabel();
            } else {
                showManualExecutionLabel();
            }

            mTimerContainer.setVisibility(View.VISIBLE);
            mPausedContainer.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.VISIBLE);

            mCollapsedTimerContainer.setVisibility(View.VISIBLE);
            mCollapsedPausedContainer.setVisibility(View.GONE);
            mCollapsedPlayButton.setVisibility(View.GONE);
            mCollapsedPauseButton.setVisibility(View.VISIBLE);

            // Posting with no delay draws the first tick right away instead of after 500 ms.
            h1.postDelayed(run1, 0);

            mMinimizedInfoContainer.setVisibility(View.GONE);
            mMinimizedRestTimeContainer.setVisibility(View.VISIBLE);
            mMinimizedExecutionTimeContainer.setVisibility(View.GONE);
        } else if ("PLAYER_WORKOUT".equals(mPlayerState)) {
            if (mAutomaticExecutionFinish) {
                showAutomaticExecutionFinishLabel();
            } else {
                showManualExecutionLabel();
            }

            mTimerContainer.setVisibility(View.VISIBLE);
            mPausedContainer.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.GONE);

            mCollapsedTimerContainer.setVisibility(View.VISIBLE);
            mCollapsedPausedContainer.setVisibility(View.GONE);
            mCollapsedPlayButton.setVisibility(View.GONE);
            mCollapsedPauseButton.setVisibility(View.GONE);

            h1.postDelayed(run2, 0);

            mMinimizedInfoContainer.setVisibility(View.GONE);
            mMinimizedRestTimeContainer.setVisibility(View.GONE);
            mMinimizedExecutionTimeContainer.setVisibility(View.VISIBLE);
        } else {
            if (mAutomaticExecutionStart) {
                showAutomaticExecutionStartLabel();
            } else {
                showManualExecutionLabel();
            }

            // INVISIBLE keeps the timer's space in the layout, unlike GONE, while the paused
            // container is shown.
            mTimerContainer.setVisibility(View.INVISIBLE);
            mPausedContainer.setVisibility(View.VISIBLE);
            mPlayButton.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.GONE);

            mCollapsedTimerContainer.setVisibility(View.INVISIBLE);
            mCollapsedPausedContainer.setVisibility(View.VISIBLE);
            mCollapsedPlayButton.setVisibility(View.VISIBLE);
            mCollapsedPauseButton.setVisibility(View.GONE);

            mRestTimeContainer.setVisibility(View.VISIBLE);
            mExecutiontTimeContainer.setVisibility(View.GONE);
            // The finish-rest buttons are bound here too, so a set can be started straight from
            // the paused state.
            mFinishRestView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSet();
                }

            });
            mCollapsedRestTimeContainer.setVisibility(View.VISIBLE);
            mCollapsedExecutionTimeContainer.setVisibility(View.GONE);
            mCollapsedFinishRestView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSet();
                }

            });

            mMinimizedInfoContainer.setVisibility(View.VISIBLE);
            mMinimizedInfoLabel.setText(R.string.paused_label);
            mMinimizedRestTimeContainer.setVisibility(View.GONE);
            mMinimizedExecutionTimeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Planned mode without timer: the planned values are shown with the finish-without-timer label
     * and the enter-results buttons, and the minimized bar shows the timer-off text.
     */
    private void showPlannedWithoutTimerMode() {
        showWithoutTimerFinishLabel();

        mExerciseNameContainer.setVisibility(View.GONE);
        mPlannedValuesContainer.setVisibility(View.VISIBLE);

        initExerciseNameViews(mCurrentPlannedExerciseName,
                mCurrentPlannedExerciseId, mCurrentPlannedExecutionTechnic);

        mCollapsedUnplannedContainer.setVisibility(View.GONE);
        mCollapsedPlannedWithTimerContainer.setVisibility(View.GONE);
        mCollapsedPlannedWithoutTimerContainer.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(mCurrentPlannedExerciseId)) {
            mNotificationContainer.setVisibility(View.VISIBLE);
            mUnplannedContainer.setVisibility(View.GONE);
            mPlannedWithTimerContainer.setVisibility(View.GONE);
            mPlannedWithoutTimerContainer.setVisibility(View.GONE);

            mCollapsedNotificationContainer.setVisibility(View.VISIBLE);
            mCollapsedUnplannedContainer.setVisibility(View.GONE);
            mCollapsedPlannedWithTimerContainer.setVisibility(View.GONE);
            mCollapsedPlannedWithoutTimerContainer.setVisibility(View.GONE);

            mCollapsedExerciseNameContainer.setVisibility(View.GONE);
            mPlannedValuesContainer.setVisibility(View.GONE);
        } else {
            mNotificationContainer.setVisibility(View.GONE);
            mUnplannedContainer.setVisibility(View.GONE);
            mPlannedWithTimerContainer.setVisibility(View.GONE);
            mPlannedWithoutTimerContainer.setVisibility(View.VISIBLE);

            mCollapsedNotificationContainer.setVisibility(View.GONE);
            mCollapsedUnplannedContainer.setVisibility(View.GONE);
            mCollapsedPlannedWithTimerContainer.setVisibility(View.GONE);
            mCollapsedPlannedWithoutTimerContainer.setVisibility(View.VISIBLE);

            mCollapsedExerciseNameContainer.setVisibility(View.VISIBLE);
            mEnterResultsButton.setVisibility(View.VISIBLE);
            mCollapsedEnterResultsButton.setVisibility(View.VISIBLE);

            mPlannedValuesContainer.setVisibility(View.VISIBLE);
        }

        mMinimizedInfoContainer.setVisibility(View.VISIBLE);
        mMinimizedInfoLabel.setText(R.string.timer_off_label);
        mMinimizedRestTimeContainer.setVisibility(View.GONE);
        mMinimizedExecutionTimeContainer.setVisibility(View.GONE);
    }

    /**
     * Unplanned mode: the unplanned container is shown and the add-set buttons appear only when an
     * exercise to offer is known.
     */
    private void showUnplannedTimerMode() {
        showManualExecutionLabel();

        mNotificationContainer.setVisibility(View.GONE);
        mUnplannedContainer.setVisibility(View.VISIBLE);
        mPlannedWithTimerContainer.setVisibility(View.GONE);
        mPlannedWithoutTimerContainer.setVisibility(View.GONE);

        mPlannedValuesContainer.setVisibility(View.GONE);

        initExerciseNameViews(mCurrentUnPlannedExerciseName,
                mCurrentUnPlannedExerciseId, mCurrentUnPlannedExecutionTechnic);

        mCollapsedNotificationContainer.setVisibility(View.GONE);
        mCollapsedUnplannedContainer.setVisibility(View.VISIBLE);
        mCollapsedPlannedWithTimerContainer.setVisibility(View.GONE);
        mCollapsedPlannedWithoutTimerContainer.setVisibility(View.GONE);

        if (TextUtils.isEmpty(mCurrentUnPlannedExerciseId)) {
            mExerciseNameContainer.setVisibility(View.GONE);
            mAddNextSetButton.setVisibility(View.GONE);

            mCollapsedExerciseNameContainer.setVisibility(View.GONE);
            mCollapsedAddNextSetButton.setVisibility(View.GONE);
        } else {
            mExerciseNameContainer.setVisibility(View.VISIBLE);
            mAddNextSetButton.setVisibility(View.VISIBLE);

            mCollapsedExerciseNameContainer.setVisibility(View.VISIBLE);
            mCollapsedAddNextSetButton.setVisibility(View.VISIBLE);
        }

        mMinimizedInfoContainer.setVisibility(View.VISIBLE);
        mMinimizedInfoLabel.setText(R.string.timer_off_label);
        mMinimizedRestTimeContainer.setVisibility(View.GONE);
        mMinimizedExecutionTimeContainer.setVisibility(View.GONE);
    }

    /**
     * Each of these four label helpers makes exactly one of the four finish or start containers
     * visible in both the expanded and the collapsed layout.
     */
    private void showAutomaticExecutionStartLabel() {
        mAutomaticStartContainer.setVisibility(View.VISIBLE);
        mAutomaticFinishContainer.setVisibility(View.GONE);
        mManualFinishContainer.setVisibility(View.GONE);
        mWithoutTimerFinishContainer.setVisibility(View.GONE);

        mCollapsedAutomaticStartContainer.setVisibility(View.VISIBLE);
        mCollapsedAutomaticFinishContainer.setVisibility(View.GONE);
        mCollapsedManualFinishContainer.setVisibility(View.GONE);
        mCollapsedWithoutTimerFinishContainer.setVisibility(View.GONE);
    }

    private void showAutomaticExecutionFinishLabel() {
        mAutomaticStartContainer.setVisibility(View.GONE);
        mAutomaticFinishContainer.setVisibility(View.VISIBLE);
        mManualFinishContainer.setVisibility(View.GONE);
        mWithoutTimerFinishContainer.setVisibility(View.GONE);

        mCollapsedAutomaticStartContainer.setVisibility(View.GONE);
        mCollapsedAutomaticFinishContainer.setVisibility(View.VISIBLE);
        mCollapsedManualFinishContainer.setVisibility(View.GONE);
        mCollapsedWithoutTimerFinishContainer.setVisibility(View.GONE);
    }

    private void showManualExecutionLabel() {
        mAutomaticStartContainer.setVisibility(View.GONE);
        mAutomaticFinishContainer.setVisibility(View.GONE);
        mManualFinishContainer.setVisibility(View.VISIBLE);
        mWithoutTimerFinishContainer.setVisibility(View.GONE);

        mCollapsedAutomaticStartContainer.setVisibility(View.GONE);
        mCollapsedAutomaticFinishContainer.setVisibility(View.GONE);
        mCollapsedManualFinishContainer.setVisibility(View.VISIBLE);
        mCollapsedWithoutTimerFinishContainer.setVisibility(View.GONE);
    }

    private void showWithoutTimerFinishLabel() {
        mAutomaticStartContainer.setVisibility(View.GONE);
        mAutomaticFinishContainer.setVisibility(View.GONE);
        mManualFinishContainer.setVisibility(View.GONE);
        mWithoutTimerFinishContainer.setVisibility(View.VISIBLE);

        mCollapsedAutomaticStartContainer.setVisibility(View.GONE);
        mCollapsedAutomaticFinishContainer.setVisibility(View.GONE);
        mCollapsedManualFinishContainer.setVisibility(View.GONE);
        mCollapsedWithoutTimerFinishContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The click handlers capture the id passed in, so they keep opening this exercise until the
     * next call replaces them.
     */
    private void initExerciseNameViews(final String exerciseName,
            final String exerciseId, final String executionTechnic) {
        mExerciseNameTextView.setText(exerciseName);
        mCollapsedExerciseNameTextView.setText(exerciseName);
        mExerciseInfo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                showExerciseInfoActivity(exerciseId);

            }
        });
        mCollapsedExerciseInfo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                showExerciseInfoActivity(exerciseId);

            }
        });

        if (TextUtils.isEmpty(executionTechnic)) {
            mCollapsedExecutionTechnicContainer.setVisibility(View.GONE);
        } else {
            mCollapsedExecutionTechnicContainer.setVisibility(View.VISIBLE);
            mCollapsedExecutionTechnicTextView.setText(executionTechnic);
        }

    }

    /**
     * Writes PLAYER_STATE 1 before opening the exercise screen, so the player is minimized when
     * the user returns.
     */
    private void showExerciseInfoActivity(String exerciseId) {
        // minimize player
        minimizePlayer(getActivity());

        // get exercises uri
        Uri exerciseUri = TrainerContract.Exercises.buildExerciseUri(exerciseId);

        Intent intent = new Intent(Intent.ACTION_VIEW, exerciseUri);
        startActivity(intent);

    }

    /**
     * Four detectors, one per swipe between two neighbouring forms: expanded to collapsed,
     * collapsed to expanded, collapsed to minimized and minimized to collapsed. Each animation
     * callback only writes PLAYER_STATE; the views change when the preference listener rebuilds
     * the player.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // swipe direction: 1 is down, 0 is up
        mExpandedSwipeDownDetector = new GestureDetectorCompat(getActivity(),
                new SwipeToChangeTwoViewsGestureListener(getActivity(),
                        1,
                        mExpandedContainer, mCollapsedContainer,
                        R.anim.swipe_down_in, R.anim.swipe_down_out,
                        new SwipeToChangeTwoViewsGestureListener.SwipeEndedAnimatonCallback() {
                            @Override
                            public void onAnimationEnded() {
                                collapsePlayer(getActivity());
                            }
                        }));

        mCollapsedSwipeUpDetector = new GestureDetectorCompat(getActivity(),
                new SwipeToChangeTwoViewsGestureListener(getActivity(),
                        0,
                        mExpandedContainer, mCollapsedContainer,
                        R.anim.swipe_up_in, R.anim.swipe_up_out,
                        new SwipeToChangeTwoViewsGestureListener.SwipeEndedAnimatonCallback() {
                            @Override
                            public void onAnimationEnded() {
                                expandPlayer(getActivity());
                            }
                        }));

        mCollapsedSwipeDownDetector = new GestureDetectorCompat(getActivity(),
                new SwipeToChangeTwoViewsGestureListener(getActivity(),
                        1,
                        mCollapsedContainer, mMinimizedContainer,
                        R.anim.swipe_down_in,
                        R.anim.swipe_down_out, new SwipeToChangeTwoViewsGestureListener.SwipeEndedAnimatonCallback() {
                            @Override
                            public void onAnimationEnded() {
                                minimizePlayer(getActivity());
                            }
                        }));

        mMinimizedSwipeUpDetector = new GestureDetectorCompat(getActivity(),
                new SwipeToChangeTwoViewsGestureListener(getActivity(),
                        0,
                        mCollapsedContainer, mMinimizedContainer,
                        R.anim.swipe_up_in,
                        R.anim.swipe_up_out, new SwipeToChangeTwoViewsGestureListener.SwipeEndedAnimatonCallback() {
                            @Override
                            public void onAnimationEnded() {
                                collapsePlayer(getActivity());
                            }
                        }));
        // The containers were found in onCreateView, which runs before this method, so the
        // detectors get real views.
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Listeners are registered on resume and removed on pause, so nothing rebuilds the views while
     * the fragment is paused; initPlayer then catches up with any changes made meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();

        getActivity().getContentResolver().registerContentObserver(
                TrainerContract.TrainingSets.CONTENT_URI, true, mObserver);
        
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());
        
        settings.registerOnSharedPreferenceChangeListener(this);

        initPlayer(settings);

    }

    /**
     * All three timer loops are stopped so no runnable updates views while paused.
     */
    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());
        
        sp.unregisterOnSharedPreferenceChangeListener(this);

        h1.removeCallbacks(run1);
        h1.removeCallbacks(run2);
        h1.removeCallbacks(run3);
        super.onPause();
    }

    /**
     * Rebuilds on the watched keys. For REPETITION_STATE only PLAYER_STOPPED leads to a rebuild;
     * example: PlayerToWorkoutTask writing PLAYER_WORKOUT returns early here.
     */
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        if (("PLAYER_STATE".equals(key) || "PLAYER_TRAINING".equals(key)
                || "skip_confirmations".equals(key)
                || "automatic_execution_start".equals(key)
                || "automatic_execution_finish".equals(key)
                || "play_countdown_sound".equals(key)
                || "vibrate_on_coundown".equals(key) || "REPETITION_STATE"
                .equals(key))
                && (!"PLAYER_REPETITION".equals(key) || !"PLAYER_WORKOUT"
                        .equals(mPlayerState))) {
            if ("REPETITION_STATE".equals(key)) {
                String mRepetitionState = sharedPreferences.getString(
                        "REPETITION_STATE", "PLAYER_STOPPED");
                if (!mRepetitionState.equals("PLAYER_STOPPED")) {
                    return;
                }
            }
            System.out.println("Reinit from sp key: " + key);
            reInitPlayer(sharedPreferences);
        }
    }

    /**
     * Removing the three runnables first stops a second copy of each loop from running once
     * showTimerMode posts them again.
     */
    private void reInitPlayer(SharedPreferences sharedPreferences) {
        h1.removeCallbacks(run1);
        h1.removeCallbacks(run2);
        h1.removeCallbacks(run3);
        initPlayer(sharedPreferences);
    }

    public void addUserRepetitionData(final String repetitionId,
            final String exerciseId, String equipmentType, float weight,
            int positiveRepsNumber, int forcedRepsNumber,
            int negativeRepsNumber, long rest, long executonTime,
            long finishedTime, final String setInfo, boolean onTime,
            final String executionTechnic) {
        // Called by the results dialog with values already in milliseconds; an empty id does
        // nothing.
        if (TextUtils.isEmpty(repetitionId)) {
            return;
        }
        // Start updating records in the exercise statistics.
        new UpdateStatisticTask(repetitionId, weight, positiveRepsNumber,
                forcedRepsNumber, negativeRepsNumber, finishedTime,
                equipmentType, exerciseId).execute();
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // The next rest starts at the time the set was recorded as finished, not at the time of
        // this call.
        settings.edit()
                .putLong("PLAYER_REST_STARTED",
                        finishedTime).commit();
        Uri reputitionUri = TrainerContract.TrainingSets
                .buildSetRepetitonUri(repetitionId);
        final ContentValues values = new ContentValues();
        // Writes the actual values into the set row and marks it completed; set_last_update_time
        // records when the row changed.
        values.put("repetition_compleated", true);
        values.put("training_projectile_weight", weight);
        values.put("repetitions_number", positiveRepsNumber);
        values.put("forced_repetitions_number", forcedRepsNumber);
        values.put("negative_repetitions_number", negativeRepsNumber);
        values.put("rest_before", rest);
        values.put("execution_time", executonTime);
        values.put("repetition_function_text", setInfo);
        values.put("repetition_compleated_time", finishedTime);
        values.put("on_time", onTime);
        values.put("execution_technic", executionTechnic);
        values.put("set_last_update_time",
                new Date().getTime());

        // The update runs through AsyncQueryHandler, so this method returns before the row is
        // written.
        AsyncQueryHandler asyncNoteHandler = new AsyncQueryHandler(
                getActivity().getContentResolver()) {
            @Override
            protected void onUpdateComplete(int token, Object cookie,
                    int result) {
                super.onUpdateComplete(token, cookie, result);
                "PLAYER_REST".equals(mPlayerState);
            }
        };
        asyncNoteHandler.startUpdate(-1, null, reputitionUri, values, null,
                null);
        // The rest duration and the program id are sent to AnalyticsUtils.sendRestEvent.
        AnalyticsUtils.sendRestEvent(getActivity(), rest, mProgramId);
    }

    /**
     * Only writes PLAYER_STATE = 0 with commit(), which writes synchronously; any player
     * registered for preference changes then applies the new form. Callers can use it without a
     * fragment.
     */
    public static void collapsePlayer(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("PLAYER_STATE", 0);
        editor.commit();
    }

    public static void expandPlayer(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("PLAYER_STATE", 2);
        editor.commit();
    }

    public static void minimizePlayer(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("PLAYER_STATE", 1);
        editor.commit();
    }

    /**
     * Returns the PLAYER_TRAINING id, or null when no training is running.
     */
    public static String getStartedTainingId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "PLAYER_TRAINING", null);
    }

    private void stopTraining() {
        // mTrainingId is reassigned on every initPlayer, so the id is copied before the task runs
        // and the tonnage is calculated for the training that was finished.
        final String trainingId = mTrainingId;
        FinishTrainingTask finishTrainingTask = new FinishTrainingTask(
                getActivity(),
                new FinishTrainingTask.FinishTrainingTaskCallback() {

                    @Override
                    public void onTrainingFinished(boolean result) {
                        if (result) {
                            new CalculateTrainingTonnageTask(getActivity())
                                    .execute(trainingId);
                        }
                    }
                });
        finishTrainingTask.execute(mTrainingId);

    }

    /**
     * Saves the mode and refreshes the layout at once, without waiting for a preference callback;
     * TIMER_TRAINING_MODE is not a key the fragment listener watches.
     */
    private void switchToTrainingModeUnplanned() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        sp.edit()
                .putInt("TIMER_TRAINING_MODE", 0).commit();
        showTimerMode();
    }

    private void switchToTrainingModePlanned() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        sp.edit()
                .putInt("TIMER_TRAINING_MODE", 1).commit();
        showTimerMode();
    }

    /**
     * Backs the list with a plain List of row objects; each row type has its own layout.
     */
    private class ExercisesAdapter extends BaseAdapter {

        private List mAdapterData = new ArrayList();

        private Context mContext;

        public ExercisesAdapter(Context context) {
            this.mContext = context;
        }

        /**
         * Assign a new {@link List} as the backing dataset for this adapter.
         * This automatically calls {@link #notifyDataSetChanged()}.
         */
        public void setData(List data) {
            // The list is used as given, so later changes to it by the caller show up in the
            // adapter.
            mAdapterData = data;
            notifyDataSetChanged();
        }

        /**
         * Rows are never enabled, so list items do not react to taps; only buttons inside them do.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Type 0 is an exercise header, 1 the current set, 2 a finished set, 3 a pending set and 4
         * the placeholder; newView picks the layout from the same tests, so a recycled view always
         * has the layout its type needs.
         */
        @Override
        public int getItemViewType(int position) {
            int type;
            if (mAdapterData.get(position) instanceof SetExercise) {
                type = 0;
            } else if (mAdapterData.get(position) instanceof SetRepetition) {
                SetRepetition repetition = (SetRepetition) mAdapterData
                        .get(position);
                if (repetition.current) {
                    type = 1;
                } else {
                    if (repetition.finished) {
                        type = 2;
                    } else {
                        type = 3;
                    }
                }
            } else {
                //EmptyStub
                type = 4;
            }
            return type;
        }

        /**
         * Must cover the largest type number plus one, here 4 plus 1.
         */
        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public int getCount() {
            return mAdapterData.size();
        }

        /** {@inheritDoc} */
        @Override
        public Object getItem(int position) {
            return mAdapterData.get(position);
        }

        /** {@inheritDoc} */
        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the rows have no stable ids.
            return position;
        }

        /** {@inheritDoc} */
        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // A recycled view is only handed over for the same view type, so reusing it without
            // inflating is valid.
            View v;
            if (convertView == null) {
                v = newView(mContext, mAdapterData.get(position), parent);
            } else {
                v = convertView;
            }
            bindView(v, mContext, mAdapterData.get(position));
            return v;
        }

        /**
         * Create a new view for the list exercises and sets
         */
        private View newView(Context context, Object cursor, ViewGroup parent) {
            LayoutInflater li = LayoutInflater.from(context);
            View view;
            if (cursor instanceof SetExercise) {
                view = li.inflate(R.layout.exercise_player_list_item,
                        parent, false);
            } else if (cursor instanceof SetRepetition) {
                SetRepetition repetition = (SetRepetition) cursor;
                if (repetition.current) {
                    view = li.inflate(
                            R.layout.repetition_player_list_item_current,
                            parent, false);
                } else {
                    if (repetition.finished) {
                        view = li.inflate(
                                R.layout.repetition_player_list_item_finished,
                                parent, false);
                    } else {
                        view = li.inflate(
                                R.layout.repetition_player_list_item, parent,
                                false);
                    }
                }
            } else {
                //empty stub
                view = li.inflate(
                        R.layout.repetition_player_list_empty_item, parent,
                        false);
            }
            return view;
        }

        /**
         * Bind an existing view to the data pointed to by cursor
         */
        private void bindView(View view, final Context context,
                Object cursorObject) {
            // Header rows get name, technic, images, target muscle and a details button; set rows
            // are filled by initSetValues; the placeholder needs no binding.
            if (cursorObject instanceof SetExercise) {
                final SetExercise setExercise = (SetExercise) cursorObject;
                TextView viewById = (TextView) view
                        .findViewById(R.id.exercise_title);
                viewById.setText(setExercise.exerciseName);

                // execution technic
                View executionTechnicContainer = view
                        .findViewById(R.id.execution_technic_container);
                TextView executionTechnicView = (TextView) view
                        .findViewById(R.id.execution_technic_text);
                if (TextUtils.isEmpty(setExercise.executionTechnic)) {
                    executionTechnicContainer.setVisibility(View.GONE);
                } else {
                    executionTechnicContainer.setVisibility(View.VISIBLE);
                    executionTechnicView
                            .setText(setExercise.executionTechnic);
                }

                // details part
                View datailContainer = view
                        .findViewById(R.id.exercise_detail_container);
                // Without a first image the whole detail area is hidden; otherwise both images are
                // requested, and the second URL may be null.
                if (TextUtils.isEmpty(setExercise.image1)) {
                    datailContainer.setVisibility(View.GONE);
                } else {
                    datailContainer.setVisibility(View.VISIBLE);
                    ImageView pic1ImageView = (ImageView) view
                            .findViewById(R.id.pic1);
                    ImageView pic2ImageView = (ImageView) view
                            .findViewById(R.id.pic2);

                    UIUtils.startLoadingImage(context, pic1ImageView,
                            setExercise.image1);
                    UIUtils.startLoadingImage(context, pic2ImageView,
                            setExercise.image2);
                }
                viewById = (TextView) view
                        .findViewById(R.id.muscle_targeted_label);
                viewById.setText(TrainerContract.Exercises
                        .getMainMuscleResource(setExercise.mainMuscleType));

                // details icon click
                View extraButton = view
                        .findViewById(R.id.menu_exercise_details);
                extraButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showExerciseInfoActivity(setExercise.exerciseId);
                    }
                });

            } else if (cursorObject instanceof SetRepetition) {
                SetRepetition set = (SetRepetition) cursorObject;
                initSetValues(mContext, view, set);
            }
        }

    }

    /**
     * Inserts a completed unplanned set into a training and, when inserting in the middle, shifts
     * the order weight of the following sets, all in one provider batch. The result is the new set
     * id, or null when nothing was inserted or an exception occurred.
     */
    public static class InsetUnplannedSetTask extends
            AsyncTask<String, Integer, String> {
        private Context mContext;
        private String mTrainingId;
        private String mSetIdToInsertBefore;
        private String mExerciseId;
        private float mWeight;
        private int mPositiveRepsNumber;
        private int mForcedRepsNumber;
        private int mNegativeRepsNumber;
        private long mRest;
        private boolean mOnTime;
        private long mExecutionTime;
        private boolean mAddUnplannedAsLast;
        private String mSetInfo;
        private String mExecutionTechnic;
        private InsetUnplannedSetTaskCallback mCallback;

        public interface InsetUnplannedSetTaskCallback {
            public void onSetInserted(String setId);
        }

        public InsetUnplannedSetTask(Context context, String trainingId,
                String setIdToInsertBefore, String exerciseId, float weight,
                int positiveRepsNumber, int forcedRepsNumber,
                int negativeRepsNumber, long rest, boolean onTime,
                long executionTime, boolean addUnplannedAsLast,
                String setInfo, String executionTechnic,
                InsetUnplannedSetTaskCallback callback) {
            super();
            mContext = context;
            mTrainingId = trainingId;
            mSetIdToInsertBefore = setIdToInsertBefore;
            mExerciseId = exerciseId;
            mWeight = weight;
            mPositiveRepsNumber = positiveRepsNumber;
            mForcedRepsNumber = forcedRepsNumber;
            mNegativeRepsNumber = negativeRepsNumber;
            mRest = rest;
            mOnTime = onTime;
            mExecutionTime = executionTime;
            mAddUnplannedAsLast = addUnplannedAsLast;
            mSetInfo = setInfo;
            mExecutionTechnic = executionTechnic;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // Both a training and an exercise are required; otherwise nothing is queried and null
            // is returned.
            if (!TextUtils.isEmpty(mTrainingId)
                    && !TextUtils.isEmpty(mExerciseId)) {
                try {
                    ContentResolver cr = mContext.getContentResolver();
                    Cursor cursor;
                    ArrayList<ContentProviderOperation> batch = Lists
                            .newArrayList();
                    String newUnplannedSetId = null;
                    if (mAddUnplannedAsLast) {
                        int orderWeight = 0;
                        cursor = cr
                                .query(TrainerContract.Trainings
                                        .buildTrainingSetsUri(mTrainingId),
                                        new String[] {
                                                "set_repetition_id",
                                                "repetition_order_weight" },
                                        null,
                                        null,
                                        "repetition_order_weight ASC");
                        // Appending takes the highest order weight plus one: with weights 3, 4 and
                        // 7 the new set gets 8; an empty training gives 1.
                        if (cursor.moveToLast()) {
                            orderWeight = cursor.getInt(1);
                        }
                        orderWeight++;
                        newUnplannedSetId = addUnplannedSetToBatch(cursor,
                                batch, orderWeight);
                        cursor.close();
                    } else {
                        cursor = cr
                                .query(TrainerContract.Trainings
                                        .buildTrainingSetsUri(mTrainingId),
                                        new String[] {
                                                "set_repetition_id",
                                                "repetition_order_weight" },
                                        null,
                                        null,
                                        "repetition_order_weight ASC");
                        if (cursor.moveToFirst()) {
                            long time = new Date().getTime();
                            int orderWeight = 0;
                            // find the set to insert the unplanned set before
                            if (!TextUtils.isEmpty(mSetIdToInsertBefore)) {
                                // Moves the cursor to the target set and takes its order weight
                                // for the new set.
                                while (!cursor.isAfterLast()) {
                                    if (mSetIdToInsertBefore.equals(cursor
                                            .getString(0))) {
                                        orderWeight = cursor.getInt(1);
                                        // reset all next repetitions order
                                        break;
                                    }
                                    cursor.moveToNext();
                                }
                                // When the target is not found the new set goes first with weight
                                // 0 and every set is renumbered after it.
                                if (cursor.isAfterLast()) {
                                    cursor.moveToFirst();
                                }
                            }
                            newUnplannedSetId = addUnplannedSetToBatch(cursor,
                                    batch, orderWeight);

                            // Worked example: weights 10, 11 and 12, inserting before the second
                            // set. The new set gets 11, then the second set becomes 12 and the
                            // third 13, so the order stays strict.
                            while (!cursor.isAfterLast()) {
                                ContentProviderOperation.Builder builder = ContentProviderOperation
                                        .newUpdate(TrainerContract.TrainingSets
                                                .buildSetRepetitonUri(cursor
                                                        .getString(0)));
                                orderWeight++;
                                builder.withValue(
                                        "repetition_order_weight",
                                        orderWeight);
                                builder.withValue(
                                        "set_last_update_time",
                                        time);
                                batch.add(builder.build());
                                cursor.moveToNext();
                            }
                            cursor.close();
                        } else {
                            cursor.close();
                        }
                    }
                    // Batch should not be empty!
                    if (!batch.isEmpty()) {
                        // The rest clock restarts at the moment of insertion, before the batch is
                        // applied.
                        SharedPreferences settings = PreferenceManager
                                .getDefaultSharedPreferences(mContext);
                        settings.edit()
                                .putLong(
                                        "PLAYER_REST_STARTED",
                                        new Date().getTime()).commit();
                        cr.applyBatch("com.aldevia", batch);
                    } else {
                        newUnplannedSetId = null;
                    }
                    return newUnplannedSetId;

                } catch (Exception e) {
                    // RemoteException or OperationApplicationException
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * The id is "unplanned" followed by the current time in milliseconds. The row is stored as
         * already completed and unplanned, with the planned values equal to the actual ones.
         */
        private String addUnplannedSetToBatch(Cursor cursor,
                ArrayList<ContentProviderOperation> batch, int orderWeight) {
            ContentProviderOperation.Builder builder;
            long time = new Date().getTime();
            String newUnplannedSetId = "unplanned" + time;
            builder = ContentProviderOperation
                    .newInsert(TrainerContract.TrainingSets.CONTENT_URI);
            builder.withValue(
                    "set_repetition_id",
                    newUnplannedSetId);
            builder.withValue(
                    "set_exercise_id",
                    mExerciseId);
            builder.withValue("working_set",
                    "1");
            builder.withValue(
                    "parent_training_id",
                    mTrainingId);
            builder.withValue(
                    "repetition_order_weight",
                    orderWeight);
            builder.withValue(
                    "repetition_deleted",
                    false);
            builder.withValue(
                    "planned_training_projectile_weight",
                    mWeight);
            builder.withValue(
                    "planned_repetitions_number",
                    mPositiveRepsNumber);
            builder.withValue(
                    "planned_forced_repetitions_number",
                    mForcedRepsNumber);
            builder.withValue(
                    "planned_negative_repetitions_number",
                    mNegativeRepsNumber);
            builder.withValue(
                    "max_positive_reps", false);
            builder.withValue(
                    "max_forced_reps", false);
            builder.withValue(
                    "max_negative_reps", false);
            builder.withValue(
                    "planned_rest_before",
                    mRest);
            builder.withValue(
                    "planned_execution_time",
                    mExecutionTime);
            builder.withValue("on_time",
                    mOnTime);
            builder.withValue(
                    "repetition_compleated",
                    true);
            builder.withValue(
                    "training_projectile_weight",
                    mWeight);
            builder.withValue(
                    "repetitions_number",
                    mPositiveRepsNumber);
            builder.withValue(
                    "forced_repetitions_number",
                    mForcedRepsNumber);
            builder.withValue(
                    "negative_repetitions_number",
                    mNegativeRepsNumber);
            // planned_rest_before and planned_execution_time take the values as passed, while
            // rest_before and execution_time take them multiplied by 1000.
            builder.withValue("rest_before",
                    1000 * mRest);
            builder.withValue("execution_time",
                    1000 * mExecutionTime);
            builder.withValue(
                    "repetition_started_time",
                    time);
            builder.withValue(
                    "repetition_compleated_time",
                    time);
            builder.withValue(
                    "has_changes",
                    false);
            builder.withValue(
                    "unplanned",
                    true);
            builder.withValue(
                    "repetition_function_text",
                    mSetInfo);
            builder.withValue(
                    "execution_technic",
                    mExecutionTechnic);
            builder.withValue(
                    "set_last_update_time",
                    time);
            batch.add(builder.build());
            return newUnplannedSetId;
        }

        /**
         * The callback may be null, as AddUnplannedSetDialogFragment passes it, and then the
         * result is dropped.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mCallback != null) {
                mCallback.onSetInserted(result);
            }
        }

    }

    /**
     * Results dialog for a new unplanned set; on confirm it runs InsetUnplannedSetTask with the
     * insertion settings taken from its arguments.
     */
    public static class AddUnplannedSetDialogFragment extends
            RepetitionFinishedDialogFragment {
        private String mTrainingId;
        private String mSetIdToInsertBefore;
        private String mExerciseId;
        private boolean mOnTime;
        private boolean mAddUnplannedAsLast;

        public AddUnplannedSetDialogFragment() {
            super();
            // Sets editDate, a field of the parent dialog class, to true for this dialog.
            editDate = true;
        }

        /**
         * Create a new instance of AddUnplannedSetDialogFragment, providing
         * the set values as arguments.
         */
        public static AddUnplannedSetDialogFragment newInstance(
                String trainingId, String setIdToInsertBefore, float weight,
                int positiveRepsNumber, int forcedRepsNumber,
                int negativeRepsNumber, long rest, long executionTime,
                boolean onTime, long compleatedTime, String exerciseId,
                boolean hideRest, String units, boolean addUnplannedAsLast,
                String executionTechnic) {

            AddUnplannedSetDialogFragment f = new AddUnplannedSetDialogFragment();

            Bundle args = new Bundle();
            args.putString("parent_training_id",
                    trainingId);
            args.putString("set_repetition_id",
                    setIdToInsertBefore);
            args.putFloat(
                    "training_projectile_weight",
                    weight);
            args.putInt("repetitions_number",
                    positiveRepsNumber);
            args.putInt(
                    "forced_repetitions_number",
                    forcedRepsNumber);
            args.putInt(
                    "negative_repetitions_number",
                    negativeRepsNumber);
            args.putLong("rest_before", rest);
            args.putLong("execution_time",
                    executionTime);
            args.putBoolean("on_time", onTime);
            args.putLong("repetition_compleated_time", compleatedTime);
            args.putString(
                    "set_exercise_id",
                    exerciseId);
            // hideRest is stored under the "group_id" key, the key the parent dialog reads.
            args.putBoolean("group_id", hideRest);

            args.putString(
                    "program_weight_unit",
                    units);

            args.putBoolean(
                    "ADD_UNPLANNED_AS_LAST",
                    addUnplannedAsLast);
            args.putString("repetition_function_text", null);
            args.putString(
                    "execution_technic",
                    executionTechnic);

            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getArguments() != null) {
                // The insertion settings are read from the arguments before the parent builds the
                // dialog.
                mExerciseId = getArguments().getString(
                        "set_exercise_id");
                mTrainingId = getArguments().getString(
                        "parent_training_id");
                mSetIdToInsertBefore = getArguments().getString(
                        "set_repetition_id");
                mOnTime = getArguments().getBoolean(
                        "on_time");
                mAddUnplannedAsLast = getArguments().getBoolean(
                        "ADD_UNPLANNED_AS_LAST");
            }
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        protected void onPositiveButtonClicked(float weight,
                int positiveRepsNumber, int forcedRepsNumber,
                int negativeRepsNumber, long rest, long executionTime,
                long compleatedTime, final String setInfo, boolean onTime, String executionTechnic) {
            // The task gets a null callback, so no caller is told the new set id.
            new InsetUnplannedSetTask(getActivity(), mTrainingId,
                    mSetIdToInsertBefore, mExerciseId, weight,
                    positiveRepsNumber, forcedRepsNumber, negativeRepsNumber,
                    rest, onTime, executionTime, mAddUnplannedAsLast, setInfo,
                    executionTechnic, null)
                    .execute();
        }

        @Override
        protected void onNegativeButtonClicked() {

        }

    }

    /**
     * Toggles skip_confirmations and sets both checkboxes to its inverse at once. The preference
     * write also reaches onSharedPreferenceChanged, which rebuilds the player.
     */
    class EditResultsCheckedTextViewClickListner implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getActivity()
                            .getApplicationContext());
            if (mSkipConfirmations) {
                settings.edit()
                        .putBoolean("skip_confirmations",
                                false).commit();
                mSkipConfirmations = false;
                mEditResultsCheckedTextView.setChecked(true);
                mCollapsedEditResultsCheckedTextView.setChecked(true);
            } else {
                settings.edit()
                        .putBoolean("skip_confirmations",
                                true).commit();
                mSkipConfirmations = true;
                mEditResultsCheckedTextView.setChecked(false);
                mCollapsedEditResultsCheckedTextView.setChecked(false);
            }
        }

    }

    /**
     * Data of one set row: planned values, actual values, timing flags and the display state.
     * finished and current choose the row layout in the adapter.
     */
    private static class SetRepetition {
        @SuppressWarnings("unused")
        private boolean finished;
        private boolean current;
        private String repetitionId;
        private String exerciseId;

        private float plannedWeight;
        private int plannedPositiveRepsNumber;
        private int plannedForcedRepsNumber;
        private int plannedNegativeRepsNumber;

        private float weight;
        private int positiveRepsNumber;
        private int forcedRepsNumber;
        private int negativeRepsNumber;
        private boolean onMax;
        private long rest;
        private long plannedExecutionTime;
        private long executionTime;
        private boolean onTime;
        private String equipmentType;
        private String tempo;

        private long compleatedTime;
        private String weightUnit;
        private boolean twoHanded;

        public SetRepetition(boolean finished, boolean current, String repetitionId, String exerciseId, float plannedWeight, int planndPositiveRepsNumber,
                int planndForcedRepsNumber, int planndNegativeRepsNumber, float weight, int positiveRepsNumber, int forcedRepsNumber,
                int negativeRepsNumber, boolean onMax, long rest, long plannedExecutionTime, long executionTime, boolean onTime, String equipmentType,
                long compleatedTime, String tempo, String weightUnit, boolean twoHanded) {
            this.finished = finished;
            this.current = current;
            this.repetitionId = repetitionId;
            this.exerciseId = exerciseId;
            this.plannedWeight = plannedWeight;
            this.plannedPositiveRepsNumber = planndPositiveRepsNumber;
            this.plannedForcedRepsNumber = planndForcedRepsNumber;
            this.plannedNegativeRepsNumber = planndNegativeRepsNumber;
            this.weight = weight;
            this.positiveRepsNumber = positiveRepsNumber;
            this.forcedRepsNumber = forcedRepsNumber;
            this.negativeRepsNumber = negativeRepsNumber;
            this.onMax = onMax;
            this.rest = rest;
            this.plannedExecutionTime = plannedExecutionTime;
            this.executionTime = executionTime;
            this.onTime = onTime;
            this.equipmentType = equipmentType;
            this.compleatedTime = compleatedTime;
            this.tempo = tempo;
            this.weightUnit = weightUnit;
            this.twoHanded = twoHanded;
        }

    }

    /**
     * Results dialog for a planned set; on confirm it hands the entered values to the target
     * TrainingPlayerFragment.
     */
    public static class NewRepetitionFinishedDialogFragment extends RepetitionFinishedDialogFragment {
        private String mRepetitionId;
        private String mExerciseId;
        private String mEquipmentType;

        public NewRepetitionFinishedDialogFragment() {
            super();
            // Sets editDate, a field of the parent dialog class, to false for this dialog.
            editDate = false;
        }

        /**
         * Create a new instance of the dialog, passing the repetition data as
         * arguments.
         */
        public static NewRepetitionFinishedDialogFragment newInstance(String repetitionId, String exerciseId, float previousWeight, int previousPositiveRepsNumber,
                int previousForcedRepsNumber, int previousNegativeRepsNumber, long plannedRest, long excecutionTime, boolean onTime, String equipmentType,
                long currentRepetitonFinishedTime, String weightUnit, String repetitionFunctionText, String technic) {
            // Arguments use the column names as keys; the parent dialog class reads them.
            NewRepetitionFinishedDialogFragment instance = new NewRepetitionFinishedDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("set_repetition_id", repetitionId);
            bundle.putString("set_exercise_id", exerciseId);
            bundle.putFloat("training_projectile_weight", previousWeight);
            bundle.putInt("repetitions_number", previousPositiveRepsNumber);
            bundle.putInt("forced_repetitions_number", previousForcedRepsNumber);
            bundle.putInt("negative_repetitions_number", previousNegativeRepsNumber);
            bundle.putLong("rest_before", plannedRest);
            bundle.putLong("execution_time", excecutionTime);
            bundle.putBoolean("on_time", onTime);
            bundle.putString("equipment_type", equipmentType);
            bundle.putLong("repetition_compleated_time", currentRepetitonFinishedTime);
            bundle.putString("program_weight_unit", weightUnit);
            bundle.putString("repetition_function_text", repetitionFunctionText);
            bundle.putString("execution_technic", technic);
            instance.setArguments(bundle);
            return instance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getArguments() != null) {
                // Kept in fields for the positive button; the equipment type is needed for the
                // statistics update.
                mRepetitionId = getArguments().getString("set_repetition_id");
                mExerciseId = getArguments().getString("set_exercise_id");
                mEquipmentType = getArguments().getString("equipment_type");
            }
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        protected void onNegativeButtonClicked() {
            // repetition not done - do nothing
        }

        @Override
        protected void onPositiveButtonClicked(float weight, int positiveRepsNo, int forcedRepsNo, int negativeRepsNo, long rest, long time,
                long repetitionFinishedTime, String repetitionFunctionValue, boolean isOnTime, String executionTechnic) {
            // Does nothing when the target fragment is missing or of another class.
            if (getTargetFragment() instanceof TrainingPlayerFragment)
                // convert rest and execution time in seconds to milliseconds
                ((TrainingPlayerFragment) getTargetFragment()).addUserRepetitionData(mRepetitionId, mExerciseId, mEquipmentType, weight, positiveRepsNo,
                        forcedRepsNo, negativeRepsNo, rest * 1000, time * 1000, repetitionFinishedTime, repetitionFunctionValue, isOnTime, executionTechnic);

        }
    }

    /**
     * Plays the timer sound and vibrates when started with the PLAY or VIBRATE action. These
     * action strings match the ones WorkoutDemonService puts on its alarm intents.
     */
    @TargetApi(8)
    public static class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener {
        public class LocalBinder extends Binder {
        }

        private PowerManager.WakeLock mWakeLock;
        private MediaPlayer mMediaPlayer = null;
        private boolean mVibrate = false;
        private boolean mPlaySound = false;

        private final IBinder mBinder = new LocalBinder();

        /**
         * Sound plays only if transient audio focus is granted; otherwise the player is released
         * at once. Vibration of 3000 ms and a screen wake follow either way.
         */
        private void initMediaPlayer() {
            if (mPlaySound) {
                // ...create a new one
                mMediaPlayer = MediaPlayer.create(this, R.raw.timer);

                // Get the AudioManager
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Request audio focus for playback
                int result = audioManager.requestAudioFocus(this,
                // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request transient focus, others may duck.
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // Start playback.
                    mMediaPlayer.start();
                    mMediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));

                } else {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }
            if (mVibrate) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(3000);
            }
            // wake the screen for a short time
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The wake lock is acquired with a 3000 ms timeout, so it releases itself;
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when it fires.
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "MyLock");
            wl.acquire(3000);
        }

        /**
         * Gives up audio focus, releases the player if one exists and stops any running vibration.
         */
        final void reliaseMediaPlayer() {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(this);

            // stop and release
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mWakeLock != null && mWakeLock.isHeld()) {
                // Release the wlock.
                mWakeLock.release();
                mWakeLock = null;
            }
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.cancel();

        }

        /**
         * PLAY plays sound and vibrates only if the extra asks for it; VIBRATE only vibrates.
         * START_NOT_STICKY means the system does not recreate the service after killing it.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent.getAction().equals("com.aldevia.playback.action.PLAY")) {
                mPlaySound = true;
                mVibrate = intent.getBooleanExtra("com.aldevia.playback.extra.VIBRATE", false);
                initMediaPlayer();
            } else if (intent.getAction().equals("com.aldevia.playback.action.VIBRATE")) {
                mPlaySound = false;
                mVibrate = true;
                initMediaPlayer();
            }

            return START_NOT_STICKY;
        }

        @Override
        public void onPrepared(MediaPlayer player) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Request audio focus for playback
            audioManager.requestAudioFocus(this,
            // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        @Override
        public IBinder onBind(Intent arg0) {
            return mBinder;
        }

        /**
         * Full focus gain restores volume 1.0, full loss releases everything, a transient loss
         * pauses, and a duckable loss lowers the volume to 0.1.
         */
        @Override
        public void onAudioFocusChange(int focusChangeType) {
            switch (focusChangeType) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer == null)
                    initMediaPlayer();
                else if (!mMediaPlayer.isPlaying())
                    mMediaPlayer.start();
                mMediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                reliaseMediaPlayer();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                break;
            }
        }

        /**
         * Releases sound, focus and vibration when the service ends.
         */
        @Override
        public void onDestroy() {
            reliaseMediaPlayer();
        }
    };

    /**
     * Starts a set: stores it as the player repetition with state PLAYER_WORKOUT, then clears the
     * set's results and stamps its start time and measured rest in the database.
     */
    public static class PlayerToWorkoutTask extends AsyncTask<String, Integer, Boolean> {
        private final String mRepetitionId;
        private final long mActualRest;

        public PlayerToWorkoutTask(String repetitionId, long actualRest) {
            mRepetitionId = repetitionId;
            mActualRest = actualRest;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Context applicationContext = FitTrainer.getApplicationContextStatic();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());
                SharedPreferences.Editor ed = preferences.edit();
                // The fragment's preference listener returns early for any REPETITION_STATE other
                // than PLAYER_STOPPED, so this write alone does not rebuild the player.
                ed.putString("PLAYER_REPETITION", mRepetitionId);
                ed.putString("REPETITION_STATE", "PLAYER_WORKOUT");
                ed.commit();

                Long currentTimer = new Date().getTime();
                ArrayList<ContentProviderOperation> proposalOps = Lists.newArrayList();
                ContentValues values = new ContentValues();
                // Results are cleared and the completed flag reset, so a restarted set begins
                // without old values.
                values.putNull("training_projectile_weight");
                values.putNull("repetitions_number");
                values.putNull("forced_repetitions_number");
                values.putNull("negative_repetitions_number");
                values.put("rest_before", mActualRest);
                values.put("repetition_compleated", false);
                values.put("repetition_started_time", currentTimer);
                values.putNull("repetition_compleated_time");

                ContentProviderOperation.Builder trainerOp = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(mRepetitionId));
                trainerOp.withValues(values);
                proposalOps.add(trainerOp.build());
                applicationContext.getContentResolver().applyBatch("com.aldevia", proposalOps);
            } catch (Exception e) {
                // Any failure, whether from preferences or the batch, ends in false.
                return false;
            }
            return true;
        }
    };

    /**
     * This class is responsible to create and update the player notification
     * 
     */
    public static class PlayerNotification {

        /**
         * Last values shown in the notification; each startNotification compares the new values
         * with them and marks a change.
         */
        private long mStartedTime;
        private long mPlannedTime;
        private String mSupersetName;
        private String mExerciseName;
        private String mWeight;
        private String mReps;
        private String mTempo;
        private PendingIntent resultPendingIntent;
        private String mProgramId;
        private String mProgramName;
        private String mTrainingId;
        private String mTrainingName;
        /**
         * Status codes as used by the callers: 0 unplanned, 1 planned without timer, 2 rest, 3
         * execution, 4 finished or no training, 5 paused. The default 4 matches the finished case.
         */
        int mTrainingStatus = 4;
        boolean mOneTimeNotification = false;
        boolean notificationCanceled;
        private Thread thread;
        private boolean hasChanges = false;
        private boolean timePassed = false;

        /**
         * Make a notification
         */
        private void startNotification(final Context context, long startedTimer, long plannedTimer, int trainingStatus, String supersetName, String exerciseName,
                String weight, String reps, String tempo, String trainingId, String trainingName, String programId, String programName) {
            // Each differing value sets hasChanges; the flag stays set until checkChanges reads
            // and clears it.
            if (mStartedTime != startedTimer)
                hasChanges = true;
            mStartedTime = startedTimer;

            if (mPlannedTime != plannedTimer)
                hasChanges = true;
            mPlannedTime = plannedTimer;

            if (mTrainingStatus != trainingStatus)
                hasChanges = true;
            mTrainingStatus = trainingStatus;

            if (!TextUtils.equals(supersetName, mSupersetName))
                hasChanges = true;
            mSupersetName = supersetName;

            if (!TextUtils.equals(exerciseName, mExerciseName))
                hasChanges = true;
            mExerciseName = exerciseName;

            if (!TextUtils.equals(mWeight, weight))
                hasChanges = true;
            mWeight = weight;

            if (!TextUtils.equals(mReps, reps))
                hasChanges = true;
            mReps = reps;

            if (!TextUtils.equals(tempo, mTempo))
                hasChanges = true;
            mTempo = tempo;

            if (!TextUtils.equals(programId, mProgramId))
                hasChanges = true;
            mProgramId = programId;

            if (!TextUtils.equals(programName, mProgramName))
                hasChanges = true;
            mProgramName = programName;

            if (!TextUtils.equals(trainingId, mTrainingId))
                hasChanges = true;
            mTrainingId = trainingId;

            if (!TextUtils.equals(trainingName, mTrainingName))
                hasChanges = true;
            mTrainingName = trainingName;

            // On older versions the values are stored but no notification work starts.
            if (UIUtils.hasJellyBean()) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                mOneTimeNotification = settings.getBoolean("one_time_notifications", false);
                System.err.println("Start notification");
                //make notifications only for jelly bean
                notificationCanceled = false;
                // A new refresh thread starts only when none is alive and the status is not 4, so
                // repeated calls do not start parallel threads.
                if ((thread == null || !thread.isAlive()) && trainingStatus != 4) {
                    // refresh the notification until it is canceled or the training is finished
                    thread = new Thread(new NotificationRunnable(this, context));
                    thread.start();

                }

            }
        }

        /**
         * Check if something change from last update
         * 
         * @return true if update needed otherwise false
         */
        final boolean checkChanges(Context context) {
            // Also marks a change when the one-time setting changes or when the planned time has
            // just run out. Returns true once per change and clears the flag.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            boolean oneTimeNotification = settings.getBoolean("one_time_notifications", false);
            if (this.mOneTimeNotification != oneTimeNotification)
                hasChanges = true;
            this.mOneTimeNotification = oneTimeNotification;

            // The left operand is read before checkTimePassed updates timePassed, so this compares
            // the old and new state and fires only on the transition.
            if (this.timePassed != checkTimePassed())
                hasChanges = true;
            if (hasChanges) {
                hasChanges = false;
                return true;
            }
            return false;
        }

        /**
         * Check if time pass for current set
         * 
         * @return true if the planned time is over
         */
        private boolean checkTimePassed() {
            // Worked example: started 30000 ms ago with 60000 planned gives 50 percent, so false;
            // at 60000 it reaches 100 and returns true. With no planned time the percentage stays
            // 100, so the time counts as passed.
            long totalTime = System.currentTimeMillis() - mStartedTime;
            long percentage = 100;
            if (mPlannedTime != 0)
                percentage = 100 * totalTime / mPlannedTime;
            if (percentage < 100)
                timePassed = false;
            else
                timePassed = true;	
            return timePassed;
        }

        /**
         * Cancel notification
         * 
         * @param context
         */
        public void cancelNotification(Context context) {
            // Sets the canceled flag and cancels all notifications of the app, not only the
            // player's.
            notificationCanceled = true;
            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyManager.cancelAll();
        }

        /**
         * Build a mediator notification in a status bar depending from training
         * status
         * 
         * @param context
         */
        final void makeNotification(Context context) {
            // Every status posts with id 0, so each call replaces the previous player
            // notification.
            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

            // Build the Intent used by the parent activity
            Uri programUri = TrainerContract.TrainingPrograms.buildTrainingsUri(mProgramId);
            Intent upIntent = new Intent(Intent.ACTION_VIEW, programUri);
            upIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", mProgramName);

            Uri trainingUri = TrainerContract.Trainings.buildTrainingSetsUri(mTrainingId);
            Intent resultIntent = new Intent(Intent.ACTION_VIEW, trainingUri);
            resultIntent.putExtra("com.aldevia.UP_INTENT", upIntent);
            resultIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", mTrainingName);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(SetActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // FLAG_UPDATE_CURRENT keeps one pending intent whose extras are replaced on every
            // build.
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setSmallIcon(R.drawable.ic_launcher_foreground);
            // switch to show different notification
            switch (mTrainingStatus) {
            // Status 4 has no content intent, while status 5 and the no-sets case open the
            // training screen.
            case 4:
                String title1 = context.getString(R.string.training_finished);
                mBuilder.setContentTitle(title1).setProgress(0, 0, false).setContentText(mTrainingName).setStyle(null);
                mNotifyManager.notify(0, mBuilder.build());
                break;
            case 5:
                title1 = context.getString(R.string.training_paused);
                mBuilder.setContentTitle(title1).setProgress(0, 0, false).setContentText(mTrainingName).setStyle(null).setContentIntent(resultPendingIntent);
                mNotifyManager.notify(0, mBuilder.build());
                break;
            default:
                // if no status or no exercise name display info
                if (mTrainingStatus == 0 || TextUtils.isEmpty(mExerciseName)) {
                    title1 = context.getString(R.string.training_no_sets);
                    mBuilder.setContentTitle(title1).setProgress(0, 0, false).setContentText(mTrainingName).setStyle(null).setContentIntent(resultPendingIntent);
                    mNotifyManager.notify(0, mBuilder.build());
                    break;
                }

                // The percentage is as in checkTimePassed; the progress bar is shown only while
                // time remains and one-time notifications are off.
                long totalTime = System.currentTimeMillis() - mStartedTime;
                long percentage = 100;
                if (mPlannedTime != 0)
                    percentage = 100 * totalTime / mPlannedTime;

                String title = null;
                if (mTrainingStatus == 1)
                    title = context.getString(R.string.player_start_training);
                else {
                    if (mTrainingStatus == 2) {
                        // Rest offers an action that starts the next set and execution offers one
                        // that finishes it; both go to WorkoutDemonService with the matching
                        // action.
                        Intent intent = new Intent().setClass(context, WorkoutDemonService.class).setAction(WorkoutDemonService.START_CURRENT_SET_ACTION);
                        PendingIntent service1 = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        mBuilder.addAction(R.drawable.ic_action_play, context.getString(R.string.start_next_set), service1);

                    } else {
                        Intent intent = new Intent().setClass(context, WorkoutDemonService.class).setAction(WorkoutDemonService.FINISH_CURRENT_SET_ACTION);
                        PendingIntent service1 = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        mBuilder.addAction(R.drawable.ic_action_stop, context.getString(R.string.finish_next_set), service1);
                    }

                    // While time remains the title shows the remaining time: for 90000 planned and
                    // 30000 passed it formats 60000 ms.
                    if (!checkTimePassed()) {
                        if (!mOneTimeNotification)
                            mBuilder.setProgress(100, (int) percentage, false);
                        if (mTrainingStatus == 2)
                            title = String.format(context.getString(R.string.player_break_running), UIUtils.getTimerTimeString(mPlannedTime - totalTime));
                        else
                            title = String.format(context.getString(R.string.player_training_running), UIUtils.getTimerTimeString(mPlannedTime - totalTime));
                    } else if (mTrainingStatus == 2)
                        title = context.getString(R.string.player_break_compleated);
                    else if (mPlannedTime == 0)
                        title = context.getString(R.string.player_training_compleated);
                    else
                        title = context.getString(R.string.player_compleated);
                }

                // The expanded style lists the superset label, exercise name and the non-null
                // weight, reps and tempo lines.
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(mExerciseName);
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(title);
                inboxStyle.setSummaryText(null);
                // If superset is present add as a first line in view
                if (!TextUtils.isEmpty(mSupersetName))
                    inboxStyle.addLine(mSupersetName);
                inboxStyle.addLine(mExerciseName);
                if (mWeight != null)
                    inboxStyle.addLine(String.format(context.getString(R.string.player_weight_planned), mWeight));
                if (mReps != null)
                    inboxStyle.addLine(String.format(context.getString(R.string.player_reps_planned), mReps));
                if (mTempo != null)
                    inboxStyle.addLine(String.format(context.getString(R.string.player_tempo), mTempo));
                mBuilder.setStyle(inboxStyle);
                mBuilder.setContentIntent(resultPendingIntent);
                mNotifyManager.notify(0, mBuilder.build());
                break;
            }

        }
    }

    /**
     * Allows user to edit Training Player modes for fine tuning his/her workout.
     */
    public static class TrainingPlayerModesDialogFragment extends DialogFragment {

        /**
         * One checkbox per option preference; they start from the saved values and are toggled on
         * click.
         */
        CheckedTextView mAutomaticExecutionStartCheckbox;
        CheckedTextView mAutomaticExecutionFinishCheckbox;
        CheckedTextView mEditExerciseResultCheckbox;
        CheckedTextView mPlayCountdownSoundCheckbox;
        CheckedTextView mVibrateTimerCheckbox;
        CheckedTextView mOneTimeNotificationsCheckbox;

        /**
         * The saved-state key differs from the preference key because this checkbox holds the
         * inverse of skip_confirmations.
         */
        private final String EDIT_EXERCISE_RESULTS = "EDIT_EXERCISE_RESULTS";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_training_player_modes, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.training_player_modes);

            mAutomaticExecutionStartCheckbox = (CheckedTextView)view.findViewById(R.id.automatic_execution_start_checkbox);
            mAutomaticExecutionFinishCheckbox = (CheckedTextView)view.findViewById(R.id.automatic_execution_finish_checkbox);
            mEditExerciseResultCheckbox = (CheckedTextView)view.findViewById(R.id.edit_exercise_result_checkbox);
            mPlayCountdownSoundCheckbox = (CheckedTextView)view.findViewById(R.id.play_countdown_sound_checkbox);
            mVibrateTimerCheckbox = (CheckedTextView)view.findViewById(R.id.vibrate_timer_checkbox);
            mOneTimeNotificationsCheckbox = (CheckedTextView)view.findViewById(R.id.one_time_notifications_checkbox);

            // restore settings
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            mAutomaticExecutionStartCheckbox.setChecked(settings.getBoolean("automatic_execution_start", false));
            mAutomaticExecutionFinishCheckbox.setChecked(settings.getBoolean("automatic_execution_finish", false));
            // Checked means results are edited, so it shows the inverse of skip_confirmations.
            mEditExerciseResultCheckbox.setChecked(!settings.getBoolean("skip_confirmations", false));
            mPlayCountdownSoundCheckbox.setChecked(settings.getBoolean("play_countdown_sound", false));
            mVibrateTimerCheckbox.setChecked(settings.getBoolean("vibrate_on_coundown", false));
            mOneTimeNotificationsCheckbox.setChecked(settings.getBoolean("one_time_notifications", false));

            // A saved state, for example after rotation, overrides the preference values so
            // unsaved toggles survive.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("automatic_execution_start")) {
                    mAutomaticExecutionStartCheckbox.setChecked(savedInstanceState.getBoolean("automatic_execution_start"));
                }
                if (savedInstanceState.containsKey("automatic_execution_finish")) {
                    mAutomaticExecutionFinishCheckbox.setChecked(savedInstanceState.getBoolean("automatic_execution_finish"));
                }
                if (savedInstanceState.containsKey(EDIT_EXERCISE_RESULTS)) {
                    mEditExerciseResultCheckbox.setChecked(savedInstanceState.getBoolean(EDIT_EXERCISE_RESULTS));
                }
                if (savedInstanceState.containsKey("play_countdown_sound")) {
                    mPlayCountdownSoundCheckbox.setChecked(savedInstanceState.getBoolean("play_countdown_sound"));
                }
                if (savedInstanceState.containsKey("vibrate_on_coundown")) {
                    mVibrateTimerCheckbox.setChecked(savedInstanceState.getBoolean("vibrate_on_coundown"));
                }
                if (savedInstanceState.containsKey("one_time_notifications")) {
                    mOneTimeNotificationsCheckbox.setChecked(savedInstanceState.getBoolean("one_time_notifications"));
                }
            }

            // OnClick listeners added after restoring the checked states
            mAutomaticExecutionStartCheckbox.setOnClickListener(new CheckboxOnClickListener());
            mAutomaticExecutionFinishCheckbox.setOnClickListener(new CheckboxOnClickListener());
            mEditExerciseResultCheckbox.setOnClickListener(new CheckboxOnClickListener());
            mPlayCountdownSoundCheckbox.setOnClickListener(new CheckboxOnClickListener());
            mVibrateTimerCheckbox.setOnClickListener(new CheckboxOnClickListener());
            mOneTimeNotificationsCheckbox.setOnClickListener(new CheckboxOnClickListener());

            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.automatic_execution_start),
                    R.string.help_automatic_execution_start_caption, R.string.help_automatic_execution_start_description);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.automatic_execution_finish),
                    R.string.help_automatic_execution_finish_caption, R.string.help_automatic_execution_finish_description);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.skip_confirmations),
                    R.string.help_edit_exercise_result_caption, R.string.help_edit_exercise_result_description);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.play_countdown_sound),
                    R.string.help_play_countdown_sound_caption, R.string.help_play_countdown_sound_description);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.vibrate_timer),
                    R.string.help_vibrate_countdown_caption, R.string.help_vibrate_countdown_description);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.one_time_notifications),
                    R.string.help_one_time_notifications_caption, R.string.help_one_time_notifications_description);

            builder.setView(view)
                    // The saved options reach the player through its preference listener.
                    .setPositiveButton(R.string.ok, new SaveModesClickListener(this))
                    .setNegativeButton(R.string.cancel, new CancelClickListener(this));

            return builder.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putBoolean("automatic_execution_start", mAutomaticExecutionStartCheckbox.isChecked());
            outState.putBoolean("automatic_execution_finish", mAutomaticExecutionFinishCheckbox.isChecked());
            outState.putBoolean(EDIT_EXERCISE_RESULTS, mEditExerciseResultCheckbox.isChecked());
            outState.putBoolean("play_countdown_sound", mPlayCountdownSoundCheckbox.isChecked());
            outState.putBoolean("vibrate_on_coundown", mVibrateTimerCheckbox.isChecked());
            outState.putBoolean("one_time_notifications", mOneTimeNotificationsCheckbox.isChecked());

            super.onSaveInstanceState(outState);
        }

        /**
         * Clicking a CheckedTextView does not toggle it by itself, so this does.
         */
        private class CheckboxOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                final CheckedTextView checkBox = (CheckedTextView)view;
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }

    /**
     * Keeps the player working in the background. Each start command sets actionCommand, and
     * onHandleIntent runs a loop that polls every second to act on that command or on the
     * automatic start and finish rules. It rebuilds its state in initDemon whenever the sets or
     * the watched preferences change.
     */
    public static class WorkoutDemonService extends IntentService implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Actions used by the notification buttons; onHandleIntent compares actionCommand with
         * them.
         */
        public static String START_CURRENT_SET_ACTION = "START_CURRENT_SET_ACTION";
        public static String FINISH_CURRENT_SET_ACTION = "FINISH_CURRENT_SET_ACTION";
        /**
         * Static, so stopPlaybackService can cancel the last scheduled alarm even from another
         * instance.
         */
        private static PendingIntent mAlarmIntent;

        private boolean mAutomaticExecutionStart = false;
        private boolean mAutomaticExecutionFinish = false;
        private boolean mPlayCountdownSound = false;
        private boolean mVibrate = false;

        private String actionCommand;
        /**
         * Volatile because stopDemon may set it from the listener thread while the loop reads it
         * on the worker thread.
         */
        private volatile boolean mDemonStopped = false;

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

        /**
         * Runs on the main thread before the intent is queued, so a running loop sees the new
         * actionCommand on its next tick even though the queued intent waits behind it.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            playerNotification.cancelNotification(getApplicationContext());
            actionCommand = intent.getAction();
            return super.onStartCommand(intent, flags, startId);
        }

        /**
         * Registers for set and preference changes, then loops until stopDemon; further queued
         * intents are only handled after the loop ends.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
            getContentResolver().registerContentObserver(
                    TrainerContract.TrainingSets.CONTENT_URI, true, mObserver);

            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            settings.registerOnSharedPreferenceChangeListener(this);
            initDemon(settings);

            // This loop runs until stopDemon is called. Each tick either performs a
            // pending explicit action or, in planned timer mode with access granted, starts or
            // finishes the current set once its planned time has passed. Nothing happens while no
            // repetition is selected, and a pending action stays pending until one is.
            while (!mDemonStopped) {
                // wait releases the monitor, so initDemon, synchronized on the same object, can
                // run from the listener callbacks during the one-second pause.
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
                                        // Same rule as the fragment: a rest without a planned time
                                        // outside a group is never ended automatically.
                                        boolean restControlledByUser = mPlannedRest == 0
                                                && TextUtils.isEmpty(mGroupId);
                                        if ("PLAYER_REST".equals(mPlayerState)
                                                && mAutomaticExecutionStart
                                                && !restControlledByUser) {
                                            long timestamp = System
                                                    .currentTimeMillis();
                                            long restedFor = timestamp
                                                    - mTrainingRestStartedTime;
                                            // Example: 60000 ms planned rest; the first tick after
                                            // 60000 ms have passed starts the set.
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
                                            // Automatic finishing needs a positive planned
                                            // execution time, which initDemon sets only for timed
                                            // sets.
                                            if (executedFor >= mPlannedExecutionTime) {
                                                finishSet();
                                            }
                                        }
                                    }
                                }
                            }
                            // The command is consumed after one tick that had a repetition,
                            // whether or not it led to an action.
                            actionCommand = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Cancels a pending countdown alarm if sound is enabled, then starts the set with the
         * measured rest.
         */
        private void startSet() {
            System.err.println("Start set");
            long timestamp = System.currentTimeMillis();
            long actualRest = timestamp - mTrainingRestStartedTime;

            if (mPlayCountdownSound) {
                stopPlaybackService();
            }
            new PlayerToWorkoutTask(mRepetitionId, actualRest).execute();
        }

        /**
         * Only the measured execution time is passed; DemonFinishSetCallback gets the result.
         */
        private void finishSet() {
            System.err.println("Finish set");
            long timestamp = System.currentTimeMillis();
            long actualExecutionTime = timestamp - mRepetitionStartedTime;
            if (mPlayCountdownSound) {
                stopPlaybackService();
            }
            new FinishSetAndStartNextTask(mRepetitionId, actualExecutionTime,
                    new DemonFinishSetCallback(this)).execute();

        }

        /**
         * Same mode choice as the fragment's showTimerMode, but it updates the notification
         * instead of views.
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

        /**
         * Weight and reps become text only when positive: 22.5 gives "22.5", while 0 gives null
         * and no line in the notification. A "max" set shows "max" whatever the rep count.
         */
        private void showPlannedWithTimerMode() {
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
            if ("PLAYER_REST".equals(mPlayerState)) {
                long timestamp = System.currentTimeMillis();
                long restedFor = timestamp - mTrainingRestStartedTime;
                long sec3 = 3 * 1000;
                // The alarm is set 3 s before the end: 60000 ms planned and 20000 ms rested give
                // timeLeft 37000. With 3 s or less left no alarm is set.
                long timeLeft = mPlannedRest - restedFor - sec3;
                // Sound takes precedence and carries the vibrate flag; vibration alone is used
                // only when sound is off.
                if (mPlayCountdownSound && UIUtils.hasFroyo()) {
                    if (timeLeft > 0) {
                        startPlaybackService(timeLeft, mVibrate);
                    }
                } else if (mVibrate && UIUtils.hasFroyo()) {
                    if (timeLeft > 0) {
                        startVibrateService(timeLeft);
                    }
                }

                // Status 2 with the rest start and planned rest lets the notification count down
                // the break.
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

                // Status 3 counts down the execution time.
                playerNotification.startNotification(getApplicationContext(),
                        mRepetitionStartedTime, mPlannedExecutionTime, 3,
                        mCurrentPlannedSupersetLabel,
                        mCurrentPlannedExerciseName, formatedWeight,
                        formatedReps, mTempo, mTrainingId, mTrainingName, mProgramId,
                        mProgramName);
            } else {
                // Status 5, paused; any pending countdown alarm is cancelled.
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

            // Status 1: planned mode without timer; the values are shown but no countdown is
            // scheduled.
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
            // Status 0: unplanned mode, shown as the no-sets notification.
            playerNotification.startNotification(getApplicationContext(), 0, 0,
                    0, null, null, null, null, null,
                    mTrainingId, mTrainingName, mProgramId, mProgramName);
            if (mPlayCountdownSound) {
                stopPlaybackService();
            }
        }

        /**
         * Reruns initDemon on set changes, and stopDemon unregisters it.
         */
        private final ContentObserver mObserver = new DemonContentObserver(this, new Handler());

        /**
         * Watches the modes and sound options, unlike the fragment listener, and not PLAYER_STATE
         * or skip_confirmations. REPETITION_STATE counts only when it becomes PLAYER_STOPPED.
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
         * Synchronized with the loop so a tick never sees a half-updated state. It reads the
         * preferences, loads the training and the current set, then refreshes the notification and
         * alarms through showTimerMode.
         */
        final synchronized void initDemon(SharedPreferences settings) {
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
            mTrainingRestStartedTime = settings.getLong("PLAYER_REST_STARTED",
                    new Date().getTime());

            // No running training: shows the finished notification, then unregisters and stops.
            if (mTrainingId == null) {
                playerNotification.startNotification(getApplicationContext(),
                        0, 0, 4, null, null, null, null, null, null, null, null, null);
                stopDemon();
            } else {
                ContentResolver cr = getContentResolver();

                // Gets program and training names for the notification and its intents.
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
                if (!found) {
                    stopDemon();
                }

                // Without a current set only the notification is refreshed.
                if (TextUtils.isEmpty(mRepetitionId)) {
                    showTimerMode();
                } else {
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
                            mGroupId = c.getString(RepetitionQuery.GROUP_ID);
                            // Same block walk as the fragment but without the technic check, so a
                            // change of technic alone does not start a block here.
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
                                mPlannedRest = c.getLong(RepetitionQuery.PLANNED_REST_BEFORE) * 1000;
                                // Unlike the fragment, the planned execution time counts only for
                                // timed sets, so automatic finishing and countdowns ignore it for
                                // others.
                                mPlannedExecutionTime = !c.isNull(RepetitionQuery.PLANNED_EXECUTION_TIME) && mOnTime ? c
                                        .getLong(RepetitionQuery.PLANNED_EXECUTION_TIME) * 1000
                                        : 0;

                                mRepetitionStartedTime = c.getLong(RepetitionQuery.REPETITION_STARTED_TIME);

                                // Only the positive max flag is used here, while the fragment
                                // checks all three.
                                mOnMax = c.getLong(RepetitionQuery.MAX_POSITIVE_REPS) == 1;

                                mTempo = c.getString(RepetitionQuery.TEMPO);

                                break;
                            }
                            c.moveToNext();
                        }

                        // For a group, append the set counter as current/total
                        if (!TextUtils.isEmpty(mGroupId)) {
                            // Worked example: a group of four sets with the current set third
                            // gives currGroupSetIndex 3 and groupSetsTotal 4, so " 3/4" is added
                            // to the label.
                            int currGroupSetIndex = 0;
                            int groupSetsTotal = 0;

                            c.moveToFirst();
                            while (!c.isAfterLast() && !curSetId.equals(c.getString(RepetitionQuery.SET_REPETITION_ID))) {
                                c.moveToNext();
                            }

                            while (!c.isAfterLast() && mGroupId.equals(c.getString(RepetitionQuery.GROUP_ID))) {
                                groupSetsTotal++;
                                curSetId = c.getString(RepetitionQuery.SET_REPETITION_ID);
                                if (mRepetitionId.equals(curSetId)) {
                                    currGroupSetIndex = groupSetsTotal;
                                }
                                c.moveToNext();
                            }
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
         * Unregisters both listeners, cancels the alarm if sound was on, and lets the loop end on
         * its next check.
         */
        private void stopDemon() {
            getContentResolver().unregisterContentObserver(mObserver);
            PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext())
                    .unregisterOnSharedPreferenceChangeListener(this);

            if (mPlayCountdownSound) {
                stopPlaybackService();
            }

            mDemonStopped = true;
            stopSelf();
        }

        /**
         * Schedules a broadcast to AlarmReceiver for the PLAY action on the elapsed-realtime
         * clock, waking the device when it fires.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void startPlaybackService(long millisInFuture, boolean vibrate) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent playbackIntent = new Intent(getApplicationContext(),
                    AlarmReceiver.class);
            playbackIntent.setAction("com.aldevia.playback.action.PLAY");
            playbackIntent.putExtra("com.aldevia.playback.extra.VIBRATE", vibrate);

            // Request code 1 with FLAG_CANCEL_CURRENT replaces an earlier pending intent for the
            // same action, so repeated calls move the alarm instead of stacking alarms.
            mAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    1, playbackIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // From KitKat, set() may be deferred, so setExact is used to fire on time.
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

        /**
         * Same scheduling as startPlaybackService, with the VIBRATE action and no extra.
         */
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

        /**
         * Cancels only the pending intent last stored in mAlarmIntent.
         */
        private void stopPlaybackService() {
            if (mAlarmIntent != null) {
                AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmMgr.cancel(mAlarmIntent);
            }
        }

        /**
         * Projection for the demon's queries; the constants below must match positions in
         * PROJECTION.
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
            int GROUP_ID = 27;
            int REPETITIONS_SUPPORTED = 28;
            int USER_EXERCISE_NAME = 30;
        }
    }

}
