package com.aldevia.util;

import static com.aldevia.util.LogUtils.LOGD;
import static com.aldevia.util.LogUtils.LOGE;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Imports the reference data (program templates and their exercises, exercises, the survey with
 * its questions and answers, units, measures and the en/ru phrases) with ImportUtils: the copy
 * bundled in assets/ on first start and after an app update that brings a newer version.txt, and
 * the copy ContentUpdateDownloadService leaves in the app's files. The data columns hold phrase
 * ids; the *_localized columns the screens show are filled from the phrases of the app's locale
 * (R.string.system_locale), English standing in for missing ones.
 *
 * Default SharedPreferences: DATA_VERSION is the version of the imported data,
 * DOWNLOADED_DATA_VERSION the one of the downloaded files, DATA_LOCALE the locale the
 * *_localized columns were filled for.
 */
public class ReferenceDataImporter {

	private static final String TAG = LogUtils.makeLogTag(ReferenceDataImporter.class);

	private static final String DEFAULT_LOCALE = "en";
	private static final String[] LOCALES = { "en", "ru" };

	/**
	 * Opens one data file by its name (the same names in assets/ and in the app's files).
	 */
	private interface DataSource {
		InputStream open(String fileName) throws IOException;
	}

	/**
	 * Imports the bundled data when DATA_VERSION is below the first line of assets/version.txt,
	 * and then sets DATA_VERSION to it. Otherwise only fills the *_localized columns again when
	 * the app's locale changed since. True when the bundled data was imported.
	 */
	public static synchronized boolean importIfNeeded(final Context context) {
		final Context appContext = context.getApplicationContext();
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		final int dataVersion = sp.getInt("DATA_VERSION", 0);

		try {
			final int bundledVersion = readVersion(appContext.getAssets().open("version.txt"));
			if (bundledVersion <= dataVersion) {
				final String locale = appContext.getString(R.string.system_locale);
				if (!locale.equals(sp.getString("DATA_LOCALE", locale))) {
					LOGD(TAG, "Locale changed to " + locale + ", localizing data");
					localizeData(appContext);
				}
				return false;
			}

			LOGD(TAG, "Importing bundled data version " + bundledVersion
					+ " over version " + dataVersion);
			importData(appContext, new DataSource() {
				@Override
				public InputStream open(String fileName) throws IOException {
					return appContext.getAssets().open(fileName);
				}
			});
			sp.edit().putInt("DATA_VERSION", bundledVersion).commit();
			LOGD(TAG, "Bundled data imported");
			return true;
		} catch (Exception e) {
			LOGE(TAG, "Bundled data import failed", e);
			return false;
		}
	}

	/**
	 * Imports the files ContentUpdateDownloadService downloaded into the app's files when their
	 * version (DOWNLOADED_DATA_VERSION) is above DATA_VERSION, and then sets DATA_VERSION to it.
	 * True when they were imported.
	 */
	public static synchronized boolean importDownloaded(final Context context) {
		final Context appContext = context.getApplicationContext();
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		final int dataVersion = sp.getInt("DATA_VERSION", 0);
		final int downloadedVersion = sp.getInt("DOWNLOADED_DATA_VERSION", 0);
		if (downloadedVersion <= dataVersion) {
			return false;
		}

		try {
			LOGD(TAG, "Importing downloaded data version " + downloadedVersion
					+ " over version " + dataVersion);
			importData(appContext, new DataSource() {
				@Override
				public InputStream open(String fileName) throws IOException {
					return appContext.openFileInput(fileName);
				}
			});
			sp.edit().putInt("DATA_VERSION", downloadedVersion).commit();
			LOGD(TAG, "Downloaded data imported");
			return true;
		} catch (Exception e) {
			LOGE(TAG, "Downloaded data import failed", e);
			return false;
		}
	}

	/**
	 * Parses every file first and applies them in one batch, so a broken file leaves the data as
	 * it was. Then fills the *_localized columns.
	 */
	private static void importData(final Context context, final DataSource source)
			throws Exception {
		final ContentResolver cr = context.getContentResolver();
		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

		ImportUtils.parseTrainingProgramsTemplates(
				readTable(source, "program_template_db_file.csv"), cr, batch);
		ImportUtils.parseTrainingProgramTemplateExercises(
				readTable(source, "program_template_exercises_db_file.csv"), batch);
		ImportUtils.parseExercises(readTable(source, "exercise_db_file.csv"), cr, batch);
		ImportUtils.parseSurveys(readTable(source, "survey_db_file.csv"), cr, batch);
		ImportUtils.parseQuestions(readTable(source, "question_db_file.csv"), cr, batch);
		ImportUtils.parseAnswers(readTable(source, "answer_db_file.csv"), cr, batch);
		ImportUtils.parseUnits(readTable(source, "unit_db_file.csv"), cr, batch);
		ImportUtils.parseMeasures(readTable(source, "measure_db_file.csv"), cr, batch);

		for (final String locale : LOCALES) {
			// localization has no unique key, so the locale's old phrases go first
			batch.add(ContentProviderOperation
					.newDelete(TrainerContract.Localizations.CONTENT_URI)
					.withSelection("phrase_locale=?", new String[] { locale })
					.build());
			final InputStream in = source.open("text_" + locale + ".xml");
			try {
				ImportUtils.parseLocalization(in, cr, locale, batch);
			} finally {
				in.close();
			}
		}

		LOGD(TAG, "Applying " + batch.size() + " operations");
		cr.applyBatch("com.aldevia", batch);

		localizeData(context);
	}

	/**
	 * Fills the *_localized columns from the phrases of the app's locale; a phrase that locale
	 * lacks is taken from English and marked not translated.
	 */
	private static void localizeData(final Context context) throws Exception {
		final ContentResolver cr = context.getContentResolver();
		final String locale = context.getString(R.string.system_locale);

		final Map<String, ImportUtils.LocalizationPhrase> phrases = Maps.newHashMap();
		if (!DEFAULT_LOCALE.equals(locale)) {
			readPhrases(cr, DEFAULT_LOCALE, false, phrases);
		}
		readPhrases(cr, locale, true, phrases);
		LOGD(TAG, "Localizing data for " + locale + " with " + phrases.size() + " phrases");

		final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
		ImportUtils.changeTrainingProgramsDbLocale(cr, phrases, batch);
		ImportUtils.changeExercisesDbLocale(cr, phrases, batch);
		ImportUtils.changeSurvaysDbLocale(cr, phrases, batch);
		ImportUtils.changeQuestionsDbLocale(cr, phrases, batch);
		ImportUtils.changeAnswersDbLocale(cr, phrases, batch);
		ImportUtils.changeUnitsDbLocale(cr, phrases, batch);
		ImportUtils.changeMeasuresDbLocale(cr, phrases, batch);
		cr.applyBatch("com.aldevia", batch);

		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("DATA_LOCALE", locale).commit();
	}

	private static void readPhrases(final ContentResolver cr, final String locale,
			final boolean translated,
			final Map<String, ImportUtils.LocalizationPhrase> phrases) {
		final Cursor c = cr.query(TrainerContract.Localizations.CONTENT_URI,
				new String[] { "phrase_id", "phrase_text" }, "phrase_locale=?",
				new String[] { locale }, null);
		try {
			while (c.moveToNext()) {
				phrases.put(c.getString(0),
						new ImportUtils.LocalizationPhrase(c.getString(1), translated));
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Rows of one fixed-width file; blank lines (no id in the first column) are left out.
	 */
	private static List<List<String>> readTable(final DataSource source, final String fileName)
			throws IOException {
		final InputStream in = new BufferedInputStream(source.open(fileName));
		try {
			final List<List<String>> rows = ImportUtils.parseDB(in, false);
			final Iterator<List<String>> it = rows.iterator();
			while (it.hasNext()) {
				if (it.next().get(0) == null) {
					it.remove();
				}
			}
			LOGD(TAG, fileName + ": " + rows.size() + " rows");
			return rows;
		} finally {
			in.close();
		}
	}

	private static int readVersion(final InputStream in) throws IOException {
		try {
			return Integer.parseInt(ImportUtils.readAsciiLine(in).trim());
		} finally {
			in.close();
		}
	}
}
