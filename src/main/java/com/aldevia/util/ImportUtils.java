package com.aldevia.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.aldevia.provider.TrainerContract;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class ImportUtils {

	private static final String TAG = LogUtils.makeLogTag(ImportUtils.class);

	public static List<List<String>> parseDB(final InputStream importedData,
			final boolean debug) throws IOException {
		readAsciiLine(importedData);
		// second line holds dash groups that define the column widths
		final String structure = readAsciiLine(importedData);
		final char[] structureArr = structure.toCharArray();
		int i = 0;
		int column = 0;
		int columnsLength[] = new int[20];
		boolean symbolsFound = false;
		int columnLength = 0;
		for (final char c : structureArr) {
			if (c == '-') {
				if (symbolsFound) {
					symbolsFound = false;
					columnsLength[column++] = columnLength;
					columnLength = 0;
				}
			} else
				symbolsFound = true;

			columnLength++;
		}
		columnsLength[column] = columnLength;

		final List<List<String>> values = new ArrayList<List<String>>();

		EOFException exc = null;
		do {
			String s = "";
			try {
				s = readAsciiLine(importedData);
			} catch (EOFException e) {
				exc = e;
				break;
			}

			List<String> localData = new ArrayList<String>();
			int length = 0;
			String add = null;
			for (i = 0; i <= column; i++) {
				try {
					if (s.length() - length > 0) {
						if (s.length() - length < columnsLength[i]
								|| column == i) {
							add = s
									.substring(length)
									.trim();
						} else {
							add = s.substring(
									length,
									columnsLength[i]
											+ length).trim();
						}
					} else {
						add = null;
					}
					if (add != null && add.equals(""))
						add = null;
				} catch (StringIndexOutOfBoundsException e) {
					add = null;
				}
				if (debug) LogUtils.LOGD(TAG, "Value to add: |"+add+"|");
				localData.add(add);
				length += columnsLength[i];
			}
			values.add(localData);
		} while (exc == null);

		return values;
	}

	public static void parseTrainingProgramsTemplates(
			final List<List<String>> parsedData, final ContentResolver cr,
			final ArrayList<ContentProviderOperation> batch) {
		ContentProviderOperation.Builder builder;

		// Delete old data
		builder = ContentProviderOperation
				.newDelete(TrainerContract.TrainingProgramsTemplates.CONTENT_URI);
		batch.add(builder.build());

		for (final List<String> dataRow : parsedData) {
			// adding new data
			builder = ContentProviderOperation
					.newInsert(TrainerContract.TrainingProgramsTemplates.CONTENT_URI);
			builder.withValue("program_id",
					dataRow.get(0));
			builder.withValue("program_name",
					dataRow.get(1));
			builder.withValue(
					"program_author_id",
					dataRow.get(2));
			builder.withValue(
					"chengeable",
					dataRow.get(3));
			builder.withValue("program_info",
					dataRow.get(4));
			builder.withValue(
					"program_info_full",
					dataRow.get(5));
			builder.withValue(
					"program_contents",
					dataRow.get(6));
			builder.withValue(
					"program_creation_message",
					dataRow.get(7));
			builder.withValue(
					"program_category",
					dataRow.get(8));
			builder.withValue(
					"program_promo_pic",
					dataRow.get(9));
			builder.withValue("program_sku_id",
					dataRow.get(10));
			builder.withValue(
					"program_sku_bought", false);
			builder.withValue(
					"program_order_weight",
					dataRow.get(11));
			builder.withValue(
					"program_downloaded", false);
			batch.add(builder.build());
		}
	}

	public static void parseTrainingProgramTemplateExercises(
			final List<List<String>> parsedData,
			final ArrayList<ContentProviderOperation> batch) {
		ContentProviderOperation.Builder builder;

		// Delete old data
		builder = ContentProviderOperation
				.newDelete(TrainerContract.TrainingProgramsTemplateExercises.CONTENT_URI);
		batch.add(builder.build());

		for (final List<String> dataRow : parsedData) {
			// adding new data
			builder = ContentProviderOperation
					.newInsert(TrainerContract.TrainingProgramsTemplateExercises.CONTENT_URI);
			builder.withValue(
					"program_id",
					dataRow.get(0));
			builder.withValue(
					"exercise_id",
					dataRow.get(1));
			builder.withValue(
					"program_exercise_type",
					dataRow.get(2));
			builder.withValue(
					"program_exercise_reps_number",
					dataRow.get(3));
			builder.withValue(
					"program_exercise_execution_time",
					dataRow.get(4));
			builder.withValue(
					"base_exercise_id",
					dataRow.get(5));
			builder.withValue(
					"base_exercise_ratio",
					dataRow.get(6));
			builder.withValue(
					"order_weight",
					dataRow.get(7));
			batch.add(builder.build());
		}
	}

	public static void parseExercises(final List<List<String>> parsedData,
			final ContentResolver cr,
			final ArrayList<ContentProviderOperation> batch) {

		for (final List<String> dataRow : parsedData) {

			ContentProviderOperation.Builder builder;

			// create updated date
			final long currentTime = new Date().getTime();
			// for defaults
			final int exercisesLastUpdateTime = 0;

			// select
			Cursor c = cr
					.query(TrainerContract.Exercises.CONTENT_URI,
							new String[] { "exercise_id",
									"step_scale_edited",
									"rating_changed" },
							"exercise_id=?",
							new String[] { dataRow.get(0) }, null);

			if (c.moveToFirst()) {
				// If row already exists, update it
				final boolean step_scale_edited = (c
						.getInt(1) == 1) ? true : false;
				final boolean rating_changed = (c
						.getInt(2) == 1) ? true : false;

				builder = ContentProviderOperation
						.newUpdate(TrainerContract.Exercises
								.buildExerciseUri(dataRow.get(0)));

				builder.withValue("exercise_name",
						dataRow.get(1));
				builder.withValue("trainer_id", dataRow.get(2));
				builder.withValue("video_url", dataRow.get(3));
				builder.withValue("video_url_2", dataRow.get(4));
				builder.withValue("description", dataRow.get(5));
				if (!step_scale_edited) {
					// if step not edited
					builder.withValue("step_scale_metric",
							dataRow.get(6));
					builder.withValue("step_scale_imperial",
							dataRow.get(7));
					// do not edit step_edited flag
				}
				builder.withValue("images", dataRow.get(8));
				builder.withValue("images2", dataRow.get(9));
				builder.withValue("images_small",
						dataRow.get(10));
				builder.withValue("images_small_2",
						dataRow.get(11));
				builder.withValue("main_muscle_type",
						dataRow.get(12));
				builder.withValue("equipment_type",
						dataRow.get(13));
				builder.withValue("mechanics_type",
						dataRow.get(14));
				builder.withValue("force_type", dataRow.get(15));
				builder.withValue("difficulty", dataRow.get(16));
				builder.withValue("repetitions_suported",
						dataRow.get(17));
				builder.withValue("two_handed", dataRow.get(18));
				if (!rating_changed) {
					// if rating not edited
					builder.withValue("exercise_rating",
							dataRow.get(19));
					// do not edit rating_changed flag
				}
				builder.withValue("deleted", false);
				builder.withValue("created_time",
						currentTime);
				// do not update exercise_last_update_time in update statement
				// not update translated
			} else {
				// If row does not exists, insert it
				builder = ContentProviderOperation
						.newInsert(TrainerContract.Exercises.CONTENT_URI);

				builder.withValue("exercise_id",
						dataRow.get(0));
				builder.withValue("exercise_name",
						dataRow.get(1));
				builder.withValue("trainer_id", dataRow.get(2));
				builder.withValue("video_url", dataRow.get(3));
				builder.withValue("video_url_2", dataRow.get(4));
				builder.withValue("description", dataRow.get(5));
				builder.withValue("step_scale_metric",
						dataRow.get(6));
				builder.withValue("step_scale_imperial",
						dataRow.get(7));
				builder.withValue("images", dataRow.get(8));
				builder.withValue("images2", dataRow.get(9));
				builder.withValue("images_small",
						dataRow.get(10));
				builder.withValue("images_small_2",
						dataRow.get(11));
				builder.withValue("main_muscle_type",
						dataRow.get(12));
				builder.withValue("equipment_type",
						dataRow.get(13));
				builder.withValue("mechanics_type",
						dataRow.get(14));
				builder.withValue("force_type", dataRow.get(15));
				builder.withValue("difficulty", dataRow.get(16));
				builder.withValue("repetitions_suported",
						dataRow.get(17));
				builder.withValue("two_handed", dataRow.get(18));
				builder.withValue("exercise_rating",
						dataRow.get(19));
				builder.withValue("step_scale_edited",
						false);
				builder.withValue("rating_changed",
						false);
				builder.withValue("deleted", false);
				builder.withValue("created_time",
						currentTime);
				builder.withValue("exercise_last_update_time",
						exercisesLastUpdateTime);
			}

			// Add builder to row to operations list
			batch.add(builder.build());
			c.close();
		}
	}

	public static void parseSurveys(final List<List<String>> parsedData,
			final ContentResolver cr,
			final ArrayList<ContentProviderOperation> batch) {

		ContentProviderOperation.Builder builder;

		// Delete old data
		builder = ContentProviderOperation
				.newDelete(TrainerContract.Surveys.CONTENT_URI);
		batch.add(builder.build());

		//adding new data
		for (List<String> dataRow : parsedData) {
			builder = ContentProviderOperation
					.newInsert(TrainerContract.Surveys.CONTENT_URI);
			builder.withValue("survey_id",
					dataRow.get(0));
			builder.withValue("survey_name",
					dataRow.get(1));
			builder.withValue("survey_text",
					dataRow.get(2));
			builder.withValue("initial_question",
					dataRow.get(3));
			batch.add(builder.build());
		}
	}

	public static void parseQuestions(final List<List<String>> parsedData,
			final ContentResolver cr,
			final ArrayList<ContentProviderOperation> batch) {

		ContentProviderOperation.Builder builder;

		// Delete old data
		builder = ContentProviderOperation
				.newDelete(TrainerContract.Questions.CONTENT_URI);
		batch.add(builder.build());

		// adding new data
		for (List<String> dataRow : parsedData) {
			builder = ContentProviderOperation
					.newInsert(TrainerContract.Questions.CONTENT_URI);
			builder.withValue("question_id",
					dataRow.get(0));
			builder.withValue("question_text",
					dataRow.get(1));
			builder.withValue("question_type",
					dataRow.get(2));
			batch.add(builder.build());
		}
	}

	public static void parseAnswers(final List<List<String>> parsedData,
			final ContentResolver cr,
			final ArrayList<ContentProviderOperation> batch) {

		ContentProviderOperation.Builder builder;

		// Delete old data
		builder = ContentProviderOperation
				.newDelete(TrainerContract.Answers.CONTENT_URI);
		batch.add(builder.build());

		//Adding new data
		for (List<String> dataRow : parsedData) {
			builder = ContentProviderOperation
					.newInsert(TrainerContract.Answers.CONTENT_URI);
			builder.withValue("from_question_id",
					dataRow.get(0));
			builder.withValue("next_question_id",
					dataRow.get(1));
			builder.withValue("answer_text",
					dataRow.get(2));
			batch.add(builder.build());
		}
	}

	public static void parseLocalization(final InputStream inputData,
			final ContentResolver cr, final String locale,
			final ArrayList<ContentProviderOperation> batch)
			throws XmlPullParserException, IOException {

		ContentProviderOperation.Builder builder;
		// delete old data is not needed
		// it will be replaced by insert new

		final FitTrainerLocalizationParser parser = new FitTrainerLocalizationParser();
		final List<FitTrainerLocalizationParser.Phrase> phrases = parser
				.parse(inputData);

		for (final FitTrainerLocalizationParser.Phrase phrase : phrases) {

			builder = ContentProviderOperation
					.newInsert(TrainerContract.Localizations.CONTENT_URI);
			builder.withValue("phrase_id", phrase.identifier);
			builder.withValue("phrase_text", phrase.text);
			builder.withValue("phrase_locale", locale);

			batch.add(builder.build());
		}
	}

	public static void parseUnits(final List<List<String>> parsedData,
			final ContentResolver cr,
			final ArrayList<ContentProviderOperation> batch) {
		for (final List<String> dataRow : parsedData) {
			ContentProviderOperation.Builder builder;

			//create updated date
			final long currentTime = new Date().getTime();

			Cursor c = cr
					.query(TrainerContract.Units.CONTENT_URI,
							new String[] { "unit_id" },
							"unit_id=?",
							new String[] { dataRow.get(0) }, null);

			if (c.moveToFirst()) {
				//If row already exists, update it
				builder = ContentProviderOperation
						.newUpdate(TrainerContract.Units
								.buildUnitUri(dataRow.get(0)));
				builder.withValue("unit_name", dataRow.get(1));
				builder.withValue("system_unit", "1");
				builder.withValue("unit_deleted",
						dataRow.get(2));
				// do not update unit_last_update_time in update statement
			} else {
				//If row does not exists, insert it
				builder = ContentProviderOperation
						.newInsert(TrainerContract.Units.CONTENT_URI);
				builder.withValue("unit_id", dataRow.get(0));
				builder.withValue("unit_name", dataRow.get(1));
				builder.withValue("system_unit", "1");
				builder.withValue("unit_deleted",
						dataRow.get(2));
				builder.withValue("unit_last_update_time", currentTime);
			}

			//Add builder to row to operations list
			batch.add(builder.build());

			c.close();
		}
	}

	public static void parseMeasures(final List<List<String>> parsedData,
			final ContentResolver cr,
			final ArrayList<ContentProviderOperation> batch) {
		for (final List<String> dataRow : parsedData) {
			ContentProviderOperation.Builder builder;

			//create updated date
			final long currentTime = new Date().getTime();

			Cursor c = cr.query(TrainerContract.Measures.CONTENT_URI,
					new String[] { "measure_id" },
					"measure_id=?",
					new String[] { dataRow.get(0) }, null);

			if (c.moveToFirst()) {
				//If row already exists, update it
				builder = ContentProviderOperation
						.newUpdate(TrainerContract.Measures.buildMeasuresUri(dataRow
								.get(0)));
				builder.withValue("measure_name", dataRow.get(1));
				builder.withValue(
						"unit_metric_id", dataRow.get(2));
				builder.withValue("unit_imperial_id",
						dataRow.get(3));
				builder.withValue("system_measure", 1);
				builder.withValue("measure_deleted",
						dataRow.get(4));
				builder.withValue("measure_order_weight",
						dataRow.get(5));
				// do not update measure_last_update_time in update statement
			} else {
				//If row does not exists, insert it
				builder = ContentProviderOperation
						.newInsert(TrainerContract.Measures.CONTENT_URI);
				builder.withValue("measure_id", dataRow.get(0));
				builder.withValue("measure_name", dataRow.get(1));
				builder.withValue(
						"unit_metric_id", dataRow.get(2));
				builder.withValue("unit_imperial_id",
						dataRow.get(3));
				builder.withValue("system_measure", 1);
				builder.withValue("measure_deleted",
						dataRow.get(4));
				builder.withValue("measure_order_weight",
						dataRow.get(5));
				builder.withValue("measure_last_update_time",
						currentTime);
			}

			//Add builder to row to operations list
			batch.add(builder.build());

			c.close();
		}
	}

	//change localization (also reset downloaded flag)

	public static int changeTrainingProgramsDbLocale(
			final ContentResolver contentResolver,
			final Map<String, ImportUtils.LocalizationPhrase> localizationMap,
			final ArrayList<ContentProviderOperation> batch) {
		int changedDBRowsNum = 0;
		Cursor localizationQueryCursor = contentResolver
				.query(TrainerContract.TrainingProgramsTemplates.CONTENT_URI,
						new String[] {
								"program_id",
								"program_name",
								"program_info",
								"program_info_full",
								"program_creation_message",
								"program_category",
								"program_promo_pic" },
						null, null, null);
		while (localizationQueryCursor.moveToNext()) {
			final ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(TrainerContract.TrainingProgramsTemplates.CONTENT_URI);
			boolean updateFlag = false;
			final ContentValues contentValues = new ContentValues();
			ImportUtils.LocalizationPhrase localString;
			localString = localizationMap
					.get(localizationQueryCursor.getString(1));
			if (localString != null) {
				contentValues.put(
						"program_name_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap
					.get(localizationQueryCursor.getString(2));
			if (localString != null) {
				contentValues.put(
						"program_info_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap
					.get(localizationQueryCursor.getString(3));
			if (localString != null) {
				contentValues
						.put("program_info_full_localized",
								localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap
					.get(localizationQueryCursor.getString(4));
			if (localString != null) {
				contentValues
						.put("program_creation_message_localized",
								localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap
					.get(localizationQueryCursor.getString(5));
			if (localString != null) {
				contentValues.put(
						"program_category_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap
					.get(localizationQueryCursor.getString(6));
			if (localString != null) {
				contentValues.put(
						"program_promo_pic_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			contentValues.put(
					"program_downloaded",
					false);
			if (updateFlag) {
				builder.withSelection(
						"program_id"
								+ " =? ",
						new String[] { localizationQueryCursor.getString(0) });
				builder.withValues(contentValues);
				batch.add(builder.build());
			}
		}
		localizationQueryCursor.close();
		return changedDBRowsNum;
	}

	public static int changeTrainingCyclesDbLocale(
			final ContentResolver contentResolver,
			final Map<String, ImportUtils.LocalizationPhrase> localizationMap,
			final ArrayList<ContentProviderOperation> batch) {
		int changedDBRowsNum = 0;
		Cursor localizationQueryCursor = contentResolver
				.query(TrainerContract.TrainingCyclesTemplates.CONTENT_URI,
						new String[] {
								"cycle_id",
								"cycle_name",
								"function_text" },
						null, null, null);
		while (localizationQueryCursor.moveToNext()) {
			final ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(TrainerContract.TrainingCyclesTemplates.CONTENT_URI);
			boolean updateFlag = false;
			final ContentValues contentValues = new ContentValues();
			ImportUtils.LocalizationPhrase localString = localizationMap
					.get(localizationQueryCursor.getString(1));
			if (localString != null) {
				contentValues.put(
						"cycle_name_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap.get(localizationQueryCursor
					.getString(2));
			if (localString != null) {
				contentValues.put(
						"function_text_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			if (updateFlag) {
				builder.withSelection(
						"cycle_id" + " =? ",
						new String[] { localizationQueryCursor.getString(0) });
				builder.withValues(contentValues);
				batch.add(builder.build());
			}
		}
		localizationQueryCursor.close();
		return changedDBRowsNum;
	}

	public static int changeTrainingsDbLocale(
			final ContentResolver contentResolver,
			final Map<String, ImportUtils.LocalizationPhrase> localizationMap,
			final ArrayList<ContentProviderOperation> batch) {
		int changedDBRowsNum = 0;
		Cursor localizationQueryCursor = contentResolver
				.query(TrainerContract.TrainingsTemplates.CONTENT_URI,
						new String[] {
								"training_id",
								"training_name",
								"function_text" },
						null, null, null);
		while (localizationQueryCursor.moveToNext()) {
			final ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(TrainerContract.TrainingsTemplates.CONTENT_URI);
			boolean updateFlag = false;
			final ContentValues contentValues = new ContentValues();
			ImportUtils.LocalizationPhrase localString = localizationMap
					.get(localizationQueryCursor.getString(1));
			if (localString != null) {
				contentValues.put(
						"training_name_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap.get(localizationQueryCursor
					.getString(2));
			if (localString != null) {
				contentValues.put(
						"function_text_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			if (updateFlag) {
				builder.withSelection(
						"training_id" + " =? ",
						new String[] {localizationQueryCursor.getString(0)});
				builder.withValues(contentValues);
				batch.add(builder.build());
			}
		}
		localizationQueryCursor.close();
		return changedDBRowsNum;
	}

	public static int changeTrainingSetsDbLocale(
			final ContentResolver contentResolver,
			final Map<String, ImportUtils.LocalizationPhrase> localizationMap,
			final ArrayList<ContentProviderOperation> batch) {
		int changedDBRowsNum = 0;
		Cursor localizationQueryCursor = contentResolver
				.query(TrainerContract.TrainingSetsTemplates.CONTENT_URI,
						new String[] {
								"set_repetition_id",
								"function_text" }, null, null,
						null);
		while (localizationQueryCursor.moveToNext()) {
			final ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(TrainerContract.TrainingSetsTemplates.CONTENT_URI);
			boolean updateFlag = false;
			final ContentValues contentValues = new ContentValues();
			ImportUtils.LocalizationPhrase localString = localizationMap
					.get(localizationQueryCursor.getString(1));
			if (localString != null) {
				contentValues.put(
						"function_text_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			if (updateFlag) {
				builder.withSelection(
						"set_repetition_id" + " =? ",
						new String[] { localizationQueryCursor.getString(0) });
				builder.withValues(contentValues);
				batch.add(builder.build());
			}
		}
		localizationQueryCursor.close();
		return changedDBRowsNum;
	}

	public static int changeExercisesDbLocale(
			final ContentResolver contentResolver,
			final Map<String, ImportUtils.LocalizationPhrase> localizationMap,
			final ArrayList<ContentProviderOperation> batch) {
		int changedDBRowsNum = 0;
		Cursor localizationQueryCursor = contentResolver
				.query(TrainerContract.Exercises.CONTENT_URI,
						new String[] { "exercise_id",
								"exercise_name",
								"video_url",
								"video_url_2",
									"description",
									"images",
									"images2" }, null, null, null);
		while (localizationQueryCursor.moveToNext()) {
			final ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(TrainerContract.Exercises.CONTENT_URI);
			boolean updateFlag = false;
			final ContentValues contentValues = new ContentValues();
			ImportUtils.LocalizationPhrase localString = localizationMap
					.get(localizationQueryCursor.getString(1));
			if (localString != null) {
				contentValues.put(
						"exercise_name_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap.get(localizationQueryCursor
					.getString(2));
			if (localString != null) {
				contentValues.put(
						"video_url_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap.get(localizationQueryCursor
					.getString(3));
			if (localString != null) {
				contentValues.put(
						"video_url_2_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap.get(localizationQueryCursor
					.getString(4));
			if (localString != null) {
				contentValues.put(
						"translated",
						localString.translated);
				contentValues.put(
						"description_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap.get(localizationQueryCursor
					.getString(5));
			if (localString != null) {
				contentValues.put(
						"images_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap.get(localizationQueryCursor
					.getString(6));
			if (localString != null) {
				contentValues.put(
						"images_2_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			if (updateFlag) {
				builder.withSelection(
						"exercise_id" + " =? ",
						new String[] { localizationQueryCursor.getString(0) });
				builder.withValues(contentValues);
				batch.add(builder.build());
			}
		}
		localizationQueryCursor.close();
		return changedDBRowsNum;
	}

	public static int changeSurvaysDbLocale(
			final ContentResolver contentResolver,
			final Map<String, ImportUtils.LocalizationPhrase> localizationMap,
			final ArrayList<ContentProviderOperation> batch) {
		int changedDBRowsNum = 0;
		Cursor localizationQueryCursor = contentResolver
				.query(TrainerContract.Surveys.CONTENT_URI,
						new String[] { "survey_id",
								"survey_name",
								"survey_text" }, null, null, null);
		while (localizationQueryCursor.moveToNext()) {
			final ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(TrainerContract.Surveys.CONTENT_URI);
			boolean updateFlag = false;
			final ContentValues contentValues = new ContentValues();
			ImportUtils.LocalizationPhrase localString = localizationMap
					.get(localizationQueryCursor.getString(1));
			if (localString != null) {
				contentValues.put(
						"survey_name_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			localString = localizationMap.get(localizationQueryCursor
					.getString(2));
			if (localString != null) {
				contentValues.put(
						"survey_text_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			if (updateFlag) {
				builder.withSelection(
						"survey_id" + " =? ",
						new String[] { localizationQueryCursor.getString(0) });
				builder.withValues(contentValues);
				batch.add(builder.build());
			}
		}
		localizationQueryCursor.close();
		return changedDBRowsNum;
	}

	public static int changeQuestionsDbLocale(
			final ContentResolver contentResolver,
			final Map<String, ImportUtils.LocalizationPhrase> localizationMap,
			final ArrayList<ContentProviderOperation> batch) {
		int changedDBRowsNum = 0;
		Cursor localizationQueryCursor = contentResolver
				.query(TrainerContract.Questions.CONTENT_URI,
						new String[] { "question_id",
								"question_text" }, null, null, null);
		while (localizationQueryCursor.moveToNext()) {
			final ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(TrainerContract.Questions.CONTENT_URI);
			boolean updateFlag = false;
			final ContentValues contentValues = new ContentValues();
			ImportUtils.LocalizationPhrase localString = localizationMap
					.get(localizationQueryCursor.getString(1));
			if (localString != null) {
				contentValues.put(
						"question_text_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			if (updateFlag) {
				builder.withSelection(
						"question_id" + " =? ",
						new String[] { localizationQueryCursor.getString(0) });
				builder.withValues(contentValues);
				batch.add(builder.build());
			}
		}
		localizationQueryCursor.close();
		return changedDBRowsNum;
	}

	public static int changeAnswersDbLocale(
			final ContentResolver contentResolver,
			final Map<String, ImportUtils.LocalizationPhrase> localizationMap,
			final ArrayList<ContentProviderOperation> batch) {
		int changedDBRowsNum = 0;
		Cursor localizationQueryCursor = contentResolver
				.query(TrainerContract.Answers.CONTENT_URI,
						new String[] { "from_question_id",
								"next_question_id",
								"answer_text" }, null, null, null);
		while (localizationQueryCursor.moveToNext()) {
			final ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(TrainerContract.Answers.CONTENT_URI);
			boolean updateFlag = false;
			final ContentValues contentValues = new ContentValues();
			ImportUtils.LocalizationPhrase localString = localizationMap
					.get(localizationQueryCursor.getString(2));
			if (localString != null) {
				contentValues.put(
						"answer_text_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			if (updateFlag) {
				builder.withSelection(
						"from_question_id" + " =? AND "
								+ "next_question_id" + " =? ",
						new String[] {
								localizationQueryCursor.getString(0),
								localizationQueryCursor.getString(1)});
				builder.withValues(contentValues);
				batch.add(builder.build());
			}
		}
		localizationQueryCursor.close();
		return changedDBRowsNum;
	}

	public static int changeUnitsDbLocale(
			final ContentResolver contentResolver,
			final Map<String, ImportUtils.LocalizationPhrase> localizationMap,
			final ArrayList<ContentProviderOperation> batch) {
		int changedDBRowsNum = 0;
		Cursor localizationQueryCursor = contentResolver.query(
				TrainerContract.Units.CONTENT_URI, new String[] {
						"unit_id", "unit_name" }, null,
				null, null);
		while (localizationQueryCursor.moveToNext()) {
			final ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(TrainerContract.Units.CONTENT_URI);
			boolean updateFlag = false;
			final ContentValues contentValues = new ContentValues();
			ImportUtils.LocalizationPhrase localString = localizationMap
					.get(localizationQueryCursor.getString(1));
			if (localString != null) {
				contentValues.put(
						"unit_name_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			if (updateFlag) {
				builder.withSelection(
						"unit_id" + " =? ",
						new String[] {localizationQueryCursor.getString(0)});
				builder.withValues(contentValues);
				batch.add(builder.build());
			}
		}
		localizationQueryCursor.close();
		return changedDBRowsNum;
	}

	public static int changeMeasuresDbLocale(
			final ContentResolver contentResolver,
			final Map<String, ImportUtils.LocalizationPhrase> localizationMap,
			final ArrayList<ContentProviderOperation> batch) {
		int changedDBRowsNum = 0;
		Cursor localizationQueryCursor = contentResolver.query(
				TrainerContract.Measures.CONTENT_URI, new String[] {
						"measure_id", "measure_name" },
				null, null, null);
		while (localizationQueryCursor.moveToNext()) {
			final ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(TrainerContract.Measures.CONTENT_URI);
			boolean updateFlag = false;
			final ContentValues contentValues = new ContentValues();
			ImportUtils.LocalizationPhrase localString = localizationMap
					.get(localizationQueryCursor.getString(1));
			if (localString != null) {
				contentValues.put(
						"measure_name_localized",
						localString.phraseString);
				updateFlag = true;
				changedDBRowsNum++;
			}
			if (updateFlag) {
				builder.withSelection(
						"measure_id" + " =? ",
						new String[] {localizationQueryCursor.getString(0)});
				builder.withValues(contentValues);
				batch.add(builder.build());
			}
		}
		localizationQueryCursor.close();
		return changedDBRowsNum;
	}

	public static String readAsciiLine(final InputStream in)
			throws IOException {

		final StringBuilder result = new StringBuilder(80);

		while (true) {
			final int c = in.read();

			if (c == -1) {
				if (result.length() == 0) {
					throw new EOFException();
				}
				break;
			} else if (c == '\n') {
				break;
			}

			result.append((char) c);
		}

		final int length = result.length();

		if (length > 0 && result.charAt(length - 1) == '\r') {
			result.setLength(length - 1);
		}

		return result.toString();
	}

	public static class LocalizationPhrase {
		public String phraseString;
		public boolean translated;

		public LocalizationPhrase(String phraseString, boolean translated) {
			this.phraseString = phraseString;
			this.translated = translated;
		}

		public LocalizationPhrase(String phraseString) {
			this.phraseString = phraseString;
			this.translated = true;
		}
	}

}
