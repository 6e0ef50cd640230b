/*
 * Clones a template training program into a user-owned program on a background thread, scaling
 * each set's weight, repetitions or execution time from the user's per-exercise progress.
 * doInBackground walks the template tables from the top down: the program, its cycles, each
 * cycle's trainings, then each training's sets. It appends one insert per row to a single batch,
 * then appends the program exercise records and applies everything at once, so nothing is written
 * if any step throws. New ids combine template ids with one shared timestamp, which keeps the
 * parent links between cloned rows consistent. onPostExecute passes the new program id, or null on
 * failure, to the optional callback.
 */
package com.aldevia.util;

import static com.aldevia.util.LogUtils.LOGD;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevia.provider.TrainerContract.TrainingCycles;
import com.aldevia.provider.TrainerContract.TrainingCyclesTemplates;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.TrainingProgramsExercises;
import com.aldevia.provider.TrainerContract.TrainingProgramsTemplates;
import com.aldevia.provider.TrainerContract.TrainingSets;
import com.aldevia.provider.TrainerContract.TrainingSetsTemplates;
import com.aldevia.provider.TrainerContract.Trainings;
import com.aldevia.provider.TrainerContract.TrainingsTemplates;
import com.aldevia.ui.ProgramGenerationFragment.ExerciseProgress;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class GenerateProgramTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = LogUtils.makeLogTag(GenerateProgramTask.class);

    private Context mContext;
    private GenerateProgramCallback mCallback;
    /**
     * Progress entries keyed by exercise id. Every exercise that a template set refers to needs an
     * entry here, and each entry also yields program exercise records at the end.
     */
    private Map<String, ExerciseProgress> mUserProgress;

    public GenerateProgramTask(Context context, GenerateProgramCallback callback, Map<String, ExerciseProgress> userProgress) {
        this.mContext = context;
        this.mCallback = callback;
        this.mUserProgress = userProgress;
    }

    @Override
    protected String doInBackground(String... params){

        try {
            LOGD(TAG, "Id "+params[0]+", name: "+params[1]);
            // params[0] is the template program id and params[1] the name given to the new
            // program.
            String id = params[0];
            String name = params[1];

            // When this is true, the program is stored in imperial units and the imperial step
            // scale is used to round weights.
            Boolean imp = AccountUtils.isLbMassSet(mContext);

            ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
            ContentProviderOperation.Builder builder;

            // A single timestamp serves all new ids and time fields. It keeps the derived ids of
            // one run consistent: template cycle c1 becomes c1 followed by the timestamp, both in
            // the cycle row and in its trainings' parent_cycle_id.
            long currentTime = (new Date()).getTime();
            String mTemplateProgramId = id;

            ContentResolver cr = mContext.getContentResolver();
            Cursor programTemplateCursor = cr.query(TrainingProgramsTemplates.CONTENT_URI, ProgramQuery.PROJECTION,
                    "program_id=?", new String[] {mTemplateProgramId}, null);

            String newProgramId =null;
            //clone program
            if(programTemplateCursor.moveToFirst()){
                // Only the first template row with that id is used; an unknown id closes the
                // cursor and returns null.
                builder = ContentProviderOperation.newInsert(TrainingPrograms.CONTENT_URI);

                // The program id puts the timestamp first and the template id after a separator,
                // so timestamp 1000 and template p1 give 1000-||-p1. The template id is also kept
                // in program_template_id.
                newProgramId = new StringBuilder().append(currentTime).append("-||-").append(programTemplateCursor.getString(0)).toString();
                builder.withValue("program_id", newProgramId);
                builder.withValue("program_template_id", programTemplateCursor.getString(0));
                builder.withValue("program_name", name);
                builder.withValue("program_author_id", programTemplateCursor.getString(1));
                builder.withValue("chengeable", true);
                // Per ProgramQuery.PROJECTION, index 2 reads the full localized info column and
                // index 3 the localized category.
                builder.withValue("program_info", programTemplateCursor.getString(2));
                builder.withValue("program_category", programTemplateCursor.getString(3));
                builder.withValue("program_order_weight", 0);
                builder.withValue("program_promo_pic", programTemplateCursor.getString(4));
                builder.withValue("program_promo_pic_localized", programTemplateCursor.getString(5));
                if (imp){
                    builder.withValue("program_weight_unit", "imperial");
                }else{
                    builder.withValue("program_weight_unit", "metric");
                }
                builder.withValue("deleted", false);
                builder.withValue("compleated", false);
                builder.withValue("created_time", currentTime);
                builder.withValue("program_last_update_time", currentTime);

                batch.add(builder.build());

                //clone cycles
                Cursor cycleTemplateCursor = cr.query(TrainingCyclesTemplates.CONTENT_URI, CycleQuery.PROJECTION,
                        "program_id=?", new String[] {mTemplateProgramId}, null);
                cycleTemplateCursor.moveToFirst();
                // Each template cycle becomes one cycle row under the new program, followed in the
                // batch by its trainings and their sets, so parents always precede their children.
                while (!cycleTemplateCursor.isAfterLast()){
                    String CycleTemplateId = cycleTemplateCursor.getString(0);

                    builder = ContentProviderOperation.newInsert(TrainingCycles.CONTENT_URI);
                    // Cycle ids append the timestamp to the template id without the separator used
                    // for the program id.
                    builder.withValue("cycle_id", new StringBuilder().append(CycleTemplateId).append(currentTime).toString());
                    builder.withValue("cycle_name", cycleTemplateCursor.getString(1));
                    builder.withValue("parent_program_id", newProgramId);
                    builder.withValue("cycle_function_flag", cycleTemplateCursor.getString(3));
                    builder.withValue("cycle_function_text", cycleTemplateCursor.getString(4));
                    builder.withValue("cycle_order_weight", cycleTemplateCursor.getString(5));
                    builder.withValue("cycle_deleted", false);
                    builder.withValue("cycle_compleated", false);
                    builder.withValue("cycle_last_update_time", currentTime);

                    batch.add(builder.build());

                    //clone trainings
                    Cursor trainingTempalteCursor = cr.query(TrainingsTemplates.CONTENT_URI, TrainingQuery.PROJECTION,
                            "cycle_id=?", new String[] {CycleTemplateId}, null);
                    trainingTempalteCursor.moveToFirst();
                    while (!trainingTempalteCursor.isAfterLast()){
                        String trainingTemplateId = trainingTempalteCursor.getString(0);

                        builder = ContentProviderOperation.newInsert(Trainings.CONTENT_URI);
                        builder.withValue("training_id", new StringBuilder().append(trainingTemplateId).append(currentTime).toString());
                        builder.withValue("training_name", trainingTempalteCursor.getString(1));
                        // The parent cycle id is rebuilt the same way as cycle_id above, from the
                        // template cycle id in column 2, so the cloned training points at the
                        // cloned cycle.
                        builder.withValue("parent_cycle_id", new StringBuilder().append(trainingTempalteCursor.getString(2)).append(currentTime).toString());
                        builder.withValue("work_time", trainingTempalteCursor.getString(3));
                        builder.withValue("training_function_flag", trainingTempalteCursor.getString(4));
                        builder.withValue("training_function_text", trainingTempalteCursor.getString(5));
                        builder.withValue("training_order_weight", trainingTempalteCursor.getString(6));
                        builder.withValue("training_deleted", false);
                        builder.withValue("training_compleated", false);
                        builder.withValue("training_last_update_time", currentTime);

                        batch.add(builder.build());

                        //clone training_sets
                        Cursor repetitionsTemplateCursor = cr.query(TrainingSetsTemplates.CONTENT_URI, RepetitionQuery.PROJECTION,
                                "training_id=?", new String[] {trainingTemplateId}, null);
                        repetitionsTemplateCursor.moveToFirst();
                        while (!repetitionsTemplateCursor.isAfterLast()){
                            String repetitionTemplateId = repetitionsTemplateCursor.getString(0);
                            String exerciseId = repetitionsTemplateCursor.getString(1);

                            // ep must be non-null. An exercise id missing from mUserProgress makes
                            // the later dereference throw, and the catch then returns null without
                            // applying the batch.
                            ExerciseProgress ep = mUserProgress.get(exerciseId);

                            builder = ContentProviderOperation.newInsert(TrainingSets.CONTENT_URI);
                            // Use the exercise id from the user's progress
                            builder.withValue("set_repetition_id", new StringBuilder().append(repetitionTemplateId).append(currentTime).toString());
                            builder.withValue("set_exercise_id", ep.exerciseId);

                            builder.withValue("working_set", repetitionsTemplateCursor.getString(6));
                            // Column 9 is the template training id, so adding the timestamp suffix
                            // links the set to the cloned training.
                            builder.withValue("parent_training_id", new StringBuilder().append(repetitionsTemplateCursor.getString(9)).append(currentTime).toString());
                            builder.withValue("repetition_function_flag", repetitionsTemplateCursor.getString(10));
                            builder.withValue("repetition_function_text", repetitionsTemplateCursor.getString(11));
                            builder.withValue("repetition_order_weight", repetitionsTemplateCursor.getString(12));
                            builder.withValue("tempo", repetitionsTemplateCursor.getString(7));
                            builder.withValue("on_time", repetitionsTemplateCursor.getString(8));
                            builder.withValue("repetition_deleted", false);
                            builder.withValue("repetition_compleated", false);
                            builder.withValue("set_last_update_time", currentTime);

                            // ======================================================================
                            // Scale the template's weight, number of reps and execution time
                            // depending on the exercise type

                            // init
                            float trainingProjectileWeight = 0f;
                            int repetitionsNumber = 0;
                            int executionTime = 0;
                            float stepScale = 0f;
                            String scaleString;

                            // parse exercise template data
                            String templateProjectileWeight = repetitionsTemplateCursor.getString(2);
                            // Empty template fields keep their zero defaults. A comma decimal
                            // separator is accepted, so "72,5" parses as 72.5; any other
                            // non-numeric text throws and fails the whole task.
                            if (!TextUtils.isEmpty(templateProjectileWeight))
                                trainingProjectileWeight = Float.valueOf(templateProjectileWeight.replace(",", "."));

                            // Columns 3 and 5 hold the template repetitions and execution time as
                            // whole numbers.
                            String templateReps = repetitionsTemplateCursor.getString(3);
                            if (!TextUtils.isEmpty(templateReps))
                                repetitionsNumber = Integer.valueOf(templateReps);

                            String templateTime = repetitionsTemplateCursor.getString(5);
                            if (!TextUtils.isEmpty(templateTime))
                                executionTime = Integer.valueOf(templateTime);

                            // get step scale
                            scaleString = (imp) ? ep.stepScaleImperial : ep.stepScaleMetric;

                            // With a missing or zero step scale, computed weights are not rounded.
                            if (!TextUtils.isEmpty(scaleString))
                                stepScale = Float.valueOf(scaleString.replace(",", "."));

                            // compute training parameters
                            if ("#ProgramExerciseType_with_variable_weight".equals(ep.exerciseType)){
                                // For variable-weight exercises, the template weight is a
                                // percentage of the user's weight, rounded down to a multiple of
                                // the step scale. Template 80, user 100,5 and step 2.5 give 80.4;
                                // subtracting 80.4 % 2.5 (about 0.4) leaves about 80. Repetitions
                                // and time keep their template values.
                                float userTrainingProjectileWeight = Float.valueOf(ep.userExerciseWight.replace(",", "."));

                                float operationNum = trainingProjectileWeight / 100f * userTrainingProjectileWeight;
                                trainingProjectileWeight = (stepScale > 0f) ? operationNum - (operationNum % stepScale) : operationNum;
                            // ======================================================================
                            } else if ("#ProgramExerciseType_with_own_weight".equals(ep.exerciseType)){
                                // For own-weight exercises only the repetitions scale, as a
                                // percentage of the user's count. The product and division use int
                                // arithmetic, so 12 user reps at template 80 give 960 / 100 = 9
                                // before Math.round sees the value.
                                int userRepetitionsNumber = Integer.valueOf(ep.userExerciseRepsNumber);

                                repetitionsNumber = Math.round(userRepetitionsNumber * repetitionsNumber / 100);
                            // ======================================================================
                            } else if ("#ProgramExerciseType_with_fixed_weight".equals(ep.exerciseType)){
                                // Fixed weight uses the user's weight directly instead of the
                                // template weight, and scales repetitions the same way as the
                                // own-weight case.
                                trainingProjectileWeight = Float.valueOf(ep.userExerciseWight.replace(",", "."));

                                int userRepetitionsNumber = Integer.valueOf(ep.userExerciseRepsNumber);
                                repetitionsNumber = Math.round(userRepetitionsNumber * repetitionsNumber / 100);
                            // ======================================================================
                            } else if ("#ProgramExerciseType_by_time_with_variable_weight".equals(ep.exerciseType)){
                                // Timed variable-weight exercises scale the weight exactly as the
                                // non-timed variant does; execution time keeps the template value.
                                float userTrainingProjectileWeight = Float.valueOf(ep.userExerciseWight.replace(",", "."));

                                float operationNum = trainingProjectileWeight / 100f * userTrainingProjectileWeight;
                                trainingProjectileWeight = (stepScale > 0f) ? operationNum - (operationNum % stepScale) : operationNum;
                            // ======================================================================
                            } else if ("#ProgramExerciseType_by_time_with_own_weight".equals(ep.exerciseType)){
                                // Only execution time scales, as a percentage in int arithmetic:
                                // 40 at template 50 gives 2000 / 100 = 20.
                                int userExecutionTime = Integer.valueOf(ep.userExecutionTime);

                                executionTime = Math.round(userExecutionTime * executionTime / 100);
                            // ======================================================================
                            } else if ("#ProgramExerciseType_by_time_with_fixed_weight".equals(ep.exerciseType)){
                                // The weight comes straight from the user, and execution time
                                // scales as in the case above.
                                trainingProjectileWeight = Float.valueOf(ep.userExerciseWight.replace(",", "."));

                                int userExecutionTime = Integer.valueOf(ep.userExecutionTime);
                                executionTime = Math.round(userExecutionTime * executionTime / 100);
                            }

                            // store values
                            builder.withValue("planned_training_projectile_weight", trainingProjectileWeight);
                            // An exercise type that matches none of the branches stores the
                            // template weight, repetitions and time unchanged.
                            builder.withValue("planned_repetitions_number", repetitionsNumber);

                            // The rest before the set is copied from the template without scaling.
                            builder.withValue("planned_rest_before", repetitionsTemplateCursor.getString(4));

                            builder.withValue("planned_execution_time", executionTime);
                            
                            // ======================================================================

                            batch.add(builder.build());

                            // Cursors are advanced by hand, and each one is closed once its loop
                            // ends.
                            repetitionsTemplateCursor.moveToNext();
                        }
                        repetitionsTemplateCursor.close();

                        trainingTempalteCursor.moveToNext();
                    }
                    trainingTempalteCursor.close();

                    cycleTemplateCursor.moveToNext();
                }
                cycleTemplateCursor.close();
            }else{
                programTemplateCursor.close();
                // No template program was found, so nothing was queued and nothing is written.
                return null;
            }
            programTemplateCursor.close();


                // add new training program exercise
                for (ExerciseProgress ep : mUserProgress.values()) {
                    // Each progress entry gets a program exercise record tied to the new program.
                    // It holds the template settings along with the user's values that were used
                    // for scaling above.
                    builder = ContentProviderOperation.newInsert(TrainingProgramsExercises.CONTENT_URI);
                    builder.withValue("program_id", newProgramId);
                    builder.withValue("exercise_id", ep.exerciseId);
                    builder.withValue("program_exercise_type", ep.exerciseType);
                    builder.withValue("program_exercise_reps_number", ep.exerciseRepsNumber);
                    builder.withValue("program_exercise_execution_time", ep.exerciseExecutionTime);
                    builder.withValue("order_weight", ep.exerciseOrder);
                    builder.withValue("users_training_projectile_weight", ep.userExerciseWight);
                    builder.withValue("users_repetitions_number", ep.userExerciseRepsNumber);
                    builder.withValue("users_execution_time", ep.userExecutionTime);
                    builder.withValue("program_exercise_last_update_time", currentTime);

                    batch.add(builder.build());


                    // update the record without program id or create a new one
                    Cursor cursor = cr.query(TrainingProgramsExercises.CONTENT_URI,
                            new String[]{"_id"},
                            "program_id IS NULL AND exercise_id=? AND program_exercise_type=?",
                            new String[]{ep.exerciseId, ep.exerciseType},
                            null);

                    // The lookup sees only rows already in the database, not inserts queued in
                    // this batch. A row with no program id for this exercise and type gets the
                    // user's latest values; otherwise a record is created with the same fields but
                    // a null program_id.
                    if (cursor.moveToFirst()) {


                        builder = ContentProviderOperation.newUpdate(TrainingProgramsExercises.buildTrainingProgramExercisesUri(cursor.getString(0)));
                        builder.withValue("users_training_projectile_weight", ep.userExerciseWight);
                        builder.withValue("users_repetitions_number", ep.userExerciseRepsNumber);
                        builder.withValue("users_execution_time", ep.userExecutionTime);
                        builder.withValue("program_exercise_last_update_time", currentTime);

                        batch.add(builder.build());
                    } else {

                        builder = ContentProviderOperation.newInsert(TrainingProgramsExercises.CONTENT_URI);
                        builder.withValue("program_id", null);
                        builder.withValue("exercise_id", ep.exerciseId);
                        builder.withValue("program_exercise_type", ep.exerciseType);
                        builder.withValue("program_exercise_reps_number", ep.exerciseRepsNumber);
                        builder.withValue("program_exercise_execution_time", ep.exerciseExecutionTime);
                        builder.withValue("order_weight", ep.exerciseOrder);
                        builder.withValue("users_training_projectile_weight", ep.userExerciseWight);
                        builder.withValue("users_repetitions_number", ep.userExerciseRepsNumber);
                        builder.withValue("users_execution_time", ep.userExecutionTime);
                        builder.withValue("program_exercise_last_update_time", currentTime);

                        batch.add(builder.build());
                    }

                    cursor.close();
                }


            if(!batch.isEmpty()){
                // All queued inserts and updates reach the provider in one applyBatch call, and
                // the new id is returned only after it completes.
                cr.applyBatch("com.aldevia", batch);
            }else{
                return null;
            }

            return newProgramId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any exception; as with an unknown template, the callback then receives
        // null.
        return null;
    }

    @Override
    protected void onPostExecute(String newProgramId) {
        super.onPostExecute(newProgramId);
        // Runs on the UI thread; callers tell success from failure by a non-null id.
        if(mCallback != null){
            mCallback.onProgramGenerated(newProgramId);
        }
    }

    /**
     * The numeric getString indexes in doInBackground depend on the column positions in these
     * projections, so reordering a column means updating those reads.
     */
    private interface ProgramQuery {
        String[] PROJECTION = {
                "program_id",
                "program_author_id",
                "program_info_full_localized",
                "program_category_localized",
                "program_promo_pic",
                "program_promo_pic_localized"
        };
    }

    private interface CycleQuery {
        String[] PROJECTION = {
                "cycle_id",
                "cycle_name_localized",
                "program_id",
                "function_flag",
                "function_text_localized",
                "cycle_order_weight",
        };
    }

    private interface TrainingQuery {
        String[] PROJECTION = {
                "training_id",
                "training_name_localized",
                "cycle_id",
                "work_time",
                "function_flag",
                "function_text_localized",
                "cycle_order_weight",
        };
    }


    /**
     * Columns 0 to 12 are read by index for each set: id, exercise, weight, repetitions, rest,
     * time, working set, tempo, on time, parent training, function flag, function text and order
     * weight.
     */
    private interface RepetitionQuery {
        String[] PROJECTION = {
                "set_repetition_id",
                "exercise_id",
                "training_projectile_weight",
                "repetitions_number",
                "rest_before",
                "execution_time",
                "working_set",
                "tempo",
                "on_time",
                "training_id",
                "function_flag",
                "function_text_localized",
                "set_order_weight",
        };
    }

    public interface GenerateProgramCallback{
        public void onProgramGenerated(String newProgramId);

    }
}
