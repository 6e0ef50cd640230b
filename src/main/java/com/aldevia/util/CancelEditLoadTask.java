/*
 * Reverts edited sets to their saved previous values, either every set of one workout or a range
 * of sets chosen by a marker around one anchor set. doInBackground picks the rows to touch and
 * passes each to updateElement, which asks restoreSetFromOld for an update when the row has
 * pending changes. All these updates go into one batch, and a second batch then recomputes the
 * change flag of each touched workout through updateTrainingChangesIfNeeded. onPostExecute reports
 * success or failure with a toast.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AsyncTask used to cancel changes made to sets by restoring their old values.
 * Which sets will be restored depends on the {@code applyToMarker} field.
 */
public class CancelEditLoadTask extends AsyncTask<String, Integer, Boolean>
{
    /**
     * Used for the content resolver in the background and for the toast in onPostExecute.
     */
    private Context mContext;
    /**
     * Scope selector, read only when no workout id is set. 0 is the set alone, 1 its adjacent
     * chain, 2 the same exercise in the workout, 3 in the cycle, 4 in the program and 5 the whole
     * workout. Any other value restores nothing.
     */
    private int mApplyToMarker;
    /**
     * Anchor set whose row supplies the program, cycle, workout and exercise ids that the marker
     * scopes are measured against.
     */
    private String mSetId;
    
    /**
     * When non-empty this takes precedence over mSetId and mApplyToMarker; the second constructor
     * leaves it null so the scope branch is reached.
     */
    private String mTrainingId = null;

    /**
     * Constructor used when task of restoring sets in single workout is being called.
     * @param context Context to operate on.
     * @param trainingId Workout id.
     */
    public CancelEditLoadTask(Context context, String trainingId)
    {
        mContext = context;
        mTrainingId = trainingId;
    }
    
    /**
     * Constructor used when restoring sets based on different scopes are being called.
     * @param context Context to operate on.
     * @param setId Set id used to identify the range of sets to restore, as determined by
     * {@code applyToMarker} value.
     * @param applyToMarker Integer marker determining what set ranges should be fixed.
     */
    public CancelEditLoadTask(Context context, String setId, int applyToMarker)
    {
        mContext = context;
        mSetId = setId;
        mApplyToMarker = applyToMarker;
    }
    
    @Override
    protected Boolean doInBackground(String ... params)
    {
        try
        {
            // Collects restore operations for all chosen sets so they are applied together in one
            // applyBatch call.
            ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            // A set, so a workout touched by many restored rows gets only one flag update.
            Set<String> trainingsToUpdate = new HashSet<String>();
            Cursor cursor;
            ContentResolver cr = mContext.getContentResolver();

            // TextUtils.isEmpty treats null as empty, which is how the set-scope constructor falls
            // through to the else branch.
            if(!TextUtils.isEmpty(mTrainingId)) // restoring single workout
            {
                // Rows come in the workout's set order, and deleted sets are excluded so they are
                // never restored.
                cursor = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), 
                        SetQuery.PROJECTION,
                        "parent_training_id=? AND repetition_deleted=0", new String[]{ mTrainingId }, 
                                "repetition_order_weight ASC");
                cursor.moveToFirst();

                while(!cursor.isAfterLast())
                {
                    updateElement(cursor, batch, trainingsToUpdate);
                    
                    cursor.moveToNext();
                }
                cursor.close();
            }
            else // restoring other than workout range
            {
                // Looks up the anchor set to learn which program, cycle, workout and exercise its
                // scope refers to.
                cursor = cr.query(TrainerContract.TrainingSets.buildSetRepetitonUri(mSetId),
                        new String[]
                                {
                                    "parent_program_id",
                                    "cycle_id",
                                    "training_id",
                                    "set_exercise_id"
                                }, null, null, null);
                
                // An unknown set id leaves the batch empty, so nothing is applied and the task
                // still reports success.
                if(cursor.moveToFirst()) // do nothing if no element has been found
                {
                    String programId = cursor.getString(0);
                    String cycleId = cursor.getString(1);
                    String trainingId = cursor.getString(2);
                    String exerciseId = cursor.getString(3);

                    // Closed before the variable is reused for the scope query.
                    cursor.close();
                    
                    switch(mApplyToMarker)
                    {
                        case 5: // every set of the workout
                            cursor = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), 
                                    SetQuery.PROJECTION,
                                    "parent_training_id=? AND repetition_deleted=0",
                                    new String[] { trainingId }, 
                                    "repetition_order_weight ASC");
                            cursor.moveToFirst();

                            while(!cursor.isAfterLast())
                            {
                                updateElement(cursor, batch, trainingsToUpdate);
                                
                                cursor.moveToNext();
                            }
                            cursor.close();
                            break;
                        case 1: // select all sets before 
                            // and after the "target" which are connected with this "target" in chain
                            cursor = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), 
                                    SetQuery.PROJECTION,
                                    "parent_training_id=? AND repetition_deleted=0",
                                    new String[] { trainingId }, 
                                    "repetition_order_weight ASC");

                            cursor.moveToFirst();

                            while(!cursor.isAfterLast())
                            {
                                // The scan runs in order until it reaches the anchor row. From
                                // there it walks back to the start of the anchor's chain and then
                                // forward to its end.
                                if(mSetId.equals(cursor.getString(0)))
                                {
                                    // Column 4 is group_id. A grouped anchor chains only with rows
                                    // of its exercise that carry the same group, and an ungrouped
                                    // one only with ungrouped rows of its exercise.
                                    String parentGroupId = cursor.getString(4);

                                    if(TextUtils.isEmpty(parentGroupId))
                                    {
                                        // Example: rows A, B and C belong to the exercise and have
                                        // no group, D belongs to another exercise, and C is the
                                        // anchor. The walk passes C, B and A and ends before the
                                        // first row.
                                        while(!cursor.isBeforeFirst() && exerciseId.equals(
                                                cursor.getString(1)) && TextUtils.isEmpty(
                                                        cursor.getString(4)))
                                        {
                                            cursor.moveToPrevious();
                                        }

                                        // Stepping past the first row leaves the cursor before it,
                                        // so it is put on the first row. Otherwise it sits on the
                                        // first non-matching row and steps forward one. In the
                                        // example it lands on A.
                                        if(cursor.isBeforeFirst())
                                        {
                                            cursor.moveToFirst();
                                        }
                                        else
                                        {
                                            cursor.moveToNext();
                                        }
                                        

                                        // In the example this restores A, B and C and stops at D,
                                        // the first row outside the chain.
                                        while(!cursor.isAfterLast() && exerciseId.equals(
                                                cursor.getString(1)) && TextUtils.isEmpty(
                                                        cursor.getString(4)))
                                        {
                                            updateElement(cursor, batch, trainingsToUpdate);
                                            
                                            cursor.moveToNext();
                                        }
                                    }
                                    else
                                    {
                                        // Same back-then-forward walk as above, matching on the
                                        // anchor's group id instead of an empty group.
                                        while(!cursor.isBeforeFirst() && exerciseId.equals(
                                                cursor.getString(1)) && parentGroupId.equals(cursor.getString(4)))
                                        {
                                            cursor.moveToPrevious();
                                        }

                                        if(cursor.isBeforeFirst())
                                        {
                                            cursor.moveToFirst();
                                        }
                                        else
                                        {
                                            cursor.moveToNext();
                                        }
                                        

                                        while(!cursor.isAfterLast() && exerciseId.equals(
                                                cursor.getString(1)) && parentGroupId.equals(cursor.getString(4)))
                                        {
                                            updateElement(cursor, batch, trainingsToUpdate);
                                            
                                            cursor.moveToNext();
                                        }
                                    }
                                }

                                // If the chain reached the last row, moveToNext leaves the cursor
                                // after the last row and the outer loop ends.
                                cursor.moveToNext();
                            }    
                            cursor.close();
                            break;
                        case 2: // sets of the same exercise in the workout
                            cursor = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), 
                                    SetQuery.PROJECTION,
                                    "parent_training_id=? AND repetition_deleted=0",
                                    new String[] { trainingId }, 
                                    "repetition_order_weight ASC");
                            cursor.moveToFirst();

                            while(!cursor.isAfterLast())
                            {
                                // Column 1 is set_exercise_id. Only rows sharing the anchor's
                                // exercise are restored, wherever they sit in the workout.
                                if(exerciseId.equals(cursor.getString(1)))
                                {
                                    updateElement(cursor, batch, trainingsToUpdate);
                                }

                                cursor.moveToNext();
                            }    
                            cursor.close();

                            break;
                        case 3: // sets of the same exercise in the cycle
                            // Ordering by workout and then by set order walks the cycle's sets
                            // workout by workout.
                            cursor = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), 
                                    SetQuery.PROJECTION,
                                    "cycle_id=? AND repetition_deleted=0",
                                    new String[] { cycleId }, 
                                    "training_order_weight ASC,repetition_order_weight ASC");
                            cursor.moveToFirst();

                            while(!cursor.isAfterLast())
                            {
                                if(exerciseId.equals(cursor.getString(1)))
                                {
                                    updateElement(cursor, batch, trainingsToUpdate);
                                }

                                cursor.moveToNext();
                            }    
                            cursor.close();

                            break;
                        case 4: // sets of the same exercise in the program
                            // Uses the program id from the anchor row, so sets of every cycle in
                            // that program are scanned and filtered by exercise below.
                            cursor = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), 
                                    SetQuery.PROJECTION,
                                    "program_id=? AND repetition_deleted=0",
                                    new String[] { programId }, 
                                    "cycle_order_weight ASC,training_order_weight ASC,repetition_order_weight ASC");
                            cursor.moveToFirst();

                            while(!cursor.isAfterLast())
                            {
                                if(exerciseId.equals(cursor.getString(1)))
                                {
                                    updateElement(cursor, batch, trainingsToUpdate);
                                }

                                cursor.moveToNext();
                            }    
                            cursor.close();
                            break;
                        case 0: // only the given set
                            // Queries the anchor by id again to get the full projection. A deleted
                            // anchor yields no row, so nothing is restored.
                            cursor = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), 
                                    SetQuery.PROJECTION,
                                    "set_repetition_id=? AND repetition_deleted=0",
                                    new String[] { mSetId },
                                    "repetition_order_weight ASC");

                            if(cursor.moveToFirst())
                            {
                                updateElement(cursor, batch, trainingsToUpdate);
                            }
                            cursor.close();
                            break;
                        default:
                            break;
                    }
                }
                else // does nothing, no element has been found
                {    
                    cursor.close();
                }
            }

            // The flag pass runs only when at least one set was restored, so workouts whose sets
            // had no pending changes keep their flag and timestamp.
            if(!batch.isEmpty())
            {
                cr.applyBatch("com.aldevia", batch);

                // A fresh list is needed because the first batch has already been applied and its
                // operations must not run again.
                batch = Lists.newArrayList();

                for(String trId : trainingsToUpdate)
                {
                    // Runs after the first batch is applied, so the has_changes query inside
                    // already sees the restored sets as unchanged.
                    CancelEditLoadTask.updateTrainingChangesIfNeeded(trId, batch, mContext);
                }

                if(!batch.isEmpty())
                {
                    cr.applyBatch("com.aldevia", batch);
                }
            }
            return true;
        }
        catch(Exception e)
        {
            // Any failure while querying or applying returns false, which shows the not-cancelled
            // toast.
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the UI thread after the background work, so the toast can be shown here.
        if(result)
        {
            Toast.makeText(mContext, R.string.edit_load_cancelled, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(mContext, R.string.edit_load_not_cancelled, Toast.LENGTH_LONG).show();
        }
        
        super.onPostExecute(result);
    }

    private interface SetQuery
    {
        /**
         * Read by index: 0 is the set id, 1 the exercise id, 2 the workout id, 3 has_changes and 4
         * group_id.
         */
        String[] PROJECTION = {
                "set_repetition_id", 
                "set_exercise_id",
                "parent_training_id",
                "has_changes",
                "group_id" };
    }
    
    /**
     * Queues a restore only for rows flagged with pending changes, but records every visited row's
     * workout so that workout's flag is recomputed.
     */
    private void updateElement(Cursor cursor, List<ContentProviderOperation> batch, Set<String> trainingsToUpdate)
    {
        String setId = cursor.getString(0);

        if(cursor.getInt(3) == 1) // if has changes
        {
            restoreSetFromOld(setId, batch, mContext);
        }
        
        trainingsToUpdate.add(cursor.getString(2));
    }
    
    /**
     * Always appends exactly one update. has_set_changes becomes true if any non-deleted set of
     * the workout still has has_changes set, otherwise false, and the last update time becomes
     * now. The batch that cleared set flags must be applied first, or this query still sees those
     * flags.
     */
    public static void updateTrainingChangesIfNeeded(String trainingId, List<ContentProviderOperation> batch, Context context)
    {
        ContentResolver cr = context.getContentResolver();
        // check if the training still has changed sets
        Cursor cursor = cr.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(),
                CancelEditLoadTask.SetQuery.PROJECTION,
                "training_id=? AND has_changes=1 AND repetition_deleted=0", new String[] { trainingId }, null);

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.Trainings.CONTENT_URI);

        // Only whether a row exists matters here; none of the returned columns are read.
        if(!cursor.moveToFirst()) // set training has changes to false
        {
            builder.withValue("has_set_changes", false);
        }
        else // training still has changed sets
        {
            builder.withValue("has_set_changes", true);
        }

        builder.withValue("training_last_update_time", new Date().getTime());
        builder.withSelection("training_id=?", new String[] { trainingId });

        batch.add(builder.build());

        cursor.close();   
    }
    
    /**
     * The order here must match the indices read in restoreSetFromOld, where the old value at each
     * index is written back to the current column at the same position.
     */
    public interface RestoreSetQuery
    {
        String[] PROJECTION = {
                "old_max_positive_reps",
                "old_max_forced_reps",
                "old_max_negative_reps",
                "old_tempo",
                "old_on_time",
                "old_working_set",
                "old_training_projectile_weight",
                "old_repetitions_number",
                "old_forced_repetitions_number",
                "old_negative_repetitions_number",
                "old_rest_before",
                "old_execution_time" };
    }
    
    /**
     * Appends one update that copies the saved old values into the current and planned columns of
     * the set, clears has_changes and stamps the update time. A set id with no row adds nothing.
     */
    public static void restoreSetFromOld(String setId, List<ContentProviderOperation> batch, Context context)
    {
        ContentResolver cr = context.getContentResolver();
        
        Cursor cursor = cr.query(TrainerContract.TrainingSets.CONTENT_URI, CancelEditLoadTask.RestoreSetQuery.PROJECTION, 
                "set_repetition_id=?", new String[] { setId }, null);
        
        if(cursor.moveToFirst()) // do nothing if element is not found
        {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
            
            // Every value is read as a string, whatever its stored type, and written back as that
            // string.
            builder.withValue("max_positive_reps", cursor.getString(0));
            builder.withValue("max_forced_reps", cursor.getString(1));
            builder.withValue("max_negative_reps", cursor.getString(2));
            builder.withValue("tempo", cursor.getString(3));
            builder.withValue("on_time", cursor.getString(4));
            builder.withValue("working_set", cursor.getString(5));
            builder.withValue("planned_training_projectile_weight", cursor.getString(6));
            builder.withValue("planned_repetitions_number", cursor.getString(7));
            builder.withValue("planned_forced_repetitions_number", cursor.getString(8));
            builder.withValue("planned_negative_repetitions_number", cursor.getString(9));
            builder.withValue("planned_rest_before", cursor.getString(10));
            builder.withValue("planned_execution_time", cursor.getString(11));
            
            // Clearing this flag is what lets updateTrainingChangesIfNeeded later see the workout
            // as unchanged once all its sets are restored.
            builder.withValue("has_changes", false);
            
            builder.withValue("set_last_update_time", new Date().getTime());
            
            builder.withSelection("set_repetition_id=?", new String[] { setId });
            
            batch.add(builder.build());
        }
        
        cursor.close();
    }
}
