/*
 * Robolectric tests of the edit-load dialog on the sets screen, built on SetsScreen's static
 * helpers. openLegs seeds the data and opens the screen before each test. Then editLoad selects
 * the first set, opens the dialog through action_up, raises the weight by a percent, picks a scope
 * and saves, and confirm applies or cancels the pending change. Results are read per set: plan(id)
 * gives the set as weight x reps, value(column, id) gives a raw column, and changed tells whether
 * a training is flagged as having set changes.
 */
package com.aldevia.sets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.shadows.ShadowPostingAsyncQueryHandler;
import com.aldevia.ui.SubsOpenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.aldevia.sets.SetsScreen.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Editing a planned load by percent (trial-gated), applying and cancelling the edited load. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = {ShadowPackageMonitor.class, ShadowPostingAsyncQueryHandler.class})
public class EditLoadTest {
    // Opened again for each test by openLegs; every helper works on it.
    private Activity activity;

    @Before
    public void openLegs() throws Exception {
        // Data must exist before open, or the screen would load nothing.
        data();
        activity = open();
    }

    /** Edit load on the first squat set: weight typed as 110 (+10 %) or the given percent more, in the given scope. */
    private void editLoad(int scopeRadio) throws Exception {
        editLoad(scopeRadio, 10);
    }

    // Waits for the weight field because it fills asynchronously. The new weight is round(w × (100
    // + percent) / 100): 100 with 10 gives 110.0, rounded to 110. The diff label must then show
    // "+10.0%". The scope radio is clicked after typing and before the positive button saves.
    private void editLoad(int scopeRadio, int percent) throws Exception {
        selectSet(activity, 0);
        action(activity, R.id.action_up);
        DialogFragment dialog = dialog(activity, "editLoadDialogFragment");
        TextView weight = (TextView) dialog.getDialog().findViewById(R.id.input_load_dialog_projectile);
        TestUtil.waitFor(() -> weight.getText().length() > 0);
        // For the 5 % call, 100 × 105 / 100f = 105.0, rounded to 105.
        weight.setText(String.valueOf(Math.round(Float.parseFloat(weight.getText().toString()) * (100 + percent) / 100f)));
        assertEquals("+" + percent + ".0%", ((TextView) dialog.getDialog().findViewById(R.id.input_load_dialog_projectile_diff))
                .getText().toString());
        dialog.getDialog().findViewById(scopeRadio).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static boolean changed(String training) {
        // True only when exactly one training row with that id has has_set_changes=1.
        return TestUtil.count(TrainerContract.Trainings.CONTENT_URI, "training_id=? AND has_set_changes=1", training) == 1;
    }

    /** Opens the apply or cancel dialog of the first set, keeps its default scope and confirms. */
    private void confirm(int item, String tag) throws Exception {
        // Two positive presses are needed: one on the fragment's dialog, then one on the latest
        // AlertDialog confirming it; settling lets the provider work finish.
        selectSet(activity, 0);
        action(activity, item);
        press(dialog(activity, tag), DialogInterface.BUTTON_POSITIVE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
    }

    @Test
    public void editsTheLoadOfABlockByPercent() throws Exception {
        editLoad(R.id.edit_dialog_radio_exercise, 5);   // 100 kg + 5 % at the 2.5 step is 105
        // S1 and S2 both change in exercise scope, S1 keeps its old weight of 100 in
        // old_training_projectile_weight, L1 and X2 stay as they were, and T1 is flagged.
        TestUtil.waitFor(() -> plan("S2").equals("105x5"));
        assertEquals("105x5", plan("S1"));
        assertEquals("1", value("has_changes", "S1"));
        assertEquals(100f, Float.parseFloat(value("old_training_projectile_weight", "S1")), 0f);
        assertEquals("150x10", plan("L1"));
        assertEquals("100x5", plan("X2"));
        assertEquals(true, changed("T1"));
    }

    @Test
    public void aRestChangeShowsItsPercentWithTheFraction() throws Exception {
        selectSet(activity, 0);
        action(activity, R.id.action_up);
        DialogFragment dialog = dialog(activity, "editLoadDialogFragment");
        TextView rest = (TextView) dialog.getDialog().findViewById(R.id.input_load_dialog_rest);
        TestUtil.waitFor(() -> rest.getText().length() > 0);
        rest.setText("1:40");                           // 90 s to 100 s is 11.1 % more
        assertEquals("+11.2%", ((TextView) dialog.getDialog().findViewById(R.id.input_load_dialog_rest_diff))
                .getText().toString());
    }

    @Test
    public void cancelsAndAppliesTheEditedLoad() throws Exception {
        // Cancelling returns S1 and S2 to 100x5 and clears both the set flag and T1's flag.
        editLoad(R.id.edit_dialog_radio_exercise);
        TestUtil.waitFor(() -> plan("S2").equals("110x5"));
        confirm(R.id.action_ok_cancel, "cancelEditLoadDialogFragment");
        TestUtil.waitFor(() -> plan("S2").equals("100x5"));
        assertEquals("100x5", plan("S1"));
        assertEquals("0", value("has_changes", "S2"));
        TestUtil.waitFor(() -> !changed("T1"));

        // Applying keeps the new 110x5 and clears has_changes on the sets.
        editLoad(R.id.edit_dialog_radio_exercise);
        TestUtil.waitFor(() -> plan("S2").equals("110x5"));
        confirm(R.id.action_ok_apply, "applyEditLoadDialogFragment");
        TestUtil.waitFor(() -> "0".equals(value("has_changes", "S2")));
        assertEquals("110x5", plan("S1"));
        assertEquals("0", value("has_changes", "S1"));
    }

    @Test
    public void editLoadScopesReachTheTrainingCycleAndProgram() throws Exception {
        // Each wider scope reaches one more set: training scope changes S2 but not X2, cycle scope
        // reaches X2 but not X3, and program scope reaches X3. L1 stays 150x10 throughout.
        editLoad(R.id.edit_dialog_radio_training);
        TestUtil.waitFor(() -> plan("S2").equals("110x5"));
        assertEquals("100x5", plan("X2"));
        editLoad(R.id.edit_dialog_radio_cycle);        // 110 + 10 % = 121, down to the 2.5 step
        TestUtil.waitFor(() -> plan("X2").equals("110x5"));
        assertEquals("120x5", plan("S1"));
        assertEquals("100x5", plan("X3"));
        editLoad(R.id.edit_dialog_radio_program);
        TestUtil.waitFor(() -> plan("X3").equals("110x5"));
        // S1 goes from 120 to 132, down to the 2.5 step at 130; X2 goes from 110 to 121, down to
        // 120.
        assertEquals("130x5", plan("S1"));
        assertEquals("120x5", plan("X2"));
        assertEquals("150x10", plan("L1"));
    }

    @Test
    public void editLoadAfterTheTrialOpensTheStore() throws Exception {
        // peltat is set eight days back and tlct one second back, which the test name ties to a
        // trial that has ended.
        long day = 24L * 3600 * 1000;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("peltat", System.currentTimeMillis() - 8 * day)
                .putLong("tlct", System.currentTimeMillis() - 1000).commit();
        selectSet(activity, 0);
        action(activity, R.id.action_up);
        // No edit dialog opens; its positive button starts SubsOpenActivity, and S1 keeps 100x5.
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubsOpenActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("100x5", plan("S1"));
    }

    @Test
    public void aTempoSetByEditLoadShowsAgainstTheMissingOldTempo() throws Exception {
        selectSet(activity, 0);
        action(activity, R.id.action_up);
        DialogFragment dialog = dialog(activity, "editLoadDialogFragment");
        // The More section must be opened before the set-tempo option and the tempo field can be
        // used.
        dialog.getDialog().findViewById(R.id.train_record_dialog_more).performClick();
        dialog.getDialog().findViewById(R.id.edit_load_dialog_set_tempo_to_this).performClick();
        ((TextView) dialog.getDialog().findViewById(R.id.edit_load_dialog_tempo)).setText("3010");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The tempo is stored as 3010, and old_tempo stays null because the set had no tempo
        // before.
        TestUtil.waitFor(() -> "3010".equals(value("tempo", "S2")));
        assertEquals(null, value("old_tempo", "S2"));

        // The changed set, selected, shows the new tempo against the old one ("-" when none).
        TestUtil.waitFor(() -> "1".equals(value("has_changes", "S1")) && rows(activity).get(1).contains("3010"));
        selectSet(activity, 0);
        // The row view's tag holds its SetViewHolder, which exposes the detail tempo views.
        com.aldevia.ui.SetsListFragment.SetViewHolder row =
                (com.aldevia.ui.SetsListFragment.SetViewHolder) setRow(activity, 0).getTag();
        assertEquals(android.view.View.VISIBLE, row.detailTempoContainerView.getVisibility());
        assertEquals("3010", row.detailTempoView.getText().toString());
        // With no old tempo, the comparison shows "-" in its place.
        assertEquals("- / ", row.detailTempoComparison.getText().toString());
    }
}
