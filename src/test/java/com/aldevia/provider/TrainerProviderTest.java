/*
 * Robolectric tests reach the data layer through the application's ContentResolver on authority
 * com.aldevia. The static builders make insert operations carrying the columns each table needs.
 * insertProgram applies them as one batch that links program p1 to cycle c1 and trainings t1 and
 * t2. The tests read that data back through join Uris and item Uris, check that sets join their
 * exercise and drop deleted ones, and check rejected routes. The last test makes a batch fail,
 * then checks that it was rolled back and that a later insert still notifies observers.
 */
package com.aldevia.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.aldevia.provider.TrainerContract.Exercises;
import com.aldevia.provider.TrainerContract.TrainingCycles;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.TrainingSets;
import com.aldevia.provider.TrainerContract.Trainings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The data layer as the app reaches it: a ContentResolver on authority com.aldevia. */
@RunWith(RobolectricTestRunner.class)
public class TrainerProviderTest {

    /**
     * The failed-batch test expects no programs before it inserts any, so each test relies on
     * empty tables at its start.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Column names are used exactly as the schema spells them; the deleted and compleated flags
     * start at 0 and both timestamps are 1.
     */
    private static ContentProviderOperation program(String id, String name) {
        return ContentProviderOperation.newInsert(TrainingPrograms.CONTENT_URI)
                .withValue("program_id", id).withValue("program_name", name)
                .withValue("chengeable", 1).withValue("program_order_weight", 1)
                .withValue("deleted", 0).withValue("compleated", 0)
                .withValue("created_time", 1L).withValue("program_last_update_time", 1L).build();
    }

    /**
     * parent_program_id links the cycle to its program.
     */
    private static ContentProviderOperation cycle(String id, String programId) {
        return ContentProviderOperation.newInsert(TrainingCycles.CONTENT_URI)
                .withValue("cycle_id", id).withValue("cycle_name", "Cycle " + id)
                .withValue("parent_program_id", programId).withValue("cycle_order_weight", 1)
                .withValue("cycle_deleted", 0).withValue("cycle_compleated", 0)
                .withValue("cycle_last_update_time", 1L).build();
    }

    /**
     * order becomes training_order_weight, which the join query sorts by.
     */
    private static ContentProviderOperation training(String id, String cycleId, int order) {
        return ContentProviderOperation.newInsert(Trainings.CONTENT_URI)
                .withValue("training_id", id).withValue("training_name", "Training " + id)
                .withValue("parent_cycle_id", cycleId).withValue("training_order_weight", order)
                .withValue("training_deleted", 0).withValue("training_compleated", 0)
                .withValue("training_last_update_time", 1L).build();
    }

    private void insertProgram() throws Exception {
        // Operations run in list order: program, then cycle, then its two trainings.
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(program("p1", "Strength"));
        batch.add(cycle("c1", "p1"));
        batch.add(training("t1", "c1", 1));
        batch.add(training("t2", "c1", 2));
        // The batch goes to the provider by authority string rather than by Uri.
        resolver.applyBatch("com.aldevia", batch);
    }

    @Test
    public void batchInsertReadsBackThroughProgramTrainings() throws Exception {
        insertProgram();
        // The trainings route of a program joins cycles with trainings, so each training row also
        // carries its cycle's name; sorting by training_order_weight puts t1 first.
        Cursor c = resolver.query(TrainingPrograms.buildTrainingsUri("p1"),
                new String[]{"cycle_name", "training_name"}, null, null, "training_order_weight");
        // Two rows mean one per training under the single cycle.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Cycle c1", c.getString(0));
        assertEquals("Training t1", c.getString(1));
        c.close();
    }

    @Test
    public void updateAndDeleteByItemUri() throws Exception {
        insertProgram();
        ContentValues values = new ContentValues();
        values.put("training_name", "Legs");
        // The item Uri carries the id, so no selection is needed, and the returned count of 1
        // shows exactly one row changed.
        assertEquals(1, resolver.update(Trainings.buildTrainingUri("t2"), values, null, null));
        Cursor c = resolver.query(Trainings.buildTrainingUri("t2"), new String[]{"training_name"}, null, null, null);
        c.moveToFirst();
        assertEquals("Legs", c.getString(0));
        c.close();

        // After t1 is deleted, the program's trainings route returns only t2.
        assertEquals(1, resolver.delete(Trainings.buildTrainingUri("t1"), null, null));
        c = resolver.query(TrainingPrograms.buildTrainingsUri("p1"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void trainingSetsJoinTheirExerciseAndSkipDeletedSets() throws Exception {
        insertProgram();
        ContentValues exercise = new ContentValues();
        exercise.put("exercise_id", "e1");
        exercise.put("exercise_name", "Squat");
        exercise.put("deleted", 0);
        exercise.put("created_time", 1L);
        exercise.put("exercise_last_update_time", 1L);
        resolver.insert(Exercises.CONTENT_URI, exercise);
        // Set i=0 is live and set i=1 has repetition_deleted=1; both point to exercise e1 through
        // set_exercise_id.
        for (int i = 0; i < 2; i++) {
            ContentValues set = new ContentValues();
            set.put("set_repetition_id", "s" + i);
            set.put("set_exercise_id", "e1");
            set.put("working_set", 1);
            set.put("parent_training_id", "t1");
            set.put("repetition_order_weight", i);
            set.put("repetition_deleted", i);
            set.put("repetition_compleated", 0);
            set.put("set_last_update_time", 1L);
            resolver.insert(TrainingSets.CONTENT_URI, set);
        }
        // Only s0 comes back, so deleted sets are filtered out, and its exercise_name comes from
        // the joined exercise row.
        Cursor c = resolver.query(Trainings.buildTrainingSetsUri("t1"),
                new String[]{"set_repetition_id", "exercise_name"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("s0", c.getString(0));
        assertEquals("Squat", c.getString(1));
        c.close();
    }

    @Test
    public void rejectedRoutesFailAsTheProviderSays() {
        // A path the provider does not match throws UnsupportedOperationException from query.
        try {
            resolver.query(Uri.parse("content://com.aldevia/no_such_table"), null, null, null, null);
            fail("unknown route answered");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // A join route is not a single table: update refuses it.
            resolver.update(TrainingPrograms.buildTrainingsUri("p1"), new ContentValues(), null, null);
            fail("join route updated");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void failedBatchRollsBackAndLeavesNotificationsOn() throws Exception {
        // A valid program insert is followed by an insert to an unknown route, so the batch fails
        // after its first operation.
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(program("p2", "Rolled back"));
        batch.add(ContentProviderOperation.newInsert(Uri.parse("content://com.aldevia/no_such_table"))
                .withValue("x", 1).build());
        try {
            // Either exception type is accepted, depending on how the failure leaves applyBatch.
            resolver.applyBatch("com.aldevia", batch);
            fail("batch with a rejected route applied");
        } catch (UnsupportedOperationException expected) {
        } catch (OperationApplicationException expected) {
        }
        // An empty table shows that the first insert was rolled back with the rest of the batch.
        Cursor c = resolver.query(TrainingPrograms.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();

        // A one-element array lets the anonymous observer set a flag that the test reads
        // afterwards.
        final boolean[] notified = {false};
        resolver.registerContentObserver(TrainingPrograms.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        ContentValues values = new ContentValues();
        values.put("program_id", "p3");
        values.put("program_name", "Kept");
        values.put("chengeable", 1);
        values.put("program_order_weight", 1);
        values.put("deleted", 0);
        values.put("compleated", 0);
        values.put("created_time", 1L);
        values.put("program_last_update_time", 1L);
        // A single insert after the failed batch must still notify, proving the failure left
        // notifications on.
        resolver.insert(TrainingPrograms.CONTENT_URI, values);
        // Idling the main looper runs any queued notification delivery before the flag is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue("insert after a failed batch notified nobody", notified[0]);
    }
}
