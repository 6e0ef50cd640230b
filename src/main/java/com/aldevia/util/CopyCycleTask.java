/*
 * Copies one training cycle, with its non-deleted trainings and sets, into a new cycle under a
 * given program. Every copied row gets a fresh UUID, and all inserts and order updates are
 * collected into one list of ContentProviderOperations applied in a single applyBatch at the end.
 * The four string params are program id, source cycle id, new cycle name and the cycle to place
 * after. The constructor flags choose placement (copy mode), whether completed sets contribute
 * their executed values as the new plan, and whether unplanned sets are copied. The new cycle id
 * is returned on success and null otherwise, and onPostExecute turns that into a success or
 * failure toast.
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
import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;
import com.aldevia.provider.TrainerContract.TrainingCycles;
import com.aldevia.provider.TrainerContract.TrainingSets;
import com.aldevia.provider.TrainerContract.Trainings;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import static com.aldevia.util.LogUtils.LOGD;
import static com.aldevia.util.LogUtils.makeLogTag;

/**
 * Background {@link AsyncTask} to handle copy of program cycle into
 * {@link TrainerContract} content provider.
 */
public class CopyCycleTask extends AsyncTask<String, Integer, String> {
	private static final String TAG = makeLogTag(CopyCycleTask.class);

	/**
	 * Placement rule: 1 appends after the highest order weight, 2 puts the copy first and
	 * renumbers the others, 0 inserts after cycleIdToPutAfter; any other value copies nothing.
	 */
	private final int mCopyMode;
	/**
	 * When 1, completed sets copy their executed values (weight, reps, times) as the new planned
	 * values.
	 */
	private final int mGetDataFrom;
	/**
	 * When 1, sets flagged as unplanned are copied too; otherwise they are left out.
	 */
	private final int mUnlanned;
	private final Context mContext;

	public CopyCycleTask(int copyMode, int getDataFrom, int unplanned) {
		mContext = FitTrainer.getApplicationContextStatic();
		mCopyMode = copyMode;
		mGetDataFrom = getDataFrom;
		mUnlanned = unplanned;
	}

	@Override
	protected String doInBackground(String... params) {
		try {

			// Fewer than four params throws ArrayIndexOutOfBoundsException, which the catch below
			// turns into a null result.
			String programId = params[0];
			String cycleId = params[1];
			String cycleName = params[2];
			String cycleIdToPutAfter = params[3];
			LOGD(TAG, "Cycle Id to copy " + cycleId + "; Cycle name " + cycleName);
			if (TextUtils.isEmpty(programId) || TextUtils.isEmpty(cycleId) || TextUtils.isEmpty(cycleName)) {
				// In case of unknown params
				return null;
			}

			// Stays null when the source cycle is not found; the batch then stays empty and the
			// task returns null.
			String newCycleId = null;

			// Build batch operation for all copied rows
			final ArrayList<ContentProviderOperation> batchOperations =
					Lists.newArrayList();

			// Current time used for all created cycles/trainings
			final long nowTime = new Date().getTime();

			ContentResolver cr = mContext.getContentResolver();

			// Get given cycle.
			Cursor cycle = cr.query(TrainingCycles.CONTENT_URI, CycleQuery.PROJECTION, "cycle_id=? AND cycle_deleted=0", new String[]{cycleId}, null);

			// Only a source cycle that exists and is not marked deleted is copied; otherwise
			// everything up to the empty-batch check is skipped.
			if (cycle.moveToFirst() == true) {
				// Generate a new UUID for new cycle.
				newCycleId = UUID.randomUUID().toString();

				// Get up all trainings in queried cycle
				Cursor trainings = cr.query(Trainings.CONTENT_URI, TrainingQuery.PROJECTION, "parent_cycle_id=?", new String[]{cycleId}, null);
				// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never
				// runs.
				trainings.moveToFirst();

				while (trainings.isAfterLast() == false) {
					String trainingId = trainings.getString(0);
					// Column 6 is training_deleted; a deleted training is skipped together with
					// all its sets.
					if (trainings.getInt(6) != 1) {

						String newTrainingId = UUID.randomUUID().toString();
						
						System.out.println("training id: " + newTrainingId + " name: " + trainings.getString(1));
						
						ContentProviderOperation.Builder builder2 =
								ContentProviderOperation.newInsert(Trainings.CONTENT_URI);

						builder2.withValue("training_id", newTrainingId);
						builder2.withValue("training_name", trainings.getString(1));
						builder2.withValue("parent_cycle_id", newCycleId);
						builder2.withValue("training_function_flag", trainings.getString(3));
						builder2.withValue("training_order_weight", trainings.getString(5));
						builder2.withValue("training_deleted", false);
						builder2.withValue("training_compleated", false);
						builder2.withValue("training_last_update_time", nowTime);
						batchOperations.add(builder2.build());

						// Get training sets for each training.
						Cursor repetitions = cr.query(TrainingSets.CONTENT_URI, RepetitionQuery.PROJECTION, "parent_training_id=?", new String[]{trainingId}, null);
						repetitions.moveToFirst();

						while (repetitions.isAfterLast() == false) {
							boolean unplannedSet = false;
							String exerciseId = repetitions.getString(0);
							// Column 24 is unplanned.
							if (repetitions.getInt(24) == 1) {
								unplannedSet = true;
							}
							// Column 16 is repetition_deleted, so deleted sets are never copied.
							if (repetitions.getInt(16) != 1) {
								// Planned sets are always copied; unplanned ones only when
								// mUnlanned is 1.
								if (unplannedSet == false || (unplannedSet == true && 1 == mUnlanned)) {
									ContentProviderOperation.Builder builderTS =
											ContentProviderOperation.newInsert(TrainingSets.CONTENT_URI);

									builderTS.withValue("set_repetition_id", UUID.randomUUID().toString());
									System.err.println("id: " + UUID.randomUUID().toString() + " exercise: " + exerciseId);
									
									builderTS.withValue("set_exercise_id", exerciseId);

									// Column 23 is repetition_compleated. Unplanned sets always
									// use their executed values, since only those describe them;
									// the max-reps columns are not set on this branch.
									if (unplannedSet == true || (1 == mGetDataFrom && repetitions.getInt(23) == 1)) {
										// in case of executed sets
										builderTS.withValue("planned_training_projectile_weight", repetitions.getString(17));
										builderTS.withValue("planned_repetitions_number", repetitions.getString(18));
										builderTS.withValue("planned_forced_repetitions_number", repetitions.getString(19));
										builderTS.withValue("planned_negative_repetitions_number", repetitions.getString(20));
										// Executed times are divided by 1000 before becoming plan
										// values, e.g. a stored 90000 becomes 90.
										builderTS.withValue("planned_rest_before", repetitions.getLong(21) / 1000);
										builderTS.withValue("planned_execution_time", repetitions.getLong(22) / 1000);
									} else {
										// Columns 1 to 9 copy the source plan unchanged, including
										// the max reps.
										builderTS.withValue("planned_training_projectile_weight", repetitions.getString(1));
										builderTS.withValue("planned_repetitions_number", repetitions.getString(2));
										builderTS.withValue("planned_forced_repetitions_number", repetitions.getString(3));
										builderTS.withValue("planned_negative_repetitions_number", repetitions.getString(4));
										builderTS.withValue("planned_rest_before", repetitions.getString(5));
										builderTS.withValue("planned_execution_time", repetitions.getString(6));
										builderTS.withValue("max_positive_reps", repetitions.getString(7));
										builderTS.withValue("max_forced_reps", repetitions.getString(8));
										builderTS.withValue("max_negative_reps", repetitions.getString(9));
									}

									builderTS.withValue("group_id", repetitions.getString(10));
									builderTS.withValue("tempo", repetitions.getString(11));
									builderTS.withValue("on_time", repetitions.getString(12));
									// Every copied set is marked as a working set regardless of
									// the source value.
									builderTS.withValue("working_set", "1");
									builderTS.withValue("parent_training_id", newTrainingId);
									builderTS.withValue("repetition_function_flag", repetitions.getString(13));
									builderTS.withValue("repetition_function_text", repetitions.getString(14));
									builderTS.withValue("repetition_order_weight", repetitions.getString(15));
									builderTS.withValue("execution_technic", repetitions.getString(25));
									builderTS.withValue("repetition_deleted", false);
									builderTS.withValue("repetition_compleated", false);
									builderTS.withValue("set_last_update_time", nowTime);

									batchOperations.add(builderTS.build());
								}
							}
							repetitions.moveToNext();
						}
						repetitions.close();
					}
					trainings.moveToNext();
				}
				trainings.close();

				// The cycle row is added after the trainings and sets, but it is still part of the
				// same batch, so all of them are applied together.
				if (mCopyMode == 1) {
					// Find recent cycle - end of list
					Cursor selectedCycle = cr.query(TrainingCycles.CONTENT_URI, new String[]{"MAX(cycle_order_weight)"}, "parent_program_id=?", new String[]{programId}, null);

					if (selectedCycle.moveToFirst() == true) {
						// Check selected cycle - i.e. empty program
						long lastCycleOfList = Long.valueOf(selectedCycle.getLong(0));
						System.err.println("got " + selectedCycle.getString(0) + " from prog: " + programId);

						// Create operation for new cycle
						ContentProviderOperation.Builder builder =
								ContentProviderOperation.newInsert(TrainingCycles.CONTENT_URI);

						builder.withValue("cycle_id", newCycleId);
						builder.withValue("cycle_name", cycleName);
						builder.withValue("parent_program_id", programId);
						builder.withValue("cycle_function_flag", cycle.getString(1));
						builder.withValue("cycle_order_weight", lastCycleOfList + 1);
						builder.withValue("cycle_deleted", false);
						builder.withValue("cycle_compleated", false);
						builder.withValue("cycle_last_update_time", nowTime);
						batchOperations.add(builder.build());

						System.out.println("Last: Put to " + Long.valueOf(lastCycleOfList + 1));
					} else {
						// With no row, the already queued trainings and sets are dropped as well,
						// so nothing is inserted and the result is null.
						batchOperations.clear();
					}
					selectedCycle.close();
				} else if (mCopyMode == 2) {
					// The copy takes weight 0, and the existing cycles are then renumbered 1, 2,
					// 3… in ascending order; e.g. weights 3, 7, 9 become 1, 2, 3.
					long lastCycleOfList = 0;
					// Create operation for new cycle
					ContentProviderOperation.Builder builder =
							ContentProviderOperation.newInsert(TrainingCycles.CONTENT_URI);

					builder.withValue("cycle_id", newCycleId);
					builder.withValue("cycle_name", cycleName);
					builder.withValue("parent_program_id", programId);
					builder.withValue("cycle_function_flag", cycle.getString(1));
					builder.withValue("cycle_order_weight", lastCycleOfList);
					builder.withValue("cycle_deleted", false);
					builder.withValue("cycle_compleated", false);
					builder.withValue("cycle_last_update_time", nowTime);
					batchOperations.add(builder.build());

					System.out.println("Next: Put to " + Long.valueOf(lastCycleOfList + 1));

					// Renumber all existing cycles of the program after the new first one
					Cursor selectedCycles = cr.query(TrainingCycles.CONTENT_URI, new String[]{"cycle_id", "cycle_order_weight"}, "parent_program_id=?", new String[]{programId}, "cycle_order_weight ASC");

					selectedCycles.moveToFirst();

					while (selectedCycles.isAfterLast() == false) {

						// Build uri and batch operation
						builder = ContentProviderOperation.newUpdate(TrainingCycles.CONTENT_URI);
						lastCycleOfList += 1;

						// Update
						builder.withValue("cycle_order_weight", lastCycleOfList);

						builder.withSelection("cycle_id=?", new String[]{selectedCycles.getString(0)});
						batchOperations.add(builder.build());

						System.err.println("Move order " + Long.valueOf(selectedCycles.getLong(1) ));

						selectedCycles.moveToNext();
					}

					selectedCycles.close();

				} else if (mCopyMode == 0) {
					// Find selected cycle - order nuber

					Cursor selectedCycle = cr.query(TrainingCycles.buildTrainingCycleUri(cycleIdToPutAfter), new String[]{"cycle_order_weight", "cycle_name"}, null, null, null);
					long lastCycleOfList;
					if (selectedCycle.moveToFirst() == true) {
						// The copy goes directly after this cycle's weight; when the cycle is not
						// found, the weight falls back to 0 and the copy gets weight 1.
						lastCycleOfList = Long.valueOf(selectedCycle.getLong(0));
					} else {
						lastCycleOfList = 0;
					}

					selectedCycle.close();

					// Create operation for new cycle
					ContentProviderOperation.Builder builder =
							ContentProviderOperation.newInsert(TrainingCycles.CONTENT_URI);

					builder.withValue("cycle_id", newCycleId);
					builder.withValue("cycle_name", cycleName);
					builder.withValue("parent_program_id", programId);
					builder.withValue("cycle_function_flag", cycle.getString(1));
					builder.withValue("cycle_order_weight", lastCycleOfList + 1);
					builder.withValue("cycle_deleted", false);
					builder.withValue("cycle_compleated", false);
					builder.withValue("cycle_last_update_time", nowTime);
					batchOperations.add(builder.build());

					System.out.println("Next: Put to " + Long.valueOf(lastCycleOfList + 1));

					// Find all cycles after the selected one and increment their order by two
					Cursor selectedCycles = cr.query(TrainingCycles.CONTENT_URI, new String[]{"cycle_id", "cycle_order_weight"}, "cycle_order_weight>? AND parent_program_id=?", new String[]{Long.toString(lastCycleOfList), programId}, "cycle_order_weight ASC");

					selectedCycles.moveToFirst();

					while (selectedCycles.isAfterLast() == false) {

						// Build uri and batch operation
						builder = ContentProviderOperation.newUpdate(TrainingCycles.CONTENT_URI);

						// Update
						builder.withValue("cycle_order_weight", Long.valueOf(selectedCycles.getLong(1)) + 2);

						builder.withSelection("cycle_id=?", new String[]{selectedCycles.getString(0)});
						batchOperations.add(builder.build());

						System.err.println("Move order " + Long.valueOf(selectedCycles.getLong(1)));

						selectedCycles.moveToNext();
					}

					selectedCycles.close();

				} else {
					// Unknown mode: the cursor is closed here because the return skips the close
					// below.
					cycle.close();
					return null;
				}
			}
			cycle.close();

			if (batchOperations.isEmpty() == false) {
				// All queued inserts and updates go to the "com.aldevia" authority in one call; an
				// OperationApplicationException or RemoteException is caught below and yields
				// null.
				cr.applyBatch("com.aldevia", batchOperations);
				return newCycleId;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every exit, including the early null returns, so the copy buffer is cleared
			// whatever the outcome.
			UIUtils.CopyFunctions.clearBuffer();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// An empty or null result covers every failure path above, including a missing source
		// cycle.
		if (!TextUtils.isEmpty(result)) {
			Toast.makeText(mContext,
					R.string.cycle_copied,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(FitTrainer.getApplicationContextStatic(), R.string.cycle_not_copied, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * {@link TrainingCycles} query parameters.
	 */
	private interface CycleQuery {
		/**
		 * Index 1 (cycle_function_flag) is the only column read from this query.
		 */
		String[] PROJECTION = {
				"parent_program_id",
				"cycle_function_flag",
				"cycle_function_text",
				"cycle_order_weight"
		};
	}

	/**
	 * {@link Trainings} query parameters.
	 */
	private interface TrainingQuery {
		/**
		 * The code above reads these columns by position (0 id, 1 name, 3 flag, 5 order, 6
		 * deleted), so reordering this array changes what is copied.
		 */
		String[] PROJECTION = {
				"training_id",
				"training_name",
				"work_time",
				"training_function_flag",
				"training_function_text",
				"training_order_weight",
				"training_deleted"
		};
	}

	/**
	 * {@link TrainingSets} query parameters.
	 */
	private interface RepetitionQuery {
		/**
		 * Positions matter: 0 to 16 are planned and bookkeeping values, 17 to 22 executed values,
		 * 23 completed, 24 unplanned and 25 technique, all read by index above.
		 */
		String[] PROJECTION = {
				"set_exercise_id",
				"planned_training_projectile_weight",
				"planned_repetitions_number",
				"planned_forced_repetitions_number",
				"planned_negative_repetitions_number",
				"planned_rest_before",
				"planned_execution_time",
				"max_positive_reps",
				"max_forced_reps",
				"max_negative_reps",
				"group_id",
				"tempo",
				"on_time",
				"repetition_function_flag",
				"repetition_function_text",
				"repetition_order_weight",
				"repetition_deleted",
				"training_projectile_weight",
				"repetitions_number",
				"forced_repetitions_number",
				"negative_repetitions_number",
				"rest_before",
				"execution_time",
				"repetition_compleated",
				"unplanned",
				"execution_technic"
		};
	}
}
