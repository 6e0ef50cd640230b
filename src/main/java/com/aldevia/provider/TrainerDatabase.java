/*
 * Defines the SQLite schema of program.db and brings older copies of that file up to schema
 * version 9. Android's SQLiteOpenHelper calls onCreate when the database is first created and
 * onUpgrade when the stored version is lower than the 9 passed to the constructor. Both methods
 * receive the open database and run plain SQL through execSQL. The schema holds template tables
 * (programs, program exercises, cycles, trainings, sets, exercises) and the user's own tables for
 * the same hierarchy with deleted, completed and last-update columns, plus tables for surveys,
 * stats, localization, tonnage, units, measures and body stats. Rows refer to each other by text
 * ids such as parent_program_id, with no declared foreign keys, and most tables make their text id
 * UNIQUE ON CONFLICT REPLACE.
 */
package com.aldevia.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.aldevia.util.LogUtils;

/**
 * Database for SQLite.
 */
public class TrainerDatabase extends SQLiteOpenHelper {
    /**
     * Tag computed once from this class and passed to every LogUtils call in onUpgrade.
     */
    private static final String TAG = LogUtils.makeLogTag(TrainerDatabase.class);

    /**
     * Nothing is opened here; SQLiteOpenHelper opens program.db lazily on the first
     * getReadableDatabase or getWritableDatabase call, and that is when onCreate or onUpgrade
     * runs.
     */
    public TrainerDatabase(Context context) {
        // The null argument selects the default cursor factory, and 9 is the version the helper
        // writes into the file once onCreate or onUpgrade returns. onUpgrade sets its local
        // version to 9 at the end of case 8 and then tests for 9, so raising this number needs a
        // new case after case 8 with both of those 9s moved. Otherwise a file at 9 would match no
        // case, pass the test and be stamped with the new number with no schema change.
        super(context, "program.db", null, 9);
    }

    /**
     * Builds every table of the current schema on a new, empty database and inserts no rows.
     * SQLiteOpenHelper runs it inside its own transaction, so if any statement throws, none of the
     * tables are kept and no version is stamped. Both this method and onUpgrade leave the file at
     * version 9, so a column added here also needs an ALTER TABLE step in onUpgrade, or upgraded
     * files will lack it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Template programs: name, info, full info, creation message and category, each with a
        // _localized twin column, plus sku id, bought flag, price and promo picture columns.
        // program_id is the id the other template tables use. Inserting a row whose program_id
        // already exists deletes the old row and inserts the new one instead of failing. Unless
        // the insert supplies _id, the new row also gets a fresh _id.
        String TABLE_PROGRAM_TEMPLATES =
                "CREATE TABLE training_program_template ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "program_id TEXT NOT NULL,"
                        + "program_name TEXT NOT NULL,"
                        + "program_author_id TEXT,"
                        + "chengeable BOOLEAN NOT NULL,"
                        + "program_info TEXT,"
                        + "program_info_full TEXT,"
                        + "program_creation_message TEXT,"
                        + "program_category TEXT,"
                        + "program_order_weight INTEGER NOT NULL,"
                        + "program_downloaded BOOLEAN,"
                        + "program_contents TEXT,"
                        + "program_name_localized TEXT,"
                        + "program_info_localized TEXT,"
                        + "program_info_full_localized TEXT,"
                        + "program_creation_message_localized TEXT,"
                        + "program_category_localized TEXT,"
                        + "program_sku_id TEXT,"
                        + "program_sku_bought BOOLEAN NOT NULL,"
                        + "program_sku_price TEXT,"
                        + "program_promo_pic TEXT,"
                        + "program_promo_pic_localized TEXT,"
                        + "UNIQUE (program_id) ON CONFLICT REPLACE)";
        // Each statement goes through execSQL on its own; a malformed string throws SQLException
        // and stops every create after it.
        db.execSQL(TABLE_PROGRAM_TEMPLATES);

        // Exercise list of a template program, unique on the triple (program_id, exercise_id,
        // program_exercise_type). For example ('p1','e1','#a') inserted twice leaves one row,
        // while ('p1','e1','#b') adds a second. program_id is nullable, and SQLite treats NULLs as
        // distinct in a UNIQUE constraint, so rows with a null program_id never replace one
        // another.
        String TABLE_PROGRAM_EXERCISE_TEMPLATES =
                "CREATE TABLE training_program_exercises_template ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "program_id TEXT,"
                        + "exercise_id TEXT NOT NULL,"
                        + "program_exercise_type TEXT NOT NULL,"
                        + "program_exercise_reps_number INTEGER,"
                        + "program_exercise_execution_time INTEGER,"
                        + "base_exercise_id TEXT,"
                        + "base_exercise_ratio TEXT,"
                        + "order_weight INTEGER NOT NULL,"
                        + "UNIQUE (program_id" +
                        ",exercise_id" +
                        ",program_exercise_type) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_PROGRAM_EXERCISE_TEMPLATES);

        // Template cycles, tied to a template program through program_id and ordered by
        // cycle_order_weight. Only cycle_id is unique, so one cycle_id cannot sit in two programs:
        // the later insert replaces the earlier row.
        String TABLE_CYCLE_TEMPLATES =
                "CREATE TABLE training_cycle_template ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "cycle_id TEXT NOT NULL,"
                        + "cycle_name TEXT NOT NULL,"
                        + "program_id TEXT NOT NULL,"
                        + "function_flag TEXT,"
                        + "function_text TEXT,"
                        + "cycle_order_weight INTEGER NOT NULL,"
                        + "cycle_name_localized TEXT,"
                        + "function_text_localized TEXT,"
                        + "UNIQUE (cycle_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_CYCLE_TEMPLATES);

        // Template trainings, tied to a template cycle through cycle_id and carrying a
        // cycle_order_weight column as their order. work_time is an optional integer.
        // function_flag and function_text sit beside function_text_localized, and training_id is
        // unique with replace-on-conflict.
        String TABLE_TRAINING_TEMPLATES =
                "CREATE TABLE training_template ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "training_id TEXT NOT NULL,"
                        + "training_name TEXT NOT NULL,"
                        + "cycle_id TEXT NOT NULL,"
                        + "work_time INTEGER,"
                        + "function_flag TEXT,"
                        + "function_text TEXT,"
                        + "cycle_order_weight INTEGER NOT NULL,"
                        + "training_name_localized TEXT,"
                        + "function_text_localized TEXT,"
                        + "UNIQUE (training_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_TRAINING_TEMPLATES);

        // Template sets, each bound to one template training by training_id and one exercise by
        // exercise_id. repetitions_number and rest_before are NOT NULL here but nullable in
        // training_set. The three max flags default to 0, and the first of them is named max_reps
        // here but max_positive_reps in training_set. Defaults written as '0' are stored as the
        // integer 0, because BOOLEAN columns get NUMERIC affinity in SQLite.
        String TABLE_SET_TEMPLATES =
                "CREATE TABLE training_set_template ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "set_repetition_id TEXT NOT NULL,"
                        + "exercise_id TEXT NOT NULL,"
                        + "training_projectile_weight TEXT,"
                        + "repetitions_number INTEGER NOT NULL,"
                        + "forced_repetitions_number INTEGER,"
                        + "negative_repetitions_number INTEGER,"
                        + "max_reps BOOLEAN NOT NULL DEFAULT '0',"
                        + "max_forced_reps BOOLEAN NOT NULL DEFAULT '0',"
                        + "max_negative_reps BOOLEAN NOT NULL DEFAULT '0',"
                        + "rest_before INTEGER NOT NULL,"
                        + "execution_time INTEGER,"
                        + "working_set BOOLEAN NOT NULL,"
                        + "tempo TEXT,"
                        + "on_time BOOLEAN NOT NULL DEFAULT '0',"
                        + "training_id TEXT NOT NULL,"
                        + "function_flag TEXT,"
                        + "function_text TEXT,"
                        + "set_order_weight INTEGER NOT NULL,"
                        + "function_text_localized TEXT,"
                        + "group_id TEXT,"
                        + "UNIQUE (set_repetition_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_SET_TEMPLATES);

        // Template exercises keyed by exercise_id. Unlike the exercise table, this one keeps
        // exercise_type (required) and category, and it has no user, rating, deleted or timestamp
        // columns.
        String TABLE_EXERCISE_TEMPLATES =
                "CREATE TABLE exercise_template ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "exercise_id TEXT NOT NULL,"
                        + "exercise_name TEXT,"
                        + "trainer_id TEXT,"
                        + "video_url TEXT,"
                        + "description TEXT,"
                        + "exercise_type TEXT NOT NULL,"
                        + "category TEXT,"
                        + "step_scale_metric TEXT,"
                        + "step_scale_imperial TEXT,"
                        + "images TEXT,"
                        + "exercise_name_localized TEXT,"
                        + "video_url_localized TEXT,"
                        + "description_localized TEXT,"
                        + "category_localized TEXT,"
                        + "images_localized TEXT,"
                        + "UNIQUE (exercise_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_EXERCISE_TEMPLATES);

        // The user's exercises, one row per exercise_id. The classification columns (main muscle,
        // equipment, mechanics, force, difficulty) are NOT NULL text values with '#'-prefixed
        // defaults, so an insert that omits them still succeeds. deleted, created_time and
        // exercise_last_update_time have no default and must be given on every insert.
        // user_weight, user_reps and user_rest are nullable.
        String TABLE_EXERCISES =
                "CREATE TABLE exercise ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "exercise_id TEXT NOT NULL,"
                        + "exercise_name TEXT,"
                        + "trainer_id TEXT,"
                        + "video_url TEXT,"
                        + "video_url_2 TEXT,"
                        + "description TEXT,"
                        + "step_scale_metric TEXT,"
                        + "step_scale_imperial TEXT,"
                        + "images TEXT,"
                        + "images2 TEXT,"
                        + "images_small TEXT,"
                        + "images_small_2 TEXT,"
                        + "main_muscle_type TEXT NOT NULL DEFAULT '#other',"
                        + "equipment_type TEXT NOT NULL DEFAULT '#other',"
                        + "mechanics_type TEXT NOT NULL DEFAULT '#compound',"
                        + "force_type TEXT NOT NULL DEFAULT '#pull',"
                        + "difficulty TEXT NOT NULL DEFAULT '#beginner',"
                        + "repetitions_suported BOOLEAN NOT NULL DEFAULT '1',"
                        + "translated BOOLEAN NOT NULL DEFAULT '0',"
                        + "exercise_rating INTEGER NOT NULL DEFAULT '0',"
                        + "exercise_name_localized TEXT,"
                        + "video_url_localized TEXT,"
                        + "video_url_2_localized TEXT,"
                        + "description_localized TEXT,"
                        + "images_localized TEXT,"
                        + "images_2_localized TEXT,"
                        + "step_scale_edited BOOLEAN NOT NULL DEFAULT '0',"
                        + "user_weight TEXT,"
                        + "user_reps INTEGER,"
                        + "user_rest INTEGER,"
                        + "two_handed BOOLEAN NOT NULL DEFAULT '0',"
                        + "rating_changed BOOLEAN NOT NULL DEFAULT '0',"
                        + "user_exercise_name TEXT,"
                        + "user_notes TEXT,"
                        + "deleted BOOLEAN NOT NULL,"
                        + "created_time INTEGER NOT NULL,"
                        + "exercise_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (exercise_id) ON CONFLICT REPLACE)";
        // With REPLACE on exercise_id, an insert for an existing exercise removes the old row
        // entirely. Any column missing from the new values, such as user_notes or
        // user_exercise_name, therefore comes back NULL or at its default rather than keeping the
        // old value.
        db.execSQL(TABLE_EXERCISES);

        // The user's programs, with a nullable program_template_id column pointing back to a
        // template's id and a nullable drive_file_id. deleted and compleated are required flags
        // with no default, and created_time and program_last_update_time are required integers, so
        // inserts must set all four.
        String TABLE_PROGRAMS =
                "CREATE TABLE training_program ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "program_id TEXT NOT NULL,"
                        + "program_name TEXT NOT NULL,"
                        + "program_author_id TEXT,"
                        + "chengeable BOOLEAN NOT NULL,"
                        + "program_info TEXT,"
                        + "program_category TEXT,"
                        + "program_order_weight INTEGER NOT NULL,"
                        + "program_template_id TEXT,"
                        + "program_weight_unit TEXT,"
                        + "deleted BOOLEAN NOT NULL,"
                        + "compleated BOOLEAN NOT NULL,"
                        + "created_time INTEGER NOT NULL,"
                        + "started_time INTEGER,"
                        + "compleated_time INTEGER,"
                        + "program_last_update_time INTEGER NOT NULL,"
                        + "drive_file_id TEXT,"
                        + "program_promo_pic TEXT,"
                        + "program_promo_pic_localized TEXT,"
                        + "UNIQUE (program_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_PROGRAMS);

        // Same unique triple as training_program_exercises_template, with nullable users_* values
        // and a required program_exercise_last_update_time. The template's base_exercise_id and
        // base_exercise_ratio columns are absent here.
        String TABLE_PROGRAM_EXERCISES =
                "CREATE TABLE training_program_exercises ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "program_id TEXT,"
                        + "exercise_id TEXT NOT NULL,"
                        + "program_exercise_type TEXT NOT NULL,"
                        + "program_exercise_reps_number INTEGER,"
                        + "program_exercise_execution_time INTEGER,"
                        + "order_weight INTEGER NOT NULL,"
                        + "users_training_projectile_weight INTEGER,"
                        + "users_repetitions_number INTEGER,"
                        + "users_execution_time INTEGER,"
                        + "program_exercise_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (program_id" +
                        ",exercise_id" +
                        ",program_exercise_type) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_PROGRAM_EXERCISES);

        // User cycles, linked to training_program through parent_program_id, a text program id.
        // The flag and time columns carry a cycle_ prefix, unlike the unprefixed deleted and
        // compleated of training_program, so a join of the two tables clashes only on _id.
        String TABLE_CYCLES =
                "CREATE TABLE training_cycle ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "cycle_id TEXT NOT NULL,"
                        + "cycle_name TEXT NOT NULL,"
                        + "parent_program_id TEXT NOT NULL,"
                        + "cycle_function_flag TEXT,"
                        + "cycle_function_text TEXT,"
                        + "cycle_order_weight INTEGER NOT NULL,"
                        + "cycle_deleted BOOLEAN NOT NULL,"
                        + "cycle_compleated BOOLEAN NOT NULL,"
                        + "cycle_started_time INTEGER,"
                        + "cycle_compleated_time INTEGER,"
                        + "cycle_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (cycle_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_CYCLES);

        // User trainings, linked to training_cycle through parent_cycle_id. has_set_changes
        // defaults to 0, while training_deleted and training_compleated have no default. Nothing
        // in this class keeps has_set_changes in step with the has_changes values of the
        // training's sets.
        String TABLE_TRAININGS =
                "CREATE TABLE training ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "training_id TEXT NOT NULL,"
                        + "training_name TEXT NOT NULL,"
                        + "parent_cycle_id TEXT NOT NULL,"
                        + "work_time INTEGER,"
                        + "training_function_flag TEXT,"
                        + "training_function_text TEXT,"
                        + "training_order_weight INTEGER NOT NULL,"
                        + "has_set_changes BOOLEAN NOT NULL DEFAULT '0',"
                        + "training_deleted BOOLEAN NOT NULL,"
                        + "training_compleated BOOLEAN NOT NULL,"
                        + "training_started_time INTEGER,"
                        + "training_compleated_time INTEGER,"
                        + "training_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (training_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_TRAININGS);

        // User sets, linked to training by parent_training_id and to exercise by set_exercise_id.
        // Weight, repetition counts, rest and execution time each have a current column, a
        // planned_ column and an old_ column. The old_ group also copies the max flags,
        // working_set, tempo and on_time. Every boolean has a default except working_set,
        // repetition_deleted and repetition_compleated, which each insert must supply along with
        // the ids, repetition_order_weight and set_last_update_time. execution_technic is plain
        // text with no declared link to execution_technics.
        String TABLE_SETS =
                "CREATE TABLE training_set ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "set_repetition_id TEXT NOT NULL,"
                        + "set_exercise_id TEXT NOT NULL,"
                        + "training_projectile_weight TEXT,"
                        + "repetitions_number INTEGER,"
                        + "forced_repetitions_number INTEGER,"
                        + "negative_repetitions_number INTEGER,"
                        + "max_positive_reps BOOLEAN NOT NULL DEFAULT '0',"
                        + "max_forced_reps BOOLEAN NOT NULL DEFAULT '0',"
                        + "max_negative_reps BOOLEAN NOT NULL DEFAULT '0',"
                        + "rest_before INTEGER,"
                        + "execution_time INTEGER,"
                        + "working_set BOOLEAN NOT NULL,"
                        + "tempo TEXT,"
                        + "on_time BOOLEAN NOT NULL DEFAULT '0',"
                        + "parent_training_id TEXT NOT NULL,"
                        + "repetition_function_flag TEXT,"
                        + "repetition_function_text TEXT,"
                        + "repetition_order_weight INTEGER NOT NULL,"
                        + "repetition_deleted BOOLEAN NOT NULL,"
                        + "repetition_compleated BOOLEAN NOT NULL,"
                        + "repetition_rest_started_time INTEGER,"
                        + "repetition_started_time INTEGER,"
                        + "repetition_compleated_time INTEGER,"
                        + "planned_training_projectile_weight TEXT,"
                        + "planned_repetitions_number INTEGER,"
                        + "planned_forced_repetitions_number INTEGER,"
                        + "planned_negative_repetitions_number INTEGER,"
                        + "planned_rest_before INTEGER,"
                        + "planned_execution_time INTEGER,"
                        + "old_training_projectile_weight TEXT,"
                        + "old_repetitions_number INTEGER,"
                        + "old_forced_repetitions_number INTEGER,"
                        + "old_negative_repetitions_number INTEGER,"
                        + "old_max_positive_reps BOOLEAN NOT NULL DEFAULT '0',"
                        + "old_max_forced_reps BOOLEAN NOT NULL DEFAULT '0',"
                        + "old_max_negative_reps BOOLEAN NOT NULL DEFAULT '0',"
                        + "old_rest_before INTEGER,"
                        + "old_execution_time INTEGER,"
                        + "old_working_set BOOLEAN NOT NULL DEFAULT '0',"
                        + "old_tempo TEXT,"
                        + "old_on_time BOOLEAN NOT NULL DEFAULT '0',"
                        + "has_changes BOOLEAN NOT NULL DEFAULT '0',"
                        + "set_last_update_time INTEGER NOT NULL,"
                        + "group_id TEXT,"
                        + "unplanned BOOLEAN NOT NULL DEFAULT '0',"
                        + "execution_technic TEXT,"
                        + "UNIQUE (set_repetition_id) ON CONFLICT REPLACE)";
        // The unique key is set_repetition_id, so a replacing insert discards the old row's
        // planned_ and old_ values along with its current ones.
        db.execSQL(TABLE_SETS);

        // Surveys keyed by survey_id with replace-on-conflict. initial_question is required text
        // with no declared link to the question table.
        String TABLE_SURVEY =
                "CREATE TABLE survey ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "survey_id TEXT NOT NULL,"
                        + "survey_name TEXT NOT NULL,"
                        + "survey_text TEXT NOT NULL,"
                        + "initial_question TEXT NOT NULL,"
                        + "survey_name_localized TEXT,"
                        + "survey_text_localized TEXT,"
                        + "UNIQUE (survey_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_SURVEY);

        // Questions keyed by question_id with replace-on-conflict; question_type is required free
        // text.
        String TABLE_QUESTION =
                "CREATE TABLE question ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "question_id TEXT NOT NULL,"
                        + "question_text TEXT NOT NULL,"
                        + "question_type TEXT NOT NULL,"
                        + "question_text_localized TEXT,"
                        + "UNIQUE (question_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_QUESTION);

        // Answers hold from_question_id and next_question_id as required text and have no UNIQUE
        // clause. Inserting the same answer twice therefore stores two rows that differ only in
        // _id.
        String TABLE_ANSWER =
                "CREATE TABLE answer ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "from_question_id TEXT NOT NULL,"
                        + "next_question_id TEXT NOT NULL,"
                        + "answer_text TEXT NOT NULL,"
                        + "answer_text_localized TEXT)";
        db.execSQL(TABLE_ANSWER);

        // Stats rows are keyed only by the autoincrement _id. With no UNIQUE clause, repeated
        // inserts for the same for_exercise_id and stats_date all remain. best_results and
        // stats_last_update_time are required integers.
        String TABLE_STATS =
                "CREATE TABLE stats ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "for_exercise_id TEXT NOT NULL,"
                        + "stats_date INTEGER NOT NULL,"
                        + "best_results INTEGER NOT NULL,"
                        + "stats_deleted BOOLEAN NOT NULL,"
                        + "stats_last_update_time INTEGER NOT NULL)";
        db.execSQL(TABLE_STATS);

        // Phrases with phrase_id, phrase_text and phrase_locale all required and no uniqueness, so
        // one phrase_id and locale pair can occur in several rows.
        String TABLE_LOCALIZATION =
                "CREATE TABLE localization ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "phrase_id TEXT NOT NULL,"
                        + "phrase_text TEXT NOT NULL,"
                        + "phrase_locale TEXT NOT NULL)";
        db.execSQL(TABLE_LOCALIZATION);

        // One row per tonnage_id, carrying its program, cycle and training ids as required text,
        // planned and actual integer values, and calories_spent. The identical statement appears
        // in onUpgrade case 2, and the two copies have to stay the same so that new and upgraded
        // files end with matching columns.
        String TABLE_TONNAGE =
                "CREATE TABLE tonnage ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "tonnage_id TEXT NOT NULL,"
                        + "tonnage_program_id TEXT NOT NULL,"
                        + "tonnage_cycle_id TEXT NOT NULL,"
                        + "tonnage_training_id TEXT NOT NULL,"
                        + "planned_value INTEGER NOT NULL,"
                        + "actual_value INTEGER NOT NULL,"
                        + "tonnage_created_time INTEGER NOT NULL,"
                        + "calories_spent INTEGER NOT NULL,"
                        + "tonnage_deleted BOOLEAN NOT NULL,"
                        + "tonnage_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (tonnage_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_TONNAGE);

        // Units keyed by unit_id; system_unit and unit_deleted are required flags with no default.
        String TABLE_UNIT =
                "CREATE TABLE unit ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "unit_id TEXT NOT NULL,"
                        + "unit_name TEXT NOT NULL,"
                        + "unit_name_localized TEXT,"
                        + "system_unit BOOLEAN NOT NULL,"
                        + "unit_deleted BOOLEAN NOT NULL,"
                        + "unit_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (unit_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_UNIT);

        // Measures keyed by measure_id, ordered by measure_order_weight. unit_metric_id and
        // unit_imperial_id are nullable text ids with no declared reference to unit.
        String TABLE_MEASURE =
                "CREATE TABLE measure ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "measure_id TEXT NOT NULL,"
                        + "measure_name TEXT NOT NULL,"
                        + "measure_name_localized TEXT,"
                        + "unit_metric_id TEXT,"
                        + "unit_imperial_id TEXT,"
                        + "system_measure BOOLEAN NOT NULL,"
                        + "measure_order_weight INTEGER NOT NULL,"
                        + "measure_deleted BOOLEAN NOT NULL,"
                        + "measure_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (measure_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_MEASURE);

        // One measured value per measurement_id, stored as text in measurement_value. It is linked
        // by nullable text ids to a body_stats row, a measure and a unit.
        String TABLE_MEASUREMENT =
                "CREATE TABLE measurement ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "measurement_id TEXT NOT NULL,"
                        + "parent_body_stats_id TEXT,"
                        + "measurement_measure_id TEXT,"
                        + "measurement_unit_id TEXT,"
                        + "measurement_value TEXT,"
                        + "measurement_deleted BOOLEAN NOT NULL,"
                        + "measurement_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (measurement_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_MEASUREMENT);

        // Body snapshots keyed by body_stats_id. The date is a nullable integer, metric and
        // imperial weight and fat percentage are text, body_stats_cycle_id is optional, and
        // body_stats_rating defaults to 0.
        String TABLE_BODY_STATS =
                "CREATE TABLE body_stats ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "body_stats_id TEXT NOT NULL,"
                        + "body_stats_date INTEGER,"
                        + "body_stats_images TEXT,"
                        + "weight_metric TEXT,"
                        + "weight_imperial TEXT,"
                        + "fat_percentage TEXT,"
                        + "body_stats_text TEXT,"
                        + "body_stats_cycle_id TEXT,"
                        + "body_stats_rating INTEGER NOT NULL DEFAULT '0',"
                        + "body_stats_deleted BOOLEAN NOT NULL,"
                        + "body_stats_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (body_stats_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_BODY_STATS);

        // Technics keyed by execution_technic_id, each tied to one exercise by
        // execution_technic_exercise_id, with a usage counter that defaults to 0. The same
        // definition appears in onUpgrade case 8.
        String TABLE_EXECUTION_TECHNICS =
                "CREATE TABLE execution_technics ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "execution_technic_id TEXT NOT NULL,"
                        + "execution_technic_exercise_id TEXT NOT NULL,"
                        + "execution_technic_name TEXT NOT NULL,"
                        + "execution_technic_used_count INTEGER NOT NULL DEFAULT '0',"
                        + "execution_technic_deleted BOOLEAN NOT NULL,"
                        + "execution_technic_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (execution_technic_id) ON CONFLICT REPLACE)";
        db.execSQL(TABLE_EXECUTION_TECHNICS);
    }

    /**
     * Runs when program.db records a version lower than 9. The switch starts at the case equal to
     * oldVersion, and because no case has a break, every later case runs too, in ascending order.
     * For example, oldVersion 6 runs cases 6, 7 and 8: first the user columns on exercise, then
     * the old_ columns, then the execution technics, ending with version = 9. newVersion is only
     * logged; the code fixes the target at 9.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Records both numbers before any schema change, so the log shows where each upgrade
        // started.
        LogUtils.LOGD(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // Starts as oldVersion and becomes 9 only at the end of case 8. After the switch, its
        // value tells whether the chain of steps ran to the end.
        int version = oldVersion;

        // An oldVersion outside 1 to 8 matches no case and leaves version unchanged, which sends
        // control to the drop-and-recreate branch below.
        switch (version) {
            // Version 1 to 2 adds the promo picture columns to training_program. Both are nullable
            // with no default, which ADD COLUMN accepts; a NOT NULL column added this way would
            // need a DEFAULT.
            case 1:
                db.execSQL("ALTER TABLE training_program"
                        + " ADD COLUMN program_promo_pic TEXT");
                db.execSQL("ALTER TABLE training_program"
                        + " ADD COLUMN program_promo_pic_localized TEXT");
            // Version 2 to 3 adds execution_time to training_set_template and training_set, adds
            // planned_execution_time to training_set, and creates tonnage.
            case 2:
                db.execSQL("ALTER TABLE training_set_template"
                        + " ADD COLUMN execution_time INTEGER");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN execution_time INTEGER");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN planned_execution_time INTEGER");
                // Same tonnage definition as onCreate, so a file that passes through this step
                // gets the same columns and unique key as a new file.
                db.execSQL("CREATE TABLE tonnage ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "tonnage_id TEXT NOT NULL,"
                        + "tonnage_program_id TEXT NOT NULL,"
                        + "tonnage_cycle_id TEXT NOT NULL,"
                        + "tonnage_training_id TEXT NOT NULL,"
                        + "planned_value INTEGER NOT NULL,"
                        + "actual_value INTEGER NOT NULL,"
                        + "tonnage_created_time INTEGER NOT NULL,"
                        + "calories_spent INTEGER NOT NULL,"
                        + "tonnage_deleted BOOLEAN NOT NULL,"
                        + "tonnage_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (tonnage_id) ON CONFLICT REPLACE)");
            // Version 3 to 4 adds full info, downloaded flag and contents columns to template
            // programs, plus program_template_id on user programs.
            case 3:
                db.execSQL("ALTER TABLE training_program_template"
                        + " ADD COLUMN program_info_full TEXT");
                db.execSQL("ALTER TABLE training_program_template"
                        + " ADD COLUMN program_info_full_localized TEXT");
                db.execSQL("ALTER TABLE training_program_template"
                        + " ADD COLUMN program_downloaded BOOLEAN");
                db.execSQL("ALTER TABLE training_program_template"
                        + " ADD COLUMN program_contents TEXT");
                db.execSQL("ALTER TABLE training_program"
                        + " ADD COLUMN program_template_id TEXT");
            // Version 4 to 5 is the largest step and runs in its own transaction. SQLiteOpenHelper
            // already holds a transaction around onUpgrade, so this one nests inside it. Nested
            // work is committed only when the outermost transaction ends, and if an inner
            // transaction ends without setTransactionSuccessful, the whole transaction is rolled
            // back.
            case 4:
                // Paired with the endTransaction in the finally block below, which runs even when
                // one of the execSQL calls throws.
                db.beginTransaction();
                try {

                    LogUtils.LOGD(TAG, "Updateing from version : 4, starting transaction");

                    // Nullable weight-unit text on user programs; existing rows get NULL.
                    db.execSQL("ALTER TABLE training_program"
                            + " ADD COLUMN program_weight_unit TEXT");

                    // Both program-exercise tables are first created at this step. The statements
                    // are copies of the onCreate strings, so both paths build identical tables.
                    String TABLE_PROGRAM_EXERCISE_TEMPLATES =
                            "CREATE TABLE training_program_exercises_template ("
                                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                    + "program_id TEXT,"
                                    + "exercise_id TEXT NOT NULL,"
                                    + "program_exercise_type TEXT NOT NULL,"
                                    + "program_exercise_reps_number INTEGER,"
                                    + "program_exercise_execution_time INTEGER,"
                                    + "base_exercise_id TEXT,"
                                    + "base_exercise_ratio TEXT,"
                                    + "order_weight INTEGER NOT NULL,"
                                    + "UNIQUE (program_id" +
                                    ",exercise_id" +
                                    ",program_exercise_type) ON CONFLICT REPLACE)";
                    db.execSQL(TABLE_PROGRAM_EXERCISE_TEMPLATES);

                    String TABLE_PROGRAM_EXERCISES =
                            "CREATE TABLE training_program_exercises ("
                                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                    + "program_id TEXT,"
                                    + "exercise_id TEXT NOT NULL,"
                                    + "program_exercise_type TEXT NOT NULL,"
                                    + "program_exercise_reps_number INTEGER,"
                                    + "program_exercise_execution_time INTEGER,"
                                    + "order_weight INTEGER NOT NULL,"
                                    + "users_training_projectile_weight INTEGER,"
                                    + "users_repetitions_number INTEGER,"
                                    + "users_execution_time INTEGER,"
                                    + "program_exercise_last_update_time INTEGER NOT NULL,"
                                    + "UNIQUE (program_id" +
                                    ",exercise_id" +
                                    ",program_exercise_type) ON CONFLICT REPLACE)";
                    db.execSQL(TABLE_PROGRAM_EXERCISES);

                    // The DEFAULT '0' is what lets ADD COLUMN fill existing rows, because SQLite
                    // refuses to add a NOT NULL column without a non-null default.
                    db.execSQL("ALTER TABLE training_set_template"
                            + " ADD COLUMN on_time BOOLEAN NOT NULL DEFAULT '0'");
                    db.execSQL("ALTER TABLE training_set_template"
                            + " ADD COLUMN tempo TEXT");

                    // training_set receives the same tempo and on_time columns that the set
                    // template just received.
                    db.execSQL("ALTER TABLE training_set"
                            + " ADD COLUMN tempo TEXT");
                    db.execSQL("ALTER TABLE training_set"
                            + " ADD COLUMN on_time BOOLEAN NOT NULL DEFAULT '0'");
                    // Sets on_time to 1 for live sets whose exercise has either of the two by-time
                    // exercise_type values, and leaves the others at the default 0. The statement
                    // reads exercise.exercise_type, so it has to run before the exercise rebuild
                    // below removes that column; placed after the rebuild, it would fail with a
                    // no-such-column error.
                    db.execSQL("UPDATE training_set SET on_time"
                            + " = '1' WHERE set_exercise_id IN (SELECT "
                            + "exercise_id FROM exercise WHERE "
                            + "exercise_type = '#ExerciseType_by_time" +
                            "' OR exercise_type = '#ExerciseType_by_time_withought_weight')");

                    // Added before the rebuild because the copy statements below select
                    // equipment_type from the old exercise table.
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN equipment_type TEXT NOT NULL DEFAULT '#other'");
                    // Sets '#body_only' for the two without-weight exercise types while
                    // exercise_type still exists; every other row keeps '#other'. For example, an
                    // exercise of type '#ExerciseType_withought_weight' ends as '#body_only',
                    // while one of type '#ExerciseType_by_time' stays '#other'.
                    db.execSQL("UPDATE exercise SET equipment_type" +
                            " = '#body_only' WHERE exercise_type = '#ExerciseType_withought_weight'" +
                            " OR exercise_type = '#ExerciseType_by_time_withought_weight'");

                    //dropping and recreating table
                    db.execSQL("CREATE TEMPORARY TABLE t1_backup (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "exercise_id TEXT NOT NULL,"
                            + "exercise_name TEXT,"
                            + "trainer_id TEXT,"
                            + "video_url TEXT,"
                            + "description TEXT,"
                            + "step_scale_metric TEXT,"
                            + "step_scale_imperial TEXT,"
                            + "images TEXT,"
                            + "equipment_type TEXT NOT NULL DEFAULT '#other',"
                            + "exercise_name_localized TEXT,"
                            + "video_url_localized TEXT,"
                            + "description_localized TEXT,"
                            + "images_localized TEXT,"
                            + "deleted BOOLEAN NOT NULL,"
                            + "created_time INTEGER NOT NULL,"
                            + "exercise_last_update_time INTEGER NOT NULL,"
                            + "UNIQUE (exercise_id) ON CONFLICT REPLACE)");

                    // Copies the listed exercise columns into the temporary table t1_backup,
                    // including _id, so row ids survive the rebuild. INSERT ... SELECT matches
                    // columns by position, so this select list has to stay in the same order as
                    // t1_backup's column list. exercise_type is not in the list and is left
                    // behind.
                    db.execSQL("INSERT INTO t1_backup SELECT _id,"
                            + "exercise_id,"
                            + "exercise_name,"
                            + "trainer_id,"
                            + "video_url,"
                            + "description,"
                            + "step_scale_metric,"
                            + "step_scale_imperial,"
                            + "images,"
                            + "equipment_type,"
                            + "exercise_name_localized,"
                            + "video_url_localized,"
                            + "description_localized,"
                            + "images_localized,"
                            + "deleted,"
                            + "created_time,"
                            + "exercise_last_update_time"
                            + " FROM exercise");

                    // After this drop, the exercise rows exist only in t1_backup until the copy
                    // below. If a later statement throws, the rollback of the enclosing
                    // transaction restores the old exercise table.
                    db.execSQL("DROP TABLE exercise");
                    // Recreated with exactly t1_backup's columns, in the same order, so the
                    // positional copy back lines up column for column.
                    db.execSQL("CREATE TABLE exercise ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "exercise_id TEXT NOT NULL,"
                            + "exercise_name TEXT,"
                            + "trainer_id TEXT,"
                            + "video_url TEXT,"
                            + "description TEXT,"
                            + "step_scale_metric TEXT,"
                            + "step_scale_imperial TEXT,"
                            + "images TEXT,"
                            + "equipment_type TEXT NOT NULL DEFAULT '#other',"
                            + "exercise_name_localized TEXT,"
                            + "video_url_localized TEXT,"
                            + "description_localized TEXT,"
                            + "images_localized TEXT,"
                            + "deleted BOOLEAN NOT NULL,"
                            + "created_time INTEGER NOT NULL,"
                            + "exercise_last_update_time INTEGER NOT NULL,"
                            + "UNIQUE (exercise_id) ON CONFLICT REPLACE)");
                    // Copies rows back with their original _id values. exercise_id cannot clash
                    // here, because t1_backup enforced the same UNIQUE constraint on the way in.
                    db.execSQL("INSERT INTO exercise SELECT _id,"
                            + "exercise_id,"
                            + "exercise_name,"
                            + "trainer_id,"
                            + "video_url,"
                            + "description,"
                            + "step_scale_metric,"
                            + "step_scale_imperial,"
                            + "images,"
                            + "equipment_type,"
                            + "exercise_name_localized,"
                            + "video_url_localized,"
                            + "description_localized,"
                            + "images_localized,"
                            + "deleted,"
                            + "created_time,"
                            + "exercise_last_update_time"
                            + " FROM t1_backup");
                    // Removes the backup once the data is back. A TEMPORARY table lives only for
                    // the current connection in any case.
                    db.execSQL("DROP TABLE t1_backup");
                    // The remaining exercise columns are added one at a time to the rebuilt table.
                    // Each NOT NULL column carries a DEFAULT that fills the migrated rows: for
                    // example, every existing exercise gets difficulty '#beginner',
                    // repetitions_suported 1, translated 0 and exercise_rating 0.
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN video_url_2 TEXT");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN images2 TEXT");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN main_muscle_type TEXT NOT NULL DEFAULT '#other'");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN mechanics_type TEXT NOT NULL DEFAULT '#n/a'");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN force_type TEXT NOT NULL DEFAULT '#n/a'");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN difficulty TEXT NOT NULL DEFAULT '#beginner'");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN repetitions_suported BOOLEAN NOT NULL DEFAULT '1'");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN translated BOOLEAN NOT NULL DEFAULT '0'");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN exercise_rating INTEGER NOT NULL DEFAULT '0'");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN images_small TEXT");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN images_small_2 TEXT");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN video_url_2_localized TEXT");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN images_2_localized TEXT");
                    db.execSQL("ALTER TABLE exercise"
                            + " ADD COLUMN step_scale_edited BOOLEAN NOT NULL DEFAULT '0'");

                    // unit, measure, measurement and body_stats are first created at this step,
                    // using the same definitions as onCreate.
                    String TABLE_UNIT =
                            "CREATE TABLE unit ("
                                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                    + "unit_id TEXT NOT NULL,"
                                    + "unit_name TEXT NOT NULL,"
                                    + "unit_name_localized TEXT,"
                                    + "system_unit BOOLEAN NOT NULL,"
                                    + "unit_deleted BOOLEAN NOT NULL,"
                                    + "unit_last_update_time INTEGER NOT NULL,"
                                    + "UNIQUE (unit_id) ON CONFLICT REPLACE)";
                    db.execSQL(TABLE_UNIT);

                    String TABLE_MEASURE =
                            "CREATE TABLE measure ("
                                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                    + "measure_id TEXT NOT NULL,"
                                    + "measure_name TEXT NOT NULL,"
                                    + "measure_name_localized TEXT,"
                                    + "unit_metric_id TEXT,"
                                    + "unit_imperial_id TEXT,"
                                    + "system_measure BOOLEAN NOT NULL,"
                                    + "measure_order_weight INTEGER NOT NULL,"
                                    + "measure_deleted BOOLEAN NOT NULL,"
                                    + "measure_last_update_time INTEGER NOT NULL,"
                                    + "UNIQUE (measure_id) ON CONFLICT REPLACE)";
                    db.execSQL(TABLE_MEASURE);

                    String TABLE_MEASUREMENT =
                            "CREATE TABLE measurement ("
                                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                    + "measurement_id TEXT NOT NULL,"
                                    + "parent_body_stats_id TEXT,"
                                    + "measurement_measure_id TEXT,"
                                    + "measurement_unit_id TEXT,"
                                    + "measurement_value TEXT,"
                                    + "measurement_deleted BOOLEAN NOT NULL,"
                                    + "measurement_last_update_time INTEGER NOT NULL,"
                                    + "UNIQUE (measurement_id) ON CONFLICT REPLACE)";
                    db.execSQL(TABLE_MEASUREMENT);

                    String TABLE_BODY_STATS =
                            "CREATE TABLE body_stats ("
                                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                    + "body_stats_id TEXT NOT NULL,"
                                    + "body_stats_date INTEGER,"
                                    + "body_stats_images TEXT,"
                                    + "weight_metric TEXT,"
                                    + "weight_imperial TEXT,"
                                    + "fat_percentage TEXT,"
                                    + "body_stats_text TEXT,"
                                    + "body_stats_cycle_id TEXT,"
                                    + "body_stats_rating INTEGER NOT NULL DEFAULT '0',"
                                    + "body_stats_deleted BOOLEAN NOT NULL,"
                                    + "body_stats_last_update_time INTEGER NOT NULL,"
                                    + "UNIQUE (body_stats_id) ON CONFLICT REPLACE)";
                    db.execSQL(TABLE_BODY_STATS);

                    LogUtils.LOGD(TAG, "Transaction successful");

                    // Reached only after every statement above has succeeded. If any of them
                    // throws, this line is skipped and the endTransaction below ends the nested
                    // transaction as failed, which rolls back the whole upgrade.
                    db.setTransactionSuccessful();
                } finally {
                    LogUtils.LOGD(TAG, "Ending transaction");
                    // Always closes the transaction opened at the start of this case, whether or
                    // not it succeeded, before control falls into case 5.
                    db.endTransaction();
                }
            // Version 5 to 6 adds forced and negative repetition counts, their max flags and
            // group_id to training_set_template. It adds the same to training_set, plus the
            // planned_ forced and negative counts, under the column names onCreate uses for each
            // table.
            case 5:
                db.execSQL("ALTER TABLE training_set_template"
                        + " ADD COLUMN forced_repetitions_number INTEGER");
                db.execSQL("ALTER TABLE training_set_template"
                        + " ADD COLUMN negative_repetitions_number INTEGER");
                db.execSQL("ALTER TABLE training_set_template"
                        + " ADD COLUMN max_reps BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE training_set_template"
                        + " ADD COLUMN max_forced_reps BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE training_set_template"
                        + " ADD COLUMN max_negative_reps BOOLEAN NOT NULL DEFAULT '0'");

                db.execSQL("ALTER TABLE training_set_template"
                        + " ADD COLUMN group_id TEXT");

                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN forced_repetitions_number INTEGER");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN negative_repetitions_number INTEGER");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN planned_forced_repetitions_number INTEGER");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN planned_negative_repetitions_number INTEGER");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN max_positive_reps BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN max_forced_reps BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN max_negative_reps BOOLEAN NOT NULL DEFAULT '0'");

                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN group_id TEXT");
            // Version 6 to 7 adds nullable per-user weight, reps and rest to exercise, so existing
            // exercises start with NULL for all three.
            case 6:
                db.execSQL("ALTER TABLE exercise"
                        + " ADD COLUMN user_weight TEXT");
                db.execSQL("ALTER TABLE exercise"
                        + " ADD COLUMN user_reps INTEGER");
                db.execSQL("ALTER TABLE exercise"
                        + " ADD COLUMN user_rest INTEGER");
            // Version 7 to 8 adds the old_ columns and the has_changes and unplanned flags to
            // training_set, has_set_changes to training, and the two_handed, rating_changed,
            // user_exercise_name and user_notes columns to exercise. Every NOT NULL column in this
            // step has DEFAULT '0', so each existing row gets 0 for each of these flags.
            case 7:
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_training_projectile_weight TEXT");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_repetitions_number INTEGER");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_forced_repetitions_number INTEGER");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_negative_repetitions_number INTEGER");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_max_positive_reps BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_max_forced_reps BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_max_negative_reps BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_rest_before INTEGER");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_execution_time INTEGER");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_working_set BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_tempo TEXT");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN old_on_time BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN has_changes BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN unplanned BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE training"
                        + " ADD COLUMN has_set_changes BOOLEAN NOT NULL DEFAULT '0'");

                db.execSQL("ALTER TABLE exercise"
                        + " ADD COLUMN two_handed BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE exercise"
                        + " ADD COLUMN rating_changed BOOLEAN NOT NULL DEFAULT '0'");
                db.execSQL("ALTER TABLE exercise"
                        + " ADD COLUMN user_exercise_name TEXT");
                db.execSQL("ALTER TABLE exercise"
                        + " ADD COLUMN user_notes TEXT");
            // Version 8 to 9 adds the execution_technic text column to training_set and creates
            // the execution_technics table.
            case 8:
                db.execSQL("ALTER TABLE training_set"
                        + " ADD COLUMN execution_technic TEXT");

                db.execSQL("CREATE TABLE execution_technics ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "execution_technic_id TEXT NOT NULL,"
                        + "execution_technic_exercise_id TEXT NOT NULL,"
                        + "execution_technic_name TEXT NOT NULL,"
                        + "execution_technic_used_count INTEGER NOT NULL DEFAULT '0',"
                        + "execution_technic_deleted BOOLEAN NOT NULL,"
                        + "execution_technic_last_update_time INTEGER NOT NULL,"
                        + "UNIQUE (execution_technic_id) ON CONFLICT REPLACE)");
                // The only assignment of 9 to version. It is reached only by falling through the
                // cases, so every starting version from 1 to 8 arrives here unless a statement
                // throws first.
                version = 9;
        }

        // Logs where the step chain ended, before the check decides whether the destructive branch
        // runs.
        LogUtils.LOGD(TAG, "after upgrade logic, at version " + version);
        // True only when no case matched. A thrown exception leaves onUpgrade before this check,
        // so a failed step never reaches the drops.
        if (version != 9) {
            // The warning comes before the drops; rows in the dropped tables are lost.
            LogUtils.LOGW(TAG, "Destroying old data during upgrade");

            // IF EXISTS lets each drop succeed even when an old file lacks that table. The user
            // tables are dropped before the template tables.
            db.execSQL("DROP TABLE IF EXISTS tonnage");
            db.execSQL("DROP TABLE IF EXISTS localization");
            db.execSQL("DROP TABLE IF EXISTS stats");
            db.execSQL("DROP TABLE IF EXISTS answer");
            db.execSQL("DROP TABLE IF EXISTS question");
            db.execSQL("DROP TABLE IF EXISTS survey");
            db.execSQL("DROP TABLE IF EXISTS training_set");
            db.execSQL("DROP TABLE IF EXISTS training");
            db.execSQL("DROP TABLE IF EXISTS training_cycle");
            db.execSQL("DROP TABLE IF EXISTS training_program_exercises");
            db.execSQL("DROP TABLE IF EXISTS training_program");
            db.execSQL("DROP TABLE IF EXISTS exercise");
            db.execSQL("DROP TABLE IF EXISTS exercise_template");
            db.execSQL("DROP TABLE IF EXISTS training_set_template");
            db.execSQL("DROP TABLE IF EXISTS training_template");
            db.execSQL("DROP TABLE IF EXISTS training_cycle_template");
            db.execSQL("DROP TABLE IF EXISTS training_program_exercises_template");
            db.execSQL("DROP TABLE IF EXISTS training_program_template");

            // Rebuilds the tables from the current definitions. Once onUpgrade returns without an
            // exception, SQLiteOpenHelper stamps the file with version 9.
            onCreate(db);
        }
    }

    /**
     * Deletes program.db through Context.deleteDatabase, so the next open through a
     * TrainerDatabase helper starts from an empty file and runs onCreate. The boolean that
     * deleteDatabase returns is not passed on, so the caller cannot tell whether a file was there.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase("program.db");
    }
}
