/*
 * Drives training T1's sets screen under Robolectric to add or edit an exercise block through the
 * exercise editor and the superset editor, then checks the stored sets. Each test starts from
 * data() and open() in the @Before method, lets the picker return an intent, builds the editor
 * activity from that intent, stages sets, and then saves or cancels. Staged sets sit under the
 * temporary training code until saving moves them into T1. The tests therefore wait on the count
 * of staged rows before saving, and read the outcome through order() and value().
 */
package com.aldevia.sets;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Spinner;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.shadows.ShadowPostingAsyncQueryHandler;
import com.aldevia.ui.phone.EditTrainingExerciseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.aldevia.TestUtil.popupItem;
import static com.aldevia.sets.SetsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding and editing an exercise block through the exercise and superset editors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = {ShadowPackageMonitor.class, ShadowPostingAsyncQueryHandler.class})
public class EditorJobsTest {
    // Matches the sets the editor stages under its temporary training code that are not flagged
    // deleted; counting them tells a test that the editor's background writes have landed.
    private static final String TEMP = "parent_training_id='TEMP_TRAINING_CODE' AND repetition_deleted=0";
    private Activity activity;

    @Before
    public void openLegs() throws Exception {
        data();
        activity = open();
    }

    /**
     * Adds an exercise at the given place and opens the editor: by the floating button at the end,
     * by the action bar's add item at the beginning.
     */
    private AppCompatActivity editor(int place, String exercise) throws Exception {
        if (place == R.id.add_to_end) {
            activity.findViewById(R.id.fab).performClick();
        } else {
            shadowOf(activity).clickMenuItem(R.id.add_exercise);
        }
        // Taps the popup item whose id is the place itself, so place must be one of the popup's
        // item ids, such as add_to_end or add_to_beginning.
        popupItem(place);
        Intent intent = pick(activity, exercise);
        // Fails here, before anything is built, if the pick leads anywhere but the exercise
        // editor.
        assertEquals(EditTrainingExerciseActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the editor through create, start and resume with the picked intent, so it
        // opens as it would from startActivity.
        AppCompatActivity editor = Robolectric.buildActivity(EditTrainingExerciseActivity.class, intent).setup().get();
        TestUtil.settle();
        return editor;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void save(AppCompatActivity editor) throws Exception {
        // The action bar's custom view is the editor's save control; after the click the helper
        // waits until the editor is finishing, which is how saving ends.
        editor.getSupportActionBar().getCustomView().performClick();
        TestUtil.waitFor(editor::isFinishing);
    }

    @Test
    public void addsAnExerciseAtTheEndWithThePyramid() throws Exception {
        AppCompatActivity editor = editor(R.id.add_to_end, "Standing military press");
        editor.findViewById(R.id.add_pyramid_button).performClick();
        type(editor, R.id.pyramid_weight_on_max, "100");
        ((Spinner) editor.findViewById(R.id.pyramid_sets_quantity)).setSelection(1);   // 4 sets
        ((Spinner) editor.findViewById(R.id.pyramid_reps_on_max)).setSelection(5);     // 6 reps
        ((Spinner) editor.findViewById(R.id.pyramid_rest_on_max)).setSelection(4);     // 120 s
        editor.findViewById(R.id.create_pyramid_button).performClick();
        // The pyramid writes its four rows in the background, so the test waits for all four to be
        // staged; saving earlier could store fewer.
        TestUtil.waitFor(() -> count(TEMP) == 4);
        save(editor);

        String order = order("T1");
        // The five original sets keep their order, and the four new ids follow them.
        assertTrue(order, order.startsWith("S1 S2 L1 B1 U1 "));
        String[] added = order.substring("S1 S2 L1 B1 U1 ".length()).split(" ");
        assertEquals(4, added.length);
        // Each entry is weight, reps and rest for one set. Weights 60, 80, 90 and 100 are 60, 80,
        // 90 and 100 % of the 100 typed. Reps are the 6 at the max plus 8, 4, 2 and 0. Rest is 20,
        // 60, 80 and 100 % of the 120 s chosen.
        String[] plan = {"60 14 24", "80 10 72", "90 8 96", "100 6 120"};
        for (int i = 0; i < 4; i++) {
            // The weight comes back as a float string, so it is parsed and truncated so that 60.0
            // compares as 60.
            assertEquals(plan[i], Float.valueOf(value("planned_training_projectile_weight", added[i])).intValue() + " "
                    + value("planned_repetitions_number", added[i]) + " " + value("planned_rest_before", added[i]));
        }
        // Saving leaves nothing staged.
        assertEquals(0, count(TEMP));
    }

    @Test
    public void addsAnExerciseAtTheBeginningWithATechniqueAndAManualSet() throws Exception {
        AppCompatActivity editor = editor(R.id.add_to_beginning, "Standing military press");
        // The technique control appears only once the editor has loaded, so the test waits for it
        // before clicking.
        TestUtil.waitFor(() -> editor.findViewById(R.id.editable_exercise_item_execution_technic_action) != null);
        editor.findViewById(R.id.editable_exercise_item_execution_technic_action).performClick();
        DialogFragment technics = dialog(editor, "EXECUTION_TECHNICS_DIALOG_FRAGMENT_TAG");
        ((EditText) technics.getDialog().findViewById(R.id.execution_technic_edit_text)).setText("Seated");
        technics.getDialog().findViewById(R.id.execution_technics_add_view).performClick();
        // Adding puts the typed technique into the dialog's list; tapping that list entry is what
        // picks it for the exercise.
        TestUtil.waitFor(() -> technics.getDialog().findViewById(R.id.greenwood_list_item_name) != null);
        technics.getDialog().findViewById(R.id.greenwood_list_item_name).performClick();
        TestUtil.settle();

        editor.findViewById(R.id.add_set_button).performClick();
        // saveSet fills weight 50 and reps 12 into the new-set dialog and confirms it.
        saveSet(dialog(editor, "newRepetitionDialogFragment"), "50", "12");
        TestUtil.waitFor(() -> count(TEMP) == 1);
        save(editor);

        // Because the set was added at the beginning, its id leads T1's order.
        String first = order("T1").split(" ")[0];
        assertEquals("military_press", value("set_exercise_id", first));
        assertEquals("Seated", value("execution_technic", first));
        assertEquals("50 12", Float.valueOf(value("planned_training_projectile_weight", first)).intValue()
                + " " + value("planned_repetitions_number", first));
        assertTrue(order("T1").endsWith(" S1 S2 L1 B1 U1"));
        // The new exercise takes the first order weights; the others follow it.
        assertEquals("1", value("repetition_order_weight", first));
        assertEquals("2", value("repetition_order_weight", "S1"));
    }

    @Test
    public void cancellingTheEditorLeavesTheTrainingUnchanged() throws Exception {
        // The 5x5 generator below stages seven sets, and the test waits for all of them, so that
        // cancelling happens with real staged data.
        AppCompatActivity editor = editor(R.id.add_to_end, "Standing military press");
        editor.findViewById(R.id.add_schema_5x5_button).performClick();
        type(editor, R.id.schema_5x5_weight_on_max, "100");
        editor.findViewById(R.id.create_schema_5x5_button).performClick();
        TestUtil.waitFor(() -> count(TEMP) == 7);
        // Back leaves without saving, so T1 must still list only its original five sets.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        TestUtil.settle();
        assertEquals("S1 S2 L1 B1 U1", order("T1"));
    }

    @Test
    public void addsAnExerciseAsASuperset() throws Exception {
        AppCompatActivity editor = editor(R.id.add_to_end, "Standing military press");
        editor.findViewById(R.id.add_superset_button).performClick();
        // The superset button hands over to the superset editor and finishes the exercise editor,
        // so the test takes the started intent and builds that activity itself.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertTrue(editor.isFinishing());
        AppCompatActivity superset = Robolectric.buildActivity(
                com.aldevia.ui.phone.EditTrainingSupersetActivity.class, intent).setup().get();
        TestUtil.settle();
        superset.findViewById(R.id.superset_add_set_added_button).performClick();
        // This first set belongs to the exercise picked in the exercise editor, the military
        // press.
        saveSet(dialog(superset, "newRepetitionDialogFragment"), "60", "8");
        TestUtil.waitFor(() -> count(TEMP) == 1);
        superset.findViewById(R.id.superset_add_exercise_button).performClick();
        // answerPick supplies Lat pulldown as the superset's second exercise.
        answerPick(superset, "Lat pulldown");
        superset.findViewById(R.id.superset_add_set_added_button).performClick();
        saveSet(dialog(superset, "newRepetitionDialogFragment"), "50", "10");
        TestUtil.waitFor(() -> count(TEMP) == 2);
        superset.getSupportActionBar().getCustomView().performClick();
        TestUtil.waitFor(superset::isFinishing);

        String[] added = order("T1").substring("S1 S2 L1 B1 U1 ".length()).split(" ");
        assertEquals(2, added.length);
        assertEquals("military_press", value("set_exercise_id", added[0]));
        assertEquals("lat_pulldown", value("set_exercise_id", added[1]));
        // A shared group id is what ties the two new sets into one superset; its prefix is checked
        // exactly as stored.
        assertEquals(value("group_id", added[0]), value("group_id", added[1]));
        assertTrue(value("group_id", added[0]).startsWith("suprset"));
    }

    @Test
    public void editsAnExerciseBlockInTheEditor() throws Exception {
        section(activity, "Barbell squat").performLongClick();
        action(activity, R.id.menu_edit_exercise);
        TestUtil.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The editor opens on the block's first set, S1.
        assertEquals("S1", intent.getStringExtra("set_repetition_id"));
        // Asking to edit already stages copies of the block's two sets before the editor exists.
        assertEquals(2, count(TEMP));
        AppCompatActivity editor = Robolectric.buildActivity(EditTrainingExerciseActivity.class, intent).setup().get();
        android.widget.ListView sets = (android.widget.ListView) editor.findViewById(android.R.id.list);
        // Waits until the list has drawn enough children for index 2 to exist.
        TestUtil.waitFor(() -> sets.getChildCount() > 3);
        sets.getChildAt(2).findViewById(R.id.extra_button).performClick();     // removes the copy of S2
        TestUtil.waitFor(() -> count(TEMP) == 1);
        editor.findViewById(R.id.add_set_button).performClick();
        saveSet(dialog(editor, "newRepetitionDialogFragment"), "110", "3");
        TestUtil.waitFor(() -> count(TEMP) == 2);
        save(editor);

        // S1 keeps its place, S2 is deleted, the new set follows S1 and the rest follow it.
        String order = order("T1");
        assertTrue(order, order.startsWith("S1 "));
        String added = order.split(" ")[1];
        // plan() gives the planned weight x reps of a set.
        assertEquals("110x3", plan(added));
        assertEquals("S1 " + added + " L1 B1 U1", order);
        // The removed set still has a row after saving, with its repetition_deleted flag at 1.
        assertEquals("1", value("repetition_deleted", "S2"));
    }
}
