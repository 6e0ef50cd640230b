/*
 * Reports whether the sets forming one exercise block of a workout are unplanned, starting from
 * the id of any set in that block. doInBackground finds the set's workout and walks the workout's
 * sets in order to find where the block starts. It then scans the block and records the unplanned
 * flags in a CheckingResult. A block is the run of consecutive ungrouped sets of one exercise or,
 * when the set has a group id, the consecutive rows carrying that group id. A missing or deleted
 * set, an empty workout or any exception yields null, and onPostExecute calls the callback only
 * with a non-null result.
 */
package com.aldevia.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;

public class CheckUnplannedSetsInExerciseTask extends AsyncTask<String, Integer, com.aldevia.util.CheckUnplannedSetsInExerciseTask.CheckingResult>
{
    /**
     * May be null, in which case the result is dropped.
     */
    private final CheckUnplannedSetsInExerciseCallback callback;

    
    public CheckUnplannedSetsInExerciseTask(CheckUnplannedSetsInExerciseCallback callback)
    {
        super();
        
        this.callback = callback;
    }

    @Override
    protected CheckingResult doInBackground(String ... params)
    {
        try
        {
            CheckingResult result = null;
            // The set id arrives as the first parameter. If none is passed, the array access
            // throws and the task returns null.
            String setToIdentifyExercise = params[0];
            
            ContentResolver cr = FitTrainer.getApplicationContextStatic().getContentResolver();
            
            Cursor cursor = cr.query(TrainerContract.TrainingSets.buildSetRepetitonUri(setToIdentifyExercise),
                    new String[] { "parent_training_id", "repetition_deleted" }, null, null, null);
            
            if(cursor.moveToFirst())
            {
                String trainingId = cursor.getString(0);
                boolean deleted = cursor.getInt(1) == 1;
                
                cursor.close();

                // A set without a workout, or one marked deleted, ends the task with null, so the
                // callback is not called.
                if(TextUtils.isEmpty(trainingId) || deleted)
                {
                    Toast.makeText(FitTrainer.getApplicationContextStatic(), R.string.set_not_found, 
                            Toast.LENGTH_LONG).show();
                    
                    return null;
                }
                
                cursor = cr.query(TrainerContract.TrainingSets.CONTENT_URI, SetQuery.PROJECTION,
                        "parent_training_id=? AND repetition_deleted=?", 
                        new String[] { trainingId, "0" }, "repetition_order_weight ASC");
                
                if(cursor.moveToFirst())
                {
                    boolean hasUnplanned = false, hasOnlyUnplanned = true;
                    // Indices follow SetQuery: 0 is the set id, 1 the exercise id, 2 the group id
                    // and 3 the unplanned flag.
                    String origExerciseId = cursor.getString(1), origRepetitionId = cursor.getString(0), origGroupId = null;
                    
                    while(!cursor.isAfterLast())
                    {
                        // remember the first set of each run of the same exercise
                        if(!origExerciseId.equals(cursor.getString(1)))
                        {
                            origExerciseId = cursor.getString(1);
                            origRepetitionId = cursor.getString(0);
                        }
                        
                        // Stopping here keeps origRepetitionId at the first set of the run that
                        // contains the target.
                        if(setToIdentifyExercise.equals(cursor.getString(0)))
                        {
                            origGroupId = cursor.getString(2);
                            
                            break;
                        }
                        
                        cursor.moveToNext();
                    }
                    
                    // An empty group id means the target is ungrouped, so its block ends at the
                    // first row with another exercise or with any group.
                    if(TextUtils.isEmpty(origGroupId))
                    {
                        // move to start exercise
                        cursor.moveToFirst();
                        
                        while(!cursor.isAfterLast() && !origRepetitionId.equals(cursor.getString(0)))
                        {
                            cursor.moveToNext();
                        }
                        
                        // hasUnplanned turns true on any unplanned row, and hasOnlyUnplanned turns
                        // false on any planned one. For flags 1, 0, 1 the result is true and
                        // false.
                        while(!cursor.isAfterLast() && origExerciseId.equals(cursor.getString(1)) && TextUtils.isEmpty(cursor.getString(2)))
                        {
                            if(cursor.getInt(3) == 1)
                            {
                                hasUnplanned = true;
                            }
                            else
                            {
                                hasOnlyUnplanned = false;
                            }
                            
                            cursor.moveToNext();
                        }
                    }
                    else // has group id
                    {
                        // move to start exercise
                        cursor.moveToFirst();
                        
                        // A grouped block starts at the first row carrying its group id in the
                        // workout, and this scan ignores exercise ids.
                        while(!cursor.isAfterLast() && !origGroupId.equals(cursor.getString(2)))
                        {
                            cursor.moveToNext();
                        }
                        
                        while(!cursor.isAfterLast() && origGroupId.equals(cursor.getString(2)))
                        {
                            if(cursor.getInt(3) == 1)
                            {
                                hasUnplanned = true;
                            }
                            else
                            {
                                hasOnlyUnplanned = false;
                            }
                            
                            cursor.moveToNext();
                        }
                    }

                    cursor.close();
                    
                    result = new CheckingResult(hasUnplanned, hasOnlyUnplanned);
                }
                else
                {
                    cursor.close();
                    
                    return null;
                }
            }
            else
            {
                cursor.close();
                
                return null;
            }
            
            return result;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            
            return null;
        }
    }
    
    @Override
    protected void onPostExecute(CheckingResult result)
    {
        // Runs on the UI thread, so the callback can touch views.
        if(result != null && callback != null)
        {
            callback.onCheckFinished(result);
        }
        
        super.onPostExecute(result);
    }

    private interface SetQuery
    {
        String[] PROJECTION = 
            {
                "set_repetition_id", 
                "set_exercise_id", 
                "group_id",
                "unplanned"
            };
    }
    
    /**
     * Holds the scan outcome in public mutable fields. As a non-static inner class, each instance
     * is tied to a task instance.
     */
    public class CheckingResult
    {
        public boolean hasUnplanned;
        public boolean hasOnlyUnplanned;
        
        public CheckingResult(boolean hasUnplanned, boolean hasOnlyUnplanned)
        {
            this.hasUnplanned = hasUnplanned;
            this.hasOnlyUnplanned = hasOnlyUnplanned;
        }
    }
    
    public static interface CheckUnplannedSetsInExerciseCallback
    {
        void onCheckFinished(CheckingResult result);
    }
}
