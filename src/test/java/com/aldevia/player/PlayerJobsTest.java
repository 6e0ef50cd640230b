/*
 * Robolectric tests for the training player fragment shown over a training's sets screen. Each
 * test starts it through PlayerScreen, taps or swipes the player's views, and checks three things
 * together: which containers are visible, the player state kept in shared preferences, and the
 * rows written through the provider for sets, trainings, stats and tonnages. The helpers view,
 * shown, text, tap and color all read the cached player, so start (or its inline equivalent) must
 * run first. Dialogs are found by tag on the sets activity's fragment manager and confirmed with
 * their positive button. Timer checks read the wall clock, so some tests sleep in real time.
 */
package com.aldevia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.StartApp;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.SubsOpenActivity;
import com.aldevia.ui.TrainingDetailActivity;
import com.aldevia.ui.TrainingPlayerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.aldevia.player.PlayerScreen.SETS;
import static com.aldevia.player.PlayerScreen.prefs;
import static com.aldevia.player.PlayerScreen.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the training player, started from a training's sets screen as the user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = com.aldevia.shadows.ShadowPackageMonitor.class)
public class PlayerJobsTest {
    private FragmentActivity sets;
    private TrainingPlayerFragment player;

    @Before
    public void setUp() {
        PlayerScreen.data();
    }

    private void start() throws Exception {
        sets = PlayerScreen.start();
        player = PlayerScreen.player(sets);
        // Most tests rely on this wait: the collapsed layout is up and names Barbell squat before
        // any tap.
        TestUtil.waitFor(() -> shown(R.id.collapsed_container)
                && "Barbell squat".equals(text(R.id.exercise_name_text_view_collapsed)));
    }

    private View view(int id) {
        return player.getView().findViewById(id);
    }

    /**
     * A view counts as shown only if it and every ancestor up to the player's root are VISIBLE. A
     * visible child inside a GONE container therefore reads as hidden, and a missing id gives
     * false.
     */
    private boolean shown(int id) {
        View v = view(id);
        while (v != null && v.getVisibility() == View.VISIBLE) {
            if (v == player.getView()) return true;
            v = (View) v.getParent();
        }
        return false;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) throws Exception {
        view(id).performClick();
        TestUtil.settle();
    }

    private String state() {
        // Null when unset; the tests see PLAYER_REST, PLAYER_WORKOUT and PLAYER_STOPPED here.
        return prefs().getString("REPETITION_STATE", null);
    }

    private String set(String column, String id) {
        // S1, S2 and L1 are set_repetition_id values from the test data.
        return value(SETS, column, "set_repetition_id=?", id);
    }

    private void endRest() throws Exception {
        tap(R.id.finish_rest_text_view_collapsed);
        // Callers then start from a set in progress, with both the stored state and the execution
        // timer updated.
        TestUtil.waitFor(() -> "PLAYER_WORKOUT".equals(state()) && shown(R.id.execution_time_container_collapsed));
    }

    private DialogFragment dialog(String tag) throws Exception {
        // The fragment is added after the triggering click, so its tag is waited for before the
        // cast.
        TestUtil.waitFor(() -> sets.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) sets.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void fill(DialogFragment dialog, String weight, String reps) {
        ((EditText) dialog.getDialog().findViewById(R.id.user_weight)).setText(weight);
        ((EditText) dialog.getDialog().findViewById(R.id.user_reps)).setText(reps);
    }

    private static void ok(DialogFragment dialog) throws Exception {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
    }

    private static float num(String s) {
        // A missing value becomes -1 so comparisons fail instead of Float.parseFloat throwing;
        // e.g. "105.0" gives 105f.
        return s == null ? -1 : Float.parseFloat(s);
    }

    private int color(int id) {
        return ((TextView) view(id)).getCurrentTextColor();
    }

    private int red() {
        return ContextCompat.getColor(sets, R.color.text_red_color);
    }

    @Test
    public void startShowsFirstSetInRest() throws Exception {
        start();
        StartApp.show(sets, "player-collapsed");
        assertEquals("T1", prefs().getString("PLAYER_TRAINING", null));
        assertEquals("PLAYER_REST", state());
        assertTrue(shown(R.id.rest_time_container_collapsed));
        assertTrue(shown(R.id.pause_button_collapsed));
        assertEquals("1:30", text(R.id.planned_time_text_view_collapsed));
        assertNotNull(set("repetition_started_time", "S1"));
        assertNotNull(value(TrainerContract.Trainings.CONTENT_URI, "training_started_time", "training_id=?", "T1"));
        // Drains the started-services queue until a class name ends in $WorkoutDemonService or the
        // queue is empty, so services started earlier do not fail the check.
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && !service.getComponent().getClassName().endsWith("$WorkoutDemonService"));
        assertNotNull("the workout service is started", service);
    }

    @Test
    public void pauseAndPlay() throws Exception {
        start();
        tap(R.id.pause_button_collapsed);
        TestUtil.waitFor(() -> shown(R.id.play_button_collapsed) && shown(R.id.paused_container_collapsed));
        // Pause stores PLAYER_STOPPED; play returns to PLAYER_REST on the same set.
        assertEquals("PLAYER_STOPPED", state());
        tap(R.id.play_button_collapsed);
        TestUtil.waitFor(() -> shown(R.id.pause_button_collapsed) && shown(R.id.timer_container_collapsed));
        assertEquals("PLAYER_REST", state());
        assertEquals("S1", prefs().getString("PLAYER_REPETITION", null));
    }

    @Test
    public void timersCountAndTurnRedAtThePlannedTime() throws Exception {
        // S1's planned rest and execution become 3 before start; the planned execution then reads
        // "0:03".
        RuntimeEnvironment.getApplication().getContentResolver().update(SETS,
                values("planned_rest_before", 3, "planned_execution_time", 3), "set_repetition_id=?", new String[]{"S1"});
        start();
        // The color before the limit, later compared with the execution timer's color.
        int plain = color(R.id.time_passed_text_view_collapsed);
        assertTrue(plain != red());
        // PLAYER_REST_STARTED is read as a millisecond timestamp, so waiting 3100 ms past it
        // crosses the 3-second plan by 100 ms.
        sleepUntil(prefs().getLong("PLAYER_REST_STARTED", 0) + 3100);
        assertEquals(red(), color(R.id.time_passed_text_view_collapsed));
        assertEquals(red(), color(R.id.minimized_time_passed_text_view));
        // "0:0" means under ten seconds passed, so the red comes from the plan and not from a late
        // tick.
        assertTrue(text(R.id.time_passed_text_view_collapsed).startsWith("0:0"));

        endRest();
        assertEquals("0:03", text(R.id.planned_exec_time_text_view_collapsed));
        assertEquals(plain, color(R.id.execution_time_text_view_collapsed));
        // The execution timer is measured from S1's repetition_started_time in the same way.
        sleepUntil(Long.parseLong(set("repetition_started_time", "S1")) + 3100);
        assertTrue(text(R.id.execution_time_text_view_collapsed).startsWith("0:0"));
        assertEquals(red(), color(R.id.execution_time_text_view_collapsed));
    }

    /** Waits for the wall clock (the player's timers read it), then lets the timers tick. */
    private static void sleepUntil(long time) throws Exception {
        // Math.max keeps the sleep non-negative when the time has passed; the 600 ms idle then
        // runs the posted timer updates.
        Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    @Test
    public void deniedTimerModeFallsBackToThePlayerWithoutTimer() throws Exception {
        long now = System.currentTimeMillis();
        // Stores two timestamps, 8 days and 1 day (86,400,000 ms each) before now, before the
        // screen is built. With these values the player opens in its without-timer layout.
        prefs().edit().putLong("pttat", now - 8 * 86400000L).putLong("tlct", now - 86400000L).commit();
        // start is not used because this test waits for the without-timer container instead.
        sets = PlayerScreen.start();
        player = PlayerScreen.player(sets);
        TestUtil.waitFor(() -> shown(R.id.planned_without_timer_container_collapsed));
        assertTrue(shown(R.id.without_timer_finish_container_collapsed));
        assertEquals(sets.getString(R.string.timer_off_label), text(R.id.minimized_info_label));
        tap(R.id.planned_to_timer_collapsed);
        // Confirming the dialog opens SubsOpenActivity, stores no TIMER_PLANNED_TRAINING_MODE and
        // leaves the layout unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
        Intent store = shadowOf(sets).getNextStartedActivity();
        assertEquals(SubsOpenActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(!prefs().contains("TIMER_PLANNED_TRAINING_MODE"));
        assertTrue(shown(R.id.planned_without_timer_container_collapsed));
    }

    @Test
    public void endRestStartsTheSet() throws Exception {
        start();
        // 50 ms of real rest, so the stored rest_before must be at least 50.
        Thread.sleep(50);
        endRest();
        // Ending rest starts S1 without completing it.
        assertEquals("0", set("repetition_compleated", "S1"));
        assertTrue(Long.parseLong(set("rest_before", "S1")) >= 50);
        assertNull(set("repetition_compleated_time", "S1"));
        assertTrue(shown(R.id.finish_repetition_text_view_collapsed));
    }

    @Test
    public void finishSetWithTheResultsDialog() throws Exception {
        start();
        endRest();
        tap(R.id.finish_repetition_text_view_collapsed);
        DialogFragment results = dialog("RepetitionFinishedDialogFragment");
        // The weight field is prefilled with 100.0 before the test types over it.
        TestUtil.waitFor(() -> "100.0".equals(((EditText) results.getDialog().findViewById(R.id.user_weight))
                .getText().toString()));
        // While the dialog is open the player has already moved to S2 in rest.
        TestUtil.waitFor(() -> "S2".equals(prefs().getString("PLAYER_REPETITION", null)));
        assertEquals("PLAYER_REST", state());
        fill(results, "105", "4");
        ok(results);
        TestUtil.waitFor(() -> "1".equals(set("repetition_compleated", "S1")));
        // The typed values replace the prefilled ones, and the best result follows with 105.
        assertEquals(105f, num(set("training_projectile_weight", "S1")), 0);
        assertEquals("4", set("repetitions_number", "S1"));
        TestUtil.waitFor(() -> num(value(TrainerContract.Stats.CONTENT_URI, "best_results",
                "for_exercise_id=?", "barbell_squat")) == 105f);
        // The adapter's view types for positions 1 and 2 are checked once the list holds 3 items.
        TestUtil.waitFor(() -> player.getListAdapter().getCount() == 3
                && player.getListAdapter().getItemViewType(2) == 1);
        assertEquals(2, player.getListAdapter().getItemViewType(1));
    }

    @Test
    public void finishSetSkippingConfirmations() throws Exception {
        start();
        endRest();
        // This tap stores skip_confirmations and still leaves the player in PLAYER_WORKOUT.
        tap(R.id.edit_results_check_text_view_collapsed);
        assertTrue(prefs().getBoolean("skip_confirmations", false));
        TestUtil.waitFor(() -> "PLAYER_WORKOUT".equals(state()) && shown(R.id.execution_time_container_collapsed));
        tap(R.id.finish_repetition_text_view_collapsed);
        TestUtil.waitFor(() -> "1".equals(set("repetition_compleated", "S1")));
        assertNull(sets.getSupportFragmentManager().findFragmentByTag("RepetitionFinishedDialogFragment"));
        // With no dialog, S1 keeps 100 and 5 as its result, and S2's rest starts.
        assertEquals(100f, num(set("training_projectile_weight", "S1")), 0);
        assertEquals("5", set("repetitions_number", "S1"));
        assertEquals("S2", prefs().getString("PLAYER_REPETITION", null));
        assertEquals("PLAYER_REST", state());
        assertNotNull(set("repetition_rest_started_time", "S2"));
        TestUtil.waitFor(() -> num(value(TrainerContract.Stats.CONTENT_URI, "best_results",
                "for_exercise_id=?", "barbell_squat")) == 100f);
    }

    @Test
    public void finishTrainingCompletesItWritesTonnageAndOpensTheTonnageScreen() throws Exception {
        // Stored before start, so finishing S1 needs no results dialog.
        prefs().edit().putBoolean("skip_confirmations", true).commit();
        start();
        endRest();
        tap(R.id.finish_repetition_text_view_collapsed);
        TestUtil.waitFor(() -> "1".equals(set("repetition_compleated", "S1")));
        tap(R.id.finish_training_in_background_button_collapsed);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
        TestUtil.waitFor(() -> TestUtil.count(TrainerContract.Tonnages.CONTENT_URI, null) == 1);
        assertEquals("1", value(TrainerContract.Trainings.CONTENT_URI, "training_compleated", "training_id=?", "T1"));
        assertEquals("0", value(TrainerContract.TrainingCycles.CONTENT_URI, "cycle_compleated", "cycle_id=?", "C1"));
        // Actual 500 equals 100 × 5, the weight and reps S1 is finished with when confirmations
        // are skipped.
        assertEquals(2500f, num(value(TrainerContract.Tonnages.CONTENT_URI, "planned_value", null)), 0);
        assertEquals(500f, num(value(TrainerContract.Tonnages.CONTENT_URI, "actual_value", null)), 0);
        assertEquals(1, TestUtil.count(TrainerContract.Stats.CONTENT_URI, "for_exercise_id=?", "barbell_squat"));
        // Finishing the training clears PLAYER_TRAINING, hides the player and starts the next
        // screen.
        assertNull(prefs().getString("PLAYER_TRAINING", null));
        TestUtil.waitFor(() -> !shown(R.id.training_player_container));
        Intent next = shadowOf(sets).getNextStartedActivity();
        Activity tonnage = PlayerScreen.open(sets, next);
        assertTrue(tonnage instanceof TrainingDetailActivity);
    }

    @Test
    public void addUnplannedSetByDialogAndSwitchBack() throws Exception {
        start();
        tap(R.id.unplanned_results_button_collapsed);
        // The default 1 means only a stored 0 passes.
        assertEquals(0, prefs().getInt("TIMER_TRAINING_MODE", 1));
        assertTrue(shown(R.id.unplanned_container_collapsed));
        tap(R.id.add_next_set_button_collapsed);
        DialogFragment add = dialog("AddUnplannedSetFragmentTag");
        fill(add, "60", "8");
        ok(add);
        TestUtil.waitFor(() -> TestUtil.count(SETS, "unplanned=1") == 1);
        assertEquals("barbell_squat", value(SETS, "set_exercise_id", "unplanned=1"));
        assertEquals(60f, num(value(SETS, "training_projectile_weight", "unplanned=1")), 0);
        assertEquals("8", value(SETS, "repetitions_number", "unplanned=1"));
        // The new set takes order weight 1; S1 and L1 read 2 and 4.
        assertEquals("1", value(SETS, "repetition_order_weight", "unplanned=1"));
        assertEquals("2", set("repetition_order_weight", "S1"));
        assertEquals("4", set("repetition_order_weight", "L1"));
        tap(R.id.planned_results_button_collapsed);
        // Switching back stores 1, checked against the default 0.
        assertEquals(1, prefs().getInt("TIMER_TRAINING_MODE", 0));
        assertTrue(shown(R.id.planned_with_timer_container_collapsed));
    }

    @Test
    public void addUnplannedSetByPickingAnExercise() throws Exception {
        start();
        tap(R.id.unplanned_results_button_collapsed);
        tap(R.id.add_next_set_button2_collapsed);
        // 1 is the value minimize_button stores in expandMinimizeAndSwipe.
        assertEquals(1, prefs().getInt("PLAYER_STATE", 0));
        Intent pick = shadowOf(sets).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(TrainerContract.Exercises.CONTENT_URI, pick.getData());
        // Delivers the picker's result as ExerciseActivity would, a URI for leg_press.
        shadowOf(sets).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(TrainerContract.Exercises.buildExerciseUri("leg_press")));
        DialogFragment add = dialog("AddUnplannedSetFragmentTag");
        fill(add, "120", "12");
        ok(add);
        TestUtil.waitFor(() -> TestUtil.count(SETS, "unplanned=1") == 1);
        assertEquals("leg_press", value(SETS, "set_exercise_id", "unplanned=1"));
        assertEquals(120f, num(value(SETS, "training_projectile_weight", "unplanned=1")), 0);
    }

    @Test
    public void modesDialogSavesItsOptions() throws Exception {
        start();
        tap(R.id.player_extra_collapsed);
        DialogFragment modes = dialog("TrainingPlayerModesFragmentTag");
        modes.getDialog().findViewById(R.id.automatic_execution_start_checkbox).performClick();
        modes.getDialog().findViewById(R.id.play_countdown_sound_checkbox).performClick();
        modes.getDialog().findViewById(R.id.edit_exercise_result_checkbox).performClick();
        ok(modes);
        // The three clicked boxes become true, while the two default-true reads prove the other
        // keys are stored as false.
        assertTrue(prefs().getBoolean("automatic_execution_start", false));
        assertTrue(prefs().getBoolean("play_countdown_sound", false));
        assertTrue(prefs().getBoolean("skip_confirmations", false));
        assertTrue(!prefs().getBoolean("automatic_execution_finish", true));
        assertTrue(!prefs().getBoolean("vibrate_on_coundown", true));
        TestUtil.waitFor(() -> shown(R.id.automatic_start_container_collapsed));

        tap(R.id.player_extra_collapsed);
        DialogFragment again = dialog("TrainingPlayerModesFragmentTag");
        // Waits until the dialog itself exists and shows, not just the fragment.
        TestUtil.waitFor(() -> again.getDialog() != null && again.getDialog().isShowing());
        again.getDialog().findViewById(R.id.vibrate_timer_checkbox).performClick();
        ((AlertDialog) again.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The default false lets this pass only if Cancel left the key absent or false.
        assertTrue(!prefs().getBoolean("vibrate_on_coundown", false));
    }

    @Test
    public void expandMinimizeAndSwipe() throws Exception {
        start();
        tap(R.id.expand_button);
        // PLAYER_STATE is 2 when expanded, 1 when minimized and 0 when collapsed.
        assertEquals(2, prefs().getInt("PLAYER_STATE", 0));
        assertTrue(shown(R.id.expanded_container) && !shown(R.id.collapsed_container));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        StartApp.show(sets, "player-expanded");
        tap(R.id.keep_in_background_button);
        assertTrue(shown(R.id.collapsed_container) && !shown(R.id.expanded_container));
        tap(R.id.minimize_button);
        assertEquals(1, prefs().getInt("PLAYER_STATE", 0));
        assertTrue(shown(R.id.minimized_container) && !shown(R.id.collapsed_container));
        StartApp.show(sets, "player-minimized");

        // Upward swipes go from minimized to collapsed, then collapsed to expanded; downward ones
        // go from expanded to collapsed, then collapsed to minimized.
        swipe(R.id.minimized_container, 600, 200);
        TestUtil.waitFor(() -> prefs().getInt("PLAYER_STATE", -1) == 0);
        assertTrue(shown(R.id.collapsed_container) && !shown(R.id.minimized_container));
        swipe(R.id.collapsed_container, 900, 300);
        TestUtil.waitFor(() -> prefs().getInt("PLAYER_STATE", -1) == 2);
        assertTrue(shown(R.id.expanded_container));
        swipe(R.id.header_container, 100, 700);
        TestUtil.waitFor(() -> prefs().getInt("PLAYER_STATE", -1) == 0);
        swipe(R.id.collapsed_container, 700, 1200);
        TestUtil.waitFor(() -> prefs().getInt("PLAYER_STATE", -1) == 1);
    }

    /** A quick vertical fling on the view, from fromY to toY (window pixels), then the animation. */
    private void swipe(int id, float fromY, float toY) throws Exception {
        View v = view(id);
        // All events share downTime t at x 300. For 600 to 200, the moves fall at y 520, 440, 360
        // and 280 in 10 ms steps, with UP at 200 after 50 ms.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 300,
                    fromY + (toY - fromY) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, toY, 0));
        // Twenty idles of 100 ms give the animation two seconds of looper time.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    static android.content.ContentValues values(Object... kv) {
        android.content.ContentValues v = new android.content.ContentValues();
        // Keys and values alternate, and each value is cast to Integer, so only int values and an
        // even count work.
        for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], (Integer) kv[i + 1]);
        return v;
    }
}
