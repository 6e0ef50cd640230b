/*
 * Sums planned and actual tonnage over the non-deleted sets of one training, stores the result as
 * a new tonnage row and then opens a screen for that training. doInBackground reads the sets and
 * returns a CalculatedTonnage, or null if the training has no sets. onPostExecute inserts that
 * result through an AsyncQueryHandler and, when the insert completes, calls
 * startTrainingDetailActivity. That static method builds a chain of view intents whose up targets
 * lead back to the program's training list, and the chain differs depending on whether the layout
 * has two panes.
 */
package com.aldevia.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;

import java.util.Date;

public class CalculateTrainingTonnageTask extends AsyncTask<String, Integer, CalculateTrainingTonnageTask.CalculatedTonnage> {
	private Context mContext;
	private Uri mRepetitionUri;

	@SuppressWarnings("hiding")
	private interface Query {
		String[] PROJECTION = { "program_id", "cycle_id",
				"planned_repetitions_number", "repetitions_number",
				"planned_training_projectile_weight", "training_projectile_weight",
				"training_name", "program_name", "two_handed", "equipment_type",
				"repetition_compleated", "unplanned"};
	}

	public CalculateTrainingTonnageTask(Context context) {
		mContext = context;
		mRepetitionUri = TrainerContract.TrainingSets.buildRepetitonAllDataUri();
	}

	@Override
	protected CalculatedTonnage doInBackground(String... params) {
		// The training id is the first execute argument; calling with no arguments throws.
		String trainingId = params[0];
		ContentResolver cr = mContext.getContentResolver();
		Cursor repetitionCursor = cr.query(mRepetitionUri, Query.PROJECTION, "training_id=? AND "
				+ "repetition_deleted=?", new String[] { trainingId, "0" }, "program_order_weight ASC,"
				+ "cycle_order_weight ASC,"
				+ "training_order_weight ASC,"
				+ "repetition_order_weight ASC");
		if (repetitionCursor.moveToFirst()) {
			// Program, cycle and names are taken from the first row, since every row belongs to
			// the same training.
			String programId = repetitionCursor.getString(0);
			String cycleId = repetitionCursor.getString(1);
			String trainingName = repetitionCursor.getString(6);
			String programName = repetitionCursor.getString(7);
			float tonnage = 0f;
			float selectedTonnage = 0f;
			long time = new Date().getTime();
			repetitionCursor.moveToFirst();
			while (!repetitionCursor.isAfterLast()) {
				float setPlannedWeight = repetitionCursor.getFloat(4);
				float setWeight = repetitionCursor.getFloat(5);
				int setPlannedReps = repetitionCursor.getInt(2);
				int setReps = repetitionCursor.getInt(3);
				boolean isCompleated = (repetitionCursor.getInt(10) == 1) ? true : false;
				boolean isUnplanned = (repetitionCursor.getInt(11) == 1) ? true : false;
				// Example: planned 20 x 10 reps gives 200 planned, and a completed 22 x 8 gives
				// 176 actual; a two-handed set doubles these to 400 and 352. Unplanned sets add
				// nothing to planned, and uncompleted sets add nothing to actual.
				float plTonnage = isUnplanned ? 0 : setPlannedWeight * setPlannedReps;
				float actTonnage = isCompleated ? setWeight * setReps : 0;
				// two-handed sets count double
				if (repetitionCursor.getInt(8) == 1) {
					plTonnage *= 2;
					actTonnage *= 2;
				}
				selectedTonnage += plTonnage;
				tonnage += actTonnage;
				repetitionCursor.moveToNext();
			}
			repetitionCursor.close();
			// Calories are always passed as 0 here.
			return new CalculatedTonnage(time, programId, cycleId, trainingId, selectedTonnage, tonnage, 0f, programName, trainingName);
		} else {
			repetitionCursor.close();
			return null;
		}

	}

	@Override
	protected void onPostExecute(final CalculatedTonnage result) {
		super.onPostExecute(result);
		// A null result, from a training without sets, inserts nothing and opens no screen.
		if (result != null) {
			final Uri tonnageUri = TrainerContract.Tonnages.CONTENT_URI;
			ContentValues values = new ContentValues();
			// The same timestamp serves as the row id and as the creation and last-update times.
			values.put("tonnage_id", result.time);
			values.put("tonnage_program_id", result.programId);
			values.put("tonnage_cycle_id", result.cycleId);
			values.put("tonnage_training_id", result.trainingId);
			values.put("planned_value", result.plannedTonnage);
			values.put("actual_value", result.tonnage);
			values.put("tonnage_created_time", result.time);
			values.put("calories_spent", result.caloriesSpent);
			values.put("tonnage_deleted", false);
			values.put("tonnage_last_update_time", result.time);
			// The insert runs off the main thread, and the callback comes back on the thread that
			// created the handler, here the main thread, so starting an activity there is allowed.
			new AsyncQueryHandler(mContext.getContentResolver()) {
				@Override
				protected void onInsertComplete(int token, Object cookie, Uri uri) {
					super.onInsertComplete(token, cookie, uri);
					if (mContext != null)
						startTrainingDetailActivity(mContext, result.trainingId, result.trainingName, result.programId, result.programName);
				}
			}.startInsert(-1, null, tonnageUri, values);
		}
	}

	public static void startTrainingDetailActivity(Context context, final String trainingId, final String trainingName, final String programId,
			final  String programName) {
		// This program training-list intent is the final up target in both layouts.
		Intent crossIntent1 = new Intent(Intent.ACTION_VIEW, TrainerContract.TrainingPrograms.buildTrainingsUri(programId));
		crossIntent1.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", programName);
		// With two panes the training's sets screen opens directly, with its up intent pointing at
		// the program list.
		if (context.getResources().getBoolean(R.bool.has_two_panes)) {
			Uri groupUri = TrainerContract.Trainings.buildTrainingSetsUri(trainingId);
			Intent detailIntent = new Intent(Intent.ACTION_VIEW, groupUri);
			detailIntent.putExtra("com.aldevia.UP_INTENT", crossIntent1);
			detailIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", trainingName);
			context.startActivity(detailIntent);
		} else {
			// With one pane the training's tonnage screen opens; its up intent is this sets
			// screen, whose own up intent is the program list.
			Intent tonnageIntent = new Intent(Intent.ACTION_VIEW, TrainerContract.Trainings.buildTrainingSetsUri(trainingId));
			tonnageIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", trainingName);
			tonnageIntent.putExtra("com.aldevia.UP_INTENT", crossIntent1);
			Uri uri = TrainerContract.Trainings.buildTrainingTonnages(trainingId);
			Intent crossIntent2 = new Intent(Intent.ACTION_VIEW, uri);
			crossIntent2.putExtra("com.aldevia.UP_INTENT", tonnageIntent);
			context.startActivity(crossIntent2);
		}
	}

	/**
	 * Inner, not static, so each instance holds a reference to its task; plannedTonnage receives
	 * the constructor's selectedTonnage argument.
	 */
	public class CalculatedTonnage {
		public long time;
		public String programId;
		public String cycleId;
		public String trainingId;
		public float plannedTonnage;
		public float tonnage;
		public float caloriesSpent;
		public String trainingName;
		public String programName;

		public CalculatedTonnage(long time, String programId, String cycleId, String trainingId, float selectedTonnage, float tonnage,
				float caloriesSpent, String programName, String trainingName) {
			this.time = time;
			this.programId = programId;
			this.cycleId = cycleId;
			this.trainingId = trainingId;
			this.plannedTonnage = selectedTonnage;
			this.tonnage = tonnage;
			this.caloriesSpent = caloriesSpent;
			this.trainingName = trainingName;
			this.programName = programName;
		}

	}
}
