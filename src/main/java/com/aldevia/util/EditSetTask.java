/*
 * Saves an edited set's planned values and works out whether the set still differs from its
 * pre-edit snapshot. doInBackground reads the set row once. If has_changes is already 1, it
 * compares the new values with the old_* columns; otherwise it queues EditLoadTask.copySetToOld
 * and compares with the current planned columns. It then applies one batch that writes every
 * planned value and the resulting has_changes flag. After that batch is applied, a second batch
 * from CancelEditLoadTask.updateTrainingChangesIfNeeded is built and applied for the parent
 * training.
 */
package com.aldevia.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevia.provider.TrainerContract;

import java.util.ArrayList;
import java.util.Date;

/**
 * The String varargs and progress type are not used; all input comes from the constructor as final
 * fields, which are read on the background thread.
 */
public class EditSetTask extends AsyncTask<String, Integer, Boolean>{

	/**
	 * Used only to get the ContentResolver and to pass to the EditLoadTask and CancelEditLoadTask
	 * helpers.
	 */
	private final Context mContext;
	
	private final String mSetId;
	
	private final float mRepetitionWeight;
	
	private final int mPositiveRepsNumber;
	
	private final int mForcedRepsNumber;
	
	private final int mNegativeRepsNumber;
	
	private final boolean mPositiveRepsOnMax;

	private final boolean mForcedRepsOnMax;
	
	private final boolean mNegativeRepsOnMax;
	
	private final long mRestBeforeRepetition;
	
	private final long mExecutionTime;
	
	private final boolean mOnTime;
	
	private final String mTempo;
	
	/**
	 * mSetInfo and mExecutionTechnic are written but never compared, so editing only these leaves
	 * has_changes decided by the other fields.
	 */
	private final String mSetInfo;
	
	private final String mExecutionTechnic;
	
	public EditSetTask(Context context, String setId, float repetitionWeight, int positiveRepsNumber, int forcedRepsNumber,
			int negativeRepsNumber, boolean positiveRepsOnMax, boolean forcedRepsOnMax, boolean negativeRepsOnMax, long restBeforeRepetition, long executionTime,
			boolean onTime, String tempo, String setInfo, String executionTechnic){
		
		mContext = context;
		
		mSetId = setId;
		
		mRepetitionWeight = repetitionWeight;
		
		mPositiveRepsNumber = positiveRepsNumber;
		mForcedRepsNumber = forcedRepsNumber;
		mNegativeRepsNumber = negativeRepsNumber;
		mPositiveRepsOnMax = positiveRepsOnMax;
		mForcedRepsOnMax = forcedRepsOnMax;
		mNegativeRepsOnMax = negativeRepsOnMax;
		
		mRestBeforeRepetition = restBeforeRepetition;
		mExecutionTime = executionTime;
		mOnTime = onTime;
		
		mTempo = tempo;
		
		mSetInfo = setInfo;
		
		mExecutionTechnic = executionTechnic;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		// Any exception is printed and swallowed. This includes a NullPointerException when
		// ContentResolver.query returns null.
		try{
			ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
			
			ContentResolver cr = mContext.getContentResolver();
			
			Uri dataUri = TrainerContract.TrainingSets.buildSetRepetitonUri(mSetId);
			
			Cursor cursor = cr.query(dataUri, SetQuery.PROJECTION, null, null, null);
			
			// Only the first row is used; if the set id matches no row, nothing is written.
			if(cursor.moveToFirst()){
				
				boolean hasChanges = false;
				boolean updateCycles = false;
				
				// A has_changes of 1 means the old_* columns already hold the values from before
				// the first edit, so the comparison below is against that snapshot rather than the
				// current plan.
				if(cursor.getInt(0) == 1){
					hasChanges = true;
				}
				
				
				if(hasChanges){
					
					boolean positiveRepsOnMax = cursor.getInt(5) == 1?true:false;
					boolean forcedRepsOnMax = cursor.getInt(6) == 1?true:false;
					boolean negativeRepsOnMax = cursor.getInt(7) == 1?true:false;
					
					boolean onTime = cursor.getInt(10) == 1?true:false;
					String tempo = cursor.getString(11);
					
					// The chain stops at the first field that differs, since one difference is
					// enough. Comparison is exact, including the float weight. Example: old reps
					// are 10, an earlier edit saved 12 (has_changes 1), and this edit sets 10
					// again with everything else matching; updateCycles stays false and
					// has_changes is cleared below.
					if(mRepetitionWeight != cursor.getFloat(1)){
						updateCycles = true;
					} else if(mPositiveRepsNumber != cursor.getInt(2)){
						updateCycles = true;
					} else if(mForcedRepsNumber != cursor.getInt(3)){
						updateCycles = true;
					} else if(mNegativeRepsNumber != cursor.getInt(4)){
						updateCycles = true;
					} else if(mPositiveRepsOnMax != positiveRepsOnMax){
						updateCycles = true;
					} else if(mForcedRepsOnMax != forcedRepsOnMax){
						updateCycles = true;
					} else if(mNegativeRepsOnMax != negativeRepsOnMax){
						updateCycles = true;
					} else if(mRestBeforeRepetition != cursor.getLong(8)){
						updateCycles = true;
					} else if(mExecutionTime != cursor.getLong(9)){
						updateCycles = true;
					} else if(mOnTime != onTime){
						updateCycles = true;
					} else if(mTempo != null && !mTempo.equals(tempo)){
						updateCycles = true;
					} else if(mTempo == null && !TextUtils.isEmpty(tempo)){
						updateCycles = true;
					}
				} else {
					// With no pending changes, the current values become the baseline.
					// copySetToOld's operations are queued ahead of the update in the same batch,
					// so they apply before the planned columns are overwritten.
					EditLoadTask.copySetToOld(mSetId, batch, mContext);
					
					boolean positiveRepsOnMax = cursor.getInt(16) == 1?true:false;
					boolean forcedRepsOnMax = cursor.getInt(17) == 1?true:false;
					boolean negativeRepsOnMax = cursor.getInt(18) == 1?true:false;
					
					boolean onTime = cursor.getInt(21) == 1?true:false;
					String tempo = cursor.getString(22);
					
					// Here the comparison uses columns 12 to 22, which still hold the pre-edit
					// planned values.
					if(mRepetitionWeight != cursor.getFloat(12)){
						updateCycles = true;
					} else if(mPositiveRepsNumber != cursor.getInt(13)){
						updateCycles = true;
					} else if(mForcedRepsNumber != cursor.getInt(14)){
						updateCycles = true;
					} else if(mNegativeRepsNumber != cursor.getInt(15)){
						updateCycles = true;
					} else if(mPositiveRepsOnMax != positiveRepsOnMax){
						updateCycles = true;
					} else if(mForcedRepsOnMax != forcedRepsOnMax){
						updateCycles = true;
					} else if(mNegativeRepsOnMax != negativeRepsOnMax){
						updateCycles = true;
					} else if(mRestBeforeRepetition != cursor.getLong(19)){
						updateCycles = true;
					} else if(mExecutionTime != cursor.getLong(20)){
						updateCycles = true;
					} else if(mOnTime != onTime){
						updateCycles = true;
					} else if(mTempo != null && !mTempo.equals(tempo)){
						updateCycles = true;
					} else if(mTempo == null && !TextUtils.isEmpty(tempo)){
						updateCycles = true;
					}
					
					// Prints each new value beside the stored planned value on standard error;
					// this does not affect what is written.
					System.err.println(""+mRepetitionWeight+" : "+cursor.getFloat(12));
					System.err.println(""+mPositiveRepsNumber+" : "+cursor.getInt(13));
					System.err.println(""+mForcedRepsNumber+" : "+cursor.getInt(14));
					System.err.println(""+mNegativeRepsNumber+" : "+cursor.getInt(15));
					System.err.println(""+mPositiveRepsOnMax+" : "+positiveRepsOnMax);
					System.err.println(""+mForcedRepsOnMax+" : "+forcedRepsOnMax);
					System.err.println(""+mNegativeRepsOnMax+" : "+negativeRepsOnMax);
					System.err.println(""+mRestBeforeRepetition+" : "+cursor.getLong(19));
					System.err.println(""+mExecutionTime+" : "+cursor.getLong(20));
					System.err.println(""+mOnTime+" : "+onTime);
					System.err.println(""+mTempo+" : "+tempo);
				}
				
				// The update targets the table URI and picks the row by set_repetition_id. It
				// writes every planned field, changed or not, plus a fresh last-update time.
				ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
				builder.withValue("planned_training_projectile_weight", mRepetitionWeight);
				builder.withValue("planned_repetitions_number", mPositiveRepsNumber);
				builder.withValue("planned_forced_repetitions_number", mForcedRepsNumber);
				builder.withValue("planned_negative_repetitions_number", mNegativeRepsNumber);
				builder.withValue("max_positive_reps", mPositiveRepsOnMax);
				builder.withValue("max_forced_reps", mForcedRepsOnMax);
				builder.withValue("max_negative_reps", mNegativeRepsOnMax);
				builder.withValue("planned_rest_before", mRestBeforeRepetition);
				builder.withValue("planned_execution_time", mExecutionTime);
				builder.withValue("on_time", mOnTime);
				builder.withValue("tempo", mTempo);
				builder.withValue("repetition_function_text", mSetInfo);
				// has_changes stores the comparison outcome, so it returns to false when an edit
				// restores every compared field to the snapshot.
				if(updateCycles){
					builder.withValue("has_changes", true);
				} else {
					builder.withValue("has_changes", false);
				}
				builder.withValue("execution_technic", mExecutionTechnic);
				builder.withValue("set_last_update_time", new Date().getTime());
				builder.withSelection("set_repetition_id=?", new String[]{mSetId});
				batch.add(builder.build());
				
				// The parent training id is read before the cursor is closed because the follow-up
				// batch needs it.
				String trainingId = cursor.getString(23);
				
				cursor.close();
				
				if(!batch.isEmpty()){
					cr.applyBatch("com.aldevia", batch);
					
					// A fresh list is filled only after the first batch is applied, so the
					// training-level helper works against the rows as just updated.
					batch = Lists.newArrayList();
					CancelEditLoadTask.updateTrainingChangesIfNeeded(trainingId, batch, mContext);
					
					if(!batch.isEmpty()){
						cr.applyBatch("com.aldevia", batch);
					}
				}
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The result is false on every path, whether the work succeeded or threw.
		return false;
	}
	
	private interface SetQuery {
		/**
		 * Positions match the cursor indexes read above: 0 is has_changes, 1 to 11 the old_*
		 * snapshot, 12 to 22 the current planned values and 23 the parent training id.
		 */
		String[] PROJECTION = {
				
				"has_changes",
				
				 // 1
				"old_training_projectile_weight",
				
				 // 2
				"old_repetitions_number",
				
				 // 3
				"old_forced_repetitions_number",
				
				 // 4
				"old_negative_repetitions_number",
				
				 // 5
				"old_max_positive_reps",
				
				 // 6
				"old_max_forced_reps",
				
				 // 7
				"old_max_negative_reps",
				
				 // 8
				"old_rest_before",
				
				 // 9
				"old_execution_time",
				
				 // 10
				"old_on_time",
				
				 // 11
				"old_tempo",
				
				 // 12
				"planned_training_projectile_weight",
				
				 // 13
				"planned_repetitions_number",
				
				 // 14
				"planned_forced_repetitions_number",
				
				 // 15
				"planned_negative_repetitions_number",
				
				 // 16
				"max_positive_reps",
				
				 // 17
				"max_forced_reps",
				
				 // 18
				"max_negative_reps",
				
				 // 19
				"planned_rest_before",
				
				 // 20
				"planned_execution_time",
				
				 // 21
				"on_time",
				
				 // 22
				"tempo",
				
				// 23
				"parent_training_id",
				
				// 24
				"has_set_changes",
		};
		
		
	}
}
