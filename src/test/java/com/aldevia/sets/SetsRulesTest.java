/*
 * Checks the rules under the sets screen's jobs: the weights and reps the editor's generators
 * plan, how the superset generator groups its rounds, the prompts that stop or hold a training
 * start, and how block moves change order weights. Each test starts from data() and open() in
 * @Before. Generator tests open the exercise editor at the end of T1, fill a generator, and read
 * the staged rows under the temporary training code in their order. Start tests set provider rows
 * or shared preferences directly, press start, and check which sets received a start time.
 */
package com.aldevia.sets;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Spinner;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.shadows.ShadowPostingAsyncQueryHandler;
import com.aldevia.ui.SubsOpenActivity;
import com.aldevia.ui.phone.EditTrainingExerciseActivity;
import com.aldevia.ui.phone.EditTrainingSupersetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

import static com.aldevia.TestUtil.popupItem;
import static com.aldevia.sets.SetsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on: generator tables, start branches, block order weights. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = {ShadowPackageMonitor.class, ShadowPostingAsyncQueryHandler.class})
public class SetsRulesTest {
    private static final String TEMP = "parent_training_id='TEMP_TRAINING_CODE' AND repetition_deleted=0";
    private Activity activity;

    @Before
    public void openLegs() throws Exception {
        data();
        activity = open();
    }

    // Always adds at the end through the floating button, then builds the editor from the picked
    // exercise's intent.
    private AppCompatActivity editor(String exercise) throws Exception {
        activity.findViewById(R.id.fab).performClick();
        popupItem(R.id.add_to_end);
        AppCompatActivity editor = Robolectric.buildActivity(EditTrainingExerciseActivity.class,
                pick(activity, exercise)).setup().get();
        TestUtil.settle();
        return editor;
    }

    /** Planned weight x reps of the staged sets, in order, e.g. "60x14 80x10". */
    private static String staged() {
        // Sorting by order weight lists the staged sets in the order the editor gave them.
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SETS,
                new String[]{"planned_training_projectile_weight", "planned_repetitions_number"}, TEMP, null,
                "repetition_order_weight ASC");
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            // The pattern 0.# keeps a decimal only when there is one: 62.5 stays 62.5 and 105.0
            // prints as 105.
            b.append(b.length() == 0 ? "" : " ").append(new java.text.DecimalFormat("0.#").format(c.getFloat(0)))
                    .append('x').append(c.getInt(1));
        }
        c.close();
        return b.toString();
    }

    /** Creates the sets with one master, checks them and deletes them with the header's button. */
    private static void generate(AppCompatActivity editor, int open, int weight, int create, String expected)
            throws Exception {
        // Every generator gets 105 as the max weight, so the expected strings differ only by
        // generator and spinner choices.
        editor.findViewById(open).performClick();
        ((EditText) editor.findViewById(weight)).setText("105");
        editor.findViewById(create).performClick();
        TestUtil.waitFor(() -> count(TEMP) > 0);
        assertEquals(expected, staged());
        // The header's cancel button deletes the staged sets. The wait also requires the generator
        // list to be shown again, so that the next generate call can open another generator.
        editor.findViewById(R.id.exercise_cancel_button).performClick();
        TestUtil.waitFor(() -> count(TEMP) == 0 && editor.findViewById(R.id.masters_container).isShown());
    }

    @Test
    public void mastersPlanWeightsToTheStepAndRepsByTheDrop() throws Exception {
        AppCompatActivity editor = editor("Standing military press");       // step 2.5
        ((Spinner) editor.findViewById(R.id.wave_reps_on_max)).setSelection(5);           // 6 reps
        ((Spinner) editor.findViewById(R.id.wave_sets_quantity)).setSelection(1);         // 5 sets
        // From 105, 60 % is 63, which floors to the 2.5 step as 62.5, with 6+8=14 reps. 80 % is
        // 84, giving 82.5 with 10 reps. The wave then repeats 82.5x10 and ends on 90 %, where 94.5
        // floors to 92.5 with 8 reps.
        generate(editor, R.id.add_wave_button, R.id.wave_weight_on_max, R.id.create_wave_button,
                "62.5x14 82.5x10 105x6 82.5x10 92.5x8");
        ((Spinner) editor.findViewById(R.id.sets_3_reps_on_max)).setSelection(5);
        // The three-set generator has its own reps spinner, also set to 6. Its lead-ins match the
        // wave's, then it repeats the max three times.
        generate(editor, R.id.add_3sets_button, R.id.sets_3_weight_on_max, R.id.create_3sets_button,
                "62.5x14 82.5x10 105x6 105x6 105x6");
        // The 5x5 reps spinner is left untouched; with 5 reps at the max, the lead-ins get 5+8=13
        // and 5+4=9.
        generate(editor, R.id.add_schema_5x5_button, R.id.schema_5x5_weight_on_max, R.id.create_schema_5x5_button,
                "62.5x13 82.5x9 105x5 105x5 105x5 105x5 105x5");
    }

    @Test
    public void mastersAfterTheTrialOpenTheStore() throws Exception {
        // One day in milliseconds.
        long day = 24L * 3600 * 1000;
        // One timestamp is set eight days back and the other one second back, before the generator
        // is used.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("pectat", System.currentTimeMillis() - 8 * day)
                .putLong("tlct", System.currentTimeMillis() - 1000).commit();
        AppCompatActivity editor = editor("Standing military press");
        editor.findViewById(R.id.add_pyramid_button).performClick();
        ((EditText) editor.findViewById(R.id.pyramid_weight_on_max)).setText("100");
        editor.findViewById(R.id.create_pyramid_button).performClick();
        // Creating the pyramid raises an alert instead of staging sets, and the test confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
        assertEquals(0, count(TEMP));
        Intent store = shadowOf(editor).getNextStartedActivity();
        assertEquals(SubsOpenActivity.class.getName(), store.getComponent().getClassName());
        // The store screen is told where it was opened from.
        assertEquals("SHOW_FROM_EXERCISE_CREATION", store.getStringExtra("SHOW_FROM"));
    }

    @Test
    public void theSupersetMasterPlansOneGroupPerRound() throws Exception {
        AppCompatActivity editor = editor("Standing military press");
        editor.findViewById(R.id.add_superset_button).performClick();
        AppCompatActivity superset = Robolectric.buildActivity(EditTrainingSupersetActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        TestUtil.settle();
        superset.findViewById(R.id.superset_add_set_added_button).performClick();
        saveSet(dialog(superset, "newRepetitionDialogFragment"), "60", "8");
        TestUtil.waitFor(() -> count(TEMP) == 1);
        superset.findViewById(R.id.superset_add_exercise_button).performClick();
        answerPick(superset, "Lat pulldown");
        superset.findViewById(R.id.superset_add_set_added_button).performClick();
        saveSet(dialog(superset, "newRepetitionDialogFragment"), "50", "10");
        // Waits until both sets are staged and the superset generator panel is shown, before
        // opening a generator.
        TestUtil.waitFor(() -> count(TEMP) == 2 && superset.findViewById(R.id.superset_creation_masters_container).isShown());

        superset.findViewById(R.id.pyramid_add_button).performClick();
        ((Spinner) superset.findViewById(R.id.pyramid_set_quantity)).setSelection(0);     // 3 rounds
        superset.findViewById(R.id.pyramid_ok_button).performClick();
        // Three rounds of two exercises give six staged sets.
        TestUtil.waitFor(() -> count(TEMP) == 6);
        // 60 % and 80 % of each set, rounded down to the exercise's step (2.5 and 5), one rep
        // more per 5 % below the max.
        assertEquals("35x16 30x18 47.5x12 40x14 60x8 50x10", staged());
        Set<String> groups = new HashSet<>();
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SETS,
                new String[]{"group_id"}, TEMP, null, "repetition_order_weight ASC");
        while (c.moveToNext()) groups.add(c.getString(0));
        c.close();
        // Three distinct group ids means one per round, with both exercises of a round sharing
        // one.
        assertEquals(3, groups.size());
    }

    @Test
    public void startingACompletedTrainingAsksAndClearsItsResultsFirst() throws Exception {
        ContentValues v = new ContentValues();
        v.put("training_compleated", true);
        // Marks T1 completed directly through the provider, and S1 too on the next update.
        RuntimeEnvironment.getApplication().getContentResolver().update(TrainerContract.Trainings.buildTrainingUri("T1"), v, null, null);
        v = new ContentValues();
        v.put("repetition_compleated", true);
        RuntimeEnvironment.getApplication().getContentResolver().update(SETS, v, "set_repetition_id=?", new String[]{"S1"});
        activity.findViewById(R.id.start_training).performClick();
        TestUtil.settle();
        // Start stops at a confirmation, and nothing reaches the player preferences before the
        // answer.
        assertNull(pref("PLAYER_TRAINING"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> value("repetition_started_time", "S1") != null);
        // Confirming clears S1's completion and T1's before the start is logged.
        assertEquals("0", value("repetition_compleated", "S1"));
        assertEquals("T1", pref("PLAYER_TRAINING"));
        assertEquals(1, TestUtil.count(TrainerContract.Trainings.CONTENT_URI, "training_id=? AND training_compleated=0", "T1"));
    }

    @Test
    public void anotherRunningTrainingBlocksTheStartAndTheRunningOneResumesAtThePlayersSet() throws Exception {
        // Puts another training, T2, in the player before start is pressed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PLAYER_TRAINING", "T2").putString("PLAYER_REPETITION", "A1").commit();
        activity.findViewById(R.id.start_training).performClick();
        TestUtil.settle();
        assertEquals(activity.getString(R.string.can_start_one_training),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("T2", pref("PLAYER_TRAINING"));
        // The blocked start writes no start time.
        assertNull(value("repetition_started_time", "S1"));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PLAYER_TRAINING", "T1").putString("PLAYER_REPETITION", "L1").commit();
        activity.findViewById(R.id.start_training).performClick();
        TestUtil.waitFor(() -> value("repetition_started_time", "L1") != null);
        assertEquals("L1", pref("PLAYER_REPETITION"));
        assertNull(value("repetition_started_time", "S1"));
    }

    @Test
    public void aSupersetMovesAndIsRemovedAsOneBlock() throws Exception {
        // B1 and U1 form the superset block, which is the last block in T1.
        section(activity, "Barbell bench press").performLongClick();
        // The last block has nothing below it to pass: moving it down keeps every weight.
        action(activity, R.id.menu_move_exercise_down);
        // Checked without waiting, since nothing should change.
        assertEquals("4 5", value("repetition_order_weight", "B1") + " " + value("repetition_order_weight", "U1"));
        action(activity, R.id.menu_move_exercise_up);
        // Moving up passes the whole L1 block, and B1 and U1 move together.
        TestUtil.waitFor(() -> order("T1").equals("S1 S2 B1 U1 L1"));
        action(activity, R.id.menu_remove_exercise);
        // Removing the superset takes both of its sets.
        TestUtil.waitFor(() -> order("T1").equals("S1 S2 L1"));
    }
}
