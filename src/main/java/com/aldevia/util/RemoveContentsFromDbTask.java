/*
 * Deletes the contents beneath a program, cycle or training in one background batch, chosen by the
 * mode given at construction (0 program, 1 cycle, 2 training). The row named by the id is kept: a
 * program loses its cycles, trainings and sets, a cycle its trainings and sets, and a training its
 * sets. The add methods query child ids right away and queue deletes that run only in the final
 * applyBatch. Any other mode queues nothing and writes nothing.
 */
package com.aldevia.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract.TrainingCycles;
import com.aldevia.provider.TrainerContract.TrainingSets;
import com.aldevia.provider.TrainerContract.Trainings;

import java.util.ArrayList;

public class RemoveContentsFromDbTask extends AsyncTask<String, Integer, String> {

    private final int mMode;
    private final Context mContext;

    public RemoveContentsFromDbTask(int mode){
        this.mMode = mode;
        // The context comes from FitTrainer's static accessor, so the caller supplies only the
        // mode.
        mContext = FitTrainer.getApplicationContextStatic();
    }

    @Override
    protected String doInBackground(String... params){

        try {
            // params[0] is the id whose contents are removed; the task returns null in every case,
            // and exceptions are only printed.
            String id = params[0];
            System.err.println("REMOVE NAX");
            ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

            // 0 - program, 1 - cycle, 2 - training
            switch(mMode){
                case 0:
                    addRemoveProgramContentsCommandsToBatch(id, batch);
                    break;
                case 1:
                    addRemoveCycleContentsCommandsToBatch(id, batch);
                    break;
                case 2:
                    addRemoveTrainingContentsCommandsToBatch(id, batch);
                    break;
            }

            if(!batch.isEmpty()){
                mContext.getContentResolver().applyBatch("com.aldevia", batch);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void addRemoveTrainingContentsCommandsToBatch(String trainingId, ArrayList<ContentProviderOperation> batch) {
        ContentProviderOperation.Builder builder;

        //add delete sets in training
        builder = ContentProviderOperation.newDelete(TrainingSets.CONTENT_URI);
        // Sets are matched by parent training id, so only the sets of this training are deleted.
        builder.withSelection("parent_training_id=?", new String[] {trainingId});
        batch.add(builder.build());


    }

    private void addRemoveCycleContentsCommandsToBatch(String cycleId, ArrayList<ContentProviderOperation> batch) {
        ContentProviderOperation.Builder builder;

        //get id's trainings in cycle
        ContentResolver cr = mContext.getContentResolver();
        Cursor trainingCursor = cr.query(Trainings.CONTENT_URI, new String[] {"training_id"},
                "parent_cycle_id=?", new String[] {cycleId}, null);
        // Each training's set delete is queued ahead of the delete of the trainings themselves,
        // while their ids can still be read.
        trainingCursor.moveToFirst();
        while(!trainingCursor.isAfterLast()){
            addRemoveTrainingContentsCommandsToBatch(trainingCursor.getString(0), batch);
            trainingCursor.moveToNext();
        }
        trainingCursor.close();

        //add delete trainings in cycle
        builder = ContentProviderOperation.newDelete(Trainings.CONTENT_URI);
        builder.withSelection("parent_cycle_id=?", new String[] {cycleId});
        batch.add(builder.build());

    }

    private void addRemoveProgramContentsCommandsToBatch(String programId, ArrayList<ContentProviderOperation> batch) {
        ContentProviderOperation.Builder builder;

        //get id's cycles in program
        ContentResolver cr = mContext.getContentResolver();
        Cursor cycleCursor = cr.query(TrainingCycles.CONTENT_URI, new String[] {"cycle_id"},
                "parent_program_id=?", new String[] {programId}, null);
        cycleCursor.moveToFirst();
        // Recursing into each cycle queues its sets and then its trainings, and the delete of the
        // program's cycles comes last.
        while(!cycleCursor.isAfterLast()){
            addRemoveCycleContentsCommandsToBatch(cycleCursor.getString(0), batch);
            cycleCursor.moveToNext();
        }
        cycleCursor.close();

        //add delete cycles in program
        builder = ContentProviderOperation.newDelete(TrainingCycles.CONTENT_URI);
        builder.withSelection("parent_program_id=?", new String[] {programId});
        batch.add(builder.build());

    }
}
