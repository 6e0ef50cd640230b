/*
 * Marks a training as completed on a background thread and, by walking the program's trainings in
 * order, also completes its cycle or the whole program when that training was the last of them.
 * doInBackground reads the training's program, cycle and start time, and collects the updates into
 * one batch applied through the content resolver. It then reports the session duration through
 * AnalyticsUtils and AccountUtils and resets the player keys in the default shared preferences.
 * onPostExecute passes the true or false outcome to the optional callback.
 */
package com.aldevia.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.aldevia.provider.TrainerContract.TrainingCycles;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.Trainings;

import java.util.ArrayList;
import java.util.Date;

public class FinishTrainingTask extends AsyncTask<String, Integer, Boolean> {

    private Context mContext;
    private FinishTrainingTaskCallback mCallback;

    public FinishTrainingTask(Context context, FinishTrainingTaskCallback callback) {
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params){

        try {
            // params[0] is the id of the training to finish; a missing element throws, and the
            // task reports false.
            String mTrainingId = params[0];

            ContentResolver cr = mContext.getContentResolver();
            Cursor trainingQuery = cr.query(Trainings.buildTrainingsAllDataUri(), Query.PROJECTION,
                    "training_id=?", new String[] {mTrainingId},
                    "program_order_weight ASC,cycle_order_weight ASC,training_order_weight ASC");

            // Only the first matching row is read; if no row matches, the cursor is closed and the
            // task returns false with nothing written.
            if(trainingQuery.moveToFirst()){
                // One timestamp feeds every completion and last-update field and the duration
                // computed below, so they agree exactly.
                long currentTime = new Date().getTime();
                ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
                ContentProviderOperation.Builder builder;

                builder = ContentProviderOperation.newUpdate(Trainings.buildTrainingUri(mTrainingId));
                builder.withValue("training_compleated", true);
                builder.withValue("training_compleated_time", currentTime);
                builder.withValue("training_last_update_time", currentTime);
                batch.add(builder.build());

                // Column indexes follow Query.PROJECTION: 0 is the program id, 1 the cycle id and
                // 3 the training start time.
                String mProgramId = trainingQuery.getString(0);
                String mCycleId = trainingQuery.getString(1);
                long mTrainingStartedTime = trainingQuery.getLong(3);

                trainingQuery.close();

                // Re-queries the non-deleted trainings of the same program in the same program,
                // cycle and training order, so the row after the finished one is the next training
                // to do.
                trainingQuery = cr.query(Trainings.buildTrainingsAllDataUri(), Query.PROJECTION,
                        "program_id=? AND cycle_deleted=0 AND training_deleted=0",
                        new String[] {mProgramId},
                        "program_order_weight ASC,cycle_order_weight ASC,training_order_weight ASC");

                trainingQuery.moveToFirst();
                boolean trainingFound = false;
                // find the training that follows the finished one
                while (!trainingQuery.isAfterLast()){
                    if(mTrainingId.equals(trainingQuery.getString(2))){
                        trainingFound = true;
                    }
                    // Rows up to and including the finished training are skipped; the first row
                    // after it decides the outcome, and the loop ends with break. Example: with
                    // order A(c1), B(c1), C(c2), finishing B lands on C, whose cycle differs, so
                    // c1 is completed; finishing A lands on B and adds nothing.
                    if(!trainingFound || mTrainingId.equals(trainingQuery.getString(2))){
                        trainingQuery.moveToNext();
                        continue;
                    }
                    if (!mCycleId.equals(trainingQuery.getString(1))){
                        //cycle compleated
                        builder = ContentProviderOperation.newUpdate(TrainingCycles.buildTrainingCycleUri(mCycleId));
                        builder.withValue("cycle_compleated", true);
                        builder.withValue("cycle_compleated_time", currentTime);
                        builder.withValue("cycle_last_update_time", currentTime);
                        batch.add(builder.build());
                    }
                    break;
                }
                // The cursor runs past the end only when no training follows the finished one, so
                // the program and its cycle are completed together.
                if(trainingQuery.isAfterLast()){
                    //compleat program and compleat cycle
                    builder = ContentProviderOperation.newUpdate(TrainingPrograms.buildTrainingProgramUri(mProgramId));
                    builder.withValue("compleated", true);
                    builder.withValue("compleated_time", currentTime);
                    builder.withValue("program_last_update_time", currentTime);
                    batch.add(builder.build());

                    builder = ContentProviderOperation.newUpdate(TrainingCycles.buildTrainingCycleUri(mCycleId));
                    builder.withValue("cycle_compleated", true);
                    builder.withValue("cycle_compleated_time", currentTime);
                    builder.withValue("cycle_last_update_time", currentTime);
                    batch.add(builder.build());
                }

                trainingQuery.close();

                if(!batch.isEmpty()){
                    cr.applyBatch("com.aldevia", batch);
                }

                //Send total training time event
                long trainingDuration = (currentTime - mTrainingStartedTime);
                // The duration is currentTime minus the stored training_started_time, in the units
                // of Date.getTime.
                AnalyticsUtils.sendTotalTrainingTimeEvent(mContext, trainingDuration, mProgramId);
                AccountUtils.incrementTrainingCount(mContext, trainingDuration);
                
                
                //Clear PlayerState
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                // These keys leave the player stopped with no current repetition or training;
                // commit writes synchronously, here on the background thread.
                editor.putString("REPETITION_STATE", "PLAYER_STOPPED");
                editor.putString("PLAYER_REPETITION", null);
                editor.putString("PLAYER_TRAINING", null);
                editor.commit();

                return true;
            }else{
                trainingQuery.close();
            }
        } catch (Exception e) {
        }
        // Reached when no training row was found or when any exception was thrown above.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isFinished) {
        super.onPostExecute(isFinished);
        // onPostExecute runs on the UI thread, and the callback is optional.
        if(mCallback != null){
            mCallback.onTrainingFinished(isFinished);
        }
    }

    /**
     * doInBackground reads the columns by the getString and getLong indexes, which depend on this
     * column order.
     */
    private interface Query {
        String[] PROJECTION = {
                "program_id",
                "cycle_id",
                "training_id",
                "training_started_time"
        };
    }

    public interface FinishTrainingTaskCallback{
        public void onTrainingFinished(boolean isFinished);

    }
}
