/*
 * Copies a stored training program into a new, editable program on a background thread. The copy
 * includes the program's non-deleted cycles, trainings and sets, each under a fresh random id.
 * doInBackground reads the source program row, then walks cycles, the trainings of each cycle and
 * the sets of each training with nested cursors. It builds one insert per copied row and links
 * each child to its parent's new id. Every insert goes into one list that is applied with a single
 * applyBatch call at the end, so all reads happen before anything is written; onPostExecute shows
 * a toast when a new id comes back.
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
import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class CopyProgramTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = LogUtils.makeLogTag(CopyProgramTask.class);

    /**
     * When 1, a set whose repetition_compleated column is 1 has its recorded values copied into
     * the planned columns of the copy instead of its planned values.
     */
    private final int mGetDataFrom;

    /**
     * When 1, sets flagged as unplanned are copied too; any other value skips them.
     */
    private final int mUnlanned;

    /**
     * Application context taken when the task is constructed, used both for the content resolver
     * in the background and for the toast afterwards.
     */
    private final Context mContext = FitTrainer.getApplicationContextStatic();


    public CopyProgramTask(final int getDataFrom, final int unplanned) {
        mGetDataFrom = getDataFrom;
        mUnlanned = unplanned;
    }

    /**
     * Copy program.
     *
     * @param params Program id and the name for the copy
     *
     * @return Id of the new program
     */
    @Override
    protected String doInBackground(String... params) {
        // Holds the source id while reading and is replaced by the new id only after applyBatch
        // returns, so it is the task's result only on success.
        String programId;
        try {
            // params needs at least two entries; a shorter array throws, and the catch below turns
            // that into a null result.
            programId = params[0];
            final String programName = params[1];

            // Generated up front so every cycle insert can set parent_program_id to it before the
            // program row exists.
            final String newProgramId = UUID.randomUUID().toString();
            // An empty or null source id ends the task with null before any query; the finally
            // block still clears the copy buffer.
            if (TextUtils.isEmpty(programId)) {
                return null;
            }

            final ArrayList<ContentProviderOperation> creteExercisesBatch = Lists.newArrayList();
            // One timestamp for every row of the copy, so the program and all its children carry
            // the same creation and update time.
            final long currentTime = new Date().getTime();
            final ContentResolver resolver = mContext.getContentResolver();
            // The selection excludes deleted programs; a missing or deleted source leaves the
            // cursor empty, adds no operation, and the empty-batch check below returns null.
            Cursor c = resolver.query(
                    TrainerContract.TrainingPrograms.buildTrainingProgramUri(programId),
                    ProgramQuery.PROJECTION, "deleted=0", null, null);
            if (c.moveToFirst()) {
                ContentProviderOperation.Builder builder;
                builder = ContentProviderOperation
                        .newInsert(TrainerContract.TrainingPrograms.CONTENT_URI);
                builder.withValue("program_id", newProgramId);
                // Columns are read by position, so indices 0 to 7 must stay in step with
                // ProgramQuery.PROJECTION.
                builder.withValue("program_template_id", c.getString(0));
                builder.withValue("program_name", programName);
                builder.withValue("program_author_id", c.getString(1));
                builder.withValue("chengeable", true);
                builder.withValue("program_info", c.getString(2));
                builder.withValue("program_category", c.getString(3));
                final long orderWeight = c.getLong(4);
                // The copy sorts directly after the source: a source weight of 4 gives the copy 5.
                // No other program is renumbered.
                builder.withValue("program_order_weight", orderWeight+1);
                builder.withValue("program_promo_pic", c.getString(5));
                builder.withValue("program_promo_pic_localized", c.getString(6));
                builder.withValue("program_weight_unit", c.getString(7));
                builder.withValue("deleted", false);
                builder.withValue("compleated", false);
                builder.withValue("created_time", currentTime);
                builder.withValue("program_last_update_time", currentTime);
                creteExercisesBatch.add(builder.build());

                // Only non-deleted cycles of the source program are read; each gets a fresh id
                // that its copied trainings will reference.
                final Cursor cyclesCursor = resolver.query(
                        TrainerContract.TrainingCycles.CONTENT_URI, CycleQuery.PROJECTION,
                        "parent_program_id=? AND cycle_deleted=0",
                        new String[]{programId}, null);
                cyclesCursor.moveToFirst();
                while (!cyclesCursor.isAfterLast()) {
                    String newCycleId = UUID.randomUUID().toString();
                    builder = ContentProviderOperation.newInsert(TrainerContract.TrainingCycles.CONTENT_URI);
                    builder.withValue("cycle_id", newCycleId);
                    builder.withValue("cycle_name", cyclesCursor.getString(1));
                    builder.withValue("parent_program_id", newProgramId);
                    builder.withValue("cycle_function_flag", cyclesCursor.getString(2));
                    builder.withValue("cycle_order_weight", cyclesCursor.getString(4));
                    builder.withValue("cycle_deleted", false);
                    builder.withValue("cycle_compleated", false);
                    builder.withValue("cycle_last_update_time", currentTime);
                    creteExercisesBatch.add(builder.build());

                    // Trainings are looked up by the source cycle id at index 0, since nothing has
                    // been written yet. Deleted trainings are not filtered here but by the column
                    // check below.
                    final Cursor trainingsCursor = resolver.query(
                            TrainerContract.Trainings.CONTENT_URI,
                            TrainingQuery.PROJECTION, "parent_cycle_id=?",
                            new String[]{cyclesCursor.getString(0)}, null
                    );
                    trainingsCursor.moveToFirst();
                    while (!trainingsCursor.isAfterLast()) {
                        // The set query must use this source id, while the copy is stored under
                        // the fresh trainingId.
                        final String oldTrainingId = trainingsCursor.getString(0);
                        boolean isDeleted = trainingsCursor.getInt(6) == 1;
                        if (!isDeleted) {
                            final String trainingId = UUID.randomUUID().toString();
                            System.out.println("training id: " + trainingId + " name: "
                                    + trainingsCursor.getString(1));
                            builder = ContentProviderOperation.newInsert(TrainerContract.Trainings.CONTENT_URI);
                            builder.withValue("training_id", trainingId);
                            builder.withValue("training_name", trainingsCursor.getString(1));
                            builder.withValue("parent_cycle_id", newCycleId);
                            builder.withValue("training_function_flag", trainingsCursor.getString(3));
                            builder.withValue("training_order_weight", trainingsCursor.getString(5));
                            builder.withValue("training_deleted", false);
                            builder.withValue("training_compleated", false);
                            builder.withValue("training_last_update_time", currentTime);
                            creteExercisesBatch.add(builder.build());
                            Cursor repetitionsCursor = resolver.query(
                                    TrainerContract.TrainingSets.CONTENT_URI,
                                    RepetitionQuery.PROJECTION,
                                    "parent_training_id=?",
                                    new String[]{oldTrainingId}, null
                            );
                            repetitionsCursor.moveToFirst();
                            while (!repetitionsCursor.isAfterLast()) {
                                String exerciseId = repetitionsCursor.getString(0);
                                // Indices 24 and 16 are unplanned and repetition_deleted in
                                // RepetitionQuery; only a value of exactly 1 counts as set.
                                final boolean unplanned = repetitionsCursor.getInt(24) == 1;
                                isDeleted = repetitionsCursor.getInt(16) == 1;
                                //reps was added during workout but not in program
                                if (!isDeleted && (!unplanned || (unplanned && 1 == mUnlanned))) {
                                    builder = ContentProviderOperation
                                            .newInsert(TrainerContract.TrainingSets.CONTENT_URI);
                                    builder.withValue("set_repetition_id", UUID.randomUUID().toString());
                                    System.err.println("id: " + UUID.randomUUID().toString() + " exercise: " + exerciseId);
                                    builder.withValue("set_exercise_id", exerciseId);
                                    // Unplanned sets always take this branch, as do completed sets
                                    // when mGetDataFrom is 1. The recorded values at indices 17 to
                                    // 22 then become the planned values, and the max_* columns are
                                    // left unset.
                                    if (unplanned || (1 == mGetDataFrom && repetitionsCursor.getInt(23) == 1)) {
                                        builder.withValue("planned_training_projectile_weight", repetitionsCursor.getString(17));
                                        builder.withValue("planned_repetitions_number", repetitionsCursor.getString(18));
                                        builder.withValue("planned_forced_repetitions_number", repetitionsCursor.getString(19));
                                        builder.withValue("planned_negative_repetitions_number", repetitionsCursor.getString(20));
                                        // Integer division by 1000 drops the remainder, so 90500
                                        // becomes 90; the other branch copies the planned columns
                                        // unchanged.
                                        builder.withValue("planned_rest_before", repetitionsCursor.getLong(21) / 1000);
                                        builder.withValue("planned_execution_time", repetitionsCursor.getLong(22) / 1000);
                                    } else {
                                        builder.withValue("planned_training_projectile_weight", repetitionsCursor.getString(1));
                                        builder.withValue("planned_repetitions_number", repetitionsCursor.getString(2));
                                        builder.withValue("planned_forced_repetitions_number", repetitionsCursor.getString(3));
                                        builder.withValue("planned_negative_repetitions_number", repetitionsCursor.getString(4));
                                        builder.withValue("planned_rest_before", repetitionsCursor.getString(5));
                                        builder.withValue("planned_execution_time", repetitionsCursor.getString(6));
                                        builder.withValue("max_positive_reps", repetitionsCursor.getString(7));
                                        builder.withValue("max_forced_reps", repetitionsCursor.getString(8));
                                        builder.withValue("max_negative_reps", repetitionsCursor.getString(9));
                                    }
                                    builder.withValue("group_id", repetitionsCursor.getString(10));
                                    builder.withValue("tempo", repetitionsCursor.getString(11));
                                    builder.withValue("on_time", repetitionsCursor.getString(12));
                                    // Every copied set is written as a working set, whatever the
                                    // source row held.
                                    builder.withValue("working_set", "1");
                                    builder.withValue("parent_training_id", trainingId);
                                    builder.withValue("repetition_function_flag", repetitionsCursor.getString(13));
                                    builder.withValue("repetition_function_text", repetitionsCursor.getString(14));
                                    builder.withValue("repetition_order_weight", repetitionsCursor.getString(15));
                                    builder.withValue("execution_technic", repetitionsCursor.getString(25));
                                    builder.withValue("repetition_deleted", false);
                                    builder.withValue("repetition_compleated", false);
                                    builder.withValue("set_last_update_time", currentTime);
                                    creteExercisesBatch.add(builder.build());
                                }
                                repetitionsCursor.moveToNext();
                            }
                            repetitionsCursor.close();
                        }
                        trainingsCursor.moveToNext();
                    }
                    trainingsCursor.close();
                    cyclesCursor.moveToNext();
                }
                cyclesCursor.close();

            }
            // Cursors opened inside the loops are closed as each loop finishes.
            c.close();
            // Empty only when the source program was not found, because a found program always
            // adds its own insert first.
            if (creteExercisesBatch.isEmpty()) {
                return null;
            }
            // All inserts are handed to the provider in one call under this authority; an
            // exception here or anywhere above is caught and yields null.
            resolver.applyBatch("com.aldevia", creteExercisesBatch);
            programId = newProgramId;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            // Runs on every exit path, including the early returns and the catch.
            UIUtils.CopyFunctions.clearBuffer();
        }
        return programId;
    }

    @Override
    protected void onPostExecute(final String programId) {
        // Runs on the UI thread after doInBackground; a null or empty result, which every failure
        // path returns, shows nothing.
        super.onPostExecute(programId);
        if(!TextUtils.isEmpty(programId)){
            Toast.makeText(mContext, R.string.program_copied, Toast.LENGTH_LONG).show();
        }
    }

    private interface CycleQuery {

        /**
         * The array positions are the indices read from the cycles cursor: 0 id, 1 name, 2 flag, 4
         * order weight.
         */
        String[] PROJECTION = {
                "cycle_id",
                "cycle_name",
                "cycle_function_flag",
                "cycle_function_text",
                "cycle_order_weight"
        };
    }

    private interface ProgramQuery {

        /**
         * The order must match the indices 0 to 7 read for the program row.
         */
        String[] PROJECTION = {
                "program_template_id",
                "program_author_id",
                "program_info",
                "program_category",
                "program_order_weight",
                "program_promo_pic",
                "program_promo_pic_localized",
                "program_weight_unit"
        };
    }

    private interface TrainingQuery {
        /**
         * Index 6 is read to skip deleted trainings, because the training query does not filter
         * them.
         */
        String[] PROJECTION = {
                "training_id",
                "training_name",
                "work_time",
                "training_function_flag",
                "training_function_text",
                "training_order_weight",
                "training_deleted"
        };
    }

    private interface RepetitionQuery {
        /**
         * Every column is read by position: 16 deleted, 17 to 22 recorded values, 23 completion
         * flag, 24 unplanned, 25 technique. Reordering or inserting a name shifts those indices.
         */
        String[] PROJECTION = {
                "set_exercise_id",
                "planned_training_projectile_weight",
                "planned_repetitions_number",
                "planned_forced_repetitions_number",
                "planned_negative_repetitions_number",
                "planned_rest_before",
                "planned_execution_time",
                "max_positive_reps",
                "max_forced_reps",
                "max_negative_reps",
                "group_id",
                "tempo",
                "on_time",
                "repetition_function_flag",
                "repetition_function_text",
                "repetition_order_weight",
                "repetition_deleted",
                "training_projectile_weight",
                "repetitions_number",
                "forced_repetitions_number",
                "negative_repetitions_number",
                "rest_before",
                "execution_time",
                "repetition_compleated",
                "unplanned",
                "execution_technic"
        };
    }
}
