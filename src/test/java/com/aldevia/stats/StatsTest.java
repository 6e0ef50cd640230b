/*
 * Tests the stats screen, which lists exercises with recorded results, and the results screen it
 * opens, with the StatsTestData records loaded before each test. Ticking an exercise row starts
 * StatsDataListActivity with the ticked ids in SELECTED_EXERCISES; the tests read that intent from
 * the shadow and build the results activity from it. The checks cover the month-grouped list with
 * gains, unticking, the path from an exercise's detail menu, the landscape chart, deleting a
 * result through the action mode, the help dialog, and keeping one best stats row per exercise and
 * day.
 */
package com.aldevia.stats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.ExerciseDetailActivity;
import com.aldevia.ui.ProgramActivity;
import com.aldevia.ui.StatsActivity;
import com.aldevia.ui.phone.StatsDataListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import static com.aldevia.stats.StatsTestData.app;
import static com.aldevia.stats.StatsTestData.chartTexts;
import static com.aldevia.stats.StatsTestData.clickActionItem;
import static com.aldevia.stats.StatsTestData.clickRow;
import static com.aldevia.stats.StatsTestData.day;
import static com.aldevia.stats.StatsTestData.list;
import static com.aldevia.stats.StatsTestData.row;
import static com.aldevia.stats.StatsTestData.rows;
import static com.aldevia.stats.StatsTestData.stat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer 3 and an exercise's detail menu: best results of the ticked exercises, list and chart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class StatsTest {
    /**
     * Exercise ids as carried in SELECTED_EXERCISES and stored in for_exercise_id.
     */
    private static final String BENCH = "barbell_bench_press";
    private static final String PUSH_UPS = "push_ups";

    /**
     * Runs before each test, so every test starts with the help marked as shown and the recorded
     * sets present.
     */
    @Before
    public void recordSets() throws Exception {
        StatsTestData.started("STATS_HELP_SHOWN");
        StatsTestData.recordSets();
    }

    private static StatsActivity startStats(Intent intent) throws Exception {
        StatsActivity activity = Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
        TestUtil.settle();
        return activity;
    }

    private static Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(StatsDataListActivity.class, intent).setup().get();
        TestUtil.settle();
        return activity;
    }

    /**
     * Returns the intent the click started, or null when the click started nothing, as unticking
     * the last ticked exercise does.
     */
    private static Intent tick(StatsActivity stats, String exerciseName) throws Exception {
        clickRow(list(stats), exerciseName);
        TestUtil.settle();
        return shadowOf(stats).getNextStartedActivity();
    }

    private static HashSet<String> selected(Intent intent) {
        // Compared as a set, so the order of the ids in the extra does not matter.
        return new HashSet<String>(intent.getStringArrayListExtra("SELECTED_EXERCISES"));
    }

    @Test
    public void tickedExercisesShowTheirBestResultsByMonthWithGains() throws Exception {
        ProgramActivity programs = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        TestUtil.settle();
        ListView drawer = (ListView) programs.findViewById(R.id.left_drawer);
        // Clicks drawer position 3 with its child view at index 3, which has to be laid out at
        // this point.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        StatsActivity stats = startStats(shadowOf(programs).getNextStartedActivity());
        // The exercises with results, under their equipment.
        List<String> exercises = rows(list(stats));
        assertTrue(exercises.toString(), exercises.containsAll(Arrays.asList("Barbell", "Barbell bench press",
                "Barbell squat", "Body only", "Push-ups")));

        Intent first = tick(stats, "Barbell bench press");
        assertEquals(StatsDataListActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(new HashSet<String>(Arrays.asList(BENCH)), selected(first));
        // Ticks add up: the second click's intent carries bench press and push-ups.
        Intent both = tick(stats, "Push-ups");
        // Trace for the list below: 110 on Jan 20 is 10 above 100 on Jan 10, 10 days on; 105 on
        // Feb 15 stays below 110 and shows no gain; 115 on Feb 25 is 5 above 110, and Jan 20 to
        // Feb 20 is 31 days, plus 5 makes 36.
        assertEquals(new HashSet<String>(Arrays.asList(BENCH, PUSH_UPS)), selected(both));

        // Newest first under month headers; a result above the exercise's earlier best shows the
        // gain and the days since that best.
        assertEquals(Arrays.asList("February 2024",
                "Barbell bench press", "Feb 25, 2024", "115", "+5.0", "36 days later",
                "Barbell bench press", "Feb 15, 2024", "105",
                "Push-ups", "Feb 12, 2024", "13",
                "January 2024",
                "Barbell bench press", "Jan 20, 2024", "110", "+10.0", "10 days later",
                "Push-ups", "Jan 12, 2024", "17",
                "Barbell bench press", "Jan 10, 2024", "100"), rows(list(start(both))));
    }

    @Test
    public void untickingTheLastExerciseOpensNoResults() throws Exception {
        StatsActivity stats = startStats(new Intent(app(), StatsActivity.class));
        assertEquals(new HashSet<String>(Arrays.asList("barbell_squat")), selected(tick(stats, "Barbell squat")));
        assertTrue(((CheckedTextView) row(list(stats), "Barbell squat")).isChecked());
        // The second click on the same row unticks it, and with nothing left ticked no results
        // screen is started.
        assertNull(tick(stats, "Barbell squat"));
        assertFalse(((CheckedTextView) row(list(stats), "Barbell squat")).isChecked());
    }

    @Test
    public void exerciseDetailMenuShowsThatExercisesResults() throws Exception {
        // A view intent on the bench press exercise URI opens its detail screen.
        Intent view = new Intent(Intent.ACTION_VIEW, TrainerContract.Exercises.buildExerciseUri(BENCH));
        Activity detail = Robolectric.buildActivity(ExerciseDetailActivity.class, view).setup().get();
        TestUtil.settle();
        shadowOf(detail).clickMenuItem(R.id.menu_stats);
        Intent statsIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), statsIntent.getComponent().getClassName());

        // On one pane the stats screen hands straight on to the results, with Up back to it.
        StatsActivity stats = startStats(statsIntent);
        assertTrue(stats.isFinishing());
        Intent results = shadowOf(stats).getNextStartedActivity();
        assertEquals(new HashSet<String>(Arrays.asList(BENCH)), selected(results));
        Intent up = results.getParcelableExtra("com.aldevia.UP_INTENT");
        assertEquals(StatsActivity.class.getName(), up.getComponent().getClassName());
        // Only bench press was handed on, so its best 115 shows and no Push-ups row appears.
        List<String> shown = rows(list(start(results)));
        assertTrue(shown.contains("115"));
        assertFalse(shown.contains("Push-ups"));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeShowsTheResultsAsATimeChart() throws Exception {
        StatsActivity stats = startStats(new Intent(app(), StatsActivity.class));
        tick(stats, "Barbell bench press");
        Activity chart = start(tick(stats, "Push-ups"));
        // The landscape results screen has no android.R.id.list.
        assertNull(chart.findViewById(android.R.id.list));

        List<String> drawn = chartTexts(chart);
        // One series per exercise, titled with its name.
        assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("Barbell bench press", "Push-ups", "01/10/2024")));
        // Values are written on the series of an exercise that set a record, not on one that never did.
        assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("105", "115")));
        assertFalse(drawn.toString(), drawn.contains("17") || drawn.contains("13"));
    }

    @Test
    public void longPressDeletesAResultAndTheGainsFollow() throws Exception {
        StatsActivity stats = startStats(new Intent(app(), StatsActivity.class));
        Activity results = start(tick(stats, "Barbell bench press"));
        row(list(results), "110").performLongClick();
        TestUtil.settle();
        clickActionItem(results, R.id.stats_action_menu_action_delete);
        // Waits until three bench press stats rows remain, one fewer than the four recorded (100,
        // 110, 105 and 115).
        TestUtil.waitFor(() -> TestUtil.count(TrainerContract.Stats.CONTENT_URI, "for_exercise_id=?", BENCH) == 3);
        TestUtil.settle();
        // The list reloads; 105 is now a record over 100, and 115 one over 105.
        assertEquals(Arrays.asList("February 2024",
                "Barbell bench press", "Feb 25, 2024", "115", "+10.0", "10 days later",
                "Barbell bench press", "Feb 15, 2024", "105", "+5.0", "36 days later",
                "January 2024",
                "Barbell bench press", "Jan 10, 2024", "100"), rows(list(results)));
    }

    @Test
    public void helpShowsOnFirstVisitAndFromTheMenu() throws Exception {
        // With the key removed, this start counts as a first visit and shows the help.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("STATS_HELP_SHOWN").commit();
        startStats(new Intent(app(), StatsActivity.class));
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(app().getString(R.string.stats_help_txt),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.dismiss();

        StatsActivity again = startStats(new Intent(app(), StatsActivity.class));
        // No new dialog was shown, so the latest one is still the dismissed help.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(again).clickMenuItem(R.id.menu_stats_help);
        // The menu builds a new dialog instead of reshowing the dismissed one.
        assertNotSame(help, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDayKeepsOnlyTheExercisesBestResult() throws Exception {
        // 120 x 5 and then 117.5 x 8 leave 120, and 122.5 x 1 then replaces it, so for weighted
        // exercises the heavier weight wins whatever the reps.
        stat(BENCH, "#barbell", 120, 5, 0, day(2024, 3, 1) - 6 * 60 * 60 * 1000L);
        stat(BENCH, "#barbell", 117.5f, 8, 0, day(2024, 3, 1));
        assertEquals("120", bestOfMarch1st(BENCH));
        stat(BENCH, "#barbell", 122.5f, 1, 0, day(2024, 3, 1));
        assertEquals("122.5", bestOfMarch1st(BENCH));
        // Body-weight exercises compare all reps of the set: 10 + 4 forced beat 12.
        stat(PUSH_UPS, "#body_only", 0, 12, 0, day(2024, 3, 1));
        stat(PUSH_UPS, "#body_only", 0, 10, 4, day(2024, 3, 1));
        assertEquals("14", bestOfMarch1st(PUSH_UPS));
    }

    /** The best result of the exercise's one stats row of March 1st, 2024, dated at its midnight. */
    private static String bestOfMarch1st(String exerciseId) {
        Cursor c = app().getContentResolver().query(TrainerContract.Stats.CONTENT_URI,
                new String[] {"best_results", "stats_date"}, "for_exercise_id=? AND stats_date>=?",
                new String[] {exerciseId, Long.toString(day(2024, 2, 29))}, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // GregorianCalendar months count from 0, so month 2 is March; the row must be dated at
            // its midnight.
            assertEquals(new GregorianCalendar(2024, 2, 1).getTimeInMillis(), c.getLong(1));
            return c.getString(0);
        } finally {
            c.close();
        }
    }
}
