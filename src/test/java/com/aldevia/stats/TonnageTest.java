/*
 * Tests the tonnage screen. Each test starts from the three finished Strength trainings that the
 * shared setup records through the app's own tonnage task. It then opens TonnagesActivity from the
 * drawer, from a program's menu or directly, and checks the monthly list, the landscape chart, row
 * taps, deleting with a long press, the help dialog and the detail screen that a finished training
 * opens. All checks read what the screen renders, or the intents it starts, instead of the
 * provider's rows.
 */
package com.aldevia.stats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.CycleActivity;
import com.aldevia.ui.ProgramActivity;
import com.aldevia.ui.SetActivity;
import com.aldevia.ui.TonnagesActivity;
import com.aldevia.ui.TrainingDetailActivity;
import com.aldevia.util.CalculateTrainingTonnageTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static com.aldevia.stats.StatsTestData.app;
import static com.aldevia.stats.StatsTestData.chartTexts;
import static com.aldevia.stats.StatsTestData.clickActionItem;
import static com.aldevia.stats.StatsTestData.list;
import static com.aldevia.stats.StatsTestData.row;
import static com.aldevia.stats.StatsTestData.rows;
import static com.aldevia.stats.StatsTestData.texts;
import static com.aldevia.stats.StatsTestData.training;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer 4: the tonnage of the finished trainings, list and chart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class TonnageTest {
    /**
     * The help flag is stored as seen, so no help dialog covers the list in tests other than the
     * help test. The ProgramActivity only serves as the context for the tonnage task, and the
     * activities that task starts are drained, so a test's getNextStartedActivity sees only its
     * own.
     */
    @Before
    public void finishTrainings() throws Exception {
        StatsTestData.started("TONNAGES_HELP_SHOWN");
        Activity player = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        StatsTestData.finishTrainings(player);
    }

    /**
     * The activity is started from the given intent, and settle() lets its asynchronous loading
     * finish before any test reads rows or the chart.
     */
    private static TonnagesActivity startTonnages(Intent intent) throws Exception {
        TonnagesActivity activity = Robolectric.buildActivity(TonnagesActivity.class, intent).setup().get();
        TestUtil.settle();
        return activity;
    }

    @Test
    public void tonnageListsTrainingsByMonthWithActualPlannedAndRecordGains() throws Exception {
        ProgramActivity programs = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        TestUtil.settle();
        ListView drawer = (ListView) programs.findViewById(R.id.left_drawer);
        // Position 4 of the drawer is the tonnage entry. The drawer's child 4 is used as the row,
        // which matches the position only while the drawer is scrolled to the top. The click only
        // records a start request, so the captured intent is launched by hand on the next line.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        TonnagesActivity tonnages = startTonnages(shadowOf(programs).getNextStartedActivity());

        // Months run newest first, and trainings within a month run newest first too. The gain row
        // appears only when a training beats the best done tonnage before it. Day C's 987.5 beats
        // Day A's 880 by 107.5, and Jan 10 to Feb 15 is 21 + 15 = 36 days. Day B's 625 beats
        // nothing, so it gets no gain row.
        assertEquals(Arrays.asList("February 2024",
                "Strength > Week 2 > Day C", "Feb 15, 2024", "Done:", "987.5", "Planned:", "900",
                "+107.5", "36 days later",
                "January 2024",
                "Strength > Week 1 > Day B", "Jan 20, 2024", "Done:", "625", "Planned:", "1000",
                "Strength > Week 1 > Day A", "Jan 10, 2024", "Done:", "880", "Planned:", "975"),
                rows(list(tonnages)));
    }

    @Test
    public void programTonnageListsOnlyThatProgramsTrainings() throws Exception {
        // This is a second program, Home, with one training whose only set is 100 x 5. Planned and
        // done are therefore both 500, and its tonnage is dated Feb 20.
        training("Home", "Block", "T5", "Legs day");
        StatsTestData.set("T5", "barbell_squat", 100, 5, 100, 5, true, false, false);
        Activity player = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        StatsTestData.tonnage(player, "T5", StatsTestData.day(2024, 2, 20));
        // The program's trainings URI uses the id "P" + program name that training() builds. The
        // program's tonnage menu item must then list Home's training and none of Strength's.
        Activity cycles = Robolectric.buildActivity(CycleActivity.class, new Intent(Intent.ACTION_VIEW,
                TrainerContract.TrainingPrograms.buildTrainingsUri("PHome"))).setup().get();
        TestUtil.settle();
        shadowOf(cycles).clickMenuItem(R.id.menu_program_tonnage);
        TonnagesActivity tonnages = startTonnages(shadowOf(cycles).getNextStartedActivity());

        assertEquals(Arrays.asList("February 2024",
                "Home > Block > Legs day", "Feb 20, 2024", "Done:", "500", "Planned:", "500"),
                rows(list(tonnages)));
    }

    @Test
    public void finishingATrainingOpensItsDetailWithItsTonnage() throws Exception {
        training("Strength", "Week 2", "T4", "Day D");
        StatsTestData.set("T4", "barbell_squat", 100, 5, 100, 4, true, false, false);
        Activity player = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        // get() waits until the task's background work is over. settle() then runs the work that
        // follows on the main thread, which starts the detail screen.
        new CalculateTrainingTonnageTask(player).execute("T4").get();
        TestUtil.settle();
        Intent detail = shadowOf(player).getNextStartedActivity();
        // Planned 100 x 5 gives 500, done 100 x 4 gives 400. Both must appear on the detail screen
        // next to the training's name.
        assertEquals(TrainerContract.Trainings.buildTrainingTonnages("T4"), detail.getData());

        // Resolving the intent's action, data and MIME type through the package manager checks
        // that the manifest sends this URI to TrainingDetailActivity, not just that some intent
        // was started.
        ResolveInfo target = app().getPackageManager().resolveActivity(
                new Intent(detail.getAction()).setDataAndType(detail.getData(), detail.resolveType(app())), 0);
        assertEquals(TrainingDetailActivity.class.getName(), target.activityInfo.name);
        Activity training = Robolectric.buildActivity(TrainingDetailActivity.class, detail).setup().get();
        // waitFor polls the screen, because the detail screen loads its data asynchronously after
        // setup.
        TestUtil.waitFor(() -> texts(training.getWindow().getDecorView()).containsAll(Arrays.asList("Day D", "400", "500")));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeShowsActualAndPlannedTonnageAsATimeChart() throws Exception {
        TonnagesActivity chart = startTonnages(new Intent(app(), TonnagesActivity.class));
        // The landscape layout has no list, only the chart.
        assertNull(chart.findViewById(android.R.id.list));
        // This captures every string the chart draws onto a canvas. The date label shows the first
        // training's day in month/day/year form.
        List<String> drawn = chartTexts(chart);
        // Both series are labelled with their values: actual 880, 625, 987.5 and planned 975, 1000, 900.
        assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("880", "625", "987.5", "975", "01/10/2024")));
    }

    @Test
    public void tappingAnEntryOpensItsTraining() throws Exception {
        TonnagesActivity tonnages = startTonnages(new Intent(app(), TonnagesActivity.class));
        // The tap opens the training's sets. The intent carries T3's sets URI, Day C as the action
        // bar title, and an up intent back to the trainings of the program Strength.
        row(list(tonnages), "Strength > Week 2 > Day C").performClick();
        Intent sets = shadowOf(tonnages).getNextStartedActivity();
        assertEquals(TrainerContract.Trainings.buildTrainingSetsUri("T3"), sets.getData());
        assertEquals("Day C", sets.getStringExtra("com.aldevia.extra.ACTION_BAR_TITLE"));
        Intent up = sets.getParcelableExtra("com.aldevia.UP_INTENT");
        assertEquals(TrainerContract.TrainingPrograms.buildTrainingsUri("PStrength"), up.getData());

        ResolveInfo target = app().getPackageManager().resolveActivity(
                new Intent(sets.getAction()).setDataAndType(sets.getData(), sets.resolveType(app())), 0);
        assertEquals(SetActivity.class.getName(), target.activityInfo.name);
        // The SetActivity is really built from the same intent. It must stay open and report T3,
        // so it can use the URI it was given.
        Activity training = Robolectric.buildActivity(SetActivity.class, sets).setup().get();
        TestUtil.settle();
        assertFalse(training.isFinishing());
        assertEquals("T3", ((SetActivity) training).getTrainingId());
    }

    @Test
    public void longPressDeletesAnEntryAndTheGainsFollow() throws Exception {
        TonnagesActivity tonnages = startTonnages(new Intent(app(), TonnagesActivity.class));
        // A long press starts the action mode, whose delete item clickActionItem finds among the
        // visible views of the window.
        row(list(tonnages), "Strength > Week 1 > Day A").performLongClick();
        TestUtil.settle();
        clickActionItem(tonnages, R.id.action_tonnage_trainings_delete);
        // The delete runs asynchronously, so the test waits until the three tonnage rows are down
        // to two. It settles again so the list can reload.
        TestUtil.waitFor(() -> TestUtil.count(TrainerContract.Tonnages.CONTENT_URI, null) == 2);
        TestUtil.settle();
        // Without Day A, Day B sets the first mark and Day C beats it by 362.5, 26 days later.
        assertEquals(Arrays.asList("February 2024",
                "Strength > Week 2 > Day C", "Feb 15, 2024", "Done:", "987.5", "Planned:", "900",
                "+362.5", "26 days later",
                "January 2024",
                "Strength > Week 1 > Day B", "Jan 20, 2024", "Done:", "625", "Planned:", "1000"),
                rows(list(tonnages)));
    }

    @Test
    public void helpShowsOnFirstVisitAndFromTheMenu() throws Exception {
        // Clearing the flag makes this the first visit, so the help dialog must open by itself and
        // show the tonnage help text.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("TONNAGES_HELP_SHOWN").commit();
        startTonnages(new Intent(app(), TonnagesActivity.class));
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(app().getString(R.string.tonnages_help_content),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        help.dismiss();

        TonnagesActivity again = startTonnages(new Intent(app(), TonnagesActivity.class));
        // The latest dialog is still the one that was dismissed, so isShowing() being false proves
        // the second visit opened no new one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(again).clickMenuItem(R.id.menu_help);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aTrainingWithoutSetsRecordsNoTonnage() throws Exception {
        // Day D has no sets. The activity is built after the training exists, and it settles
        // before the task runs.
        training("Strength", "Week 2", "T4", "Day D");
        Activity player = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        TestUtil.settle();
        new CalculateTrainingTonnageTask(player).execute("T4").get();
        TestUtil.settle();
        // Only the three tonnage rows from the setup remain, and no detail screen is started for
        // the empty training.
        assertEquals(3, TestUtil.count(TrainerContract.Tonnages.CONTENT_URI, null));
        assertNull(shadowOf(player).getNextStartedActivity());
    }
}
