/*
 * Serves the app's SQLite training data (programs, cycles, trainings, sets, their templates,
 * exercises, stats, tonnages, body measurements and lookup tables) through the ContentProvider
 * interface, and serves raw assets through openAssetFile. Every call first turns the URI into an
 * integer code with the static UriMatcher. insert maps that code straight to a table. update and
 * delete go through buildSimpleSelection. query either runs a fixed SQL statement or goes through
 * buildExpandedSelection, which adds joins and soft-delete filters. Writes notify observers of
 * their URI unless the mBlockContentResolverNotifications flag is set; applyBatch sets it so a
 * whole batch runs in one transaction and then notifies each distinct collection URI, found with
 * getParentUri, once.
 */
package com.aldevia.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.aldevia.provider.TrainerContract.Answers;
import com.aldevia.provider.TrainerContract.BodyStats;
import com.aldevia.provider.TrainerContract.ExecutionTechnics;
import com.aldevia.provider.TrainerContract.Exercises;
import com.aldevia.provider.TrainerContract.Localizations;
import com.aldevia.provider.TrainerContract.Measurements;
import com.aldevia.provider.TrainerContract.Measures;
import com.aldevia.provider.TrainerContract.ProgramsChangedSinceTimestamp;
import com.aldevia.provider.TrainerContract.Questions;
import com.aldevia.provider.TrainerContract.Stats;
import com.aldevia.provider.TrainerContract.Surveys;
import com.aldevia.provider.TrainerContract.Tonnages;
import com.aldevia.provider.TrainerContract.TrainingCycles;
import com.aldevia.provider.TrainerContract.TrainingCyclesTemplates;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.TrainingProgramsExercises;
import com.aldevia.provider.TrainerContract.TrainingProgramsTemplateExercises;
import com.aldevia.provider.TrainerContract.TrainingProgramsTemplates;
import com.aldevia.provider.TrainerContract.TrainingSets;
import com.aldevia.provider.TrainerContract.TrainingSetsTemplates;
import com.aldevia.provider.TrainerContract.Trainings;
import com.aldevia.provider.TrainerContract.TrainingsTemplates;
import com.aldevia.provider.TrainerContract.Units;
import com.aldevia.util.SelectionBuilder;
import com.aldevia.util.UIUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.aldevia.provider.TrainerContract.BASE_CONTENT_URI;
import static com.aldevia.util.LogUtils.LOGV;
import static com.aldevia.util.LogUtils.makeLogTag;

/**
 * Provider that stores training info, schedules, workouts, etc.
 */
public class TrainerProvider extends ContentProvider {

    /**
     * Log tag passed to LOGV by insert, query, update and delete.
     */
    private static final String TAG = makeLogTag(TrainerProvider.class);

    /**
     * Database helper created in onCreate. deleteDatabase closes it and replaces it with a new
     * instance, which is why every method asks it for a database on each call instead of keeping
     * an SQLiteDatabase in a field.
     */
    private TrainerDatabase mOpenHelper;
    /**
     * Asset manager taken from the context in onCreate and used only by openAssetFile.
     */
    private AssetManager mAssetManager;
    /**
     * Built once when the class loads and shared by all instances. A URI that matches no
     * registered pattern yields UriMatcher.NO_MATCH; getType, insert, buildSimpleSelection and
     * buildExpandedSelection send that code to a default branch that throws
     * UnsupportedOperationException.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * When true, insert, update and delete skip their own notifyChange calls. applyBatch sets it
     * for the length of a batch and clears it again in a finally block, so an exception cannot
     * leave notifications switched off. Because it is an instance field, while it is set it
     * applies to every write on this provider, not only to the batch's own writes.
     */
    private boolean mBlockContentResolverNotifications = false;

    /**
     * Match codes returned by sUriMatcher, grouped by hundreds per resource: in general x00 is a
     * collection, x01 is one row picked by a path segment, and x02 and up are derived views. The
     * values only need to be distinct; a duplicate would not compile, because they are used as
     * switch case labels.
     */
    private static final int TRAINING_PROGRAMS_TEMPLATES = 100;
    
    //exceptional query
    private static final int TRAINING_PROGRAMS_TEMPLATES_EXERCISES = 102;
    
    /**
     * One template program, with its id taken from the path segment after
     * training_programs_templates.
     */
    private static final int TRAINING_PROGRAM_TEMPLATE_ID = 101;

    /**
     * Collection of template program exercises. insert, update and delete accept it, but
     * buildExpandedSelection has no case for it, so a query on it throws.
     */
    private static final int TRAINING_PROGRAM_TEMPLATE_EXERCISES = 200;
    
    /**
     * Template exercises of one program joined with the exercise table; only query handles this
     * code.
     */
    private static final int TRAINING_PROGRAM_EXERCISES_TEMPLATE_EXERCISE_ID = 202;

    /**
     * query treats the path segment as a program_id and returns all template exercise rows of that
     * program, not a single row.
     */
    private static final int TRAINING_PROGRAM_TEMPLATE_EXERCISES_ID = 201;


    /**
     * Template cycles. The ID form below is handled only by update, delete and getParentUri;
     * query, insert and getType throw for it.
     */
    private static final int TRAINING_CYCLES_TEMPLATE = 300;

    private static final int TRAINING_CYCLES_TEMPLATE_ID = 301;

    /**
     * Template trainings; as with cycle templates, the ID form is handled only by update, delete
     * and getParentUri.
     */
    private static final int TRAINING_TEMPLATE = 400;

    private static final int TRAINING_TEMPLATE_ID = 401;

    /**
     * Template sets; the ID form selects on set_repetition_id and is handled only by update,
     * delete and getParentUri.
     */
    private static final int TRAINING_SETS_TEMPLATE = 500;

    private static final int TRAINING_SETS_TEMPLATE_ID = 501;

    /**
     * Exercises, the table that most of the joins below attach to by exercise_id.
     */
    private static final int EXERCISES = 600;

    private static final int EXERCISES_ID = 601;

    /**
     * User programs. The _TRAINING_CYCLES and _TRAININGS forms read the program id with
     * TrainingPrograms.getTrainingProgramId, just as the plain ID form does.
     */
    private static final int TRAINING_PROGRAMS = 700;

    private static final int TRAINING_PROGRAMS_ID = 701;

    private static final int TRAINING_PROGRAMS_TRAINING_CYCLES = 702;

    private static final int TRAINING_PROGRAMS_TRAININGS = 703;

    /**
     * Program exercise rows. The ID form filters on _id, unlike the other ID forms, which filter
     * on a domain id column such as program_id or cycle_id.
     */
    private static final int TRAINING_PROGRAM_EXERCISES = 800;

    private static final int TRAINING_PROGRAM_EXERCISE_ID = 801;
    
    //exceptional query
    private static final int TRAINING_PROGRAM_EXERCISE_PROGRAMS = 802;

    /**
     * Cycles; TRAINING_CYCLES_TRAINING lists the non-deleted trainings of one cycle.
     */
    private static final int TRAINING_CYCLES = 900;

    private static final int TRAINING_CYCLES_ID = 901;

    private static final int TRAINING_CYCLES_TRAINING = 902;

    /**
     * Trainings. TRAININGS_SETS and TRAININGS_TONNAGE are nested under one training id, while
     * TRAININGS_ALL_DATA is a top-level path that joins each training with its cycle and program.
     */
    private static final int TRAININGS = 1000;

    private static final int TRAININGS_ID = 1001;
    
    private static final int TRAININGS_TONNAGE = 1003;

    private static final int TRAININGS_SETS = 1002;

    private static final int TRAININGS_ALL_DATA = 1004;

    /**
     * Sets. TRAINING_SETS_ALL_DATA joins every set up through its training, cycle and program plus
     * its exercise, and has no filter of its own.
     */
    private static final int TRAINING_SETS = 1100;

    private static final int TRAINING_SETS_ID = 1101;

    private static final int TRAINING_SETS_ALL_DATA = 1102;

    /**
     * Survey, question and answer tables; only ANSWERS_ALL_DATA adds a join, from question to
     * answer.
     */
    private static final int SURVEYS = 1200;
    
    private static final int QUESTIONS = 1300;

    private static final int ANSWERS = 1400;
    
    private static final int ANSWERS_ALL_DATA = 1402;

    /**
     * STATS reads non-deleted stats joined with exercise, STATS_DISTINCT is a fixed raw query, and
     * STATS_ID_DATE addresses rows by an exercise id and a date taken from two wildcard segments.
     */
    private static final int STATS = 1500;
    
    private static final int STATS_DISTINCT = 1502;
    
    private static final int STATS_ID_DATE = 1501;
    
    private static final int LOCALIZATIONS = 1600;
    
    /**
     * Read-only union of user programs and program templates, served by a raw query; update and
     * delete throw for it.
     */
    private static final int TRAINING_PROGRAMS_UNITED = 1700;
    
    /**
     * Read-only list of the ids of programs changed after the timestamp given as the last path
     * segment.
     */
    private static final int PROGRAMS_CHANGED_SINCE_TIMESTAMP = 1800;
    
    /**
     * Tonnage rows. The by_program and by_cycle forms filter on the tonnage row's own program or
     * cycle id column.
     */
    private static final int TONNAGE = 1900;
    
    private static final int TONNAGE_ID = 1901;
    
    private static final int TONNAGE_PROGRAM_ID_EXERCISE_COMPLEATED = 1902;
    
    private static final int TONNAGE_CYCLE_ID_EXERCISE_COMPLEATED = 1903;
    
    /**
     * Lookup units and measures. MEASURES_ACTUAL is a raw query that names both the metric and the
     * imperial unit of each measure.
     */
    private static final int UNITS = 2000;
    
    private static final int UNITS_ID = 2001;
    
    private static final int MEASURES = 2100;
    
    private static final int MEASURES_ID = 2101;
    
    private static final int MEASURES_ACTUAL = 2102;
    
    private static final int MEASUREMENTS = 2200;
    
    private static final int MEASUREMENTS_ID = 2201;
    
    /**
     * Body stats entries. BODY_STATS_ACTUAL_MEASURES expands one entry into its measurements, each
     * with its measure and unit details.
     */
    private static final int BODY_STATS = 2300;
    
    private static final int BODY_STATS_ID = 2301;
    
    private static final int BODY_STATS_ACTUAL_MEASURES = 2302;
    
    /**
     * Execution technics; single rows are selected on execution_technic_id.
     */
    private static final int EXECUTION_TECHNICS = 2400;

    private static final int EXECUTION_TECHNIC_ID = 2401;
    
    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this {@link android.content.ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() 
    {
        // The root carries NO_MATCH, so a path that reaches no registered pattern matches to that
        // code.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Every pattern below is registered under this one authority, so a URI with any other
        // authority gets NO_MATCH.
        final String authority = "com.aldevia";

        // "*" matches any single path segment, not only digits. For example,
        // training_programs_templates/abc matches the single-template code, and
        // training_programs_templates/abc/exercises matches the exercises view.
        matcher.addURI(authority, "training_programs_templates", TRAINING_PROGRAMS_TEMPLATES);
        matcher.addURI(authority, "training_programs_templates/*", TRAINING_PROGRAM_TEMPLATE_ID);
        matcher.addURI(authority, "training_programs_templates/*/exercises", TRAINING_PROGRAMS_TEMPLATES_EXERCISES);

        matcher.addURI(authority, "training_program_template_exercises", TRAINING_PROGRAM_TEMPLATE_EXERCISES);
        matcher.addURI(authority, "training_program_template_exercises/*", TRAINING_PROGRAM_TEMPLATE_EXERCISES_ID);
        matcher.addURI(authority, "training_program_template_exercises/*/exercises", TRAINING_PROGRAM_EXERCISES_TEMPLATE_EXERCISE_ID);

        matcher.addURI(authority, "training_cycles_templates", TRAINING_CYCLES_TEMPLATE);
        matcher.addURI(authority, "training_cycles_templates/*", TRAINING_CYCLES_TEMPLATE_ID);

        matcher.addURI(authority, "training_templates", TRAINING_TEMPLATE);
        matcher.addURI(authority, "training_templates/*", TRAINING_TEMPLATE_ID);

        matcher.addURI(authority, "training_sets_templates", TRAINING_SETS_TEMPLATE);
        matcher.addURI(authority, "training_sets_templates/*", TRAINING_SETS_TEMPLATE_ID);

        matcher.addURI(authority, "exercises", EXERCISES);
        matcher.addURI(authority, "exercises/*", EXERCISES_ID);

        matcher.addURI(authority, "training_programs", TRAINING_PROGRAMS);
        matcher.addURI(authority, "training_programs/*", TRAINING_PROGRAMS_ID);
        matcher.addURI(authority, "training_programs/*/training_cycles", TRAINING_PROGRAMS_TRAINING_CYCLES);
        matcher.addURI(authority, "training_programs/*/trainings", TRAINING_PROGRAMS_TRAININGS);

        matcher.addURI(authority, "training_program_exercises", TRAINING_PROGRAM_EXERCISES);
        matcher.addURI(authority, "training_program_exercises/*", TRAINING_PROGRAM_EXERCISE_ID);
        matcher.addURI(authority, "training_program_exercises/*/programs", TRAINING_PROGRAM_EXERCISE_PROGRAMS);

        matcher.addURI(authority, "training_cycles", TRAINING_CYCLES);
        matcher.addURI(authority, "training_cycles/*", TRAINING_CYCLES_ID);
        matcher.addURI(authority, "training_cycles/*/trainings", TRAINING_CYCLES_TRAINING);

        matcher.addURI(authority, "trainings", TRAININGS);
        matcher.addURI(authority, "trainings/*", TRAININGS_ID);
        matcher.addURI(authority, "trainings/*/training_sets", TRAININGS_SETS);
        matcher.addURI(authority, "trainings/*/trainings_tonnages", TRAININGS_TONNAGE);
        // trainings_all_data and training_sets_all_data are top-level paths rather than children
        // of an id. They carry no id and return all joined rows, narrowed only by the caller's
        // selection.
        matcher.addURI(authority, "trainings_all_data", TRAININGS_ALL_DATA);

        matcher.addURI(authority, "training_sets", TRAINING_SETS);
        matcher.addURI(authority, "training_sets/*", TRAINING_SETS_ID);
        matcher.addURI(authority, "training_sets_all_data", TRAINING_SETS_ALL_DATA);

        matcher.addURI(authority, "surveys", SURVEYS);
        
        matcher.addURI(authority, "questions", QUESTIONS);
        
        matcher.addURI(authority, "answers", ANSWERS);
        matcher.addURI(authority, "answers_all_data", ANSWERS_ALL_DATA);
        
        matcher.addURI(authority, "stats", STATS);
        matcher.addURI(authority, "stats/distinct", STATS_DISTINCT);
        matcher.addURI(authority, "stats/*/date/*", STATS_ID_DATE);
        
        matcher.addURI(authority, "localizations", LOCALIZATIONS);
        
        matcher.addURI(authority, "training_programs_united", TRAINING_PROGRAMS_UNITED);
        
        // The single segment after training_programs_updated is the timestamp that
        // ProgramsChangedSinceTimestamp.getTimeStamp reads.
        matcher.addURI(authority, "training_programs_updated/*", PROGRAMS_CHANGED_SINCE_TIMESTAMP);
        
        matcher.addURI(authority, "tonnages", TONNAGE);
        matcher.addURI(authority, "tonnages/*", TONNAGE_ID);
        matcher.addURI(authority, "tonnages/*/by_program", TONNAGE_PROGRAM_ID_EXERCISE_COMPLEATED);
        matcher.addURI(authority, "tonnages/*/by_cycle", TONNAGE_CYCLE_ID_EXERCISE_COMPLEATED);
        
        matcher.addURI(authority, "units", UNITS);
        matcher.addURI(authority, "units/*", UNITS_ID);
        
        matcher.addURI(authority, "measures", MEASURES);
        matcher.addURI(authority, "measures/*", MEASURES_ID);
        matcher.addURI(authority, "actual_measures", MEASURES_ACTUAL);
        
        matcher.addURI(authority, "measurements", MEASUREMENTS);
        matcher.addURI(authority, "measurements/*", MEASUREMENTS_ID);
                
        matcher.addURI(authority, "body_stats", BODY_STATS);
        matcher.addURI(authority, "body_stats/*", BODY_STATS_ID);
        matcher.addURI(authority, "body_stats/*/actual_measures", BODY_STATS_ACTUAL_MEASURES);

        
        matcher.addURI(authority, "execution_technics", EXECUTION_TECHNICS);
        matcher.addURI(authority, "execution_technics/*", EXECUTION_TECHNIC_ID);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // No database work happens here. The helper is only constructed, and later calls ask it
        // for a readable or writable database; returning true reports that start-up succeeded.
        mOpenHelper = new TrainerDatabase(getContext());
        mAssetManager = getContext().getAssets();
        return true;
    }

    /**
     * Wipes the stored data. TrainerDatabase.deleteDatabase runs only after the current helper is
     * closed, and a new helper then replaces the closed one so later calls on this provider keep
     * working.
     */
    private void deleteDatabase() {
        mOpenHelper.close();
        Context context = getContext();
        TrainerDatabase.deleteDatabase(context);
        mOpenHelper = new TrainerDatabase(getContext());
    }

    /**
     * Returns the MIME type for a URI: dir types for collections and item types for single rows.
     * Only some codes are listed; any other code, such as TRAINING_TEMPLATE_ID, UNITS or MEASURES,
     * throws UnsupportedOperationException.
     */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case TRAINING_PROGRAMS_TEMPLATES: {
                return "vnd.android.cursor.dir/vnd.aldevia.training.program.template";
            }
            case TRAINING_PROGRAM_TEMPLATE_ID: {
                return "vnd.android.cursor.item/vnd.aldevia.training.program.template";
            }
            case TRAINING_CYCLES_TEMPLATE: {
                return "vnd.android.cursor.dir/vnd.aldevia.training.cycle.template";
            }
            case TRAINING_TEMPLATE: {
                return "vnd.android.cursor.dir/vnd.aldevia.training.template";
            }
            case TRAINING_SETS_TEMPLATE: {
                return "vnd.android.cursor.dir/vnd.aldevia.training.set.template";
            }
            case EXERCISES: {
                return "vnd.android.cursor.dir/vnd.aldevia.exercises";
            }
            case EXERCISES_ID: {
                return "vnd.android.cursor.item/vnd.aldevia.exercises";
            }
            case TRAINING_PROGRAMS: {
                return "vnd.android.cursor.dir/vnd.aldevia.training.program";
            }
            case TRAINING_PROGRAMS_ID: {
                return "vnd.android.cursor.item/vnd.aldevia.training.program";
            }
            case TRAINING_PROGRAMS_TRAINING_CYCLES: {
                return "vnd.android.cursor.dir/vnd.aldevia.training.cycle";
            }
            case TRAINING_PROGRAMS_TRAININGS: {
                return "vnd.android.cursor.dir/vnd.aldevia.trainings";
            }
            case TRAINING_CYCLES: {
                return "vnd.android.cursor.dir/vnd.aldevia.training.cycle";
            }
            case TRAINING_CYCLES_ID: {
                return "vnd.android.cursor.item/vnd.aldevia.training.cycle";
            }
            case TRAININGS: {
                return "vnd.android.cursor.dir/vnd.aldevia.trainings";
            }
            case TRAININGS_ID: {
                return "vnd.android.cursor.item/vnd.aldevia.trainings";
            }
            case TRAININGS_SETS: {
                return "vnd.android.cursor.dir/vnd.aldevia.training.sets";
            }
            // The tonnage view of one training reports the same single-training item type as
            // TRAININGS_ID.
            case TRAININGS_TONNAGE: {
                return "vnd.android.cursor.item/vnd.aldevia.trainings";
            }
            case TRAINING_SETS: {
                return "vnd.android.cursor.dir/vnd.aldevia.training.sets";
            }
            case TRAINING_SETS_ID: {
                return "vnd.android.cursor.item/vnd.aldevia.training.sets";
            }
            case SURVEYS: {
                return "vnd.android.cursor.dir/vnd.aldevia.survey";
            }
            case QUESTIONS: {
                return "vnd.android.cursor.dir/vnd.aldevia.question";
            }
            case ANSWERS: {
                return "vnd.android.cursor.dir/vnd.aldevia.answer";
            }
            case STATS: {
                return "vnd.android.cursor.dir/vnd.aldevia.stat";
            }
            case LOCALIZATIONS: {
                return "vnd.android.cursor.dir/vnd.aldevia.localizations";
            }
            case TONNAGE: {
                return "vnd.android.cursor.dir/vnd.aldevia.tonnage";
            }
            // Both filtered tonnage forms share the collection type of TONNAGE.
            case TONNAGE_PROGRAM_ID_EXERCISE_COMPLEATED: {
                return "vnd.android.cursor.dir/vnd.aldevia.tonnage";
            }
            case TONNAGE_CYCLE_ID_EXERCISE_COMPLEATED: {
                return "vnd.android.cursor.dir/vnd.aldevia.tonnage";
            }
            case BODY_STATS: {
                return "vnd.android.cursor.dir/vnd.aldevia.bodystats";
            }
            case BODY_STATS_ACTUAL_MEASURES: {
                return "vnd.android.cursor.item/vnd.aldevia.bodystats";
            }
            case EXECUTION_TECHNICS: {
                return "vnd.android.cursor.dir/vnd.aldevia.executiontechnics";
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Inserts one row into the table that belongs to a collection URI and returns that URI with
     * the new row id appended. For example, an insert on training_programs that gets row id 42
     * returns training_programs/42. Only collection codes are accepted; item and view URIs throw
     * UnsupportedOperationException. The TargetApi annotation covers the insertWithOnConflict call
     * used for stats.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // values is dereferenced here for logging, so a null ContentValues throws
        // NullPointerException before anything is written.
        LOGV(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Assigned in every non-default branch; the default branch throws instead.
        Uri returnUri ;
        switch (match) {
            case TRAINING_PROGRAMS_TEMPLATES: {
                // insertOrThrow raises SQLException when the insert fails instead of returning -1,
                // so on this path the appended id is always the id of the new row.
                long _id = db.insertOrThrow("training_program_template", null, values);
                // The notification goes to the URI exactly as passed in, with no observer to skip
                // and syncToNetwork false. Inside applyBatch it is skipped, and the batch later
                // notifies the collection URI instead.
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case TRAINING_PROGRAM_TEMPLATE_EXERCISES: {
                long _id = db.insertOrThrow("training_program_exercises_template", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case TRAINING_CYCLES_TEMPLATE: {
                long _id = db.insertOrThrow("training_cycle_template", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case TRAINING_TEMPLATE: {
                long _id = db.insertOrThrow("training_template", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case TRAINING_SETS_TEMPLATE: {
                long _id = db.insertOrThrow("training_set_template", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case EXERCISES: {
                long _id = db.insertOrThrow("exercise", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case TRAINING_PROGRAMS: {
                long _id = db.insertOrThrow("training_program", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case TRAINING_PROGRAM_EXERCISES: {
                long _id = db.insertOrThrow("training_program_exercises", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case TRAINING_CYCLES: {
                long _id = db.insertOrThrow("training_cycle", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case TRAININGS: {
                long _id = db.insertOrThrow("training", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case TRAINING_SETS: {
                long _id = db.insertOrThrow("training_set", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case SURVEYS: {
                long _id = db.insertOrThrow("survey", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case QUESTIONS: {
                long _id = db.insertOrThrow("question", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case ANSWERS: {
                long _id = db.insertOrThrow("answer", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case STATS: {
                long _id;
                // When UIUtils.hasFroyo() is true, a row that breaks a uniqueness constraint
                // replaces the existing row instead of being rejected. insertWithOnConflict
                // reports other failures by returning -1, and that -1 is then appended to the URI.
                // Otherwise insertOrThrow is used, and a clash throws.
                if (UIUtils.hasFroyo()) _id = db.insertWithOnConflict("stats", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                else _id = db.insertOrThrow("stats", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case LOCALIZATIONS: {
                long _id = db.insertOrThrow("localization", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case TONNAGE: {
                long _id = db.insertOrThrow("tonnage", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case UNITS: {
                long _id = db.insertOrThrow("unit", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case MEASURES: {
                long _id = db.insertOrThrow("measure", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case MEASUREMENTS: {
                long _id = db.insertOrThrow("measurement", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case BODY_STATS: {
                long _id = db.insertOrThrow("body_stats", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            case EXECUTION_TECHNICS: {
                long _id = db.insertOrThrow("execution_technics", null, values);
                if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
                returnUri = Uri.withAppendedPath(uri, Long.toString(_id));
                break;
            }
            // Item URIs, view URIs and unknown URIs all end here.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return returnUri;
    }

    /**
     * Reads rows for a URI. A handful of codes run fixed SQL through rawQuery, and for those the
     * projection, selection, selectionArgs and sortOrder arguments are ignored. All other codes
     * get a SelectionBuilder from buildExpandedSelection, and the caller's arguments are added to
     * it. query never sends notifications.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LOGV(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        // A readable database is enough because query only reads.
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        Cursor result;
        switch (match) {
            case TRAINING_PROGRAMS_TEMPLATES_EXERCISES: {
                final String programId = TrainingProgramsTemplates.getTrainingProgramId(uri);
                // Walks from set templates up through training and cycle templates, keeps those
                // whose cycle belongs to the program, and then joins exercise. DISTINCT folds an
                // exercise used by many set templates into one row. Although the cycle join is an
                // outer join, the WHERE test on its program_id drops set templates that have no
                // matching cycle.
                result =  db.rawQuery("select "
                        + " distinct exercise.exercise_id, exercise_name_localized, equipment_type, step_scale_metric, step_scale_imperial "
                        + "from training_set_template "
                            +"LEFT OUTER JOIN training_template on training_set_template.training_id=training_template.training_id "
                            +"LEFT OUTER JOIN training_cycle_template on training_template.cycle_id=training_cycle_template.cycle_id "
                            +"LEFT OUTER JOIN exercise ON training_set_template.exercise_id=exercise.exercise_id "
                        +" where training_cycle_template.program_id=?",
                        new String[]{programId});
                break;
            }
            case TRAINING_PROGRAM_EXERCISE_PROGRAMS: {
                final String programExercisesTemplateId = TrainingProgramsExercises.getTrainingProgramTemplateId(uri);
                // Lists the user programs created from the given template, newest first by
                // created_time. The WHERE test on a training_program column discards program
                // exercise rows that have no matching program. DISTINCT collapses the many
                // exercise rows of one program into a single row.
                result =  db.rawQuery(
                        "SELECT DISTINCT training_program_exercises.program_id, training_program.program_name, training_program.created_time "
                                + "FROM training_program_exercises "
                                + "LEFT OUTER JOIN training_program "
                                + "ON training_program_exercises.program_id = training_program.program_id "
                                + "WHERE training_program.program_template_id =? "
                                + "ORDER BY created_time DESC",
                        new String[]{programExercisesTemplateId});
                break;
            }
            case STATS_DISTINCT: {
                // Returns one row per exercise that has at least one non-deleted stats row,
                // ordered by equipment_type. exercise._id is aliased to _id, the column that
                // Android cursor adapters require.
                result =  db.rawQuery(
                        "select distinct "
                              + "exercise._id as _id, for_exercise_id, exercise_name_localized, equipment_type from stats "
                                + "LEFT OUTER JOIN exercise ON stats.for_exercise_id=exercise.exercise_id "
                                + "where stats_deleted=0 order by equipment_type", null);
                break;
            }
            case TRAINING_PROGRAMS_UNITED: {
                // Merges two SELECTs of 16 columns each, lined up by position. Literals fill the
                // slots one side lacks: 'program' or 'template' marks the row kind, and zeros and
                // nulls fill in for dates, completion and purchase data. Column names come from
                // the first SELECT, so template names appear under program_name. UNION also drops
                // exactly duplicated rows. Only non-deleted user programs are included; templates
                // are not filtered.
                result =  db.rawQuery(
                        "Select "
                                + "_id, "
                                + "program_id, "
                                + "program_name, "
                                + "chengeable, "
                                + "program_info, "
                                + "program_category, "
                                + "compleated, "
                                + "'program', "//type
                                + "created_time, "
                                + "started_time, "
                                + "compleated_time, "
                                + "null, "//sku_id
                                + "0, "//sku_bought
                                + "null, "//sku_price
                                + "null, "//promo_pic
                                + "program_order_weight "
                            + "from training_program where deleted = 0 "
                        + "union "
                        + "Select "
                                + "_id, "
                                + "program_id, "
                                + "program_name_localized, "
                                + "chengeable, "
                                + "program_info_localized, "
                                + "program_category_localized, "
                                + "0, "//compleated
                                + "'template', "//type
                                + "0, "//created_time
                                + "0, "//started_time
                                + "0, "//compleated_time
                                + "program_sku_id, "
                                + "program_sku_bought, "
                                + "program_sku_price, "
                                + "program_promo_pic_localized, "
                                + "program_order_weight "
                                + "from training_program_template "
                        + "order by program_order_weight, program_category, created_time desc", null);
                // Within equal weight and category, created_time desc puts user programs, which
                // have real times, ahead of templates, whose time is 0. For example, a program
                // created at 500 sorts before a template with the same weight and category.
                break;
            }
            case PROGRAMS_CHANGED_SINCE_TIMESTAMP: {
                final String timeStamp = ProgramsChangedSinceTimestamp.getTimeStamp(uri);
                // Collects program ids from five sources of change: sets or their exercise updated
                // after the timestamp, and trainings, cycles and programs updated after it. Each
                // nested SELECT climbs its outer joins to reach program_id. The same timestamp is
                // bound to all five placeholders, in order. A changed row with no matching program
                // yields a NULL program_id, and UNION keeps at most one such row.
                result =  db.rawQuery(
                        "select distinct "
                                + " program_id "
                                + "from (select program_id from training_set "
                                + "LEFT OUTER JOIN training on training_set.parent_training_id=training.training_id "
                                + "LEFT OUTER JOIN training_cycle on training.parent_cycle_id=training_cycle.cycle_id "
                                + "LEFT OUTER JOIN training_program on training_cycle.parent_program_id=training_program.program_id "
                                + "LEFT OUTER JOIN exercise ON training_set.set_exercise_id=exercise.exercise_id "
                                + "where set_last_update_time>? OR exercise_last_update_time>? "
                            + "union "
                                + "select program_id from training "
                                + "LEFT OUTER JOIN training_cycle on training.parent_cycle_id=training_cycle.cycle_id "
                                + "LEFT OUTER JOIN training_program on training_cycle.parent_program_id=training_program.program_id "
                                + "where training_last_update_time>? "
                            + "union "
                                + "select program_id from training_cycle "
                                + "LEFT OUTER JOIN training_program on training_cycle.parent_program_id=training_program.program_id "
                                + "where cycle_last_update_time>? "
                             + "union "
                                + "select program_id from training_program "
                                + "where program_last_update_time>?"
                            + ")",
                        new String[]{timeStamp, timeStamp, timeStamp, timeStamp, timeStamp});
                break;
            }
            case MEASURES_ACTUAL: {
                // unit is joined twice: once directly for the metric unit name, and once through a
                // subquery that renames unit_id and unit_name_localized, so the imperial name gets
                // its own column and does not clash with the metric one. Only measures whose
                // measure_deleted equals '0' are returned, ordered by measure_order_weight.
                result =  db.rawQuery(
                        "SELECT  "
                            + "measure_id, "
                            + "unit_metric_id, "
                            + "unit_imperial_id, "
                            + "measure_name_localized, "
                            + "unit.unit_name_localized  as metric_unit_name_localized, "
                            + "imperial_unit_name_localized  "
                            + "from measure "
                            + "left outer join unit on measure.unit_metric_id = unit.unit_id "
                            + "left outer join ( "
                                    + "select unit.unit_id as imperial_unit_id, unit.unit_name_localized as imperial_unit_name_localized from unit) "
                            + "on measure.unit_imperial_id = imperial_unit_id "
                            + "where measure_deleted = '0' "
                            + "ORDER BY measure_order_weight ASC",
                        null);
                break;
            }
            default: {
                // Most cases are handled with SelectionBuilder
                final SelectionBuilder builder = buildExpandedSelection(uri, match);
                // The URI's own table, joins and filters are built first; the caller's selection
                // is then added with where, and projection and sortOrder go to the final query.
                // Codes with no case in buildExpandedSelection throw there.
                result = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
                break;
            }
        }

        return result;
    }

    /**
     * Updates the rows matched by the URI and the caller's selection. buildSimpleSelection never
     * joins, so each update touches exactly one table. Returns the row count from the builder, and
     * notifies observers of the URI even when zero rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
        return retVal;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting BASE_CONTENT_URI itself drops the whole database and ignores the selection. Any
        // other URI deletes the matching rows from one table through buildSimpleSelection.
        LOGV(TAG, "delete(uri=" + uri + ")");
        // equals compares the whole URI, so only the exact base URI triggers the wipe; a table
        // path below it takes the else branch.
        if (BASE_CONTENT_URI.equals(uri)) {
            // Handle whole database deletes
            deleteDatabase();
            if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
            // The result is fixed at 1 because no rows are counted when the database is dropped.
            return 1;

        } 
        else {
            final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            final SelectionBuilder builder = buildSimpleSelection(uri);
            // Row count from the builder; the notification below is sent even when it is 0.
            int retVal = builder.where(selection, selectionArgs).delete(db);
            if (!mBlockContentResolverNotifications) getContext().getContentResolver().notifyChange(uri, null, false);
            return retVal;
        }
    }

    /**
     * Apply the given set of {@link ContentProviderOperation}, executing inside
     * a {@link SQLiteDatabase} transaction. All changes will be rolled back if
     * any single one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // The transaction is begun on the database from mOpenHelper. The operations' writes, which
        // come back through this provider's own methods, join it as long as the helper hands back
        // the same database for those calls.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        // Batches of more than 50 operations run with SQLiteDatabase locking disabled. The finally
        // block re-enables locking after every batch, whatever its size.
        if(operations.size()>50) {
            db.setLockingEnabled(false);
        }
        
        db.beginTransaction();
        try {
            // Mutes the per-write notifications of insert, update and delete while the operations
            // run; the single pass further down sends them instead.
            mBlockContentResolverNotifications = true;
            // A set of the collection URIs touched, so 200 inserts into training_set produce one
            // notification for TrainingSets.CONTENT_URI instead of 200.
            Set<Uri> operationsUri=new HashSet<Uri>();
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Item URIs are folded into their collection URI; URIs that getParentUri does not
                // list are kept as they are.
                Uri uriToNotify=getParentUri(operations.get(i).getUri());
                operationsUri.add(uriToNotify);
                // Passing results and i lets an operation use the results of earlier operations in
                // the same batch, such as the id just inserted for a parent row. apply calls back
                // into this provider's insert, update or delete.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if every operation succeeded. An exception skips it, so endTransaction
            // in finally rolls everything back and no notification is sent.
            db.setTransactionSuccessful();
            // Cleared before notifying. The notifications below go out while the transaction is
            // still open, because endTransaction runs only in the finally block.
            mBlockContentResolverNotifications = false;
            for(Uri uri:operationsUri){
                // Prints each URI being notified to standard output.
                System.out.println("Uri "+uri);
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
            // results holds one entry per operation, in the order the operations were given.
            return results;
        } finally {
            // Resets the flag on the failure path as well.
            mBlockContentResolverNotifications = false;
            db.endTransaction();
            db.setLockingEnabled(true);
        }
    }

    /**
     * Maps a URI to the collection URI that observers register for, so item-level writes in a
     * batch notify the collection. Unmatched URIs and codes not listed here, such as
     * TRAININGS_SETS or STATS_DISTINCT, fall through the switch and are returned unchanged.
     */
    private Uri getParentUri(Uri uri){
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case TRAINING_PROGRAMS_TEMPLATES: {
                uri=TrainingProgramsTemplates.CONTENT_URI;
                break;
            }
            case TRAINING_PROGRAM_TEMPLATE_ID: {
                uri=TrainingProgramsTemplates.CONTENT_URI;
                break;
            }
            // Only the collection code of template program exercises is mapped; its id form and
            // joined form return their own URI.
            case TRAINING_PROGRAM_TEMPLATE_EXERCISES: {
                uri=TrainingProgramsTemplateExercises.CONTENT_URI;
                break;
            }

            case TRAINING_CYCLES_TEMPLATE: {
                uri=TrainingCyclesTemplates.CONTENT_URI;
                break;
            }
            case TRAINING_CYCLES_TEMPLATE_ID: {
                uri=TrainingCyclesTemplates.CONTENT_URI;
                break;
            }

            case TRAINING_TEMPLATE: {
                uri=TrainingsTemplates.CONTENT_URI;
                break;
            }
            case TRAINING_TEMPLATE_ID: {
                uri=TrainingsTemplates.CONTENT_URI;
                break;
            }

            case TRAINING_SETS_TEMPLATE: {
                uri=TrainingSetsTemplates.CONTENT_URI;
                break;
            }
            case TRAINING_SETS_TEMPLATE_ID: {
                uri=TrainingSetsTemplates.CONTENT_URI;
                break;
            }

            case EXERCISES: {
                uri=Exercises.CONTENT_URI;
                break;
            }
            case EXERCISES_ID: {
                uri=Exercises.CONTENT_URI;
                break;
            }

            case TRAINING_PROGRAMS: {
                uri=TrainingPrograms.CONTENT_URI;
                break;
            }
            case TRAINING_PROGRAMS_ID: {
                uri=TrainingPrograms.CONTENT_URI;
                break;
            }

            case TRAINING_PROGRAM_EXERCISES: {
                uri=TrainingProgramsExercises.CONTENT_URI;
                break;
            }
            case TRAINING_PROGRAM_EXERCISE_ID: {
                uri=TrainingProgramsExercises.CONTENT_URI;
                break;
            }

            case TRAINING_CYCLES: {
                uri=TrainingCycles.CONTENT_URI;
                break;
            }
            case TRAINING_CYCLES_ID: {
                uri=TrainingCycles.CONTENT_URI;
                break;
            }

            case TRAININGS: {
                uri=Trainings.CONTENT_URI;
                break;
            }
            case TRAININGS_ID: {
                uri=Trainings.CONTENT_URI;
                break;
            }

            case TRAINING_SETS: {
                uri=TrainingSets.CONTENT_URI;
                break;
            }
            case TRAINING_SETS_ID: {
                uri=TrainingSets.CONTENT_URI;
                break;
            }

       
            case SURVEYS: {
                uri=Surveys.CONTENT_URI;
                break;
            }
            case QUESTIONS: {
                uri=Questions.CONTENT_URI;
                break;
            }
            case ANSWERS: {
                uri=Answers.CONTENT_URI;
                break;
            }
            
            case STATS: {
                uri=Stats.CONTENT_URI;
                break;
            }
            // A stats URI for one exercise and date notifies the whole stats collection.
            case STATS_ID_DATE: {
                uri=Stats.CONTENT_URI;
                break;
            }
            
            case LOCALIZATIONS: {
                uri=Localizations.CONTENT_URI;
                break;
            }
            
            case TONNAGE: {
                uri=Tonnages.CONTENT_URI;
                break;
            }
            
            case TONNAGE_ID: {
                uri=Tonnages.CONTENT_URI;
                break;
            }
            
            case UNITS: {
                uri=Units.CONTENT_URI;
                break;
            }
            
            case UNITS_ID: {
                uri=Units.CONTENT_URI;
                break;
            }
            
            case MEASURES: {
                uri=Measures.CONTENT_URI;
                break;
            }
            
            case MEASURES_ID: {
                uri=Measures.CONTENT_URI;
                break;
            }
            
            case MEASUREMENTS: {
                uri=Measurements.CONTENT_URI;
                break;
            }
            
            case MEASUREMENTS_ID: {
                uri=Measurements.CONTENT_URI;
                break;
            }
            
            case BODY_STATS: {
                uri=BodyStats.CONTENT_URI;
                break;
            }
            
            case BODY_STATS_ID: {
                uri=BodyStats.CONTENT_URI;
                break;
            }
            
            case EXECUTION_TECHNICS: {
                uri=ExecutionTechnics.CONTENT_URI;
                break;
            }
            
            case EXECUTION_TECHNIC_ID: {
                uri=ExecutionTechnics.CONTENT_URI;
                break;
            }
        }
        return uri;
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested
     * Uri. This is used by {@link #update} and {@link #delete} operations.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // Gives update and delete a single table, never a join, plus a where clause on the item's
        // id when the URI names one; the caller's selection is added afterwards. Codes that only
        // query handles, such as the join views and raw-query views, throw
        // UnsupportedOperationException.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case TRAINING_PROGRAMS_TEMPLATES: {
                return builder.table("training_program_template");
            }
            case TRAINING_PROGRAM_TEMPLATE_ID: {
                // The segment is matched against program_id, not against the _id row key.
                final String phaseId = TrainingProgramsTemplates.getTrainingProgramId(uri);
                return builder.table("training_program_template")
                        .where("program_id=?", phaseId);
                
            }
            // Only the collection is handled; an item URI for template program exercises has no
            // case here and throws.
            case TRAINING_PROGRAM_TEMPLATE_EXERCISES: {
                return builder.table("training_program_exercises_template");
            }

            case TRAINING_CYCLES_TEMPLATE: {
                return builder.table("training_cycle_template");
            }
            case TRAINING_CYCLES_TEMPLATE_ID: {
                final String trainingCycleId = TrainingCyclesTemplates.getTrainingCycleId(uri);
                return builder.table("training_cycle_template")
                        .where("cycle_id=?", trainingCycleId);
            }

            case TRAINING_TEMPLATE: {
                return builder.table("training_template");
            }
            case TRAINING_TEMPLATE_ID: {
                final String trainingId = TrainingsTemplates.getTrainingId(uri);
                return builder.table("training_template")
                        .where("training_id=?", trainingId);
            }

            case TRAINING_SETS_TEMPLATE: {
                return builder.table("training_set_template");
            }
            case TRAINING_SETS_TEMPLATE_ID: {
                final String repetitionId = TrainingSetsTemplates.getTrainingSetId(uri);
                // Set templates, like sets, are addressed by set_repetition_id.
                return builder.table("training_set_template")
                        .where("set_repetition_id=?", repetitionId);
            }

            case EXERCISES: {
                return builder.table("exercise");
            }
            case EXERCISES_ID: {
                final String exerciseId = Exercises.getExerciseId(uri);
                return builder.table("exercise")
                        .where("exercise_id=?", exerciseId);
            }

            case TRAINING_PROGRAMS:{
                return builder.table("training_program");
            }
            case TRAINING_PROGRAMS_ID: {
                final String programId = TrainingPrograms.getTrainingProgramId(uri);
                // User programs are addressed by program_id, in the same way as templates.
                return builder.table("training_program")
                        .where("program_id=?", programId);
            }

            case TRAINING_PROGRAM_EXERCISES: {
                return builder.table("training_program_exercises");
            }
            case TRAINING_PROGRAM_EXERCISE_ID: {
                // This is the only item form here that filters on _id.
                final String id = TrainingProgramsExercises.getTrainingProgramExerciseId(uri);
                return builder.table("training_program_exercises")
                        .where("_id=?", id);
            }

            case TRAINING_CYCLES: {
                return builder.table("training_cycle");
            }
            case TRAINING_CYCLES_ID: {
                final String trainingCycleId = TrainingCycles.getTrainingCycleId(uri);
                return builder.table("training_cycle")
                        .where("cycle_id=?", trainingCycleId);
            }

            case TRAININGS: {
                return builder.table("training");
            }
            case TRAININGS_ID: {
                final String trainingId = Trainings.getTrainingId(uri);
                return builder.table("training")
                        .where("training_id=?", trainingId);
            }

            case TRAINING_SETS: {
                return builder.table("training_set");
            }
            case TRAINING_SETS_ID: {
                final String repetitionId = TrainingSets.getTrainingSetId(uri);
                return builder.table("training_set")
                        .where("set_repetition_id=?", repetitionId);
            }
            
            case SURVEYS: {
                return builder.table("survey");
            }
            
            case QUESTIONS: {
                return builder.table("question");
            }
            
            case ANSWERS: {
                return builder.table("answer");
            }
            
            case STATS: {
                return builder.table("stats");
            }
            case STATS_ID_DATE: {
                // Each segment becomes its own bound condition, and both apply. For example,
                // stats/12/date/ followed by a date segment matches only the rows for exercise 12
                // on that date.
                final String exerciseId = Stats.getExerciseId(uri);
                final String exerciseDate = Stats.getExerciseDate(uri);
                return builder.table("stats")
                        .where("for_exercise_id=?", exerciseId)
                        .where("stats_date=?", exerciseDate);
            }
            
            case LOCALIZATIONS: {
                return builder.table("localization");
            }
            
            case TONNAGE: {
                return builder.table("tonnage");
            }
            
            case TONNAGE_ID: {
                final String tonnageId = Tonnages.getTonnageId(uri);
                return builder.table("tonnage")
                        .where("tonnage_id=?", tonnageId);
            }
            
            case UNITS: {
                return builder.table("unit");
            }
            
            case UNITS_ID: {
                final String unitId = Units.getUnitId(uri);
                return builder.table("unit")
                        .where("unit_id=?", unitId);
            }
            
            case MEASURES: {
                return builder.table("measure");
            }
            
            case MEASURES_ID: {
                final String measureId = Measures.getMeasureId(uri);
                return builder.table("measure")
                        .where("measure_id=?", measureId);
            }
            
            case MEASUREMENTS: {
                return builder.table("measurement");
            }
            
            case MEASUREMENTS_ID: {
                final String measurementId = Measurements.getMeasurementId(uri);
                return builder.table("measurement")
                        .where("measurement_id=?", measurementId);
            }
            
            case BODY_STATS: {
                return builder.table("body_stats");
            }
            
            case BODY_STATS_ID: {
                final String bodyStatsId = BodyStats.getBodyStatsId(uri);
                return builder.table("body_stats")
                        .where("body_stats_id=?", bodyStatsId);
            }
            
            case EXECUTION_TECHNICS: {
                return builder.table("execution_technics");
            }
            
            case EXECUTION_TECHNIC_ID: {
                final String executionTechnicId = ExecutionTechnics.getExecutionTechnicId(uri);
                return builder.table("execution_technics")
                        .where("execution_technic_id=?", executionTechnicId);
            }
            // Also reached by read-only codes such as TRAINING_PROGRAMS_UNITED, so updating or
            // deleting through them throws.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * Build an advanced {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is usually only used by {@link #query}, since it
     * performs table joins useful for {@link Cursor} data.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        // The match code comes from query instead of being recomputed. Unlike
        // buildSimpleSelection, some cases here join several tables and use mapToTable to name the
        // table an ambiguous column such as _id is read from. They also add soft-delete filters,
        // such as cycle_deleted=0, that update and delete do not apply.
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case TRAINING_PROGRAMS_TEMPLATES: {
                return builder.table("training_program_template");
            }
            case TRAINING_PROGRAM_TEMPLATE_ID: {
                // phaseId holds the program template id taken from the path.
                final String phaseId = TrainingProgramsTemplates.getTrainingProgramId(uri);
                return builder.table("training_program_template")
                        .where("program_id=?", phaseId);
            }
            case TRAINING_PROGRAM_TEMPLATE_EXERCISES_ID: {
                final String programId = TrainingProgramsTemplateExercises.getTrainingProgramId(uri);
                return builder.table("training_program_exercises_template")
                        .where("program_id=?", programId);
            }
            case TRAINING_PROGRAM_EXERCISES_TEMPLATE_EXERCISE_ID: {
                final String programId = TrainingProgramsTemplateExercises.getTrainingProgramId(uri);
                // mapToTable points _id and exercise_id at the template table, since exercise also
                // has an exercise_id column. Because this is an outer join, a template row whose
                // exercise is missing still appears, with its own exercise_id and NULL exercise
                // columns.
                return builder.table("training_program_exercises_template LEFT OUTER JOIN " +
                        "exercise ON training_program_exercises_template.exercise_id=exercise.exercise_id")
                        .mapToTable("_id", "training_program_exercises_template")
                        .mapToTable("exercise_id", "training_program_exercises_template")
                        .where("program_id=?", programId);
            }

            case TRAINING_CYCLES_TEMPLATE: {
                return builder.table("training_cycle_template");
            }

            case TRAINING_TEMPLATE: {
                return builder.table("training_template");
            }

            case TRAINING_SETS_TEMPLATE: {
                return builder.table("training_set_template");
            }

            case EXERCISES: {
                return builder.table("exercise");
            }
            case EXERCISES_ID: {
                final String exerciseId = Exercises.getExerciseId(uri);
                return builder.table("exercise")
                        .where("exercise_id=?", exerciseId);
            }

            case TRAINING_PROGRAMS: {
                return builder.table("training_program");
            }
            case TRAINING_PROGRAMS_ID: {
                final String programId = TrainingPrograms.getTrainingProgramId(uri);
               return builder.table("training_program")
                       .where("program_id=?", programId);
            }
            case TRAINING_PROGRAMS_TRAINING_CYCLES: {
                final String programId = TrainingPrograms.getTrainingProgramId(uri);
                // Deleted cycles are left out: a move swaps only with cycles the list shows.
                return builder.table("training_cycle")
                        .where("parent_program_id=?", programId)
                        .where("cycle_deleted=0");
            }
            case TRAINING_PROGRAMS_TRAININGS: {
                final String programId = TrainingPrograms.getTrainingProgramId(uri);
                // Starts from cycles and outer-joins trainings, so a non-deleted cycle with no
                // trainings still yields one row whose training columns are NULL; _id is read from
                // training. Deleted trainings are not filtered here, unlike
                // TRAINING_CYCLES_TRAINING.
                return builder.table("training_cycle LEFT OUTER JOIN training" +
                        " ON training_cycle.cycle_id=training.parent_cycle_id")
                        .mapToTable("_id", "training")
                        .where("cycle_deleted=0")
                        .where("parent_program_id=?", programId);
            }

            case TRAINING_PROGRAM_EXERCISES: {
                return builder.table("training_program_exercises");
            }
            case TRAINING_PROGRAM_EXERCISE_ID: {
                final String id = TrainingProgramsExercises.getTrainingProgramExerciseId(uri);
                return builder.table("training_program_exercises")
                        .where("_id=?", id);
            }

            case TRAINING_CYCLES: {
                return builder.table("training_cycle");
            }
            case TRAINING_CYCLES_ID: {
                final String trainingCycleId = TrainingCycles.getTrainingCycleId(uri);
                return builder.table("training_cycle")
                        .where("cycle_id=?", trainingCycleId);
            }
            case TRAINING_CYCLES_TRAINING: {
                final String trainingCycleId = TrainingCycles.getTrainingCycleId(uri);
                // Deleted trainings are left out: a move swaps only with trainings the list shows.
                return builder.table("training")
                        .where("parent_cycle_id=?", trainingCycleId)
                        .where("training_deleted=0");
            }

            case TRAININGS: {
                return builder.table("training");
            }
            case TRAININGS_ID: {
                final String trainingId = Trainings.getTrainingId(uri);
                return builder.table("training")
                        .where("training_id=?", trainingId);
            }
            case TRAININGS_SETS: {
                final String trainingId = Trainings.getTrainingId(uri);
                // Returns only sets with repetition_deleted=0, each with its exercise columns; _id
                // is the set's own.
                return builder.table("training_set LEFT OUTER JOIN exercise" +
                        " ON training_set.set_exercise_id=exercise.exercise_id")
                            .mapToTable("_id", "training_set")
                            .where("parent_training_id=?", trainingId)
                            .where("repetition_deleted=0");
            }

            case TRAININGS_ALL_DATA: {
                // Has no where clause: every training is returned with its cycle and program
                // columns, narrowed only by the caller's selection. A training without a cycle
                // keeps NULL cycle and program columns.
                return builder.table("training LEFT OUTER JOIN training_cycle" +
                        " on training.parent_cycle_id=training_cycle.cycle_id LEFT OUTER JOIN " +
                        "training_program" +
                        " on training_cycle.parent_program_id=training_program.program_id " );
            }

            case TRAINING_SETS: {
                 // Unlike TRAININGS_SETS, lists sets with no deleted filter and no parent
                 // restriction.
                 return builder.table("training_set" +
                            " LEFT OUTER JOIN exercise" +
                            " ON training_set.set_exercise_id" +
                            "=exercise.exercise_id")
                            .mapToTable("_id", "training_set");                    
            }
            case TRAINING_SETS_ID: {
                final String repetitionId = TrainingSets.getTrainingSetId(uri);
                // One set, found by set_repetition_id, together with its training, cycle, program
                // and exercise.
                return builder.table("training_set" +
                        " LEFT OUTER JOIN training on " +
                        "training_set.parent_training_id=" +
                        "training.training_id" +
                        " LEFT OUTER JOIN training_cycle" +
                        " on training.parent_cycle_id=training_cycle.cycle_id" +
                        " LEFT OUTER JOIN training_program" +
                        " on training_cycle.parent_program_id=training_program.program_id" +
                        " LEFT OUTER JOIN exercise" +
                        " ON training_set.set_exercise_id" +
                        "=exercise.exercise_id ")
                        .where("set_repetition_id=?", repetitionId);
            }
            case TRAINING_SETS_ALL_DATA: {
                // Same join chain as TRAINING_SETS_ID, without the id filter.
                return builder.table("training_set" +
                            " LEFT OUTER JOIN training on " +
                            "training_set.parent_training_id=" +
                            "training.training_id" +
                            " LEFT OUTER JOIN training_cycle" +
                            " on training.parent_cycle_id=training_cycle.cycle_id" +
                            " LEFT OUTER JOIN training_program" +
                            " on training_cycle.parent_program_id=training_program.program_id" +
                            " LEFT OUTER JOIN exercise" +
                            " ON training_set.set_exercise_id=exercise.exercise_id ");
            }
            
            case SURVEYS: {
                return builder.table("survey");
            }
            
            case QUESTIONS: {
                return builder.table("question");
            }
            
            case ANSWERS: {
                return builder.table("answer");
            }
            
            case ANSWERS_ALL_DATA: {
                // Starts from question, so questions without answers still appear with NULL answer
                // columns, and a question with several answers appears once per answer.
                return builder.table("question" +
                            " LEFT OUTER JOIN answer" +
                            " ON question.question_id" +
                            "=answer.from_question_id");
            }
            
            case STATS: {
                // Non-deleted stats, each with its exercise; a projected _id is read from stats.
                return builder.table("stats" +
                            " LEFT OUTER JOIN exercise" +
                            " ON stats.for_exercise_id" +
                            "=exercise.exercise_id")
                            .mapToTable("_id", "stats")
                            .where("stats_deleted=0");
            }
            case STATS_ID_DATE: {
                final String exerciseId = Stats.getExerciseId(uri);
                final String exerciseDate = Stats.getExerciseDate(uri);
                // Same two-condition lookup as in buildSimpleSelection; unlike STATS, it has no
                // stats_deleted filter.
                return builder.table("stats")
                        .where("for_exercise_id=?", exerciseId)
                        .where("stats_date=?", exerciseDate);
            }
            
            case LOCALIZATIONS: {
                return builder.table("localization");
            }
            
            case TONNAGE: {
                // Each tonnage row is joined to the training, cycle and program named by its own
                // three foreign keys, rather than by walking up from training. When projected, _id
                // and the mapped tonnage_ columns are read from tonnage. Only rows with
                // tonnage_deleted=0 are returned.
                return builder.table(
                                "tonnage" +
                                " LEFT OUTER JOIN training on " +
                                "tonnage.tonnage_training_id=" +
                                "training.training_id" +
                                " LEFT OUTER JOIN training_cycle" +
                                " on tonnage.tonnage_cycle_id=training_cycle.cycle_id" +
                                " LEFT OUTER JOIN training_program" +
                                " on tonnage.tonnage_program_id=training_program.program_id ")
                .mapToTable("_id", "tonnage")
                .mapToTable("tonnage_training_id", "tonnage")
                .mapToTable("tonnage_cycle_id", "tonnage")
                .mapToTable("tonnage_program_id", "tonnage")
                .mapToTable("tonnage_deleted", "tonnage")
                .where("tonnage_deleted=0");
            }
            
            case TONNAGE_PROGRAM_ID_EXERCISE_COMPLEATED: {
                final String programId = Tonnages.getProgramId(uri);
                return builder.table(
                                "tonnage" +
                                " LEFT OUTER JOIN training on " +
                                "tonnage.tonnage_training_id=" +
                                "training.training_id" +
                                " LEFT OUTER JOIN training_cycle" +
                                " on tonnage.tonnage_cycle_id=training_cycle.cycle_id" +
                                " LEFT OUTER JOIN training_program" +
                                " on tonnage.tonnage_program_id=training_program.program_id ")
                .mapToTable("_id", "tonnage")
                .mapToTable("tonnage_training_id", "tonnage")
                .mapToTable("tonnage_cycle_id", "tonnage")
                .mapToTable("tonnage_program_id", "tonnage")
                .mapToTable("tonnage_deleted", "tonnage")

                .where("tonnage_program_id=?", programId)
                .where("tonnage_deleted=0");
            }
            
            case TONNAGE_CYCLE_ID_EXERCISE_COMPLEATED: {
                final String cycleId = Tonnages.getCycleId(uri);
                return builder.table(
                                "tonnage" +
                                " LEFT OUTER JOIN training on " +
                                "tonnage.tonnage_training_id=" +
                                "training.training_id" +
                                " LEFT OUTER JOIN training_cycle" +
                                " on tonnage.tonnage_cycle_id=training_cycle.cycle_id" +
                                " LEFT OUTER JOIN training_program" +
                                " on tonnage.tonnage_program_id=training_program.program_id ")
                .mapToTable("_id", "tonnage")
                .mapToTable("tonnage_training_id", "tonnage")
                .mapToTable("tonnage_cycle_id", "tonnage")
                .mapToTable("tonnage_program_id", "tonnage")
                .mapToTable("tonnage_deleted", "tonnage")
                .where("tonnage_cycle_id=?", cycleId)
                .where("tonnage_deleted=0");
            }
            
            case TRAININGS_TONNAGE: {
                final String trainingId = Trainings.getTrainingId(uri);
                // One non-deleted training with each of its tonnage rows. A training with no
                // tonnage gives one row with NULL tonnage columns, and a deleted training gives no
                // rows.
                return builder.table(
                                "training" +
                                " LEFT OUTER JOIN tonnage ON " +
                                "training.training_id=" +
                                "tonnage.tonnage_training_id")
                .mapToTable("_id", "training")                                
                .where("training_id=?", trainingId)
                .where("training_deleted=0");
            }

            case UNITS: {
                return builder.table("unit");
            }
            
            case UNITS_ID: {
                final String unitId = Units.getUnitId(uri);
                return builder.table("unit")
                        .where("unit_id=?", unitId);
            }

            case BODY_STATS: {
                return builder.table("body_stats");
            }
            
            case BODY_STATS_ID: {
                final String bodyStatsId = BodyStats.getBodyStatsId(uri);
                return builder.table("body_stats")
                        .where("body_stats_id=?", bodyStatsId);
            }
            
            case BODY_STATS_ACTUAL_MEASURES: {
                final String bodyStatsId = BodyStats.getBodyStatsId(uri);
                // One row per measurement of the body stats entry, each with its measure and unit.
                // An entry without measurements gives a single row with NULL measurement columns.
                return builder.table("body_stats" +
                        " LEFT OUTER JOIN measurement on " +
                        "body_stats.body_stats_id=" +
                        "measurement.parent_body_stats_id" +
                        " LEFT OUTER JOIN measure on " +
                        "measurement.measurement_measure_id=" +
                        "measure.measure_id" +
                        " LEFT OUTER JOIN unit on " +
                        "measurement.measurement_unit_id=" +
                        "unit.unit_id ")
                        .where("body_stats_id=?", bodyStatsId);
            }
            
            case MEASURES: {
                return builder.table("measure");
            }
            
            case MEASURES_ID: {
                final String measureId = Measures.getMeasureId(uri);
                return builder.table("measure")
                        .where("measure_id=?", measureId);
            }
            
            case MEASUREMENTS: {
                return builder.table("measurement");
            }
            
            case MEASUREMENTS_ID: {
                final String measurementId = Measurements.getMeasurementId(uri);
                return builder.table("measurement")
                        .where("measurement_id=?", measurementId);
            }            

            case EXECUTION_TECHNICS: {
                return builder.table("execution_technics");
            }
            
            case EXECUTION_TECHNIC_ID: {
                final String executionTechnicId = ExecutionTechnics.getExecutionTechnicId(uri);
                return builder.table("execution_technics")
                        .where("execution_technic_id=?", executionTechnicId);
            }

            // Codes with no case here, such as TRAINING_PROGRAM_TEMPLATE_EXERCISES,
            // TRAINING_CYCLES_TEMPLATE_ID or TRAINING_TEMPLATE_ID, throw when queried.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * <p>
     * Opens the asset whose path is the path of the given {@link Uri}.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // getPath starts with "/", while asset paths are relative to the assets folder, so the
        // first character is dropped; a URI with the path /images/a.png opens images/a.png. The
        // mode argument is not used.
        final String path = uri.getPath().substring(1);
        try {
            // openFd fails both for missing assets and for assets stored compressed in the
            // package; both failures reach the catch below.
            final AssetFileDescriptor afd = mAssetManager.openFd(path);
            return afd;
        } catch (IOException e) {
            // Rethrown as FileNotFoundException, the only checked exception this override
            // declares.
            throw new FileNotFoundException("No asset found: " + uri);
        }
    }
}
