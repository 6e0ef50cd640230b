package com.aldevia.ui;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.FinishSetAndStartNextTask;
import com.aldevia.util.UIUtils;
import java.util.Date;
import java.util.List;

/**
 * List screen for the running training, with the player views layered over the exercise list and a
 * bottom bar added as list footer. Player state is read from the default SharedPreferences, so
 * this fragment can be rebuilt from preferences at any time.
 */
public class TrainingPlayerFragment extends ListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static, so one instance is shared by every fragment instance and lives as long as the class
     * is loaded.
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
     * All three timer runnables post to this handler. It is created during field initialisation,
     * so it runs them on the thread that constructed the fragment.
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
    private List mRepetitions;
    private boolean mPlayerExpanded = false;
    private String mProgramWeightUnit;
    private boolean mSkipConfirmations = false;
    private boolean mAutomaticExecutionStart = false;
    private boolean mAutomaticExecutionFinish = false;
    private String mPlayerState;

    /**
     * Wall-clock epoch milliseconds. The timers subtract these from System.currentTimeMillis(), so
     * a clock change on the device shifts the shown elapsed times.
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
    private String mSetToAddUnPlannedBeforeIt;
    private String mCurrentPlannedExerciseId = null;
    private String mCurrentUnPlannedExerciseId = null;

    private long mPlannedRest;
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
    private boolean mAddUnplannedAsLast = false;

    // Rest timer: updates the time passed since the rest started
    Runnable run1 = new Runnable() {
        @Override
        public void run() {
            boolean restControlledByUser = false;
            if (!isDetached()) {
                mRestTimeContainer.setVisibility(View.VISIBLE);
                mExecutiontTimeContainer.setVisibility(View.GONE);
                // With the rest started at 1000000 and now 1065000, millis is 65000, which is
                // formatted as the timer string.
                long millis = System.currentTimeMillis() - mTrainingRestStartedTime;
                mTimePassedTextView.setText(UIUtils.getTimerTimeString(millis));
                // The click listeners are set again on every tick. Each tap on either finish-rest
                // control ends the rest by starting the set.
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
                // With no planned rest inside a group, mPlannedRest is 0, so millis >= 0 is always
                // true and the second appearance is applied from the first tick. For example, a
                // planned rest of 60000 with 61000 elapsed also switches to it.
                if (millis >= mPlannedRest && !restControlledByUser) {
                    // The second argument is a style resource. One style marks the planned time as
                    // reached, the other marks it as not reached, on all three player sizes.
                    mTimePassedTextView.setTextAppearance(getActivity(), 2131558579);
                    mCollapsedTimePassedTextView.setTextAppearance(getActivity(), 2131558579);
                    mMinimizedTimePassedTextView.setTextAppearance(getActivity(), 2131558579);
                } else {
                    mTimePassedTextView.setTextAppearance(getActivity(), 2131558578);
                    mCollapsedTimePassedTextView.setTextAppearance(getActivity(), 2131558578);
                    mMinimizedTimePassedTextView.setTextAppearance(getActivity(), 2131558578);
                }
                // Repeats every 500 ms. Once the fragment is detached, the chain stops because
                // nothing is posted again.
                h1.postDelayed(this, 500L);
            }
        }
    };

    // Execution timer: updates the time passed since the set started
    Runnable run2 = new Runnable() {
        @Override
        public void run() {
            if (!isDetached()) {
                mRestTimeContainer.setVisibility(View.GONE);
                mExecutiontTimeContainer.setVisibility(View.VISIBLE);
                // Elapsed time of the current set. It uses the same clock as
                // mRepetitionStartedTime.
                long millis = System.currentTimeMillis() - mRepetitionStartedTime;
                mExecutionTimeTextView.setText(UIUtils.getTimerTimeString(millis));
                mExecutionTimeTextView.setTextAppearance(getActivity(), 2131558578);
                mCollapsedRestTimeContainer.setVisibility(View.GONE);
                mCollapsedExecutionTimeContainer.setVisibility(View.VISIBLE);
                mCollapsedExecutionTimeTextView.setText(UIUtils.getTimerTimeString(millis));
                mCollapsedExecutionTimeTextView.setTextAppearance(getActivity(), 2131558578);
                mMinimizedRestTimeContainer.setVisibility(View.GONE);
                mMinimizedExecutionTimeContainer.setVisibility(View.VISIBLE);
                mMinimizedExecutionTimeTextView.setText(UIUtils.getTimerTimeString(millis));
                mMinimizedExecutionTimeTextView.setTextAppearance(getActivity(), 2131558578);
                // A planned execution time of 0 or less means the set has no planned duration. In
                // that case the planned value and its dividers are hidden instead of being
                // compared.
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
                        mExecutionTimeTextView.setTextAppearance(getActivity(), 2131558579);
                        mCollapsedExecutionTimeTextView.setTextAppearance(getActivity(), 2131558579);
                        mMinimizedExecutionTimeTextView.setTextAppearance(getActivity(), 2131558579);
                    } else {
                        mExecutionTimeTextView.setTextAppearance(getActivity(), 2131558578);
                        mCollapsedExecutionTimeTextView.setTextAppearance(getActivity(), 2131558578);
                        mMinimizedExecutionTimeTextView.setTextAppearance(getActivity(), 2131558578);
                    }
                } else {
                    mPlanedExecutionTimeTextView.setVisibility(View.GONE);
                    mCollapsedPlanedExecutionTimeTextView.setVisibility(View.GONE);
                    mMinimizedPlanedExecutionTimeTextView.setVisibility(View.GONE);
                    mExecutiontTimeDivider.setVisibility(View.GONE);
                    mCollapsedExecutiontTimeDivider.setVisibility(View.GONE);
                    mMinimizedExecutiontTimeDivider.setVisibility(View.GONE);
                }
                // The edit-results toggle starts checked unless the skip_confirmations preference
                // is on.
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
                // Same 500 ms self-rescheduling as the rest timer. It stops only when the fragment
                // is detached.
                h1.postDelayed(this, 500L);
            }
        }
    };

    // Total training time
    Runnable run3 = new Runnable() {
        @Override
        public void run() {
            if (!isDetached()) {
                // Total time uses UIUtils.getTimeString, not the timer format used for rest and
                // execution.
                long millis = System.currentTimeMillis() - mTrainingStartedTime;
                mTotalTimeTextView.setText(UIUtils.getTimeString(millis));
                mCollapsedTotalTimeTextView.setText(UIUtils.getTimeString(millis));
                h1.postDelayed(this, 500L);
            }
        }
    };

    /**
     * The handler is created with the fragment, so onChange is delivered on that thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // A change can arrive after the fragment has lost its activity. Preferences need a
            // Context, so the reload is skipped then.
            if (getActivity() != null) {
                reInitPlayer(PreferenceManager
                        .getDefaultSharedPreferences(getActivity()));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and attached to the list in onViewCreated.
        mExercisesAdapter = new ExercisesAdapter(getActivity());

        // Only the builders are kept, so a fresh dialog can be shown from them each time.
        mAccessDeniedDialog = new AlertDialog.Builder(getActivity());
        mAccessDeniedDialog.setTitle(getString(R.string.action_not_allowed));
        mAccessDeniedDialog
                .setMessage(getString(R.string.action_not_allowed_desc));
        mAccessDeniedDialog.setPositiveButton(
                getString(R.string.action_not_allowed_find_training),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reopens the activity's own data URI through
                        // UIUtils.startSubsOpenActivity, tagged "SHOW_FROM_TIMER".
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
                        // Confirming this dialog is what ends the training.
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
        super.onViewCreated(view, savedInstanceState);

        // Inflated without a parent, so the layout gets its parameters from the list when added as
        // a footer.
        View footer = getActivity().getLayoutInflater().inflate(
                R.layout.training_player_fragment_bottom_bar, null);
        mTotalTimeTextView = (TextView) footer.findViewById(R.id.total_time);
        mNextButton = (ImageButton) footer.findViewById(R.id.training_next_button);
        mFindTrainingButton = (ImageButton) footer.findViewById(R.id.training_minimize_button);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the current set and starts the next one in the background, using the
                // repetition id current at click time.
                new FinishSetAndStartNextTask(mRepetitionId,
                        new FinishSetAndStartNextTask.FinishSetAndStartNextTaskCallback() {
                            @Override
                            public void onOperationFinished(String startedSetId) {
                                // An empty id means no next set was started, so the player is
                                // rebuilt from the stored preferences instead.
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
                // Without a program id, the tap does nothing.
                if (mProgramId != null) {

                    Uri setUri = TrainerContract.Trainings.buildTrainingSetsUri(mTrainingId);
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            setUri);
                    // The up intent carries the program's trainings list and its name as the
                    // action-bar title, so navigating up from the sets screen returns to that
                    // program.
                    final Intent upIntent = new Intent(Intent.ACTION_VIEW, TrainerContract.TrainingPrograms.buildTrainingsUri(mProgramId));
                    upIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", mProgramName);
                    intent.putExtra("com.aldevia.UP_INTENT", upIntent);
                    startActivity(intent);

                }
            }
        });
        // The footer is added before the adapter is set. On older Android versions, ListView
        // rejects addFooterView after setAdapter.
        getListView().addFooterView(footer);
        setListAdapter(mExercisesAdapter);
    }

    /**
     * Initializes layout for Training Player.
     *
     * @param settings - application settings containing state of Training
     */
    private void initPlayer(SharedPreferences settings) {
        mSkipConfirmations = settings.getBoolean("skip_confirmations", false);
        mAutomaticExecutionStart = settings.getBoolean("automatic_execution_start", false);
        mAutomaticExecutionFinish = settings.getBoolean("automatic_execution_finish", false);

        // Defaults describe "no training running": a stopped state and no repetition or training
        // id.
        mPlayerState = settings.getString("REPETITION_STATE", "PLAYER_STOPPED");
        mRepetitionId = settings.getString("PLAYER_REPETITION", null);
        mTrainingId = settings.getString("PLAYER_TRAINING", null);
        // If no rest start is stored, the rest counts from now, so the rest timer starts near
        // zero.
        mTrainingRestStartedTime = settings.getLong("PLAYER_REST_STARTED", new Date().getTime());
        // Retrieve saved state of Player: 1 - minimized, 2 - expanded, otherwise collapsed
        int playerState = settings.getInt("PLAYER_STATE", 0);
        // Captured before mPlayerExpanded is overwritten, so the next block can tell a change into
        // expanded from staying expanded.
        boolean lastPlayerExpanded = mPlayerExpanded;
        mPlayerExpanded = playerState == 2;

        if (!TextUtils.isEmpty(mTrainingId)) {
            if (mPlayerExpanded) {
                if (!lastPlayerExpanded) {
                    // The true flag is passed only when the player moves into the expanded state.
                    // A player that stays expanded gets the background regenerated with false.
                    generateBackground(500, true);
                } else {
                    generateBackground(500, false);
                }
            }
        }

            // A null training id is the only case that hides the player and lets the screen turn
            // off.
            if (mTrainingId == null) {
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                hidePlayer();
            } else {
                // The screen stays on for as long as a training is shown in the player.
                getActivity().getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                showPlayer();
                // Any stored value other than 1 or 2, including the default 0, gives the collapsed
                // player.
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

                // Starts the workout service only when it is not already running, so the service
                // is not started twice when the player is reinitialised.
                if (!isWorkoitDemonRunning()) {
                    System.out.println("Demon not running");
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), WorkoutDemonService.class);
                    getActivity().startService(intent);
                }
                // Runs after the layout mode and service are settled, so the UI is rebuilt for the
                // current state.
                recreateUI();
            }


    }

}
