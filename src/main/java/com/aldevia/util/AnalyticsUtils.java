/*
 * Sends Google Analytics events through the EasyTracker instance about training sessions and about
 * how training programs are created or edited. Each sender builds one event with a fixed category,
 * an action, a label and an optional numeric value, and sends nothing when no tracker instance is
 * returned. Labels that come from a training program id pass through extractProgramTemplateId,
 * which keeps the template part after a "-||-" marker or falls back to "users_program".
 */
package com.aldevia.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AnalyticsUtils {
    /**
     * The value is the rest time in whole seconds; integer division truncates, so 95,500 ms is
     * sent as 95.
     */
    public static void sendRestEvent(Context context, long restTime, String trainingProgramId) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        if (easyTracker != null) {
            easyTracker.send(MapBuilder
                            .createEvent("training",     // Event category (required)
                                    "rest_time",  // Event action (required)
                                    extractProgramTemplateId(trainingProgramId),   // Event label
                                    (restTime / 1000))            // Event value
                            .build()
            );
        }
    }

    /**
     * The value is the training time in whole minutes, truncated twice, so 3,599,999 ms is sent as
     * 59.
     */
    public static void sendTotalTrainingTimeEvent(Context context, long totalTrainingTime, String trainingProgramId) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        if (easyTracker != null) {
            easyTracker.send(MapBuilder
                            .createEvent("training",     // Event category (required)
                                    "total_workout_time",  // Event action (required)
                                    extractProgramTemplateId(trainingProgramId),   // Event label
                                    (totalTrainingTime / 1000 / 60))            // Event value
                            .build()
            );
        }
    }

    /**
     * The template id is sent as the label unchanged, with no value.
     */
    public static void sendTrainingProgramGeneratedFromSurveyEvent(Context context, String programTemplateId) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        if (easyTracker != null) {
            easyTracker.send(MapBuilder
                            .createEvent("training_creation",     // Event category (required)
                                    "program_created_from_survey",  // Event action (required)
                                    programTemplateId,   // Event label
                                    null)            // Event value
                            .build()
            );

        }
    }

    /**
     * Same event as the survey case except for the action, so the two origins can be told apart.
     */
    public static void sendTrainingProgramGeneratedFromListEvent(Context context, String programTemplateId) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        if (easyTracker != null) {
            easyTracker.send(MapBuilder
                            .createEvent("training_creation",     // Event category (required)
                                    "program_created_from_list",  // Event action (required)
                                    programTemplateId,   // Event label
                                    null)            // Event value
                            .build()
            );
        }
    }

    /**
     * Programs built from scratch have no template, so the label is the fixed "users_program".
     */
    public static void sendTrainingProgramGeneratedFromScratchEvent(Context context) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        if (easyTracker != null) {
            easyTracker.send(MapBuilder
                            .createEvent("training_creation",     // Event category (required)
                                    "program_created_from_scratch",  // Event action (required)
                                    "users_program",   // Event label
                                    null)            // Event value
                            .build()
            );
        }
    }

    /**
     * Uses the same fixed label as the from-scratch event, under its own action.
     */
    public static void sendTrainingProgramGeneratedFromInitialEvent(Context context) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        if (easyTracker != null) {
            easyTracker.send(MapBuilder
                            .createEvent("training_creation",     // Event category (required)
                                    "program_created_from_initial",  // Event action (required)
                                    "users_program",   // Event label
                                    null)            // Event value
                            .build()
            );
        }
    }

    /**
     * The caller supplies the action, so edit events share one category but can report any action
     * name.
     */
    public static void sendTrainingProgramEditEvent(Context context, String action, String trainingProgramId) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        if (easyTracker != null) {
            easyTracker.send(MapBuilder
                            .createEvent("training_creation",     // Event category (required)
                                    action,  // Event action (required)
                                    extractProgramTemplateId(trainingProgramId),   // Event label
                                    null)            // Event value
                            .build()
            );

        }

    }

    /**
     * Returns the text after the first "-||-" marker, or "users_program" when the id is null or
     * has no marker. Example: "abc-||-tpl7" finds the marker at index 3, and the substring starts
     * at 3 + 4 = 7, giving "tpl7". A marker at the very end yields an empty label, and any later
     * markers stay in the result.
     */
    private static String extractProgramTemplateId(String trainingProgramId) {
        String programTemplateId = "users_program";

        String identifyingMarker = "-||-";
        int index = -1;
        if (trainingProgramId != null) {
            index = trainingProgramId.indexOf(identifyingMarker);
        }
        if (index != -1) {
            programTemplateId = trainingProgramId.substring(index + identifyingMarker.length(), trainingProgramId.length());
        }

        return programTemplateId;
    }


}
