/*
 * Resets a finished workout so it can be done again, using a single batch applied through the
 * content resolver. The workout row is marked not completed and its start and finish times are
 * cleared. Unplanned sets are marked deleted, completed planned sets are marked not completed, and
 * every row is stamped with one shared time. The result says whether any planned set is left, and
 * onPostExecute hands it to the callback unless the work failed.
 */
package com.aldevia.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.aldevia.provider.TrainerContract;

import java.util.ArrayList;
import java.util.Date;

public class ClearFinishedTrainingTask extends AsyncTask<String, Integer, Boolean>
{
    private ClearFinishdTrainingTaskCallback mCallback;
    
    private Context mContext;
    
    public ClearFinishedTrainingTask(Context context, ClearFinishdTrainingTaskCallback callback)
    {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        try
        {
            boolean trainingWillHaveSetsAfterClear = false;
            // The workout id arrives as the first parameter.
            String trainingId = params[0];
            
            ContentResolver cr = mContext.getContentResolver();
            // One timestamp for every row, so the workout and its sets record the same update
            // time.
            long time = new Date().getTime();
            
            ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            
            // mark training as not completed
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.Trainings.buildTrainingUri(trainingId));
            ContentValues values = new ContentValues();
            values.put("training_compleated", false);
            values.putNull("training_compleated_time");
            values.putNull("training_started_time");
            values.put("training_last_update_time", time);
            builder.withValues(values);
            
            batch.add(builder.build());
            
            // update related sets
            Cursor cursor = cr.query(TrainerContract.TrainingSets.CONTENT_URI, ClearFinishedTrainingTask.Query.PROJECTION,
                    "parent_training_id=? AND repetition_deleted=0", 
                    new String[] {  trainingId }, null);
            
            boolean setUnlanned, setCompleated;
            String setId;
            if(cursor.moveToFirst())
            {
                while(!cursor.isAfterLast())
                {
                    setUnlanned = cursor.getInt(2) == 1;
                    setCompleated = cursor.getInt(1) == 1;
                    setId = cursor.getString(0);
                    
                    // The unplanned check comes first, so an unplanned set is deleted even if it
                    // was completed.
                    if(setUnlanned)
                    {
                        builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(setId));
                        builder.withValue("repetition_deleted", true);
                        builder.withValue("set_last_update_time", time);
                        
                        batch.add(builder.build());
                    }
                    else if(setCompleated)
                    {
                        // Only planned sets survive the clear, so they alone decide the result. A
                        // workout with only unplanned sets returns false.
                        trainingWillHaveSetsAfterClear = true;
                        
                        builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(setId));
                        builder.withValue("repetition_compleated", false);
                        builder.withValue("set_last_update_time", time);
                        
                        batch.add(builder.build());
                    }
                    else // planned set not yet completed
                    {
                        trainingWillHaveSetsAfterClear = true;
                    }
                    
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // The batch always holds the workout update, so it is applied even when the workout
            // has no sets.
            if(!batch.isEmpty())
            {
                cr.applyBatch("com.aldevia", batch);
            }
            
            return trainingWillHaveSetsAfterClear;
        }
        catch(Exception e)
        {
            // Null signals failure, so onPostExecute skips the callback.
            return null;
        }
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);
        
        if(result != null && mCallback != null)
        {
            mCallback.onTrainingCleared(result);
        }
    }

    private interface Query
    {
        /**
         * Read by index: 0 is the set id, 1 the completed flag and 2 the unplanned flag.
         */
        String[] PROJECTION = { "set_repetition_id", "repetition_compleated", 
                "unplanned" };
    }
    
    public static interface ClearFinishdTrainingTaskCallback
    {
        void onTrainingCleared(boolean trainingWillHaveSetsAfterClear);
    }
}
