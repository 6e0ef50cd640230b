/*
 * Clears the has_changes flag on stored repetition sets, then hands each training that owned a
 * cleared set to CancelEditLoadTask.updateTrainingChangesIfNeeded. doInBackground picks rows
 * either from a whole training or from one set widened by a scope marker. It feeds each row to
 * updateElement, which adds update operations to one batch and training ids to a set. That batch
 * is committed before the per-training helper runs, and whatever the helper adds goes out in a
 * second batch. onPostExecute shows a success or error toast from the returned flag.
 */
package com.aldevia.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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

public class ApplyEditLoadTask extends AsyncTask<String, Integer, Boolean> {
	private Context mContext;
	private String mSetId;
	/**
	 * Scope of the set-based path: 0 only the set, 1 the adjacent run of sets sharing its exercise
	 * and group, 2 every set of that exercise in the training, 3 in the cycle, 4 in the program, 5
	 * every set of the training; any other value selects nothing.
	 */
	private int mApplyToMarker;
	/**
	 * When non-empty this takes precedence over mSetId and mApplyToMarker in doInBackground.
	 */
	private String mTrainingId = null;

	/**
	 * Training-wide form: every non-deleted set of the training is processed.
	 */
	public ApplyEditLoadTask(Context context, String trainingId) {
		mContext = context;
		mTrainingId = trainingId;
	}

	/**
	 * Set-based form; mTrainingId stays null, so doInBackground takes the set path.
	 */
	public ApplyEditLoadTask(Context context, String setId, int applyToMarker) {
		mContext = context;
		mSetId = setId;
		mApplyToMarker = applyToMarker;
	}

	@SuppressWarnings("hiding")
	private interface Query {
		/**
		 * updateElement and the case 1 walk read columns by index, so this order must be kept: 0
		 * set id, 1 exercise, 2 training, 3 has_changes flag, 4 group.
		 */
		String[] PROJECTION = { "set_repetition_id",
				"set_exercise_id", "parent_training_id", "has_changes",
				"group_id" };
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Any exception, including from the queries or applyBatch, is caught and turns into false,
		// which onPostExecute reports as an error.
		try {
			ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
			// A set, so a training that owns several cleared sets is passed to the helper once.
			Set<String> trainingsToUpdate = new HashSet<String>();
			ContentResolver cr = mContext.getContentResolver();
			if (!TextUtils.isEmpty(mTrainingId)) {
				Uri repetitionUri = TrainerContract.TrainingSets.buildRepetitonAllDataUri();
				Cursor repetitionCursor = cr.query(repetitionUri, Query.PROJECTION, "parent_training_id=? AND "
						+ "repetition_deleted=0", new String[] { mTrainingId }, "repetition_order_weight ASC");
				repetitionCursor.moveToFirst();
				while (!repetitionCursor.isAfterLast()) {
					updateElement(repetitionCursor, batch, trainingsToUpdate);
					repetitionCursor.moveToNext();
				}
				repetitionCursor.close();
			} else {
				Uri queryUri = TrainerContract.TrainingSets.buildSetRepetitonUri(mSetId);
				String[] queryProjection = new String[] { "parent_program_id", "cycle_id", "training_id",
						"set_exercise_id" };
				// Looks up where the chosen set sits (program, cycle, training) and its exercise;
				// if the set is not found nothing is updated and the task still returns true.
				Cursor currentSetCursor = cr.query(queryUri, queryProjection, null, null, null);
				if (currentSetCursor.moveToFirst()) {
					String programId = currentSetCursor.getString(0);
					String cycleId = currentSetCursor.getString(1);
					String trainingId = currentSetCursor.getString(2);
					String setExerciseId = currentSetCursor.getString(3);
					currentSetCursor.close();
					switch (mApplyToMarker) {
					case 0:
						Uri repetitionUri = TrainerContract.TrainingSets.buildRepetitonAllDataUri();
						Cursor repetitionCursor = cr.query(repetitionUri, Query.PROJECTION, "set_repetition_id=? AND "
								+ "repetition_deleted=0", new String[] { mSetId }, "repetition_order_weight ASC");
						if (repetitionCursor.moveToFirst()) {
							updateElement(repetitionCursor, batch, trainingsToUpdate);
						}
						repetitionCursor.close();
						break;
					case 1:
						repetitionUri = TrainerContract.TrainingSets.buildRepetitonAllDataUri();
						repetitionCursor = cr.query(repetitionUri, Query.PROJECTION, "parent_training_id=? AND "
								+ "repetition_deleted=0", new String[] { trainingId }, "repetition_order_weight ASC");
						// The sorted rows of the training are scanned for the chosen set; e.g.
						// rows A(ex1, no group), B(ex1, no group), C(ex2) with B chosen: the walk
						// back passes B and A and falls before the first row, so the cursor
						// returns to A, and the forward walk updates A and B and stops at C.
						repetitionCursor.moveToFirst();
						while (!repetitionCursor.isAfterLast()) {
							if (mSetId.equals(repetitionCursor.getString(0))) {
								String groupId = repetitionCursor.getString(4);
								// walk back to the start of the run of sets with the same exercise and group,
								// then update the whole run
								if (TextUtils.isEmpty(groupId)) {
									while (!repetitionCursor.isBeforeFirst() && setExerciseId.equals(repetitionCursor.getString(1))
											&& TextUtils.isEmpty(repetitionCursor.getString(4))) {
										repetitionCursor.moveToPrevious();
									}
									// Stopping on a non-matching row leaves the cursor one before
									// the run, so it moves forward one; falling off the start
									// means the run begins at the first row.
									if (repetitionCursor.isBeforeFirst()) {
										repetitionCursor.moveToFirst();
									} else {
										repetitionCursor.moveToNext();
									}
									while (!repetitionCursor.isAfterLast() && setExerciseId.equals(repetitionCursor.getString(1))
											&& TextUtils.isEmpty(repetitionCursor.getString(4))) {
										updateElement(repetitionCursor, batch, trainingsToUpdate);
										repetitionCursor.moveToNext();
									}
								} else {
									while (!repetitionCursor.isBeforeFirst() && setExerciseId.equals(repetitionCursor.getString(1))
											&& groupId.equals(repetitionCursor.getString(4))) {
										repetitionCursor.moveToPrevious();
									}
									if (repetitionCursor.isBeforeFirst()) {
										repetitionCursor.moveToFirst();
									} else {
										repetitionCursor.moveToNext();
									}
									while (!repetitionCursor.isAfterLast() && setExerciseId.equals(repetitionCursor.getString(1))
											&& groupId.equals(repetitionCursor.getString(4))) {
										updateElement(repetitionCursor, batch, trainingsToUpdate);
										repetitionCursor.moveToNext();
									}
								}
							}
							// After a run is updated the cursor already sits past it, so this step
							// also passes the row that ended the run.
							repetitionCursor.moveToNext();
						}
						repetitionCursor.close();
						break;
					case 2:
						repetitionUri = TrainerContract.TrainingSets.buildRepetitonAllDataUri();
						repetitionCursor = cr.query(repetitionUri, Query.PROJECTION, "parent_training_id=? AND "
								+ "repetition_deleted=0", new String[] { trainingId }, "repetition_order_weight ASC");
						repetitionCursor.moveToFirst();
						while (!repetitionCursor.isAfterLast()) {
							if (setExerciseId.equals(repetitionCursor.getString(1))) {
								updateElement(repetitionCursor, batch, trainingsToUpdate);
							}
							repetitionCursor.moveToNext();
						}
						repetitionCursor.close();
						break;
					case 3:
						repetitionUri = TrainerContract.TrainingSets.buildRepetitonAllDataUri();
						// Rows come from every training in the cycle, ordered by training then
						// set, and only those with the chosen set's exercise are updated.
						repetitionCursor = cr.query(repetitionUri, Query.PROJECTION, "cycle_id=? AND "
								+ "repetition_deleted=0", new String[] { cycleId }, "training_order_weight ASC,"
								+ "repetition_order_weight ASC");
						repetitionCursor.moveToFirst();
						while (!repetitionCursor.isAfterLast()) {
							if (setExerciseId.equals(repetitionCursor.getString(1))) {
								updateElement(repetitionCursor, batch, trainingsToUpdate);
							}
							repetitionCursor.moveToNext();
						}
						repetitionCursor.close();
						break;
					case 4:
						repetitionUri = TrainerContract.TrainingSets.buildRepetitonAllDataUri();
						repetitionCursor = cr.query(repetitionUri, Query.PROJECTION, "program_id=? AND "
								+ "repetition_deleted=0", new String[] { programId }, "cycle_order_weight ASC,"
								+ "training_order_weight ASC," + "repetition_order_weight ASC");
						repetitionCursor.moveToFirst();
						while (!repetitionCursor.isAfterLast()) {
							if (setExerciseId.equals(repetitionCursor.getString(1))) {
								updateElement(repetitionCursor, batch, trainingsToUpdate);
							}
							repetitionCursor.moveToNext();
						}
						repetitionCursor.close();
						break;
					case 5:
						repetitionUri = TrainerContract.TrainingSets.buildRepetitonAllDataUri();
						repetitionCursor = cr.query(repetitionUri, Query.PROJECTION, "parent_training_id=? AND "
								+ "repetition_deleted=0", new String[] { trainingId }, "repetition_order_weight ASC");
						repetitionCursor.moveToFirst();
						while (!repetitionCursor.isAfterLast()) {
							updateElement(repetitionCursor, batch, trainingsToUpdate);
							repetitionCursor.moveToNext();
						}
						repetitionCursor.close();
						break;
					}

				} else {
					currentSetCursor.close();
				}
			}
			// The cleared flags are stored before the helper is called, so it runs against the
			// updated rows; the list is then replaced so the second batch holds only what the
			// helper adds.
			if (!batch.isEmpty()) {
				cr.applyBatch("com.aldevia", batch);
				batch = Lists.newArrayList();
			}
			for (String trId : trainingsToUpdate)
				CancelEditLoadTask.updateTrainingChangesIfNeeded(trId, batch, mContext);
			if (!batch.isEmpty())
				cr.applyBatch("com.aldevia", batch);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void updateElement(Cursor repetitionCursor, List<ContentProviderOperation> batch, Set<String> trainingsToUpdate) {
		// Only rows flagged as changed (value 1) produce an update; others are skipped and their
		// training is not recorded.
		int hasChangesInt = repetitionCursor.getInt(3);
		if (hasChangesInt == 1) {
			String setId = repetitionCursor.getString(0);
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.CONTENT_URI);
			builder.withValue("has_changes", false);
			builder.withValue("set_last_update_time", new Date().getTime());
			// The update matches on the set id, so it touches every stored row with that id, not
			// just the cursor row.
			builder.withSelection("set_repetition_id=?", new String[] { setId });
			batch.add(builder.build());
			// Column 2 is the owning training, collected for the helper pass in doInBackground.
			trainingsToUpdate.add(repetitionCursor.getString(2));
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread after doInBackground, which is why the toast is shown here.
		if (result)
			Toast.makeText(mContext, R.string.apply_mark_settings_success, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(mContext, R.string.algo_error, Toast.LENGTH_LONG).show();
		super.onPostExecute(result);
	}
}
