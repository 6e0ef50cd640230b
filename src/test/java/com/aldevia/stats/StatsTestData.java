package com.aldevia.stats;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.CalculateTrainingTonnageTask;
import com.aldevia.util.UpdateStatisticTask;

import org.achartengine.GraphicalView;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Data and views for the stats and tonnage tests. Stats and tonnage rows are written by the app's
 * own tasks (UpdateStatisticTask, CalculateTrainingTonnageTask); programs, cycles, trainings and
 * sets with the columns the app writes for them.
 */
final class StatsTestData {
    private static final String BENCH = "barbell_bench_press";
    private static int sSetNo;

    private StatsTestData() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Past the first start (a mass unit is chosen), with the screen's help already seen. */
    static void started(String helpShownFlag) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("program_mass_preference", "kg").putBoolean(helpShownFlag, true).commit();
    }

    /**
     * Best results: bench press 100, 110, 105, 115 (Jan 10, Jan 20, Feb 15, Feb 25 2024), push-ups
     * 17 and 13 reps (Jan 12, Feb 12), squat 140 (Jan 5).
     */
    static void recordSets() throws Exception {
        stat(BENCH, "#barbell", 100, 5, 0, day(2024, 1, 10));
        stat(BENCH, "#barbell", 110, 5, 0, day(2024, 1, 20));
        stat(BENCH, "#barbell", 105, 5, 0, day(2024, 2, 15));
        stat(BENCH, "#barbell", 115, 3, 0, day(2024, 2, 25));
        // Body-weight exercises count reps: 12 + 5 forced, then 13.
        stat("push_ups", "#body_only", 0, 12, 5, day(2024, 1, 12));
        stat("push_ups", "#body_only", 0, 13, 0, day(2024, 2, 12));
        stat("barbell_squat", "#barbell", 140, 5, 0, day(2024, 1, 5));
    }

    /**
     * Program Strength: Day A of Week 1 (Jan 10 2024; done 880 of 975 planned), Day B of Week 1
     * (Jan 20; 625 of 1000), Day C of Week 2 (Feb 15; 987.5 of 900). The tonnage task ran in
     * context, the training screens it opens are left unopened.
     */
    static void finishTrainings(Activity context) throws Exception {
        training("Strength", "Week 1", "T1", "Day A");
        set("T1", BENCH, 100, 5, 100, 5, true, false, false);
        set("T1", BENCH, 95, 5, 95, 4, true, false, false);
        // Actual tonnage counts completed sets only, planned tonnage planned sets only.
        training("Strength", "Week 1", "T2", "Day B");
        set("T2", BENCH, 100, 5, 105, 5, true, false, false);
        set("T2", BENCH, 100, 5, 0, 0, false, false, false);
        set("T2", BENCH, 0, 0, 20, 5, true, true, false);
        // Two-handed exercises count twice; deleted sets not at all.
        training("Strength", "Week 2", "T3", "Day C");
        set("T3", "dumbbell_flyes", 20, 10, 25, 10, true, false, false);
        set("T3", BENCH, 100, 5, 97.5f, 5, true, false, false);
        set("T3", BENCH, 200, 5, 200, 5, true, false, true);
        tonnage(context, "T1", day(2024, 1, 10));
        tonnage(context, "T2", day(2024, 1, 20));
        tonnage(context, "T3", day(2024, 2, 15));
        TestUtil.settle();
        while (shadowOf(context).getNextStartedActivity() != null) {
        }
    }

    /** 15:30 local time of the day. */
    static long day(int year, int month, int dayOfMonth) {
        return new GregorianCalendar(year, month - 1, dayOfMonth, 15, 30).getTimeInMillis();
    }

    /** A finished set, recorded as the app does after it. */
    static void stat(String exerciseId, String equipmentType, float weight, int reps, int forcedReps, long time)
            throws Exception {
        new UpdateStatisticTask("set" + (sSetNo++), weight, reps, forcedReps, 0, time, equipmentType, exerciseId)
                .execute().get();
    }

    /** A program, cycle and training (ids P+program, C+cycle, trainingId), as the app creates them. */
    static void training(String program, String cycle, String trainingId, String trainingName) {
        ContentResolver cr = app().getContentResolver();
        long time = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("program_id", "P" + program);
        v.put("program_name", program);
        v.put("program_author_id", "user");
        v.put("chengeable", true);
        v.put("program_weight_unit", "metric");
        v.put("program_order_weight", -1);
        v.put("deleted", false);
        v.put("compleated", false);
        v.put("created_time", time);
        v.put("program_last_update_time", time);
        cr.insert(TrainerContract.TrainingPrograms.CONTENT_URI, v);
        v = new ContentValues();
        v.put("cycle_id", "C" + cycle);
        v.put("cycle_name", cycle);
        v.put("parent_program_id", "P" + program);
        v.put("cycle_function_flag", "normal");
        v.put("cycle_order_weight", 0);
        v.put("cycle_deleted", false);
        v.put("cycle_compleated", false);
        v.put("cycle_last_update_time", time);
        cr.insert(TrainerContract.TrainingCycles.CONTENT_URI, v);
        v = new ContentValues();
        v.put("training_id", trainingId);
        v.put("training_name", trainingName);
        v.put("parent_cycle_id", "C" + cycle);
        v.put("training_function_flag", "normal");
        v.put("training_order_weight", 0);
        v.put("training_deleted", false);
        v.put("training_compleated", true);
        v.put("training_last_update_time", time);
        cr.insert(TrainerContract.Trainings.CONTENT_URI, v);
    }

    /** A set of the training: planned weight x reps, and the weight x reps done. */
    static void set(String trainingId, String exerciseId, float plannedWeight, int plannedReps, float weight, int reps,
            boolean completed, boolean unplanned, boolean deleted) {
        ContentValues v = new ContentValues();
        v.put("set_repetition_id", "set" + (sSetNo++));
        v.put("set_exercise_id", exerciseId);
        v.put("working_set", true);
        v.put("parent_training_id", trainingId);
        v.put("repetition_order_weight", sSetNo);
        v.put("repetition_deleted", deleted);
        v.put("repetition_compleated", completed);
        v.put("unplanned", unplanned);
        v.put("set_last_update_time", System.currentTimeMillis());
        v.put("planned_training_projectile_weight", plannedWeight);
        v.put("planned_repetitions_number", plannedReps);
        v.put("training_projectile_weight", weight);
        v.put("repetitions_number", reps);
        app().getContentResolver().insert(TrainerContract.TrainingSets.CONTENT_URI, v);
    }

    /** The training's tonnage as the app records it when the training ends, dated back to time. */
    static void tonnage(Activity context, String trainingId, long time) throws Exception {
        final int before = TestUtil.count(TrainerContract.Tonnages.CONTENT_URI, null);
        new CalculateTrainingTonnageTask(context).execute(trainingId);
        TestUtil.waitFor(() -> TestUtil.count(TrainerContract.Tonnages.CONTENT_URI, null) > before);
        ContentValues v = new ContentValues();
        v.put("tonnage_created_time", time);
        app().getContentResolver().update(TrainerContract.Tonnages.CONTENT_URI, v, "tonnage_training_id=?",
                new String[] {trainingId});
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts of all rows of the list, visible on the screen or not. */
    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collectTexts(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** The position of the list row that shows the text. */
    static int position(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    static View row(ListView list, String text) {
        return list.getChildAt(position(list, text) - list.getFirstVisiblePosition());
    }

    static void clickRow(ListView list, String text) {
        int position = position(list, text);
        list.performItemClick(row(list, text), position, list.getItemIdAtPosition(position));
    }

    /** Clicks the item of the open action mode. */
    static void clickActionItem(Activity activity, int itemId) {
        ActionMenuItemView item = find(activity.getWindow().getDecorView(), itemId);
        if (item == null) {
            throw new AssertionError("no action item " + itemId);
        }
        item.performClick();
    }

    private static ActionMenuItemView find(View view, int itemId) {
        if (view instanceof ActionMenuItemView && view.isShown()
                && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return (ActionMenuItemView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuItemView found = find(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the topmost chart of the screen draws: axis labels, values, legend. */
    static List<String> chartTexts(Activity activity) {
        List<GraphicalView> charts = new ArrayList<GraphicalView>();
        collectCharts(activity.getWindow().getDecorView(), charts);
        if (charts.isEmpty()) {
            throw new AssertionError("no chart");
        }
        GraphicalView chart = charts.get(charts.size() - 1);
        final List<String> drawn = new ArrayList<String>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        chart.draw(canvas);
        return drawn;
    }

    private static void collectCharts(View view, List<GraphicalView> charts) {
        if (view instanceof GraphicalView) {
            charts.add((GraphicalView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCharts(((ViewGroup) view).getChildAt(i), charts);
            }
        }
    }
}
