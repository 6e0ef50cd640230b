/*
 * Copies the app's training data between the content provider and Gson JSON containers, in both
 * directions, for syncing files that are identified by drive file IDs. Export methods read each
 * table through a fixed projection, build model objects, wrap them in a Container stamped with
 * data version 9 and serialize it; a program export walks program, cycles, trainings and sets, and
 * adds only the exercises that those sets reference. Import goes through parse, which deserializes
 * a Container and passes each part to a static parse* method. Each parse* method looks up the
 * existing row and appends an insert, or an update when the incoming data is newer, to a batch
 * that is returned unapplied. The is*Changed and changedPrograms queries report what changed since
 * a timestamp, and app-info preferences are exported and merged through the default
 * SharedPreferences.
 */
package com.aldevia.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.aldevia.io.model.AppInfo;
import com.aldevia.io.model.BodyStatsItem;
import com.aldevia.io.model.Container;
import com.aldevia.io.model.Cycle;
import com.aldevia.io.model.ExecutionTechnic;
import com.aldevia.io.model.Exercise;
import com.aldevia.io.model.Measure;
import com.aldevia.io.model.Measurement;
import com.aldevia.io.model.Program;
import com.aldevia.io.model.ProgramExercise;
import com.aldevia.io.model.RecordedStats;
import com.aldevia.io.model.Tonnage;
import com.aldevia.io.model.Training;
import com.aldevia.io.model.TrainingSet;
import com.aldevia.io.model.Unit;
import com.aldevia.provider.TrainerContract.BodyStats;
import com.aldevia.provider.TrainerContract.ExecutionTechnics;
import com.aldevia.provider.TrainerContract.Exercises;
import com.aldevia.provider.TrainerContract.Measurements;
import com.aldevia.provider.TrainerContract.Measures;
import com.aldevia.provider.TrainerContract.ProgramsChangedSinceTimestamp;
import com.aldevia.provider.TrainerContract.Stats;
import com.aldevia.provider.TrainerContract.Tonnages;
import com.aldevia.provider.TrainerContract.TrainingCycles;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.TrainingProgramsExercises;
import com.aldevia.provider.TrainerContract.TrainingSets;
import com.aldevia.provider.TrainerContract.Trainings;
import com.aldevia.provider.TrainerContract.Units;
import com.aldevia.util.Lists;
import com.aldevia.util.LogUtils;
import com.aldevia.util.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only a Context, so instances keep no data between calls: every method runs its own
 * ContentResolver queries and closes each cursor before returning. The static parse* methods need
 * no instance and take the resolver and the batch as arguments, so they can add to any operation
 * list the caller supplies, in any combination.
 */
public class ProgramsHandler {

	/**
	 * Source of the ContentResolver used by every query, and, through its application context, of
	 * the default SharedPreferences that createAppInfoJson, parse and checkAndUpdateAppInfo read
	 * and write.
	 */
	private Context mContext;

	private static final String TAG = LogUtils.makeLogTag(ProgramsHandler.class);

	public ProgramsHandler(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Queries the content provider and returns programs that were updated or
	 * inserted since given timestamp
	 * 
	 * @param timestamp
	 *            timestamp since when selection of changed programs should be
	 *            done
	 * @return list of changed program IDs
	 */
	public List<String> changedPrograms(long timestamp) {
		// The provider resolves the timestamp carried in the URI. Only program_id is projected,
		// and it is read as a string at index 0. When no program matches, moveToFirst finds no
		// row, isAfterLast is already true, the loop never runs, and an empty list is returned
		// rather than null.
		List<String> programIds = new ArrayList<String>();
		ContentResolver cr = mContext.getContentResolver();
		Cursor cur = cr.query(ProgramsChangedSinceTimestamp.buildUri(timestamp), new String[] { "program_id" }, null, null, null);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			programIds.add(cur.getString(0));
			cur.moveToNext();
		}
		cur.close();
		return programIds;
	}

	/**
	 * Returns true if program exercises has been changed after given timestamp.
	 * 
	 * @param lastUpdateTime
	 *            Last update time since when changes is checked
	 * @return true if program exercises changed
	 */
	public boolean isProgramExerciesChanged(long lastUpdateTime) {
		ContentResolver cr = mContext.getContentResolver();
		// The test is strictly greater-than, and the long is bound as its decimal string. Example:
		// rows stamped 900 and 1000 with lastUpdateTime 1000 give false, because a row stamped
		// exactly at the given time is not a change; a single row stamped 1001 gives true.
		Cursor cur = cr.query(TrainingProgramsExercises.CONTENT_URI, new String[] { "_id" }, "program_exercise_last_update_time>?",
				new String[] { Long.valueOf(lastUpdateTime).toString() }, null);
		// Only whether any row exists matters, so the first row decides and no count is taken. The
		// finally block closes the cursor on both return paths.
		try {
			if (cur.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Returns true if program statistics has been changed after given
	 * timestamp.
	 * 
	 * @param lastUpdateTime
	 *            Last update time since when changes is checked
	 * @return true if stats changed
	 */
	public boolean isStatsChanged(long lastUpdateTime) {
		ContentResolver cr = mContext.getContentResolver();
		// Same existence test against stats_last_update_time. Only _id is projected because no
		// column value is read, only whether a first row exists.
		Cursor cur = cr.query(Stats.CONTENT_URI, new String[] { "_id" }, "stats_last_update_time>?", new String[] { Long.valueOf(lastUpdateTime).toString() }, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Returns true if tonnages has been changed after given timestamp.
	 * 
	 * @param lastUpdateTime
	 *            Last update time since when changes is checked
	 * @return true if tonnages changed
	 */
	public boolean isTonnageChanged(long lastUpdateTime) {
		ContentResolver cr = mContext.getContentResolver();
		// Returns true as soon as one tonnage row carries tonnage_last_update_time above the given
		// time; a table with no rows gives false.
		Cursor cur = cr.query(Tonnages.CONTENT_URI, new String[] { "_id" }, "tonnage_last_update_time>?", new String[] { Long.valueOf(lastUpdateTime).toString() }, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Returns true if units has been changed after given timestamp.
	 * 
	 * @param lastUpdateTime
	 *            Last update time since when changes is checked
	 * @return true if units changed
	 */
	public boolean isUnitsChanged(long lastUpdateTime) {
		ContentResolver cr = mContext.getContentResolver();
		// Existence test on unit_last_update_time. A unit stamped exactly at lastUpdateTime does
		// not count as changed.
		Cursor cur = cr.query(Units.CONTENT_URI, new String[] { "_id" }, "unit_last_update_time>?", new String[] { Long.valueOf(lastUpdateTime).toString() }, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Returns true if measures has been changed after given timestamp.
	 * 
	 * @param lastUpdateTime
	 *            Last update time since when changes is checked
	 * @return true if measures changed
	 */
	public boolean isMeasuresChanged(long lastUpdateTime) {
		ContentResolver cr = mContext.getContentResolver();
		// Existence test on measure_last_update_time, with the same strict comparison as the other
		// checks.
		Cursor cur = cr.query(Measures.CONTENT_URI, new String[] { "_id" }, "measure_last_update_time>?", new String[] { Long.valueOf(lastUpdateTime).toString() }, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Returns true if measurements has been changed after given timestamp.
	 * 
	 * @param lastUpdateTime
	 *            Last update time since when changes is checked
	 * @return true if measurements changed
	 */
	public boolean isMeasurementsChanged(long lastUpdateTime) {
		ContentResolver cr = mContext.getContentResolver();
		// Existence test on measurement_last_update_time. It is also called from
		// isBodyStatsChanged, because measurements are exported only nested inside body stats
		// items.
		Cursor cur = cr.query(Measurements.CONTENT_URI, new String[] { "_id" }, "measurement_last_update_time>?", new String[] { Long.valueOf(lastUpdateTime)
				.toString() }, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Returns true if body stats or their measurements has been changed after
	 * given timestamp.
	 * 
	 * @param lastUpdateTime
	 *            Last update time since when changes is checked
	 * @return true if body stats changed
	 */
	public boolean isBodyStatsChanged(long lastUpdateTime) {
		ContentResolver cr = mContext.getContentResolver();
		// First checks the body stats rows themselves. The cursor stays open while the fallback
		// below runs its own query, and the finally block closes it after that call returns.
		Cursor cur = cr.query(BodyStats.CONTENT_URI, new String[] { "_id" }, "body_stats_last_update_time>?", new String[] { Long.valueOf(lastUpdateTime).toString() }, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			} else {
				// Reached only when no body stats row is newer. A changed measurement alone still
				// reports true, because createBodyStatsJson places measurements inside their
				// items. Example: items last stamped 500, one measurement stamped 700,
				// lastUpdateTime 600 gives true.
				return isMeasurementsChanged(lastUpdateTime);
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Returns true if exercises has been changed after given timestamp.
	 * 
	 * @param lastUpdateTime
	 *            Last update time since when changes is checked
	 * @return true if exercises changed
	 */
	public boolean isExercisesChanged(long lastUpdateTime) {
		ContentResolver cr = mContext.getContentResolver();
		// Existence test on exercise_last_update_time over the whole exercises table, whether or
		// not an exercise belongs to a program.
		Cursor cur = cr.query(Exercises.CONTENT_URI, new String[] { "_id" }, "exercise_last_update_time>?", new String[] { Long.valueOf(lastUpdateTime).toString() }, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Returns true if execution technics has been changed after given
	 * timestamp.
	 * 
	 * @param lastUpdateTime
	 *            Last update time since when changes is checked
	 * @return true if execution techniques changed
	 */
	public boolean isExecutionTechnicsChanged(long lastUpdateTime) {
		ContentResolver cr = mContext.getContentResolver();
		// Existence test on execution_technic_last_update_time; returns false for an empty table.
		Cursor cur = cr.query(ExecutionTechnics.CONTENT_URI, new String[] { "_id" }, "execution_technic_last_update_time>?", new String[] { Long.valueOf(
				lastUpdateTime).toString() }, null);
		try {
			if (cur.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			cur.close();
		}
	}

	/**
	 * Returns Program model created from database from given program ID. If
	 * there is no such program in DB returns null.
	 * 
	 * @param programId
	 *            ID of the program to create a Program model from
	 * @return Program model of program with ID equal to given program ID if
	 *         such program exists, null otherwise.
	 */
	private Program createProgramFromDB(String programId) {
		ContentResolver cr = mContext.getContentResolver();
		Program prog = null;
		// Only the first row with this program_id is used. If none matches, prog stays null, no
		// child queries run, the cursor is closed, and null is returned.
		Cursor cur = cr.query(TrainingPrograms.CONTENT_URI, ProgramQuery.PROJECTION, "program_id=?", new String[] { programId }, null);
		if (cur.moveToFirst()) {
			// Every column is copied as a string except the last update time, which is read as a
			// long. The column indices come from ProgramQuery and must stay aligned with its
			// PROJECTION array.
			prog = new Program();
			prog.id = cur.getString(ProgramQuery.PROGRAM_ID);
			prog.name = cur.getString(ProgramQuery.PROGRAM_NAME);
			prog.authorId = cur.getString(ProgramQuery.PROGRAM_AUTHOR_ID);
			prog.chengeable = cur.getString(ProgramQuery.PROGRAM_CHENGEABLE);
			prog.info = cur.getString(ProgramQuery.PROGRAM_INFO);
			prog.category = cur.getString(ProgramQuery.PROGRAM_CATEGORY);
			prog.orderWeight = cur.getString(ProgramQuery.PROGRAM_ORDER_WEIGHT);
			prog.temlateId = cur.getString(ProgramQuery.PROGRAM_TEMPLATE_ID);
			prog.weightUnit = cur.getString(ProgramQuery.PROGRAM_WEIGHT_UNIT);
			prog.deleted = cur.getString(ProgramQuery.PROGRAM_DELETED);
			prog.compleated = cur.getString(ProgramQuery.PROGRAM_COMPLEATED);
			prog.created_time = cur.getString(ProgramQuery.PROGRAM_CREATED_TIME);
			prog.started_time = cur.getString(ProgramQuery.PROGRAM_STARTED_TIME);
			prog.compleated_time = cur.getString(ProgramQuery.PROGRAM_COMPLEATED_TIME);
			prog.lastUpdateTime = cur.getLong(ProgramQuery.PROGRAM_LAST_UPDATE_TIME);
			prog.driveFileId = cur.getString(ProgramQuery.DRIVE_FILE_ID);
			prog.promoPic = cur.getString(ProgramQuery.PROGRAM_PROMO_PIC);
			prog.promoPicLocalized = cur.getString(ProgramQuery.PROGRAM_PROMO_PIC_LOC);

			// Collects the distinct exercise IDs used by any set in any cycle and training. The
			// HashSet drops repeats, so an exercise used in twenty sets is exported once. Sets
			// with a null exercise ID add nothing.
			Set<String> exerciseIds = new HashSet<String>();

			// get all cycles for program
			List<Cycle> cycles = new ArrayList<Cycle>();
			// Cycles are found by parent_program_id with no sort order passed, so the order in the
			// export is whatever the provider returns; orderWeight is copied as a plain field.
			Cursor cc = cr.query(TrainingCycles.CONTENT_URI, CycleQuery.PROJECTION, "parent_program_id=?", new String[] { programId }, null);
			cc.moveToFirst();
			while (!cc.isAfterLast()) {
				// The same cycle_id column is read again as cycle.id below. This local is the key
				// for the trainings query.
				String cycleId = cc.getString(CycleQuery.CYCLE_ID);
				Cycle cycle = new Cycle();
				cycle.id = cc.getString(CycleQuery.CYCLE_ID);
				cycle.name = cc.getString(CycleQuery.CYCLE_NAME);
				cycle.programId = cc.getString(CycleQuery.PROGRAM_ID);
				cycle.functionFlag = cc.getString(CycleQuery.FUNCTION_FLAG);
				cycle.functionText = cc.getString(CycleQuery.FUNCTION_TEXT);
				cycle.orderWeight = cc.getString(CycleQuery.ORDER_WEIGHT);
				cycle.deleted = cc.getString(CycleQuery.CYCLE_DELETED);
				cycle.compleated = cc.getString(CycleQuery.CYCLE_COMPLEATED);
				cycle.startedTime = cc.getString(CycleQuery.CYCLE_STARTED_TIME);
				cycle.compleatedTime = cc.getString(CycleQuery.CYCLE_COMPLEATED_TIME);
				cycle.lastUpdateTime = cc.getLong(CycleQuery.CYCLE_LAST_UPDATE_TIME);
				// get all trainings for cycle
				List<Training> trainings = new ArrayList<Training>();
				// There is one trainings query per cycle and, inside it, one sets query per
				// training. A program with C cycles and T trainings therefore costs 2 + C + T
				// queries before the exercise scan. Example: 3 cycles of 4 trainings each give 2 +
				// 3 + 12 = 17 queries, then one more for exercises.
				Cursor ct = cr.query(Trainings.CONTENT_URI, TrainingQuery.PROJECTION, "parent_cycle_id=?", new String[] { cycleId }, null);
				ct.moveToFirst();
				while (!ct.isAfterLast()) {
					// The training_id read here is the key for the sets query. It is the same
					// value that becomes training.id.
					String trainingId = ct.getString(TrainingQuery.TRAINING_ID);
					Training training = new Training();
					training.id = ct.getString(TrainingQuery.TRAINING_ID);
					training.name = ct.getString(TrainingQuery.TRAINING_NAME);
					training.cycleId = ct.getString(TrainingQuery.CYCLE_ID);
					training.workTime = ct.getString(TrainingQuery.WORK_TIME);
					training.functionFlag = ct.getString(TrainingQuery.FUNCTION_FLAG);
					training.functionText = ct.getString(TrainingQuery.FUNCTION_TEXT);
					training.orderWeight = ct.getString(TrainingQuery.ORDER_WEIGHT);
					training.hasChanges = ct.getString(TrainingQuery.HASCHANGES);
					training.deleted = ct.getString(TrainingQuery.TRAINING_DELETED);
					training.compleated = ct.getString(TrainingQuery.TRAINING_COMPLEATED);
					training.startedTime = ct.getString(TrainingQuery.TRAINING_STARTED_TIME);
					training.compleatedTime = ct.getString(TrainingQuery.TRAINING_COMPLEATED_TIME);
					training.lastUpdateTime = ct.getLong(TrainingQuery.TRAINING_LAST_UPDATE_TIME);
					// for each training get all repetitions
					List<TrainingSet> repetitions = new ArrayList<TrainingSet>();
					// Matches sets on parent_training_id. Each set is copied into a TrainingSet
					// with its actual, planned and old values and its flags, all as strings,
					// except set_last_update_time, which is read as a long.
					Cursor cr_c = cr.query(TrainingSets.CONTENT_URI, RepetitionQuery.PROJECTION, "parent_training_id=?", new String[] { trainingId }, null);
					cr_c.moveToFirst();
					while (!cr_c.isAfterLast()) {
						TrainingSet rep = new TrainingSet();
						rep.id = cr_c.getString(RepetitionQuery.REPETITION_ID);
						rep.exerciseId = cr_c.getString(RepetitionQuery.EXERCISE_ID);
						rep.projectileWeight = cr_c.getString(RepetitionQuery.PROJECTILE_WEIGHT);
						rep.repetitionsNumber = cr_c.getString(RepetitionQuery.REPETITIONS_NUMBER);
						rep.forcedNumber = cr_c.getString(RepetitionQuery.FORCED_NUMBER);
						rep.negativeNumber = cr_c.getString(RepetitionQuery.NEGATIVE_NUMBER);
						rep.maxPositiveReps = cr_c.getString(RepetitionQuery.MAX_POSITIVE_REPS);
						rep.maxForcedReps = cr_c.getString(RepetitionQuery.MAX_FORCED_REPS);
						rep.maxNegativeReps = cr_c.getString(RepetitionQuery.MAX_NEGATIVE_REPS);
						rep.restBefore = cr_c.getString(RepetitionQuery.REST_BEFORE);
						rep.executionTime = cr_c.getString(RepetitionQuery.EXECUTION_TIME);
						rep.workingSet = cr_c.getString(RepetitionQuery.WORKING_SET);
						rep.tempo = cr_c.getString(RepetitionQuery.TEMPO);
						rep.onTime = cr_c.getString(RepetitionQuery.ON_TIME);
						rep.trainingId = cr_c.getString(RepetitionQuery.TRAINING_ID);
						rep.functionFlag = cr_c.getString(RepetitionQuery.FUNCTION_FLAG);
						rep.functionText = cr_c.getString(RepetitionQuery.FUNCTION_TEXT);
						rep.orderWeight = cr_c.getString(RepetitionQuery.ORDER_WEIGHT);
						rep.deleted = cr_c.getString(RepetitionQuery.SET_DELETED);
						rep.compleated = cr_c.getString(RepetitionQuery.SET_COMPLEATED);
						rep.restStartedTime = cr_c.getString(RepetitionQuery.REST_STARTED_TIME);
						rep.startedTime = cr_c.getString(RepetitionQuery.STARTED_TIME);
						rep.compleatedTime = cr_c.getString(RepetitionQuery.COMPLEATED_TIME);
						rep.plannedProjectileWeight = cr_c.getString(RepetitionQuery.PLANNED_PROJECTILE_WEIGHT);
						rep.plannedRepetitionsNumber = cr_c.getString(RepetitionQuery.PLANNED_REPETITIONS_NUMBER);
						rep.plannedForcedRepetitionsNumber = cr_c.getString(RepetitionQuery.PLANNED_FORCED_REPETITIONS_NUMBER);
						rep.plannedNegativeRepetitionsNumber = cr_c.getString(RepetitionQuery.PLANNED_NEGATIVE_REPETITIONS_NUMBER);
						rep.plannedRestBefore = cr_c.getString(RepetitionQuery.PLANNED_REST_BEFORE);
						rep.plannedExecutionTime = cr_c.getString(RepetitionQuery.PLANNED_EXECUTION_TIME);
						rep.oldProjectileWeight = cr_c.getString(RepetitionQuery.OLD_PROJECTILE_WEIGHT);
						rep.oldRepetitionsNumber = cr_c.getString(RepetitionQuery.OLD_REPETITIONS_NUMBER);
						rep.oldForcedNumber = cr_c.getString(RepetitionQuery.OLD_FORCED_NUMBER);
						rep.oldNegativeNumber = cr_c.getString(RepetitionQuery.OLD_NEGATIVE_NUMBER);
						rep.oldMaxPositiveReps = cr_c.getString(RepetitionQuery.OLD_MAX_POSITIVE_REPS);
						rep.oldMaxForcedReps = cr_c.getString(RepetitionQuery.OLD_MAX_FORCED_REPS);
						rep.oldMaxNegativeReps = cr_c.getString(RepetitionQuery.OLD_MAX_NEGATIVE_REPS);
						rep.oldRestBefore = cr_c.getString(RepetitionQuery.OLD_REST_BEFORE);
						rep.oldExecutionTime = cr_c.getString(RepetitionQuery.OLD_EXECUTION_TIME);
						rep.oldWorkingSet = cr_c.getString(RepetitionQuery.OLD_WORKING_SET);
						rep.oldTempo = cr_c.getString(RepetitionQuery.OLD_TEMPO);
						rep.oldOnTime = cr_c.getString(RepetitionQuery.OLD_ON_TIME);
						rep.hasChanges = cr_c.getString(RepetitionQuery.HASCHANGES);
						rep.groupId = cr_c.getString(RepetitionQuery.GROUP_ID);
						rep.unplanned = cr_c.getString(RepetitionQuery.UNPLANNED);
						rep.executionTechnic = cr_c.getString(RepetitionQuery.EXECUTION_TECHNIC);
						rep.lastUpdateTime = cr_c.getLong(RepetitionQuery.SET_LAST_UPDATE_TIME);
						// The IDs gathered here decide which exercise rows the scan after the
						// loops attaches to the export.
						if (rep.exerciseId != null) {
							exerciseIds.add(rep.exerciseId);
						}
						repetitions.add(rep);
						cr_c.moveToNext();
					}
					cr_c.close();
					// Arrays are assigned only when non-empty, so a training with no sets keeps
					// sets null. Gson leaves null fields out by default, so the key is absent from
					// the JSON rather than written as an empty array. The same holds for
					// cycle.trainings, prog.cycles and prog.exercises below.
					if (repetitions.size() > 0) {
						training.sets = repetitions.toArray(new TrainingSet[repetitions.size()]);
					}
					ct.moveToNext();
					trainings.add(training);
				}
				// Each child cursor is closed as soon as its rows are copied. At most one cursor
				// per level is open at a time.
				ct.close();
				if (trainings.size() > 0) {
					cycle.trainings = trainings.toArray(new Training[trainings.size()]);
				}
				cc.moveToNext();
				cycles.add(cycle);
			}
			cc.close();
			if (cycles.size() > 0) {
				prog.cycles = cycles.toArray(new Cycle[cycles.size()]);
			}
			// for each exercise in exerciseIds add description if it is
			// in exercises db table
			List<Exercise> exercises = new ArrayList<Exercise>();
			// Scans the whole exercises table with no selection and filters in memory against
			// exerciseIds, instead of running one query per ID. An ID that sets reference but that
			// the table lacks is left out of the export without error.
			Cursor ec = cr.query(Exercises.CONTENT_URI, ExerciseQuery.PROJECTION, null, null, null);
			ec.moveToFirst();
			while (!ec.isAfterLast()) {
				String exerciseId = ec.getString(ExerciseQuery.EXERCISE_ID);
				// Rows not used by this program's sets are skipped before any column beyond the ID
				// is read.
				if (exerciseIds.contains(exerciseId)) {
					Exercise exercise = new Exercise();
					exercise.id = ec.getString(ExerciseQuery.EXERCISE_ID);
					exercise.name = ec.getString(ExerciseQuery.EXERCISE_NAME);
					exercise.trainerId = ec.getString(ExerciseQuery.TRAINER_ID);
					exercise.video = ec.getString(ExerciseQuery.VIDEO);
					exercise.description = ec.getString(ExerciseQuery.DESCRIPTION);
					exercise.stepScaleMetric = ec.getString(ExerciseQuery.STEP_SCALE_METRIC);
					exercise.stepScaleImperial = ec.getString(ExerciseQuery.STEP_SCALE_IMPERIAL);
					exercise.images = ec.getString(ExerciseQuery.IMAGES);
					exercise.images2 = ec.getString(ExerciseQuery.IMAGES_2);
					exercise.imagesSmall = ec.getString(ExerciseQuery.IMAGES_SMALL);
					exercise.imagesSmall2 = ec.getString(ExerciseQuery.IMAGES_SMALL_2);
					exercise.mainMuscleType = ec.getString(ExerciseQuery.MAIN_MUSCLE);
					exercise.equipmentType = ec.getString(ExerciseQuery.EQUIPMENT);
					exercise.mechanicsType = ec.getString(ExerciseQuery.MECHANICS);
					exercise.forceType = ec.getString(ExerciseQuery.FORCE);
					exercise.difficulty = ec.getString(ExerciseQuery.DIFFICULTY);
					exercise.repetitionsSupported = ec.getString(ExerciseQuery.REPETITIONS_SUPPORTED);
					exercise.translated = ec.getString(ExerciseQuery.TRANSLATED);
					exercise.rating = ec.getString(ExerciseQuery.RATING);
					exercise.nameLocalized = ec.getString(ExerciseQuery.E_NAME_LOCALIZED);
					exercise.videoLocalized = ec.getString(ExerciseQuery.VIDEO_URL_LOCALIZED);
					exercise.descriptionLocalized = ec.getString(ExerciseQuery.DESC_LOCALIZED);
					exercise.imagesLocalized = ec.getString(ExerciseQuery.IMAGES_LOCALIZED);
					exercise.images2localized = ec.getString(ExerciseQuery.IMAGES2_LOCALIZED);
					exercise.stepScaleEdited = ec.getString(ExerciseQuery.STEP_EDITED);
					exercise.userWeight = ec.getString(ExerciseQuery.USER_WEIGHT);
					exercise.userReps = ec.getString(ExerciseQuery.USER_REPS);
					exercise.userRest = ec.getString(ExerciseQuery.USER_REST);
					exercise.deleted = ec.getString(ExerciseQuery.DELETED);
					exercise.twoHanded = ec.getString(ExerciseQuery.TWO_HANDED);
					exercise.ratingChanged = ec.getString(ExerciseQuery.RATING_CHANGED);
					exercise.ratingChanged = ec.getString(ExerciseQuery.RATING_CHANGED);
					exercise.userName = ec.getString(ExerciseQuery.USER_NAME);
					exercise.userNotes = ec.getString(ExerciseQuery.USER_NOTES);
					exercise.lastUpdateTime = ec.getLong(ExerciseQuery.E_LAST_UPDATE_TIME);
					exercises.add(exercise);
				}
				ec.moveToNext();
			}
			// Closed before the array is built. If no referenced exercise exists in the table,
			// prog.exercises stays null.
			ec.close();
			if (exercises.size() > 0) {
				prog.exercises = exercises.toArray(new Exercise[exercises.size()]);
			}
		}
		// Closed last, after all nested cursors. When the program is missing, this is the only
		// cursor that was opened.
		cur.close();
		return prog;
	}

	/**
	 * Returns exported JSON representation of the program, which ID equals to
	 * parameter.
	 * 
	 * @param programId
	 *            ID of the program to create a JSON string from
	 * @return exported program with its JSON representation or null
	 */
	public ExportedProgram createJson(String programId) {
		// Returns null for a null programId and for an unknown program. Otherwise the full program
		// tree, with the exercises its sets reference, is wrapped alone in a Container.
		ExportedProgram programJson = null;
		if (programId != null) {
			Program prog = createProgramFromDB(programId);
			if (prog != null) {
				Container cont = new Container();
				cont.program = prog;
				// The same literal 9 is written by every export in this class and used as
				// toVersion in parse. Changing the format version means changing every occurrence
				// together.
				cont.dataVersion = 9;
				Gson gson = new Gson();
				// driveFileId comes from the stored row, so a program never linked to a file
				// exports a null ID. The program name is passed as fileName.
				programJson = new ExportedProgram(gson.toJson(cont), prog.driveFileId, prog.id, prog.name);
			}
		}
		return programJson;
	}

	/**
	 * Returns list of the Exercise objects from local database
	 * 
	 * @return list of exercises from local database
	 */
	private List<Exercise> createExercisesFromDB() {
		ContentResolver cr = mContext.getContentResolver();
		List<Exercise> exercises = new ArrayList<Exercise>();
		// Only rows with exercise_last_update_time above 0 are exported. A row whose timestamp is
		// 0, or NULL, fails the SQL comparison and stays out.
		Cursor ec = cr.query(Exercises.CONTENT_URI, ExerciseQuery.PROJECTION, "exercise_last_update_time>0", null, null);
		ec.moveToFirst();
		while (!ec.isAfterLast()) {
			Exercise exercise = new Exercise();
			exercise.id = ec.getString(ExerciseQuery.EXERCISE_ID);
			exercise.name = ec.getString(ExerciseQuery.EXERCISE_NAME);
			exercise.trainerId = ec.getString(ExerciseQuery.TRAINER_ID);
			exercise.video = ec.getString(ExerciseQuery.VIDEO);
			exercise.description = ec.getString(ExerciseQuery.DESCRIPTION);
			exercise.stepScaleMetric = ec.getString(ExerciseQuery.STEP_SCALE_METRIC);
			exercise.stepScaleImperial = ec.getString(ExerciseQuery.STEP_SCALE_IMPERIAL);
			exercise.images = ec.getString(ExerciseQuery.IMAGES);
			exercise.images2 = ec.getString(ExerciseQuery.IMAGES_2);
			exercise.imagesSmall = ec.getString(ExerciseQuery.IMAGES_SMALL);
			exercise.imagesSmall2 = ec.getString(ExerciseQuery.IMAGES_SMALL_2);
			exercise.mainMuscleType = ec.getString(ExerciseQuery.MAIN_MUSCLE);
			exercise.equipmentType = ec.getString(ExerciseQuery.EQUIPMENT);
			exercise.mechanicsType = ec.getString(ExerciseQuery.MECHANICS);
			exercise.forceType = ec.getString(ExerciseQuery.FORCE);
			exercise.difficulty = ec.getString(ExerciseQuery.DIFFICULTY);
			exercise.repetitionsSupported = ec.getString(ExerciseQuery.REPETITIONS_SUPPORTED);
			exercise.translated = ec.getString(ExerciseQuery.TRANSLATED);
			exercise.rating = ec.getString(ExerciseQuery.RATING);
			exercise.nameLocalized = ec.getString(ExerciseQuery.E_NAME_LOCALIZED);
			exercise.videoLocalized = ec.getString(ExerciseQuery.VIDEO_URL_LOCALIZED);
			exercise.descriptionLocalized = ec.getString(ExerciseQuery.DESC_LOCALIZED);
			exercise.imagesLocalized = ec.getString(ExerciseQuery.IMAGES_LOCALIZED);
			exercise.images2localized = ec.getString(ExerciseQuery.IMAGES2_LOCALIZED);
			exercise.stepScaleEdited = ec.getString(ExerciseQuery.STEP_EDITED);
			exercise.userWeight = ec.getString(ExerciseQuery.USER_WEIGHT);
			exercise.userReps = ec.getString(ExerciseQuery.USER_REPS);
			exercise.userRest = ec.getString(ExerciseQuery.USER_REST);
			exercise.deleted = ec.getString(ExerciseQuery.DELETED);
			// createdTime is carried here, so a round trip through parseExercise keeps the stored
			// creation time instead of falling back to the current time.
			exercise.createdTime = ec.getString(ExerciseQuery.CREATED_TIME);
			exercise.twoHanded = ec.getString(ExerciseQuery.TWO_HANDED);
			exercise.ratingChanged = ec.getString(ExerciseQuery.RATING_CHANGED);
			exercise.userName = ec.getString(ExerciseQuery.USER_NAME);
			exercise.userNotes = ec.getString(ExerciseQuery.USER_NOTES);
			exercise.lastUpdateTime = ec.getLong(ExerciseQuery.E_LAST_UPDATE_TIME);
			exercises.add(exercise);
			ec.moveToNext();
		}
		ec.close();
		return exercises;
	}

	/**
	 * Returns list of ProgramExercise objects from local db
	 * 
	 * @return list of ProgramExercise objects from local db
	 */
	private List<ProgramExercise> createProgramExercisesFromDB() {
		ContentResolver cr = mContext.getContentResolver();
		List<ProgramExercise> pels = new ArrayList<ProgramExercise>();
		// Reads all rows without a selection, including those with no program_id. On import,
		// parseProgramExercise matches those rows through a NULL program_id. The _id column is not
		// exported, because rows are matched by program, exercise and type.
		Cursor c = cr.query(TrainingProgramsExercises.CONTENT_URI, ProgramExercisesQuery.PROJECTION, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ProgramExercise pe = new ProgramExercise();
			pe.programId = c.getString(ProgramExercisesQuery.PROGRAM_ID);
			pe.exerciseId = c.getString(ProgramExercisesQuery.EXERCISE_ID);
			pe.programExerciseType = c.getString(ProgramExercisesQuery.PROGRAM_EXERCISE_TYPE);
			pe.programExerciseRepsNumber = c.getString(ProgramExercisesQuery.PROGRAM_EXERCISE_REPS_NUMBER);
			pe.programExerciseExecutionTime = c.getString(ProgramExercisesQuery.PROGRAM_EXERCISE_EXECUTION_TIME);
			pe.orderWeight = c.getString(ProgramExercisesQuery.ORDER_WEIGHT);
			pe.usersTrainingProjectileWeight = c.getString(ProgramExercisesQuery.USERS_TRAINING_PROJECTILE_WEIGHT);
			pe.usersRepetitionsNumber = c.getString(ProgramExercisesQuery.USERS_REPETITIONS_NUMBER);
			pe.usersExecutionTime = c.getString(ProgramExercisesQuery.USERS_EXECUTION_TIME);
			// The timestamp is the only long. parseProgramExercise compares it against the stored
			// value to decide on an update.
			pe.lastUpdateTime = c.getLong(ProgramExercisesQuery.PROGRAM_EXERCISE_LAST_UPDATE_TIME);
			c.moveToNext();
			pels.add(pe);
		}
		c.close();
		return pels;
	}

	/**
	 * Returns list of RecordedStats objects from content provider
	 * 
	 * @return list of RecordedStats objects from content provider
	 */
	private List<RecordedStats> createStatsFromDB() {
		ContentResolver cr = mContext.getContentResolver();
		List<RecordedStats> stats = new ArrayList<RecordedStats>();
		// bestResults is read as a float, the only non-string, non-timestamp value here. On
		// import, parseRecordedStats compares this float, not the timestamp.
		Cursor c = cr.query(Stats.CONTENT_URI, StatsQuery.PROJECTION, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			RecordedStats st = new RecordedStats();
			st.exerciseId = c.getString(StatsQuery.FOR_EXERCISE_ID);
			st.date = c.getString(StatsQuery.DATE);
			st.bestResults = c.getFloat(StatsQuery.BEST_RESULTS);
			st.deleted = c.getString(StatsQuery.DELETED);
			st.lastUpdateTime = c.getLong(StatsQuery.LAST_UPDATE_TIME);
			stats.add(st);
			c.moveToNext();
		}
		c.close();
		return stats;
	}

	/**
	 * Returns list of Tonnage objects from content provider
	 * 
	 * @return list of Tonnage objects from content provider
	 */
	private List<Tonnage> createTonnagesFromDB() {
		ContentResolver cr = mContext.getContentResolver();
		List<Tonnage> tonnages = new ArrayList<Tonnage>();
		// Tonnages are exported flat, with their program, cycle and training IDs as plain string
		// columns. No parent rows are looked up or checked.
		Cursor c = cr.query(Tonnages.CONTENT_URI, TonnagesQuery.PROJECTION, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Tonnage t = new Tonnage();
			t.id = c.getString(TonnagesQuery.TONNAGE_ID);
			t.programId = c.getString(TonnagesQuery.TONNAGE_PROGRAM_ID);
			t.cycleId = c.getString(TonnagesQuery.TONNAGE_CYCLE_ID);
			t.trainingId = c.getString(TonnagesQuery.TONNAGE_TRAINING_ID);
			t.plannedValue = c.getString(TonnagesQuery.PLANNED_VALUE);
			t.actualValue = c.getString(TonnagesQuery.ACTUAL_VALUE);
			t.createdTime = c.getString(TonnagesQuery.TONNAGE_CREATED_TIME);
			t.caloriesSpent = c.getString(TonnagesQuery.CALORIES_SPENT);
			t.deleted = c.getString(TonnagesQuery.TONNAGE_DELETED);
			t.lastUpdateTime = c.getLong(TonnagesQuery.TONNAGE_LAST_UPDATE_TIME);
			tonnages.add(t);
			c.moveToNext();
		}
		c.close();
		return tonnages;
	}

	/**
	 * Returns list of Unit objects from content provider
	 * 
	 * @return list of Unit objects from content provider
	 */
	private List<Unit> createUnitsFromDB() {
		ContentResolver cr = mContext.getContentResolver();
		List<Unit> units = new ArrayList<Unit>();
		// Exports every unit row, including rows whose unit_deleted column is set, so deletions
		// travel with the data.
		Cursor c = cr.query(Units.CONTENT_URI, UnitQuery.PROJECTION, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Unit u = new Unit();
			u.id = c.getString(UnitQuery.UNIT_ID);
			u.name = c.getString(UnitQuery.UNIT_NAME);
			u.nameLocalized = c.getString(UnitQuery.UNIT_NAME_LOCALIZED);
			u.systemUnit = c.getString(UnitQuery.SYSTEM_UNIT);
			u.deleted = c.getString(UnitQuery.UNIT_DELETED);
			u.lastUpdateTime = c.getLong(UnitQuery.UNIT_LAST_UPDATE_TIME);
			units.add(u);
			c.moveToNext();
		}
		c.close();
		return units;
	}

	/**
	 * Returns list of Measure objects from content provider
	 * 
	 * @return list of Measure objects from content provider
	 */
	private List<Measure> createMeasuresFromDB() {
		ContentResolver cr = mContext.getContentResolver();
		List<Measure> measures = new ArrayList<Measure>();
		// unitMetricId and unitImperialId are exported as raw IDs that refer to rows in the units
		// export. No join is made here.
		Cursor c = cr.query(Measures.CONTENT_URI, MeasureQuery.PROJECTION, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Measure m = new Measure();
			m.id = c.getString(MeasureQuery.MEASURE_ID);
			m.name = c.getString(MeasureQuery.MEASURE_NAME);
			m.nameLocalized = c.getString(MeasureQuery.MEASURE_NAME_LOCALIZED);
			m.unitMetricId = c.getString(MeasureQuery.UNIT_METRIC_ID);
			m.unitImperialId = c.getString(MeasureQuery.UNIT_IMPERIAL_ID);
			m.systemMeasure = c.getString(MeasureQuery.SYSTEM_MEASURE);
			m.orderWeight = c.getString(MeasureQuery.MEASURE_ORDER_WEIGHT);
			m.deleted = c.getString(MeasureQuery.MEASURE_DELETED);
			m.lastUpdateTime = c.getLong(MeasureQuery.MEASURE_LAST_UPDATE_TIME);
			measures.add(m);
			c.moveToNext();
		}
		c.close();
		return measures;
	}

	/**
	 * Returns list of BodyStatsItem objects from content provider with their
	 * related measurements array.
	 * 
	 * @return list of BodyStatsItem objects from content provider
	 */
	private List<BodyStatsItem> createBodyStatsFromDB() {
		ContentResolver cr = mContext.getContentResolver();
		List<BodyStatsItem> bodystats = new ArrayList<BodyStatsItem>();
		// Each body stats row triggers its own measurements query by parent_body_stats_id, so N
		// items cost N + 1 queries. Measurements are exported only inside their item, and parse
		// imports them through parseBodyStats.
		Cursor c = cr.query(BodyStats.CONTENT_URI, BodyStatsQuery.PROJECTION, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			BodyStatsItem bs = new BodyStatsItem();
			bs.id = c.getString(BodyStatsQuery.BODY_STATS_ID);
			bs.date = c.getString(BodyStatsQuery.STATS_DATE);
			bs.images = c.getString(BodyStatsQuery.STATS_IMAGES);
			bs.weightMetric = c.getString(BodyStatsQuery.WEIGHT_METRIC);
			bs.weightImperial = c.getString(BodyStatsQuery.WEIGHT_IMPERIAL);
			bs.fatPercentage = c.getString(BodyStatsQuery.FAT_PERCENTAGE);
			bs.text = c.getString(BodyStatsQuery.STATS_TEXT);
			bs.cycleId = c.getString(BodyStatsQuery.CYCLE_ID);
			bs.rating = c.getString(BodyStatsQuery.RATING);
			bs.deleted = c.getString(BodyStatsQuery.STATS_DELETED);
			bs.lastUpdateTime = c.getLong(BodyStatsQuery.BODY_STATS_LAST_UPDATE_TIME);

			// Collects measurements for the current item only. The list is recreated for each row,
			// so no item shares another item's measurements.
			List<Measurement> measurements = new ArrayList<Measurement>();
			Cursor bsMeasurements = cr.query(Measurements.CONTENT_URI, MeasurementQuery.PROJECTION, "parent_body_stats_id=?", new String[] { bs.id }, null);
			bsMeasurements.moveToFirst();
			while (!bsMeasurements.isAfterLast()) {
				Measurement m = new Measurement();
				m.id = bsMeasurements.getString(MeasurementQuery.MEASUREMENT_ID);
				m.bodyStatsId = bsMeasurements.getString(MeasurementQuery.PARENT_BODY_STATS_ID);
				m.measureId = bsMeasurements.getString(MeasurementQuery.MEASUREMENT_MEASURE_ID);
				m.unitId = bsMeasurements.getString(MeasurementQuery.MEASUREMENT_UNIT_ID);
				m.value = bsMeasurements.getString(MeasurementQuery.MEASUREMENT_VALUE);
				m.deleted = bsMeasurements.getString(MeasurementQuery.MEASUREMENT_DELETED);
				m.lastUpdateTime = bsMeasurements.getLong(MeasurementQuery.MEASUREMENT_LAST_UPDATE_TIME);
				bsMeasurements.moveToNext();
				measurements.add(m);
			}
			bsMeasurements.close();
			// bs.measurements stays null for an item with no measurements, so Gson omits the key
			// for that item.
			if (measurements.size() > 0) {
				bs.measurements = measurements.toArray(new Measurement[measurements.size()]);
			}
			bodystats.add(bs);
			c.moveToNext();
		}
		c.close();
		return bodystats;
	}

	/**
	 * Returns list of ExecutionTechnic objects from content provider
	 * 
	 * @return list of ExecutionTechnic objects from content provider
	 */
	private List<ExecutionTechnic> createExecutionTechnicsFromDB() {
		ContentResolver cr = mContext.getContentResolver();
		List<ExecutionTechnic> ets = new ArrayList<ExecutionTechnic>();
		// Exports every execution technic row with its exercise ID as stored. The used count stays
		// a string, as in the other exports.
		Cursor c = cr.query(ExecutionTechnics.CONTENT_URI, ExecutionTechnicsQuery.PROJECTION, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			ExecutionTechnic et = new ExecutionTechnic();
			et.id = c.getString(ExecutionTechnicsQuery.EXECUTION_TECHNIC_ID);
			et.exerciseId = c.getString(ExecutionTechnicsQuery.EXECUTION_TECHNIC_EXERCISE_ID);
			et.name = c.getString(ExecutionTechnicsQuery.EXECUTION_TECHNIC_NAME);
			et.usedCount = c.getString(ExecutionTechnicsQuery.EXECUTION_TECHNIC_USED_COUNT);
			et.deleted = c.getString(ExecutionTechnicsQuery.EXECUTION_TECHNIC_DELETED);
			et.lastUpdateTime = c.getLong(ExecutionTechnicsQuery.EXECUTION_TECHNIC_LAST_UPDATE_TIME);
			ets.add(et);
			c.moveToNext();
		}
		c.close();
		return ets;
	}

	/**
	 * Creates list of all exercises from database and returns it in JSON format
	 * 
	 * @return String JSON representation of list of all exercises from db
	 */
	public String createExercisesJson() {
		// Unlike the program export, the exercises array is always assigned here. An empty table
		// therefore serializes as an empty array, not as a missing key.
		List<Exercise> exercisesList = createExercisesFromDB();
		Container cont = new Container();
		cont.exercises = exercisesList.toArray(new Exercise[exercisesList.size()]);
		cont.dataVersion = 9;
		Gson gson = new Gson();
		return gson.toJson(cont);
	}

	/**
	 * Creates list of all program exercises from database and returns it in
	 * JSON format
	 * 
	 * @return String JSON representation of list of all program exercises from
	 *         db
	 */
	public String createProgramExercisesJson() {
		// Each create*Json method fills exactly one Container field plus dataVersion, so each
		// document carries one kind of data. parse handles whichever fields are present, so these
		// documents can be imported one at a time or merged.
		List<ProgramExercise> pelList = createProgramExercisesFromDB();
		Container cont = new Container();
		cont.programExercises = pelList.toArray(new ProgramExercise[pelList.size()]);
		cont.dataVersion = 9;
		Gson gson = new Gson();
		return gson.toJson(cont);
	}

	/**
	 * Creates list of all program statistics from database and returns it in
	 * JSON format
	 * 
	 * @return String JSON representation of list of all program statistics from
	 *         db
	 */
	public String createStatsJson() {
		// Every stats row is exported regardless of its stats_deleted value. On import, the row is
		// updated only when its best result is higher.
		List<RecordedStats> stats = createStatsFromDB();
		Container cont = new Container();
		cont.stats = stats.toArray(new RecordedStats[stats.size()]);
		cont.dataVersion = 9;
		Gson gson = new Gson();
		return gson.toJson(cont);
	}

	/**
	 * Creates list of all tonnages from database and returns it in JSON format
	 * 
	 * @return String JSON representation of list of all tonnages from db
	 */
	public String createTonnagesJson() {
		// Wraps all tonnages in one container. An empty table gives an empty array, since the
		// field is always set.
		List<Tonnage> tonnages = createTonnagesFromDB();
		Container cont = new Container();
		cont.tonnages = tonnages.toArray(new Tonnage[tonnages.size()]);
		cont.dataVersion = 9;
		Gson gson = new Gson();
		return gson.toJson(cont);
	}

	/**
	 * Creates list of all units from database and returns it in JSON format
	 * 
	 * @return String JSON representation of list of all units from db
	 */
	public String createUnitsJson() {
		// Wraps all units. The JSON lists units in the order the provider returned them.
		List<Unit> units = createUnitsFromDB();
		Container cont = new Container();
		cont.units = units.toArray(new Unit[units.size()]);
		cont.dataVersion = 9;
		Gson gson = new Gson();
		return gson.toJson(cont);
	}

	/**
	 * Creates list of all measures from database and returns it in JSON format
	 * 
	 * @return String JSON representation of list of all measures from db
	 */
	public String createMeasuresJson() {
		// Wraps all measures together with their unit IDs. An empty table gives an empty array.
		List<Measure> measures = createMeasuresFromDB();
		Container cont = new Container();
		cont.measures = measures.toArray(new Measure[measures.size()]);
		cont.dataVersion = 9;
		Gson gson = new Gson();
		return gson.toJson(cont);
	}

	/**
	 * Creates list of all body stats from database and returns it in JSON
	 * format
	 * 
	 * @return String JSON representation of list of all body stats from db
	 */
	public String createBodyStatsJson() {
		// Each item in this document already carries its measurements, so no separate measurements
		// JSON is produced.
		List<BodyStatsItem> bodystats = createBodyStatsFromDB();
		Container cont = new Container();
		cont.bodyStats = bodystats.toArray(new BodyStatsItem[bodystats.size()]);
		cont.dataVersion = 9;
		Gson gson = new Gson();
		return gson.toJson(cont);
	}

	/**
	 * Creates list of all execution technics from database and returns it in
	 * JSON format
	 * 
	 * @return String JSON representation of list of all execution technics from
	 *         db
	 */
	public String createExecutionTechnicsJson() {
		// Wraps all execution technics. Import keys them by execution_technic_id alone.
		List<ExecutionTechnic> techs = createExecutionTechnicsFromDB();
		Container cont = new Container();
		cont.executionTechnics = techs.toArray(new ExecutionTechnic[techs.size()]);
		cont.dataVersion = 9;
		Gson gson = new Gson();
		return gson.toJson(cont);
	}

	/**
	 * Creates JSON string of app info with various info which should be
	 * synchronized with drive
	 * 
	 * @return JSON string of all necessary app info
	 */
	public String createAppInfoJson() {
		// Reads the app-info keys with defaults of 0 or false, so a key that was never written
		// exports as 0 or false. On merge, checkAndUpdateAppInfo ignores a zero in most long
		// fields, and a false flag never clears a true one.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		AppInfo appInfo = new AppInfo();
		appInfo.trpc = settings.getInt("trpc", 0);
		appInfo.mc = settings.getInt("mc", 0);
		appInfo.pa = settings.getBoolean("pa", false);
		appInfo.pttat = settings.getLong("pttat", 0);
		appInfo.ptetat = settings.getLong("ptetat", 0);
		appInfo.tlct = settings.getLong("tlct", 0);
		appInfo.ptb = settings.getBoolean("ptb", false);
		appInfo.peltat = settings.getLong("peltat", 0);
		appInfo.peletat = settings.getLong("peletat", 0);
		appInfo.pelb = settings.getBoolean("pelb", false);
		appInfo.pmtat = settings.getLong("pmtat", 0);
		appInfo.pmetat = settings.getLong("pmetat", 0);
		appInfo.pmb = settings.getBoolean("pmb", false);
		appInfo.pectat = settings.getLong("pectat", 0);
		appInfo.pecetat = settings.getLong("pecetat", 0);
		appInfo.pecb = settings.getBoolean("pecb", false);
		appInfo.pp1b = settings.getBoolean("pp1b", false);
		// Only appInfo and dataVersion are set, so parse finds no program or lists in this
		// document, and only checkAndUpdateAppInfo acts on it.
		Container cont = new Container();
		cont.appInfo = appInfo;
		cont.dataVersion = 9;
		Gson gson = new Gson();
		return gson.toJson(cont);
	}

	/**
	 * Appends operations parent-first: the program, then each cycle followed by its trainings and
	 * each training's sets, and finally the exercises bundled with the program. The batch keeps
	 * that order. Each item is checked against the database on its own, so a child is still
	 * inserted or updated even when its parent needed no operation.
	 */
	private void parseProgramHierarchy(Program p, ArrayList<ContentProviderOperation> batch) {
		ContentResolver cr = mContext.getContentResolver();
		parseProgram(p, cr, batch);
		// iterate through cycles and trainings and repetitions
		if (p.cycles != null && p.cycles.length > 0) {
			for (Cycle c : p.cycles) {
				parseCycle(c, cr, batch);
				if (c.trainings != null && c.trainings.length > 0) {
					for (Training t : c.trainings) {
						parseTraining(t, cr, batch);
						if (t.sets != null && t.sets.length > 0) {
							for (TrainingSet rep : t.sets) {
								parseRepetition(rep, cr, batch);
							}
						}
					}
				}
			}
		}
		// parse programs exercises if there is any
		if (p.exercises != null && p.exercises.length > 0) {
			for (Exercise e : p.exercises) {
				parseExercise(e, cr, batch);
			}
		}
	}

	/**
	 * Parses program and other synchronized data from json string.
	 * 
	 * @param json
	 *            String with data to parse and save into database
	 * @param driveFileId
	 *            Drive file ID to assign to the parsed program, if not null
	 * @return batch of content provider operations to execute, or null if the
	 *         json could not be parsed
	 */
	public ArrayList<ContentProviderOperation> parse(String json, String driveFileId) throws FileNotFoundException {
		// Reads the last accepted data version once. It is written back only after every part of
		// the container has been turned into operations.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		int toVersion = 9;
		// Defaults to -1 when nothing was stored yet, so the first container with any version of 0
		// or more is accepted.
		int fromVersion = settings.getInt("LAST_UPLOADED_FILES_DATA_VERSION", -1);
		ContentResolver cr = mContext.getContentResolver();
		ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		Gson gson = new Gson();
		Container programContainer;
		try {
			// A JsonParseException, which covers syntax errors, becomes a null container. A null
			// json string also yields null from Gson. In both cases the method returns a null
			// batch rather than an empty one.
			programContainer = gson.fromJson(json, Container.class);
		} catch (JsonParseException e) {
			programContainer = null;
		}
		// Accepted when newer than the last accepted version, or exactly equal to the version this
		// code writes. Example: stored 7, incoming 9 passes. Stored 9, incoming 9 passes through
		// the equality. Stored 9, incoming 8 fails both, and the method returns the empty list it
		// started with, with preferences untouched.
		if (programContainer == null) {
			batch = null;
		} else if (programContainer.dataVersion > fromVersion || programContainer.dataVersion == toVersion) {
			// parse programs
			if (programContainer != null && programContainer.program != null) {
				Program p = programContainer.program;
				// A non-null driveFileId replaces the JSON's value before any values are built, so
				// the stored program row refers to the file it was read from. A null keeps
				// whatever the JSON held.
				if (driveFileId != null) {
					p.driveFileId = driveFileId;
				}
				// Program, cycles, trainings, sets and bundled exercises go into the batch before
				// any container-level list, so they come first in the returned operations.
				parseProgramHierarchy(p, batch);
				// download program info if it isn't stored locally yet
				if (!TextUtils.isEmpty(p.info) && isRelativeFileName(p.info)) {
					// The info file is fetched only when p.info is a non-empty relative name
					// without '..' segments and is not already present locally. The remote address
					// is a fixed base plus the toVersion number plus the name, and the same name
					// is the local target. Example: 'guides/a.html' with no local copy is
					// downloaded; '/a.html' or '../a.html' is never requested. This I/O runs
					// inside parse.
					if (!UIUtils.checkLocalFileExist(p.info, mContext)) {
						UIUtils.downloadUrlToLocalFile("http://app.content-host.example/aldevia/" + toVersion + "/" + p.info, p.info, mContext);
					}
				}
			}
			// parse independent program exercises
			if (programContainer != null && programContainer.programExercises != null && programContainer.programExercises.length > 0) {
				for (ProgramExercise pe : programContainer.programExercises) {
					// Container-level program exercises are handled independently of any program
					// in the same container, each matched on program, exercise and type.
					parseProgramExercise(pe, cr, batch);
				}
			}
			// parse recorded stats
			if (programContainer != null && programContainer.stats != null && programContainer.stats.length > 0) {
				for (RecordedStats st : programContainer.stats) {
					// Each stats entry is kept or dropped by its best result, not its timestamp,
					// so a newer entry with a lower result adds no operation.
					parseRecordedStats(st, cr, batch);
				}
			}
			// parse recorded tonnages
			if (programContainer != null && programContainer.tonnages != null && programContainer.tonnages.length > 0) {
				for (Tonnage t : programContainer.tonnages) {
					// Tonnages are processed after the program hierarchy, so operations for a new
					// program come before operations for tonnages that refer to it.
					parseTonnage(t, cr, batch);
				}
			}
			// parse units
			if (programContainer != null && programContainer.units != null && programContainer.units.length > 0) {
				for (Unit u : programContainer.units) {
					// Units come before measures in the batch, so a new measure's unit rows are
					// inserted earlier in the same batch.
					parseUnit(u, cr, batch);
				}
			}
			// parse measures
			if (programContainer != null && programContainer.measures != null && programContainer.measures.length > 0) {
				for (Measure m : programContainer.measures) {
					// Each measure is compared by measure_last_update_time, the same rule as
					// units.
					parseMeasure(m, cr, batch);
				}
			}
			// parse body stats
			if (programContainer != null && programContainer.bodyStats != null && programContainer.bodyStats.length > 0) {
				for (BodyStatsItem bodstats : programContainer.bodyStats) {
					// parseBodyStats also adds operations for each item's nested measurements,
					// right after the item's own operation.
					parseBodyStats(bodstats, cr, batch);
				}
			}
			// parse exercises
			if (programContainer != null && programContainer.exercises != null && programContainer.exercises.length > 0) {
				for (Exercise exer : programContainer.exercises) {
					// Each lookup reads the database, not the operations already in the batch. An
					// exercise ID that appears both here and inside the program is judged twice
					// against the same stored row, and can add two operations.
					parseExercise(exer, cr, batch);
				}
			}
			// parse execution technics
			if (programContainer != null && programContainer.executionTechnics != null && programContainer.executionTechnics.length > 0) {
				for (ExecutionTechnic tech : programContainer.executionTechnics) {
					// Processed last. After this, both version preferences are set to the
					// container's dataVersion with one commit.
					parseExecutionTechnic(tech, cr, batch);
				}
			}
			// update given files current data version
			settings.edit().putInt("DRIVE_FILES_DATA_VERSION", programContainer.dataVersion).putInt("LAST_UPLOADED_FILES_DATA_VERSION", programContainer.dataVersion).commit();
		}
		// The version keys were written just above, when the batch was built, not when it is
		// applied. The result is null only for an unparseable container. Otherwise it is a list,
		// which may be empty when nothing is newer.
		return batch;
	}

	private static boolean isRelativeFileName(String name) {
		// Rejects names that File treats as absolute, and also any name starting with a forward or
		// back slash, whatever the platform's separator.
		if (new File(name).isAbsolute() || name.startsWith("/") || name.startsWith("\\")) {
			return false;
		}
		// Splits on both separators and rejects any segment that is exactly '..'. Examples:
		// 'img/a.png' gives true; 'a\..\b' gives false; '..x/b' gives true, because '..x' is not
		// exactly '..'.
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Merges app info from the given json into local preferences.
	 * 
	 * @param json
	 *            String with app info container
	 * @return true if the upgrade should be skipped
	 */
	public boolean checkAndUpdateAppInfo(String json) {
		// An empty or null json means skip. Otherwise each incoming value is merged into
		// preferences by its own rule, with a separate commit per key: the int counters and tlct
		// only move up, the booleans only go from false to true, and the other longs keep the
		// smallest positive value seen.
		boolean skipUpgrade = false;
		if (TextUtils.isEmpty(json)) {
			skipUpgrade = true;
		} else {
			Gson gson = new Gson();
			// No exception is caught here, unlike in parse, so malformed JSON reaches the caller
			// as a Gson exception instead of a skip result.
			Container programContainer = gson.fromJson(json, Container.class);
			if (programContainer != null && programContainer.appInfo != null) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
				AppInfo ai = programContainer.appInfo;
				// The local values are read before any write, so each comparison below uses the
				// value held before this call.
				int trpc = settings.getInt("trpc", 0);
				int mc = settings.getInt("mc", 0);
				boolean pa = settings.getBoolean("pa", false);
				// Example: local 3, incoming 5 stores 5; incoming 2 leaves 3; equal values write
				// nothing.
				if (ai.trpc > trpc) {
					// save server value to local
					settings.edit().putInt("trpc", ai.trpc).commit();
				}
				if (ai.mc > mc) {
					// save server value to local
					settings.edit().putInt("mc", ai.mc).commit();
				}
				if (ai.pa && !pa) {
					// save server value to local (this value only goes from
					// false to true)
					settings.edit().putBoolean("pa", ai.pa).commit();
				}
				// These locals are snapshots taken once. The conditions below compare against
				// them, not against values written earlier in this call.
				long pttat = settings.getLong("pttat", 0);
				long ptetat = settings.getLong("ptetat", 0);
				long tlct = settings.getLong("tlct", 0);
				boolean ptb = settings.getBoolean("ptb", false);
				long peltat = settings.getLong("peltat", 0);
				long peletat = settings.getLong("peletat", 0);
				boolean pelb = settings.getBoolean("pelb", false);
				long pmtat = settings.getLong("pmtat", 0);
				long pmetat = settings.getLong("pmetat", 0);
				boolean pmb = settings.getBoolean("pmb", false);
				long pectat = settings.getLong("pectat", 0);
				long pecetat = settings.getLong("pecetat", 0);
				boolean pecb = settings.getBoolean("pecb", false);
				boolean pp1b = settings.getBoolean("pp1b", false);
				// update tlct if ai.tlct greater than local
				if (ai.tlct > tlct) {
					// Written only when strictly larger. The version check at the end still
					// compares the incoming tlct with the old local value held in tlct.
					settings.edit().putLong("tlct", ai.tlct).commit();
				}
				// The smallest positive value wins, and 0 means unset on either side. Example:
				// local 0, incoming 1200 stores 1200; local 1000, incoming 1200 keeps 1000; local
				// 1000, incoming 800 stores 800; incoming 0 is ignored.
				if (ai.pttat > 0 && (pttat == 0 || ai.pttat < pttat)) {
					settings.edit().putLong("pttat", ai.pttat).commit();
				}
				// Same smallest-positive rule, applied to ptetat.
				if (ai.ptetat > 0 && (ptetat == 0 || ai.ptetat < ptetat)) {
					settings.edit().putLong("ptetat", ai.ptetat).commit();
				}
				// Flags are only ever set to true here. A local true is never cleared by an
				// incoming false.
				if (ai.ptb && !ptb) {
					settings.edit().putBoolean("ptb", ai.ptb).commit();
				}
				// Smallest-positive rule for pmtat. A zero from the incoming side never replaces a
				// stored value.
				if (ai.pmtat > 0 && (pmtat == 0 || ai.pmtat < pmtat)) {
					settings.edit().putLong("pmtat", ai.pmtat).commit();
				}
				// Smallest-positive rule for pmetat.
				if (ai.pmetat > 0 && (pmetat == 0 || ai.pmetat < pmetat)) {
					settings.edit().putLong("pmetat", ai.pmetat).commit();
				}
				// One-way flag merge for pmb.
				if (ai.pmb && !pmb) {
					settings.edit().putBoolean("pmb", ai.pmb).commit();
				}
				// Smallest-positive rule for peltat.
				if (ai.peltat > 0 && (peltat == 0 || ai.peltat < peltat)) {
					settings.edit().putLong("peltat", ai.peltat).commit();
				}
				// Smallest-positive rule for peletat.
				if (ai.peletat > 0 && (peletat == 0 || ai.peletat < peletat)) {
					settings.edit().putLong("peletat", ai.peletat).commit();
				}
				// One-way flag merge for pelb.
				if (ai.pelb && !pelb) {
					settings.edit().putBoolean("pelb", ai.pelb).commit();
				}
				// Smallest-positive rule for pectat.
				if (ai.pectat > 0 && (pectat == 0 || ai.pectat < pectat)) {
					settings.edit().putLong("pectat", ai.pectat).commit();
				}
				// Smallest-positive rule for pecetat.
				if (ai.pecetat > 0 && (pecetat == 0 || ai.pecetat < pecetat)) {
					settings.edit().putLong("pecetat", ai.pecetat).commit();
				}
				// One-way flag merge for pecb.
				if (ai.pecb && !pecb) {
					settings.edit().putBoolean("pecb", ai.pecb).commit();
				}
				// One-way flag merge for pp1b.
				if (ai.pp1b && !pp1b) {
					settings.edit().putBoolean("pp1b", ai.pp1b).commit();
				}
				// For container versions of 9 or lower, skip is requested when the incoming tlct
				// is below the pre-merge local one. Example: local 500, incoming 400 sets skip,
				// and local stays 500. Incoming 500 or more leaves skip false. Containers above 9
				// never set skip through this test.
				if (9 >= programContainer.dataVersion) {
					// local data is newer than the server data
					if (ai.tlct < tlct) {
						skipUpgrade = true;
					}
				}
			} else {
				// skip upgrade if there is a problem with server json
				skipUpgrade = true;
			}
		}
		// Skip is also true for empty json and for a container without appInfo. The preference
		// merges above have already been committed even when the result is true.
		return skipUpgrade;
	}

	/**
	 * Parses program from structured Program object.
	 * 
	 * @param p
	 *            Program object to save into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseProgram(Program p, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// A program without an id is ignored entirely, and no operation is added.
		if (p.id != null) {
			// The values omit program_id. It is added only for an insert, because an update
			// addresses the row through its own URI.
			ContentValues cv = new ContentValues();
			cv.put("program_name", p.name);
			cv.put("program_author_id", p.authorId);
			cv.put("chengeable", p.chengeable);
			cv.put("program_info", p.info);
			cv.put("program_category", p.category);
			cv.put("program_order_weight", p.orderWeight);
			cv.put("program_template_id", p.temlateId);
			cv.put("program_weight_unit", p.weightUnit);
			cv.put("deleted", p.deleted);
			cv.put("compleated", p.compleated);
			cv.put("created_time", p.created_time);
			cv.put("started_time", p.started_time);
			cv.put("compleated_time", p.compleated_time);
			cv.put("program_last_update_time", p.lastUpdateTime);
			cv.put("drive_file_id", p.driveFileId);
			cv.put("program_promo_pic", p.promoPic);
			cv.put("program_promo_pic_localized", p.promoPicLocalized);
			// Reads only the stored timestamp. Every field is put into cv unconditionally, so a
			// field missing from the JSON is null in the model and writes NULL over the stored
			// column on update.
			Cursor programCursor = cr.query(TrainingPrograms.CONTENT_URI, new String[] { "program_last_update_time" }, "program_id=?", new String[] { p.id },
					null);
			if (programCursor.moveToFirst()) {
				// Strictly newer wins. Example: stored 1000 and incoming 1000 add nothing;
				// incoming 1001 adds a full update. An older incoming program is skipped, even if
				// other fields differ.
				if (programCursor.getLong(0) < p.lastUpdateTime) {
					Builder b = ContentProviderOperation.newUpdate(TrainingPrograms.buildTrainingProgramUri(p.id));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				// New rows need the key in their values, unlike the update path.
				cv.put("program_id", p.id);
				Builder b = ContentProviderOperation.newInsert(TrainingPrograms.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			programCursor.close();
		}
	}

	/**
	 * Parses exercise from ProgramExercise object
	 * 
	 * @param pe
	 *            ProgramExercise object
	 * @param cr
	 *            ContentResolver object
	 * @param batch
	 *            Batch of content provider operations
	 */
	public static void parseProgramExercise(ProgramExercise pe, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// Requires exerciseId and type. programId may be null or empty, and that case is matched
		// separately below.
		if (pe.exerciseId != null && pe.programExerciseType != null) {
			ContentValues cv = new ContentValues();
			cv.put("program_id", pe.programId);
			cv.put("exercise_id", pe.exerciseId);
			cv.put("program_exercise_type", pe.programExerciseType);
			cv.put("program_exercise_reps_number", pe.programExerciseRepsNumber);
			cv.put("program_exercise_execution_time", pe.programExerciseExecutionTime);
			cv.put("order_weight", pe.orderWeight);
			cv.put("users_training_projectile_weight", pe.usersTrainingProjectileWeight);
			cv.put("users_repetitions_number", pe.usersRepetitionsNumber);
			cv.put("users_execution_time", pe.usersExecutionTime);
			cv.put("program_exercise_last_update_time", pe.lastUpdateTime);
			Cursor c = null;
			// A null or empty programId is matched with IS NULL, because '=?' never matches a NULL
			// column in SQL.
			if (TextUtils.isEmpty(pe.programId)) {
				c = cr.query(TrainingProgramsExercises.CONTENT_URI, new String[] { "program_exercise_last_update_time", "_id" },
					"program_id IS NULL AND exercise_id=? AND program_exercise_type=?", new String[] { pe.exerciseId, pe.programExerciseType }, null);
			} else {
				c = cr.query(TrainingProgramsExercises.CONTENT_URI, new String[] { "program_exercise_last_update_time", "_id" },
					"program_id=? AND exercise_id=? AND program_exercise_type=?", new String[] { pe.programId, pe.exerciseId, pe.programExerciseType },
					null);
			}
			// Takes the first matching row. The update targets that row through its _id, read from
			// column 1, because there is no single ID column.
			if (c.moveToFirst()) {
				if (c.getLong(0) < pe.lastUpdateTime) {
					Builder b = ContentProviderOperation.newUpdate(TrainingProgramsExercises.buildTrainingProgramExercisesUri(c.getString(1)));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				// The insert writes programId exactly as given, together with the other fields and
				// the timestamp. No _id is supplied.
				Builder b = ContentProviderOperation.newInsert(TrainingProgramsExercises.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			c.close();
		}
	}

	/**
	 * Parses Cycle object and adds insert operation to save it into database in
	 * the batch
	 * 
	 * @param cycle
	 *            Cycle object to be saved into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseCycle(Cycle cycle, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// cycle_id is part of cv on both paths, so an update also rewrites the key with the same
		// value.
		if (cycle.id != null) {
			ContentValues cv = new ContentValues();
			cv.put("cycle_id", cycle.id);
			cv.put("cycle_name", cycle.name);
			cv.put("parent_program_id", cycle.programId);
			cv.put("cycle_function_flag", cycle.functionFlag);
			cv.put("cycle_function_text", cycle.functionText);
			cv.put("cycle_order_weight", cycle.orderWeight);
			cv.put("cycle_deleted", cycle.deleted);
			cv.put("cycle_compleated", cycle.compleated);
			cv.put("cycle_started_time", cycle.startedTime);
			cv.put("cycle_compleated_time", cycle.compleatedTime);
			cv.put("cycle_last_update_time", cycle.lastUpdateTime);
			// Keyed by cycle_id alone. The parent program ID is written but not used for matching,
			// so a cycle moved under another program is updated in place if newer.
			Cursor cycleCursor = cr.query(TrainingCycles.CONTENT_URI, new String[] { "cycle_last_update_time" }, "cycle_id=?", new String[] { cycle.id }, null);
			if (cycleCursor.moveToFirst()) {
				// Equal timestamps add nothing, and a stored row stamped later than the JSON keeps
				// all its values.
				if (cycleCursor.getLong(0) < cycle.lastUpdateTime) {
					Builder b = ContentProviderOperation.newUpdate(TrainingCycles.buildTrainingCycleUri(cycle.id));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				Builder b = ContentProviderOperation.newInsert(TrainingCycles.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			cycleCursor.close();
		}
	}

	/**
	 * Parses Training object and adds insert operation to save it into database
	 * in the batch
	 * 
	 * @param training
	 *            Training object to be saved into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseTraining(Training training, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// A training without an id is skipped, but parseProgramHierarchy still processes its sets
		// on their own ids.
		if (training.id != null) {
			ContentValues cv = new ContentValues();
			cv.put("training_id", training.id);
			cv.put("training_name", training.name);
			cv.put("parent_cycle_id", training.cycleId);
			cv.put("work_time", training.workTime);
			cv.put("training_function_flag", training.functionFlag);
			cv.put("training_function_text", training.functionText);
			cv.put("training_order_weight", training.orderWeight);
			// has_set_changes is written only when non-empty. An update then keeps the stored flag
			// when the JSON has none, and this code leaves it out of an insert.
			if (!TextUtils.isEmpty(training.hasChanges)) {
				cv.put("has_set_changes", training.hasChanges);
			}
			cv.put("training_deleted", training.deleted);
			cv.put("training_compleated", training.compleated);
			cv.put("training_started_time", training.startedTime);
			cv.put("training_compleated_time", training.compleatedTime);
			cv.put("training_last_update_time", training.lastUpdateTime);
			// Keyed by training_id alone, with the same strictly-newer rule as programs and
			// cycles.
			Cursor trainingCursor = cr.query(Trainings.CONTENT_URI, new String[] { "training_last_update_time" }, "training_id=?", new String[] { training.id }, null);
			if (trainingCursor.moveToFirst()) {
				if (trainingCursor.getLong(0) < training.lastUpdateTime) {
					Builder b = ContentProviderOperation.newUpdate(Trainings.buildTrainingUri(training.id));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				Builder b = ContentProviderOperation.newInsert(Trainings.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			trainingCursor.close();
		}
	}

	/**
	 * Parses TrainingSet object and adds insert operation to save it into
	 * database in the batch
	 * 
	 * @param repetition
	 *            TrainingSet object to be saved into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseRepetition(TrainingSet repetition, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// The optional columns (the max reps, on_time, the old max reps, old_on_time, has_changes,
		// unplanned and execution_technic) are put only when non-empty. All other fields are
		// always put and may write NULL.
		if (repetition.id != null) {
			ContentValues cv = new ContentValues();
			cv.put("set_repetition_id", repetition.id);
			cv.put("set_exercise_id", repetition.exerciseId);
			cv.put("training_projectile_weight", repetition.projectileWeight);
			cv.put("repetitions_number", repetition.repetitionsNumber);
			cv.put("forced_repetitions_number", repetition.forcedNumber);
			cv.put("negative_repetitions_number", repetition.negativeNumber);
			if (!TextUtils.isEmpty(repetition.maxPositiveReps)) {
				cv.put("max_positive_reps", repetition.maxPositiveReps);
			}
			if (!TextUtils.isEmpty(repetition.maxForcedReps)) {
				cv.put("max_forced_reps", repetition.maxForcedReps);
			}
			if (!TextUtils.isEmpty(repetition.maxNegativeReps)) {
				cv.put("max_negative_reps", repetition.maxNegativeReps);
			}
			cv.put("rest_before", repetition.restBefore);
			cv.put("execution_time", repetition.executionTime);
			cv.put("working_set", repetition.workingSet);
			cv.put("tempo", repetition.tempo);
			if (!TextUtils.isEmpty(repetition.onTime)) {
				cv.put("on_time", repetition.onTime);
			}
			cv.put("parent_training_id", repetition.trainingId);
			cv.put("repetition_function_flag", repetition.functionFlag);
			cv.put("repetition_function_text", repetition.functionText);
			cv.put("repetition_order_weight", repetition.orderWeight);
			cv.put("repetition_deleted", repetition.deleted);
			cv.put("repetition_compleated", repetition.compleated);
			cv.put("repetition_rest_started_time", repetition.restStartedTime);
			cv.put("repetition_started_time", repetition.startedTime);
			cv.put("repetition_compleated_time", repetition.compleatedTime);
			cv.put("planned_training_projectile_weight", repetition.plannedProjectileWeight);
			cv.put("planned_repetitions_number", repetition.plannedRepetitionsNumber);
			cv.put("planned_forced_repetitions_number", repetition.plannedForcedRepetitionsNumber);
			cv.put("planned_negative_repetitions_number", repetition.plannedNegativeRepetitionsNumber);
			cv.put("planned_rest_before", repetition.plannedRestBefore);
			cv.put("planned_execution_time", repetition.plannedExecutionTime);
			cv.put("old_training_projectile_weight", repetition.oldProjectileWeight);
			cv.put("old_repetitions_number", repetition.oldRepetitionsNumber);
			cv.put("old_forced_repetitions_number", repetition.oldForcedNumber);
			cv.put("old_negative_repetitions_number", repetition.oldNegativeNumber);
			if (!TextUtils.isEmpty(repetition.oldMaxPositiveReps)) {
				cv.put("old_max_positive_reps", repetition.oldMaxPositiveReps);
			}
			if (!TextUtils.isEmpty(repetition.oldMaxForcedReps)) {
				cv.put("old_max_forced_reps", repetition.oldMaxForcedReps);
			}
			if (!TextUtils.isEmpty(repetition.oldMaxNegativeReps)) {
				cv.put("old_max_negative_reps", repetition.oldMaxNegativeReps);
			}
			cv.put("old_rest_before", repetition.oldRestBefore);
			cv.put("old_execution_time", repetition.oldExecutionTime);
			cv.put("old_working_set", repetition.oldWorkingSet);
			cv.put("old_tempo", repetition.oldTempo);
			if (!TextUtils.isEmpty(repetition.oldOnTime)) {
				cv.put("old_on_time", repetition.oldOnTime);
			}
			if (!TextUtils.isEmpty(repetition.hasChanges)) {
				cv.put("has_changes", repetition.hasChanges);
			}
			cv.put("group_id", repetition.groupId);
			if (!TextUtils.isEmpty(repetition.unplanned)) {
				cv.put("unplanned", repetition.unplanned);
			}
			if (!TextUtils.isEmpty(repetition.executionTechnic)) {
				cv.put("execution_technic", repetition.executionTechnic);
			}
			cv.put("set_last_update_time", repetition.lastUpdateTime);
			// Looked up by set_repetition_id, and the update URI is built from the same ID. Only
			// set_last_update_time decides between update and no operation.
			Cursor setCursor = cr.query(TrainingSets.CONTENT_URI, new String[] { "set_last_update_time" }, "set_repetition_id=?", new String[] { repetition.id }, null);
			if (setCursor.moveToFirst()) {
				if (setCursor.getLong(0) < repetition.lastUpdateTime) {
					Builder b = ContentProviderOperation.newUpdate(TrainingSets.buildSetRepetitonUri(repetition.id));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				Builder b = ContentProviderOperation.newInsert(TrainingSets.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			setCursor.close();
		}
	}

	/**
	 * Parses Exercise object and adds insert operation to save it into database
	 * in the batch
	 * 
	 * @param exercise
	 *            Exercise object to be saved into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseExercise(Exercise exercise, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// Catalogue attributes such as muscle, equipment, mechanics, force, difficulty, rating and
		// the flags are added only when non-empty. Names, media, localized texts, user fields and
		// deleted are always put.
		if (exercise.id != null) {
			ContentValues cv = new ContentValues();
			cv.put("exercise_name", exercise.name);
			cv.put("trainer_id", exercise.trainerId);
			cv.put("video_url", exercise.video);
			cv.put("description", exercise.description);
			cv.put("step_scale_metric", exercise.stepScaleMetric);
			cv.put("step_scale_imperial", exercise.stepScaleImperial);
			cv.put("images", exercise.images);
			cv.put("images2", exercise.images2);
			cv.put("images_small", exercise.imagesSmall);
			cv.put("images_small_2", exercise.imagesSmall2);
			if (!TextUtils.isEmpty(exercise.mainMuscleType)) {
				cv.put("main_muscle_type", exercise.mainMuscleType);
			}
			if (!TextUtils.isEmpty(exercise.equipmentType)) {
				cv.put("equipment_type", exercise.equipmentType);
			}
			if (!TextUtils.isEmpty(exercise.mechanicsType)) {
				cv.put("mechanics_type", exercise.mechanicsType);
			}
			if (!TextUtils.isEmpty(exercise.forceType)) {
				cv.put("force_type", exercise.forceType);
			}
			if (!TextUtils.isEmpty(exercise.difficulty)) {
				cv.put("difficulty", exercise.difficulty);
			}
			if (!TextUtils.isEmpty(exercise.repetitionsSupported)) {
				cv.put("repetitions_suported", exercise.repetitionsSupported);
			}
			if (!TextUtils.isEmpty(exercise.translated)) {
				cv.put("translated", exercise.translated);
			}
			if (!TextUtils.isEmpty(exercise.rating)) {
				cv.put("exercise_rating", exercise.rating);
			}
			cv.put("exercise_name_localized", exercise.nameLocalized);
			cv.put("video_url_localized", exercise.videoLocalized);
			cv.put("description_localized", exercise.descriptionLocalized);
			cv.put("images_localized", exercise.imagesLocalized);
			cv.put("images_2_localized", exercise.images2localized);
			cv.put("user_weight", exercise.userWeight);
			cv.put("user_reps", exercise.userReps);
			cv.put("user_rest", exercise.userRest);
			if (!TextUtils.isEmpty(exercise.twoHanded)) {
				cv.put("two_handed", exercise.twoHanded);
			}
			if (!TextUtils.isEmpty(exercise.ratingChanged)) {
				cv.put("rating_changed", exercise.ratingChanged);
			}
			if (!TextUtils.isEmpty(exercise.stepScaleEdited)) {
				cv.put("step_scale_edited", exercise.stepScaleEdited);
			}
			cv.put("user_exercise_name", exercise.userName);
			cv.put("user_notes", exercise.userNotes);
			cv.put("deleted", exercise.deleted);
			// created_time falls back to the current time in milliseconds when missing. Because cv
			// holds it on the full update path, a newer exercise without createdTime also replaces
			// the stored creation time.
			if (!TextUtils.isEmpty(exercise.createdTime)) {
				cv.put("created_time", exercise.createdTime);
			} else {
				cv.put("created_time", new Date().getTime());
			}
			cv.put("exercise_last_update_time", exercise.lastUpdateTime);
			// Also reads trainer_id, which decides how much of an existing row an update may
			// touch.
			Cursor c = cr.query(Exercises.CONTENT_URI, new String[] { "exercise_last_update_time", "trainer_id" }, "exercise_id=?", new String[] { exercise.id }, null);
			if (c.moveToFirst()) {
				if (c.getLong(0) < exercise.lastUpdateTime) {
					// exercises without trainer only get user-editable fields
					// updated
					if (TextUtils.isEmpty(c.getString(1))) {
						// For a stored row with an empty trainer_id, the full values are discarded
						// and rebuilt from user-side fields only. Rating is added when
						// ratingChanged parses to 1, and the step scales when stepScaleEdited
						// parses to 1. Example: ratingChanged '1' with rating '4' updates both;
						// '0' leaves the stored rating alone.
						cv = new ContentValues();
						if (!TextUtils.isEmpty(exercise.ratingChanged)) {
							try {
								System.out.println("Rating changed " + exercise.ratingChanged + ", " + exercise.rating);
								// A non-numeric flag throws NumberFormatException, which is caught
								// and ignored, so those columns are simply not written.
								if (Integer.parseInt(exercise.ratingChanged) == 1) {
									cv.put("rating_changed", exercise.ratingChanged);
									if (!TextUtils.isEmpty(exercise.rating)) {
										cv.put("exercise_rating", exercise.rating);
									}
								}
							} catch (NumberFormatException nfe) {
							}
						}
						if (!TextUtils.isEmpty(exercise.stepScaleEdited)) {
							try {
								if (Integer.parseInt(exercise.stepScaleEdited) == 1) {
									cv.put("step_scale_edited", exercise.stepScaleEdited);
									cv.put("step_scale_metric", exercise.stepScaleMetric);
									cv.put("step_scale_imperial", exercise.stepScaleImperial);
								}
							} catch (NumberFormatException nfe) {
							}
						}
						// These user fields are always written on this path, even when null, so a
						// newer JSON without them clears the stored values.
						cv.put("user_weight", exercise.userWeight);
						cv.put("user_reps", exercise.userReps);
						cv.put("user_rest", exercise.userRest);
						cv.put("user_exercise_name", exercise.userName);
						cv.put("user_notes", exercise.userNotes);
						cv.put("exercise_last_update_time", exercise.lastUpdateTime);
					}
					// Reached for both kinds of row: a row with a trainer_id gets the full value
					// set, and any other row gets the reduced set built above.
					Builder b = ContentProviderOperation.newUpdate(Exercises.buildExerciseUri(exercise.id));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				// exercise_id is added only for new rows. An insert always receives the full value
				// set, whatever trainer_id it carries.
				cv.put("exercise_id", exercise.id);
				Builder b = ContentProviderOperation.newInsert(Exercises.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			c.close();
		}
	}

	/**
	 * Parses RecordedStats object and adds insert operation to save it into
	 * database in the batch
	 * 
	 * @param stats
	 *            RecordedStats object to be saved into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseRecordedStats(RecordedStats stats, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// exerciseId, date and deleted must all be present. There is no ID field; the pair of
		// exercise ID and date addresses the row through buildStatsUri.
		if (stats.exerciseId != null && stats.date != null && stats.deleted != null) {
			// save to program stats
			ContentValues cv = new ContentValues();
			cv.put("for_exercise_id", stats.exerciseId);
			cv.put("stats_date", stats.date);
			cv.put("best_results", stats.bestResults);
			cv.put("stats_deleted", stats.deleted);
			cv.put("stats_last_update_time", stats.lastUpdateTime);
			Cursor statsCursor = cr.query(Stats.buildStatsUri(stats.exerciseId, stats.date), new String[] { "best_results" }, null, null, null);
			if (statsCursor.moveToFirst()) {
				// Compares best_results rather than timestamps, and updates only when the incoming
				// result is strictly higher. Example: stored 80.5, incoming 82 updates; incoming
				// 80.5 or 79 adds nothing, even if stats_deleted or the timestamp changed.
				if (statsCursor.getFloat(0) < stats.bestResults) {
					Builder b = ContentProviderOperation.newUpdate(Stats.buildStatsUri(stats.exerciseId, stats.date));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				// The insert goes to the table URI, and the exercise ID and date in cv form the
				// new row's identity.
				Builder b = ContentProviderOperation.newInsert(Stats.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			statsCursor.close();
		}
	}

	/**
	 * Parses Tonnage object and adds insert operation to save it into database
	 * in the batch
	 * 
	 * @param tonnage
	 *            Tonnage object to be saved into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseTonnage(Tonnage tonnage, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// Tonnages without an id are skipped. Every other field is put unconditionally, including
		// the parent IDs.
		if (tonnage.id != null) {
			// save to program tonnage values
			ContentValues cv = new ContentValues();
			cv.put("tonnage_id", tonnage.id);
			cv.put("tonnage_program_id", tonnage.programId);
			cv.put("tonnage_cycle_id", tonnage.cycleId);
			cv.put("tonnage_training_id", tonnage.trainingId);
			cv.put("planned_value", tonnage.plannedValue);
			cv.put("actual_value", tonnage.actualValue);
			cv.put("tonnage_created_time", tonnage.createdTime);
			cv.put("calories_spent", tonnage.caloriesSpent);
			cv.put("tonnage_deleted", tonnage.deleted);
			cv.put("tonnage_last_update_time", tonnage.lastUpdateTime);
			// Keyed by tonnage_id alone, and updated only when the incoming timestamp is strictly
			// newer.
			Cursor tonnageCursor = cr.query(Tonnages.CONTENT_URI, new String[] { "tonnage_last_update_time" }, "tonnage_id=?", new String[] { tonnage.id }, null);
			if (tonnageCursor.moveToFirst()) {
				if (tonnageCursor.getLong(0) < tonnage.lastUpdateTime) {
					Builder b = ContentProviderOperation.newUpdate(Tonnages.buildTonnageUri(tonnage.id));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				Builder b = ContentProviderOperation.newInsert(Tonnages.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			tonnageCursor.close();
		}
	}

	/**
	 * Parses Unit object and adds insert operation to save it into database in
	 * the batch
	 * 
	 * @param unit
	 *            Unit object to be saved into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseUnit(Unit unit, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// Units without an id are skipped. All unit fields, including unit_deleted, are always
		// put.
		if (unit.id != null) {
			// save to program units values
			ContentValues cv = new ContentValues();
			cv.put("unit_id", unit.id);
			cv.put("unit_name", unit.name);
			cv.put("unit_name_localized", unit.nameLocalized);
			cv.put("system_unit", unit.systemUnit);
			cv.put("unit_deleted", unit.deleted);
			cv.put("unit_last_update_time", unit.lastUpdateTime);
			// Keyed by unit_id, with the strictly-newer rule. Equal stamps add nothing.
			Cursor uc = cr.query(Units.CONTENT_URI, new String[] { "unit_last_update_time" }, "unit_id=?", new String[] { unit.id }, null);
			if (uc.moveToFirst()) {
				if (uc.getLong(0) < unit.lastUpdateTime) {
					Builder b = ContentProviderOperation.newUpdate(Units.buildUnitUri(unit.id));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				Builder b = ContentProviderOperation.newInsert(Units.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			uc.close();
		}
	}

	/**
	 * Parses Measure object and adds insert operation to save it into database
	 * in the batch
	 * 
	 * @param measure
	 *            Measure object to be saved into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseMeasure(Measure measure, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// Measures without an id are skipped. The unit references are written as given, without
		// checking that those units exist.
		if (measure.id != null) {
			// save to program measures values
			ContentValues cv = new ContentValues();
			cv.put("measure_id", measure.id);
			cv.put("measure_name", measure.name);
			cv.put("measure_name_localized", measure.nameLocalized);
			cv.put("unit_metric_id", measure.unitMetricId);
			cv.put("unit_imperial_id", measure.unitImperialId);
			cv.put("system_measure", measure.systemMeasure);
			cv.put("measure_order_weight", measure.orderWeight);
			cv.put("measure_deleted", measure.deleted);
			cv.put("measure_last_update_time", measure.lastUpdateTime);
			// Keyed by measure_id, with the strictly-newer rule.
			Cursor mc = cr.query(Measures.CONTENT_URI, new String[] { "measure_last_update_time" }, "measure_id=?", new String[] { measure.id }, null);
			if (mc.moveToFirst()) {
				if (mc.getLong(0) < measure.lastUpdateTime) {
					Builder b = ContentProviderOperation.newUpdate(Measures.buildMeasuresUri(measure.id));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				Builder b = ContentProviderOperation.newInsert(Measures.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			mc.close();
		}
	}

	/**
	 * Parses Measurement object and adds insert operation to save it into
	 * database in the batch
	 * 
	 * @param measurement
	 *            Measurement object to be saved into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseMeasurement(Measurement measurement, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// Called only from parseBodyStats in this class. A measurement without an id is skipped
		// while its siblings still go through.
		if (measurement.id != null) {
			// save to program measurements values
			ContentValues cv = new ContentValues();
			cv.put("measurement_id", measurement.id);
			cv.put("parent_body_stats_id", measurement.bodyStatsId);
			cv.put("measurement_measure_id", measurement.measureId);
			cv.put("measurement_unit_id", measurement.unitId);
			cv.put("measurement_value", measurement.value);
			cv.put("measurement_deleted", measurement.deleted);
			cv.put("measurement_last_update_time", measurement.lastUpdateTime);
			// Keyed by measurement_id alone, not by its parent item, and updated when strictly
			// newer.
			Cursor msc = cr.query(Measurements.CONTENT_URI, new String[] { "measurement_last_update_time" }, "measurement_id=?", new String[] { measurement.id }, null);
			if (msc.moveToFirst()) {
				if (msc.getLong(0) < measurement.lastUpdateTime) {
					Builder b = ContentProviderOperation.newUpdate(Measurements.buildMeasurementUri(measurement.id));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				Builder b = ContentProviderOperation.newInsert(Measurements.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			msc.close();
		}
	}

	/**
	 * Parses BodyStatsItem object and adds insert operation to save it into
	 * database in the batch and also parses body stats item measurements
	 * 
	 * @param statsItem
	 *            BodyStatsItem object to be saved into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseBodyStats(BodyStatsItem statsItem, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// An item without an id is skipped together with all of its measurements, since the loop
		// sits inside this check.
		if (statsItem.id != null) {
			// save to program body stats item values
			ContentValues cv = new ContentValues();
			cv.put("body_stats_id", statsItem.id);
			cv.put("body_stats_date", statsItem.date);
			cv.put("body_stats_images", statsItem.images);
			cv.put("weight_metric", statsItem.weightMetric);
			cv.put("weight_imperial", statsItem.weightImperial);
			cv.put("fat_percentage", statsItem.fatPercentage);
			cv.put("body_stats_text", statsItem.text);
			cv.put("body_stats_cycle_id", statsItem.cycleId);
			cv.put("body_stats_rating", statsItem.rating);
			cv.put("body_stats_deleted", statsItem.deleted);
			cv.put("body_stats_last_update_time", statsItem.lastUpdateTime);
			// Keyed by body_stats_id, with the strictly-newer rule, before the measurements are
			// handled.
			Cursor bsc = cr.query(BodyStats.CONTENT_URI, new String[] { "body_stats_last_update_time" }, "body_stats_id=?", new String[] { statsItem.id }, null);
			if (bsc.moveToFirst()) {
				if (bsc.getLong(0) < statsItem.lastUpdateTime) {
					Builder b = ContentProviderOperation.newUpdate(BodyStats.buildBodyStatsUri(statsItem.id));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				Builder b = ContentProviderOperation.newInsert(BodyStats.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			bsc.close();
			// Measurements are processed whether or not the item itself needed an operation, each
			// by its own timestamp. Example: an unchanged item with one newer measurement adds
			// only that measurement's update.
			if (statsItem.measurements != null && statsItem.measurements.length > 0) {
				for (Measurement measurement : statsItem.measurements) {
					parseMeasurement(measurement, cr, batch);
				}
			}
		}
	}

	/**
	 * Parses ExecutionTechnic object and adds insert operation to save it into
	 * database in the batch
	 * 
	 * @param executionTechnic
	 *            ExecutionTechnic object to be saved into database
	 * @param cr
	 *            ContentResolver to access database
	 * @param batch
	 *            Batch into which adjusted ContentProviderOperations should be
	 *            added.
	 */
	public static void parseExecutionTechnic(ExecutionTechnic executionTechnic, ContentResolver cr, ArrayList<ContentProviderOperation> batch) {
		// Techniques without an id are skipped. The exercise ID is written as given.
		if (executionTechnic.id != null) {
			// save to execution technic values
			ContentValues cv = new ContentValues();
			cv.put("execution_technic_id", executionTechnic.id);
			cv.put("execution_technic_exercise_id", executionTechnic.exerciseId);
			cv.put("execution_technic_name", executionTechnic.name);
			cv.put("execution_technic_used_count", executionTechnic.usedCount);
			cv.put("execution_technic_deleted", executionTechnic.deleted);
			cv.put("execution_technic_last_update_time", executionTechnic.lastUpdateTime);
			// Keyed by execution_technic_id, with the strictly-newer rule.
			Cursor etc = cr.query(ExecutionTechnics.CONTENT_URI, new String[] { "execution_technic_last_update_time" }, "execution_technic_id=?",
				new String[] { executionTechnic.id }, null);
			if (etc.moveToFirst()) {
				if (etc.getLong(0) < executionTechnic.lastUpdateTime) {
					Builder b = ContentProviderOperation.newUpdate(ExecutionTechnics.buildExecutionTechnicsUri(executionTechnic.id));
					b.withValues(cv);
					batch.add(b.build());
				}
			} else {
				Builder b = ContentProviderOperation.newInsert(ExecutionTechnics.CONTENT_URI);
				b.withValues(cv);
				batch.add(b.build());
			}
			etc.close();
		}
	}

	/**
	 * Column list for createProgramFromDB. Each int constant is the index of the column at the
	 * same place in PROJECTION, so inserting a column means shifting every later index.
	 */
	private interface ProgramQuery {
		String[] PROJECTION = { "program_id", "program_name", "program_author_id", "chengeable", "program_info",
						"program_category", "program_order_weight", "program_template_id", "program_weight_unit", "deleted",
						"compleated", "created_time", "started_time", "compleated_time", "program_last_update_time",
						"drive_file_id", "program_promo_pic", "program_promo_pic_localized" };
		int PROGRAM_ID = 0;
		int PROGRAM_NAME = 1;
		int PROGRAM_AUTHOR_ID = 2;
		int PROGRAM_CHENGEABLE = 3;
		int PROGRAM_INFO = 4;
		int PROGRAM_CATEGORY = 5;
		int PROGRAM_ORDER_WEIGHT = 6;
		int PROGRAM_TEMPLATE_ID = 7;
		int PROGRAM_WEIGHT_UNIT = 8;
		int PROGRAM_DELETED = 9;
		int PROGRAM_COMPLEATED = 10;
		int PROGRAM_CREATED_TIME = 11;
		int PROGRAM_STARTED_TIME = 12;
		int PROGRAM_COMPLEATED_TIME = 13;
		int PROGRAM_LAST_UPDATE_TIME = 14;
		int DRIVE_FILE_ID = 15;
		int PROGRAM_PROMO_PIC = 16;
		int PROGRAM_PROMO_PIC_LOC = 17;
	}

	/**
	 * Cycle columns read in createProgramFromDB. The indices 0 to 10 follow the array order.
	 */
	private interface CycleQuery {
		String[] PROJECTION = { "cycle_id", "cycle_name", "parent_program_id", "cycle_function_flag", "cycle_function_text",
						"cycle_order_weight", "cycle_deleted", "cycle_compleated", "cycle_started_time", "cycle_compleated_time",
						"cycle_last_update_time" };
		int CYCLE_ID = 0;
		int CYCLE_NAME = 1;
		int PROGRAM_ID = 2;
		int FUNCTION_FLAG = 3;
		int FUNCTION_TEXT = 4;
		int ORDER_WEIGHT = 5;
		int CYCLE_DELETED = 6;
		int CYCLE_COMPLEATED = 7;
		int CYCLE_STARTED_TIME = 8;
		int CYCLE_COMPLEATED_TIME = 9;
		int CYCLE_LAST_UPDATE_TIME = 10;
	}

	/**
	 * Training columns. HASCHANGES at 7 reads has_set_changes, the column parseTraining writes
	 * only when non-empty.
	 */
	private interface TrainingQuery {
		String[] PROJECTION = { "training_id", "training_name", "parent_cycle_id", "work_time", "training_function_flag", "training_function_text", "training_order_weight",
						"has_set_changes", "training_deleted", "training_compleated", "training_started_time", "training_compleated_time",
						"training_last_update_time" };
		int TRAINING_ID = 0;
		int TRAINING_NAME = 1;
		int CYCLE_ID = 2;
		int WORK_TIME = 3;
		int FUNCTION_FLAG = 4;
		int FUNCTION_TEXT = 5;
		int ORDER_WEIGHT = 6;
		int HASCHANGES = 7;
		int TRAINING_DELETED = 8;
		int TRAINING_COMPLEATED = 9;
		int TRAINING_STARTED_TIME = 10;
		int TRAINING_COMPLEATED_TIME = 11;
		int TRAINING_LAST_UPDATE_TIME = 12;
	}

	/**
	 * There is no _id in this projection. On import, rows are identified by program, exercise and
	 * type.
	 */
	private interface ProgramExercisesQuery {
		String[] PROJECTION = { "program_id", "exercise_id", "program_exercise_type",
						"program_exercise_reps_number", "program_exercise_execution_time", "order_weight",
						"users_training_projectile_weight", "users_repetitions_number", "users_execution_time",
						"program_exercise_last_update_time" };
		int PROGRAM_ID = 0;
		int EXERCISE_ID = 1;
		int PROGRAM_EXERCISE_TYPE = 2;
		int PROGRAM_EXERCISE_REPS_NUMBER = 3;
		int PROGRAM_EXERCISE_EXECUTION_TIME = 4;
		int ORDER_WEIGHT = 5;
		int USERS_TRAINING_PROJECTILE_WEIGHT = 6;
		int USERS_REPETITIONS_NUMBER = 7;
		int USERS_EXECUTION_TIME = 8;
		int PROGRAM_EXERCISE_LAST_UPDATE_TIME = 9;
	}

	/**
	 * Holds 46 columns. The indices follow array order, where set_last_update_time sits at 42
	 * between has_changes and group_id, so the constants are not grouped by meaning.
	 */
	private interface RepetitionQuery {
		String[] PROJECTION = { "set_repetition_id", "set_exercise_id", "training_projectile_weight", "repetitions_number", "forced_repetitions_number",
						"negative_repetitions_number", "max_positive_reps", "max_forced_reps", "max_negative_reps", "rest_before",
						"execution_time", "working_set", "tempo", "on_time", "parent_training_id", "repetition_function_flag",
						"repetition_function_text", "repetition_order_weight", "repetition_deleted", "repetition_compleated", "repetition_rest_started_time", "repetition_started_time",
						"repetition_compleated_time", "planned_training_projectile_weight", "planned_repetitions_number", "planned_forced_repetitions_number",
						"planned_negative_repetitions_number", "planned_rest_before", "planned_execution_time", "old_training_projectile_weight",
						"old_repetitions_number", "old_forced_repetitions_number", "old_negative_repetitions_number", "old_max_positive_reps", "old_max_forced_reps",
						"old_max_negative_reps", "old_rest_before", "old_execution_time", "old_working_set", "old_tempo", "old_on_time",
						"has_changes", "set_last_update_time", "group_id", "unplanned", "execution_technic" };
		int REPETITION_ID = 0;
		int EXERCISE_ID = 1;
		int PROJECTILE_WEIGHT = 2;
		int REPETITIONS_NUMBER = 3;
		int FORCED_NUMBER = 4;
		int NEGATIVE_NUMBER = 5;
		int MAX_POSITIVE_REPS = 6;
		int MAX_FORCED_REPS = 7;
		int MAX_NEGATIVE_REPS = 8;
		int REST_BEFORE = 9;
		int EXECUTION_TIME = 10;
		int WORKING_SET = 11;
		int TEMPO = 12;
		int ON_TIME = 13;
		int TRAINING_ID = 14;
		int FUNCTION_FLAG = 15;
		int FUNCTION_TEXT = 16;
		int ORDER_WEIGHT = 17;
		int SET_DELETED = 18;
		int SET_COMPLEATED = 19;
		int REST_STARTED_TIME = 20;
		int STARTED_TIME = 21;
		int COMPLEATED_TIME = 22;
		int PLANNED_PROJECTILE_WEIGHT = 23;
		int PLANNED_REPETITIONS_NUMBER = 24;
		int PLANNED_FORCED_REPETITIONS_NUMBER = 25;
		int PLANNED_NEGATIVE_REPETITIONS_NUMBER = 26;
		int PLANNED_REST_BEFORE = 27;
		int PLANNED_EXECUTION_TIME = 28;
		int OLD_PROJECTILE_WEIGHT = 29;
		int OLD_REPETITIONS_NUMBER = 30;
		int OLD_FORCED_NUMBER = 31;
		int OLD_NEGATIVE_NUMBER = 32;
		int OLD_MAX_POSITIVE_REPS = 33;
		int OLD_MAX_FORCED_REPS = 34;
		int OLD_MAX_NEGATIVE_REPS = 35;
		int OLD_REST_BEFORE = 36;
		int OLD_EXECUTION_TIME = 37;
		int OLD_WORKING_SET = 38;
		int OLD_TEMPO = 39;
		int OLD_ON_TIME = 40;
		int HASCHANGES = 41;
		int SET_LAST_UPDATE_TIME = 42;
		int GROUP_ID = 43;
		int UNPLANNED = 44;
		int EXECUTION_TECHNIC = 45;
	}

	/**
	 * Shared by createProgramFromDB and createExercisesFromDB. Of its 35 columns, created_time is
	 * at 33 and the timestamp at 34.
	 */
	private interface ExerciseQuery {
		String[] PROJECTION = { "exercise_id", "exercise_name", "trainer_id", "video_url", "description", "step_scale_metric",
						"step_scale_imperial", "images", "images2", "images_small", "images_small_2", "main_muscle_type", "equipment_type",
						"mechanics_type", "force_type", "difficulty", "repetitions_suported", "translated", "exercise_rating", "exercise_name_localized",
						"video_url_localized", "description_localized", "images_localized", "images_2_localized", "step_scale_edited", "user_weight",
						"user_reps", "user_rest", "two_handed", "rating_changed", "user_exercise_name", "user_notes", "deleted", "created_time",
						"exercise_last_update_time" };
		int EXERCISE_ID = 0;
		int EXERCISE_NAME = 1;
		int TRAINER_ID = 2;
		int VIDEO = 3;
		int DESCRIPTION = 4;
		int STEP_SCALE_METRIC = 5;
		int STEP_SCALE_IMPERIAL = 6;
		int IMAGES = 7;
		int IMAGES_2 = 8;
		int IMAGES_SMALL = 9;
		int IMAGES_SMALL_2 = 10;
		int MAIN_MUSCLE = 11;
		int EQUIPMENT = 12;
		int MECHANICS = 13;
		int FORCE = 14;
		int DIFFICULTY = 15;
		int REPETITIONS_SUPPORTED = 16;
		int TRANSLATED = 17;
		int RATING = 18;
		int E_NAME_LOCALIZED = 19;
		int VIDEO_URL_LOCALIZED = 20;
		int DESC_LOCALIZED = 21;
		int IMAGES_LOCALIZED = 22;
		int IMAGES2_LOCALIZED = 23;
		int STEP_EDITED = 24;
		int USER_WEIGHT = 25;
		int USER_REPS = 26;
		int USER_REST = 27;
		int TWO_HANDED = 28;
		int RATING_CHANGED = 29;
		int USER_NAME = 30;
		int USER_NOTES = 31;
		int DELETED = 32;
		int CREATED_TIME = 33;
		int E_LAST_UPDATE_TIME = 34;
	}

	/**
	 * Stats columns. BEST_RESULTS is read with getFloat, and the others with getString or getLong.
	 */
	private interface StatsQuery {
		String[] PROJECTION = { "for_exercise_id", "stats_date", "best_results", "stats_deleted", "stats_last_update_time" };
		int FOR_EXERCISE_ID = 0;
		int DATE = 1;
		int BEST_RESULTS = 2;
		int DELETED = 3;
		int LAST_UPDATE_TIME = 4;
	}

	/**
	 * Tonnage columns, indexed 0 to 9 in array order.
	 */
	private interface TonnagesQuery {
		String[] PROJECTION = { "tonnage_id", "tonnage_program_id", "tonnage_cycle_id", "tonnage_training_id", "planned_value", "actual_value",
						"tonnage_created_time", "calories_spent", "tonnage_deleted", "tonnage_last_update_time" };
		int TONNAGE_ID = 0;
		int TONNAGE_PROGRAM_ID = 1;
		int TONNAGE_CYCLE_ID = 2;
		int TONNAGE_TRAINING_ID = 3;
		int PLANNED_VALUE = 4;
		int ACTUAL_VALUE = 5;
		int TONNAGE_CREATED_TIME = 6;
		int CALORIES_SPENT = 7;
		int TONNAGE_DELETED = 8;
		int TONNAGE_LAST_UPDATE_TIME = 9;
	}

	/**
	 * Unit columns, indexed 0 to 5 in array order.
	 */
	private interface UnitQuery {
		String[] PROJECTION = { "unit_id", "unit_name", "unit_name_localized", "system_unit", "unit_deleted", "unit_last_update_time" };
		int UNIT_ID = 0;
		int UNIT_NAME = 1;
		int UNIT_NAME_LOCALIZED = 2;
		int SYSTEM_UNIT = 3;
		int UNIT_DELETED = 4;
		int UNIT_LAST_UPDATE_TIME = 5;
	}

	/**
	 * Measure columns, indexed 0 to 8 in array order.
	 */
	private interface MeasureQuery {
		String[] PROJECTION = { "measure_id", "measure_name", "measure_name_localized", "unit_metric_id", "unit_imperial_id", "system_measure",
						"measure_order_weight", "measure_deleted", "measure_last_update_time" };
		int MEASURE_ID = 0;
		int MEASURE_NAME = 1;
		int MEASURE_NAME_LOCALIZED = 2;
		int UNIT_METRIC_ID = 3;
		int UNIT_IMPERIAL_ID = 4;
		int SYSTEM_MEASURE = 5;
		int MEASURE_ORDER_WEIGHT = 6;
		int MEASURE_DELETED = 7;
		int MEASURE_LAST_UPDATE_TIME = 8;
	}

	/**
	 * Body stats columns, indexed 0 to 10 in array order.
	 */
	private interface BodyStatsQuery {
		String[] PROJECTION = { "body_stats_id", "body_stats_date", "body_stats_images", "weight_metric", "weight_imperial", "fat_percentage",
						"body_stats_text", "body_stats_cycle_id", "body_stats_rating", "body_stats_deleted", "body_stats_last_update_time" };
		int BODY_STATS_ID = 0;
		int STATS_DATE = 1;
		int STATS_IMAGES = 2;
		int WEIGHT_METRIC = 3;
		int WEIGHT_IMPERIAL = 4;
		int FAT_PERCENTAGE = 5;
		int STATS_TEXT = 6;
		int CYCLE_ID = 7;
		int RATING = 8;
		int STATS_DELETED = 9;
		int BODY_STATS_LAST_UPDATE_TIME = 10;
	}

	/**
	 * Measurement columns. PARENT_BODY_STATS_ID at 1 is the same column the per-item query selects
	 * on.
	 */
	private interface MeasurementQuery {
		String[] PROJECTION = { "measurement_id", "parent_body_stats_id", "measurement_measure_id", "measurement_unit_id", "measurement_value",
						"measurement_deleted", "measurement_last_update_time" };
		int MEASUREMENT_ID = 0;
		int PARENT_BODY_STATS_ID = 1;
		int MEASUREMENT_MEASURE_ID = 2;
		int MEASUREMENT_UNIT_ID = 3;
		int MEASUREMENT_VALUE = 4;
		int MEASUREMENT_DELETED = 5;
		int MEASUREMENT_LAST_UPDATE_TIME = 6;
	}

	/**
	 * Execution technic columns, indexed 0 to 5 in array order.
	 */
	private interface ExecutionTechnicsQuery {
		String[] PROJECTION = { "execution_technic_id", "execution_technic_exercise_id", "execution_technic_name",
						"execution_technic_used_count", "execution_technic_deleted", "execution_technic_last_update_time" };
		int EXECUTION_TECHNIC_ID = 0;
		int EXECUTION_TECHNIC_EXERCISE_ID = 1;
		int EXECUTION_TECHNIC_NAME = 2;
		int EXECUTION_TECHNIC_USED_COUNT = 3;
		int EXECUTION_TECHNIC_DELETED = 4;
		int EXECUTION_TECHNIC_LAST_UPDATE_TIME = 5;
	}

	/**
	 * Result of createJson: the serialized container plus the identifiers needed to store it.
	 * fileName holds the program name, not a path, and driveFileId may be null.
	 */
	public static class ExportedProgram {
		public String jsonData;
		public String driveFileId;
		public String programId;
		public String fileName;

		public ExportedProgram(String jsonData, String driveFileId, String programId, String fileName) {
			this.jsonData = jsonData;
			this.driveFileId = driveFileId;
			this.programId = programId;
			this.fileName = fileName;
		}
	}

}
