/*
 * Robolectric tests drive the program list of ProgramActivity against provider data that setUp
 * seeds: a user with the kg unit and one program with id "base", shown as Base. Each test acts on
 * views, on action-mode menu items and on dialog fragments found by tag. It then waits for the
 * list or for provider counts to change, because saves, copies and deletes reach the provider and
 * the list asynchronously. The helpers are used in a fixed order: row finds a visible entry,
 * selectForEditing long-clicks it to start action mode, actionItem runs a menu item, and dialog
 * settles and then fetches the fragment's dialog.
 */
package com.aldevia.programs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.StartApp;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract.TrainingCycles;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.TrainingSets;
import com.aldevia.provider.TrainerContract.Trainings;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.shadows.ShadowPostingAsyncQueryHandler;
import com.aldevia.ui.ProgramActivity;
import com.aldevia.ui.ProgramDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The programs screen: create, edit, finish, delete with undo, copy, program info. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPackageMonitor.class, ShadowPostingAsyncQueryHandler.class},
        qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramsListTest {

    // Rebuilt by setUp before every test; all helpers read their views and fragments from it.
    private ProgramActivity activity;

    @Before
    public void setUp() throws Exception {
        // The user must exist before the activity is built; the creation test later expects new
        // programs to carry author id "user" and weight unit "metric".
        ProgramData.userWithUnit("kg");
        // The single seeded program appears as the row "Base" with category Strength; its cycle
        // basec1 and training baset1 are what the delete test checks for removal.
        ProgramData.insertProgram("base");
        // setup() runs create, start and resume so the list view exists; settle lets its first
        // load finish before any test reads rows.
        activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        TestUtil.settle();
    }

    // Scans only the attached child views, not the adapter, so a row scrolled off screen or
    // removed by a delete both give null. contentEquals compares against the CharSequence from
    // getText without converting it.
    private View row(String name) throws Exception {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = (TextView) list.getChildAt(i).findViewById(R.id.program_name);
            if (nameView != null && name.contentEquals(nameView.getText())) return list.getChildAt(i);
        }
        return null;
    }

    // Settles first because a shown DialogFragment is committed asynchronously, and
    // findFragmentByTag would return null before that commit; the cast to AlertDialog gives access
    // to the dialog's buttons.
    private AlertDialog dialog(String tag) throws Exception {
        TestUtil.settle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
    }

    // The long click on frame_root starts the action mode whose menu actionItem uses; the row must
    // be visible, or row returns null and the call throws.
    private void selectForEditing(String name) throws Exception {
        row(name).findViewById(R.id.frame_root).performLongClick();
        TestUtil.settle();
    }

    // Flags of 0 run the item as a plain tap; a row must already be selected, or there is no
    // action mode to read a menu from.
    private void actionItem(int id) throws Exception {
        ProgramData.actionMode(activity).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void fabCreatesAProgramThatTheListShows() throws Exception {
        // With base, these make six entries, so the list can scroll; the test then shows that
        // creating a program scrolls back to the top.
        for (String id : new String[] {"p1", "p2", "p3", "p4", "p5"}) ProgramData.insertProgram(id);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The inserts reach the adapter through an asynchronous reload, so the count is polled
        // rather than read once.
        TestUtil.waitFor(() -> list.getCount() >= 6);
        // Scrolling to the last entry makes the first visible position greater than 0, so the
        // later return to position 0 can only come from the creation.
        list.setSelection(list.getCount() - 1);
        TestUtil.settle();
        assertTrue(list.getFirstVisiblePosition() > 0);
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = dialog("newProgramDialogFragment");
        ((EditText) dialog.findViewById(R.id.program_name)).setText("Legs");
        ((EditText) dialog.findViewById(R.id.program_info)).setText("Squats");
        ((EditText) dialog.findViewById(R.id.program_category)).setText("Lower");
        // The positive button saves; the new row appears only after the insert and the list reload
        // finish, hence the waitFor below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The new program sorts to the top and the list scrolls to it.
        TestUtil.waitFor(() -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0
                && "Legs".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.program_name)).getText()));
        // Exactly one row must match every field, including the defaults deleted=0 and
        // compleated=0 and the author and unit taken from the seeded user.
        assertEquals(1, ProgramData.count(TrainingPrograms.CONTENT_URI,
                "program_name=? AND program_info=? AND program_category=? AND program_author_id=?"
                        + " AND program_weight_unit=? AND deleted=0 AND compleated=0",
                "Legs", "Squats", "Lower", "user", "metric"));
        StartApp.show(activity, "programs-list");
    }

    @Test
    public void menuCreateWithAnEmptyNameCreatesNothing() throws Exception {
        // The options menu opens the same dialog, under the same tag, as the floating button.
        shadowOf(activity).clickMenuItem(R.id.menu_create_template);
        AlertDialog dialog = dialog("newProgramDialogFragment");
        ((EditText) dialog.findViewById(R.id.program_info)).setText("No name");
        // Only info is filled and the name is left empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();

        // The dialog closes, yet the table still holds only the seeded program, so an empty name
        // saves nothing.
        assertFalse(dialog.isShowing());
        assertEquals(1, ProgramData.count(TrainingPrograms.CONTENT_URI, null));
    }

    @Test
    public void editChangesNameInfoAndCategory() throws Exception {
        selectForEditing("Base");
        actionItem(R.id.menu_edit_selected_program);
        // The dialog opens filled from the selected program: name Base and category Strength.
        AlertDialog dialog = dialog("editProgramDialogFragment");
        EditText name = (EditText) dialog.findViewById(R.id.program_name);
        assertEquals("Base", name.getText().toString());
        assertEquals("Strength", ((EditText) dialog.findViewById(R.id.program_category)).getText().toString());
        name.setText("Base 2");
        ((EditText) dialog.findViewById(R.id.program_info)).setText("New info");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestUtil.waitFor(() -> row("Base 2") != null);
        // Querying by the item Uri of "base" shows the rename kept the program id; the category
        // was not touched and must still be Strength.
        assertEquals(1, ProgramData.count(TrainingPrograms.buildTrainingProgramUri("base"),
                "program_name=? AND program_info=? AND program_category=?", "Base 2", "New info", "Strength"));
    }

    @Test
    public void finishIsOfferedForAStartedProgramAndCompletesIt() throws Exception {
        selectForEditing("Base");
        // Finish is visible for the seeded program, which the test treats as started.
        assertTrue(ProgramData.actionMode(activity).getMenu()
                .findItem(R.id.menu_finish_selected_program).isVisible());
        actionItem(R.id.menu_finish_selected_program);

        // compleated_time>0 checks that a finish time was stored as well as the flag.
        TestUtil.waitFor(() -> ProgramData.count(TrainingPrograms.CONTENT_URI,
                "program_id=? AND compleated=1 AND compleated_time>0", "base") == 1);
        TestUtil.settle();
        // The row's status text switches to the stats_compleated string once the list reloads.
        assertEquals(activity.getString(R.string.stats_compleated),
                ((TextView) row("Base").findViewById(R.id.status_text)).getText().toString());

        // A finished program (and one never started) offers no finish.
        selectForEditing("Base");
        // Reselecting the finished program hides the finish item.
        assertFalse(ProgramData.actionMode(activity).getMenu()
                .findItem(R.id.menu_finish_selected_program).isVisible());
    }

    @Test
    public void deleteCanBeUndoneAndOtherwiseRemovesTheContents() throws Exception {
        // The first delete only marks the program with deleted=1; the row leaves the list and the
        // undo overlay shows.
        selectForEditing("Base");
        actionItem(R.id.menu_delete_selected_program);
        TestUtil.waitFor(() -> ProgramData.count(TrainingPrograms.CONTENT_URI, "deleted=1") == 1);
        TestUtil.settle();
        assertNull(row("Base"));
        View overlay = activity.findViewById(R.id.undelete_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Undo brings the row back. Idling the main looper for six seconds then lets any pending
        // delayed work run, so the checks below show the undo held: deleted is back to 0 and the
        // cycle is still there.
        activity.findViewById(R.id.undelete_button).performClick();
        TestUtil.waitFor(() -> row("Base") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestUtil.settle();
        assertEquals(0, ProgramData.count(TrainingPrograms.CONTENT_URI, "deleted=1"));
        assertEquals(1, ProgramData.count(TrainingCycles.CONTENT_URI, "parent_program_id=?", "base"));

        // This time no undo: after six seconds of looper time the cycles of base, the trainings of
        // basec1 and the sets of baset1 are removed, and the overlay is hidden.
        selectForEditing("Base");
        actionItem(R.id.menu_delete_selected_program);
        TestUtil.waitFor(() -> ProgramData.count(TrainingPrograms.CONTENT_URI, "deleted=1") == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestUtil.waitFor(() -> ProgramData.count(TrainingCycles.CONTENT_URI, "parent_program_id=?", "base") == 0);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(0, ProgramData.count(Trainings.CONTENT_URI, "parent_cycle_id=?", "basec1"));
        assertEquals(0, ProgramData.count(TrainingSets.CONTENT_URI, "parent_training_id=?", "baset1"));
    }

    @Test
    public void copyTakesThePlanOrTheResultsAndTheChosenUnplannedSets() throws Exception {
        selectForEditing("Base");
        actionItem(R.id.menu_copy_selected_program);
        AlertDialog dialog = dialog("copyProgramDialogFragment");
        // The source program has sets, so the plan/results and unplanned choices stay.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.copy_data_from_container).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.copy_to_container).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.copy_unplanned_container).getVisibility());
        ((EditText) dialog.findViewById(R.id.name_view)).setText("Copy");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // programId stays null until the asynchronous copy has inserted the new program.
        TestUtil.waitFor(() -> ProgramData.programId("Copy") != null);
        // With the defaults, the copy holds only the planned sets, in order, in the text form
        // built by ProgramData.plannedSets.
        assertEquals(Arrays.asList("60 x 10 rest 120 time 20", "70 x 6 rest 120 time 20"),
                ProgramData.plannedSets(ProgramData.programId("Copy")));

        // Settling clears the previous dialog and action mode before the program is selected
        // again.
        TestUtil.settle();
        selectForEditing("Base");
        actionItem(R.id.menu_copy_selected_program);
        dialog = dialog("copyProgramDialogFragment");
        // Both buttons are clicked before the name is typed and the copy is confirmed.
        dialog.findViewById(R.id.copy_unplanned_button).performClick();
        dialog.findViewById(R.id.copy_data_from_fact_button).performClick();
        ((EditText) dialog.findViewById(R.id.name_view)).setText("With unplanned");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> ProgramData.programId("With unplanned") != null);
        java.util.List<String> copied = ProgramData.plannedSets(ProgramData.programId("With unplanned"));
        // contains is used because the copy's order and full set list are not pinned; passing
        // copied.toString() as the message prints the whole list if the check fails.
        assertTrue(copied.toString(), copied.contains("65 x 8 rest 90 time 30"));
        assertTrue(copied.toString(), copied.contains("40 x 12 rest 90 time 30"));
    }

    @Test
    public void leavingTheListBeforeItLoadsWithATrainingRunning() throws Exception {
        // PLAYER_TRAINING set to baset1 gives the running-training case named by the test.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("PLAYER_TRAINING", "baset1").commit();
        // The whole lifecycle runs without settling between steps, so the activity is destroyed
        // before its list can load; the test passes if nothing throws.
        Robolectric.buildActivity(ProgramActivity.class).create().start().resume().pause().stop().destroy();
        // Settling after destroy lets late callbacks run against the destroyed activity.
        TestUtil.settle();
    }

    @Test
    public void infoOpensTheProgramScreen() throws Exception {
        row("Base").findViewById(R.id.program_info_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the item Uri of "base" as its data.
        assertEquals(TrainingPrograms.buildTrainingProgramUri("base"), intent.getData());
        // Resolving the intent by action, data and resolved MIME type through the package manager
        // shows that the manifest's intent filter picks ProgramDetailActivity, rather than reading
        // a component name.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent(intent.getAction()).setDataAndType(intent.getData(),
                        intent.resolveType(activity)), 0);
        assertEquals(ProgramDetailActivity.class.getName(), info.activityInfo.name);

        // The detail screen is built from the same intent, so it loads program "base".
        ProgramDetailActivity detail = Robolectric.buildActivity(ProgramDetailActivity.class, intent)
                .setup().get();
        TestUtil.waitFor(() -> "Base".contentEquals(
                ((TextView) detail.findViewById(R.id.program_name)).getText()));
        // The description is loaded into the WebView through loadDataWithBaseURL; the shadow keeps
        // the data it was last given.
        assertEquals("Info of base", shadowOf((WebView) detail.findViewById(R.id.program_desc))
                .getLastLoadDataWithBaseURL().data);
        StartApp.show(detail, "program-detail");
    }
}
