/*
 * Marks a set repetition as finished and moves the player to the next unfinished set of the same
 * training. doInBackground looks up the finished set and, unless finishing is skipped, queues its
 * completion update and starts a statistics task. It then walks the program's planned sets in
 * order to find the successor. When one exists, the program, cycle and training are reopened as
 * needed and the successor gets start and rest-start times, all in one batch. Player state is kept
 * in default SharedPreferences, and the found id, or null, reaches the callback in onPostExecute.
 */
package com.aldevia.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;

import java.util.ArrayList;
import java.util.Date;

public class FinishSetAndStartNextTask extends AsyncTask<String, Integer, String> {
	
	/**
	 * Receives the id of the set that was started, or null when there is no successor, the input
	 * id is empty, or an exception occurred.
	 */
	public interface FinishSetAndStartNextTaskCallback {
		public void onOperationFinished(String startedSetId);
	}
	
	private final String mRepetitionId;
	private final long mFinishedTime;
	private final boolean mRestTimeSetted;
	private final long mActualRestTime;
	private final long mActualExecutionTime;
	/**
	 * False in every constructor, so the search below steps only one row past the finished set,
	 * even when that set belongs to a group.
	 */
	private final boolean mSkipSetsInSuperset;
	private final boolean mSkipSetFinishing;
	private final FinishSetAndStartNextTaskCallback mCallback;
	
	/**
	 * Only advances to the next set: with mSkipSetFinishing true, the given set is not marked
	 * complete, no statistics run and PLAYER_REST_STARTED is left unchanged.
	 */
	public FinishSetAndStartNextTask(String repetitionId, FinishSetAndStartNextTaskCallback callback){
		mRestTimeSetted = false;
		mActualRestTime = 0;
		mRepetitionId = repetitionId;
		mActualExecutionTime = 0;
		mFinishedTime = 0;
		mSkipSetsInSuperset = false;
		mSkipSetFinishing = true;
		
		mCallback = callback;
	}
	
	/**
	 * Finishes the set now with the measured execution time. rest_before is not written because
	 * mRestTimeSetted is false.
	 */
	public FinishSetAndStartNextTask(String repetitionId, long actualExecutionTime, FinishSetAndStartNextTaskCallback callback){
		mRestTimeSetted = false;
		mActualRestTime = 0;
		mRepetitionId = repetitionId;
		mActualExecutionTime = actualExecutionTime;
		mFinishedTime = new Date().getTime();
		mSkipSetsInSuperset = false;
		mSkipSetFinishing = false;
		
		mCallback = callback;
	}
	
	/**
	 * Same as the finishing constructor above, but also stores actualRestTime into rest_before.
	 */
	public FinishSetAndStartNextTask(String repetitionId, long actualRestTime, long actualExecutionTime, FinishSetAndStartNextTaskCallback callback){
		mRestTimeSetted = true;
		mActualRestTime = actualRestTime;
		mRepetitionId = repetitionId;
		mActualExecutionTime = actualExecutionTime;
		mFinishedTime = new Date().getTime();
		mSkipSetsInSuperset = false;
		mSkipSetFinishing = false;
		
		mCallback = callback;
	}

	@Override
	protected String doInBackground(String... params) {
		if(TextUtils.isEmpty(mRepetitionId)){
			return null;
		}
		
		try{
			Context context = FitTrainer.getApplicationContextStatic();
			ContentResolver cr = context.getContentResolver();
			
			Uri dataUri = TrainerContract.TrainingSets.buildRepetitonAllDataUri();
			Cursor cursor = cr.query(dataUri, Query.PROJECTION, "set_repetition_id=?", 
					new String[]{mRepetitionId}, null);
			
			String startedSetId = null;
			
			// If no row matches the id, the task returns null without writing anything or changing
			// preferences.
			if(cursor.moveToFirst()){
				
				float weight = cursor.getFloat(0);
				int repsNumber = cursor.getInt(1);
				int forcedRepsNumber = cursor.getInt(2);
				int negativeRepsNumber = cursor.getInt(3);
				
				String exerciseId = cursor.getString(4);
				String equipmentType = cursor.getString(5);
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				
				ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
				
				// The completion update copies the planned weight and repetition counts into the
				// actual columns. PLAYER_REST_STARTED is committed at once, before the batch is
				// applied.
				if(!mSkipSetFinishing){
					settings.edit().putLong("PLAYER_REST_STARTED", mFinishedTime).commit();
					
					(new UpdateStatisticTask(mRepetitionId, weight, repsNumber, forcedRepsNumber, negativeRepsNumber, mFinishedTime, equipmentType, exerciseId)).execute();
					
					ContentValues cv = new ContentValues();
					cv.put("repetition_compleated", true);
					cv.put("training_projectile_weight", weight);
					cv.put("repetitions_number", repsNumber);
					cv.put("forced_repetitions_number", forcedRepsNumber);
					cv.put("negative_repetitions_number", negativeRepsNumber);
					if(mRestTimeSetted){
						cv.put("rest_before", mActualRestTime);
					}
					cv.put("execution_time", mActualExecutionTime);
					cv.put("repetition_compleated_time", mFinishedTime);
					cv.put("set_last_update_time", new Date().getTime());
					
					ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(mRepetitionId));
					builder.withValues(cv);
					batch.add(builder.build());
				}
				
				long currentTime = (new Date()).getTime();
				
				String cycleId = cursor.getString(11);
				
				boolean isProgramCompleated = (cursor.getInt(12) == 1);
				boolean isCycleCompleated = (cursor.getInt(13) == 1);
				boolean isTrainingCompleated = (cursor.getInt(14) == 1);
				
				boolean isProgramStarted = cursor.getString(15) == null?false:true;
				boolean isCycleStarted = cursor.getString(16) == null?false:true;
				boolean isTrainingStarted = cursor.getString(17) == null?false:true;
				
				String programId = cursor.getString(6);
				String trainingId = cursor.getString(7);
				
				cursor.close();
				
				dataUri = TrainerContract.TrainingSets.buildRepetitonAllDataUri();
				
				// Lists every non-deleted, planned set of the whole program in playback order. The
				// successor may therefore lie in another training, which is filtered out below.
				cursor = cr.query(dataUri, Query.PROJECTION, "program_id=? AND repetition_deleted=0 AND unplanned=0", 
						new String[]{programId}, "program_order_weight ASC,"
						+"cycle_order_weight ASC,"
						+"training_order_weight ASC,"
						+"repetition_order_weight ASC");
				
				cursor.moveToFirst();
				
				// The loop only locates the finished set's row and breaks right after examining
				// what follows it. If that set is missing from this list, for example because it
				// is deleted or unplanned, the loop runs off the end and startedSetId stays null.
				while(!cursor.isAfterLast()){
					if(!mRepetitionId.equals(cursor.getString(8))){
						cursor.moveToNext();
						continue;
					}

					String groupId = cursor.getString(9);
					if(TextUtils.isEmpty(groupId) || !mSkipSetsInSuperset){ 
						
						cursor.moveToNext();
					} else {
						while(!cursor.isAfterLast() && groupId.equals(cursor.getString(9))) {
							cursor.moveToNext();
						}
					}

					// Example: rows A(done), B(finished), C(done), D(open) in one training give
					// startedSetId D. If D belonged to the next training, the result would be null
					// and the player stops.
					while(!cursor.isAfterLast() && cursor.getInt(10) == 1){ // skip already performed reps;
						cursor.moveToNext();
					}
					
					if (!cursor.isAfterLast()) {
						// the next set is taken only from the same training
						if (trainingId.equals(cursor.getString(7))) {
							startedSetId = cursor.getString(8);
						}
					}

					break;
				}
				
				cursor.close();
				
				//check if end of training is achived
				if(TextUtils.isEmpty(startedSetId)){
					settings.edit()
					.putString("PLAYER_REPETITION", null)
					.putString("REPETITION_STATE", "PLAYER_STOPPED")
					.commit();
				} else {
					// Program, cycle and training are reopened when not started or already
					// completed. For an already started program or cycle, the started time is kept
					// and only the completion fields are cleared.
					if(!isProgramStarted || isProgramCompleated){
						ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingPrograms.buildTrainingProgramUri(programId));
						ContentValues cv = new ContentValues();
						cv.put("compleated", false);
						if(!isProgramStarted){
							cv.put("started_time", currentTime);
						}
						cv.putNull("compleated_time");
						cv.put("program_last_update_time", currentTime);
						builder.withValues(cv);
						batch.add(builder.build());
					}
					
					if(!isCycleStarted || isCycleCompleated){
						ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingCycles.buildTrainingCycleUri(cycleId));
						ContentValues cv = new ContentValues();
						cv.put("cycle_compleated", false);
						if(!isCycleStarted){
							cv.put("cycle_started_time", currentTime);
						}
						cv.putNull("cycle_compleated_time");
						cv.put("cycle_last_update_time", currentTime);
						builder.withValues(cv);
						batch.add(builder.build());
					}
					
					if(!isTrainingStarted || isTrainingCompleated){
						ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.Trainings.buildTrainingUri(trainingId));
						ContentValues cv = new ContentValues();
						cv.put("training_compleated", false);
						// This test repeats the outer one, so a completed training also gets a
						// fresh training_started_time, unlike a completed program or cycle.
						if(!isTrainingStarted || isTrainingCompleated){
							cv.put("training_started_time", currentTime);
						}
						cv.putNull("training_compleated_time");
						cv.put("training_last_update_time", currentTime);
						builder.withValues(cv);
						batch.add(builder.build());
						
						
						// When the training is opened, every other started, uncompleted,
						// non-deleted cycle, in any program, is marked completed at currentTime,
						// leaving the current cycle open.
						cursor = cr.query(TrainerContract.TrainingCycles.CONTENT_URI, new String[]{"cycle_id"}, 
								"cycle_deleted=0 AND cycle_compleated=0 AND cycle_started_time>0", null, null);
						
						if(cursor.moveToFirst()){
							while(!cursor.isAfterLast()){
								String existCycleId = cursor.getString(0);
								if(!cycleId.equals(existCycleId)){
									ContentProviderOperation.Builder builder2 = ContentProviderOperation.newUpdate(TrainerContract.TrainingCycles.buildTrainingCycleUri(existCycleId));
									ContentValues cv2 = new ContentValues();
									cv2.put("cycle_compleated", true);
									cv2.put("cycle_compleated_time", currentTime);
									cv2.put("cycle_last_update_time", currentTime);
									builder2.withValues(cv2);
									batch.add(builder2.build());
								}
								cursor.moveToNext();
							}
						}
						
						cursor.close();
					}
				
					startNewRepetition(batch, startedSetId, currentTime);
				}
				
				// Preferences are committed before the batch is applied, with PLAYER_REST when a
				// successor exists. With finishing skipped and no successor, the batch is empty
				// and the earlier PLAYER_STOPPED write stands.
				if(!batch.isEmpty()){
					settings.edit()
					.putString("PLAYER_REPETITION", startedSetId)
					.putString("REPETITION_STATE", TextUtils.isEmpty(startedSetId) ? "PLAYER_STOPPED" : "PLAYER_REST")
					.commit();
					
					cr.applyBatch("com.aldevia", batch);
				
				}
				return startedSetId;
					
			} else {
				if(!cursor.isClosed()){
					cursor.close();
				}
				return null;
			}
		} catch(Exception e){
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(String startedSetId) {
		super.onPostExecute(startedSetId);
		if(mCallback != null){
			mCallback.onOperationFinished(startedSetId);
		}
	}
	
	/**
	 * Queues an update that marks the successor as started and resting from the same instant and
	 * clears its completion time.
	 */
	private static void startNewRepetition(ArrayList<ContentProviderOperation> batch, String repetitionId, long time){

			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(repetitionId));
			ContentValues cv = new ContentValues();
			cv.put("repetition_started_time", time);
			cv.put("repetition_rest_started_time", time);
			cv.putNull("repetition_compleated_time");
			cv.put("set_last_update_time", time);
			builder.withValues(cv);
			batch.add(builder.build());
	}

	

	
	private interface Query {
		/**
		 * Indexes 11 to 17 are uncommented. 11 is cycle_id; 12 to 14 are the program, cycle and
		 * training completion flags, compared with 1; 15 to 17 are their started times, tested
		 * only for null.
		 */
		String[] PROJECTION = new String[] { 
				"planned_training_projectile_weight",		// 0 
				"planned_repetitions_number",				// 1
				"planned_forced_repetitions_number",		// 2 
				"planned_negative_repetitions_number",		// 3 
				"set_exercise_id",							// 4
				"equipment_type",							// 5
				"program_id", 								//6
				"training_id", 								//7
				"set_repetition_id",						//8
				"group_id",									//9
				"repetition_compleated",					//10
				"cycle_id",
				"compleated",
				"cycle_compleated",
				"training_compleated",
				"started_time",
				"cycle_started_time",
				"training_started_time",
				};
		
		
	}

	

}
