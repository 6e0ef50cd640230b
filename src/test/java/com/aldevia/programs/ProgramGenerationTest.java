/*
 * Robolectric tests of the screen that turns a program template into a user program. The user
 * answers each exercise's maximum (weight, reps or seconds), may swap an exercise through the
 * exercise picker or fill an answer from a base exercise, names the program and creates it. Each
 * test inserts the full-body template and opens the screen. The helpers find list rows by their
 * visible text, scrolling and laying the list out by hand because a ListView holds child views
 * only for rows in view. row and withText are static so the template tests can reuse them.
 */
package com.aldevia.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.StartApp;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract.Exercises;
import com.aldevia.provider.TrainerContract.TrainingCycles;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.TrainingSets;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.ExerciseActivity;
import com.aldevia.ui.ProgramGenerationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Generating a program from a template: answers, exercise swap, autocomplete, earlier answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPackageMonitor.class, qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramGenerationTest {

    /**
     * Both fields are replaced by each open(), so after a reopen the helpers work on the new
     * screen.
     */
    private ProgramGenerationActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        ProgramData.userWithUnit("kg");
        TemplateData.insertFullbody();
        // The template must be stored before the screen opens, since its questions are loaded from
        // it.
        open();
    }

    /** Opens the screen as the template's "create" does. */
    private void open() throws Exception {
        // The screen loads its questions from the template id passed in this extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramGenerationActivity.class)
                .putExtra("com.aldevia.extra.PROGRAM_TEMPLATE_ID", TemplateData.FULLBODY);
        activity = Robolectric.buildActivity(ProgramGenerationActivity.class, intent).setup().get();
        TestUtil.settle();
        list = (ListView) activity.findViewById(android.R.id.list);
        // The questions arrive by query; the last exercise's row means they all have.
        TestUtil.waitFor(() -> row(list, "Plank") != null);
        TestUtil.settle();
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly;
     * contentEquals compares against any CharSequence, spans included. Returns null when no view
     * matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Scrolls the list until a row showing the text is laid out and returns that row. */
    static View row(ListView list, String text) {
        // Position -1 checks the rows already laid out before any scrolling. After each
        // setSelection the list is measured and laid out again at its own size, so the chosen row
        // has a child view before the children are searched. Returns null if no position shows the
        // text.
        for (int position = -1; position < list.getCount(); position++) {
            if (position >= 0) list.setSelection(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            for (int i = 0; i < list.getChildCount(); i++) {
                if (withText(list.getChildAt(i), text) != null) return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Throws a NullPointerException if no row shows the exercise.
     */
    private EditText answer(String exercise, int field) {
        return (EditText) row(list, exercise).findViewById(field);
    }

    /** The change-exercise button through the exercise picker, choosing the named exercise. */
    private void changeExercise(String from, String to) throws Exception {
        row(list, from).findViewById(R.id.change_exercise_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Resolving by action, data and type, and not by component, shows that the pick intent
        // really reaches the exercise picker.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent(pick.getAction()).setDataAndType(pick.getData(), pick.resolveType(activity)), 0);
        assertEquals(ExerciseActivity.class.getName(), info.activityInfo.name);
        // The picker is built from a copy of the pick intent, as if the system had started it.
        Activity picker = Robolectric.buildActivity(ExerciseActivity.class, new Intent(pick)).setup().get();
        TestUtil.settle();
        ListView exercises = (ListView) picker.findViewById(android.R.id.list);
        row(exercises, to).findViewById(R.id.pick_exercise_clicker).performClick();
        // The picker's result code and intent are handed back to the generation screen explicitly,
        // as the answer to the same pick intent.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestUtil.settle();
    }

    private void create(String name) throws Exception {
        // The row found by the create button's text also holds the program name box.
        View footer = row(list, activity.getString(R.string.program_generation_create_button));
        ((EditText) footer.findViewById(R.id.user_profile_name_editbox)).setText(name);
        footer.findViewById(R.id.program_end_button).performClick();
    }

    private void answerAllAndCreate(String name) throws Exception {
        // Barbell squat is swapped first, so the weight answer goes to leg press. The military
        // press answer is filled by autocomplete from bench and not typed.
        changeExercise("Barbell squat", "Leg press");
        answer("Leg press", R.id.answer_max_weight).setText("150");
        // The comma is a decimal mark: the military press value of 37.5 (0.6 x 62.5) expected
        // later only works if this is read as 62.5.
        answer("Barbell bench press", R.id.answer_max_weight).setText("62,5");
        answer("Lat pulldown", R.id.answer_max_weight).setText("60");
        row(list, "Standing military press").findViewById(R.id.autocomplete_exercise_button).performClick();
        TestUtil.settle();
        answer("Push-ups", R.id.answer_max_reps_number).setText("20");
        answer("Plank", R.id.answer_max_execution_time).setText("90");
        create(name);
        // The screen finishes once the program has been created, and only then is the program
        // looked up.
        TestUtil.waitFor(() -> activity.isFinishing());
    }

    @Test
    public void answersGenerateAScaledProgramThatOpens() throws Exception {
        StartApp.show(activity, "program-generation");
        answerAllAndCreate("My program");

        // The new program's id, found by name, is what the started intent and the cycle, training
        // and set checks are matched against.
        String id = ProgramData.programId("My program");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(TrainingPrograms.buildTrainingsUri(id), next.getData());
        assertEquals(1, ProgramData.count(TrainingCycles.CONTENT_URI,
                "parent_program_id=? AND cycle_name=?", id, "Adaptation"));
        assertEquals(1, ProgramData.count(TrainingPrograms.buildTrainingsUri(id), "training_name=?", "Full body A"));
        // Weights: percent of the answer floored to the exercise's step (leg press 5, bench and
        // military press 2.5, lat pulldown 5); the military press answer came from 0.6 x bench
        // (37.5); push-ups and plank: percent of the reps and seconds.
        assertEquals(Arrays.asList("0.0 x 0 rest 90 time 45", "0.0 x 10 rest 90 time 0",
                "110.0 x 8 rest 90 time 0", "27.5 x 8 rest 90 time 0", "40.0 x 10 rest 90 time 0",
                "50.0 x 8 rest 90 time 0"), ProgramData.plannedSets(id));
        // The swap is stored: exactly one set of the new program uses leg_press.
        assertEquals(1, ProgramData.count(TrainingSets.buildRepetitonAllDataUri(),
                "program_id=? AND set_exercise_id=?", id, "leg_press"));
    }

    @Test
    public void earlierAnswersComeBackAndCanBeCopiedFromAProgram() throws Exception {
        answerAllAndCreate("First");
        // Reopening after a creation should fill in the answers given for it.
        open();
        // The latest answers are filled in again.
        EditText bench = answer("Barbell bench press", R.id.answer_max_weight);
        assertEquals("62,5", bench.getText().toString());
        bench.setText("");

        // The copy menu lists existing programs. Picking the first, the only one ("First"), brings
        // back the bench answer of 62,5 that was just cleared.
        shadowOf(activity).clickMenuItem(R.id.menu_select_copy_results);
        TestUtil.settle();
        AlertDialog programs = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(programs).clickOnItem(0);
        TestUtil.settle();
        assertEquals("62,5", answer("Barbell bench press", R.id.answer_max_weight).getText().toString());
    }

    @Test
    public void unansweredOrUnnamedProgramsAreNotGenerated() throws Exception {
        // With only the squat answered, creating must be refused with the not-all-answered toast.
        answer("Barbell squat", R.id.answer_max_weight).setText("100");
        create("Half");
        assertEquals(activity.getString(R.string.program_generation_not_all_answered_toast),
                ShadowToast.getTextOfLatestToast());

        // Every answer is now given but the name is empty, so the empty-name toast follows and no
        // program row is stored.
        for (String exercise : new String[]{"Barbell bench press", "Lat pulldown", "Standing military press"}) {
            answer(exercise, R.id.answer_max_weight).setText("50");
        }
        answer("Push-ups", R.id.answer_max_reps_number).setText("20");
        answer("Plank", R.id.answer_max_execution_time).setText("90");
        create("");
        assertEquals(activity.getString(R.string.program_generation_empty_program_name_toast),
                ShadowToast.getTextOfLatestToast());
        // Settling before the count gives any background insert a chance to run first.
        TestUtil.settle();
        assertEquals(0, ProgramData.count(TrainingPrograms.CONTENT_URI, null));
    }

    @Test
    public void swapAndAutocompleteKeepToTheirRules() throws Exception {
        // The base exercise is not answered yet: nothing to work out from.
        row(list, "Standing military press").findViewById(R.id.autocomplete_exercise_button).performClick();
        assertEquals(activity.getString(R.string.program_generation_exercise_not_answered, "Barbell bench press"),
                ShadowToast.getTextOfLatestToast());
        assertEquals("", answer("Standing military press", R.id.answer_max_weight).getText().toString());

        // A body weight exercise cannot stand in for one with weights.
        Intent result = new Intent().setData(Exercises.buildExerciseUri("pull_ups"));
        // The picker's result is injected directly with pull_ups, a body weight exercise, in place
        // of a weighted one.
        row(list, "Lat pulldown").findViewById(R.id.change_exercise_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        TestUtil.settle();
        // The swap is refused: the toast shows, Lat pulldown keeps its row and no Pull-ups row
        // appears.
        assertEquals(activity.getString(R.string.program_generation_wrong_exercise), ShadowToast.getTextOfLatestToast());
        assertNotNull(row(list, "Lat pulldown"));
        assertNull(row(list, "Pull-ups"));

        // A swapped exercise loses the base exercise link, so no autocomplete is offered.
        changeExercise("Standing military press", "Dumbbell lateral raise");
        // The button is hidden entirely (GONE), not merely disabled.
        assertEquals(View.GONE, row(list, "Dumbbell lateral raise")
                .findViewById(R.id.autocomplete_exercise_button).getVisibility());
    }
}
