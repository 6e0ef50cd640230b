/*
 * Builds the fixture data for the sets tests through the content provider and shared preferences,
 * then drives the app from the programs screen to the sets list and offers lookups on that list,
 * its dialogs and its action mode. data() has to run before open(), because open() waits for a
 * "Legs" training row and a "Barbell squat" set row to appear. Some list helpers search only the
 * children the ListView has laid out (find, setRow, section); others build every adapter position
 * afresh (rows, rowOf), so they also reach positions off screen. The database readers (order,
 * plan, value, count) query the sets URI directly, so a test can check stored state after a UI
 * action.
 */
package com.aldevia.sets;

import static com.aldevia.TestUtil.insert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.CyclesListFragment;
import com.aldevia.ui.ProgramActivity;
import com.aldevia.ui.SetsListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the sets tests: program "Strength" (metric), cycle Base with trainings Legs and
 * Arms, cycle Peak with training Back. Legs holds squat S1, S2 (100 kg x 5), leg press L1 (150 x
 * 10) and the superset G1 of bench press B1 (80 x 8) and pull ups U1 (0 x 10); Arms holds curl A1
 * and squat X2, Back row K1 and squat X3 (100 x 5). Legs is opened as the user does: programs
 * screen, the program's trainings, the training row.
 */
final class SetsScreen {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private SetsScreen() {
    }

    /**
     * The sets content URI, used both by the inserts and by every query below.
     */
    static final Uri SETS = TrainerContract.TrainingSets.CONTENT_URI;

    /**
     * Inserts one training under the given cycle id with the given order weight; every other
     * column gets a fixed value: not deleted, not completed, last updated at 1000.
     */
    static void training(String id, String name, String cycle, int weight) {
        insert(TrainerContract.Trainings.CONTENT_URI, "training_id", id, "training_name", name,
                "parent_cycle_id", cycle, "training_function_flag", "normal", "training_order_weight", weight,
                "training_deleted", false, "training_compleated", false, "training_last_update_time", 1000L);
    }

    /**
     * Inserts a working set whose planned and actual weight and reps get the same values, with 90
     * planned rest and 0 actual rest; the weight is a string such as "100" and goes into both
     * weight columns.
     */
    static void set(String id, String training, String exercise, int weight, String kg, int reps, String group) {
        insert(SETS, "set_repetition_id", id, "set_exercise_id", exercise, "parent_training_id", training,
                "working_set", true, "repetition_order_weight", weight, "repetition_deleted", false,
                "repetition_compleated", false, "planned_training_projectile_weight", kg,
                "planned_repetitions_number", reps, "planned_rest_before", 90, "training_projectile_weight", kg,
                "repetitions_number", reps, "rest_before", 0L, "set_last_update_time", 1000L);
        // The group id is written by a separate update keyed on the set id, so a set given "G1"
        // ends up with group_id G1, while null leaves the row as the insert wrote it.
        if (group != null) {
            ContentValues v = new ContentValues();
            v.put("group_id", group);
            RuntimeEnvironment.getApplication().getContentResolver().update(SETS, v, "set_repetition_id=?",
                    new String[]{id});
        }
    }

    /**
     * The preferences are written with commit(), which stores them synchronously, so the mass unit
     * and the three help keys are in place before any activity built later reads them.
     */
    static void data() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("program_mass_preference", "kg").putBoolean("SETS_LIST_HELP_SHOWN", true)
                .putBoolean("SETS_LIST_EXERCISE_EDIT_HELP_SHOWN", true)
                .putBoolean("SETS_LIST_SUPERSET_EDIT_HELP_SHOWN", true).commit();
        // Parent rows go in before the rows that name them: program P1, then cycles C1 and C2 with
        // parent P1, then the trainings and the sets that refer to those ids.
        insert(TrainerContract.TrainingPrograms.CONTENT_URI, "program_id", "P1", "program_name", "Strength",
                "chengeable", true, "program_order_weight", 1, "program_weight_unit", "metric", "deleted", false,
                "compleated", false, "created_time", 1000L, "program_last_update_time", 1000L);
        insert(TrainerContract.TrainingCycles.CONTENT_URI, "cycle_id", "C1", "cycle_name", "Base",
                "parent_program_id", "P1", "cycle_function_flag", "normal", "cycle_order_weight", 10,
                "cycle_deleted", false, "cycle_compleated", false, "cycle_last_update_time", 1000L);
        insert(TrainerContract.TrainingCycles.CONTENT_URI, "cycle_id", "C2", "cycle_name", "Peak",
                "parent_program_id", "P1", "cycle_function_flag", "normal", "cycle_order_weight", 20,
                "cycle_deleted", false, "cycle_compleated", false, "cycle_last_update_time", 1000L);
        // Legs and Arms get order weights 10 and 20 inside C1; Back gets 10 inside C2, so its
        // weight only counts among that cycle's trainings.
        training("T1", "Legs", "C1", 10);
        training("T2", "Arms", "C1", 20);
        // Set order weights restart at 1 in each training; order("T1") sorts by them and so reads
        // "S1 S2 L1 B1 U1", with B1 and U1 sharing group G1.
        training("T3", "Back", "C2", 10);
        set("S1", "T1", "barbell_squat", 1, "100", 5, null);
        set("S2", "T1", "barbell_squat", 2, "100", 5, null);
        set("L1", "T1", "leg_press", 3, "150", 10, null);
        set("B1", "T1", "barbell_bench_press", 4, "80", 8, "G1");
        set("U1", "T1", "pull_ups", 5, "0", 10, "G1");
        set("A1", "T2", "ez_bar_curl", 1, "40", 10, null);
        set("X2", "T2", "barbell_squat", 2, "100", 5, null);
        set("K1", "T3", "bent_over_row", 1, "60", 10, null);
        set("X3", "T3", "barbell_squat", 2, "100", 5, null);
    }

    /** Starts the programs screen, opens the program's trainings and the training "Legs". */
    static Activity open() throws Exception {
        // Under Robolectric a click that starts an activity only records the intent, so each
        // screen after the first is built by start() from the recorded intent.
        ProgramActivity programs = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        // Polls until the button exists before clicking it, because the click would fail on a
        // missing view.
        TestUtil.waitFor(() -> programs.findViewById(R.id.show_trainings_button) != null);
        programs.findViewById(R.id.show_trainings_button).performClick();
        Activity cycles = start(programs, shadowOf(programs).getNextStartedActivity());
        // The trainings list is the ListView of the CyclesListFragment under the tag
        // "single_pane".
        ListView trainings = ((CyclesListFragment) ((FragmentActivity) cycles)
                .getSupportFragmentManager().findFragmentByTag("single_pane")).getListView();
        TestUtil.waitFor(() -> find(trainings, "Legs") != null);
        // Clicks the row's primary_touch_target, the same view a user taps, not the row as a
        // whole.
        find(trainings, "Legs").findViewById(R.id.primary_touch_target).performClick();
        Activity sets = start(cycles, shadowOf(cycles).getNextStartedActivity());
        // The sets screen counts as ready once a row showing "Barbell squat" (S1 or S2) is laid
        // out.
        TestUtil.waitFor(() -> find(list(sets).getListView(), "Barbell squat") != null);
        return sets;
    }

    /** Starts the activity the intent resolves to, as Android does. */
    static Activity start(Activity from, Intent intent) throws Exception {
        // Resolves the activity from the intent's action, data and resolved MIME type only, so the
        // manifest's intent filters choose the class; resolveActivity returns null when nothing
        // matches, and the test then fails at the next line.
        ResolveInfo info = from.getPackageManager().resolveActivity(new Intent(intent.getAction())
                .setDataAndType(intent.getData(), intent.resolveType(from)), 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The new activity gets a copy of the whole original intent, extras included, not the
        // reduced one used for resolving.
        return Robolectric.buildActivity(cls, new Intent(intent)).setup().get();
    }

    /**
     * The cast only works on an activity whose "single_pane" fragment is a SetsListFragment.
     */
    static SetsListFragment list(Activity activity) {
        return (SetsListFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("single_pane");
    }

    /**
     * Only children the ListView has laid out are searched; it returns null when none shows the
     * text, which the waitFor conditions in open() rely on.
     */
    static View find(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestUtil.showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Texts of every list position, built by the list's own adapter (header and footer left out). */
    static List<String> rows(Activity activity) {
        // Builds each position between the header count and the adapter count minus the footers
        // with no convertView, collects that view's visible texts and trims them; TextViews
        // showing "a" and "b" give the row "a b".
        ListView list = list(activity).getListView();
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            StringBuilder b = new StringBuilder();
            texts(adapter.getView(i, null, list), b);
            rows.add(b.toString().trim());
        }
        return rows;
    }

    /**
     * An invisible or gone view is skipped together with all its children, and an empty TextView
     * adds nothing, so only text a user could see ends up in the row.
     */
    private static void texts(View view, StringBuilder b) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            b.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), b);
            }
        }
    }

    /** The n-th set row on screen (0-based), in list order. */
    static View setRow(Activity activity, int n) throws Exception {
        // Settles first so the list is laid out after earlier actions, then counts only children
        // tagged with a SetViewHolder, skipping header rows.
        ListView list = list(activity).getListView();
        TestUtil.settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // n is decremented after each comparison, so n = 1 passes the first set row (1 == 0
            // fails, n becomes 0) and returns the second.
            if (list.getChildAt(i).getTag() instanceof SetsListFragment.SetViewHolder && n-- == 0) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no such set row");
    }

    /** The exercise or superset header row on screen showing the title. */
    static View section(Activity activity, String title) throws Exception {
        ListView list = list(activity).getListView();
        TestUtil.settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The opposite filter to setRow: only rows without a SetViewHolder tag, so a set row
            // showing the same text is never returned.
            if (!(child.getTag() instanceof SetsListFragment.SetViewHolder) && TestUtil.showsText(child, title)) {
                return child;
            }
        }
        throw new AssertionError("no section " + title);
    }

    static ActionMode actionMode(Activity activity) throws Exception {
        // Reads the fragment's private mActionMode field by reflection; the result is null when
        // the field holds no action mode, and action() then fails on it.
        Field field = SetsListFragment.class.getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(list(activity));
    }

    /** Taps an item of the open action mode. */
    static void action(Activity activity, int itemId) throws Exception {
        // performIdentifierAction runs the item as a tap would, and the settle afterwards lets the
        // work it starts finish before the test asserts.
        actionMode(activity).getMenu().performIdentifierAction(itemId, 0);
        TestUtil.settle();
    }

    static String pref(String key) {
        // Returns null when the key has no stored value.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /** Set ids of a training in list order. */
    static String order(String training) {
        // Only sets not marked deleted are listed, in ascending order weight, joined by single
        // spaces; a training with none gives "".
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SETS,
                new String[]{"set_repetition_id"}, "parent_training_id=? AND repetition_deleted=0",
                new String[]{training}, "repetition_order_weight ASC");
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) b.append(b.length() == 0 ? "" : " ").append(c.getString(0));
        c.close();
        return b.toString();
    }

    /**
     * Answers the exercise pick the screen started: opens the exercises screen with the pick intent,
     * taps the exercise's "choose" and hands the result back to the screen.
     */
    static void answerPick(Activity from, String exerciseName) throws Exception {
        // Takes the recorded startActivityForResult request; taking it removes it from the queue,
        // so the next call sees the next request.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        Activity exercises = start(from, request.intent);
        ListView list = (ListView) exercises.findViewById(android.R.id.list);
        // Waits until the exercises list has more than one child before looking for the row.
        TestUtil.waitFor(() -> list.getChildCount() > 1);
        // rowOf builds the row through the adapter, so the exercise is found even if it is
        // scrolled off screen.
        rowOf(list, exerciseName).findViewById(R.id.pick_exercise_clicker).performClick();
        // Delivers the exercises screen's result code and intent back to the caller, matched by
        // the request's intent, as Android does when the picked screen finishes.
        shadowOf(from).receiveResult(request.intent, shadowOf(exercises).getResultCode(),
                shadowOf(exercises).getResultIntent());
        TestUtil.settle();
    }

    /** Answers the sets screen's exercise pick; returns the editor intent it then starts. */
    static Intent pick(Activity activity, String exerciseName) throws Exception {
        answerPick(activity, exerciseName);
        // Waits with peek, which leaves the intent queued, and only then takes it with
        // getNextStartedActivity, so the intent is not consumed while the screen is still working.
        TestUtil.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The list row that shows the text, built by the list's adapter as for scrolling to it. */
    static View rowOf(ListView list, String text) {
        // Each position is built with no convertView and the first match wins; the returned view
        // is newly built for this lookup, not a child of the list, and no match throws
        // AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (TestUtil.showsText(row, text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** The dialog fragment shown under the tag, once its dialog is up. */
    static DialogFragment dialog(Activity activity, String tag) throws Exception {
        // Waits for both the fragment under the tag and its dialog, then looks the fragment up
        // again to return it.
        TestUtil.waitFor(() -> {
            DialogFragment f = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentByTag(tag);
            return f != null && f.getDialog() != null;
        });
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void press(DialogFragment dialog, int button) throws Exception {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        TestUtil.settle();
    }

    /** Fills the set dialog's weight and reps (once its options are built) and presses Save. */
    static void saveSet(DialogFragment dialog, String weight, String reps) throws Exception {
        Dialog d = dialog.getDialog();
        // Only the reps field is waited for; the weight field is then looked up without a wait of
        // its own.
        TestUtil.waitFor(() -> d.findViewById(R.id.set_repetition_positive_reps) != null);
        ((EditText) d.findViewById(R.id.set_repetition_weight)).setText(weight);
        ((EditText) d.findViewById(R.id.set_repetition_positive_reps)).setText(reps);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static void selectSet(Activity activity, int row) throws Exception {
        // The long press goes to the set row's primary_touch_target; actionMode() and action() can
        // then read the fragment's mActionMode field.
        setRow(activity, row).findViewById(R.id.primary_touch_target).performLongClick();
        TestUtil.settle();
    }

    /** Planned weight x reps of a set, e.g. "100x5". */
    static String plan(String id) {
        // The weight is stored as text and truncated by intValue(), so "82.5" gives 82 and S1
        // gives "100x5".
        return Float.valueOf(value("planned_training_projectile_weight", id)).intValue() + "x"
                + value("planned_repetitions_number", id);
    }

    static int count(String selection, String... args) {
        // Forwards to TestUtil.count on the sets URI with the given selection and arguments.
        return TestUtil.count(SETS, selection, args);
    }

    static String value(String column, String setId) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SETS, new String[]{column}, "set_repetition_id=?", new String[]{setId}, null);
        // Returns the column from the first matching row, or null when no set has the id.
        String result = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return result;
    }
}
