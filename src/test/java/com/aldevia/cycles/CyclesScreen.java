/*
 * Builds the standard test data directly through the provider and opens the cycles screen the way
 * a user does. It then gives tests small handles on that screen: rows found by their text,
 * long-press selection, the current action mode, its menu items, and query shortcuts. The UI
 * helpers wait for the screen or let pending work run before returning, so callers can act on the
 * result at once. The action mode is read from the list fragment's private mActionMode field, so
 * select and action depend on that field's name.
 */
package com.aldevia.cycles;

import static com.aldevia.TestUtil.insert;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.CyclesListFragment;
import com.aldevia.ui.ProgramActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the cycles tests: a program "Strength" with cycles Base (started; trainings Legs
 * and Chest) and Peak (training Back), opened as the user does from the programs screen.
 */
final class CyclesScreen {
    private CyclesScreen() {
    }

    static void program() {
        // The mass unit kg is stored before any screen opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("program_mass_preference", "kg").commit();
        // P1 is the program that cycle() always uses as the parent of its rows.
        insert(TrainerContract.TrainingPrograms.CONTENT_URI, "program_id", "P1", "program_name", "Strength",
                "chengeable", true, "program_order_weight", 1, "deleted", false, "compleated", false,
                "created_time", 1000L, "program_last_update_time", 1000L);
    }

    /**
     * Inserts a live, unfinished cycle of P1; weight sets its place in the order, and started is a
     * time in milliseconds, 0 for Peak, which is not started.
     */
    static void cycle(String id, String name, int weight, long started) {
        insert(TrainerContract.TrainingCycles.CONTENT_URI, "cycle_id", id, "cycle_name", name,
                "parent_program_id", "P1", "cycle_function_flag", "normal", "cycle_order_weight", weight,
                "cycle_deleted", false, "cycle_compleated", false, "cycle_started_time", started,
                "cycle_last_update_time", 1000L);
    }

    /**
     * Inserts a live, unfinished training; changed sets has_set_changes.
     */
    static void training(String id, String name, String cycle, int weight, boolean changed) {
        insert(TrainerContract.Trainings.CONTENT_URI, "training_id", id, "training_name", name,
                "parent_cycle_id", cycle, "training_function_flag", "normal", "training_order_weight", weight,
                "training_deleted", false, "training_compleated", false, "has_set_changes", changed,
                "training_last_update_time", 1000L);
    }

    /** A set planned 50 kg x 10; done 60 x 8 when completed; changed ones were 40 x 12. */
    static void set(String id, String training, int weight, boolean completed, boolean unplanned, boolean changed) {
        // Weight is the set's order within the training, and completed, unplanned and changed set
        // the matching flags; the plan, result and old values are the same for every set.
        insert(TrainerContract.TrainingSets.CONTENT_URI, "set_repetition_id", id, "set_exercise_id", "barbell_squat",
                "parent_training_id", training, "working_set", true, "repetition_order_weight", weight,
                "repetition_deleted", false, "repetition_compleated", completed, "unplanned", unplanned,
                "planned_training_projectile_weight", "50", "planned_repetitions_number", 10,
                "training_projectile_weight", "60", "repetitions_number", 8, "has_changes", changed,
                "old_training_projectile_weight", "40", "old_repetitions_number", 12,
                "set_last_update_time", 1000L);
    }

    static void standardProgram() {
        program();
        // Base started 86400000 ms, one day, before now.
        cycle("C1", "Base", 10, System.currentTimeMillis() - 86400000L);
        cycle("C2", "Peak", 20, 0);
        training("T1", "Legs", "C1", 10, false);
        training("T2", "Chest", "C1", 20, true);
        training("T3", "Back", "C2", 10, false);
        set("S1", "T1", 1, true, false, false);
        set("S2", "T1", 2, true, true, false);
        set("S3", "T2", 1, false, false, true);
    }

    /** Starts the app's programs screen and opens the program's trainings from its row. */
    static Activity open() throws Exception {
        // setup() takes the activity through create, start and resume before the button is looked
        // up.
        ProgramActivity programs = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        TestUtil.waitFor(() -> programs.findViewById(R.id.show_trainings_button) != null);
        programs.findViewById(R.id.show_trainings_button).performClick();
        // The click only records the intent, so it is started by hand below.
        Intent intent = shadowOf(programs).getNextStartedActivity();
        Activity cycles = start(programs, intent);
        TestUtil.settle();
        return cycles;
    }

    /** Starts the activity the intent resolves to, as Android does. */
    static Activity start(Activity from, Intent intent) throws Exception {
        // Resolution uses only the intent's action, data and resolved MIME type, so the activity
        // is chosen by its intent filter.
        ResolveInfo info = from.getPackageManager().resolveActivity(new Intent(intent.getAction())
                .setDataAndType(intent.getData(), intent.resolveType(from)), 0);
        // asSubclass throws if the resolved class is not an Activity.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The full intent the programs screen sent is handed to the new activity.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static CyclesListFragment list(Activity activity) {
        // The cycles list is the fragment tagged single_pane.
        return (CyclesListFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("single_pane");
    }

    /** The list row showing the text (a cycle or training name), laid out on screen. */
    static View row(Activity activity, String text) throws Exception {
        ListView list = list(activity).getListView();
        // find sees only rows that are laid out, so the wait covers both loading and layout.
        TestUtil.waitFor(() -> find(list, text) != null);
        return find(list, text);
    }

    private static View find(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // TestUtil.showsText decides whether a child shows the text; the first matching child
            // is returned.
            if (TestUtil.showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Long-presses a cycle row or a training row: opens its action mode. */
    static ActionMode select(Activity activity, String name) throws Exception {
        View row = row(activity, name);
        // Rows that have a primary touch target take the long-press there; other rows take it on
        // the row itself.
        View target = row.findViewById(R.id.primary_touch_target);
        (target != null ? target : row).performLongClick();
        // Returns null if the long-press opened no action mode.
        return actionMode(activity);
    }

    static ActionMode actionMode(Activity activity) throws Exception {
        Field field = CyclesListFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(list(activity));
    }

    /** Taps an item of the open action mode. */
    static void action(Activity activity, int itemId) throws Exception {
        // performIdentifierAction runs the item's action as a tap would.
        actionMode(activity).getMenu().performIdentifierAction(itemId, 0);
        TestUtil.settle();
    }

    static int count(Uri uri, String selection, String... args) {
        return TestUtil.count(uri, selection, args);
    }

    /**
     * Returns the column's value in the first matching row, or null when no row matches.
     */
    static String value(Uri uri, String column, String selection, String... args) {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, selection, args, null);
        String result = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return result;
    }
}
