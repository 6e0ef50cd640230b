/*
 * Runs the jobs of training T1's sets screen under Robolectric and checks their effect in the
 * content provider and in shared preferences. After data() and open() in the @Before method, each
 * test acts through the screen's views, menus, popups and dialogs. It then waits for the provider
 * to show the result, because the screen's writes land later. Orders are compared as
 * space-separated id lists of T1's sets, starting as S1 S2 L1 B1 U1. Indexes given to setRow and
 * selectSet count sets only, in that order, so 0 is S1, 2 is L1 and 3 is B1.
 */
package com.aldevia.sets;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.shadows.ShadowPostingAsyncQueryHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.aldevia.TestUtil.popupItem;
import static com.aldevia.sets.SetsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of a training's sets screen, run from the programs screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = {ShadowPackageMonitor.class, ShadowPostingAsyncQueryHandler.class})
public class SetsJobsTest {
    private Activity activity;

    @Before
    public void openLegs() throws Exception {
        data();
        activity = open();
    }

    @Test
    public void showsTheSetsByExerciseAndSuperset() throws Exception {
        List<String> rows = rows(activity);
        // Prints the rows so that a failed assertion can be read against the whole list.
        System.out.println(rows);
        // Rows mix block headers with sets. Row 0 is the first block's header, numbered 1, and row
        // 1 is its first set. Row 3 heads the second block, and row 5 the superset block.
        assertTrue(rows.get(0), rows.get(0).startsWith("1 Barbell squat"));
        assertTrue(rows.get(1), rows.get(1).startsWith("1 100 kg 5 reps"));
        assertTrue(rows.get(3), rows.get(3).startsWith("2 Leg press"));
        assertTrue(rows.get(5), rows.get(5).contains("Superset"));
    }

    @Test
    public void startTrainingLogsTheStartAndPointsThePlayerAtTheFirstSet() throws Exception {
        activity.findViewById(R.id.start_training).performClick();
        // S1's start time is the sign that the start has run; the player preferences are checked
        // after it.
        TestUtil.waitFor(() -> value("repetition_started_time", "S1") != null);
        assertEquals("T1", pref("PLAYER_TRAINING"));
        assertEquals("S1", pref("PLAYER_REPETITION"));
        // The player begins in its rest state rather than in the middle of a set.
        assertEquals("PLAYER_REST", pref("REPETITION_STATE"));
        // Exactly one T1 row has a start time above zero.
        assertEquals(1, TestUtil.count(TrainerContract.Trainings.CONTENT_URI,
                "training_id=? AND training_started_time>0", "T1"));
    }

    @Test
    public void startFromASetLogsThatSet() throws Exception {
        // Set index 3 is B1; the Train item in its popup starts the training from that set.
        setRow(activity, 3).findViewById(R.id.extra_button).performClick();
        popupItem(R.id.action_train);
        TestUtil.waitFor(() -> value("repetition_started_time", "B1") != null);
        assertEquals("T1", pref("PLAYER_TRAINING"));
        assertEquals("B1", pref("PLAYER_REPETITION"));
        // Starting from B1 leaves the earlier sets unstarted.
        assertEquals(null, value("repetition_started_time", "S1"));
    }


    @Test
    public void movesABlockUpAndDown() throws Exception {
        // Long-pressing a block's header opens that block's action items, which action() then
        // taps.
        section(activity, "Leg press").performLongClick();
        action(activity, R.id.menu_move_exercise_up);
        // The whole Leg press block passes the whole S1 S2 block in one step, and moving it down
        // restores the starting order.
        TestUtil.waitFor(() -> order("T1").equals("L1 S1 S2 B1 U1"));
        action(activity, R.id.menu_move_exercise_down);
        TestUtil.waitFor(() -> order("T1").equals("S1 S2 L1 B1 U1"));
    }

    @Test
    public void removesABlockAndUndoesIt() throws Exception {
        section(activity, "Barbell squat").performLongClick();
        action(activity, R.id.menu_remove_exercise);
        // Removing the squat block drops both S1 and S2; the undo button then restores them in
        // their old place.
        TestUtil.waitFor(() -> order("T1").equals("L1 B1 U1"));
        activity.findViewById(R.id.undelete_button).performClick();
        TestUtil.waitFor(() -> order("T1").equals("S1 S2 L1 B1 U1"));
    }

    @Test
    public void addsEditsAndDeletesAPlannedSet() throws Exception {
        section(activity, "Leg press").performLongClick();
        // The new set joins the block whose header was long-pressed.
        action(activity, R.id.menu_new_repetition);
        saveSet(dialog(activity, "newRepetitionDialogFragment"), "160", "8");
        TestUtil.waitFor(() -> order("T1").split(" ").length == 6);
        // Index 3 is right after L1, the last set of the Leg press block, which is where the new
        // set must land.
        String added = order("T1").split(" ")[3];
        assertEquals("S1 S2 L1 " + added + " B1 U1", order("T1"));
        assertEquals("160x8", plan(added));
        actionMode(activity).finish();                  // the user closes the exercise's action bar

        selectSet(activity, 2);                                   // L1
        action(activity, R.id.action_edit);
        // Editing a set uses its own dialog tag, unlike the new-set dialog above.
        saveSet(dialog(activity, "editRepetitionDialogFragment"), "155", "9");
        TestUtil.waitFor(() -> plan("L1").equals("155x9"));

        selectSet(activity, 1);                                   // S2
        action(activity, R.id.action_repetition_delete);
        // Deleting S2 removes it from the order, and the set added earlier stays after L1.
        TestUtil.waitFor(() -> order("T1").equals("S1 L1 " + added + " B1 U1"));
    }

    @Test
    public void movesASetDownAndUp() throws Exception {
        selectSet(activity, 0);                                   // S1
        action(activity, R.id.action_repetition_move_down);
        // S1 moves one place down, below S2.
        TestUtil.waitFor(() -> order("T1").equals("S2 S1 L1 B1 U1"));
        action(activity, R.id.action_down);             // "move up"
        TestUtil.waitFor(() -> order("T1").equals("S1 S2 L1 B1 U1"));
    }

    /** Enters the results of the set in the results dialog the set's extra button opens. */
    private void enterResults(int row, String weight, String reps) throws Exception {
        setRow(activity, row).findViewById(R.id.extra_button).performClick();
        popupItem(R.id.action_edit);
        DialogFragment results = dialog(activity, "editRepetitionResultsDialogFragment");
        Dialog d = results.getDialog();
        // Waits until the dialog has put a value in the reps field, so that its own fill cannot
        // replace the values typed next.
        TestUtil.waitFor(() -> !((EditText) d.findViewById(R.id.user_reps)).getText().toString().isEmpty());
        ((EditText) d.findViewById(R.id.user_weight)).setText(weight);
        ((EditText) d.findViewById(R.id.user_reps)).setText(reps);
        // press() answers the results dialog with its positive button, which saves the entered
        // results.
        press(results, DialogInterface.BUTTON_POSITIVE);
    }

    // Reads the exercise's best_results from the stats table, or null while no stats row exists
    // yet.
    private static String best(String exercise) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TrainerContract.Stats.CONTENT_URI, new String[]{"best_results"}, "for_exercise_id=?",
                new String[]{exercise}, null);
        String result = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return result;
    }

    // Reads the exercise's stored user weight and reps as weight x reps, truncating the weight so
    // that 105.0 reads as 105.
    private static String userValues(String exercise) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TrainerContract.Exercises.buildExerciseUri(exercise), new String[]{"user_weight", "user_reps"},
                null, null, null);
        // The result of moveToFirst is not checked, so the exercise row must already exist.
        c.moveToFirst();
        String result = Float.valueOf(c.getString(0)).intValue() + "x" + c.getString(1);
        c.close();
        return result;
    }

    @Test
    public void entersAndEditsASetsResults() throws Exception {
        enterResults(0, "105", "5");
        // Once saved, S1 is marked done and carries the entered weight and reps.
        TestUtil.waitFor(() -> "1".equals(value("repetition_compleated", "S1")));
        assertEquals("105x5", Float.valueOf(value("training_projectile_weight", "S1")).intValue() + "x"
                + value("repetitions_number", "S1"));
        // Stats are written separately from the set, so the test waits for a best result to
        // appear.
        TestUtil.waitFor(() -> best("barbell_squat") != null);
        assertEquals(105f, Float.parseFloat(best("barbell_squat")), 0f);
        assertEquals("105x5", userValues("barbell_squat"));

        // A second, heavier entry on the same set replaces its results and raises the best from
        // 105 to 110.
        enterResults(0, "110", "4");
        TestUtil.waitFor(() -> "4".equals(value("repetitions_number", "S1")));
        TestUtil.waitFor(() -> Float.parseFloat(best("barbell_squat")) == 110f);
        // The exercise's user values follow the latest entry.
        assertEquals("110x4", userValues("barbell_squat"));
    }

    @Test
    public void copiesAndPastesAnExercise() throws Exception {
        section(activity, "Barbell squat").performLongClick();
        action(activity, R.id.menu_copy_exercise);
        // Paste sits in the activity's options menu, not among the block's actions.
        shadowOf(activity).clickMenuItem(R.id.paste);
        // Confirming the copy dialog with its default choice appends the copied block at the end.
        press(dialog(activity, "copyExerciseDialogFragment"), DialogInterface.BUTTON_POSITIVE);
        // Seven ids means the five originals plus copies of the squat block's two sets.
        TestUtil.waitFor(() -> order("T1").split(" ").length == 7);
        String[] ids = order("T1").split(" ");
        assertEquals("S1 S2 L1 B1 U1", String.join(" ", java.util.Arrays.copyOf(ids, 5)));
        assertEquals("barbell_squat", value("set_exercise_id", ids[5]));
        // The copies keep the squat exercise and a planned 100x5.
        assertEquals("100x5", plan(ids[6]));
    }

    @Test
    public void copiesASetAndPastesItAfterAnother() throws Exception {
        selectSet(activity, 2);                                   // L1
        action(activity, R.id.action_repetition_copy);
        selectSet(activity, 0);                                   // S1
        action(activity, R.id.action_repetition_paste_after);
        DialogFragment paste = dialog(activity, "copyExerciseDialogFragment");
        // This choice puts the copy directly after the selected set, and the positive button
        // applies it.
        paste.getDialog().findViewById(R.id.copy_to_next_published_item_button).performClick();
        press(paste, DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> order("T1").split(" ").length == 6);
        String copy = order("T1").split(" ")[1];
        assertEquals("S1 " + copy + " S2 L1 B1 U1", order("T1"));
        // The copy keeps L1's plan of 150x10.
        assertEquals("150x10", plan(copy));
    }

    @Test
    public void groupsSetsIntoASupersetAndUngroupsIt() throws Exception {
        selectSet(activity, 0);                                   // S1
        // Tapping L1's color indicator adds it to the selection that S1 started.
        setRow(activity, 2).findViewById(R.id.color_indicator_container).performClick();   // L1
        // The item with this id groups the selected sets into one superset.
        action(activity, R.id.archive_menu_item);
        TestUtil.waitFor(() -> value("group_id", "L1") != null);
        assertEquals(value("group_id", "S1"), value("group_id", "L1"));
        // Grouping pulls L1 up beside S1, ahead of S2.
        assertEquals("S1 L1 S2 B1 U1", order("T1"));

        // Waits until the list redraws with the new superset as its first row, so the header can
        // be found.
        TestUtil.waitFor(() -> rows(activity).get(0).startsWith("Superset"));
        section(activity, "Superset").performLongClick();
        action(activity, R.id.menu_ungroup_superset);
        TestUtil.waitFor(() -> value("group_id", "S1") == null && value("group_id", "L1") == null);
        // Ungrouping clears only this superset; B1 keeps its group G1.
        assertEquals("G1", value("group_id", "B1"));
    }
}
