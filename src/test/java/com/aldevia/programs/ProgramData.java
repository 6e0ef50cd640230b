/*
 * Test helpers that write a small program tree through the app's content provider, in the app's
 * own column names, and read it back. They set the user's preferences, insert one program with a
 * cycle, two trainings and five sets, look up programs by name, summarise planned sets, count rows
 * and fetch an activity's action mode. Child ids are the program id plus fixed suffixes (c1, t1,
 * t2, s1 to s5), so the id "base" gives "basec1", "baset1" and "bases1".
 */
package com.aldevia.programs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;

import com.aldevia.provider.TrainerContract;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** A user's program with one cycle, one training and its sets, written as the app stores them. */
final class ProgramData {
    private ProgramData() {
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Unit chosen (no first-run screen) and the one-time help dialogs already seen. */
    static void userWithUnit(String unit) {
        // commit() writes synchronously, so the values are in place before any activity under test
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("program_mass_preference", unit)
                .putBoolean("PROGRAMS_LIST_HELP_SHOWN", true)
                .putBoolean("PROGRAMS_LIST_EDIT_HELP_SHOWN", true)
                .putBoolean("PROGRAM_GENERATION_HELP_SHOWN", true).commit();
    }

    /**
     * Program "Base" (started) with cycle c1 and training t1. Sets of t1: s1 planned 60 kg x 10
     * done as 65 x 8 (rest 90 s, time 30 s), s2 planned only, s3 unplanned done as 40 x 12, s4
     * deleted; a deleted training t2 with one set.
     */
    static void insertProgram(String programId) {
        // All times derive from one instant. The program is created 100 s earlier and started 50 s
        // earlier, and the started time is what makes it count as started.
        long now = System.currentTimeMillis();
        ContentValues p = new ContentValues();
        p.put("program_id", programId);
        p.put("program_name", "Base");
        p.put("program_author_id", "user");
        p.put("chengeable", true);
        p.put("program_info", "Info of base");
        p.put("program_category", "Strength");
        // The copy test expects the copy to get 4 against this 3.
        p.put("program_order_weight", 3);
        // The metric unit here is what the copy and generation tests compare against; the intro
        // test looks for "imperial" after choosing lb.
        p.put("program_weight_unit", "metric");
        p.put("deleted", false);
        p.put("compleated", false);
        p.put("created_time", now - 100000);
        p.put("started_time", now - 50000);
        p.put("program_last_update_time", now);
        resolver().insert(TrainerContract.TrainingPrograms.CONTENT_URI, p);

        ContentValues c = new ContentValues();
        c.put("cycle_id", programId + "c1");
        c.put("cycle_name", "Cycle 1");
        c.put("parent_program_id", programId);
        c.put("cycle_order_weight", 0);
        c.put("cycle_deleted", false);
        c.put("cycle_compleated", false);
        c.put("cycle_last_update_time", now);
        resolver().insert(TrainerContract.TrainingCycles.CONTENT_URI, c);

        // Both trainings belong to cycle c1 with order weight 0. Only t2 is deleted, and it holds
        // s5 alone, so a copy that drops deleted rows keeps one training.
        training(programId + "t1", programId + "c1", false, now);
        training(programId + "t2", programId + "c1", true, now);
        set(programId + "s1", programId + "t1", "60", 10, true, false, false, "65", 8, now);
        set(programId + "s2", programId + "t1", "70", 6, false, false, false, null, 0, now);
        set(programId + "s3", programId + "t1", null, 0, true, true, false, "40", 12, now);
        set(programId + "s4", programId + "t1", "80", 5, false, false, true, null, 0, now);
        set(programId + "s5", programId + "t2", "80", 5, false, false, false, null, 0, now);
    }

    private static void training(String id, String cycleId, boolean deleted, long now) {
        ContentValues t = new ContentValues();
        t.put("training_id", id);
        t.put("training_name", "Training " + id);
        t.put("parent_cycle_id", cycleId);
        t.put("training_order_weight", 0);
        t.put("training_deleted", deleted);
        t.put("training_compleated", false);
        t.put("training_last_update_time", now);
        resolver().insert(TrainerContract.Trainings.CONTENT_URI, t);
    }

    /**
     * Every set plans rest 120 and time 20. Done sets record rest 90000 and time 30000 in ms,
     * which the copy test expects to see in a copy as rest 90 and time 30.
     */
    private static void set(String id, String trainingId, String plannedWeight, int plannedReps,
            boolean done, boolean unplanned, boolean deleted, String weight, int reps, long now) {
        ContentValues s = new ContentValues();
        s.put("set_repetition_id", id);
        s.put("set_exercise_id", "barbell_squat");
        s.put("planned_training_projectile_weight", plannedWeight);
        s.put("planned_repetitions_number", plannedReps);
        s.put("planned_rest_before", 120);
        s.put("planned_execution_time", 20);
        s.put("working_set", true);
        s.put("parent_training_id", trainingId);
        s.put("repetition_order_weight", 1);
        s.put("repetition_deleted", deleted);
        s.put("repetition_compleated", done);
        s.put("unplanned", unplanned);
        s.put("set_last_update_time", now);
        // Recorded columns are written only for done sets and are left unset for the others.
        if (done) {
            s.put("training_projectile_weight", weight);
            s.put("repetitions_number", reps);
            s.put("rest_before", 90000);
            s.put("execution_time", 30000);
        }
        resolver().insert(TrainerContract.TrainingSets.CONTENT_URI, s);
    }

    /** The id of the program named so (not deleted), or null. */
    static String programId(String name) {
        // Deleted programs are excluded. If several programs share the name, the first row the
        // provider returns wins.
        android.database.Cursor c = resolver().query(TrainerContract.TrainingPrograms.CONTENT_URI,
                new String[]{"program_id"}, "program_name=? AND deleted=0", new String[]{name}, null);
        String id = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return id;
    }

    /** Planned weight and reps of the program's sets, "weight x reps" sorted. */
    static java.util.List<String> plannedSets(String programId) {
        // Selects by program_id through the all-data sets URI. A null planned weight prints as
        // "null" through string concatenation. The final sort compares whole strings, so "110.0 x
        // 8" comes before "27.5 x 8".
        android.database.Cursor c = resolver().query(TrainerContract.TrainingSets.buildRepetitonAllDataUri(),
                new String[]{"planned_training_projectile_weight", "planned_repetitions_number",
                        "planned_rest_before", "planned_execution_time"},
                "program_id=?", new String[]{programId}, "planned_training_projectile_weight");
        java.util.List<String> sets = new java.util.ArrayList<String>();
        while (c.moveToNext()) {
            sets.add(c.getString(0) + " x " + c.getString(1) + " rest " + c.getString(2)
                    + " time " + c.getString(3));
        }
        c.close();
        java.util.Collections.sort(sets);
        return sets;
    }

    static int count(Uri uri, String selection, String... args) {
        return com.aldevia.TestUtil.count(uri, selection, args);
    }

    /** The activity's running support action mode (its items are tapped through its menu). */
    static ActionMode actionMode(AppCompatActivity activity) throws Exception {
        // The running mode is held in a field named mActionMode on the delegate's class or one of
        // its superclasses, so the loop climbs the hierarchy until some class declares it. If none
        // does, cls ends up null and the loop throws a NullPointerException.
        Object delegate = activity.getDelegate();
        Class<?> cls = delegate.getClass();
        Field field = null;
        while (field == null) {
            try {
                field = cls.getDeclaredField("mActionMode");
            } catch (NoSuchFieldException e) {
                cls = cls.getSuperclass();
            }
        }
        // getDeclaredField also finds non-public fields, but reading one needs setAccessible
        // first.
        field.setAccessible(true);
        return (ActionMode) field.get(delegate);
    }
}
