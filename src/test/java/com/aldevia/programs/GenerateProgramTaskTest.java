/*
 * Runs GenerateProgramTask on a split template with one cycle and one training, using answers
 * keyed by exercise id. It checks the planned sets each exercise type produces and where the
 * answers are stored. setUp builds the template and a kg user; each test adds template sets and
 * answers, then generate runs the task and blocks until its callback fires. The callback's id is
 * null when no program is made, so a separate flag marks completion.
 */
package com.aldevia.programs;

import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.TrainingProgramsExercises;
import com.aldevia.ui.ProgramGenerationFragment.ExerciseProgress;
import com.aldevia.util.GenerateProgramTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** GenerateProgramTask: how each exercise type scales the template's sets. */
@RunWith(RobolectricTestRunner.class)
public class GenerateProgramTaskTest {

    private final Map<String, ExerciseProgress> answers = new HashMap<String, ExerciseProgress>();
    private final String[] generated = new String[1];
    /**
     * Set by the callback even when it passes a null id, which is what lets waitFor end for an
     * unknown template.
     */
    private boolean done;

    @Before
    public void setUp() {
        ProgramData.userWithUnit("kg");
        TemplateData.cycle(TemplateData.SPLIT, "sp_c1", "Cycle");
        TemplateData.training("sp_c1", "sp_t1", "Training");
    }

    private void exercise(String id, String type, String weight, String reps, String time,
            String stepMetric, String stepImperial) {
        // Steps are passed as metric then imperial; the user's weight, reps and time are filled in
        // on the fields afterwards.
        ExerciseProgress progress = new ExerciseProgress(id, id, type, null, null, null, null,
                stepMetric, stepImperial, null, null, null, null, "1");
        progress.userExerciseWight = weight;
        progress.userExerciseRepsNumber = reps;
        progress.userExecutionTime = time;
        answers.put(id, progress);
    }

    private String generate(String template) throws Exception {
        new GenerateProgramTask(RuntimeEnvironment.getApplication(), id -> {
            generated[0] = id;
            done = true;
        }, answers).execute(template, "Generated");
        TestUtil.waitFor(() -> done);
        return generated[0];
    }

    @Test
    public void fixedWeightAndTimedTypesScaleRepsAndTimes() throws Exception {
        TemplateData.set("sp_t1", "sp_s1", "lateral_raise", "5", 80, null);
        TemplateData.set("sp_t1", "sp_s2", "plank", "50", 0, "60");
        TemplateData.set("sp_t1", "sp_s3", "bent_over_row", "10", 0, "75");
        // The weight is typed with a comma: the generated set reads 12.5, while the stored answer
        // keeps "12,5" as entered.
        exercise("lateral_raise", "#ProgramExerciseType_with_fixed_weight", "12,5", "15", null, "1", "2.5");
        exercise("plank", "#ProgramExerciseType_by_time_with_variable_weight", "21", null, null, "2", "5");
        exercise("bent_over_row", "#ProgramExerciseType_by_time_with_fixed_weight", "30", null, "40", "2.5", "5");

        String id = generate(TemplateData.SPLIT);
        // Fixed weight: the user's weight, reps 80 % of 15; timed with variable weight: 50 % of
        // 21 floored to the step 2, time as planned; timed with fixed weight: time 75 % of 40.
        assertEquals(Arrays.asList("10.0 x 0 rest 90 time 60", "12.5 x 12 rest 90 time 0",
                "30.0 x 0 rest 90 time 30"), ProgramData.plannedSets(id));
        // The answers are kept for the program and as the latest answers of each exercise.
        assertEquals(1, ProgramData.count(TrainingProgramsExercises.CONTENT_URI,
                "program_id=? AND exercise_id=? AND users_training_projectile_weight=?", id, "lateral_raise", "12,5"));
        // Each of the three exercises also gets an answer row with no program id, one per
        // exercise.
        assertEquals(3, ProgramData.count(TrainingProgramsExercises.CONTENT_URI, "program_id IS NULL"));
    }

    @Test
    public void poundsUseTheImperialStepAndUnit() throws Exception {
        // The user now weighs in pounds, so the imperial step 5 applies and the program is marked
        // imperial.
        ProgramData.userWithUnit("lb");
        TemplateData.set("sp_t1", "sp_s1", "barbell_squat", "75", 6, null);
        // With the metric step 2.5 the weight would have been 167.5; the 5 lb step gives 165.
        exercise("barbell_squat", "#ProgramExerciseType_with_variable_weight", "225", null, null, "2.5", "5");

        String id = generate(TemplateData.SPLIT);
        // 75 % of 225 lb is 168.75, floored to the 5 lb step.
        assertEquals(Arrays.asList("165.0 x 6 rest 90 time 0"), ProgramData.plannedSets(id));
        assertEquals(1, ProgramData.count(TrainingPrograms.buildTrainingProgramUri(id),
                "program_weight_unit=? AND program_template_id=?", "imperial", TemplateData.SPLIT));
    }

    @Test
    public void withoutAStepTheVariableWeightIsNotRounded() throws Exception {
        TemplateData.set("sp_t1", "sp_s1", "barbell_squat", "75", 6, null);
        // Both steps are empty, so 75 % of 62 stays 46.5.
        exercise("barbell_squat", "#ProgramExerciseType_with_variable_weight", "62", null, null, "", "");
        // 75 % of 62 kg as it is: there is no step to floor it to.
        assertEquals(Arrays.asList("46.5 x 6 rest 90 time 0"), ProgramData.plannedSets(generate(TemplateData.SPLIT)));
    }

    @Test
    public void anUnknownTemplateGeneratesNothing() throws Exception {
        exercise("barbell_squat", "#ProgramExerciseType_with_variable_weight", "100", null, null, "2.5", "5");
        // An unknown template yields a null id and leaves no program rows.
        assertNull(generate("no_such_template"));
        assertEquals(0, ProgramData.count(TrainingPrograms.CONTENT_URI, null));
    }
}
