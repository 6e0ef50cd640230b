/*
 * Tests of CopyProgramTask that read the copy back through the content resolver. They cover which
 * set values a copy takes, depending on its two int arguments, which program fields and child rows
 * carry over, and that a deleted source gives no copy at all. Each test starts from the program
 * that ProgramData.insertProgram writes under the id "base".
 */
package com.aldevia.programs;

import android.database.Cursor;

import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract.TrainingCycles;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.Trainings;
import com.aldevia.util.CopyProgramTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** CopyProgramTask: which values and rows a program copy takes. */
@RunWith(RobolectricTestRunner.class)
public class ProgramCopyTest {

    @Before
    public void setUp() {
        ProgramData.userWithUnit("kg");
        ProgramData.insertProgram("base");
    }

    /**
     * Copies "base" under a new name, then waits until a non-deleted program with that name exists
     * and returns its id. Going by the tests below, dataFrom 1 makes done sets take their recorded
     * values, and unplanned 1 brings unplanned sets along.
     */
    private String copy(int dataFrom, int unplanned, String name) throws Exception {
        new CopyProgramTask(dataFrom, unplanned).execute("base", name);
        TestUtil.waitFor(() -> ProgramData.programId(name) != null);
        return ProgramData.programId(name);
    }

    @Test
    public void factTakesTheRecordedValuesOfDoneSetsAndThePlanOfTheOthers() throws Exception {
        // s3 is unplanned and left out, s4 is deleted, and s5 belongs to the deleted training, so
        // only two sets remain.
        String id = copy(1, 0, "Fact");
        // s1 was done as 65 x 8 with rest 90 s and time 30 s (stored in ms); s2 keeps its plan.
        assertEquals(Arrays.asList("65 x 8 rest 90 time 30", "70 x 6 rest 120 time 20"),
                ProgramData.plannedSets(id));
    }

    @Test
    public void unplannedSetsAreCopiedWithTheirRecordedValuesEvenForAPlanCopy() throws Exception {
        // With dataFrom 0, s1 keeps its plan of 60 x 10, rest 120, time 20. The unplanned s3 has
        // no planned weight and arrives with its recorded 40 x 12, rest 90 and time 30.
        String id = copy(0, 1, "Plan with unplanned");
        assertEquals(Arrays.asList("40 x 12 rest 90 time 30", "60 x 10 rest 120 time 20",
                "70 x 6 rest 120 time 20"), ProgramData.plannedSets(id));
    }

    @Test
    public void theCopyIsANewUnstartedProgramWithoutDeletedRows() throws Exception {
        String id = copy(0, 0, "New");
        Cursor c = ProgramData.resolver().query(TrainingPrograms.buildTrainingProgramUri(id),
                new String[]{"program_info", "program_category", "program_order_weight",
                        "started_time", "compleated"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Info of base", c.getString(0));
        assertEquals("Strength", c.getString(1));
        // The source stores order weight 3; the copy is expected to have 4.
        assertEquals(4, c.getInt(2));
        // A null started time and compleated 0 mark the copy as not started, although the source
        // was started.
        assertTrue(c.isNull(3));
        assertEquals(0, c.getInt(4));
        c.close();
        assertEquals(1, ProgramData.count(TrainingCycles.CONTENT_URI, "parent_program_id=?", id));
        // The deleted training t2 and the deleted set s4 stay behind.
        assertEquals(1, ProgramData.count(TrainingPrograms.buildTrainingsUri(id), "training_id IS NOT NULL"));
        // The source is untouched.
        assertEquals(2, ProgramData.count(Trainings.CONTENT_URI, "parent_cycle_id=?", "basec1"));
    }

    @Test
    public void aDeletedProgramIsNotCopied() throws Exception {
        // With the source marked deleted, no program named "Ghost" will ever appear to wait for.
        // The test settles, sleeps 300 ms and settles again to give the task time, then finds only
        // the source row.
        android.content.ContentValues deleted = new android.content.ContentValues();
        deleted.put("deleted", true);
        ProgramData.resolver().update(TrainingPrograms.buildTrainingProgramUri("base"), deleted, null, null);
        new CopyProgramTask(0, 0).execute("base", "Ghost");
        TestUtil.settle();
        Thread.sleep(300);
        TestUtil.settle();
        assertEquals(1, ProgramData.count(TrainingPrograms.CONTENT_URI, null));
    }
}
