package com.aldevia.ui;
import android.app.ActivityManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.FinishSetAndStartNextTask;
import com.aldevia.util.UIUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the current repetition of a training, with its planned values, rest timer and the list of
 * sets in its block. Sets are finished either directly or through a confirmation dialog.
 */
public class TrainingPlayerFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private long mTrainingRestStartedTime;
    private long mTrainingStartedTime;

    private String mProgramId;
    private String mProgramName;
    private String mProgramWeightUnit;
    private String mTrainingId;
    private String mTrainingName;

    private String mEquipmentType;
    private float mWeight;
    private int mPositiveRepsNumber;
    private int mForcedRepsNumber;
    private int mNegativeRepsNumber;
    private boolean mOnMax = false;

    /**
     * Planned rest and execution time are kept in milliseconds.
     */
    private long mPlannedRest;
    private long mPlannedExecutionTime;
    private long mRepetitionStartedTime;
    private long mActualRest;
    private long mActualExecutionTime;
    private boolean mOnTime;
    private String mRepetitionId;

    private String mGroupId;
    private String mCurrentPlannedSupersetLabel;

    private boolean mSkipConfirmations = false;
    private boolean mAutomaticExecutionFinish = false;

    /**
     * Id of the current repetition, before which unplanned sets are added. It is null when there
     * is none, and then mAddUnplannedAsLast is true.
     */
    private String mSetToAddUnPlannedBeforeIt;
    private String mCurrentPlannedExerciseId = null;
    private String mCurrentUnPlannedExerciseId = null;
    private String mCurrentPlannedExerciseName;
    private String mCurrentUnPlannedExerciseName;
    private String mCurrentPlannedExecutionTechnic;
    private String mCurrentUnPlannedExecutionTechnic;
    SetRepetition mCurrentPlannedSet;

    private boolean mAddUnplannedAsLast = false;

    private String mSetInfo;

    private TextView mPlanedTimeTextView;
    private TextView mCollapsedPlanedTimeTextView;
    private TextView mMinimizedPlanedTimeTextView;

    private View mCollapsedSupersetContainer;
    private TextView mCollapsedSupersetNameTextView;

    private TextView mSetLabelTextView;


    private ImageButton mFindTrainingButton;

    private View mPlannedTimeDivider;
    private View mCollapsedPlannedTimeDivider;
    private View mMinimizedPlannedTimeDivider;

    private View mPlannedValuesContainer;

    private CheckedTextView mEditResultsCheckedTextView;

    /**
     * Holds either one EmptyStub, or SetExercise headers each followed by their SetRepetition
     * rows.
     */
    private List mRepetitions;

    private ExercisesAdapter mExercisesAdapter;
    private String mTempo;

    private boolean mRepsSupported = true;

    /**
     * Sole list entry when there is no current repetition.
     */
    private static class EmptyStub {

        public EmptyStub() {
        }
    }

    /**
     * The index constants must match positions in PROJECTION. Index 9 has no constant here.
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
     * below walks the cursor linearly. Does nothing while the fragment is detached or not resumed;
     * otherwise the cursor is closed here.
     */
    public void buildUiFromCursor(Cursor cursor) {
        if (getActivity() != null && isResumed()) {
            // No current repetition, or no rows. The list becomes a single EmptyStub and unplanned
            // sets go at the end. The exercise of the last row, with the user's name preferred,
            // becomes the default for the next unplanned set.
            if (TextUtils.isEmpty(mRepetitionId) || !cursor.moveToFirst()) {
                mRepetitions = new ArrayList<Object>();
                mRepetitions.add(new TrainingPlayerFragment.EmptyStub());
                mAddUnplannedAsLast = true;
                mSetToAddUnPlannedBeforeIt = null;
                mCurrentPlannedExerciseId = null;
                mCurrentPlannedExerciseName = null;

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
                if (mExercisesAdapter != null) {
                    mExercisesAdapter.setData(mRepetitions);
                }
                if (isResumed()) {
                    showTimerMode();
                }
                return;
            }
            mAddUnplannedAsLast = false;
            // Decides which image column is read: IMAGES_SMALL_2 for female users, IMAGES_SMALL
            // otherwise.
            boolean isFemale = UIUtils.isGenderFemale(FitTrainer.getApplicationContextStatic());
            String lastExerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);
            String lastRepetitionId = cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID);
            String lastGroupId = cursor.getString(RepetitionQuery.GROUP_ID);
            String lastExecutionTechnic = cursor.getString(RepetitionQuery.EXECUTION_TECHNIC);

            mPlannedExecutionTime = 0;

            // Walks forward to the current repetition. Afterwards lastRepetitionId holds the first
            // row of the block that contains it, and mGroupId holds that row's group. If
            // mRepetitionId is absent, the loop runs off the end and both refer to the final block
            // instead.
            while (!cursor.isAfterLast()) {
                mGroupId = cursor.getString(RepetitionQuery.GROUP_ID); 
                // Remember the first set of each exercise or group block
                if (TextUtils.isEmpty(lastGroupId) && (!lastExerciseId.equals(cursor.getString(RepetitionQuery.EXERCISE_ID)) || !TextUtils.isEmpty(cursor.getString(RepetitionQuery.GROUP_ID)) || !TextUtils.equals(lastExecutionTechnic, cursor.getString(RepetitionQuery.EXECUTION_TECHNIC)))
                        || !TextUtils.isEmpty(lastGroupId) && !lastGroupId.equals(cursor.getString(RepetitionQuery.GROUP_ID))) {
                    // Ungrouped rows start a new block when the exercise or technic changes, or
                    // when a group begins. Inside a group only a change of group id starts one, so
                    // different exercises stay in one block.
                    lastExerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);
                    lastRepetitionId = cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID);
                    lastGroupId = cursor.getString(RepetitionQuery.GROUP_ID);
                    lastExecutionTechnic = cursor.getString(RepetitionQuery.EXECUTION_TECHNIC);
                }

                if (mRepetitionId.equals(cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID))) {
                    mWeight = cursor.getFloat(RepetitionQuery.PLANNED_TRAINING_SET_REPETITION_WEIGHT);
                    mPositiveRepsNumber = cursor.getInt(RepetitionQuery.PLANNED_REPETITIONS_NUMBER);
                    mForcedRepsNumber = cursor.getInt(RepetitionQuery.PLANNED_FORCED_REPETITIONS_NUMBER);
                    mNegativeRepsNumber = cursor.getInt(RepetitionQuery.PLANNED_NEGATIVE_REPETITIONS_NUMBER);
                    mEquipmentType = cursor.getString(RepetitionQuery.EQUIPMENT_TYPE);
                    mCurrentPlannedExerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);
                    mCurrentPlannedExecutionTechnic = cursor.getString(RepetitionQuery.EXECUTION_TECHNIC);

                    // Only a stored 1 counts as on-time. A set that is not timed cannot finish
                    // automatically.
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
                    if (TextUtils.isEmpty(mGroupId)) {
                        mCurrentPlannedSupersetLabel = "";
                        mCollapsedSupersetContainer.setVisibility(View.GONE);
                    } else {
                        // Group keys accepted by isKeyDropsetKey are labelled as drop sets and any
                        // other group as a superset. Single exercises get an empty label and no
                        // collapsed superset row.
                        if (TrainerContract.Exercises.isKeyDropsetKey(mGroupId)) {
                            mCurrentPlannedSupersetLabel = getString(R.string.ui_DROP_SET);
                            mCollapsedSupersetContainer.setVisibility(View.VISIBLE);
                        } else {
                            mCurrentPlannedSupersetLabel = getString(R.string.ui_SUPERSET);
                            mCollapsedSupersetContainer.setVisibility(View.VISIBLE);
                        }
                    }
                    mCurrentPlannedExerciseName = exerciseName;

                    // Stored in seconds, kept here in milliseconds: 90 becomes 90000.
                    mPlannedRest = cursor.getLong(RepetitionQuery.PLANNED_REST_BEFORE) * 1000;
                    // A NULL execution time counts as 0.
                    mPlannedExecutionTime = cursor.isNull(RepetitionQuery.PLANNED_EXECUTION_TIME) ? 0 : cursor.getLong(RepetitionQuery.PLANNED_EXECUTION_TIME) * 1000;
                    // Rest is left to the user only for an ungrouped set with no planned rest. In
                    // that case every planned-time view and divider is hidden.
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
                    // True if any of the three max flags is 1.
                    mOnMax = cursor.getLong(RepetitionQuery.MAX_POSITIVE_REPS) == 1 || cursor.getLong(RepetitionQuery.MAX_FORCED_REPS) == 1 || cursor.getLong(RepetitionQuery.MAX_NEGATIVE_REPS) == 1;                           
                    mTempo = cursor.getString(RepetitionQuery.TEMPO);

                    mSetInfo = cursor.getString(RepetitionQuery.REPETITION_FUNCTION_TEXT);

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

                    // The find button is hidden only when the hosting SetActivity already shows
                    // this same training.
                    if ((getActivity() instanceof SetActivity) && (mTrainingId != null) && mTrainingId.equals(((SetActivity) getActivity()).getTrainingId())) {
                        mFindTrainingButton.setVisibility(View.GONE);
                    } else {
                        mFindTrainingButton.setVisibility(View.VISIBLE);
                    }

                    break;
                }
                cursor.moveToNext();
            }

            cursor.moveToFirst();
            // Rewinds to the first row of the block found above. The list is built from there, not
            // from the current repetition.
            while (!cursor.isAfterLast() && !lastRepetitionId.equals(cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID))) {
                cursor.moveToNext();
            }
            mRepetitions = new ArrayList<Object>();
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
                    // Only the first two comma-separated entries are used: "a,b,c" gives url1 "a"
                    // and url2 "b". A single entry leaves url2 null.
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

                // Uses the same block boundary as the first pass, so the list covers exactly the
                // current block. Unplanned rows inside it are skipped.
                while (!cursor.isAfterLast() && lastExerciseId.equals(cursor.getString(RepetitionQuery.EXERCISE_ID)) && TextUtils.isEmpty(cursor.getString(RepetitionQuery.GROUP_ID)) && TextUtils.equals(lastExecutionTechnic, cursor.getString(RepetitionQuery.EXECUTION_TECHNIC))) {
                    if (cursor.getInt(RepetitionQuery.UN_PLANNED) == 0) {

                        boolean isCurrent = false;
                        boolean isCompleted = cursor.getInt(RepetitionQuery.REPETITION_COMPLEATED) == 1;
                        // This local shadows the field, so the max flags of each row never
                        // overwrite mOnMax of the current set.
                        boolean mOnMax = (cursor.getInt(RepetitionQuery.MAX_POSITIVE_REPS) == 1 || cursor.getInt(RepetitionQuery.MAX_FORCED_REPS) == 1 || cursor.getInt(RepetitionQuery.MAX_NEGATIVE_REPS) == 1);
                        lastRepetitionId = cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID);
                        if (mRepetitionId.equals(lastRepetitionId)) {
                            isCurrent = true;
                            // The current repetition is always shown as not completed, whatever
                            // its stored flag says.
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
                int currentSetPosition = 0;
                int currentSetNum = 0;
                mEditResultsCheckedTextView.setVisibility(View.INVISIBLE);
                lastExerciseId = null;

                while (!cursor.isAfterLast() && mGroupId.equals(cursor.getString(RepetitionQuery.GROUP_ID))) { 
                    // Counts every row in the group, unplanned ones included. currentSetPosition
                    // keeps the 1-based index of the current row.
                    currentSetNum += 1;
                    // Every row in this loop carries mGroupId, which is non-empty here, so this
                    // condition always holds and each set gets its own SetExercise header.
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
                if (currentSetPosition > 0) {
                    // Appends position and total. The second of three grouped rows gives the label
                    // followed by " 2/3". When the current repetition is outside this group, the
                    // label stays without them.
                    mCurrentPlannedSupersetLabel = mCurrentPlannedSupersetLabel + " " + (currentSetPosition) + "/" + (currentSetNum);
                    mCollapsedSupersetNameTextView.setText(mCurrentPlannedSupersetLabel);
                }
            }
            if (TextUtils.isEmpty(mGroupId)) {
                mSetLabelTextView.setText(R.string.ui_SINGLE_EXERCISE);
            } else {
                mSetLabelTextView.setText(mCurrentPlannedSupersetLabel);
            }

            // Unplanned sets are inserted before the current repetition. Its exercise is offered
            // by default, unless the row just before it is itself unplanned, in which case that
            // exercise is offered again.
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !mRepetitionId.equals(cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID))) {
                cursor.moveToNext();
            }
            // No current repetition in the cursor, so there is no set to insert before.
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
                mSetToAddUnPlannedBeforeIt = cursor.getString(RepetitionQuery.TRAINING_SET_REPETITION_ID);                          
                cursor.moveToPrevious();
                // moveToPrevious from the first row leaves the cursor before the first row; this
                // check avoids reading there.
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
            // The adapter and timer are only updated while the fragment is resumed.
            if (isResumed()) {
                if (mExercisesAdapter != null) {
                    mExercisesAdapter.setData(mRepetitions);
                }
                showTimerMode();
            }
        }
    }

    /**
     * Reports whether WorkoutDemonService appears among the running services, matched by class
     * name. Integer.MAX_VALUE lifts the cap on how many entries are returned.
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
     * Hands the current repetition id and the measured rest to PlayerToWorkoutTask.
     */
    private void startSet() {
        // Rest is measured from when rest started: a rest that started 60 000 ms ago gives 60000.
        mActualRest = System.currentTimeMillis() - mTrainingRestStartedTime;
        new TrainingPlayerFragment.PlayerToWorkoutTask(mRepetitionId, mActualRest).execute();
    }

    private void finishSet() {
        // Each duration comes from its own clock read, so a start 45 000 ms ago gives 45000, give
        // or take a millisecond between the two reads.
        mActualExecutionTime = System.currentTimeMillis() - mRepetitionStartedTime;
        mActualRest = System.currentTimeMillis() - mTrainingRestStartedTime;
        // Without confirmation, the measured times are saved directly. With confirmation, the
        // dialog receives them along with the planned values, while the task is started without
        // them.
        if (mSkipConfirmations) {
            new FinishSetAndStartNextTask(mRepetitionId, mActualRest, mActualExecutionTime, new FinishSetAndStartNextTask.FinishSetAndStartNextTaskCallback() {

                @Override
                public void onOperationFinished(String newStartedRepId) {
                    // An empty id means no next repetition was started, so reInitPlayer is called
                    // with the default preferences.
                    if (TextUtils.isEmpty(newStartedRepId)) {
                        reInitPlayer(PreferenceManager.getDefaultSharedPreferences(getActivity()));
                    }
                }

            }).execute();
        } else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Any dialog still shown under this tag is removed first, so at most one is shown.
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("RepetitionFinishedDialogFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            // Added to the back stack so that Back dismisses the dialog.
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
            // Request code 1 lets the dialog report its result to this fragment.
            dialogFragment.setTargetFragment(this, 1);
            dialogFragment.show(ft, "RepetitionFinishedDialogFragment");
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
     * Loads the training row first and only then its repetitions, so mProgramWeightUnit and the
     * other program fields are set before buildUiFromCursor uses them. A missing training id hides
     * the player; a training id with no row leaves the UI unchanged.
     */
    private void recreateUI() {
        if ((getActivity() == null) || !isResumed()) {
            return;
        }
        if (TextUtils.isEmpty(mTrainingId)) {
            hidePlayer();
        } else {
            // AsyncQueryHandler runs the query off the main thread and delivers onQueryComplete on
            // the thread that created the handler.
            AsyncQueryHandler asyncTrainingQueryHandler = new AsyncQueryHandler(FitTrainer.getApplicationContextStatic().getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    if (cursor.moveToFirst()) {
                        // These indices follow the projection passed to startQuery below.
                        mProgramId = cursor.getString(0);
                        mProgramName = cursor.getString(1);
                        mProgramWeightUnit = cursor.getString(2);
                        mTrainingName = cursor.getString(3);
                        mTrainingStartedTime = cursor.getLong(4);
                        AsyncQueryHandler asyncRepetitionsQueryHandler = new AsyncQueryHandler(FitTrainer.getApplicationContextStatic().getContentResolver()) {
                            @Override
                            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                                super.onQueryComplete(token, cookie, cursor);
                                buildUiFromCursor(cursor);
                            }
                        };
                        // Deleted repetitions are excluded. The order weight defines the sequence
                        // that the block detection in buildUiFromCursor relies on.
                        asyncRepetitionsQueryHandler.startQuery(-1, null,
                        TrainerContract.TrainingSets.buildRepetitonAllDataUri(),
                        RepetitionQuery.PROJECTION,
                        "parent_training_id=? AND repetition_deleted=?",
                        new String[]{mTrainingId, "0"},
                        "repetition_order_weight ASC");
                    }
                    // Only the training cursor is closed here; buildUiFromCursor closes the
                    // repetitions cursor.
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
     * Header entry placed before the sets of one exercise. image1 and image2 are the first two
     * image URLs.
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

}
