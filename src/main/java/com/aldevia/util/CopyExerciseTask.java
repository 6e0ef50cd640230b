/*
 * Copies one set, one exercise or one superset of training-set rows from their training into a
 * target training on a background thread, placing the copies at a chosen position and renumbering
 * the rows that follow them. doInBackground first works out the order weight where the copies
 * start. It then has copySet turn each source row into an insert operation, adds update operations
 * that move the target's later rows behind the copies, and applies everything in one applyBatch
 * call. processAllExerciseOrSupersetItems finds the rows of the exercise or superset around a
 * given set and hands each one to a callback; it is used both to find the insert position and to
 * copy rows. The two order-weight fields are the counter shared by these steps, so the steps must
 * run in this order.
 */
package com.aldevia.util;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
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

/**
 * Takes three string parameters: the set that identifies what to copy, the target training id, and
 * the set after which copies go (read only by copy modes 0 and 3). The result is true only when a
 * non-empty batch was applied.
 */
public class CopyExerciseTask extends AsyncTask<String, Integer, Boolean> {
    /**
     * Copy mode picks the start position: 1 appends after the target's highest order weight, 0
     * goes after the whole exercise or superset holding the put-after set, and 3 goes right after
     * that set. Any other mode leaves the start weight at 0. Copy items 0 copies the whole
     * exercise or superset and 1 copies only the identifying set. Get-data-from 1 makes completed
     * sets copy their performed values, and unplanned 1 lets unplanned sets be copied.
     */
    private final int mCopyMode, mCopyItems, mGetDataFrom, mUnplanned;
    public CopyExerciseTask(final int copyMode, final int copyItems,
            final int getDataFrom, final int unplanned,
            CopyExerciseTaskTaskCallback callback) {
        mCopyMode = copyMode;
        mCopyItems = copyItems;
        mGetDataFrom = getDataFrom;
        mUnplanned = unplanned;
        this.callback = callback;
    }

    /**
     * May be null; it is called on the UI thread once the copy finishes.
     */
    private CopyExerciseTaskTaskCallback callback;

    @Override
    protected Boolean doInBackground(String... params) {
        boolean result = false;
        // Fewer than three parameters throw here, before the try block, so the copy buffer is not
        // cleared on that path or on the empty-value return below.
        final String repetitionToIdentifyExercise = params[0];
        final String targetTrainingId = params[1];
        final String repetitionToPutAfterId = params[2];
        if (TextUtils.isEmpty(repetitionToIdentifyExercise)
                || TextUtils.isEmpty(targetTrainingId))
            return result;
        final ArrayList<ContentProviderOperation> batch = Lists
                .newArrayList();
        final ContentResolver cr = FitTrainer.getApplicationContextStatic()
                .getContentResolver();
        final String[] projection = new String[] { "parent_training_id",
                "repetition_deleted" };
        // Reads the source set's own training id, because the exercise or superset is looked up in
        // that training while the copies go to the target training.
        Cursor cursor = cr.query(
                TrainerContract.TrainingSets
                        .buildSetRepetitonUri(repetitionToIdentifyExercise),
                projection, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                final String trainingId = cursor.getString(0);
                // Holds the set's repetition_deleted flag; a deleted source set ends the task with
                // false.
                final boolean trainingDeleted = cursor.getInt(1) == 1;
                // The cursor variable is reused for later queries, and the finally block closes
                // only the last one assigned, so each cursor must be closed before it is
                // reassigned.
                cursor.close();
                if (TextUtils.isEmpty(trainingId) || trainingDeleted)
                    return result;
                // first step get basic values
                if (mCopyMode == 1) {
                    // MAX is an aggregate and yields one row even for an empty training; a maximum
                    // of 7 gives a start weight of 8.
                    cursor = cr
                            .query(TrainerContract.TrainingSets.CONTENT_URI,
                                    new String[] { "MAX(repetition_order_weight)" },
                                    "parent_training_id=?",
                                    new String[] { targetTrainingId }, null);
                    if (cursor.moveToFirst())
                        insertedExerciseFirstOrderWeight = cursor
                                .getLong(0) + 1;
                    cursor.close();
                } else if (mCopyMode == 0) {
                    // Rows arrive in ascending weight and each overwrites the value, so the last
                    // row of the group wins: a run at weights 2 and 3 gives 4. If the put-after id
                    // is not in the target, the last ungrouped run of the target decides.
                    processAllExerciseOrSupersetItems(
                            repetitionToPutAfterId,
                            targetTrainingId,
                            new DoSmthWithRow() {

                                @Override
                                public void doSmth(Cursor cursor) {
                                    insertedExerciseFirstOrderWeight = cursor
                                            .getLong(RepetitionQuery.ORDER_WEIGHT)
                                            + 1;
                                }
                            });
                } else if (mCopyMode == 3) {
                    // Places the copies directly behind that single set, e.g. weight 5 gives 6. If
                    // the set is not found, the start weight stays at its previous value.
                    cursor = cr
                            .query(TrainerContract.TrainingSets
                                    .buildSetRepetitonUri(repetitionToPutAfterId),
                                    new String[] { "repetition_order_weight" },
                                    null,
                                    null, null);
                    if (cursor.moveToFirst())
                        insertedExerciseFirstOrderWeight = cursor
                                .getLong(0) + 1;
                    cursor.close();
                }
                // Saved before copying advances the counter; existing target rows at or above this
                // weight are the ones moved behind the copies.
                shiftedExercisesFirstOrderWeight = insertedExerciseFirstOrderWeight;
                // second step if copying all the items copy them
                if (mCopyItems == 0)
                    processAllExerciseOrSupersetItems(
                            repetitionToIdentifyExercise, trainingId,
                            new DoSmthWithRow() {

                                @Override
                                public void doSmth(Cursor cursor) {
                                    copySet(cursor, targetTrainingId,
                                            insertedExerciseFirstOrderWeight++,
                                            batch);
                                }
                            });
                else if (1 == mCopyItems) {
                    // third step if copying current copy current
                    cursor = cr
                            .query(TrainerContract.TrainingSets
                                    .buildSetRepetitonUri(repetitionToIdentifyExercise),
                                    RepetitionQuery.PROJECTION, null, null,
                                    null);
                    if (cursor.moveToFirst()) {
                        copySet(cursor, targetTrainingId,
                                insertedExerciseFirstOrderWeight++, batch);
                    }
                    cursor.close();
                }
                // shift the following items behind the copied ones
                cursor = cr
                        .query(TrainerContract.TrainingSets.CONTENT_URI,
                                new String[] {
                                        "set_repetition_id",
                                        "repetition_order_weight" },
                                "repetition_order_weight>=? AND parent_training_id=?",
                                new String[] {
                                        Long.toString(shiftedExercisesFirstOrderWeight),
                                        targetTrainingId },
                                "repetition_order_weight ASC");
                // On an empty result, moveToFirst fails and isAfterLast is true, so the loop body
                // never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    final Builder builder = ContentProviderOperation
                            .newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                    builder.withValue("repetition_order_weight",
                            insertedExerciseFirstOrderWeight++);
                    builder.withSelection(
                            "set_repetition_id=?",
                            new String[] { cursor.getString(0) });
                    batch.add(builder.build());
                    cursor.moveToNext();
                }
                cursor.close();

                // if something was added insert
                if (!batch.isEmpty()) {

                    // All inserts and updates go through one call. Result becomes true only if it
                    // returns; a thrown exception leaves false. An empty batch also gives false,
                    // even though no error occurred.
                    cr.applyBatch("com.aldevia", batch);
                    result = true;
                }
                return result;
            }
        } catch (final Exception e) {
            // Any failure, including a null cursor or a failed batch, is only printed, and the
            // method returns false.
            e.printStackTrace();
        } finally {
            if (!cursor.isClosed())
                cursor.close();
            // Runs on every path that entered the try, including the early returns, so the copy
            // buffer is cleared whether or not the copy succeeded.
            UIUtils.CopyFunctions.clearBuffer();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread, which the toasts require.
        super.onPostExecute(result);
        if (result)
            Toast.makeText(FitTrainer.getApplicationContextStatic(),
                    R.string.message_copy_ok, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(FitTrainer.getApplicationContextStatic(),
                    R.string.message_copy_error, Toast.LENGTH_LONG).show();
        // The callback receives the same result the toast reported.
        if (callback != null)
            callback.onExerciseCopied(result);
    }

    public interface CopyExerciseTaskTaskCallback {
        /**
         * call after copy worker finished
         */
        public void onExerciseCopied(Boolean result);
    }

    /**
     * Each index constant is the position of its column in PROJECTION, so adding or reordering a
     * column means updating both. Any cursor passed to copySet or to a row callback must use this
     * projection.
     */
    private interface RepetitionQuery {
        String[] PROJECTION = {
                // 0
                "set_repetition_id",
                // 1
                "set_exercise_id",
                // 2
                "planned_training_projectile_weight",
                // 3
                "planned_repetitions_number",
                // 4
                "planned_forced_repetitions_number",
                // 5
                "planned_negative_repetitions_number",
                // 6
                "planned_rest_before",
                // 7
                "planned_execution_time",
                // 8
                "max_positive_reps",
                // 9
                "max_forced_reps",
                // 10
                "max_negative_reps",
                // 11
                "group_id",
                // 12
                "tempo",
                // 13
                "on_time",
                // 14
                "repetition_function_flag",
                // 15
                "repetition_function_text",
                // 16
                "repetition_order_weight",
                // 17
                "repetition_deleted",
                // 18
                "training_projectile_weight",
                // 19
                "repetitions_number",
                // 20
                "forced_repetitions_number",
                // 21
                "negative_repetitions_number",
                // 22
                "rest_before",
                // 23
                "execution_time",
                // 24
                "repetition_compleated",
                // 25
                "unplanned",
                // 26
                "execution_technic" };

        int SET_REPETITION_ID = 0;
        int EXERCISE_ID = 1;
        int PLANNED_WEIGHT = 2;
        int PLANNED_REPETITIONS = 3;
        int PLANNED_FORCED_REPETITIONS = 4;
        int PLANNED_NEGATIVE_REPETITIONS = 5;
        int PLANNED_REST_BEFORE = 6;
        int PLANNED_EXECUTION_TIME = 7;
        int MAX_POS_REPS = 8;
        int MAX_FORCED_REPS = 9;
        int MAX_NEG_REPS = 10;
        int GROUP_ID = 11;
        int TEMPO = 12;
        int ON_TIME = 13;
        int FUNCTION_FLAG = 14;
        int FUNCTION_TEXT = 15;
        int ORDER_WEIGHT = 16;
        int REPETITION_DELETED = 17;
        int WEIGHT = 18;
        int REPETITIONS = 19;
        int FORCED_REPETITIONS = 20;
        int NEGATIVE_REPETITIONS = 21;
        int REST_BEFORE_TIME = 22;
        int EXECUTION_TIME_TIME = 23;
        int REPETITIO_COMPLEATED = 24;
        int UNPLANNED = 25;
        int EXECUTION_TECHNIQUE = 26;
    }

    /**
     * Kept as fields because the anonymous callbacks must change them. The field holds the weight
     * for the next copied row and then for the next shifted row. It starts at 0 and is never
     * reset, so each task instance serves one copy.
     */
    private long insertedExerciseFirstOrderWeight = 0;
    private long shiftedExercisesFirstOrderWeight = 0;

    /**
     * Only adds an insert operation to the batch; nothing is written until doInBackground applies
     * it.
     */
    private void copySet(final Cursor cursor, final String targetTrainingId,
            final long orderWeight, final ArrayList<ContentProviderOperation> batch) {
        final String exerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);
        final boolean unplanned = cursor.getInt(RepetitionQuery.UNPLANNED) == 1;
        // Deleted sets are never copied. The unplanned test reduces to unplanned sets being copied
        // only when mUnplanned is 1.
        if (cursor.getInt(RepetitionQuery.REPETITION_DELETED) == 1
                || (unplanned && !(unplanned && 1 == mUnplanned)))
            return;
        final Builder builder = ContentProviderOperation
                .newInsert(TrainerContract.TrainingSets.CONTENT_URI);
        // A fresh random id keeps the copy from colliding with its source set.
        final String newRepetitionId = UUID.randomUUID().toString();
        builder.withValue("set_repetition_id",
                newRepetitionId);
        System.err.println("id: "+newRepetitionId+" exercise: "+exerciseId);
        builder.withValue("set_exercise_id", exerciseId);
        // Unplanned sets always, and completed sets when mGetDataFrom is 1, turn their performed
        // values into the copy's planned values. Times are divided by 1000, so 90000 becomes 90.
        // The max-reps columns are not written in this branch.
        if (unplanned
                || (1 == mGetDataFrom && cursor
                        .getInt(RepetitionQuery.REPETITIO_COMPLEATED) == 1)) {
            builder.withValue("planned_training_projectile_weight",
                    cursor.getString(RepetitionQuery.WEIGHT));
            builder.withValue("planned_repetitions_number",
                    cursor.getString(RepetitionQuery.REPETITIONS));
            builder.withValue(
                    "planned_forced_repetitions_number",
                    cursor.getString(RepetitionQuery.FORCED_REPETITIONS));
            builder.withValue(
                    "planned_negative_repetitions_number",
                    cursor.getString(RepetitionQuery.NEGATIVE_REPETITIONS));
            builder.withValue("planned_rest_before",
                    cursor.getLong(RepetitionQuery.REST_BEFORE_TIME) / 1000);
            builder.withValue("planned_execution_time",
                    cursor.getLong(RepetitionQuery.EXECUTION_TIME_TIME) / 1000);
        } else {
            // Otherwise the planned values are copied unchanged, together with the max-reps
            // columns.
            builder.withValue("planned_training_projectile_weight",
                    cursor.getString(RepetitionQuery.PLANNED_WEIGHT));
            builder.withValue("planned_repetitions_number",
                    cursor.getString(RepetitionQuery.PLANNED_REPETITIONS));
            builder.withValue(
                    "planned_forced_repetitions_number",
                    cursor.getString(RepetitionQuery.PLANNED_FORCED_REPETITIONS));
            builder.withValue(
                    "planned_negative_repetitions_number",
                    cursor.getString(RepetitionQuery.PLANNED_NEGATIVE_REPETITIONS));
            builder.withValue("planned_rest_before",
                    cursor.getString(RepetitionQuery.PLANNED_REST_BEFORE));
            builder.withValue("planned_execution_time",
                    cursor.getString(RepetitionQuery.PLANNED_EXECUTION_TIME));
            builder.withValue("max_positive_reps",
                    cursor.getString(RepetitionQuery.MAX_POS_REPS));
            builder.withValue("max_forced_reps",
                    cursor.getString(RepetitionQuery.MAX_FORCED_REPS));
            builder.withValue("max_negative_reps",
                    cursor.getString(RepetitionQuery.MAX_NEG_REPS));
        }
        // A non-empty group id gets a "c" suffix, so a copied superset forms its own group: every
        // row from "g1" gets "g1c", and copying that copy gives "g1cc". An empty or null group id
        // stays as it is.
        String groupId = cursor.getString(RepetitionQuery.GROUP_ID);
        if (!TextUtils.isEmpty(groupId))
            groupId = groupId + "c";
        builder.withValue("group_id",
                groupId);
        builder.withValue("tempo",
                cursor.getString(RepetitionQuery.TEMPO));
        builder.withValue("on_time",
                cursor.getString(RepetitionQuery.ON_TIME));
        builder.withValue("working_set", "1");
        builder.withValue("parent_training_id",
                targetTrainingId);
        builder.withValue("repetition_function_flag",
                cursor.getString(RepetitionQuery.FUNCTION_FLAG));
        builder.withValue("repetition_function_text",
                cursor.getString(RepetitionQuery.FUNCTION_TEXT));
        // The caller supplies the weight, so this method does not need to know the insert
        // position.
        builder.withValue("repetition_order_weight", orderWeight);
        builder.withValue("execution_technic", 
                cursor.getString(RepetitionQuery.EXECUTION_TECHNIQUE));
        // values that should always be set
        builder.withValue("repetition_deleted",
                false);
        builder.withValue("repetition_compleated",
                false);
        // Stamped with the current time in milliseconds since the epoch.
        builder.withValue("set_last_update_time", new Date()
                .getTime());
        batch.add(builder.build());
    }

    /**
     * Lets the same group search either record a position or copy rows.
     */
    private interface DoSmthWithRow {
        void doSmth(Cursor cursor);
    }

    /**
     * Returns true whenever the training has any non-deleted rows, even if the callback was never
     * called.
     */
    private boolean processAllExerciseOrSupersetItems(
            final String setIdToIdentifyExercise, final String trainingId,
            DoSmthWithRow rowWorker) {

        boolean done = false;
        final ContentResolver cr = FitTrainer.getApplicationContextStatic()
                .getContentResolver();
        // Deleted rows are excluded and rows come in order-weight order; the run detection below
        // depends on that order.
        final Cursor cursor = cr.query(TrainerContract.TrainingSets.CONTENT_URI,
                RepetitionQuery.PROJECTION,
                "parent_training_id=? AND repetition_deleted=?",
                new String[] { trainingId, "0" }, "repetition_order_weight ASC");
        if (cursor.moveToFirst()) {
            String exerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);
            String repetitionId = cursor.getString(RepetitionQuery.SET_REPETITION_ID);
            String groupId = null;
            String technique = cursor.getString(RepetitionQuery.EXECUTION_TECHNIQUE);
            // First pass: it tracks the first row of the current run, meaning consecutive rows
            // with the same exercise id and technique (TextUtils.equals treats two nulls as
            // equal), and stops at the identifying set to read its group id. If the set is absent,
            // the pass ends at the last run and the group id stays null.
            while (!cursor.isAfterLast()) {
                if (!exerciseId.equals(cursor.getString(RepetitionQuery.EXERCISE_ID)) || 
                        !TextUtils.equals(technique, cursor.getString(RepetitionQuery.EXECUTION_TECHNIQUE))) {
                    exerciseId = cursor.getString(RepetitionQuery.EXERCISE_ID);
                    repetitionId = cursor.getString(RepetitionQuery.SET_REPETITION_ID);
                    technique = cursor.getString(RepetitionQuery.EXECUTION_TECHNIQUE);
                }
                if(setIdToIdentifyExercise.equals(cursor.getString(RepetitionQuery.SET_REPETITION_ID))) {
                    groupId = cursor.getString(RepetitionQuery.GROUP_ID);
                    break;
                }
                cursor.moveToNext();
            }
            // For an ungrouped set, this seeks back to the start of its run and processes rows
            // while the exercise and technique match and the group id is empty. Example: rows A,
            // A, then B and C in group g, then A; the second A yields the first two rows, and the
            // last A yields only itself.
            if (TextUtils.isEmpty(groupId)) {
                // found exercise
                cursor.moveToFirst();
                while (!cursor.isAfterLast() &&
                        !repetitionId.equals(cursor.getString(RepetitionQuery.SET_REPETITION_ID))) {
                    cursor.moveToNext();
                }
                while (!cursor.isAfterLast() && exerciseId.equals(cursor.getString(RepetitionQuery.EXERCISE_ID)) 
                        && TextUtils.isEmpty(cursor.getString(RepetitionQuery.GROUP_ID))
                        && TextUtils.equals(technique, cursor.getString(RepetitionQuery.EXECUTION_TECHNIQUE))) {
                    rowWorker.doSmth(cursor);
                    cursor.moveToNext();
                }
            } else {
                // found superset
                cursor.moveToFirst();
                // For a grouped set, this seeks the first row with that group id and processes the
                // contiguous block of rows sharing it; in the example above, C yields the B and C
                // rows.
                while (!cursor.isAfterLast() &&
                        !groupId.equals(cursor.getString(RepetitionQuery.GROUP_ID))) {
                    cursor.moveToNext();
                }
                while (!cursor.isAfterLast() && groupId.equals(cursor.getString(RepetitionQuery.GROUP_ID))) {
                    rowWorker.doSmth(cursor);
                    cursor.moveToNext();
                }
            }
            done = true;
        }
        // The cursor is closed after the callbacks return, so a callback must not keep it.
        cursor.close();
        return done;
    }
}
