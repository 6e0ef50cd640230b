package com.aldevia.ui;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.EditSetTask;
import com.aldevia.util.Lists;
import com.aldevia.util.UpdateStatisticTask;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class SetsListFragment extends SafeRemoveListFragment implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
    
    private Uri mSetsUri;    
    /**
     * Written from InsertNewRepetitionTask once a set has been inserted.
     */
    private String mScrollToId;    
    private SetsSectionedListAdapter mAdapter;
    private ActionMode mActionMode;    
    
    public static class EditRepetitionDialogFragment extends RepetitionDialogFragment {
        
        private String mRepetitionId;
        
        public EditRepetitionDialogFragment() {
            // The title is set in the constructor so it is already in place when the base class
            // builds the dialog.
            dialogTitle = 2131493175;
        }
        
        public static EditRepetitionDialogFragment newInstance(
                String exerciseId, 
                String repetitionId, 
                float weight,
                int posRepsNumber, 
                int forcedRepsNumber, 
                int negRepsNumber, 
                boolean posRepsMaxSet, 
                boolean forcedRepsMaxSet, 
                boolean negRepsMaxSet, 
                long restBefore, 
                long executionTime, 
                boolean onTime, 
                String equipmentType,
                String tempo,
                boolean repetitionsSupported,
                boolean hideRest, 
                String weightUnit,
                String repetitonFuntionText,
                String executionTechnic,
                boolean hideExecutionTechnic){
            
            EditRepetitionDialogFragment f = new EditRepetitionDialogFragment();

            Bundle args = new Bundle();
            args.putString("set_exercise_id", exerciseId);
            args.putString("set_repetition_id", repetitionId);
            args.putString("equipment_type", equipmentType);
            args.putBoolean("on_time", onTime);
            args.putBoolean("repetitions_suported", repetitionsSupported);
            args.putBoolean("max_positive_reps", posRepsMaxSet);
            args.putBoolean("max_forced_reps", forcedRepsMaxSet);
            args.putBoolean("max_negative_reps", negRepsMaxSet);
            args.putFloat("training_projectile_weight", weight);
            args.putInt("repetitions_number", posRepsNumber);
            args.putInt("forced_repetitions_number", forcedRepsNumber);
            args.putInt("negative_repetitions_number", negRepsNumber);
            args.putLong("rest_before", restBefore);
            args.putLong("execution_time", executionTime);
            args.putString("tempo", tempo);
            args.putBoolean("HIDE_REST_TIME", hideRest);
            args.putString("program_weight_unit", weightUnit);
            args.putString("repetition_function_text", repetitonFuntionText);
            args.putString("execution_technic", executionTechnic);
            args.putBoolean("HIDE_EDIT_EXECUTION_TECHNIC", hideExecutionTechnic);
            f.setArguments(args);
            
            return f;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The id is read from the arguments rather than kept only in memory. This way it is
            // still present when the fragment is recreated.
            if (getArguments() != null) {
                mRepetitionId = getArguments().getString("set_repetition_id");
            }
            return super.onCreateDialog(savedInstanceState);
        }        

        @Override
        protected void onPositiveButtonClicked(
                float weight, 
                int posRepsNumber, 
                int forcedRepsNumber, 
                int negRepsNumber, 
                boolean posRepsMaxSet, 
                boolean forcedRepsMaxSet, 
                boolean negRepsMaxSet, 
                long restBefore, 
                long executionTime,
                boolean onTime,
                String tempo, 
                String repetitonFuntionText, 
                String executionTechnic) {
            
            editRepetition(
                    mRepetitionId, 
                    weight, 
                    posRepsNumber, 
                    forcedRepsNumber, 
                    negRepsNumber, 
                    posRepsMaxSet, 
                    forcedRepsMaxSet, 
                    negRepsMaxSet, 
                    restBefore, 
                    executionTime, 
                    onTime,
                    tempo, 
                    repetitonFuntionText,
                    executionTechnic);
        }                   

        public void editRepetition(
                String repId,
                float repWeight, 
                int posRepsNumber, 
                int forcedRepsNumber,
                int negRepsNumber,
                boolean posRepsMaxSet,
                boolean forcedRepsMaxSet,
                boolean negRepsMaxSet, 
                long restBefore,
                long executionTime,
                boolean onTime,
                String tempo,
                String repetitonFuntionText,
                String executionTechnic){

            // The edit is handed to EditSetTask, which runs asynchronously. This method returns
            // before the row has changed.
            new EditSetTask(
                    getActivity(), 
                    repId, 
                    repWeight, 
                    posRepsNumber, 
                    forcedRepsNumber, 
                    negRepsNumber, 
                    posRepsMaxSet, 
                    forcedRepsMaxSet, 
                    negRepsMaxSet, 
                    restBefore, 
                    executionTime, 
                    onTime,
                    tempo, 
                    repetitonFuntionText,
                    executionTechnic).execute();
        }
    }   
    

    public static class EditRepetitionFinishedDialogFragment extends RepetitionFinishedDialogFragment {
        
        private String mRepetitionId;
        private String mExerciseId;
        private String mEquipmentType;
        
        public EditRepetitionFinishedDialogFragment() {
            // Set in the constructor, so it also holds for instances that the framework recreates.
            editDate = true;
        }
        
        public static EditRepetitionFinishedDialogFragment newInstance(
                String repId, 
                float weight,
                int nPosReps, 
                int nForcedReps, 
                int nNegReps, 
                long restBefore, 
                long executionTime,
                boolean isOnTime,
                String equipmentType, 
                long compTime, 
                String exerciseId,
                boolean hideRest,
                String weightUnit,
                String repetitonFuntionText,
                String executionTechnic){
            
            EditRepetitionFinishedDialogFragment f = new EditRepetitionFinishedDialogFragment();
            Bundle args = new Bundle();
            args.putString("set_repetition_id", repId);
            args.putFloat("training_projectile_weight", weight);
            args.putInt("repetitions_number", nPosReps);
            args.putInt("forced_repetitions_number", nForcedReps);
            args.putInt("negative_repetitions_number", nNegReps);
            args.putLong("rest_before", restBefore);                                                            
            args.putLong("execution_time", executionTime);
            args.putBoolean("on_time", isOnTime);
            args.putString("equipment_type", equipmentType);
            args.putLong("repetition_compleated_time", compTime);
            args.putString("set_exercise_id", exerciseId);
            args.putBoolean("group_id", hideRest);
            args.putString("program_weight_unit", weightUnit);
            args.putString("repetition_function_text", repetitonFuntionText);
            args.putString("execution_technic", executionTechnic);
            f.setArguments(args);
            return f;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getArguments() != null) {
                // These values are read here because onPositiveButtonClicked needs them, and the
                // arguments survive recreation.
                mRepetitionId = getArguments().getString("set_repetition_id");
                mExerciseId = getArguments().getString("set_exercise_id");
                mEquipmentType = getArguments().getString("equipment_type");
            }
            return super.onCreateDialog(savedInstanceState);            
        }        

        @Override
        protected void onPositiveButtonClicked(
                float weight,
                int nPosReps, 
                int nForcedReps, 
                int nNegReps,
                long restBefore, 
                long executionTime, 
                long time, 
                String repetitonFuntionText, 
                boolean isOnTime, 
                String executionTechnic) {
            
            // Rest and execution time are multiplied by 1000 before storing, so 90 becomes 90000.
            // The completion time is passed on unchanged.
            editUserRepetitionData(
                    mRepetitionId,
                    weight,
                    nPosReps,
                    nForcedReps,
                    nNegReps,
                    1000 * restBefore,
                    1000 * executionTime,
                    time,
                    mEquipmentType,
                    mExerciseId,
                    repetitonFuntionText,
                    isOnTime,
                    executionTechnic);
        }                

        @Override
        protected void onNegativeButtonClicked() {
        }
        
        public void editUserRepetitionData(
                String repId,
                float nWeight, 
                int nPosReps, 
                int nForcedReps, 
                int nNegReps, 
                long restBefore, 
                long executionTime, 
                long elapsedTime, 
                String equipment_type, 
                String exercise_id,
                String repetitonFuntionText,
                boolean isOnTime,
                String executionTechnic) {
            
            // Statistics are updated from the weight, rep counts, completion time, equipment type
            // and exercise. Rest and execution time are not part of this.
            new UpdateStatisticTask(
                    repId, 
                    nWeight, 
                    nPosReps, 
                    nForcedReps, 
                    nNegReps, 
                    elapsedTime, 
                    equipment_type, 
                    exercise_id).execute();                                    
            
            // Updates only the single set row identified by repId.
            Uri uri = TrainerContract.TrainingSets.buildSetRepetitonUri(repId);
            
            ContentValues cv = new ContentValues();
            // Saving from this dialog always marks the set as completed.
            cv.put("repetition_compleated", true);
            cv.put("training_projectile_weight", nWeight);
            cv.put("repetitions_number", nPosReps);
            cv.put("forced_repetitions_number", nForcedReps);
            cv.put("negative_repetitions_number", nNegReps);
            cv.put("rest_before", restBefore);
            cv.put("repetition_function_text", repetitonFuntionText);
            cv.put("execution_time", executionTime);
            cv.put("on_time", isOnTime);
            cv.put("execution_technic", executionTechnic);
            cv.put("repetition_compleated_time", elapsedTime);
            cv.put("set_last_update_time", new Date().getTime());
            
            // An empty AsyncQueryHandler subclass is enough because no completion callback is
            // needed. It needs getActivity() to be non-null, so it must be called while the
            // fragment is attached.
            AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            };
            // The update runs off the main thread. Token -1 and the null cookie are never read
            // back.
            handler.startUpdate(-1, null, uri, cv, null, null);            
        }
    }    
    
    /**
     * Merges the chosen sets into one group and makes them contiguous in the training's order.
     * Every chosen set gets the same group id. Unchosen sets that come after the first chosen set
     * are pushed past the group. Example: rows A..F with weights 0..5 and B, D chosen. B keeps 1,
     * D gets 2, C gets 3, E 4, F 5, giving the order A, B, D, C, E, F. Rows before the first
     * chosen set keep their weights.
     */
    public static class GroupExercisesTask extends AsyncTask<String, Integer, Boolean>{
        
        private String mTrainingId = null;
        private Set<String> mSetsList = null;
        
        public GroupExercisesTask(String trainingId, Set<String> setsList){
            this.mTrainingId = trainingId;
            this.mSetsList = setsList;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Uses the application context, so the task holds no reference to an activity while it
            // runs.
            final ContentResolver cr = FitTrainer.getApplicationContextStatic().getContentResolver();            
            
            // Deleted sets are left out, so they are neither grouped nor renumbered. The ascending
            // sort is what makes "first chosen row" and "rows after it" meaningful.
            Cursor cursor = cr.query(
                    TrainerContract.TrainingSets.CONTENT_URI, 
                    new String[] {
                            "set_repetition_id",
                            "repetition_order_weight"}, 
                    "parent_training_id=? AND repetition_deleted=?", 
                    new String[] {
                            mTrainingId,
                            "0"}, 
                    "repetition_order_weight ASC");
            
            try {
                ArrayList<ContentProviderOperation> operationList = Lists.newArrayList();
                long date = new Date().getTime();
                // Both start at -1 until the first chosen row is met. orderS always holds the last
                // weight handed out, so the second pass continues from the end of the group.
                long order = -1;
                long orderS = -1;
                // The group id is the current millisecond time as text. The same instant is
                // stamped as the last update time on every row touched by this batch.
                String groupID = Long.toString(date); 
                String rowId;
                ContentProviderOperation.Builder builder;
                
                if(cursor.moveToFirst()){
                    boolean isFirst = false;
                    
                    while(!cursor.isAfterLast()){
                        rowId = cursor.getString(0);
                        
                        if(mSetsList.contains(rowId)){
                            builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                            // The first chosen row keeps its stored weight and anchors the group.
                            // Only later chosen rows get a new weight, one above the previous one.
                            if(!isFirst) {
                                order = cursor.getLong(1);
                                orderS = order;
                                isFirst = true;
                            } else {
                                order += 1;
                                orderS = order;
                                builder.withValue("repetition_order_weight", orderS);
                            }                            
                            
                            builder.withValue("group_id", groupID);
                            builder.withValue("set_last_update_time", date);
                            builder.withSelection("set_repetition_id=?", new String[] { rowId });
                            operationList.add(builder.build());     
                        }
                        
                        cursor.moveToNext(); 
                    }       
                    
                    // Second pass over the same rows. It only starts renumbering once a chosen row
                    // has been passed, so leading unchosen rows stay where they are.
                    cursor.moveToFirst();
                    isFirst = false;
                    
                    while(!cursor.isAfterLast()){
                        rowId = cursor.getString(0);
                        
                        if(mSetsList.contains(rowId)){ 
                            isFirst = true;
                        } else {
                            // Each unchosen row after the group start gets the next weight. This
                            // includes rows that sat between chosen ones, which ends up placing
                            // them after the whole group.
                            if(isFirst){
                                builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
                                orderS += 1;
                                builder.withValue("repetition_order_weight", orderS);
                                builder.withValue("set_last_update_time", date);
                                builder.withSelection("set_repetition_id=?", new String[] { rowId });
                                operationList.add(builder.build());                                 
                            }                            
                        }
                        
                        cursor.moveToNext();
                    }    
                    
                    cursor.close();
                    
                    // Nothing is written when no listed id matched a row in this training. In that
                    // case the task reports false.
                    if(!operationList.isEmpty()){
                        // All updates go in one batch, so the grouping and the renumbering are
                        // applied together.
                        cr.applyBatch("com.aldevia", operationList);
                        return true;
                    }
                }                
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including an exception thrown before the
                // explicit close.
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
            
            // Reached when the cursor is empty, nothing matched, or the batch threw.
            return false;
        }
        
    }
    
    private class EnterGroupResultsActionModeCallback implements ActionMode.Callback{

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The list is refreshed so that rows redraw for the action mode, and the add button is
            // hidden while the mode is open.
            mAdapter.notifyDataSetChanged();   
            hideFab();
            
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field marks the mode as ended. The list and the add button are then
            // restored to their normal state.
            mActionMode = null;    
            
            mAdapter.notifyDataSetChanged();   
            showHideFab();
        }
    }
    
    /**
     * Inserts a new planned set directly after the run of sets that share an exercise with the
     * current row. Every later row is then renumbered to make room for it. On success, the new
     * set's id is recorded for scrolling.
     */
    private class InsertNewRepetitionTask extends AsyncTask<String, Integer, Boolean>{
        
        private final String currentExerciseRowId;
        private final String exerciseId;
        private final String trainingId;
        private final float weight;
        private final int positiveRepsNumber;
        private final int forcedRepsNumber;
        private final int negativeRepsNumber;
        private final boolean positiveRepsOnMax;
        private final boolean forcedRepsOnMax;
        private final boolean negativeRepsOnMax;
        private final long rest;
        private final long execution;
        private final boolean working;
        private final boolean onTime;
        private final String tempo;
        private final String setInfo;
        private final String executionTechnic;
        private Context context;
        
        public InsertNewRepetitionTask(
                String currentExerciseRowId,
                String exerciseId,
                String trainingId, 
                float weight,
                int positiveRepsNumber, 
                int forcedRepsNumber,
                int negativeRepsNumber, 
                boolean positiveRepsOnMax, 
                boolean forcedRepsOnMax, 
                boolean negativeRepsOnMax, 
                long rest,
                long execution, 
                boolean working, 
                boolean onTime, 
                String tempo,
                String setInfo, 
                String executionTechnic,
                Context context){
            
            this.currentExerciseRowId = currentExerciseRowId;
            this.exerciseId = exerciseId;
            this.trainingId = trainingId;
            this.weight = weight;
            this.positiveRepsNumber = positiveRepsNumber;
            this.forcedRepsNumber = forcedRepsNumber;
            this.negativeRepsNumber = negativeRepsNumber;
            this.positiveRepsOnMax = positiveRepsOnMax; 
            this.forcedRepsOnMax = forcedRepsOnMax;
            this.negativeRepsOnMax = negativeRepsOnMax;
            this.rest = rest;
            this.execution = execution;
            this.working = working;
            this.onTime = onTime;
            this.tempo = tempo;
            this.setInfo = setInfo;
            this.executionTechnic = executionTechnic;
            this.context = context;
        }
        
        @Override
        protected Boolean doInBackground(String... params) {  
            String newVarId = null;            
            
            ContentResolver cr = context.getContentResolver();
            // Rows come back in ascending order weight. The column indexes used below refer to
            // positions in SetsQuery.PROJECTION.
            Cursor cursor = cr.query(mSetsUri, SetsQuery.PROJECTION, null, null, "repetition_order_weight ASC");            
            
            // Without rows or a current row id, nothing is inserted, yet the task still returns
            // true.
            if(cursor.getCount() > 0 && !TextUtils.isEmpty(currentExerciseRowId)){
                ArrayList<ContentProviderOperation> operationList = Lists.newArrayList();
                cursor.moveToFirst();
                String vId = null;
                String vExId = null;                                

                // Moves the cursor onto the row whose first column equals the current row id.
                while(!cursor.isAfterLast()){
                    vId =  cursor.getString(0);
                    
                    if(currentExerciseRowId.equals(vId)){
                        break;
                    }
                    
                    cursor.moveToNext();
                }
                
                // If column 33 of the current row is not empty, the task stops and inserts
                // nothing.
                vId = cursor.getString(33);
                
                if(!TextUtils.isEmpty(vId)){
                    cursor.close();
                    return false;
                }
                
                // Skip the following sets of the same exercise
                while(!cursor.isAfterLast()){
                    vExId =  cursor.getString(2);
                    vId = cursor.getString(33);
                    
                    // Stops at the first row that belongs to another exercise or has a non-empty
                    // column 33. The new set is placed in front of that row.
                    if(!exerciseId.equals(vExId) || !TextUtils.isEmpty(vId)){
                        break;
                    }
                    
                    cursor.moveToNext();
                }                
                
                long order = 0;
                
                // Reaching the end means no later row needs to move, so the set is simply
                // appended.
                if(cursor.isAfterLast()){
                    // A millisecond timestamp serves as the order weight. This puts the new set
                    // after any row with a smaller weight.
                    long time = new Date().getTime();
                    newVarId = prepareAddingNewRepetition(
                            exerciseId, 
                            trainingId, 
                            weight, 
                            positiveRepsNumber, 
                            forcedRepsNumber, 
                            negativeRepsNumber, 
                            positiveRepsOnMax, 
                            forcedRepsOnMax, 
                            negativeRepsOnMax,
                            rest, 
                            execution, 
                            working, 
                            onTime, 
                            tempo, 
                            setInfo,
                            executionTechnic,
                            time, 
                            operationList);                                          
                } else {
                    
                    try {
                        // The new set takes over the weight of the row it is inserted before. If
                        // that read fails, the weight stays 0.
                        order = cursor.getLong(11);
                    } catch (Exception e1) {
                    }
                    
                    newVarId = prepareAddingNewRepetition(
                            exerciseId, 
                            trainingId, 
                            weight, 
                            positiveRepsNumber, 
                            forcedRepsNumber, 
                            negativeRepsNumber, 
                            positiveRepsOnMax, 
                            forcedRepsOnMax, 
                            negativeRepsOnMax,
                            rest, 
                            execution, 
                            working, 
                            onTime, 
                            tempo, 
                            setInfo,
                            executionTechnic,
                            order, 
                            operationList);
                    
                    // Shift the remaining sets down by one position
                    while(!cursor.isAfterLast()){ 
                        // Each following row gets the next consecutive weight. Example: the new
                        // set takes 7, so the displaced row gets 8 and the one after it 9. Any
                        // earlier gaps after that point are closed up.
                        order += 1;
                        prepareChangingOrder(cursor.getString(1), order, operationList);
                        cursor.moveToNext();
                    }
                }
                
                try {
                    // The insert and all the order shifts go in one batch.
                    cr.applyBatch("com.aldevia", operationList);
                    
                    if(newVarId != null){                        
                        // The scroll target is set only after the batch succeeds and an insert was
                        // actually queued. This write happens on the background thread.
                        mScrollToId = newVarId;
                    }
                    
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }            
            }
            
            cursor.close(); 
            
            // True is returned even when the batch threw. Only the column 33 check above returns
            // false.
            return true;
        }
        
        private String prepareAddingNewRepetition(
                String exerciseId, 
                String trainingId, 
                float weight,
                int positiveRepsNumber, 
                int forcedRepsNumber,
                int negativeRepsNumber, 
                boolean positiveRepsOnMax, 
                boolean forcedRepsOnMax, 
                boolean negativeRepsOnMax, 
                long rest,
                long execution, 
                boolean working, 
                boolean onTime, 
                String tempo,
                String setInfo, 
                String executionTechnic,
                long order, 
                ArrayList<ContentProviderOperation> operationList){
            
            String newVarId = null;
            
            // With an empty exercise or training id, no insert is queued and null is returned.
            if(!TextUtils.isEmpty(exerciseId) && !TextUtils.isEmpty(trainingId)){
                long nsTime = new Date().getTime();
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(TrainerContract.TrainingSets.CONTENT_URI);
                // The current millisecond time serves as both the new row id and its last update
                // time. That id is the value returned for scrolling.
                builder.withValue("set_repetition_id", nsTime);
                builder.withValue("set_exercise_id", exerciseId);
                builder.withValue("working_set", working);
                builder.withValue("on_time", onTime);
                builder.withValue("tempo", tempo);
                builder.withValue("parent_training_id", trainingId);
                builder.withValue("repetition_order_weight", order);
                builder.withValue("repetition_deleted", false);
                // The entered values go into the planned columns. The set starts as not completed
                // and not deleted.
                builder.withValue("repetition_compleated", false);
                
                builder.withValue("planned_training_projectile_weight", weight);
                builder.withValue("planned_repetitions_number", positiveRepsNumber);
                builder.withValue("planned_forced_repetitions_number", forcedRepsNumber);
                builder.withValue("planned_negative_repetitions_number", negativeRepsNumber);
                builder.withValue("planned_rest_before", rest);
                builder.withValue("planned_execution_time", execution);
                
                builder.withValue("max_positive_reps", positiveRepsOnMax);
                builder.withValue("max_forced_reps", forcedRepsOnMax);
                builder.withValue("max_negative_reps", negativeRepsOnMax);
                
                builder.withValue("repetition_function_text", setInfo);
                builder.withValue("execution_technic", executionTechnic);
                builder.withValue("set_last_update_time", nsTime);
                operationList.add(builder.build());                                                 
                newVarId = Long.toString(nsTime);
            }
            
            return newVarId;
        }
    }    
    
    private static class MarkedSets{
        int setScreenNumber;
        boolean marked;
        boolean firstInGroup;
        
        public MarkedSets(int setScreenNumber, boolean marked, boolean firstInGroup){
            this.setScreenNumber = setScreenNumber;
            this.marked = marked;
            this.firstInGroup = firstInGroup;
        }
    }    
}
