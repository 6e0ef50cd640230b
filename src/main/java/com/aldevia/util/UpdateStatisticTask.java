/*
 * Records a finished set in the per-day statistics table through the app's content resolver, on a
 * background thread. The constructor captures the set's figures along with the application
 * context. doInBackground reduces the finish time to a day key and picks either reps or weight as
 * the result, depending on the equipment type. It then inserts a row for that day and exercise, or
 * updates the existing row when the new result is larger than the stored one.
 */
package com.aldevia.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateStatisticTask extends AsyncTask<String, Integer, Boolean> {
    private Context mContext;
    private String mRepetitionId;
    private int mPositiveRepsNumber;
    private int mForcedRepsNumber;
    private int mNegativeRepsNumber;
    private float mWeight;
    private long mFinishedTime;
    private String mEquipmentType;
    private String mExerciseId;

    public UpdateStatisticTask(String repetitionId, float weight, int positiveRepsNumber, int forcedRepsNumber, int negativeRepsNumber, long finishedTime, String equipmentType, String exerciseId) {
        this.mContext = FitTrainer.getApplicationContextStatic();
        this.mRepetitionId = repetitionId;
        this.mWeight = weight;
        this.mPositiveRepsNumber = positiveRepsNumber;
        this.mForcedRepsNumber = forcedRepsNumber;
        this.mNegativeRepsNumber = negativeRepsNumber;
        this.mFinishedTime = finishedTime;
        this.mEquipmentType = equipmentType;
        this.mExerciseId = exerciseId;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Without a repetition id nothing is written and the task reports false.
        if (TextUtils.isEmpty(mRepetitionId)) {
            return false;
        }

        // All three rep kinds count toward the total: for example, 8 positive + 2 forced + 1
        // negative gives 11.
        int repsNumber = mPositiveRepsNumber + mForcedRepsNumber + mNegativeRepsNumber;

        // Truncate the finish time to the start of its day
        DateFormat fmt = SimpleDateFormat.getDateInstance();
        long timeInMilliseconds = 0;
        try {
            // Formatting and then re-parsing with a date-only format drops the time of day, so
            // sets finished on the same local day share one key; if parsing fails, the key stays
            // 0.
            timeInMilliseconds = fmt.parse(fmt.format(new Date(mFinishedTime))).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String timeString = Long.toString(timeInMilliseconds);

        ContentValues statsValues = new ContentValues();
        statsValues.put("stats_date", timeString);

        // Bodyweight equipment is scored by rep count, and other equipment by weight.
        if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
            statsValues.put("best_results", repsNumber);
        } else {
            statsValues.put("best_results", mWeight);
        }

        statsValues.put("for_exercise_id", mExerciseId);
        statsValues.put("stats_deleted", false);
        statsValues.put("stats_last_update_time", new Date().getTime());
        ContentResolver cr = mContext.getContentResolver();
        // Any existing row for this day and exercise decides between update and insert.
        Cursor cursor = cr.query(TrainerContract.Stats.CONTENT_URI,
                new String[]{"best_results"},
                "stats_date=? AND for_exercise_id=?",
                new String[]{timeString, mExerciseId},
                null);
        if (cursor.moveToFirst()) {
            float oldValue = 0;
            float data = 0;
            try {
                // Despite its name, oldValue holds the new result that is compared against the
                // stored best.
                if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                    oldValue = repsNumber;
                } else {
                    oldValue = mWeight;
                }
                // A null or unparsable stored value leaves data at 0, so any positive new result
                // replaces it.
                if (cursor.getString(0) != null) data = Float.parseFloat(cursor.getString(0));
            } catch (NumberFormatException e) {
            }
            // Only overwrite the stored result when the new one is better
            if (oldValue > data) {
                cr.update(TrainerContract.Stats.CONTENT_URI, statsValues,
                        "stats_date=? AND for_exercise_id=?",
                        new String[]{timeString, mExerciseId});
            }
        } else {
            // With no row for the day yet, the full values are inserted.
            cr.insert(TrainerContract.Stats.CONTENT_URI, statsValues);
        }
        cursor.close();
        return true;
    }

}
