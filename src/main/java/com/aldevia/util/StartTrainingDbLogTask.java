/*
 * Marks a training session as started in the content provider, off the UI thread, and records it
 * as the player's current training in shared preferences. In TRAINING_MODE the argument is a
 * training id; in REPETITION_MODE it is a set repetition id, from which the program, cycle and
 * training are looked up. Both paths build one batch of updates: reopen the parent program and
 * cycle if they were never started or were completed, start the training, close other started but
 * open cycles, and start the first or the given repetition. onPostExecute then hands the
 * repetition id and the resolved training id to the callback.
 */
package com.aldevia.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.aldevia.provider.TrainerContract;

import java.util.ArrayList;
import java.util.Date;

public class StartTrainingDbLogTask extends AsyncTask<String, Integer, String> {
	private StartTrainingDbLogCallback mCallback;
	private Context mContext;
	/**
	 * Selects the branch in doInBackground; any value other than the two recognised strings makes
	 * the task do nothing and report null.
	 */
	private String mMode;
	/**
	 * Set on the background thread once the training row is found and read by onPostExecute, so it
	 * stays null when nothing was found; it is not cleared when a later step fails.
	 */
	private String mTrainingId = null;
	
	public StartTrainingDbLogTask(Context context, String mode, StartTrainingDbLogCallback callback) {
		mContext = context;
		mMode = mode;
		mCallback = callback;
	}
	
	@Override
	protected String doInBackground(String... params) {
		long now;
		String setRepetitionId = null;
		String trainingId = null;
		ContentResolver contentResolver;
		Cursor fromDb = null;
		SharedPreferences prefs;
		
		if ("TRAINING_MODE".equals(mMode)) {
			trainingId = params[0];
			contentResolver = mContext.getContentResolver();
			// Columns are read by position in TrainingQuery.PROJECTION order: 0 program id, 1
			// cycle id, 2 and 3 completion flags, 4 and 5 start times.
			fromDb = contentResolver.query(TrainerContract.Trainings.buildTrainingsAllDataUri(), TrainingQuery.PROJECTION,
					"training_deleted=0 AND training_id=?", new String[] {trainingId}, 
					"program_order_weight ASC,cycle_order_weight ASC,training_order_weight ASC");
			try {
				// Only the first matching row is used; if none match, the cursor is closed and the
				// method falls through to return null.
				if (fromDb.moveToFirst()) {
							mTrainingId = trainingId;
							now = new Date().getTime();
							ContentProviderOperation.Builder builder;
							String programId = fromDb.getString(0);
							String cycleId = fromDb.getString(1);
							boolean programCompleated = fromDb.getInt(2) == 1;
							// A program or cycle counts as started when its start time column is
							// non-null, and as completed when its flag equals 1.
							boolean programStarted = fromDb.getString(4) == null ? false : true;
							boolean cycleCompleated = fromDb.getInt(3) == 1;
							boolean cycleStarted = fromDb.getString(5) == null ? false : true;
							ContentValues values;
							ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
							// A never-started program gets a start time; a started but completed
							// one keeps its original start time and is only reopened, e.g.
							// compleated=false, compleated_time=null,
							// program_last_update_time=now.
							if (!programStarted || programCompleated) {
								builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingPrograms.buildTrainingProgramUri(programId));
								values = new ContentValues();
								values.put("compleated", false);
								if (!programStarted)
									values.put("started_time", now);
								values.putNull("compleated_time");
								values.put("program_last_update_time", now);
								builder.withValues(values);
								batch.add(builder.build());
							}
							if (!cycleStarted || cycleCompleated) {
								builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingCycles.buildTrainingCycleUri(cycleId));
								values = new ContentValues();
								values.put("cycle_compleated", false);
								if (!cycleStarted)
									values.put("cycle_started_time", now);
								values.putNull("cycle_compleated_time");
								values.put("cycle_last_update_time", now);
								builder.withValues(values);
								batch.add(builder.build());
							}
							// The training itself is always restarted, so in this branch the batch
							// is never empty from here on.
							startNewTraining(batch, trainingId, now);
							fromDb.close();
							//complete other cycles that are not current
							fromDb  = contentResolver.query(TrainerContract.TrainingCycles.CONTENT_URI, 
									new String[] {"cycle_id"}, 
									"cycle_deleted=0 AND cycle_compleated=0 AND cycle_started_time>0", 
									null, null);
							if (fromDb.moveToFirst()) {
								String otherCycleId;
								while(!fromDb.isAfterLast()) {
									otherCycleId = fromDb.getString(0);
									// The current cycle is skipped so it is not closed right after
									// being reopened above.
									if (!cycleId.equals(otherCycleId)) {
										builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingCycles.buildTrainingCycleUri(otherCycleId));
										values = new ContentValues();
										values.put("cycle_compleated", true);
										values.put("cycle_compleated_time", now);
										values.put("cycle_last_update_time", now);
										builder.withValues(values);
										batch.add(builder.build());
									}
									fromDb.moveToNext();
								}
							}
							fromDb.close();
							// Repetitions are sorted by the same weights plus repetition weight,
							// so the first row is the training's earliest repetition and column 3
							// holds its set repetition id.
							fromDb = contentResolver.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), 
									SetQuery.PROJECTION, 
									"repetition_deleted=0 AND training_id=?", new String[] {trainingId}, 
									"program_order_weight ASC,cycle_order_weight ASC,training_order_weight ASC,repetition_order_weight ASC");
							// If the training has no repetitions, no repetition is started and
							// null is returned, while the program, cycle and training updates are
							// still applied.
							if (fromDb.moveToFirst()) {
								setRepetitionId = fromDb.getString(3);
								fromDb.close();
								startNewRepetition(batch, setRepetitionId, now);
							}
							if (!batch.isEmpty()) {
								prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
								final String oldPlayerTraining = prefs.getString("PLAYER_TRAINING", null);
								final SharedPreferences.Editor e = prefs.edit();
								// The rest timer is reset only when switching to a different
								// training; equals against a null stored value is false, so the
								// first run also writes it.
								if (!mTrainingId.equals(oldPlayerTraining)) {
									e.putString("PLAYER_TRAINING", mTrainingId);
									e.putLong("PLAYER_REST_STARTED", new Date().getTime());
								}
								if (setRepetitionId != null) {
									e.putString("PLAYER_REPETITION", setRepetitionId);
									e.putString("REPETITION_STATE", "PLAYER_REST");
								}
								// Preferences are committed before the batch runs, so they stay
								// written even if applyBatch then throws and null is returned.
								e.commit();
								// All updates go in one applyBatch call against the "com.aldevia"
								// authority.
								contentResolver.applyBatch("com.aldevia", batch);
							}
							return setRepetitionId;
						}
				else
					fromDb.close();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Guards against closing twice, since each path may already have closed the
				// current cursor.
				if (!fromDb.isClosed())
					fromDb.close();
			}
			
		}
		else if ("REPETITION_MODE".equals(mMode)) {
			setRepetitionId = params[0];
			contentResolver = mContext.getContentResolver();
			// Matched by repetition id alone, without the deleted filter used in TRAINING_MODE;
			// columns follow SetQuery.PROJECTION: 0 to 3 ids, 4 to 6 completion flags, 7 to 9
			// start times.
			fromDb = contentResolver.query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(), SetQuery.PROJECTION, 
					"set_repetition_id=?", 
					new String [] {setRepetitionId}, 
					"program_order_weight ASC,cycle_order_weight ASC,training_order_weight ASC,repetition_order_weight ASC");
			try {
				if (fromDb.moveToFirst()) {
					boolean cycleCompleated, trainingCompleated;
					mTrainingId = fromDb.getString(2);
					now = new Date().getTime();
					System.err.println("date " + new Date());
					boolean programStarted, cycleStarted, trainingStarted;
				    ArrayList<ContentProviderOperation> batch;
				    ContentProviderOperation.Builder builder;
				    ContentValues values;
				    String programId = fromDb.getString(0);
				    String cycleId = fromDb.getString(1);
				    trainingId = fromDb.getString(2);
					boolean programCompleated = fromDb.getInt(4) == 1;
					cycleCompleated = fromDb.getInt(5) == 1;
					trainingCompleated = fromDb.getInt(6) == 1;
					programStarted = fromDb.getString(7) == null ? false : true;
					cycleStarted = fromDb.getString(8) == null ? false : true;
					trainingStarted = fromDb.getString(9) == null ? false : true;
					System.err.println("Comp " + fromDb.getString(6));
				    // Closed early because every needed value is now in locals; the variable is
				    // reassigned only when the training is restarted below.
				    fromDb.close();
				    batch = Lists.newArrayList();
					if (!programStarted || programCompleated) {
						builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingPrograms.buildTrainingProgramUri(programId));
						values = new ContentValues();
						values.put("compleated", false);
						if (!programStarted)
							values.put("started_time", now);
						values.putNull("compleated_time");
						values.put("program_last_update_time", now);
						builder.withValues(values);
						batch.add(builder.build());
					}
					if (!cycleStarted || cycleCompleated) {
						builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingCycles.buildTrainingCycleUri(cycleId));
						values = new ContentValues();
						values.put("cycle_compleated", false);
						if (!cycleStarted)
							values.put("cycle_started_time", now);
						values.putNull("cycle_compleated_time");
						values.put("cycle_last_update_time", now);
						builder.withValues(values);
						batch.add(builder.build());
					}
					// Unlike TRAINING_MODE, the training is restarted only when it was never
					// started or was completed, and in both cases its start time becomes now.
					if (!trainingStarted || trainingCompleated) {
						builder = ContentProviderOperation.newUpdate(TrainerContract.Trainings.buildTrainingUri(trainingId));
						values = new ContentValues();
						values.put("training_compleated", false);
						if (!trainingStarted || trainingCompleated)
							values.put("training_started_time", now);
						values.putNull("training_compleated_time");
						values.put("training_last_update_time", now);
						builder.withValues(values);
						batch.add(builder.build());
						//complete other cycles that are not current
						fromDb = contentResolver.query(TrainerContract.TrainingCycles.CONTENT_URI, 
								new String[] {"cycle_id"}, 
								"cycle_deleted=0 AND cycle_compleated=0 AND cycle_started_time>0", 
								null, null);
						if (fromDb.moveToFirst()) {
							String otherCycleId;
							while(!fromDb.isAfterLast()) {
								otherCycleId = fromDb.getString(0);
								if (!cycleId.equals(otherCycleId)) {
									builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingCycles.buildTrainingCycleUri(otherCycleId));
									values = new ContentValues();
									values.put("cycle_compleated", true);
									values.put("cycle_compleated_time", now);
									values.put("cycle_last_update_time", now);
									builder.withValues(values);
									batch.add(builder.build());
								}
								fromDb.moveToNext();
							}
						}
						fromDb.close();
					}
					// The given repetition is always restarted, so the batch is never empty here
					// and preferences are always updated.
					startNewRepetition(batch, setRepetitionId, now);
					if (!batch.isEmpty()) {
						prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
						final String oldPlayerTraining = prefs.getString("PLAYER_TRAINING", null);
						final SharedPreferences.Editor e = prefs.edit();
						if (!mTrainingId.equals(oldPlayerTraining)) {
							e.putString("PLAYER_TRAINING", mTrainingId);
							e.putLong("PLAYER_REST_STARTED", new Date().getTime());
						}
						if (setRepetitionId != null) {
							e.putString("PLAYER_REPETITION", setRepetitionId);
							e.putString("REPETITION_STATE", "PLAYER_REST");
						}
						// Here the batch is applied before preferences are committed, so a failed
						// batch throws before commit and leaves preferences unchanged.
						contentResolver.applyBatch("com.aldevia", batch);
						e.commit();
					}
					return setRepetitionId;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (!fromDb.isClosed())
					fromDb.close();
			}
			
		}
		return null;
	}
	
	/**
	 * Restarts a training unconditionally: completion is cleared and the start time set to now
	 * even if it had been started before.
	 */
	private static void startNewTraining(ArrayList<ContentProviderOperation> batch, String trainingId, long now) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.Trainings.buildTrainingUri(trainingId));
		ContentValues values = new ContentValues();
		values.put("training_compleated", false);
		values.put("training_started_time", now);			
		values.putNull("training_compleated_time");
		values.put("training_last_update_time", now);
		builder.withValues(values);
		batch.add(builder.build());
	}
	
	/**
	 * Puts a repetition into its rest phase: start time and rest start time are both now and any
	 * completion time is cleared, matching the PLAYER_REST state written to preferences.
	 */
	private static void startNewRepetition(ArrayList<ContentProviderOperation> batch, String setRepetitionId, long now) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(setRepetitionId));
		ContentValues values = new ContentValues();
		values.put("repetition_started_time", now);
		values.put("repetition_rest_started_time", now);
		values.putNull("repetition_compleated_time");
		values.put("set_last_update_time", now);
		builder.withValues(values);
		batch.add(builder.build());
	}
	
	/**
	 * Runs on the UI thread after doInBackground; the callback gets null as the repetition id when
	 * nothing matched, the training had no repetitions or a step failed.
	 */
	@Override
	protected void onPostExecute(String setRepetitionId) {
		super.onPostExecute(setRepetitionId);
		if (mCallback != null)
			mCallback.onTrainingStartLoggedInDB(setRepetitionId, mTrainingId);
	}
	
	public interface StartTrainingDbLogCallback {
		/*just set repetition id*/
		public void onTrainingStartLoggedInDB(String setRepetitionId, String traningId);
	}
	
	/**
	 * Order matters: doInBackground reads these columns by index, so reordering breaks both
	 * branches' reads.
	 */
	private interface SetQuery {
	    String[] PROJECTION = {
	        "program_id",
	        "cycle_id",
	        "training_id",
	        "set_repetition_id",
	        "compleated",
	        "cycle_compleated",
	        "training_compleated",
	        "started_time",
	        "cycle_started_time",
	        "training_started_time"
	    };
	}
	 
	/**
	 * Read by index in TRAINING_MODE: indices 2 and 3 are completion flags, 4 and 5 start times.
	 */
	private interface TrainingQuery {
	    String[] PROJECTION = {
	        "program_id",
	        "cycle_id",
	        "compleated",
	        "cycle_compleated",
	        "started_time",
	        "cycle_started_time"
	    };
	}
}
