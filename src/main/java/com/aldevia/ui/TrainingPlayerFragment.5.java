package com.aldevia.ui;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.SwipeToChangeTwoViewsGestureListener;
import java.util.Date;

/**
 * Draws the training player in three parallel layouts (expanded, collapsed and minimized). Each
 * mode method sets matching visibility in all of them. While resumed, it listens for preference
 * and training set changes.
 */
public class TrainingPlayerFragment extends ListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private String mTrainingId;
    private String mSetToAddUnPlannedBeforeIt;
    private String mProgramWeightUnit;

    /**
     * Holds "PLAYER_REST" or "PLAYER_WORKOUT". Any other value, null included, is shown as paused.
     */
    private String mPlayerState;

    /**
     * Bound to the looper of the thread that constructs the fragment. All timer runnables are
     * posted here.
     */
    Handler h1 = new Handler();

    private long mActualRest;
    /**
     * Start of the current rest in System.currentTimeMillis() terms.
     */
    private long mTrainingRestStartedTime;

    private View mExpandedContainer;
    private View mCollapsedContainer;
    private View mMinimizedContainer;

    private View mPlannedExercisesButton;
    private View mUnplannedExercisesButton;

    private View mCollapsedPlannedExercisesButton;
    private View mCollapsedUnplannedExercisesButton;
    private View mAddNextSetButton;

    private View mCollapsedAddNextSetButton;

    private View mEnterResultsButton;
    private View mCollapsedEnterResultsButton;

    private View mPlannedValuesContainer;
    private View mPlannedWithoutTimerContainer;
    private View mPlannedWithTimerContainer;
    private View mUnplannedContainer;
    private View mNotificationContainer;

    private View mCollapsedPlannedWithoutTimerContainer;
    private View mCollapsedPlannedWithTimerContainer;
    private View mCollapsedUnplannedContainer;
    private View mCollapsedPausedContainer;

    private View mTimerContainer;
    private View mPausedContainer;
    private View mPlayButton;
    private View mPauseButton;
    private View mRestTimeContainer;
    private View mExecutiontTimeContainer;
    private View mFinishRestView;

    private View mCollapsedTimerContainer;
    private View mCollapsedPlayButton;
    private View mCollapsedPauseButton;
    private View mCollapsedRestTimeContainer;
    private View mCollapsedExecutionTimeContainer;
    private View mCollapsedFinishRestView;

    private View mMinimizedInfoContainer;
    private TextView mMinimizedInfoLabel;
    private View mMinimizedRestTimeContainer;
    private View mMinimizedExecutionTimeContainer;

    private TextView mCollapsedExerciseNameTextView;
    private View mCollapsedExerciseNameContainer;

    private View mAutomaticStartContainer;
    private View mAutomaticFinishContainer;
    private View mManualFinishContainer;
    private View mWithoutTimerFinishContainer;

    private View mCollapsedAutomaticFinishContainer;
    private View mCollapsedManualFinishContainer;
    private View mCollapsedAutomaticStartContainer;
    private View mCollapsedWithoutTimerFinishContainer;

    private GestureDetectorCompat mExpandedSwipeDownDetector;
    private GestureDetectorCompat mCollapsedSwipeUpDetector;
    private GestureDetectorCompat mCollapsedSwipeDownDetector;
    private GestureDetectorCompat mMinimizedSwipeUpDetector;

    private View mCollapsedNotificationContainer;

    private View mExerciseNameContainer;
    private TextView mExerciseNameTextView;
    private View mUnplannedExercisesLabelContainer;
    private View mCollapsedUnplannedExercisesLabelContainer;
    private View mCollapsedPlannedExercisesLabelContainer;

    private boolean mAutomaticExecutionStart = false;
    private boolean mAutomaticExecutionFinish = false;

    private String mCurrentPlannedExerciseId = null;
    private String mCurrentUnPlannedExerciseId = null;

    private String mCurrentPlannedExerciseName;
    private String mCurrentPlannedExecutionTechnic;

    private String mCurrentUnPlannedExerciseName;
    private String mCurrentUnPlannedExecutionTechnic;

	private boolean mAddUnplannedAsLast = false;

    private View mExerciseInfo;
    private View mCollapsedExerciseInfo;

    private TextView mCollapsedExecutionTechnicTextView;
    private View mCollapsedExecutionTechnicContainer;

    /**
     * Opens the add-set dialog for the current unplanned exercise. Weight, rep counts and
     * execution time start at zero, the completion time is now, and the rest field is not hidden.
     */
    private void showAddUnplannedSetDialog() {
        long execution = 0;
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());
        // Defaults to false when the option has never been saved.
        boolean onTime = settings.getBoolean(
                "REPETITION_ON_TIME_OPTION_TAG", false);
        long compleatedTime = new Date().getTime();
        boolean hideRest = false;


        // Rest so far is measured up to the moment the dialog opens, in milliseconds, and both
        // times must be on the System.currentTimeMillis() scale. For example, a rest started at
        // 1000 and a dialog opened at 91000 give 90000 ms.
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

        // Request code 1 keeps this dialog apart from the exercise picker, which returns with code
        // 0.
        newFragment.setTargetFragment(this, 1);
        newFragment.show(ft, "AddUnplannedSetFragmentTag");
    }
    
    /**
     * No target fragment is set, so this dialog sends no result back to this fragment.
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
        // Only code 0, the exercise picker, is handled. A cancelled pick leaves the current
        // unplanned exercise unchanged, and a successful one opens the add-set dialog at once with
        // the new exercise.
        switch (requestCode) {
        case 0:
            if (resultCode == Activity.RESULT_OK) {
                // The exercise was selected
                Uri exerciseUri = data.getData();
                mCurrentUnPlannedExerciseId = TrainerContract.Exercises
                        .getExerciseId(exerciseUri);
                showAddUnplannedSetDialog();
            }
            break;
        }
    }

    /**
     * The planned and unplanned views are mirror images: the button for the list already shown is
     * hidden, and the one that switches to the other list is shown.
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

    private void showTimerMode() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // A stored value of 1, which is also the default, means planned mode. Any other value
        // means unplanned.
        int trainingMode = sp.getInt("TIMER_TRAINING_MODE", 1);

        if (1 == trainingMode) {
            // Planned training mode
            showPlannedExercises();
            int plannedTrainingMode = sp.getInt(
                    "TIMER_PLANNED_TRAINING_MODE", 1);
            // Timer mode needs both the stored value 1 and granted timer access. Without either,
            // the planned view falls back to the mode without a timer.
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
        // A zero delay still runs the runnable only after this method returns, on the next pass of
        // the handler's looper, once the visibility changes above are made.
        h1.postDelayed(run3, 0);
    }

    private void showPlannedWithTimerMode() {
        mExerciseNameContainer.setVisibility(View.GONE);

        initExerciseNameViews(mCurrentPlannedExerciseName,
                mCurrentPlannedExerciseId, mCurrentPlannedExecutionTechnic);

        mCollapsedExerciseNameContainer.setVisibility(View.VISIBLE);

        // TextUtils.isEmpty treats null and "" alike. With no current planned exercise, only the
        // notification is shown, in both the expanded and collapsed views.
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

        // The player state is compared with the literal on the left, so a null state is allowed.
        // "PLAYER_REST" and "PLAYER_WORKOUT" each get a running timer, and any other value, null
        // included, is drawn as paused.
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

            // The rest runnable is posted again each time this mode is shown. onPause removes
            // every pending post of it.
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

            // The workout runnable is posted the same way as the rest one and is cleared in
            // onPause. In this state neither the play button nor the pause button is shown.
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

            // INVISIBLE keeps the timer's layout space while it is hidden, unlike GONE used
            // elsewhere.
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
            // These click listeners are attached only in the paused branch. The rest and workout
            // branches do not clear them, so once set they stay attached after the state changes.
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
     * This mode always uses the without-timer label and the "timer off" text in the minimized
     * view, whatever the player state is.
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

        // The branch below overrides the planned values visibility set a few lines above, so an
        // empty exercise id hides them.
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
     * Unplanned mode has no timer display. The label is always the manual one, and the minimized
     * view shows "timer off".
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

        // Until an unplanned exercise is chosen, the name and the add-next-set buttons stay hidden
        // in both the expanded and collapsed views.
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
     * Exactly one of the four finish/start labels is visible in each view. Each show method below
     * sets all four in both the expanded and collapsed views.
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

    private void initExerciseNameViews(final String exerciseName,
            final String exerciseId, final String executionTechnic) {
        mExerciseNameTextView.setText(exerciseName);
        mCollapsedExerciseNameTextView.setText(exerciseName);
        // The listeners capture the exerciseId passed in at this call, not the field. A later
        // change to the current exercise fields is not seen by a click until this method runs
        // again.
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

        // The execution technic is shown only in the collapsed view. Null or empty hides its
        // container.
        if (TextUtils.isEmpty(executionTechnic)) {
            mCollapsedExecutionTechnicContainer.setVisibility(View.GONE);
        } else {
            mCollapsedExecutionTechnicContainer.setVisibility(View.VISIBLE);
            mCollapsedExecutionTechnicTextView.setText(executionTechnic);
        }

    }

    /**
     * The player is minimized before the exercise screen opens, so it is already in that state
     * when the user comes back.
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
     * Each detector receives the container views when it is built, so those fields must already
     * hold their views by the time this runs. The swipe pairs are expanded/collapsed and
     * collapsed/minimized. The state change is applied only when the swipe animation ends.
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
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing true makes changes to any URI under the training sets URI notify the observer.
        // It is unregistered in onPause.
        getActivity().getContentResolver().registerContentObserver(
                TrainerContract.TrainingSets.CONTENT_URI, true, mObserver);
        
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());
        
        // This registration is paired with the unregister in onPause. Both use the application
        // context's default preferences.
        settings.registerOnSharedPreferenceChangeListener(this);

        initPlayer(settings);

    }

    /**
     * Observers, the preference listener and pending runnables are all released before
     * super.onPause.
     */
    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
        
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity()
                        .getApplicationContext());
        
        sp.unregisterOnSharedPreferenceChangeListener(this);

        // Handler.removeCallbacks drops every pending post of each runnable. Without it, they
        // would keep firing while the fragment is paused.
        h1.removeCallbacks(run1);
        h1.removeCallbacks(run2);
        h1.removeCallbacks(run3);
        super.onPause();
    }

}
