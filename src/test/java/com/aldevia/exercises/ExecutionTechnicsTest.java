/*
 * Robolectric tests of the execution technics dialog for one exercise. Setup stages a plank set in
 * the temporary training and three technics through the content provider: two for plank and one
 * for push_ups. It then builds the exercise block editor for plank, clicks its execution technic
 * action and keeps the dialog of the tagged fragment. The helpers read the dialog's technics
 * layout: names() returns the row names in display order, and row() finds one row by its name. The
 * tests check which technics are listed and in what order, and how adding, deleting and tapping a
 * technic change the provider's rows and the dialog.
 */
package com.aldevia.exercises;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.phone.EditTrainingExerciseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The execution technics dialog of an exercise, as the exercise block editor opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class ExecutionTechnicsTest {

    private EditTrainingExerciseActivity editor;
    private Dialog dialog;

    /**
     * Writes one technic row straight into the provider, marked not deleted, so the dialog's
     * listing can show it. usedCount sets the order the listing test expects: t2 "Often" with 5
     * comes before t1 "Rarely" with 1.
     */
    private static void insertTechnic(String id, String exerciseId, String name, int usedCount) {
        ContentValues values = new ContentValues();
        values.put("execution_technic_id", id);
        values.put("execution_technic_exercise_id", exerciseId);
        values.put("execution_technic_name", name);
        values.put("execution_technic_used_count", usedCount);
        values.put("execution_technic_deleted", false);
        values.put("execution_technic_last_update_time", 1L);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(TrainerContract.ExecutionTechnics.CONTENT_URI, values);
    }

    @Before
    public void openTheDialogFromTheEditor() throws Exception {
        // Committed synchronously before the editor is built, so the mass unit is already stored
        // when the screen reads preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("program_mass_preference", "kg").commit();
        // A plank set staged in the temporary training, as the editor keeps it while editing.
        ContentValues set = new ContentValues();
        set.put("set_repetition_id", "r1");
        set.put("set_exercise_id", "plank");
        set.put("working_set", true);
        set.put("repetitions_number", 10);
        set.put("parent_training_id", "TEMP_TRAINING_CODE");
        set.put("repetition_order_weight", 1);
        set.put("repetition_deleted", false);
        set.put("repetition_compleated", false);
        set.put("set_last_update_time", 1L);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(TrainerContract.TrainingSets.CONTENT_URI, set);
        // Only t1 and t2 belong to plank. t3 belongs to push_ups and must stay out of the dialog,
        // which is why the tests wait for exactly two rows.
        insertTechnic("t1", "plank", "Rarely", 1);
        insertTechnic("t2", "plank", "Often", 5);
        insertTechnic("t3", "push_ups", "Clap", 9);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTrainingExerciseActivity.class);
        intent.putExtra("parent_training_id", "t1");
        intent.putExtra("set_exercise_id", "plank");
        intent.putExtra("program_weight_unit", "metric");
        editor = Robolectric.buildActivity(EditTrainingExerciseActivity.class, intent).setup().get();
        // The action view only exists after the editor has loaded its data, so clicking it before
        // this wait would fail on a null view.
        TestUtil.waitFor(() -> editor.findViewById(R.id.editable_exercise_item_execution_technic_action) != null);
        editor.findViewById(R.id.editable_exercise_item_execution_technic_action).performClick();
        // Lets the fragment transaction started by the click commit. Without it findFragmentByTag
        // returns null and the cast fails.
        TestUtil.settle();
        dialog = ((DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag("EXECUTION_TECHNICS_DIALOG_FRAGMENT_TAG")).getDialog();
    }

    private LinearLayout rows() {
        return (LinearLayout) dialog.findViewById(R.id.execution_technics_layout);
    }

    /**
     * Order follows the layout's child order, so comparing the result with a list also checks the
     * sort order.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            names.add(((TextView) rows().getChildAt(i).findViewById(R.id.greenwood_list_item_name)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        for (int i = 0; i < rows().getChildCount(); i++) {
            View row = rows().getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.greenwood_list_item_name)).getText().toString())) {
                return row;
            }
        }
        // Fails with the missing name rather than with a null pointer further on.
        throw new AssertionError("no technic " + name);
    }

    @Test
    public void listsTheExercisesTechnicsMostUsedFirst() throws Exception {
        // Rows fill in asynchronously. Two rows means the push_ups technic was filtered out.
        TestUtil.waitFor(() -> rows().getChildCount() == 2);
        assertEquals(Arrays.asList("Often", "Rarely"), names());
        // Row numbers start at 1 and end with a dot.
        assertEquals("1.", ((TextView) rows().getChildAt(0).findViewById(R.id.greenwood_list_item_number)).getText().toString());
    }

    @Test
    public void addDeleteAndApplyATechnic() throws Exception {
        TestUtil.waitFor(() -> rows().getChildCount() == 2);
        ((TextView) dialog.findViewById(R.id.execution_technic_edit_text)).setText("Slow negatives");
        // The text typed into the edit field becomes a new technic for plank.
        dialog.findViewById(R.id.execution_technics_add_view).performClick();
        TestUtil.waitFor(() -> names().contains("Slow negatives"));
        // The query binds the name as a parameter and counts only undeleted plank rows, so exactly
        // one row proves a single insert for this exercise.
        assertEquals(1, TestUtil.count(TrainerContract.ExecutionTechnics.CONTENT_URI,
                "execution_technic_exercise_id='plank' AND execution_technic_name=? AND execution_technic_deleted=0",
                "Slow negatives"));

        // A long press shows the delete button of the row.
        View rarely = row("Rarely");
        View delete = rarely.findViewById(R.id.greenwood_list_item_delete);
        // The delete button stays hidden until the row is long-pressed.
        assertEquals(View.GONE, delete.getVisibility());
        rarely.findViewById(R.id.greenwood_list_item_name).performLongClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        TestUtil.waitFor(() -> !names().contains("Rarely"));
        // After the delete the new technic sits directly below Often.
        assertEquals(Arrays.asList("Often", "Slow negatives"), names());
        // Deleting sets t1's deleted flag to 1. The row stays in the provider, so the count finds
        // it.
        assertEquals(1, TestUtil.count(TrainerContract.ExecutionTechnics.CONTENT_URI,
                "execution_technic_id='t1' AND execution_technic_deleted=1"));

        // Tapping one applies it to the exercise's sets and closes the dialog.
        row("Slow negatives").findViewById(R.id.greenwood_list_item_name).performClick();
        // Tapping writes the technic name into the execution_technic column of the staged set r1.
        // The wait polls the provider until that write lands.
        TestUtil.waitFor(() -> TestUtil.count(TrainerContract.TrainingSets.CONTENT_URI,
                "set_repetition_id='r1' AND execution_technic=?", "Slow negatives") == 1);
        // Applying a technic also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}
