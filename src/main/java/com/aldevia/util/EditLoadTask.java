/*
 * Applies one bulk edit to the planned training sets of a single exercise: weight, repetitions,
 * rest and execution time are scaled by percentages, and tempo or an automatically derived
 * execution time can be set. doInBackground looks up the program, cycle and workout of the
 * selected set. It then queries the sets in the chosen scope in order and calls updateElement on
 * each candidate. updateElement queues ContentProviderOperations into a shared batch and records
 * the parent workout. Workouts that received changes are then marked, and the whole batch is
 * applied in one applyBatch call, after which onPostExecute shows a success or error toast.
 */
package com.aldevia.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.RepetitionDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditLoadTask extends AsyncTask<String, Integer, Boolean>{

    /**
     * Set filters used by updateElement: sets planned with under 10 repetitions count as power
     * sets, those with 10 or more as volume sets, and a set is edited only if the flag for its
     * kind is on.
     */
    private boolean mApplyToPowerSets;
    private boolean mApplyToVolumeSets;
    /**
     * When true, sets whose repetition_compleated is 1 are left untouched.
     */
    private boolean mSkipFinishedSets;
    /**
     * Percent changes: a value d scales its field by (100 + d) / 100, so 10 means +10% and -20
     * means -20%; 0 leaves that field alone.
     */
    private float mWeightDiff;
    private float mRestDiff;
    private float mPositiveRepsNumberDiff;
    private float mExecutionDiff;
    /**
     * Scope selector for the switch in doInBackground: 0 is the contiguous block of the selected
     * set in its workout, 1 the whole workout, 2 its cycle, 3 its program; any other value queues
     * no set edits.
     */
    private int mApplyToMarker;
    private String mSetId;
    private String mExerciseId;
    /**
     * Sets planned_execution_time to repetitions times the per-repetition time of the tempo and
     * sets on_time; when true, mExecutionDiff is ignored.
     */
    private boolean mCalculateExecutionTime;
    /**
     * When true, every edited set gets mTempo, and the execution time calculations use mTempo
     * instead of the set's stored tempo.
     */
    private boolean mSetTempoToThis;
    private String mTempo;
    /**
     * Granularity for weights: the scaled weight is rounded down to a multiple of this value.
     */
    private float mStepScale;
    private Context mContext;

        public EditLoadTask(Context context, String setId, String exerciseId,
                float weight, float positiveRepsNumberDiff,
                float restDiff, float executionDiff, int applyToMarker,
                boolean applyToPowerSets, boolean applyToVolumeSets, 
                boolean skipFinishedSets, boolean calculateExecutionTime,
                boolean setTempoToThis, String tempo, float stepScale) {
            
        mContext = context;
        mSetId = setId;
        mExerciseId = exerciseId;
        // The weight argument is a percentage like the other diffs, not an absolute weight;
        // updateElement applies it as a scale factor.
        mWeightDiff = weight;
        mPositiveRepsNumberDiff = positiveRepsNumberDiff;
        mRestDiff = restDiff;
        mExecutionDiff = executionDiff;
        mApplyToMarker = applyToMarker;
        mApplyToPowerSets = applyToPowerSets;
        mApplyToVolumeSets = applyToVolumeSets;
        mSkipFinishedSets = skipFinishedSets;
        mCalculateExecutionTime = calculateExecutionTime;
        mSetTempoToThis = setTempoToThis;
        mTempo = tempo;
        mStepScale = stepScale;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean result;
        // With no change requested, the task returns false without touching the database, so
        // onPostExecute shows the error toast.
        if (mWeightDiff == 0f && mPositiveRepsNumberDiff == 0f &&  
                mRestDiff == 0f && mExecutionDiff == 0f && !mCalculateExecutionTime && !mSetTempoToThis)
            return false;
        try {
            // batch collects all set and workout updates so they are applied together at the end;
            // trainingsToUpdate is a set, so a workout touched by many sets is marked once.
            final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            Set<String> trainingsToUpdate = new HashSet<String>();
            ContentResolver cr = mContext.getContentResolver();
            // Resolves the selected set's program, cycle and workout ids, which choose the query
            // scope below; a set id with no row gives false.
            Cursor c = cr.query(TrainerContract.TrainingSets.buildSetRepetitonUri(mSetId), new String[] 
                    { "parent_program_id", "cycle_id",
                    "training_id" }, null, null, null);
            if (c.moveToFirst()) {
                String programId = c.getString(0);
                String cycleId = c.getString(1);
                String trainingId = c.getString(2);
                c.close();
                Cursor cNew;
                switch (mApplyToMarker) {
                case 0://only the block of this exercise the set belongs to, within this workout
                    // Rows of the workout come in repetition_order_weight order, so a block is a
                    // run of adjacent rows.
                    cNew = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), SetQuery.PROJECTION, 
                            "parent_training_id=? AND repetition_deleted=0", 
                            new String[] { trainingId }, "repetition_order_weight ASC");
                    cNew.moveToFirst();
                    while (!cNew.isAfterLast()) {
                        // When the scan reaches the selected set, its group and execution
                        // technique define the block: adjacent rows with the same exercise and
                        // technique, and either the same group id or, when the set has none, no
                        // group.
                        if (mSetId.equals(cNew.getString(SetQuery.COLUMN_INDEX_SET_ID))) {
                            String groupId = cNew.getString(SetQuery.COLUMN_INDEX_GROUP_ID);
                            String selectedExerciseExecutionTechnic = cNew.getString(SetQuery.COLUMN_INDEX_EXECUTION_TECHNIC);
                            if (TextUtils.isEmpty(groupId)) {
                                // Walks back past the start of the block, then steps forward to
                                // its first row, using moveToFirst if the walk ran off the start.
                                // Example: for rows A, B (selected), C and D, where all but D
                                // match, the walk ends before A and the forward loop updates A, B
                                // and C, stopping on D.
                                while (!cNew.isBeforeFirst() && mExerciseId.equals(cNew.getString(SetQuery.COLUMN_INDEX_EXERCISE_ID)) &&
                                       TextUtils.equals(selectedExerciseExecutionTechnic, cNew.getString(SetQuery.COLUMN_INDEX_EXECUTION_TECHNIC))  &&
                                       TextUtils.isEmpty(cNew.getString(SetQuery.COLUMN_INDEX_GROUP_ID))) {
                                    cNew.moveToPrevious();
                                }
                                if (cNew.isBeforeFirst())
                                    cNew.moveToFirst();
                                else
                                    cNew.moveToNext();
                                while (!cNew.isAfterLast() && mExerciseId.equals(cNew.getString(SetQuery.COLUMN_INDEX_EXERCISE_ID)) &&
                                       TextUtils.equals(selectedExerciseExecutionTechnic, cNew.getString(SetQuery.COLUMN_INDEX_EXECUTION_TECHNIC))  &&
                                       TextUtils.isEmpty(cNew.getString(SetQuery.COLUMN_INDEX_GROUP_ID))) {
                                    updateElement(cNew, batch, trainingsToUpdate);
                                    cNew.moveToNext();
                                }
                            }
                            else {
                                // Same two walks for a set inside a group, where each row's group
                                // id must equal the selected set's.
                                while (!cNew.isBeforeFirst() && mExerciseId.equals(cNew.getString(SetQuery.COLUMN_INDEX_EXERCISE_ID)) &&
                                       TextUtils.equals(selectedExerciseExecutionTechnic, cNew.getString(SetQuery.COLUMN_INDEX_EXECUTION_TECHNIC)) &&
                                       groupId.equals(cNew.getString(SetQuery.COLUMN_INDEX_GROUP_ID))) {
                                    cNew.moveToPrevious();
                                }
                                if (cNew.isBeforeFirst())
                                    cNew.moveToFirst();
                                else
                                    cNew.moveToNext();
                                while (!cNew.isAfterLast() && mExerciseId.equals(cNew.getString(SetQuery.COLUMN_INDEX_EXERCISE_ID)) &&
                                       TextUtils.equals(selectedExerciseExecutionTechnic, cNew.getString(SetQuery.COLUMN_INDEX_EXECUTION_TECHNIC)) && 
                                       groupId.equals(cNew.getString(SetQuery.COLUMN_INDEX_GROUP_ID))) {
                                    updateElement(cNew, batch, trainingsToUpdate);
                                    cNew.moveToNext();
                                }
                            }
                        }
                        // After the block, the cursor sits on the first non-matching row or after
                        // the end; this step moves past it and the scan continues.
                        cNew.moveToNext();
                    }
                    cNew.close();
                    break;
                case 1://within this workout
                    // Every non-deleted set of the workout with the same exercise id is a
                    // candidate, whatever its group or technique.
                    cNew = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), SetQuery.PROJECTION, 
                            "parent_training_id=? AND repetition_deleted=0", 
                            new String[] { trainingId }, "repetition_order_weight ASC");
                    cNew.moveToFirst();
                    while (!cNew.isAfterLast()) {
                        if (!mExerciseId.equals(cNew.getString(SetQuery.COLUMN_INDEX_EXERCISE_ID))) {
                                cNew.moveToNext();
                                continue;
                        }
                        updateElement(cNew, batch, trainingsToUpdate);
                        cNew.moveToNext();
                    }
                    cNew.close();
                    break;
                case 2://this cycle
                    // Same exercise filter across every workout of the cycle, ordered by workout
                    // and then by set order.
                    cNew = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), SetQuery.PROJECTION, 
                            "cycle_id=? AND repetition_deleted=0", 
                            new String[] { cycleId }, "training_order_weight ASC," +
                            "repetition_order_weight ASC");
                    cNew.moveToFirst();
                    while (!cNew.isAfterLast()) {
                        if (!mExerciseId.equals(cNew.getString(SetQuery.COLUMN_INDEX_EXERCISE_ID))) {
                                cNew.moveToNext();
                                continue;
                        }
                        updateElement(cNew, batch, trainingsToUpdate);
                        cNew.moveToNext();
                    }
                    cNew.close();
                    break;
                case 3://whole plan
                        // Same exercise filter across the whole program, ordered by cycle, workout
                        // and set order.
                        cNew = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), SetQuery.PROJECTION, 
                            "program_id=? AND repetition_deleted=0", 
                           new String[] { programId }, "cycle_order_weight ASC," +
                           "training_order_weight ASC," +
                           "repetition_order_weight ASC");
                    cNew.moveToFirst();
                    while (!cNew.isAfterLast()) {
                        if (!mExerciseId.equals(cNew.getString(SetQuery.COLUMN_INDEX_EXERCISE_ID))) {
                                cNew.moveToNext();
                                continue;
                        }
                        updateElement(cNew, batch, trainingsToUpdate);
                        cNew.moveToNext();
                    }
                    cNew.close();
                    break;
                }
                
                // Each workout that received at least one set update is flagged with
                // has_set_changes and a fresh update time; these operations follow the set
                // operations in the batch.
                for (String trainingToUpdateId : trainingsToUpdate) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.Trainings.CONTENT_URI);
                    builder.withValue("has_set_changes", true);
                    builder.withValue("training_last_update_time", new Date().getTime());
                    builder.withSelection("training_id=?", new String[] { trainingToUpdateId });
                    batch.add(builder.build());
                }
                if (!batch.isEmpty())
                    cr.applyBatch("com.aldevia", batch);
                result = true;
            }
            else {
                c.close();
                result = false;
            }
        }
        catch (Exception e) {
            // Any exception during the queries or applyBatch makes the task report false.
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread, where the toast can be shown.
        if (result)
            Toast.makeText(mContext, R.string.succesfully_edit_load, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(mContext, R.string.error_edit_load, Toast.LENGTH_LONG).show();
        super.onPostExecute(result);
    }
    
    /**
     * Queues at most one value update for the set under the cursor, plus a possible snapshot of
     * its old values. It adds the set's workout id to trainingsToUpdate only when some column
     * really changes. It reads the current row only and never moves the cursor.
     */
    private void updateElement(Cursor cNew, List<ContentProviderOperation> batch, Set<String> trainingsToUpdate) {
        boolean shoudUpdate = false;
        float insurancePartner = 0;
        int repsNumber = cNew.getInt(SetQuery.COLUMN_INDEX_PLANNED_REPS_NUMBER);
        // Eligibility: under 10 planned repetitions needs mApplyToPowerSets, 10 or more needs
        // mApplyToVolumeSets; a finished set is then vetoed when mSkipFinishedSets is on.
        if (repsNumber < 10 && mApplyToPowerSets)
            shoudUpdate = true;
        if (repsNumber >= 10 && mApplyToVolumeSets)
            shoudUpdate = true;
        if (cNew.getInt(SetQuery.COLUMN_INDEX_SET_REPETITION_COMPLEATED) == 1 && mSkipFinishedSets)
            shoudUpdate = false;
        if (shoudUpdate) {
            // shoudUpdate is reused here: it is reset, then set true by any field whose new value
            // differs from the stored one.
            shoudUpdate = false;
            String setId = cNew.getString(SetQuery.COLUMN_INDEX_SET_ID);
            // The old_* snapshot is taken only while has_changes is 0, so the values from before
            // the first edit survive later edits; it is queued before the decision below, so it is
            // added even when no field ends up changing.
            if (cNew.getInt(SetQuery.COLUMN_INDEX_HAVE_CHANGES) == 0) {
                copySetToOld(setId, batch, mContext);
            }
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
            if (mWeightDiff != 0f) {
                // Weight example: 60 with mWeightDiff 10 gives 110 * 60 / 100 = 66; with
                // mStepScale 2.5, 66 % 2.5 = 1, so 65 is stored. Float % keeps the sign of the
                // dividend, so positive weights round down.
                insurancePartner = mWeightDiff + 100f;
                float initVal = insurancePartner * cNew.getFloat(SetQuery.COLUMN_INDEX_PLANNED_WEIGHT) / 100;
                float correction = initVal % mStepScale;
                float finalWeight = initVal - correction;
                if (cNew.getFloat(SetQuery.COLUMN_INDEX_PLANNED_WEIGHT) != finalWeight) {
                    builder.withValue("planned_training_projectile_weight", finalWeight);
                    shoudUpdate = true;
                }
            }
            if (mPositiveRepsNumberDiff != 0f) {
                insurancePartner = mPositiveRepsNumberDiff + 100f;
                int initReps = cNew.getInt(SetQuery.COLUMN_INDEX_PLANNED_REPS_NUMBER);
                // Repetitions example: 8 with +25 gives round(8 * 125 / 100) = 10. repsNumber now
                // holds the new count, and the execution time steps below multiply by it.
                repsNumber = Math.round(initReps * insurancePartner / 100);
                if (initReps != repsNumber) {
                    builder.withValue("planned_repetitions_number", repsNumber);
                    shoudUpdate = true;
                }
            }
            if (mRestDiff != 0f) {
                insurancePartner = mRestDiff + 100f;
                int initRest = cNew.getInt(SetQuery.COLUMN_INDEX_PLANNED_REST_BEFORE);
                // Rest scales the same way: 90 with -10 gives round(90 * 90 / 100) = 81; the local
                // named weight holds that rest value.
                int weight = Math.round(initRest * insurancePartner / 100);
                if (initRest != weight) {
                    builder.withValue("planned_rest_before", weight);
                    shoudUpdate = true;
                }
            }
            if (mSetTempoToThis) {
                String initialTempo = cNew.getString(SetQuery.COLUMN_INDEX_TEMPO);
                if (!TextUtils.equals(initialTempo, mTempo)) {
                    builder.withValue("tempo", mTempo);
                    shoudUpdate = true;
                }
            }
            // When repetitions or tempo change, a set with on_time 1 gets a new execution time if
            // the dialog helper accepts its original repetitions, time and tempo. That time is
            // repsNumber times the per-repetition time of the tempo in use, e.g. 10 repetitions at
            // 4 gives 40.
            if (mPositiveRepsNumberDiff != 0f || mSetTempoToThis) {
                int reps = cNew.getInt(SetQuery.COLUMN_INDEX_PLANNED_REPS_NUMBER);
                boolean onTime = cNew.getInt(SetQuery.COLUMN_INDEX_ON_TIME) == 1 ? true : false;
                int initExectutionTime = cNew.getInt(SetQuery.COLUMN_INDEX_PLANNED_EXECUTION_TIME);
                String initialTempo = cNew.getString(SetQuery.COLUMN_INDEX_TEMPO);
                String usedTempo = initialTempo;
                if (mSetTempoToThis)
                    usedTempo = mTempo;
                if (onTime && RepetitionDialogFragment.checkSetExecutionTimeShouldBeCalculatedAutomatically(reps, initExectutionTime, initialTempo)) {
                    int templateRepExecutionTime = UIUtils.calculateExecutionTime(usedTempo);
                    int weight = repsNumber * templateRepExecutionTime;
                    if (initExectutionTime != weight) {
                        builder.withValue("planned_execution_time", weight);
                        shoudUpdate = true;
                    }
                }
            }
            // An explicit recalculation overrides the value from the previous step, since a second
            // withValue for planned_execution_time replaces the first. It also sets on_time. It is
            // skipped when the tempo yields no positive per-repetition time.
            if (mCalculateExecutionTime) {
                String usedTempo;
                if (mSetTempoToThis)
                    usedTempo = mTempo;
                else
                    usedTempo = cNew.getString(SetQuery.COLUMN_INDEX_TEMPO);
                int repetitionExecutionTime = UIUtils.calculateExecutionTime(usedTempo);
                if (repetitionExecutionTime > 0) {
                    boolean onTime = cNew.getInt(SetQuery.COLUMN_INDEX_ON_TIME) == 1 ? true : false;
                    int initExecutionTime = cNew.getInt(SetQuery.COLUMN_INDEX_PLANNED_EXECUTION_TIME);
                    int finalExecutionTime = repsNumber * repetitionExecutionTime;
                    if (initExecutionTime != finalExecutionTime || !onTime) {
                        builder.withValue("planned_execution_time", finalExecutionTime);
                        builder.withValue("on_time", true);
                        shoudUpdate = true;
                    }
                }
            }
            else if (mExecutionDiff != 0f) {
                insurancePartner = mExecutionDiff + 100f;
                int initTime = cNew.getInt(SetQuery.COLUMN_INDEX_PLANNED_EXECUTION_TIME);
                int finalTime = Math.round(initTime * insurancePartner / 100);
                if (initTime != finalTime) {
                    builder.withValue("planned_execution_time", finalTime);
                    shoudUpdate = true;
                }
            }
            // has_changes feeds the snapshot rule above, and the row is selected by its set id;
            // the parent workout id is collected for the workout updates in doInBackground.
            if (shoudUpdate) {
                builder.withValue("has_changes", true);
                builder.withValue("set_last_update_time", new Date().getTime());
                builder.withSelection("set_repetition_id=?", new String[] { setId });
                batch.add(builder.build());
                trainingsToUpdate.add(cNew.getString(SetQuery.COLUMN_INDEX_PARENT_TRAINING_ID));
            }
        }
    }
    
    /**
     * Reads the set's current values and queues one update that copies them, as strings read from
     * the cursor, into the matching old_* columns along with a new update time. Nothing is queued
     * when the id matches no row. The caller owns batch and must apply it.
     */
    public static void copySetToOld(String setId, List<ContentProviderOperation> batch, Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(TrainerContract.TrainingSets.CONTENT_URI, CopySetQuery.PROJECTION, 
                "set_repetition_id=?", new String[] { setId }, null);
        if (c.moveToFirst()) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
            builder.withValue("old_max_positive_reps", c.getString(CopySetQuery.COLUMN_INDEX_MAX_POSITIVE_REPS));
            builder.withValue("old_max_forced_reps", c.getString(CopySetQuery.COLUMN_INDEX_MAX_FORC_REPS));
            builder.withValue("old_max_negative_reps", c.getString(CopySetQuery.COLUMN_INDEX_MAX_NEGATIVE_REPS));
            builder.withValue("old_tempo", c.getString(CopySetQuery.COLUMN_INDEX_TEMPO));
            builder.withValue("old_on_time", c.getString(CopySetQuery.COLUMN_INDEX_ON_TIME));
            builder.withValue("old_working_set", c.getString(CopySetQuery.COLUMN_INDEX_WORKING_SET));
            builder.withValue("old_training_projectile_weight", c.getString(CopySetQuery.COLUMN_INDEX_WEIGHT));
            builder.withValue("old_repetitions_number", c.getString(CopySetQuery.COLUMN_INDEX_REPS_NUMBER));
            builder.withValue("old_forced_repetitions_number", c.getString(CopySetQuery.COLUMN_INDEX_FORCED_REPS_NUMBER));
            builder.withValue("old_negative_repetitions_number", c.getString(CopySetQuery.COLUMN_INDEX_NEGATIVE_REPS_NUMBER));
            builder.withValue("old_rest_before", c.getString(CopySetQuery.COLUMN_INDEX_REST_BEFORE));
            builder.withValue("old_execution_time", c.getString(CopySetQuery.COLUMN_INDEX_EXECUTION_TIME));
            builder.withValue("set_last_update_time", new Date().getTime());
            builder.withSelection("set_repetition_id=?", new String[] { setId });
            batch.add(builder.build());
        }
        c.close();
    }
    
    /**
     * The column order in PROJECTION fixes the COLUMN_INDEX values below; adding or reordering a
     * column means shifting the indexes to match.
     */
    public interface CopySetQuery {
        String[] PROJECTION = {
                "max_positive_reps",
                "max_forced_reps",
                "max_negative_reps",
                "tempo",
                "on_time",
                "working_set",
                "planned_training_projectile_weight",
                "planned_repetitions_number",
                "planned_forced_repetitions_number",
                "planned_negative_repetitions_number",
                "planned_rest_before",
                "planned_execution_time"
        };
        
        int COLUMN_INDEX_MAX_POSITIVE_REPS = 0;
        int COLUMN_INDEX_MAX_FORC_REPS = 1;
        int COLUMN_INDEX_MAX_NEGATIVE_REPS = 2;
        int COLUMN_INDEX_TEMPO = 3;
        int COLUMN_INDEX_ON_TIME = 4;
        int COLUMN_INDEX_WORKING_SET = 5;
        int COLUMN_INDEX_WEIGHT = 6;
        int COLUMN_INDEX_REPS_NUMBER = 7;
        int COLUMN_INDEX_FORCED_REPS_NUMBER = 8;
        int COLUMN_INDEX_NEGATIVE_REPS_NUMBER = 9;
        int COLUMN_INDEX_REST_BEFORE = 10;
        int COLUMN_INDEX_EXECUTION_TIME = 11;
    }
    
    /**
     * Projection for the scope queries in doInBackground; as with CopySetQuery, each COLUMN_INDEX
     * must equal its column's position in PROJECTION.
     */
    private interface SetQuery {
        String[] PROJECTION = {
                "set_repetition_id",
                "set_exercise_id",
                "max_positive_reps",
                "tempo",
                "on_time",
                "parent_training_id",
                "repetition_compleated",
                "planned_training_projectile_weight",
                "planned_repetitions_number",
                "planned_rest_before",
                "planned_execution_time",
                "has_changes",
                "group_id",
                "execution_technic"
        };
        
        int COLUMN_INDEX_SET_ID = 0;
        int COLUMN_INDEX_EXERCISE_ID = 1;
        int COLUMN_INDEX_POSITIVE_REPS = 2;
        int COLUMN_INDEX_TEMPO = 3;
        int COLUMN_INDEX_ON_TIME = 4;
        int COLUMN_INDEX_PARENT_TRAINING_ID = 5;
        int COLUMN_INDEX_SET_REPETITION_COMPLEATED = 6;
        int COLUMN_INDEX_PLANNED_WEIGHT = 7;
        int COLUMN_INDEX_PLANNED_REPS_NUMBER = 8;
        int COLUMN_INDEX_PLANNED_REST_BEFORE = 9;
        int COLUMN_INDEX_PLANNED_EXECUTION_TIME = 10;
        int COLUMN_INDEX_HAVE_CHANGES = 11;
        int COLUMN_INDEX_GROUP_ID = 12;
        int COLUMN_INDEX_EXECUTION_TECHNIC = 13;
    }
}
