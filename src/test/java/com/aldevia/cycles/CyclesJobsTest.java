/*
 * End-to-end Robolectric tests of a program's cycles and trainings, each started from the programs
 * screen as a user would: adding, editing, deleting with undo, completing, moving, copying and
 * pasting, the calendar, edited loads, and opening the info, tonnage and set screens. setUp seeds
 * one program through standardProgram: P1 with cycles Base (C1) and Peak (C2), trainings Legs (T1)
 * and Chest (T2) in Base, and Back in Peak. A typical test opens the screen, selects a row to
 * start an action mode, picks an action, fills any dialog, and then polls the content provider
 * with TestUtil.waitFor, because the writes finish later. The main looper clock is moved forward
 * explicitly wherever delayed work matters, such as the final removal after a delete.
 */
package com.aldevia.cycles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.CycleDetailActivity;
import com.aldevia.ui.ProgramDetailActivity;
import com.aldevia.ui.SetActivity;
import com.aldevia.ui.TonnagesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static com.aldevia.TestUtil.popupItem;
import static com.aldevia.cycles.CyclesScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of a program's cycles and trainings, each run from the programs screen as the user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class, qualifiers = "w360dp-h1400dp")
public class CyclesJobsTest {

    /**
     * Short names for the provider tables that count, value and names query.
     */
    private static final android.net.Uri CYCLES = TrainerContract.TrainingCycles.CONTENT_URI;
    private static final android.net.Uri TRAININGS = TrainerContract.Trainings.CONTENT_URI;
    private static final android.net.Uri SETS = TrainerContract.TrainingSets.CONTENT_URI;

    @Before
    public void setUp() {
        // Each test starts from the same seeded program, so ids such as C1, T1 and S3 are fixed.
        standardProgram();
    }

    /**
     * Fragments are added after their transaction runs, so this waits for the tag to appear. It
     * then settles so the dialog exists before any field is read.
     */
    private static DialogFragment dialog(Activity activity, String tag) throws Exception {
        TestUtil.waitFor(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        TestUtil.settle();
        return dialog;
    }

    /**
     * Fields are reached through the dialog's own view, not the activity's.
     */
    private static void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getDialog().findViewById(id)).setText(text);
    }

    private static String text(DialogFragment dialog, int id) {
        return ((EditText) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /**
     * Settles after the click so the work the button starts has run before the test checks
     * anything.
     */
    private static void press(android.app.Dialog dialog, int button) throws Exception {
        ((AlertDialog) dialog).getButton(button).performClick();
        TestUtil.settle();
    }

    /**
     * Moves the main looper clock forward by ms, which runs any posted work that falls due in that
     * time.
     */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Settles first so that starts posted as later work are recorded. Robolectric returns null
     * when nothing was started.
     */
    private static Intent started(Activity activity) throws Exception {
        TestUtil.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Looks up a training by name, so it relies on training names being unique among the seeded
     * rows.
     */
    private static String cycleOf(String trainingName) {
        return value(TRAININGS, "parent_cycle_id", "training_name=?", trainingName);
    }

    @Test
    public void fabOnAnEmptyProgramAddsACycleThenATrainingIntoIt() throws Exception {
        // Removes every cycle so the program is empty; the add button must still be visible.
        RuntimeEnvironment.getApplication().getContentResolver().delete(CYCLES, null, null);
        Activity activity = open();
        View fab = activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        DialogFragment cycle = dialog(activity, "newCycleDialogFragment");
        type(cycle, R.id.cycle_name_edit, "Volume");
        press(cycle.getDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> count(CYCLES, "cycle_name=? AND parent_program_id=?", "Volume", "P1") == 1);
        // Moves the clock 100 ms after the cycle is created, before looking for the training
        // dialog that follows it.
        later(100);
        DialogFragment training = dialog(activity, "newTrainingDialogFragment");
        type(training, R.id.new_training_name, "Squats");
        press(training.getDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> count(TRAININGS, "training_name=?", "Squats") == 1);
        // The new training goes into the cycle that was just created.
        assertEquals(value(CYCLES, "cycle_id", "cycle_name=?", "Volume"), cycleOf("Squats"));
        // Finding the row confirms the list shows the new training.
        row(activity, "Squats");
    }

    @Test
    public void popupAddsACycleAfterTheOthers() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.fab).performClick();
        // Picks the add-cycle item from the popup opened by the add button.
        popupItem(R.id.menu_add_cycle);
        DialogFragment cycle = dialog(activity, "newCycleDialogFragment");
        type(cycle, R.id.cycle_name_edit, "Deload");
        press(cycle.getDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> count(CYCLES, "cycle_name=?", "Deload") == 1);
        // The new cycle comes after Base and Peak in order weight.
        assertEquals("Base Peak Deload", cycleOrder());
    }

    @Test
    public void popupAddsATrainingToTheLastCycle() throws Exception {
        Activity activity = open();
        activity.findViewById(R.id.fab).performClick();
        popupItem(R.id.menu_add_training);
        DialogFragment training = dialog(activity, "newTrainingDialogFragment");
        type(training, R.id.new_training_name, "Arms");
        press(training.getDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> count(TRAININGS, "training_name=?", "Arms") == 1);
        // Added from the popup, the training goes to C2, the last cycle.
        assertEquals("C2", cycleOf("Arms"));
    }

    @Test
    public void cycleActionAddsATrainingIntoThatCycle() throws Exception {
        Activity activity = open();
        // Selecting a row starts its action mode, and action picks an item from that mode.
        select(activity, "Base");
        action(activity, R.id.menu_add_training_to_cycle);
        DialogFragment training = dialog(activity, "newTrainingDialogFragment");
        type(training, R.id.new_training_name, "Core");
        press(training.getDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> count(TRAININGS, "training_name=?", "Core") == 1);
        assertEquals("C1", cycleOf("Core"));
    }

    @Test
    public void editACycle() throws Exception {
        Activity activity = open();
        select(activity, "Base");
        action(activity, R.id.menu_edit_cycle);
        DialogFragment edit = dialog(activity, "editCycleDialogFragment");
        // The edit dialog opens filled with the cycle's current name.
        assertEquals("Base", text(edit, R.id.cycle_name_edit));
        type(edit, R.id.cycle_name_edit, "Base phase");
        type(edit, R.id.cycle_info_edit, "Four weeks");
        press(edit.getDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> count(CYCLES, "cycle_id=? AND cycle_name=? AND cycle_function_text=?",
                "C1", "Base phase", "Four weeks") == 1);
        row(activity, "Base phase");
    }

    @Test
    public void editATraining() throws Exception {
        Activity activity = open();
        select(activity, "Legs");
        action(activity, R.id.action_edit_training);
        DialogFragment edit = dialog(activity, "editTrainingDialogFragment");
        assertEquals("Legs", text(edit, R.id.new_training_name));
        type(edit, R.id.new_training_name, "Legs heavy");
        press(edit.getDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> count(TRAININGS, "training_id=? AND training_name=?", "T1", "Legs heavy") == 1);
        row(activity, "Legs heavy");
    }

    @Test
    public void deleteACycleUndoThenDeleteRemovesItsContents() throws Exception {
        Activity activity = open();
        select(activity, "Base");
        action(activity, R.id.menu_delete_cycle);
        // Deleting first only sets the cycle_deleted flag, which is what allows undo.
        TestUtil.waitFor(() -> count(CYCLES, "cycle_id=? AND cycle_deleted=1", "C1") == 1);
        View undo = activity.findViewById(R.id.undelete_button);
        assertTrue(undo.isShown());
        undo.performClick();
        TestUtil.waitFor(() -> count(CYCLES, "cycle_id=? AND cycle_deleted=0", "C1") == 1);
        // 6000 ms after the undo, both of Base's trainings are still there, so nothing was removed
        // later.
        later(6000);
        assertEquals(2, count(TRAININGS, "parent_cycle_id=?", "C1"));

        select(activity, "Base");
        action(activity, R.id.menu_delete_cycle);
        TestUtil.waitFor(() -> count(CYCLES, "cycle_id=? AND cycle_deleted=1", "C1") == 1);
        // 5000 ms after the second delete, the cycle's trainings are removed.
        later(5000);
        TestUtil.waitFor(() -> count(TRAININGS, "parent_cycle_id=?", "C1") == 0);
        // The removal reaches the sets of both trainings; Peak's training is not touched.
        assertEquals(0, count(SETS, "parent_training_id IN (?,?)", "T1", "T2"));
        assertEquals(1, count(TRAININGS, "parent_cycle_id=?", "C2"));
    }

    @Test
    public void deleteATrainingUndoThenDeleteRemovesItsSets() throws Exception {
        Activity activity = open();
        select(activity, "Legs");
        action(activity, R.id.menu_delete_training);
        TestUtil.waitFor(() -> count(TRAININGS, "training_id=? AND training_deleted=1", "T1") == 1);
        activity.findViewById(R.id.undelete_button).performClick();
        TestUtil.waitFor(() -> count(TRAININGS, "training_id=? AND training_deleted=0", "T1") == 1);
        // After the undo the training shows in the list again.
        row(activity, "Legs");

        select(activity, "Legs");
        action(activity, R.id.menu_delete_training);
        TestUtil.waitFor(() -> count(TRAININGS, "training_id=? AND training_deleted=1", "T1") == 1);
        later(5000);
        TestUtil.waitFor(() -> count(SETS, "parent_training_id=?", "T1") == 0);
        // Only the deleted training's sets go; Chest keeps its one set.
        assertEquals(1, count(SETS, "parent_training_id=?", "T2"));
    }

    @Test
    public void completeAStartedCycle() throws Exception {
        Activity activity = open();
        // The complete item is hidden for Peak but shown for Base.
        assertFalse(select(activity, "Peak").getMenu().findItem(R.id.menu_complete_cycle).isVisible());
        // Ends the current action mode before selecting another row.
        actionMode(activity).finish();
        assertTrue(select(activity, "Base").getMenu().findItem(R.id.menu_complete_cycle).isVisible());
        action(activity, R.id.menu_complete_cycle);
        // Completing sets the flag and a completion time greater than 0.
        TestUtil.waitFor(() -> count(CYCLES, "cycle_id=? AND cycle_compleated=1 AND cycle_compleated_time>0", "C1") == 1);
        // The row now shows the completed status text.
        row(activity, activity.getString(R.string.cycle_status_completed));
    }

    /**
     * Reads one column of the rows that match a single argument, in the given sort order, joined
     * by spaces. Returns "" when no row matches.
     */
    private static String names(android.net.Uri uri, String column, String selection, String arg, String sort) {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                uri, new String[]{column}, selection, new String[]{arg}, sort);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0)).append(' ');
        c.close();
        return s.toString().trim();
    }

    private static String cycleOrder() {
        // Names of P1's cycles that are not deleted, in order weight.
        return names(CYCLES, "cycle_name", "parent_program_id=? AND cycle_deleted=0", "P1", "cycle_order_weight");
    }

    private static String trainingOrder(String cycle) {
        return names(TRAININGS, "training_name", "parent_cycle_id=? AND training_deleted=0", cycle, "training_order_weight");
    }

    @Test
    public void moveCyclesDownAndUp() throws Exception {
        Activity activity = open();
        select(activity, "Base");
        // The action mode stays on Base, so moving it down and then up uses the same selection.
        action(activity, R.id.menu_move_cycle_down);
        TestUtil.waitFor(() -> cycleOrder().equals("Peak Base"));
        action(activity, R.id.menu_move_cycle_up);
        TestUtil.waitFor(() -> cycleOrder().equals("Base Peak"));
    }

    @Test
    public void moveTrainingsUpAndDown() throws Exception {
        Activity activity = open();
        select(activity, "Chest");
        // Chest is second in Base, so moving it up puts it first.
        action(activity, R.id.menu_move_training_up);
        TestUtil.waitFor(() -> trainingOrder("C1").equals("Chest Legs"));
        action(activity, R.id.menu_move_training_down);
        TestUtil.waitFor(() -> trainingOrder("C1").equals("Legs Chest"));
    }


    @Test
    public void copyACycleAndPasteItNextToAnother() throws Exception {
        Activity activity = open();
        select(activity, "Base");
        // Copy only remembers the cycle; the paste on the row selected next opens the copy dialog.
        action(activity, R.id.menu_copy_cycle);
        select(activity, "Base");
        action(activity, R.id.paste);
        DialogFragment copy = dialog(activity, "copyCycleDialogFragment");
        // The copy dialog opens filled with the source name.
        assertEquals("Base", text(copy, R.id.name_view));
        type(copy, R.id.name_view, "Base again");
        // Chooses to place the copy directly after the target, between Base and Peak.
        copy.getDialog().findViewById(R.id.copy_to_next_published_item_button).performClick();
        press(copy.getDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> cycleOrder().equals("Base Base again Peak"));
        String copied = value(CYCLES, "cycle_id", "cycle_name=?", "Base again");
        // The copied trainings keep their source order.
        assertEquals("Legs Chest", trainingOrder(copied));
        // Plan values; the unplanned set stays behind.
        assertEquals(2, count(SETS, "parent_training_id IN (SELECT training_id FROM training WHERE parent_cycle_id=?)"
                + " AND planned_training_projectile_weight=50 AND repetition_compleated=0", copied));
    }

    @Test
    public void copyATrainingAndPasteItLastWithFactValuesAndUnplannedSets() throws Exception {
        Activity activity = open();
        select(activity, "Legs");
        action(activity, R.id.menu_copy_training);
        // The target is Back, in Peak (C2).
        select(activity, "Back");
        action(activity, R.id.paste);
        DialogFragment copy = dialog(activity, "copyTrainingDialogFragment");
        assertEquals("Legs", text(copy, R.id.name_view));
        // Places the copy last in the target cycle.
        copy.getDialog().findViewById(R.id.copy_to_last_published_item_button).performClick();
        // Copies fact values instead of plan values, and also copies unplanned sets.
        copy.getDialog().findViewById(R.id.copy_data_from_fact_button).performClick();
        copy.getDialog().findViewById(R.id.copy_unplanned_button).performClick();
        press(copy.getDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> trainingOrder("C2").equals("Back Legs"));
        String copied = value(TRAININGS, "training_id", "parent_cycle_id=? AND training_name=?", "C2", "Legs");
        // Two sets in the copy hold 60 and 8 as their planned values.
        assertEquals(2, count(SETS, "parent_training_id=? AND planned_training_projectile_weight=60 AND planned_repetitions_number=8", copied));
    }

    @Test
    public void addATrainingToTheCalendar() throws Exception {
        Activity activity = open();
        // The row's extra button opens the popup that holds the calendar item.
        row(activity, "Legs").findViewById(R.id.extra_button).performClick();
        popupItem(R.id.menu_add_to_calendar);
        Intent intent = started(activity);
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        // The event description names both the training and its cycle.
        assertTrue(intent.getStringExtra(CalendarContract.Events.DESCRIPTION).contains("Legs"));
        assertTrue(intent.getStringExtra(CalendarContract.Events.DESCRIPTION).contains("Base"));

        select(activity, "Back");
        action(activity, R.id.menu_add_to_calendar);
        // From the action mode, Back's event names its cycle, Peak.
        assertTrue(started(activity).getStringExtra(CalendarContract.Events.DESCRIPTION).contains("Peak"));
    }

    @Test
    public void cancelAnEditedLoadOnlyWhereSetsChanged() throws Exception {
        Activity activity = open();
        // Cancelling an edited load is offered for Chest but not for Legs.
        assertFalse(select(activity, "Legs").getMenu().findItem(R.id.menu_cancel_edit_load).isVisible());
        actionMode(activity).finish();
        assertTrue(select(activity, "Chest").getMenu().findItem(R.id.menu_cancel_edit_load).isVisible());
        action(activity, R.id.menu_cancel_edit_load);
        // The change is made only after the confirm dialog's positive button.
        press(org.robolectric.shadows.ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Cancelling clears the training's change flag and puts S3 back to 40 and 12.
        TestUtil.waitFor(() -> count(TRAININGS, "training_id=? AND has_set_changes=0", "T2") == 1);
        assertEquals(1, count(SETS, "set_repetition_id=? AND has_changes=0 AND planned_training_projectile_weight=40"
                + " AND planned_repetitions_number=12", "S3"));
    }

    @Test
    public void applyAnEditedLoad() throws Exception {
        Activity activity = open();
        assertTrue(select(activity, "Chest").getMenu().findItem(R.id.menu_apply_edit_load).isVisible());
        action(activity, R.id.menu_apply_edit_load);
        press(org.robolectric.shadows.ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> count(TRAININGS, "training_id=? AND has_set_changes=0", "T2") == 1);
        // Applying clears the flags but keeps S3 at 50.
        assertEquals(1, count(SETS, "set_repetition_id=? AND has_changes=0 AND planned_training_projectile_weight=50", "S3"));
    }

    @Test
    public void cycleInfoShowsTheCycleAndEditsIt() throws Exception {
        Activity activity = open();
        // The info button on a cycle row starts a screen for that cycle's uri.
        row(activity, "Base").findViewById(R.id.cycle_info_button).performClick();
        Intent intent = started(activity);
        assertEquals(TrainerContract.TrainingCycles.buildTrainingCycleUri("C1"), intent.getData());
        // start builds the activity that the intent describes.
        Activity info = start(activity, intent);
        assertTrue(info instanceof CycleDetailActivity);
        TestUtil.waitFor(() -> TestUtil.showsText(info.getWindow().getDecorView(), "Base"));

        // An edit made from the detail screen shows up there and is stored.
        shadowOf(info).clickMenuItem(R.id.menu_edit_cycle);
        DialogFragment edit = dialog(info, "editCycleDialogFragment");
        type(edit, R.id.cycle_name_edit, "Base block");
        press(edit.getDialog(), DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitFor(() -> TestUtil.showsText(info.getWindow().getDecorView(), "Base block"));
        assertEquals(1, count(CYCLES, "cycle_id=? AND cycle_name=?", "C1", "Base block"));
    }

    @Test
    public void programInfoAndTonnageFromTheMenu() throws Exception {
        Activity activity = open();
        // The options menu starts program info and tonnage for P1.
        shadowOf(activity).clickMenuItem(R.id.menu_program_info);
        Intent info = started(activity);
        assertEquals(TrainerContract.TrainingPrograms.buildTrainingProgramUri("P1"), info.getData());
        assertTrue(start(activity, info) instanceof ProgramDetailActivity);

        shadowOf(activity).clickMenuItem(R.id.menu_program_tonnage);
        Intent tonnage = started(activity);
        assertEquals(TrainerContract.Tonnages.buildTonnagesByProgramUri("P1"), tonnage.getData());
        assertTrue(start(activity, tonnage) instanceof TonnagesActivity);
    }

    @Test
    public void aTrainingRowOpensItsSets() throws Exception {
        Activity activity = open();
        // Tapping the row's main area opens the training's sets.
        row(activity, "Legs").findViewById(R.id.primary_touch_target).performClick();
        Intent intent = started(activity);
        assertEquals(TrainerContract.Trainings.buildTrainingSetsUri("T1"), intent.getData());
        assertEquals("Legs", intent.getStringExtra("com.aldevia.extra.ACTION_BAR_TITLE"));
        // Resolves the intent's action, data and type through the package manager, so the declared
        // intent filter has to lead to SetActivity.
        assertEquals(SetActivity.class.getName(), activity.getPackageManager().resolveActivity(
                new Intent(intent.getAction()).setDataAndType(intent.getData(), intent.resolveType(activity)), 0)
                .activityInfo.name);
    }

    @Test
    public void theRowPopupStartsTheTraining() throws Exception {
        Activity activity = open();
        row(activity, "Legs").findViewById(R.id.extra_button).performClick();
        popupItem(R.id.menu_start_training);
        // Starting a training stores its id under PLAYER_TRAINING and gives it a started time
        // greater than 0.
        TestUtil.waitFor(() -> "T1".equals(android.preference.PreferenceManager
                .getDefaultSharedPreferences(activity).getString("PLAYER_TRAINING", null)));
        TestUtil.waitFor(() -> count(TRAININGS, "training_id=? AND training_started_time>0", "T1") == 1);
    }

    @Test
    public void aStartedTrainingThatIsNotRunningShowsItIsPaused() throws Exception {
        android.content.ContentValues started = new android.content.ContentValues();
        // Marks Chest as started an hour ago (3600000 ms) directly in the provider, with nothing
        // running it.
        started.put("training_started_time", System.currentTimeMillis() - 3600000L);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                TrainerContract.Trainings.buildTrainingUri("T2"), started, null, null);
        Activity activity = open();
        assertEquals(activity.getString(R.string.stats_paused),
                ((android.widget.TextView) row(activity, "Chest").findViewById(R.id.status_text)).getText().toString());
    }
}
