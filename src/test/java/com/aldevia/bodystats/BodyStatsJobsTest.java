/*
 * Drives the body stats screens end to end under Robolectric: each test seeds rows through the
 * content resolver, opens the list, detail, editor, image pager or skinfold calculator as the user
 * would, taps their views and checks either the bound texts or the stored rows. Robolectric only
 * records the activities the app starts, so next fetches each recorded intent after settling and
 * start builds its target, resolving implicit content intents by MIME type. Results between
 * screens are handed over with receiveResult. Loads run in the background, so each step waits
 * through TestUtil before reading views or rows.
 */
package com.aldevia.bodystats;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.BodyStatsActivity;
import com.aldevia.ui.BodyStatsDetailActivity;
import com.aldevia.ui.BodyStatsImageDetailActivity;
import com.aldevia.ui.CycleActivity;
import com.aldevia.ui.EditBodyStatsActivity;
import com.aldevia.ui.SkinfoldMeasurementActivity;
import com.aldevia.ui.SubsOpenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The body stats jobs (drawer entry 5), each run from its screen as the user does it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class BodyStatsJobsTest {

    /**
     * Shared resolver for seeding and reading; every helper goes through the app's provider URIs.
     */
    static final ContentResolver CR = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() {
        // Fixes the mass unit to kg before each test, so the weight texts asserted below carry a "
        // kg" suffix.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("program_mass_preference", "kg").commit();
    }

    // ---- helpers shared by the tests ----

    static long day(int year, int month, int day) {
        // Noon local time keeps each seeded date on its calendar day; months are zero-based as in
        // Calendar.
        return new GregorianCalendar(year, month, day, 12, 0).getTimeInMillis();
    }

    /** An entry as the editor or a sync stores it; measures are pairs of measure id and cm value. */
    static void seed(String id, long date, float kg, String fat, String images, String cycleId, String... measures) {
        // Writes the entry and its measurement rows as separate inserts linked by
        // parent_body_stats_id; all are marked not deleted and stamped with the entry date as
        // update time.
        ContentValues v = new ContentValues();
        v.put("body_stats_id", id);
        v.put("body_stats_date", date);
        v.put("body_stats_images", images);
        v.put("weight_metric", kg);
        // Pounds are derived from kg and rounded to one decimal: 80.3 / 0.45359237 = 177.03, times
        // 10 rounds to 1770, giving 177.0.
        v.put("weight_imperial", Math.round(kg / 0.45359237f * 10) / 10f);
        v.put("fat_percentage", fat);
        v.put("body_stats_cycle_id", cycleId);
        v.put("body_stats_deleted", false);
        v.put("body_stats_last_update_time", date);
        CR.insert(TrainerContract.BodyStats.CONTENT_URI, v);
        // Measures come in pairs, so the step is two; an odd count makes measures[i + 1] run past
        // the array and throw.
        for (int i = 0; i < measures.length; i += 2) {
            ContentValues m = new ContentValues();
            // The measurement id joins entry and measure, for example "a_neck".
            m.put("measurement_id", id + "_" + measures[i]);
            m.put("parent_body_stats_id", id);
            m.put("measurement_measure_id", measures[i]);
            m.put("measurement_unit_id", "cm");
            m.put("measurement_value", measures[i + 1]);
            m.put("measurement_deleted", false);
            m.put("measurement_last_update_time", date);
            CR.insert(TrainerContract.Measurements.CONTENT_URI, m);
        }
    }

    /**
     * Returns the column of the first row with this id as a string, or null if there is none; the
     * cursor is closed even when reading throws.
     */
    static String value(String id, String column) {
        Cursor c = CR.query(TrainerContract.BodyStats.CONTENT_URI, new String[]{column}, "body_stats_id=?", new String[]{id}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    static float number(String id, String column) {
        // A missing entry gives null here, and Float.parseFloat(null) throws NullPointerException.
        return Float.parseFloat(value(id, column));
    }

    static String measurement(String bodyStatsId, String measureId) {
        Cursor c = CR.query(TrainerContract.Measurements.CONTENT_URI, new String[]{"measurement_value"},
                "parent_body_stats_id=? AND measurement_measure_id=? AND measurement_deleted=0",
                new String[]{bodyStatsId, measureId}, null);
        try {
            // Only exactly one non-deleted row yields its value; otherwise the row count comes
            // back as text, so a duplicate or missing measure fails the caller's assertEquals with
            // the count shown.
            return c.getCount() == 1 && c.moveToFirst() ? c.getString(0) : "rows: " + c.getCount();
        } finally {
            c.close();
        }
    }

    static ListFragment listFragment(AppCompatActivity activity) {
        // Both the list and the detail screens host their list in a fragment tagged "single_pane",
        // so this serves both.
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("single_pane");
    }

    /** The body stats list of drawer entry 5 once its rows are loaded. */
    static BodyStatsActivity openList(Intent intent) throws Exception {
        final BodyStatsActivity activity = Robolectric.buildActivity(BodyStatsActivity.class, intent).setup().get();
        // Counting live entries first tells the wait how many rows to expect.
        final int entries = TestUtil.count(TrainerContract.BodyStats.CONTENT_URI, "body_stats_deleted=0");
        // The adapter also holds month header rows, so a loaded list has more rows than entries;
        // with no entries there is nothing to wait for.
        TestUtil.waitFor(() -> entries == 0 || listFragment(activity).getListAdapter().getCount() > entries);
        TestUtil.settle();
        return activity;
    }

    /** Row i of the list as the adapter binds it. */
    static View row(BodyStatsActivity list, int i) {
        ListFragment f = listFragment(list);
        // getView is given no view to reuse, so each call binds a fresh row from the adapter's
        // current state; tests call row again after a click to see the rebound row.
        return f.getListAdapter().getView(i, null, f.getListView());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so nothing beneath it is collected.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Builds the activity an intent the app started leads to (implicit content intents resolved by type). */
    static Activity start(Intent intent) {
        // For an implicit intent only the action, the data and the type the resolver reports for
        // that data are used to resolve it; the match is copied into an explicit intent that keeps
        // the original extras.
        if (intent.getComponent() == null) {
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                    new Intent(intent.getAction()).setDataAndType(intent.getData(), intent.resolveType(RuntimeEnvironment.getApplication())), 0);
            intent = new Intent(intent).setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        try {
            // A class that cannot be loaded fails the test as an AssertionError instead of a
            // checked exception.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Intent next(Activity activity) throws Exception {
        // Settling first lets starts triggered by background results be recorded;
        // getNextStartedActivity then removes the intent it returns, so each started intent is
        // read once.
        TestUtil.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    static BodyStatsDetailActivity openDetail(String id, String controlId) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, TrainerContract.BodyStats.buildBodyStatsMeasuresUri(id));
        // Without a control id the extra is left out altogether.
        if (controlId != null) intent.putExtra("com.aldevia.extra.EXTRA_CONTROL_BODY_STATS_ID", controlId);
        BodyStatsDetailActivity detail = (BodyStatsDetailActivity) start(intent);
        // The weight text stays empty until the entry's load arrives, so a non-empty value marks
        // the screen as loaded.
        TestUtil.waitFor(() -> !((TextView) detail.findViewById(R.id.weight)).getText().toString().isEmpty());
        TestUtil.settle();
        return detail;
    }

    /** The entry editor the list's add button opens, with its measures loaded. */
    static EditBodyStatsActivity openEditor(Intent intent) throws Exception {
        EditBodyStatsActivity editor = (EditBodyStatsActivity) start(intent);
        ListView lv = (ListView) editor.findViewById(android.R.id.list);
        // More than two rows shows the measures have arrived in the list.
        TestUtil.waitFor(() -> lv.getAdapter().getCount() > 2);
        TestUtil.settle();
        return editor;
    }

    static EditText measureField(EditBodyStatsActivity editor, int measureIndex) {
        ListView lv = (ListView) editor.findViewById(android.R.id.list);
        // Laying the list out at 720 by 4000 pixels makes it create a child view for each row in
        // reach; child 0 is not a measure, so measure n is child n + 1.
        lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 720, 4000);
        return (EditText) lv.getChildAt(measureIndex + 1).findViewById(R.id.body_stats_measure_value);
    }

    static void setText(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void done(AppCompatActivity a) {
        // Saving is triggered through the action bar's custom view, which the editor and the
        // calculator both use as their done button.
        a.getSupportActionBar().getCustomView().performClick();
    }

    static String onlyEntryId() {
        Cursor c = CR.query(TrainerContract.BodyStats.CONTENT_URI, new String[]{"body_stats_id"}, null, null, null);
        try {
            // Counts every entry, deleted ones included, so the test fails unless exactly one row
            // exists.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    // ---- jobs ----

    @Test
    public void listShowsEntriesByMonthWithTheirChanges() throws Exception {
        seed("a", day(2024, Calendar.MARCH, 20), 80.3f, "19.2", null, null, "neck", "40");
        seed("b", day(2024, Calendar.MARCH, 5), 82f, "22", null, null, "neck", "41");
        seed("c", day(2024, Calendar.FEBRUARY, 10), 85f, "24", null, null, "neck", "42");
        BodyStatsActivity list = openList(null);

        // Rows are the March header, a, b, the February header and c.
        final ListAdapter rows = listFragment(list).getListAdapter();
        // Two month headers and three entries, once every month's load has come back.
        TestUtil.waitFor(() -> rows.getCount() == 5);
        View march = row(list, 0);
        assertEquals("March 2024", text(march, R.id.month_name));
        // A month header shows its entry count: two in March, one in February.
        assertEquals("2", text(march, R.id.bodystats_measurements_status));
        // The month compares its last entry with the last one before it.
        // Shown as entered (80.3f is 80.300003), differences to the nearest tenth.
        assertEquals("80.3 kg", text(march, R.id.weight_text_view));
        // 80.3 minus February's last weight of 85 gives -4.7.
        assertEquals("-4.7 kg", text(march, R.id.weight_diff_text_view));
        assertEquals("20 March 2024", text(row(list, 1), R.id.item_name));
        assertEquals("5 March 2024", text(row(list, 2), R.id.item_name));
        assertEquals("February 2024", text(row(list, 3), R.id.month_name));
        assertEquals("1", text(row(list, 3), R.id.bodystats_measurements_status));

        // An entry opened shows its changes since the previous one.
        row(list, 1).findViewById(R.id.top_more_button).performClick();
        View a = row(list, 1);
        // Entry a against b: 80.3 - 82 = -1.7 kg, 19.2 - 22 = -2.8 %, and neck 40 - 41 = -1.0 cm.
        assertEquals("-1.7 kg", text(a, R.id.weight_diff_text_view));
        assertEquals("-2.8 %", text(a, R.id.fat_diff_text_view));
        // The second button expands the measures, whose differences then show among the row's
        // visible texts.
        a.findViewById(R.id.more_button).performClick();
        assertTrue(texts(row(list, 1)).contains("-1.0 cm"));
    }

    @Test
    public void addEntryStoresBothUnitsAndMeasures() throws Exception {
        BodyStatsActivity list = openList(null);
        // The add button's start is read back by next and built as the editor.
        list.findViewById(R.id.fab).performClick();
        EditBodyStatsActivity editor = openEditor(next(list));

        // Date picked in the dialog.
        editor.findViewById(R.id.body_stats_edit_date).performClick();
        TestUtil.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month like Calendar, so this picks 3 May.
        picker.updateDate(2024, Calendar.MAY, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
        assertEquals("3 May 2024", ((TextView) editor.findViewById(R.id.body_stats_edit_date)).getText().toString());
        setText(editor, R.id.body_stats_weight_value, "80");
        setText(editor, R.id.body_stats_fat_value, "18.5");
        measureField(editor, 0).setText("40");
        setText(editor, R.id.body_stats_info, "after holidays");
        done(editor);

        TestUtil.waitFor(editor::isFinishing);
        String id = onlyEntryId();
        assertEquals(80f, number(id, "weight_metric"), 0);
        // 80 kg is 176.37 lb, stored rounded to one decimal as 176.4.
        assertEquals(176.4f, number(id, "weight_imperial"), 0);
        assertEquals("18.5", value(id, "fat_percentage"));
        assertEquals("after holidays", value(id, "body_stats_text"));
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(Long.parseLong(value(id, "body_stats_date")));
        assertEquals(2024, saved.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, saved.get(Calendar.MONTH));
        assertEquals(3, saved.get(Calendar.DAY_OF_MONTH));
        // Only the neck field, measure 0, was typed.
        assertEquals("40", measurement(id, "neck"));
        // Measures left empty are not stored.
        assertEquals(1, TestUtil.count(TrainerContract.Measurements.CONTENT_URI, null));
    }

    @Test
    public void editEntryUpdatesItInPlace() throws Exception {
        seed("e1", day(2024, Calendar.APRIL, 2), 80f, "20", null, null, "neck", "40");
        BodyStatsDetailActivity detail = openDetail("e1", null);
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        Intent edit = next(detail);
        // Editing opens the same editor activity, with ACTION_EDIT on the entry rather than an
        // add.
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        EditBodyStatsActivity editor = openEditor(edit);
        // The stored 80 comes back with one decimal; the wait holds until the fields are filled
        // from the row.
        TestUtil.waitFor(() -> "80.0".equals(((EditText) editor.findViewById(R.id.body_stats_weight_value)).getText().toString()));
        assertEquals("40", measureField(editor, 0).getText().toString());

        setText(editor, R.id.body_stats_weight_value, "78.5");
        measureField(editor, 0).setText("39");
        measureField(editor, 1).setText("100");
        done(editor);

        TestUtil.waitFor(editor::isFinishing);
        assertEquals("e1", onlyEntryId());
        assertEquals(78.5f, number("e1", "weight_metric"), 0);
        // 78.5 kg is 173.06 lb, rounded to 173.1.
        assertEquals(173.1f, number("e1", "weight_imperial"), 0);
        // The fat field was left untouched, so its value survives the save.
        assertEquals("20", value("e1", "fat_percentage"));
        assertEquals("39", measurement("e1", "neck"));
        // Measure 1 had no row before, so typing it adds a chest row while neck is updated; each
        // ends with exactly one live row.
        assertEquals("100", measurement("e1", "chest"));
    }

    /** Edits the entry from its detail screen: the measure field typed, then saved. */
    private static void editMeasure(String id, String value) throws Exception {
        // Each call opens a new detail and editor and waits for the editor to finish, so
        // successive calls run one after another.
        BodyStatsDetailActivity detail = openDetail(id, null);
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        EditBodyStatsActivity editor = openEditor(next(detail));
        measureField(editor, 0).setText(value);
        done(editor);
        TestUtil.waitFor(editor::isFinishing);
    }

    @Test
    public void aClearedMeasureTypedAgainUpdatesItsRow() throws Exception {
        seed("e1", day(2024, Calendar.APRIL, 2), 80f, "20", null, null, "neck", "40");
        // Clearing the field and typing again must end in a single live neck row, which
        // measurement checks by returning the row count otherwise.
        editMeasure("e1", "");
        editMeasure("e1", "41");
        assertEquals("41", measurement("e1", "neck"));
    }

    @Test
    public void detailShowsDifferencesAgainstThePreviousEntry() throws Exception {
        seed("new", day(2024, Calendar.MARCH, 20), 80.3f, "20", null, null, "neck", "40", "waist", "85");
        seed("old", day(2024, Calendar.MARCH, 6), 82f, "22", null, null, "neck", "41", "waist", "85");
        BodyStatsActivity list = openList(null);
        // Row 0 is the March header, so row 1 is the newer entry; opening it carries the older one
        // as the comparison.
        row(list, 1).findViewById(R.id.item_name).performClick();
        Intent intent = next(list);
        assertEquals("old", intent.getStringExtra("com.aldevia.extra.EXTRA_CONTROL_BODY_STATS_ID"));

        BodyStatsDetailActivity detail = (BodyStatsDetailActivity) start(intent);
        TestUtil.waitFor(() -> !((TextView) detail.findViewById(R.id.weight)).getText().toString().isEmpty());
        TestUtil.settle();
        assertEquals("80.3 kg", text(detail.getWindow().getDecorView(), R.id.weight));
        assertEquals("-1.7 kg", text(detail.getWindow().getDecorView(), R.id.weight_diff));
        assertEquals("-2.0 %", text(detail.getWindow().getDecorView(), R.id.fat_diff));
        // 6 and 20 March are 14 days apart.
        assertTrue(text(detail.getWindow().getDecorView(), R.id.stats_date).endsWith("(14 days)"));
        ListFragment f = listFragment(detail);
        View neck = f.getListAdapter().getView(0, null, f.getListView());
        assertEquals("40 cm", text(neck, R.id.measure_value));
        assertEquals("-1.0 cm", text(neck, R.id.measure_diff));
        View waist = f.getListAdapter().getView(1, null, f.getListView());
        // Waist is 85 in both entries, so its difference view is hidden while keeping its space.
        assertEquals(View.INVISIBLE, waist.findViewById(R.id.measure_diff).getVisibility());
    }

    @Test
    public void compareWithAPickedEntry() throws Exception {
        seed("x", day(2024, Calendar.MAY, 20), 80f, "20", null, null);
        seed("y", day(2024, Calendar.APRIL, 1), 90f, "25", null, null);
        BodyStatsDetailActivity detail = openDetail("x", null);
        detail.findViewById(R.id.compare_body_stats_button).performClick();
        // The compare button starts a pick for result rather than a plain start.
        IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        BodyStatsActivity picker = openList(pick.intent);
        // In pick mode the add button is hidden and each entry offers a pick button.
        assertEquals(View.GONE, picker.findViewById(R.id.fab).getVisibility());
        // Rows are the May header, x, the April header and y, so y is at index 3.
        View y = row(picker, 3);
        assertEquals("1 April 2024", text(y, R.id.item_name));
        y.findViewById(R.id.pick_body_stats_button).performClick();
        assertTrue(picker.isFinishing());

        // The picker's result is delivered by hand, as Robolectric does not pass it back between
        // built activities.
        shadowOf(detail).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent compared = next(detail);
        assertEquals(TrainerContract.BodyStats.buildBodyStatsMeasuresUri("x"), compared.getData());
        assertEquals("y", compared.getStringExtra("com.aldevia.extra.EXTRA_CONTROL_BODY_STATS_ID"));
        BodyStatsDetailActivity comparedDetail = (BodyStatsDetailActivity) start(compared);
        // Comparing with the picked entry gives 80 - 90 = -10.0 kg.
        TestUtil.waitFor(() -> "-10.0 kg".equals(((TextView) comparedDetail.findViewById(R.id.weight_diff)).getText().toString()));
    }

    @Test
    public void rateCyclesNeutralLikeDislike() throws Exception {
        seed("r", day(2024, Calendar.MAY, 20), 80f, "20", null, null);
        BodyStatsDetailActivity detail = openDetail("r", null);
        // Three taps are expected to store 1, 2 and then 0; each value is awaited in the database
        // before the next tap.
        for (String expected : new String[]{"1", "2", "0"}) {
            detail.findViewById(R.id.actionbar_rate_button).performClick();
            TestUtil.waitFor(() -> expected.equals(value("r", "body_stats_rating")));
            TestUtil.settle();
        }
    }

    @Test
    public void deleteWithUndo() throws Exception {
        seed("d1", day(2024, Calendar.MAY, 20), 80f, "20", null, null);
        seed("d2", day(2024, Calendar.MAY, 2), 81f, "20", null, null);
        BodyStatsActivity list = openList(null);
        // Row 1 is d1, the newer entry; the long click selects it for the delete action.
        row(list, 1).findViewById(R.id.item_root_frame).performLongClick();
        list.findViewById(R.id.action_delete).performClick();
        // Deletion only sets the flag, so the row stays readable while the list drops to the
        // header and d2.
        TestUtil.waitFor(() -> "1".equals(value("d1", "body_stats_deleted")));
        TestUtil.waitFor(() -> listFragment(list).getListAdapter().getCount() == 2);

        list.findViewById(R.id.undelete_button).performClick();
        // Undo clears the flag and brings the three rows back.
        TestUtil.waitFor(() -> "0".equals(value("d1", "body_stats_deleted")));
        TestUtil.waitFor(() -> listFragment(list).getListAdapter().getCount() == 3);

        // Without undo the entry stays deleted once the bar is gone.
        row(list, 1).findViewById(R.id.item_root_frame).performLongClick();
        list.findViewById(R.id.action_delete).performClick();
        TestUtil.waitFor(() -> "1".equals(value("d1", "body_stats_deleted")));
        // Advancing the main looper's clock six seconds runs work posted with delays up to that
        // time, such as the undo bar's timeout, without real waiting.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        TestUtil.settle();
        assertEquals(View.GONE, list.findViewById(R.id.undelete_overlay).getVisibility());
        assertEquals("1", value("d1", "body_stats_deleted"));
    }

    @Test
    public void openTheEntrysTrainingCycle() throws Exception {
        long t = day(2024, Calendar.MAY, 1);
        // Program p1, cycle c1, training t1 and set s1 are chained through their parent id
        // columns; the entry is then seeded with cycle c1.
        ContentValues p = new ContentValues();
        p.put("program_id", "p1"); p.put("program_name", "Mass"); p.put("chengeable", true);
        p.put("program_order_weight", 1); p.put("deleted", false); p.put("compleated", false);
        p.put("created_time", t); p.put("program_last_update_time", t);
        CR.insert(TrainerContract.TrainingPrograms.CONTENT_URI, p);
        ContentValues c = new ContentValues();
        c.put("cycle_id", "c1"); c.put("cycle_name", "Week 1"); c.put("parent_program_id", "p1");
        c.put("cycle_order_weight", 1); c.put("cycle_deleted", false); c.put("cycle_compleated", false);
        c.put("cycle_last_update_time", t);
        CR.insert(TrainerContract.TrainingCycles.CONTENT_URI, c);
        ContentValues tr = new ContentValues();
        tr.put("training_id", "t1"); tr.put("training_name", "Day 1"); tr.put("parent_cycle_id", "c1");
        tr.put("training_order_weight", 1); tr.put("training_deleted", false); tr.put("training_compleated", false);
        tr.put("training_last_update_time", t);
        CR.insert(TrainerContract.Trainings.CONTENT_URI, tr);
        ContentValues s = new ContentValues();
        s.put("set_repetition_id", "s1"); s.put("set_exercise_id", "e"); s.put("working_set", true);
        s.put("parent_training_id", "t1"); s.put("repetition_order_weight", 1); s.put("repetition_deleted", false);
        s.put("repetition_compleated", false); s.put("set_last_update_time", t);
        CR.insert(TrainerContract.TrainingSets.CONTENT_URI, s);
        seed("withCycle", t, 80f, "20", null, "c1");

        BodyStatsDetailActivity detail = openDetail("withCycle", null);
        View cycle = detail.findViewById(R.id.cycle);
        assertEquals(View.VISIBLE, cycle.getVisibility());
        cycle.performClick();
        // The cycle's start may come later, so peek waits without consuming the intent that next
        // then takes.
        TestUtil.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent intent = next(detail);
        // The intent opens program p1's trainings, with c1 to select and the program name as
        // title.
        assertEquals(TrainerContract.TrainingPrograms.buildTrainingsUri("p1"), intent.getData());
        assertEquals("c1", intent.getStringExtra("com.aldevia.extra.SELECT_CYCLE_ID"));
        assertEquals("Mass", intent.getStringExtra("com.aldevia.extra.ACTION_BAR_TITLE"));
        assertTrue(start(intent) instanceof CycleActivity);
    }

    @Test
    public void addIsTrialGated() throws Exception {
        // A trial started eight days ago has run out: the add button offers the subscription.
        long now = System.currentTimeMillis();
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, eight days before now; the second time is one
        // minute before now.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("pmtat", now - 8L * 24 * 3600 * 1000).putLong("tlct", now - 60000).commit();
        BodyStatsActivity list = openList(null);
        list.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog starts the subscription screen, carrying an intent for the editor
        // under UP_INTENT; nothing else is started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent subs = next(list);
        assertEquals(SubsOpenActivity.class.getName(), subs.getComponent().getClassName());
        Intent up = subs.getParcelableExtra("com.aldevia.UP_INTENT");
        assertEquals(EditBodyStatsActivity.class.getName(), up.getComponent().getClassName());
        assertNull(next(list));
    }

    static final Uri PHOTO1 = Uri.parse("content://media/external/images/media/11");
    static final Uri PHOTO2 = Uri.parse("content://media/external/images/media/12");

    /** Picks a photo in the gallery the editor's camera button offers. */
    static void attach(EditBodyStatsActivity editor, Uri photo) {
        // The camera button starts a chooser for result around a GET_CONTENT gallery intent; the
        // photo comes back as the result's data, as a gallery would return it.
        editor.findViewById(R.id.body_stats_add_image).performClick();
        IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    @Test
    public void attachPhotosViewThemShareOneAndDeleteOneInTheEditor() throws Exception {
        BodyStatsActivity list = openList(null);
        list.findViewById(R.id.fab).performClick();
        EditBodyStatsActivity editor = openEditor(next(list));
        attach(editor, PHOTO1);
        attach(editor, PHOTO2);
        setText(editor, R.id.body_stats_weight_value, "80");
        done(editor);
        TestUtil.waitFor(editor::isFinishing);
        String id = onlyEntryId();
        // Photos are stored as one comma-joined string in the order attached.
        assertEquals(PHOTO1 + "," + PHOTO2, value(id, "body_stats_images"));

        // The entry's detail opens its photos in the pager, at the tapped one.
        BodyStatsDetailActivity detail = openDetail(id, null);
        detail.findViewById(R.id.image_view2).performClick();
        Intent viewIntent = next(detail);
        // The second image view opens the pager at zero-based index 1.
        assertEquals(1, viewIntent.getIntExtra("com.aldevia.extra.EXTRA_IMAGE", -1));
        BodyStatsImageDetailActivity pager = (BodyStatsImageDetailActivity) start(viewIntent);
        ViewPager vp = (ViewPager) pager.findViewById(R.id.pager);
        assertEquals(2, vp.getAdapter().getCount());
        assertEquals(1, vp.getCurrentItem());
        // Share hands the shown photo to the share provider.
        assertEquals(PHOTO2, shareIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        // Moving the pager to the first photo changes the share intent's stream to PHOTO1.
        vp.setCurrentItem(0);
        assertEquals(PHOTO1, shareIntent().getParcelableExtra(Intent.EXTRA_STREAM));

        // In the editor a photo opens the pager for deletion; the editor keeps the rest.
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        EditBodyStatsActivity edit = openEditor(next(detail));
        TestUtil.waitFor(() -> "80.0".equals(((EditText) edit.findViewById(R.id.body_stats_weight_value)).getText().toString()));
        // A photo tapped in the editor opens the pager with ACTION_EDIT for result; its delete
        // item finishes it with a result the editor applies on save.
        edit.findViewById(R.id.body_stats_image1).performClick();
        IntentForResult toDelete = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, toDelete.intent.getAction());
        BodyStatsImageDetailActivity deleting = (BodyStatsImageDetailActivity) start(toDelete.intent);
        shadowOf(deleting).clickMenuItem(R.id.menu_item_delete_image);
        assertTrue(deleting.isFinishing());
        shadowOf(edit).receiveResult(toDelete.intent, shadowOf(deleting).getResultCode(), shadowOf(deleting).getResultIntent());
        done(edit);
        TestUtil.waitFor(edit::isFinishing);
        // After PHOTO1 is deleted only PHOTO2 is left, without a comma.
        assertEquals(PHOTO2.toString(), value(id, "body_stats_images"));
    }

    /** The intent the pager's ShareActionProvider holds (kept by the support library's chooser model). */
    static Intent shareIntent() throws Exception {
        // The chooser model class and its static get and getIntent are not public, so they are
        // reached by reflection; get with the share provider's history file name returns the model
        // the provider fills.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        Object m = get.invoke(null, RuntimeEnvironment.getApplication(), "share_history.xml");
        Method getIntent = model.getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        return (Intent) getIntent.invoke(m);
    }

    /** Enters the skinfold answers (age first) and presses done; returns the calculator. */
    static SkinfoldMeasurementActivity skinfold(Intent intent, boolean female, String... answers) throws Exception {
        SkinfoldMeasurementActivity calc = (SkinfoldMeasurementActivity) start(intent);
        // The sex switch is set before any answer is typed, and settling lets the list rebind for
        // it.
        calc.findViewById(female ? R.id.female_switch : R.id.male_switch).performClick();
        TestUtil.settle();
        ListView lv = (ListView) calc.findViewById(android.R.id.list);
        // A 20000-pixel height lays out every parameter row; answer i goes into child i + 1,
        // skipping the first child.
        lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 720, 20000);
        for (int i = 0; i < answers.length; i++) {
            ((EditText) lv.getChildAt(i + 1).findViewById(R.id.parameter_value)).setText(answers[i]);
        }
        done(calc);
        return calc;
    }

    static String fatFromSkinfold(boolean female, String... answers) throws Exception {
        // Each call opens a new list and editor, so both calls in one test start from an empty fat
        // field.
        BodyStatsActivity list = openList(null);
        list.findViewById(R.id.fab).performClick();
        EditBodyStatsActivity editor = openEditor(next(list));
        editor.findViewById(R.id.skinfold_button).performClick();
        IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        SkinfoldMeasurementActivity calc = skinfold(pick.intent, female, answers);
        assertTrue(calc.isFinishing());
        // The calculator's result reaches the editor only through this hand-delivered result,
        // which fills the fat field read below.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
        return ((EditText) editor.findViewById(R.id.body_stats_fat_value)).getText().toString();
    }

    @Test
    public void skinfoldCalculatorFillsTheFatPercent() throws Exception {
        // Man: age, chest, abdominal, thigh (mm); woman: age, triceps, suprailiac, thigh.
        assertEquals("17.8", fatFromSkinfold(false, "30", "20", "25", "15"));
        assertEquals("23.5", fatFromSkinfold(true, "30", "15", "20", "25"));
    }
}
