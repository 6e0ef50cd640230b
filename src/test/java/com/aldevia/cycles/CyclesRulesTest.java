/*
 * Tests the rules for copying, placing, moving and starting cycles and trainings. Some tests run
 * the copy and move tasks directly, and others drive the cycles screen through the CyclesScreen
 * helpers. Every test starts from the program that setUp inserts and checks results by querying
 * the provider, either as names of live rows joined in order-weight order or as counts of rows
 * matching a selection. Tasks are awaited with get(), so their writes are done before the asserts.
 * Screen actions finish asynchronously, so those tests poll with TestUtil.waitFor until the
 * expected order or preference appears.
 */
package com.aldevia.cycles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.RadioButton;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.CyclesListFragment;
import com.aldevia.ui.SafeRemoveListFragment;
import com.aldevia.util.CopyCycleTask;
import com.aldevia.util.CopyTrainingTask;
import com.aldevia.util.UIUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.aldevia.TestUtil.insert;
import static com.aldevia.cycles.CyclesScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the cycle and training jobs rest on: copy places and values, move order, paste offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class, qualifiers = "w360dp-h1400dp")
public class CyclesRulesTest {

    /**
     * Provider tables that the queries and inserts below address; SETS holds the set rows of every
     * training.
     */
    private static final Uri CYCLES = TrainerContract.TrainingCycles.CONTENT_URI;
    private static final Uri TRAININGS = TrainerContract.Trainings.CONTENT_URI;
    private static final Uri SETS = TrainerContract.TrainingSets.CONTENT_URI;

    @Before
    public void setUp() {
        standardProgram();
    }

    /**
     * Queries one column with a single selection argument and joins the values, in the given sort
     * order, with single spaces; an empty result gives an empty string, so order checks compare
     * whole strings such as "Base Peak".
     */
    private static String names(Uri uri, String column, String selection, String arg, String sort) {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                uri, new String[]{column}, selection, new String[]{arg}, sort);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0)).append(' ');
        c.close();
        return s.toString().trim();
    }

    /**
     * Names of the program's cycles that are not deleted, lowest order weight first; with the
     * standard data this is "Base Peak".
     */
    private static String cycleOrder() {
        return names(CYCLES, "cycle_name", "parent_program_id=? AND cycle_deleted=0", "P1", "cycle_order_weight");
    }

    private static String trainingOrder(String cycle) {
        return names(TRAININGS, "training_name", "parent_cycle_id=? AND training_deleted=0", cycle, "training_order_weight");
    }

    /**
     * Runs a training copy and waits for it; place, values and unplanned are the task's choices,
     * and the fourth argument, always "T1", is the training that place 0 follows. The tests read
     * the result as the new training's id, or null when nothing was written.
     */
    private static String copyOf(String training, String name, String cycle, int place, int values, int unplanned) throws Exception {
        return new CopyTrainingTask(place, values, unplanned).execute(training, name, cycle, "T1").get();
    }

    @Test
    public void aCopiedCycleGoesFirstLastOrAfterTheChosenOne() throws Exception {
        // Place 1 appends the copy after the last cycle and place 2 puts it before the first, so
        // the fourth argument is null because neither needs a cycle to follow.
        new CopyCycleTask(1, 0, 0).execute("P1", "C1", "Last", null).get();
        assertEquals("Base Peak Last", cycleOrder());
        new CopyCycleTask(2, 0, 0).execute("P1", "C1", "First", null).get();
        assertEquals("First Base Peak Last", cycleOrder());
        // Place 0 inserts the copy right after the cycle passed last, here C2 (Peak), and ahead of
        // Last, which was already after Peak.
        new CopyCycleTask(0, 0, 0).execute("P1", "C2", "After peak", "C2").get();
        assertEquals("First Base Peak After peak Last", cycleOrder());
        // Each copy holds the source's trainings in their order.
        assertEquals("Back", trainingOrder(value(CYCLES, "cycle_id", "cycle_name=?", "After peak")));
        // The copy of Base keeps Legs before Chest, matching their weights 10 and 20 in the
        // source.
        assertEquals("Legs Chest", trainingOrder(value(CYCLES, "cycle_id", "cycle_name=?", "First")));
    }

    @Test
    public void aCopiedTrainingGoesFirstLastOrAfterTheChosenOne() throws Exception {
        // Training copies use the same place codes inside cycle C1: 1 for last, 2 for first, and 0
        // for after T1 (Legs).
        copyOf("T3", "Last", "C1", 1, 0, 0);
        assertEquals("Legs Chest Last", trainingOrder("C1"));
        copyOf("T3", "First", "C1", 2, 0, 0);
        assertEquals("First Legs Chest Last", trainingOrder("C1"));
        copyOf("T3", "After legs", "C1", 0, 0, 0);
        assertEquals("First Legs After legs Chest Last", trainingOrder("C1"));
        // Copying Back out of C2 leaves C2 itself unchanged.
        assertEquals("Back", trainingOrder("C2"));
    }

    @Test
    public void aCopyTakesResultsOnlyOfDoneSetsAndStartsUndone() throws Exception {
        set("S4", "T2", 2, false, false, false);
        // S5 is a deleted, undone set of T2, inserted directly because the set helper only writes
        // live rows; it must not appear in the copy.
        insert(SETS, "set_repetition_id", "S5", "set_exercise_id", "barbell_squat", "parent_training_id", "T2",
                "working_set", true, "repetition_order_weight", 3, "repetition_deleted", true,
                "repetition_compleated", false, "set_last_update_time", 1L);
        // T2 now has S3 (undone, changed from 40 x 12) and S4 (undone), both planned at 50 x 10;
        // the copy goes last, with the value and unplanned choices both 1.
        String copy = copyOf("T2", "Chest copy", "C1", 1, 1, 1);
        // Undone sets keep their plan, the deleted one stays behind, nothing counts as done.
        assertEquals(2, count(SETS, "parent_training_id=? AND planned_training_projectile_weight=50"
                + " AND repetition_compleated=0 AND has_changes=0", copy));
        // Exactly the two live sets are copied, so S5 is left out.
        assertEquals(2, count(SETS, "parent_training_id=?", copy));
        // The new training is neither completed nor marked as having set changes, although T2 has
        // has_set_changes set.
        assertEquals(0, count(TRAININGS, "training_id=? AND (training_compleated=1 OR has_set_changes=1)", copy));
    }

    @Test
    public void aCopyOfAMissingOrDeletedItemWritesNothing() throws Exception {
        insert(TRAININGS, "training_id", "TX", "training_name", "Gone", "parent_cycle_id", "C1",
                "training_order_weight", 30, "training_deleted", true, "training_compleated", false,
                "training_last_update_time", 1L);
        // The buffer is filled with the deleted TX first, so the last assert can show that a
        // failed copy still clears it.
        UIUtils.CopyFunctions.putIdToBuffer(3, "TX");
        // Copying a deleted training returns null.
        assertEquals(null, copyOf("TX", "Gone copy", "C1", 1, 0, 0));
        // A cycle id that matches no row returns null, and so does an empty name for an existing
        // cycle.
        assertEquals(null, new CopyCycleTask(1, 0, 0).execute("P1", "nothing", "X", null).get());
        assertEquals(null, new CopyCycleTask(1, 0, 0).execute("P1", "C1", "", null).get());
        // C1 still holds only T1, T2 and the deleted TX, and the program still has only C1 and C2,
        // so none of the three calls wrote a row.
        assertEquals(3, count(TRAININGS, "parent_cycle_id=?", "C1"));
        assertEquals(2, count(CYCLES, null));
        // The buffer is emptied whatever the outcome.
        assertFalse(UIUtils.CopyFunctions.isTrainingInBuffer());
    }

    /**
     * Waits until the fragment with the tag is added, lets pending work run, then returns it; the
     * dialog's views are looked up only after this.
     */
    private static DialogFragment dialog(Activity activity, String tag) throws Exception {
        TestUtil.waitFor(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null);
        TestUtil.settle();
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The radio button is looked up in the dialog's view tree, so the dialog must already be
     * showing.
     */
    private static RadioButton radio(DialogFragment dialog, int id) {
        return (RadioButton) dialog.getDialog().findViewById(id);
    }

    /**
     * Presses the positive button as a user would, then lets the resulting work run before
     * returning.
     */
    private static void ok(DialogFragment dialog) throws Exception {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
    }

    @Test
    public void theCopyDialogPutsACycleLastWithoutOneToFollowAndFirstWhenNoPlaceIsChosen() throws Exception {
        Activity activity = open();
        select(activity, "Peak");
        // Copying Peak from its action mode fills the buffer that the paste items read.
        action(activity, R.id.menu_copy_cycle);
        // The program's own paste has no cycle to follow: "next" is off and "last" chosen.
        shadowOf(activity).clickMenuItem(R.id.paste);
        // The options-menu paste works without a selected row.
        DialogFragment copy = dialog(activity, "copyCycleDialogFragment");
        assertFalse(radio(copy, R.id.copy_to_next_published_item_button).isEnabled());
        assertTrue(radio(copy, R.id.copy_to_last_published_item_button).isChecked());
        ok(copy);
        // Accepting the defaults appends the copy, which keeps Peak's name, after the last cycle.
        TestUtil.waitFor(() -> cycleOrder().equals("Base Peak Peak"));

        select(activity, "Base");
        action(activity, R.id.menu_copy_cycle);
        select(activity, "Base");
        // Pasting from Base's action mode gives the dialog a cycle to follow, so the next option
        // is enabled.
        action(activity, R.id.paste);
        copy = dialog(activity, "copyCycleDialogFragment");
        assertTrue(radio(copy, R.id.copy_to_next_published_item_button).isEnabled());
        ((EditText) copy.getDialog().findViewById(R.id.name_view)).setText("Intro");
        // No radio button is touched here, and the copy named Intro is expected to go first.
        ok(copy);
        TestUtil.waitFor(() -> cycleOrder().equals("Intro Base Peak Peak"));
    }

    @Test
    public void theCopyDialogOffersUnplannedSetsOnlyWhereThereAreSome() throws Exception {
        // T4 in Peak has one set, S6, which is unplanned and completed; this makes the
        // only-unplanned case.
        training("T4", "Extra", "C2", 20, false);
        set("S6", "T4", 1, true, true, false);
        Activity activity = open();
        FragmentActivity host = (FragmentActivity) activity;
        // Each pair is a training and the mix of its sets: T1 has planned S1 and unplanned S2, T2
        // has only planned S3, and T4 has only unplanned S6.
        String[][] cases = {{"T1", "mixed"}, {"T2", "none"}, {"T4", "only"}};
        for (String[] c : cases) {
            // The dialog is shown directly, with a separate tag for each case so that each lookup
            // finds the new instance.
            CyclesListFragment.CopyTrainingDialogFragment.newInstance("C2", c[0], null)
                    .show(host.getSupportFragmentManager(), "copy" + c[0]);
            DialogFragment copy = dialog(activity, "copy" + c[0]);
            // The unplanned choice can be changed only when both kinds of set exist.
            boolean choice = radio(copy, R.id.copy_unplanned_button).isEnabled();
            // The case name is the assert message, so a failure shows which training broke.
            assertEquals(c[1], c[1].equals("mixed"), choice);
            assertEquals(c[1], c[1].equals("only"), radio(copy, R.id.copy_unplanned_button).isChecked());
            // Only unplanned sets have nothing planned to take: results are fixed.
            assertEquals(c[1], c[1].equals("only"), radio(copy, R.id.copy_data_from_fact_button).isChecked());
            // Dismissing before the next case keeps only one copy dialog showing.
            copy.dismiss();
            TestUtil.settle();
        }
    }

    @Test
    public void anEmptyNameSavesNothing() throws Exception {
        Activity activity = open();
        select(activity, "Base");
        action(activity, R.id.menu_edit_cycle);
        DialogFragment edit = dialog(activity, "editCycleDialogFragment");
        ((EditText) edit.getDialog().findViewById(R.id.cycle_name_edit)).setText("");
        ok(edit);
        // Saving an empty name leaves C1 still named Base.
        assertEquals(1, count(CYCLES, "cycle_id=? AND cycle_name=?", "C1", "Base"));

        select(activity, "Legs");
        action(activity, R.id.menu_copy_training);
        select(activity, "Legs");
        // Pasting a training onto its own row opens the training copy dialog.
        action(activity, R.id.paste);
        DialogFragment copy = dialog(activity, "copyTrainingDialogFragment");
        ((EditText) copy.getDialog().findViewById(R.id.name_view)).setText("");
        ok(copy);
        // An empty copy name is reported with a toast, and no training row is added; the three
        // rows are T1, T2 and T3.
        assertEquals(activity.getString(R.string.create_traning_rejected), ShadowToast.getTextOfLatestToast());
        assertEquals(3, count(TRAININGS, null));
    }

    @Test
    public void pasteIsOfferedOnlyWhereTheBufferedItemFits() throws Exception {
        Activity activity = open();
        // The options menu belongs to the program level; its paste item is checked again after
        // each buffer change.
        android.view.Menu options = shadowOf(activity).getOptionsMenu();
        // With an empty buffer, no paste is offered.
        assertFalse(options.findItem(R.id.paste).isVisible());
        select(activity, "Legs");
        action(activity, R.id.menu_copy_training);
        // A training fits into a cycle or after a training, not into the program.
        assertFalse(options.findItem(R.id.paste).isVisible());
        // The action modes of a cycle row and of a training row both offer paste for a buffered
        // training; each one is finished before the next row is selected.
        assertTrue(select(activity, "Base").getMenu().findItem(R.id.paste).isVisible());
        actionMode(activity).finish();
        assertTrue(select(activity, "Chest").getMenu().findItem(R.id.paste).isVisible());
        actionMode(activity).finish();

        select(activity, "Base");
        action(activity, R.id.menu_copy_cycle);
        // A buffered cycle can be pasted into the program from the options menu, but not from a
        // training row.
        assertTrue(options.findItem(R.id.paste).isVisible());
        assertFalse(select(activity, "Chest").getMenu().findItem(R.id.paste).isVisible());
    }

    /**
     * Runs a one-step move of a training within cycle C3, passing the cycle's trainings URI, the
     * trainings table, its id, weight and update-time columns, and ascending weight order; the
     * task's result is stored in moved.
     */
    private static void move(boolean up, String id) throws Exception {
        Uri trainings = TrainerContract.TrainingCycles.buildTrainingUri("C3");
        android.os.AsyncTask<String, Integer, Boolean> task = up
                ? new SafeRemoveListFragment.MoveUpTask(RuntimeEnvironment.getApplication(), trainings, TRAININGS,
                        "training_id", "training_order_weight", "training_last_update_time", "training_order_weight ASC")
                : new SafeRemoveListFragment.MoveDownTask(RuntimeEnvironment.getApplication(), trainings, TRAININGS,
                        "training_id", "training_order_weight", "training_last_update_time", "training_order_weight ASC");
        moved = task.execute(id).get();
    }

    /**
     * Result of the last move; the tests expect false when the first row is moved up or the last
     * row is moved down.
     */
    private static boolean moved;

    private static String weights() {
        // Each live training of C3 as its name followed by its weight, for example A1, built with
        // SQLite's || concatenation.
        return names(TRAININGS, "training_name || training_order_weight", "parent_cycle_id=? AND training_deleted=0",
                "C3", "training_order_weight");
    }

    @Test
    public void aMoveSwapsWithTheNeighbourAndRenumbersTheRest() throws Exception {
        // C3 gets trainings A, B, C and D with gaps in their weights: 1, 2, 5 and 9.
        cycle("C3", "Moves", 30, 0);
        training("A", "A", "C3", 1, false);
        training("B", "B", "C3", 2, false);
        training("C", "C", "C3", 5, false);
        training("D", "D", "C3", 9, false);
        move(true, "C");
        // Moving C up swaps it with B: C takes 2, B takes 3, and D after them is renumbered to 4.
        assertEquals("A1 C2 B3 D4", weights());
        // A is already first, so moving it up reports false.
        move(true, "A");
        assertFalse(moved);
        move(false, "C");
        // From A1 C2 B3 D4, moving C down gives B 3, C 4 and D 5, while A stays at 1.
        assertEquals("A1 B3 C4 D5", weights());
        // D is last, so the move reports false and no weight changes.
        move(false, "D");
        assertFalse(moved);
        assertEquals("A1 B3 C4 D5", weights());
    }

    @Test
    public void aMoveStepsOverDeletedRows() throws Exception {
        // Deleted rows with weight 15 sit between Legs (10) and Chest (20), and between Base (10)
        // and Peak (20).
        insert(TRAININGS, "training_id", "TX", "training_name", "Gone", "parent_cycle_id", "C1",
                "training_order_weight", 15, "training_deleted", true, "training_compleated", false,
                "training_last_update_time", 1L);
        insert(CYCLES, "cycle_id", "CX", "cycle_name", "Gone", "parent_program_id", "P1", "cycle_order_weight", 15,
                "cycle_deleted", true, "cycle_compleated", false, "cycle_last_update_time", 1L);
        Activity activity = open();
        select(activity, "Chest");
        action(activity, R.id.menu_move_training_up);
        // One move up must take Chest past Legs, not just past the deleted row, so the live order
        // flips.
        TestUtil.waitFor(() -> trainingOrder("C1").equals("Chest Legs"));
        // The training's action mode is closed before a cycle row is selected.
        actionMode(activity).finish();
        select(activity, "Peak");
        action(activity, R.id.menu_move_cycle_up);
        TestUtil.waitFor(() -> cycleOrder().equals("Peak Base"));
    }

    /**
     * The training the player runs, read from the default preferences; null when none is set.
     */
    private static String player() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("PLAYER_TRAINING", null);
    }

    private static void startFromRowPopup(Activity activity, String training) throws Exception {
        // Opens the row's popup from its extra button and taps its first entry, which these tests
        // use to start the training.
        row(activity, training).findViewById(R.id.extra_button).performClick();
        android.widget.ListView items = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        items.performItemClick(null, 0, 0);
        TestUtil.settle();
    }

    @Test
    public void startingAFinishedTrainingAsksThenClearsItsResults() throws Exception {
        // Marks Legs (T1) finished before the screen opens; its sets S1 and S2 are already
        // completed in the standard data.
        RuntimeEnvironment.getApplication().getContentResolver().update(TrainerContract.Trainings.buildTrainingUri("T1"),
                contentValues("training_compleated", true), null, null);
        Activity activity = open();
        startFromRowPopup(activity, "Legs");
        // Starting a finished training asks first, so the player stays unset until the dialog is
        // confirmed.
        assertEquals(null, player());
        ((AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The player becomes T1 only after the positive button is pressed, so the wait covers the
        // asynchronous start.
        TestUtil.waitFor(() -> "T1".equals(player()));
        // The unplanned set is dropped, the planned one is to be done again.
        assertEquals(1, count(SETS, "set_repetition_id=? AND repetition_deleted=1", "S2"));
        assertEquals(1, count(SETS, "set_repetition_id=? AND repetition_compleated=0", "S1"));
        assertEquals(1, count(TRAININGS, "training_id=? AND training_compleated=0", "T1"));
    }

    @Test
    public void aSecondTrainingDoesNotStartWhileOneRuns() throws Exception {
        // Writes Chest (T2) as the player training, so the screen sees a training already running.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PLAYER_TRAINING", "T2").commit();
        Activity activity = open();
        startFromRowPopup(activity, "Legs");
        // The running training stays in the preference, and Legs gets no start time.
        assertEquals("T2", player());
        assertEquals(0, count(TRAININGS, "training_id=? AND training_started_time>0", "T1"));
        assertEquals(activity.getString(R.string.can_start_one_training), shadowOf(
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Builds values holding one boolean column, used for the provider update that marks a training
     * finished.
     */
    private static android.content.ContentValues contentValues(String key, boolean value) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(key, value);
        return v;
    }
}
