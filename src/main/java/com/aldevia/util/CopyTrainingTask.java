/*
 * Copies one training with its copyable sets into a target cycle on a background thread and places
 * it by one of three modes. doInBackground first builds inserts for the source training's sets
 * under a pre-generated training id. It then reads the source training's function flag and adds
 * the training insert. For modes 0 and 2 it also adds updates that move the other trainings of the
 * target cycle. Every read happens before the single applyBatch call, so the order-weight queries
 * see the cycle as it was before the copy; onPostExecute reports success or failure with a toast.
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

public class CopyTrainingTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = LogUtils.makeLogTag(CopyTrainingTask.class);

    /**
     * Placement mode; doInBackground compares it only against 0, 1 and 2.
     */
    private final int mCopyMode;

    /**
     * When 1, completed sets have their recorded values copied in as the planned values.
     */
    private final int mGetDataFrom;

    /**
     * When 1, sets flagged unplanned are copied; any other value skips them.
     */
    private final int mUnlanned;

    private final Context mContext = FitTrainer.getApplicationContextStatic();

    // mode = 0 - after the given training, mode = 1 - put last, mode = 2 - put first

    public CopyTrainingTask(final int mode, final int getDataFrom, final int unplanned) {
        mCopyMode = mode;
        mGetDataFrom = getDataFrom;
        mUnlanned = unplanned;
    }

    /**
     * Copy training.
     *
     * @param params Training id, name for the copy, id of the target cycle
     *               and id of the training after which the copy is placed.
     *
     * @return Id of the new training
     */
    @Override
    protected String doInBackground(String... params) {
        final String newTrainingId;
        try {
            // params needs four entries; a shorter array throws, and the catch turns that into a
            // null result.
            final String trainingToCopy = params[0];
            final String trainingName = params[1];
            final String cycleToCopyTo = params[2];
            // Read only in mode 0, where it locates the training the copy follows.
            final String putAfter = params[3];
            LogUtils.LOGD(TAG, "Training Id to copy " + trainingToCopy + "; Cycle name " + trainingName);
            // A missing target cycle, source id or name ends the task with null before any query;
            // putAfter is not checked here.
            if (TextUtils.isEmpty(cycleToCopyTo) || TextUtils.isEmpty(trainingToCopy) || TextUtils.isEmpty(trainingName)) {
                return null;
            }
            // Generated first so the set inserts built below can point at the training before its
            // own insert exists.
            newTrainingId = UUID.randomUUID().toString();
            final ArrayList<ContentProviderOperation> createExercisesBatch = Lists.newArrayList();
            final long currentTime = new Date().getTime();
            final ContentResolver resolver = mContext.getContentResolver();
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(TrainerContract.Trainings.CONTENT_URI);

            // Sets are collected before the source training is confirmed; if that training is
            // missing or deleted, they are discarded with the null return further down.
            final Cursor repetitionsCursor = resolver.query(
                    TrainerContract.TrainingSets.CONTENT_URI,
                    RepetitionQuery.PROJECTION,
                    "parent_training_id=?",
                    new String[]{trainingToCopy}, null
            );
            repetitionsCursor.moveToFirst();
            while (!repetitionsCursor.isAfterLast()) {
                String exerciseId = repetitionsCursor.getString(0);
                boolean unplanned = repetitionsCursor.getInt(24) == 1;
                boolean isDeleted = repetitionsCursor.getInt(16) == 1;
                //reps was added during workout but not in program
                if (!isDeleted && (!unplanned || (unplanned && 1 == mUnlanned))) {
                    builder = ContentProviderOperation
                            .newInsert(TrainerContract.TrainingSets.CONTENT_URI);
                    builder.withValue("set_repetition_id", UUID.randomUUID().toString());
                    System.err.println("id: " + UUID.randomUUID().toString() + " exercise: " + exerciseId);
                    builder.withValue("set_exercise_id", exerciseId);
                    // Unplanned sets, and completed sets when mGetDataFrom is 1, take recorded
                    // values from indices 17 to 22 and leave max_* unset. Time values are
                    // integer-divided by 1000, so 45999 becomes 45.
                    if (unplanned || (1 == mGetDataFrom && repetitionsCursor.getInt(23) == 1)) {
                        builder.withValue("planned_training_projectile_weight", repetitionsCursor.getString(17));
                        builder.withValue("planned_repetitions_number", repetitionsCursor.getString(18));
                        builder.withValue("planned_forced_repetitions_number", repetitionsCursor.getString(19));
                        builder.withValue("planned_negative_repetitions_number", repetitionsCursor.getString(20));
                        builder.withValue("planned_rest_before", repetitionsCursor.getLong(21) / 1000);
                        builder.withValue("planned_execution_time", repetitionsCursor.getLong(22) / 1000);
                    } else {
                        // Otherwise the planned values and maxima at indices 1 to 9 are copied
                        // unchanged.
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
                    builder.withValue("working_set", "1");
                    // Sets go under the new training id and keep their own order weight.
                    builder.withValue("parent_training_id", newTrainingId);
                    builder.withValue("repetition_function_flag", repetitionsCursor.getString(13));
                    builder.withValue("repetition_function_text", repetitionsCursor.getString(14));
                    builder.withValue("repetition_order_weight", repetitionsCursor.getString(15));
                    builder.withValue("execution_technic", repetitionsCursor.getString(25));
                    builder.withValue("repetition_deleted", false);
                    builder.withValue("repetition_compleated", false);
                    builder.withValue("set_last_update_time", currentTime);
                    createExercisesBatch.add(builder.build());
                }
                repetitionsCursor.moveToNext();
            }
            repetitionsCursor.close();

            // Confirms the source training exists and is not deleted, and fetches the function
            // flag the copy inherits.
            Cursor c = resolver.query(TrainerContract.Trainings.CONTENT_URI,
                    new String[]{"parent_cycle_id", "training_function_flag"},
                    "training_id=? AND training_deleted=0",
                    new String[]{trainingToCopy}, null
            );
            // Order weight for modes 1 and 2; mode 0 uses refPos instead.
            Long counter = 0L;
            if (c.moveToFirst()) {
                String trainingFunctionFlag = c.getString(1);
                // Closed here because c is reused for the placement queries.
                c.close();
                if (mCopyMode == 1) {
                    // Mode 1 appends: a highest weight of 7 in the target cycle gives the copy 8.
                    c = resolver.query(TrainerContract.Trainings.CONTENT_URI,
                            new String[]{"MAX(training_order_weight)"},
                            "parent_cycle_id=?",
                            new String[]{cycleToCopyTo}, null);

                    if (c.moveToFirst()) {
                        counter = c.getLong(0);
                        builder = ContentProviderOperation.newInsert(TrainerContract.Trainings.CONTENT_URI);
                        builder.withValue("training_id", newTrainingId);
                        builder.withValue("training_name", trainingName);
                        builder.withValue("parent_cycle_id", cycleToCopyTo);
                        builder.withValue("training_function_flag", trainingFunctionFlag);
                        builder.withValue("training_order_weight", counter + 1);
                        builder.withValue("training_deleted", false);
                        builder.withValue("training_compleated", false);
                        builder.withValue("training_last_update_time", currentTime);
                        createExercisesBatch.add(builder.build());
                    } else {
                        // Without a row the set inserts are dropped too, so the empty batch
                        // returns null and nothing is written.
                        createExercisesBatch.clear();
                    }
                    c.close();
                } else if (mCopyMode == 0) {
                    // Mode 0 reads the weight of the putAfter training; if none is found, refPos
                    // stays 0 and the copy goes to weight 1.
                    c = resolver.query(TrainerContract.Trainings.buildTrainingUri(putAfter),
                            new String[]{"training_order_weight"},
                            null, null, null);
                    Long refPos = 0L;
                    if (c.moveToFirst()) {
                        refPos = c.getLong(0);
                    }
                    c.close();
                        builder = ContentProviderOperation.newInsert(TrainerContract.Trainings.CONTENT_URI);
                        builder.withValue("training_id", newTrainingId);
                        builder.withValue("training_name", trainingName);
                        builder.withValue("parent_cycle_id", cycleToCopyTo);
                        builder.withValue("training_function_flag", trainingFunctionFlag);
                        builder.withValue("training_order_weight", refPos + 1);
                        builder.withValue("training_deleted", false);
                        builder.withValue("training_compleated", false);
                        builder.withValue("training_last_update_time", currentTime);
                        createExercisesBatch.add(builder.build());
                        // Makes room by adding 2 to every training in the target cycle weighted
                        // above refPos. Example: refPos 3 and siblings at 4 and 5 give a copy at 4
                        // and siblings at 6 and 7. The copy is not in this result because the
                        // batch has not been applied yet.
                        c = resolver.query(TrainerContract.Trainings.CONTENT_URI,
                                new String[]{"training_id", "training_order_weight"},
                                "training_order_weight>? AND parent_cycle_id=?",
                                new String[]{Long.toString(refPos), cycleToCopyTo}, "training_order_weight ASC");
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            builder = ContentProviderOperation.newUpdate(TrainerContract.Trainings.CONTENT_URI);
                            builder.withValue("training_order_weight", c.getLong(1) + 2);
                            builder.withSelection("training_id=?", new String[]{c.getString(0)});
                            createExercisesBatch.add(builder.build());
                            System.err.println("Move training order " + c.getLong(1));
                            c.moveToNext();
                        }
                        c.close();
                } else if (mCopyMode == 2) {
                    // Mode 2 puts the copy at weight 0 and renumbers the existing trainings of the
                    // target cycle from 1 upward in their current order. Weights 0, 2 and 5 become
                    // 1, 2 and 3.
                    counter = 0L;
                    builder = ContentProviderOperation.newInsert(TrainerContract.Trainings.CONTENT_URI);
                    builder.withValue("training_id", newTrainingId);
                    builder.withValue("training_name", trainingName);
                    builder.withValue("parent_cycle_id", cycleToCopyTo);
                    builder.withValue("training_function_flag", trainingFunctionFlag);
                    builder.withValue("training_order_weight", counter);
                    builder.withValue("training_deleted", false);
                    builder.withValue("training_compleated", false);
                    builder.withValue("training_last_update_time", currentTime);
                    createExercisesBatch.add(builder.build());
                    c = resolver.query(TrainerContract.Trainings.CONTENT_URI,
                            new String[]{"training_id", "training_order_weight"},
                            "parent_cycle_id=?",
                            new String[]{cycleToCopyTo}, "training_order_weight ASC");
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        builder = ContentProviderOperation.newUpdate(TrainerContract.Trainings.CONTENT_URI);
                        counter++;
                        builder.withValue("training_order_weight", counter);
                        builder.withSelection("training_id=?", new String[]{c.getString(0)});
                        createExercisesBatch.add(builder.build());
                        System.err.println("Move training order " + c.getLong(1));
                        c.moveToNext();
                    }
                    c.close();
                }
            } else {
                // A missing or deleted source training discards the collected set inserts and
                // returns null.
                c.close();
                return null;
            }
            if (createExercisesBatch.isEmpty()) {
                return null;
            }
            // One write for the set inserts, the training insert and any reorder updates.
            resolver.applyBatch("com.aldevia", createExercisesBatch);


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            // Runs on every exit, including each early return and the catch.
            UIUtils.CopyFunctions.clearBuffer();
        }
        return newTrainingId;
    }

    @Override
    protected void onPostExecute(final String trainingId) {
        // Runs on the UI thread; a null or empty id, which every failure path returns, shows the
        // not-copied message.
        super.onPostExecute(trainingId);
        if(!TextUtils.isEmpty(trainingId)){
            Toast.makeText(mContext, R.string.training_copied, Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(FitTrainer.getApplicationContextStatic(), R.string.training_not_copied, Toast.LENGTH_LONG).show();
        }
    }

    private interface RepetitionQuery {
        /**
         * Every column is read by position: 16 deleted, 17 to 22 recorded values, 23 completion
         * flag, 24 unplanned, 25 technique. Reordering names shifts those indices.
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
