/*
 * Drives the player's background tasks against the seeded Strength program and checks the rows and
 * preferences they leave behind. The tasks are finishing a set, finishing a training, computing
 * tonnage and updating statistics. Each helper starts a task and polls with TestUtil.waitFor until
 * its callback or AsyncTask status shows it has ended, so assertions never race the task. Tests
 * reshape the fixture by inserting or updating rows before running a task, then read single cells
 * back through PlayerScreen.value.
 */
package com.aldevia.player;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.CalculateTrainingTonnageTask;
import com.aldevia.util.FinishSetAndStartNextTask;
import com.aldevia.util.FinishTrainingTask;
import com.aldevia.util.UpdateStatisticTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.aldevia.player.PlayerScreen.SETS;
import static com.aldevia.player.PlayerScreen.prefs;
import static com.aldevia.player.PlayerScreen.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules the player's jobs rest on: the next set, the end of a training, tonnage and stats. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Before
    public void setUp() {
        // Seeds program P1, cycle C1, trainings T1 and T2 and sets S1, S2, L1 and A1 before each
        // test, so every test starts from the same ids.
        PlayerScreen.data();
    }

    /**
     * kv holds alternating column and value pairs, so an odd length throws at kv[i + 1]. Booleans
     * are stored as booleans and read back as "1" or "0". Everything else is stored as its String
     * form, so the int 3 goes in as "3". A null id sends null selection arguments, which is what
     * the whole-row exercise update in the tonnage test relies on.
     */
    private static void update(Uri uri, String selection, String id, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            Object o = kv[i + 1];
            if (o instanceof Boolean) v.put((String) kv[i], (Boolean) o);
            else v.put((String) kv[i], String.valueOf(o));
        }
        RuntimeEnvironment.getApplication().getContentResolver().update(uri, v, selection,
                id == null ? null : new String[]{id});
    }

    /**
     * Marks a set completed with its actual weight and reps, the values the tonnage task sums as
     * "actual".
     */
    private static void done(String set, String kg, int reps) {
        update(SETS, "set_repetition_id=?", set, "repetition_compleated", true,
                "training_projectile_weight", kg, "repetitions_number", reps);
    }

    /**
     * Reads one column of the set with the given id, or null if there is no such set.
     */
    private static String set(String column, String id) {
        return value(SETS, column, "set_repetition_id=?", id);
    }

    /**
     * The sentinel is "none" rather than null because the callback passes null when no next set is
     * started, and waitFor must still see that the task has ended.
     */
    private static String finishSet(String id) throws Exception {
        String[] started = {"none"};
        // The two numbers become the finished set's rest_before and execution_time, as the first
        // test reads back 60000 and 20000.
        new FinishSetAndStartNextTask(id, 60000, 20000, s -> started[0] = s).execute();
        TestUtil.waitFor(() -> !"none".equals(started[0]));
        return started[0];
    }

    private static boolean finishTraining(String id) throws Exception {
        // A null element means "not yet answered". The callback's Boolean replaces it, and the
        // return unboxes it.
        Boolean[] result = {null};
        new FinishTrainingTask(RuntimeEnvironment.getApplication(), r -> result[0] = r).execute(id);
        TestUtil.waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Reads a single column of the row whose key column equals id. It serves trainings, cycles and
     * programs alike.
     */
    private static String completed(Uri uri, String column, String key, String id) {
        return value(uri, column, key + "=?", id);
    }

    @Test
    public void nextSetSkipsUnplannedAndFinishedSetsAndStopsAtTheEndOfTheTraining() throws Exception {
        // The fixture's order becomes S1 (1), the unplanned X1 (2), S2 (3, already completed) and
        // L1 (4). Finishing S1 must therefore skip X1 because it is unplanned and S2 because it is
        // done, and land on L1.
        TestUtil.insert(SETS, "set_repetition_id", "X1", "set_exercise_id", "barbell_squat",
                "parent_training_id", "T1", "working_set", true, "repetition_order_weight", 2,
                "repetition_deleted", false, "repetition_compleated", false, "unplanned", true,
                "set_last_update_time", 1000L);
        update(SETS, "set_repetition_id=?", "S2", "repetition_order_weight", 3, "repetition_compleated", true);
        update(SETS, "set_repetition_id=?", "L1", "repetition_order_weight", 4);

        assertEquals("L1", finishSet("S1"));
        assertEquals("1", set("repetition_compleated", "S1"));
        // The test never set S1's actual weight, so the 100 kg read here equals its planned 100
        // kg.
        assertEquals(100f, Float.parseFloat(set("training_projectile_weight", "S1")), 0);
        assertEquals("60000", set("rest_before", "S1"));
        assertEquals("20000", set("execution_time", "S1"));
        // The chosen next set gets a rest start time, and the preferences point the player at it
        // in the rest state.
        assertNotNull(set("repetition_rest_started_time", "L1"));
        assertEquals("L1", prefs().getString("PLAYER_REPETITION", null));
        assertEquals("PLAYER_REST", prefs().getString("REPETITION_STATE", null));
        // The statistics row is written asynchronously after the set finishes, so the count is
        // polled rather than read once.
        TestUtil.waitFor(() -> TestUtil.count(TrainerContract.Stats.CONTENT_URI, "for_exercise_id=?", "barbell_squat") == 1);

        // the last set of Legs: the next training (Arms) is not started, the player stops
        assertNull(finishSet("L1"));
        assertEquals("1", set("repetition_compleated", "L1"));
        assertNull(prefs().getString("PLAYER_REPETITION", null));
        assertEquals("PLAYER_STOPPED", prefs().getString("REPETITION_STATE", null));
        // A1 belongs to T2, and its start time stays empty: finishing T1's last set does not roll
        // over into the next training.
        assertNull(set("repetition_started_time", "A1"));
    }

    @Test
    public void finishingTheLastTrainingCompletesItsCycleAndTheLastCycleTheProgram() throws Exception {
        // C2 is ordered after C1 (20 against 10), so finishing C1's last training must leave P1
        // open.
        TestUtil.insert(TrainerContract.TrainingCycles.CONTENT_URI, "cycle_id", "C2", "cycle_name", "Peak",
                "parent_program_id", "P1", "cycle_function_flag", "normal", "cycle_order_weight", 20,
                "cycle_deleted", false, "cycle_compleated", false, "cycle_last_update_time", 1000L);
        TestUtil.insert(TrainerContract.Trainings.CONTENT_URI, "training_id", "T3", "training_name", "Back",
                "parent_cycle_id", "C2", "training_function_flag", "normal", "training_order_weight", 10,
                "training_deleted", false, "training_compleated", false, "training_last_update_time", 1000L);
        // The player preferences point at T2 and A1 so the assertions after finishing can show
        // they are cleared.
        prefs().edit().putString("PLAYER_TRAINING", "T2").putString("PLAYER_REPETITION", "A1").commit();

        // T2 has the highest order in C1 (20 against T1's 10), so C1 is completed even though T1
        // was never finished.
        assertEquals(true, finishTraining("T2"));
        assertEquals("1", completed(TrainerContract.Trainings.CONTENT_URI, "training_compleated", "training_id", "T2"));
        assertEquals("1", completed(TrainerContract.TrainingCycles.CONTENT_URI, "cycle_compleated", "cycle_id", "C1"));
        assertEquals("0", completed(TrainerContract.TrainingPrograms.CONTENT_URI, "compleated", "program_id", "P1"));
        assertNull(prefs().getString("PLAYER_TRAINING", null));
        assertNull(prefs().getString("PLAYER_REPETITION", null));

        // T3 is C2's only training and C2 is P1's last cycle, so finishing T3 completes both the
        // cycle and the program.
        assertEquals(true, finishTraining("T3"));
        assertEquals("1", completed(TrainerContract.TrainingCycles.CONTENT_URI, "cycle_compleated", "cycle_id", "C2"));
        assertEquals("1", completed(TrainerContract.TrainingPrograms.CONTENT_URI, "compleated", "program_id", "P1"));
        // An id with no training row makes the task report false instead of throwing.
        assertEquals(false, finishTraining("missing"));
    }

    @Test
    public void tonnageSumsPlannedWithoutUnplannedAndActualOfFinishedSetsTwoHandedTwice() throws Exception {
        // Marking leg press two-handed doubles every leg press term in both sums.
        update(TrainerContract.Exercises.buildExerciseUri("leg_press"), null, null, "two_handed", true);
        PlayerScreen.set("S3", "T1", "barbell_squat", 4, "100", 5, 90);
        TestUtil.insert(SETS, "set_repetition_id", "U1", "set_exercise_id", "barbell_squat",
                "parent_training_id", "T1", "working_set", true, "repetition_order_weight", 5,
                "repetition_deleted", false, "repetition_compleated", true, "unplanned", true,
                "planned_training_projectile_weight", "60", "planned_repetitions_number", 8,
                "training_projectile_weight", "60", "repetitions_number", 8, "set_last_update_time", 1000L);
        done("S1", "100", 5);
        done("S2", "90", 4);
        done("L1", "150", 8);
        // S3 gets actual values but stays uncompleted, so its 100 x 5 counts in the planned total
        // only.
        update(SETS, "set_repetition_id=?", "S3", "training_projectile_weight", "100", "repetitions_number", 5);

        // The tonnage task takes an Activity because it ends by starting the tonnage screen from
        // it, as checked after the row appears.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        new CalculateTrainingTonnageTask(from).execute("T1");
        TestUtil.waitFor(() -> TestUtil.count(TrainerContract.Tonnages.CONTENT_URI, null) == 1);
        // planned 100x5 + 100x5 + 150x10x2 + 100x5 (U1 unplanned: none); actual S1, S2, L1 x2, U1
        assertEquals(4500f, Float.parseFloat(value(TrainerContract.Tonnages.CONTENT_URI, "planned_value", null)), 0);
        // Actual: 100x5 = 500, 90x4 = 360, 150x8x2 = 2400 and 60x8 = 480, for 3740 in total.
        assertEquals(500 + 360 + 2400 + 480, Float.parseFloat(value(TrainerContract.Tonnages.CONTENT_URI, "actual_value", null)), 0);
        assertEquals("T1", value(TrainerContract.Tonnages.CONTENT_URI, "tonnage_training_id", null));
        // The cycle id is taken from T1's parent, C1.
        assertEquals("C1", value(TrainerContract.Tonnages.CONTENT_URI, "tonnage_cycle_id", null));
        TestUtil.waitFor(() -> org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity() != null);
        assertEquals(TrainerContract.Trainings.buildTrainingTonnages("T1"),
                org.robolectric.Shadows.shadowOf(from).getNextStartedActivity().getData());
    }

    @Test
    public void statsKeepTheBestResultOfTheDay() throws Exception {
        // All results share one timestamp, so they fall on the same day and compete for a single
        // row.
        long now = System.currentTimeMillis();
        stat("S1", 100, 5, now, "#barbell", "barbell_squat");
        // 90 kg x 8 does not beat 100 kg x 5: for a weighted exercise the best result stays 100,
        // the weight.
        stat("S2", 90, 8, now, "#barbell", "barbell_squat");
        assertEquals(100f, best("barbell_squat"), 0);
        stat("L1", 110, 3, now, "#barbell", "barbell_squat");
        assertEquals(110f, best("barbell_squat"), 0);
        // Three results on one day still leave one row for the exercise.
        assertEquals(1, TestUtil.count(TrainerContract.Stats.CONTENT_URI, "for_exercise_id=?", "barbell_squat"));
        // bodyweight exercises rank by all their reps
        stat("U1", 0, 7, now, "#body_only", "pull_ups");
        // With 0 kg the best result is the rep count, 7.
        assertEquals(7f, best("pull_ups"), 0);
    }

    private static void stat(String set, float kg, int reps, long time, String equipment, String exercise)
            throws Exception {
        // The task has no callback, so completion is detected by polling its AsyncTask status.
        UpdateStatisticTask task = new UpdateStatisticTask(set, kg, reps, 0, 0, time, equipment, exercise);
        task.execute();
        TestUtil.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    private static float best(String exercise) {
        // Reads the best result of the first stats row for the exercise and fails with a
        // NullPointerException if there is none.
        return Float.parseFloat(value(TrainerContract.Stats.CONTENT_URI, "best_results", "for_exercise_id=?", exercise));
    }
}
