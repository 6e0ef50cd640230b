/*
 * Robolectric tests of the body stats rules: converting between pounds and kilograms, checking the
 * weight input, colouring a weight change by lean mass, the skinfold body fat calculator, and
 * grouping entries by month in the list. Each test starts in kilograms through setUp. A test that
 * needs pounds calls setUnit before opening a screen, because each screen shows the unit that was
 * set when it opened. Opening screens, seeding entries and reading rows all go through static
 * helpers shared from BodyStatsJobsTest, and results are checked both on screen and in the content
 * provider.
 */
package com.aldevia.bodystats;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.BodyStatsActivity;
import com.aldevia.ui.BodyStatsDetailActivity;
import com.aldevia.ui.EditBodyStatsActivity;
import com.aldevia.ui.SkinfoldMeasurementActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static com.aldevia.bodystats.BodyStatsJobsTest.day;
import static com.aldevia.bodystats.BodyStatsJobsTest.done;
import static com.aldevia.bodystats.BodyStatsJobsTest.listFragment;
import static com.aldevia.bodystats.BodyStatsJobsTest.next;
import static com.aldevia.bodystats.BodyStatsJobsTest.number;
import static com.aldevia.bodystats.BodyStatsJobsTest.onlyEntryId;
import static com.aldevia.bodystats.BodyStatsJobsTest.openDetail;
import static com.aldevia.bodystats.BodyStatsJobsTest.openEditor;
import static com.aldevia.bodystats.BodyStatsJobsTest.openList;
import static com.aldevia.bodystats.BodyStatsJobsTest.row;
import static com.aldevia.bodystats.BodyStatsJobsTest.seed;
import static com.aldevia.bodystats.BodyStatsJobsTest.setText;
import static com.aldevia.bodystats.BodyStatsJobsTest.skinfold;
import static com.aldevia.bodystats.BodyStatsJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the body stats jobs rest on: units, body fat from skinfolds, month grouping. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class BodyStatsRulesTest {

    @Before
    public void setUp() {
        // Every test starts in kilograms, and a test that wants pounds overrides this before it
        // opens any screen.
        setUnit("kg");
    }

    static void setUnit(String unit) {
        // commit() writes synchronously, so the next activity to open already sees the unit under
        // "program_mass_preference".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("program_mass_preference", unit).commit();
    }

    /**
     * Opens the list with no argument, taps the add button and wraps the activity that tap
     * started, so the editor always holds a new, empty entry.
     */
    static EditBodyStatsActivity newEntryEditor() throws Exception {
        BodyStatsActivity list = openList(null);
        list.findViewById(R.id.fab).performClick();
        return openEditor(next(list));
    }

    @Test
    public void poundsAndKilogramsConvertBothWays() {
        // Ten units each way: 10 lb gives 4.536 kg and 10 kg gives 22.046 lb, within 0.001.
        assertEquals(4.536f, TrainerContract.BodyStats.getKilogramValue(10f), 0.001f);
        assertEquals(22.046f, TrainerContract.BodyStats.getPoundValue(10f), 0.001f);
    }

    @Test
    public void anEntryTypedInPoundsKeepsPoundsAndStoresKilograms() throws Exception {
        setUnit("lb");
        EditBodyStatsActivity editor = newEntryEditor();
        // The weight title follows the unit that was set when the editor opened.
        assertEquals("Weight, lb", ((TextView) editor.findViewById(R.id.body_stats_weight_measurement_title)).getText().toString());
        setText(editor, R.id.body_stats_weight_value, "176.4");
        // The first measurement field, which the query below finds stored with unit 'in' while
        // pounds are set.
        BodyStatsJobsTest.measureField(editor, 0).setText("15.5");
        done(editor);
        // Saving closes the editor, so the test waits for it to finish before reading the
        // provider.
        TestUtil.waitFor(editor::isFinishing);
        // Exactly one entry exists now, and its id is used for every check below.
        String id = onlyEntryId();
        // A tolerance of 0 means the typed pounds are stored exactly as typed.
        assertEquals(176.4f, number(id, "weight_imperial"), 0);
        // 80.0137 kg, rounded up to one decimal.
        assertEquals(80.1f, number(id, "weight_metric"), 0);
        // Measures are kept in the unit they were typed in.
        assertEquals(1, TestUtil.count(TrainerContract.Measurements.CONTENT_URI,
                "parent_body_stats_id=? AND measurement_unit_id='in' AND measurement_value='15.5'", id));

        // Shown in pounds while lb is set, in kilograms once kg is set.
        BodyStatsDetailActivity detail = openDetail(id, null);
        // The detail screen opened while lb is set shows the stored imperial value.
        assertEquals("176.4 lb", text(detail.getWindow().getDecorView(), R.id.weight));
        // After switching to kg the detail screen has to be opened again to pick up the new unit.
        setUnit("kg");
        detail = openDetail(id, null);
        // 80.1 is the stored weight_metric, not 176.4 lb converted again when the screen is shown.
        assertEquals("80.1 kg", text(detail.getWindow().getDecorView(), R.id.weight));
    }

    @Test
    public void weightIsRequiredAndMustBeANumber() throws Exception {
        // Only the fat field is filled, so the weight check is the first to fail.
        EditBodyStatsActivity editor = newEntryEditor();
        setText(editor, R.id.body_stats_fat_value, "20");
        done(editor);
        // An empty weight gets its own message.
        assertEquals(editor.getString(R.string.body_stats_weight_absent), ShadowToast.getTextOfLatestToast());
        // "8O" ends in the letter O, so it is text that does not parse as a number.
        setText(editor, R.id.body_stats_weight_value, "8O");
        done(editor);
        // A weight that is not a number gets a different message from an empty one.
        assertEquals(editor.getString(R.string.body_stats_correct_number), ShadowToast.getTextOfLatestToast());
        // After any pending work has run, the editor is still open and neither rejected save wrote
        // a row.
        TestUtil.settle();
        assertFalse(editor.isFinishing());
        assertEquals(0, TestUtil.count(TrainerContract.BodyStats.CONTENT_URI, null));
    }

    /**
     * Opens entry id compared against controlId and returns the colour of its weight difference
     * text.
     */
    static int weightDiffColor(String id, String controlId) throws Exception {
        BodyStatsDetailActivity detail = openDetail(id, controlId);
        return ((TextView) detail.findViewById(R.id.weight_diff)).getCurrentTextColor();
    }

    @Test
    public void aWeightChangeIsColouredByLeanMass() throws Exception {
        // Base entry: 82 kg at 25 % fat is 61.5 kg of lean mass, and each later entry is compared
        // with it.
        seed("base", day(2024, Calendar.JANUARY, 10), 82f, "25", null, null);
        seed("lighterMoreLean", day(2024, Calendar.FEBRUARY, 10), 80f, "20", null, null);
        seed("heavierLessLean", day(2024, Calendar.MARCH, 10), 84f, "30", null, null);
        seed("sameFat", day(2024, Calendar.APRIL, 10), 83f, "25", null, null);
        // Colours are read from resources so the check follows the colour values the app itself
        // uses.
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // 80 kg at 20 % is 64 kg lean against 61.5 kg: green although the weight fell.
        assertEquals(res.getColor(R.color.solid_green), weightDiffColor("lighterMoreLean", "base"));
        // 84 kg at 30 % is 58.8 kg lean: red although the weight rose.
        assertEquals(res.getColor(R.color.solid_red), weightDiffColor("heavierLessLean", "base"));
        // Without a fat change there is nothing to judge by.
        assertEquals(res.getColor(R.color.gray_date), weightDiffColor("sameFat", "base"));
    }

    // ---- body fat (Jackson–Pollock 3 sites, density to fat as the calculator computes it) ----

    static float fat(boolean female, String... answers) throws Exception {
        // ACTION_PICK makes the calculator hand its result back. The answers fill the calculator
        // in order: age first, then three skinfolds.
        SkinfoldMeasurementActivity calc = skinfold(new Intent(RuntimeEnvironment.getApplication(),
                SkinfoldMeasurementActivity.class).setAction(Intent.ACTION_PICK), female, answers);
        // The latest toast is the failure message, so a calculator that stayed open reports why.
        assertTrue(ShadowToast.getTextOfLatestToast(), calc.isFinishing());
        // -1 comes back when the result carries no body fat extra.
        return shadowOf(calc).getResultIntent().getFloatExtra("com.aldevia.extra.BODY_FAT_PERCENTAGE", -1);
    }

    /**
     * With a tolerance of 0 the results must already be rounded to one decimal, for example 17.82
     * % becomes 17.8.
     */
    @Test
    public void bodyFatUsesTheSitesOfEachGender() throws Exception {
        // Men sum chest, abdominal and thigh: 60 mm at 30 years is density 1.057816, 17.82 %.
        assertEquals(17.8f, fat(false, "30", "20", "25", "15"), 0);
        // The same folds at other sites do not change a man's result.
        assertEquals(17.8f, fat(false, "30", "25", "15", "20"), 0);
        // Women sum triceps, suprailiac and thigh with their own constants: 23.53 %.
        assertEquals(23.5f, fat(true, "30", "15", "20", "25"), 0);
        // Age raises it.
        assertEquals(18.8f, fat(false, "40", "20", "25", "15"), 0);
    }

    @Test
    public void skinfoldsAreTakenInInchesWhenPoundsAreSet() throws Exception {
        setUnit("lb");
        // Opened with no answers, only to read the unit labels.
        SkinfoldMeasurementActivity calc = skinfold(new Intent(RuntimeEnvironment.getApplication(),
                SkinfoldMeasurementActivity.class).setAction(Intent.ACTION_PICK), false);
        // Under pounds, the unit label of the list's third row reads inches.
        TextView unit = (TextView) ((android.widget.ListView) calc.findViewById(android.R.id.list)).getChildAt(2).findViewById(R.id.parameter_unit);
        assertEquals("in", unit.getText().toString());
        // 0.8 + 1.0 + 0.6 in = 60.96 mm.
        assertEquals(18.0f, fat(false, "30", "0.8", "1.0", "0.6"), 0);
    }

    @Test
    public void skinfoldNeedsEveryAnswerAsANumber() throws Exception {
        // The same intent is used for both runs, so only the answers differ.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkinfoldMeasurementActivity.class).setAction(Intent.ACTION_PICK);
        // Three answers, one fewer than the complete runs give, so the calculator stays open and
        // asks for all data.
        SkinfoldMeasurementActivity calc = skinfold(intent, false, "30", "20", "25");
        assertFalse(calc.isFinishing());
        assertEquals(calc.getString(R.string.body_fat_percetage_skinfold_not_all_data_entered_message), ShadowToast.getTextOfLatestToast());
        // All four answered but the last is not a number, which gets the wrong-data message
        // instead.
        calc = skinfold(intent, false, "30", "20", "25", "x");
        assertFalse(calc.isFinishing());
        assertEquals(calc.getString(R.string.strength_radar_entered_wrong_data_message), ShadowToast.getTextOfLatestToast());
    }

    // ---- month grouping ----

    static String monthOf(BodyStatsActivity list, int row) {
        // Joins a month row's name and its entry count with " / ".
        return text(row(list, row), R.id.month_name) + " / " + text(row(list, row), R.id.bodystats_measurements_status);
    }

    @Test
    public void entriesOnTheFirstAndLastDayBelongToTheirOwnMonth() throws Exception {
        // Entries on the edges of months: 1 March, the leap day 29 February, 31 January, and one
        // mid-January entry.
        seed("mar1", day(2024, Calendar.MARCH, 1), 79f, "20", null, null);
        seed("feb29", day(2024, Calendar.FEBRUARY, 29), 80f, "20", null, null);
        seed("jan31", day(2024, Calendar.JANUARY, 31), 81f, "20", null, null);
        seed("jan15", day(2024, Calendar.JANUARY, 15), 82f, "20", null, null);
        BodyStatsActivity list = openList(null);
        // Seven rows: three month rows plus four entries, each month row directly above its own
        // entries.
        assertEquals(7, listFragment(list).getListAdapter().getCount());
        assertEquals("March 2024 / 1", monthOf(list, 0));
        assertEquals("February 2024 / 1", monthOf(list, 2));
        assertEquals("January 2024 / 2", monthOf(list, 4));
        // Within January the newest entry comes first, right under the month row.
        assertEquals("31 January 2024", text(row(list, 5), R.id.item_name));
        // Each month compares its last entry with the last one before the month.
        assertEquals("-1.0 kg", text(row(list, 0), R.id.weight_diff_text_view));
        // For January this matches 31 January's 81 kg against 15 January's 82 kg. For March it is
        // 79 kg against 29 February's 80 kg.
        assertEquals("-1.0 kg", text(row(list, 4), R.id.weight_diff_text_view));
    }

    @Test
    public void monthsWithoutEntriesAreSkippedAndEntriesNumberedWithinTheirMonth() throws Exception {
        // April and May have no entries between March and June.
        seed("jun", day(2024, Calendar.JUNE, 10), 78f, "20", null, null);
        seed("jun2", day(2024, Calendar.JUNE, 2), 79f, "20", null, null);
        seed("mar", day(2024, Calendar.MARCH, 10), 82f, "20", null, null);
        BodyStatsActivity list = openList(null);
        // Five rows: two month rows plus three entries, and no rows for the empty months.
        assertEquals(5, listFragment(list).getListAdapter().getCount());
        assertEquals("June 2024 / 2", monthOf(list, 0));
        // Entries are numbered within their month with the newest first, so 10 June is 2 and 2
        // June is 1.
        assertEquals("2", text(row(list, 1), R.id.indicator_text_view));
        assertEquals("1", text(row(list, 2), R.id.indicator_text_view));
        assertEquals("March 2024 / 1", monthOf(list, 3));
        // June's last weight of 78 kg against March's 82 kg gives -4.0 kg, across the two empty
        // months.
        assertEquals("-4.0 kg", text(row(list, 0), R.id.weight_diff_text_view));
        // A past month is completed.
        assertEquals(list.getString(R.string.bodystats_status_completed), text(row(list, 0), R.id.bodystats_status));
    }

    @Test
    public void scrolledLabelNamesTheMonthOfTheTopRow() throws Exception {
        // November has no entry, so December follows October directly.
        seed("dec17", day(2026, Calendar.DECEMBER, 17), 80f, "20", null, null);
        seed("oct31", day(2026, Calendar.OCTOBER, 31), 81f, "20", null, null);
        BodyStatsActivity list = openList(null);
        ListView lv = listFragment(list).getListView();
        // Scrolled as a finger does until the December entry is the top row; the list's position 0 is the summary.
        for (int i = 0; i < 100 && lv.getFirstVisiblePosition() < 2; i++) lv.scrollListBy(20);
        // Once the scroll stops (at most 100 steps of 20 pixels), the label above the list names
        // the month of the top row.
        assertEquals("December 2026", ((TextView) list.findViewById(R.id.month_label)).getText().toString());
    }
}
