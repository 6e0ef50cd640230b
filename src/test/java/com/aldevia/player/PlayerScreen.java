/*
 * Holds the fixture and navigation helpers that the player tests share. data commits preferences
 * and inserts provider rows through set and training. start walks the real screens the way a user
 * does, and each tap only records an intent under Robolectric, so open resolves that intent and
 * builds the activity it names. find and value let tests poll the UI and read single provider
 * cells, since lists and rows fill asynchronously.
 */
package com.aldevia.player;

import static com.aldevia.TestUtil.insert;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.ProgramActivity;
import com.aldevia.ui.TrainingPlayerFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the player tests: program "Strength" (metric) with cycle Base holding training
 * Legs (squat S1 100 kg x 5, S2 100 x 5, leg press L1 150 x 10, planned rest 90 s each) and
 * training Arms (curl A1 40 x 10). Legs is started as the user does: programs screen, the
 * program's trainings, the training row, the start button of its sets screen.
 */
final class PlayerScreen {
    private PlayerScreen() {
    }

    /**
     * The content URI every set insert, update and query in the player tests goes through.
     */
    static final Uri SETS = TrainerContract.TrainingSets.CONTENT_URI;

    /**
     * The player's state keys, such as PLAYER_REPETITION, PLAYER_TRAINING and REPETITION_STATE,
     * live in the application's default preferences.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * weight is the order weight that sorts sets within a training, not kilograms; kg is the
     * planned weight as text. Each set is inserted as a planned, uncompleted working set with a
     * fixed update time.
     */
    static void set(String id, String training, String exercise, int weight, String kg, int reps, int rest) {
        insert(SETS, "set_repetition_id", id, "set_exercise_id", exercise, "parent_training_id", training,
                "working_set", true, "repetition_order_weight", weight, "repetition_deleted", false,
                "repetition_compleated", false, "planned_training_projectile_weight", kg,
                "planned_repetitions_number", reps, "planned_rest_before", rest, "unplanned", false,
                "set_last_update_time", 1000L);
    }

    static void data() {
        // The preferences are committed synchronously before any screen is built, so screens read
        // the kg unit and the three flags from their first frame.
        prefs().edit().putString("program_mass_preference", "kg").putBoolean("SETS_LIST_HELP_SHOWN", true)
                .putBoolean("SETS_LIST_EXERCISE_EDIT_HELP_SHOWN", true)
                .putBoolean("SETS_LIST_SUPERSET_EDIT_HELP_SHOWN", true).commit();
        insert(TrainerContract.TrainingPrograms.CONTENT_URI, "program_id", "P1", "program_name", "Strength",
                "chengeable", true, "program_order_weight", 1, "program_weight_unit", "metric", "deleted", false,
                "compleated", false, "created_time", 1000L, "program_last_update_time", 1000L);
        insert(TrainerContract.TrainingCycles.CONTENT_URI, "cycle_id", "C1", "cycle_name", "Base",
                "parent_program_id", "P1", "cycle_function_flag", "normal", "cycle_order_weight", 10,
                "cycle_deleted", false, "cycle_compleated", false, "cycle_last_update_time", 1000L);
        // The order weights 10 and 20 place Legs before Arms within C1.
        training("T1", "Legs", 10);
        training("T2", "Arms", 20);
        set("S1", "T1", "barbell_squat", 1, "100", 5, 90);
        set("S2", "T1", "barbell_squat", 2, "100", 5, 90);
        set("L1", "T1", "leg_press", 3, "150", 10, 90);
        set("A1", "T2", "ez_bar_curl", 1, "40", 10, 90);
    }

    static void training(String id, String name, int weight) {
        // Every training is placed in cycle C1; tests that need another cycle insert their rows
        // directly.
        insert(TrainerContract.Trainings.CONTENT_URI, "training_id", id, "training_name", name,
                "parent_cycle_id", "C1", "training_function_flag", "normal", "training_order_weight", weight,
                "training_deleted", false, "training_compleated", false, "training_last_update_time", 1000L);
    }

    /** Opens the sets of "Legs" from the programs screen and taps start; returns the sets screen. */
    static FragmentActivity start() throws Exception {
        ProgramActivity programs = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        // The programs list fills after setup, so the button is polled for instead of read at
        // once.
        TestUtil.waitFor(() -> programs.findViewById(R.id.show_trainings_button) != null);
        programs.findViewById(R.id.show_trainings_button).performClick();
        // Under Robolectric the click only records the intent; open turns it into a running
        // activity.
        Activity cycles = open(programs, shadowOf(programs).getNextStartedActivity());
        // The cycles screen keeps its list in the fragment tagged "single_pane", and the training
        // rows are looked up there.
        ListView trainings = ((com.aldevia.ui.CyclesListFragment) ((FragmentActivity) cycles)
                .getSupportFragmentManager().findFragmentByTag("single_pane")).getListView();
        TestUtil.waitFor(() -> find(trainings, "Legs") != null);
        find(trainings, "Legs").findViewById(R.id.primary_touch_target).performClick();
        FragmentActivity sets = (FragmentActivity) open(cycles, shadowOf(cycles).getNextStartedActivity());
        TestUtil.waitFor(() -> sets.findViewById(R.id.start_training) != null);
        sets.findViewById(R.id.start_training).performClick();
        // Starting is confirmed once the player points at S1, the lowest-ordered set of Legs.
        TestUtil.waitFor(() -> "S1".equals(prefs().getString("PLAYER_REPETITION", null)));
        return sets;
    }

    static TrainingPlayerFragment player(FragmentActivity activity) {
        return (TrainingPlayerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.training_player_fragment);
    }

    /** Starts the activity the intent resolves to, as Android does. */
    static Activity open(Activity from, Intent intent) throws Exception {
        // The lookup uses only the action, the data and the resolved MIME type, so the manifest's
        // intent filters pick the activity. If nothing matches, info is null and the next line
        // throws.
        ResolveInfo info = from.getPackageManager().resolveActivity(new Intent(intent.getAction())
                .setDataAndType(intent.getData(), intent.resolveType(from)), 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The activity is built with the original intent, so its data and extras reach the new
        // screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static View find(ListView list, String text) {
        // Only the list's current child views are searched, not the adapter's items, so a row that
        // is not yet laid out yields null and callers poll.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestUtil.showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    static String value(Uri uri, String column, String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, selection, args, null);
        // Returns the first row's column as text, or null when the query matches no row. The
        // cursor is closed either way.
        String result = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return result;
    }
}
