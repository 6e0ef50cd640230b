package com.aldevia.programs;

import android.content.ContentValues;

import com.aldevia.provider.TrainerContract;

/**
 * Contents of a bundled template as its download stores them (cycle, training and set templates
 * with their localized names). Weights of variable-weight exercises are percent of the user's
 * answer; reps of own-weight exercises and times of timed ones too.
 */
final class TemplateData {
    static final String FULLBODY = "fullbody_beginner";
    static final String SPLIT = "split_3day_intermediate";

    private TemplateData() {
    }

    /** fullbody_beginner: one cycle, one training, one set of each of its six exercises. */
    static void insertFullbody() {
        cycle(FULLBODY, "fb_c1", "Adaptation");
        training("fb_c1", "fb_t1", "Full body A");
        set("fb_t1", "fb_s1", "barbell_squat", "75", 8, null);
        set("fb_t1", "fb_s2", "barbell_bench_press", "80", 8, null);
        set("fb_t1", "fb_s3", "lat_pulldown", "70", 10, null);
        set("fb_t1", "fb_s4", "military_press", "75", 8, null);
        set("fb_t1", "fb_s5", "push_ups", null, 50, null);
        set("fb_t1", "fb_s6", "plank", null, 0, "50");
    }

    static void cycle(String template, String id, String name) {
        ContentValues c = new ContentValues();
        c.put("cycle_id", id);
        c.put("cycle_name", id);
        c.put("cycle_name_localized", name);
        c.put("program_id", template);
        c.put("cycle_order_weight", 1);
        ProgramData.resolver().insert(TrainerContract.TrainingCyclesTemplates.CONTENT_URI, c);
    }

    static void training(String cycleId, String id, String name) {
        ContentValues t = new ContentValues();
        t.put("training_id", id);
        t.put("training_name", id);
        t.put("training_name_localized", name);
        t.put("cycle_id", cycleId);
        t.put("cycle_order_weight", 1);
        ProgramData.resolver().insert(TrainerContract.TrainingsTemplates.CONTENT_URI, t);
    }

    static void set(String trainingId, String id, String exercise, String weight, int reps, String time) {
        ContentValues s = new ContentValues();
        s.put("set_repetition_id", id);
        s.put("exercise_id", exercise);
        s.put("training_projectile_weight", weight);
        s.put("repetitions_number", reps);
        s.put("execution_time", time);
        s.put("rest_before", 90);
        s.put("working_set", true);
        s.put("training_id", trainingId);
        s.put("set_order_weight", 1);
        ProgramData.resolver().insert(TrainerContract.TrainingSetsTemplates.CONTENT_URI, s);
    }
}
