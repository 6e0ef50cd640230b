/*
 * Robolectric tests that drive ExerciseActivity the way a user does and check what its list shows.
 * They cover the sections and rows read back through the list's adapter, the images swapped by the
 * gender switch, and the filter panel narrowing the rows. They also cover the star cycling a
 * stored rating, the menu dialog inserting a new exercise, and pick mode returning a result. Every
 * test calls start first, which builds the activity, caches its ListView and waits for rows. The
 * row helpers all read that cached list, so none of them may run before start.
 */
package com.aldevia.exercises;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract.Exercises;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.ExerciseActivity;
import com.aldevia.ui.ExerciseDetailActivity;
import com.aldevia.ui.ProgramActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer entry 1: the exercises list, its gender switch, filters panel, rating, creation, picking. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class ExercisesListTest {

    /**
     * Default preferences of the test application: written in setUp, then read back by tests to
     * check what the activity persisted, such as GENDER_FEMALE and MAIN_MUSCLE_FILTER.
     */
    private SharedPreferences prefs;
    /**
     * Set only by start; rows, exercises, row and ratingShown all read list through it.
     */
    private ExerciseActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // commit writes synchronously, so the mass unit and EXERCISES_LIST_HELP_SHOWN are stored
        // before any activity is built.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("program_mass_preference", "kg")
                .putBoolean("EXERCISES_LIST_HELP_SHOWN", true).commit();
    }

    private void start(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so its views and adapter
        // exist once get() returns.
        activity = Robolectric.buildActivity(ExerciseActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(android.R.id.list);
        // Waiting for a non-empty list keeps every test from reading rows before the adapter has
        // data.
        TestUtil.waitFor(() -> !rows().isEmpty());
    }

    /** The list as shown: "[Section]" for a muscle header, the exercise's title for a row. */
    private List<String> rows() {
        List<String> result = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // The adapter may still be null right after setup; the loop condition then gives an empty
        // list, which is what start's wait checks for.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing null as convertView binds a fresh view, so each entry reflects the adapter's
            // current data and not a recycled row.
            View v = adapter.getView(i, null, list);
            View title = v.findViewById(R.id.list_title);
            // A view holding list_title is an exercise row; a bare TextView is a section header
            // and is wrapped in brackets, e.g. "[Chest]". Any other view is skipped.
            if (title != null) {
                result.add(((TextView) title).getText().toString());
            } else if (v instanceof TextView) {
                result.add("[" + ((TextView) v).getText() + "]");
            }
        }
        return result;
    }

    private List<String> exercises() {
        List<String> result = new ArrayList<>();
        for (String r : rows()) {
            // Headers are told apart only by the leading '[', so this relies on no exercise title
            // starting with one.
            if (!r.startsWith("[")) result.add(r);
        }
        return result;
    }

    /** A freshly bound row of the exercise with this title. */
    private View row(String title) {
        ListAdapter adapter = list.getAdapter();
        // Unlike rows this needs a non-null adapter. It returns the first exact title match and
        // fails the test with an AssertionError when there is none.
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            View t = v.findViewById(R.id.list_title);
            if (t != null && title.equals(((TextView) t).getText().toString())) return v;
        }
        throw new AssertionError("no row " + title);
    }

    private int ratingShown(String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Reads the adapter's cursor items directly: column 2 is matched against the title and
            // column 10 is returned. -1 means no cursor item matched.
            if (item instanceof Cursor && title.equals(((Cursor) item).getString(2))) {
                return ((Cursor) item).getInt(10);
            }
        }
        return -1;
    }

    private int rating(String exerciseId) {
        // Reads exercise_rating from the provider rather than the list, so the star test can check
        // storage and display separately. The cursor is closed before returning.
        Cursor c = activity.getContentResolver().query(Exercises.buildExerciseUri(exerciseId),
                new String[] {"exercise_rating"}, null, null, null);
        c.moveToFirst();
        int r = c.getInt(0);
        c.close();
        return r;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Settling after every click lets each filter change act before the next assertion or
        // click.
        TestUtil.settle();
    }

    private void waitForExercises(String... expected) throws Exception {
        List<String> want = new ArrayList<>(Arrays.asList(expected));
        // Both sides are sorted, so order within and across sections does not matter, but the
        // titles and their duplicates do. With no arguments it waits for an empty list.
        java.util.Collections.sort(want);
        TestUtil.waitFor(() -> {
            List<String> shown = exercises();
            java.util.Collections.sort(shown);
            return shown.equals(want);
        });
    }

    /**
     * The fourteen exercises shown with no filter. Tests that clear filters wait for exactly this
     * set.
     */
    private static final String[] ALL = {"Plank", "EZ-bar curl", "Barbell bench press",
            "Dumbbell flyes", "Push-ups", "Romanian deadlift", "Pull-ups", "Lat pulldown",
            "Bent-over barbell row", "Barbell squat", "Leg press", "Standing military press",
            "Dumbbell lateral raise", "Triceps pushdown"};

    @Test
    public void drawerOpensTheListGroupedByMainMuscle() throws Exception {
        ProgramActivity programs = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        ListView drawer = (ListView) programs.findViewById(R.id.left_drawer);
        // Position 1 is passed as both position and id. The activity the program screen then
        // starts is reused, so the real drawer Intent is tested.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        TestUtil.settle();
        start(shadowOf(programs).getNextStartedActivity());

        // Records, for each title, the last header seen before it. A title repeated in two
        // sections would keep only the later one, so a size of 14 also shows that the titles are
        // distinct.
        Map<String, String> sectionOf = new LinkedHashMap<>();
        List<String> sections = new ArrayList<>();
        String section = null;
        for (String r : rows()) {
            if (r.startsWith("[")) {
                section = r;
                sections.add(r);
            } else {
                sectionOf.put(r, section);
            }
        }
        // Nine headers, in alphabetical order.
        assertEquals(Arrays.asList("[Abdominals]", "[Biceps]", "[Chest]", "[Hamstrings]", "[Lats]",
                "[Middle back]", "[Quadriceps]", "[Shoulders]", "[Triceps]"), sections);
        assertEquals(14, sectionOf.size());
        assertEquals("[Chest]", sectionOf.get("Push-ups"));
        assertEquals("[Lats]", sectionOf.get("Pull-ups"));
        assertEquals("[Shoulders]", sectionOf.get("Dumbbell lateral raise"));
        // Browsing: no "choose" button; the row's muscle is shown under its images.
        View plank = row("Plank");
        assertEquals(View.GONE, plank.findViewById(R.id.pick_exercise_clicker).getVisibility());
        assertEquals("Abdominals", ((TextView) plank.findViewById(R.id.muscle_targeted)).getText().toString());
    }

    /** A downloaded image (DownloadAppImagesTask's folder) of the given width. */
    private static void writeImage(String name, int width) throws Exception {
        // The bitmap is always 4 pixels tall and only its width varies, so a test can tell which
        // file was loaded by reading the width back.
        File dir = new File(Environment.getExternalStorageDirectory(), "fitlog/images");
        dir.mkdirs();
        // ImageIO and BufferedImage come from the desktop JVM, which Robolectric tests run on.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, 4,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
    }

    private int firstImageWidth(String title) throws Exception {
        // A one-element array serves as a mutable holder, because the lambda can capture only
        // effectively final locals.
        final ImageView[] image = {null};
        TestUtil.waitFor(() -> {
            // Each try rebinds the row fresh and settles, until simple_image_1 holds a
            // BitmapDrawable.
            image[0] = (ImageView) row(title).findViewById(R.id.simple_image_1);
            TestUtil.settle();
            return image[0].getDrawable() instanceof BitmapDrawable;
        });
        return ((BitmapDrawable) image[0].getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void femaleSwitchShowsTheFemaleImages() throws Exception {
        // The plank's male image is 8 pixels wide, its female one 16.
        writeImage("plank_s1.png", 8);
        writeImage("plank_f_s1.png", 16);
        // The files exist before start, so the first bind can already find the male image.
        start(new Intent());
        assertEquals(8, firstImageWidth("Plank"));

        TextView male = (TextView) activity.findViewById(R.id.male_switch_view);
        TextView female = (TextView) activity.findViewById(R.id.female_switch_view);
        female.performClick();
        // The click stores GENDER_FEMALE at once; the colors are awaited because the enabled and
        // disabled colors swap between the two switch views.
        assertTrue(prefs.getBoolean("GENDER_FEMALE", false));
        TestUtil.waitFor(() -> female.getCurrentTextColor()
                == activity.getResources().getColor(R.color.switcher_textcolor_enabled));
        assertEquals(activity.getResources().getColor(R.color.switcher_textcolor_disabled),
                male.getCurrentTextColor());
        // The same row now loads the 16-pixel file.
        assertEquals(16, firstImageWidth("Plank"));

        male.performClick();
        assertFalse(prefs.getBoolean("GENDER_FEMALE", true));
        TestUtil.waitFor(() -> male.getCurrentTextColor()
                == activity.getResources().getColor(R.color.switcher_textcolor_enabled));
    }

    @Test
    public void filterPanelNarrowsTheListByEachGroupAndClears() throws Exception {
        start(new Intent());
        View fab = activity.findViewById(R.id.fab_image_button);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // Opening the panel hides the floating button; clearing the filters later shows it again.
        fab.performClick();
        View panel = activity.findViewById(R.id.exercise_filters_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, fab.getVisibility());
        // The list behind the panel is blurred (RenderScript) half a second later.
        ImageView background = (ImageView) activity.findViewById(R.id.exercise_filters_blurred_background);
        // 600 ms of looper time covers that delay with some margin.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(background.getDrawable() instanceof BitmapDrawable);

        // Each click narrows the previous result, from 9 titles to 3, 2, 1 and then 0. Ticks in
        // different groups therefore combine as AND.
        click(R.id.exercise_filters_marked_not_important);
        waitForExercises("Dumbbell flyes", "Leg press", "Romanian deadlift", "Lat pulldown",
                "Bent-over barbell row", "Standing military press", "Dumbbell lateral raise",
                "Triceps pushdown", "Plank");
        click(R.id.exercise_filters_level_intermediate);
        waitForExercises("Romanian deadlift", "Bent-over barbell row", "Standing military press");
        click(R.id.exercise_filters_force_type_pull);
        waitForExercises("Romanian deadlift", "Bent-over barbell row");
        click(R.id.exercise_filters_main_muscle_targeted_middle_back);
        waitForExercises("Bent-over barbell row");
        click(R.id.exercise_filters_equipment_type_cable);
        waitForExercises();
        // Values of one group add up (OR).
        click(R.id.exercise_filters_equipment_type_barbell);
        waitForExercises("Bent-over barbell row");
        click(R.id.exercise_filters_mechanics_type_isolation);
        // Isolation empties the list again: a new group still cuts across the barbell-or-cable
        // result.
        waitForExercises();
        // A second tap unticks the row.
        assertTrue(((android.widget.Checkable) activity.findViewById(R.id.exercise_filters_mechanics_type_isolation)).isChecked());
        click(R.id.exercise_filters_mechanics_type_isolation);
        waitForExercises("Bent-over barbell row");

        // Tapping beside the panel closes it and keeps the filter; the bar below offers to clear it.
        click(R.id.exercise_filters_container_background);
        assertEquals(View.GONE, panel.getVisibility());
        View bar = activity.findViewById(R.id.exercise_filters_header_container);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Checked without waiting, since closing must leave the filtered list as it was.
        assertEquals(Arrays.asList("Bent-over barbell row"), exercises());
        click(R.id.exercise_filters_clear_button);
        waitForExercises(ALL);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void selectAllAndResetInThePanel() throws Exception {
        start(new Intent());
        activity.findViewById(R.id.fab_image_button).performClick();
        TextView muscleAll = (TextView) activity.findViewById(R.id.exercise_filters_main_muscle_targeted_selection);
        assertEquals("Select all", muscleAll.getText().toString());
        // Select all ticks every muscle, including neck, which heads none of the nine sections, so
        // the list still shows all fourteen.
        click(R.id.exercise_filters_main_muscle_targeted_selection);
        assertEquals("Deselect all", muscleAll.getText().toString());
        assertTrue(((android.widget.Checkable) activity.findViewById(R.id.exercise_filters_main_muscle_targeted_neck)).isChecked());
        waitForExercises(ALL);
        // Unticking chest flips the label back and drops the three chest rows, from 14 to 11.
        click(R.id.exercise_filters_main_muscle_targeted_chest);
        assertEquals("Select all", muscleAll.getText().toString());
        waitForExercises("Plank", "EZ-bar curl", "Romanian deadlift", "Pull-ups", "Lat pulldown",
                "Bent-over barbell row", "Barbell squat", "Leg press", "Standing military press",
                "Dumbbell lateral raise", "Triceps pushdown");

        // Reset clears every filter and closes the panel.
        click(R.id.exercise_filters_cancel_button);
        waitForExercises(ALL);
        assertEquals(View.GONE, activity.findViewById(R.id.exercise_filters_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.exercise_filters_header_container).getVisibility());
        // The key is still present after reset, so getString does not fall back to its null
        // default.
        assertEquals("", prefs.getString("MAIN_MUSCLE_FILTER", null));
    }

    @Test
    public void translatedOnlyHidesExercisesWithoutTranslation() throws Exception {
        ContentValues untranslated = new ContentValues();
        // Changed through the provider before start, so the first load already sees plank as
        // untranslated.
        untranslated.put("translated", false);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                Exercises.buildExerciseUri("plank"), untranslated, null, null);
        start(new Intent());
        activity.findViewById(R.id.fab_image_button).performClick();

        click(R.id.exercise_filters_show_translated_exercises_only);
        assertTrue(((android.widget.Checkable) activity.findViewById(
                R.id.exercise_filters_show_translated_exercises_only)).isChecked());
        // 13 of the 14 remain.
        TestUtil.waitFor(() -> exercises().size() == 13 && !exercises().contains("Plank"));
        // Back closes the panel first; the option alone counts as an applied filter.
        activity.onBackPressed();
        TestUtil.settle();
        // Not finishing shows the panel consumed Back rather than closing the activity.
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exercise_filters_header_container).getVisibility());
        // The bar reopens the panel, where a second tap unticks the option.
        click(R.id.exercise_filters_header_container);
        click(R.id.exercise_filters_show_translated_exercises_only);
        waitForExercises(ALL);
    }

    @Test
    public void starCyclesTheRatingZeroOneTwo() throws Exception {
        start(new Intent());
        assertEquals(0, rating("plank"));
        // Each tap advances the rating 1, 2, 0. Provider and list must agree before the next tap,
        // so every tap acts on a rebound row.
        for (int expected : new int[] {1, 2, 0}) {
            row("Plank").findViewById(R.id.star_button).performClick();
            TestUtil.waitFor(() -> rating("plank") == expected && ratingShown("Plank") == expected);
        }
        // After returning to 0 the row still carries rating_changed=1, so the flag does not follow
        // the current rating.
        assertEquals(1, TestUtil.count(Exercises.CONTENT_URI, "exercise_id=? AND rating_changed=1", "plank"));
    }

    private AlertDialog openNewExerciseDialog() throws Exception {
        // The menu item is clicked through the shadow; the dialog is then found by its fragment
        // tag and cast so its buttons can be pressed.
        shadowOf(activity).clickMenuItem(R.id.new_exercise);
        TestUtil.settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("newExerciseDialogFragment");
        assertNotNull(dialog);
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void newExerciseFromTheMenuIsAddedToTheList() throws Exception {
        start(new Intent());
        AlertDialog dialog = openNewExerciseDialog();
        // An empty name adds nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
        // Still 14 rows in the provider.
        assertEquals(14, TestUtil.count(Exercises.CONTENT_URI, null));

        // A fresh dialog; the dismissed one is no longer used.
        dialog = openNewExerciseDialog();
        ((EditText) dialog.findViewById(R.id.txt_user_exercise_name)).setText("Hip thrust");
        ((EditText) dialog.findViewById(R.id.txt_user_exercise_notes)).setText("Bench behind");
        // Categories are picked from lists; glutes for the muscle.
        dialog.findViewById(R.id.vw_main_muscle_type_selection).performClick();
        TestUtil.settle();
        AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("mainMusclesPicker")).getDialog();
        String[] muscles = activity.getResources().getStringArray(R.array.muscle_types);
        // Glutes is looked up by its label in muscle_types, so the click follows the array order
        // rather than a fixed position.
        int glutes = Arrays.asList(muscles).indexOf("Glutes");
        shadowOf(picker.getListView()).performItemClick(glutes);
        TestUtil.settle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestUtil.waitFor(() -> exercises().contains("Hip thrust"));
        // The new row sits right after a [Glutes] header, which is not among the nine shipped
        // sections.
        assertTrue(rows().indexOf("Hip thrust") == rows().indexOf("[Glutes]") + 1);
        // The test never sets equipment or rating, so '#barbell' and 2 are what the dialog stores
        // for untouched fields.
        assertEquals(1, TestUtil.count(Exercises.CONTENT_URI,
                "trainer_id='user' AND user_exercise_name=? AND user_notes=? AND main_muscle_type='#glutes'"
                        + " AND equipment_type='#barbell' AND deleted=0 AND exercise_rating=2",
                "Hip thrust", "Bench behind"));
    }

    @Test
    public void pickReturnsTheExerciseUriAndExtras() throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK, Exercises.CONTENT_URI);
        Activity ctx = Robolectric.buildActivity(Activity.class).get();
        // Resolves the action together with the URI's MIME type, checking that the manifest routes
        // exercise picks to ExerciseActivity.
        android.content.pm.ResolveInfo info = ctx.getPackageManager().resolveActivity(
                new Intent(pick.getAction()).setDataAndType(pick.getData(), pick.resolveType(ctx)), 0);
        assertEquals(ExerciseActivity.class.getName(), info.activityInfo.name);
        start(pick);

        View choose = row("Barbell bench press").findViewById(R.id.pick_exercise_clicker);
        // Visible in pick mode, unlike the GONE state when browsing.
        assertEquals(View.VISIBLE, choose.getVisibility());
        choose.performClick();
        // One tap finishes with RESULT_OK, the exercise URI and extras the caller can read without
        // another query.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Exercises.buildExerciseUri("barbell_bench_press"), result.getData());
        assertEquals("#barbell", result.getStringExtra("equipment_type"));
        assertTrue(result.getBooleanExtra("repetitions_suported", false));
    }

    @Test
    public void infoButtonOpensTheExerciseDetail() throws Exception {
        start(new Intent());
        // The overflow button opens a VIEW intent for the row's exercise URI.
        row("Push-ups").findViewById(R.id.overflow_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Exercises.buildExerciseUri("push_ups"), next.getData());
        android.content.pm.ResolveInfo info = activity.getPackageManager().resolveActivity(
                new Intent(next.getAction()).setDataAndType(next.getData(), next.resolveType(activity)), 0);
        assertEquals(ExerciseDetailActivity.class.getName(), info.activityInfo.name);

        // Up from there: the list opened from the drawer has no data to go back to, so the
        // detail screen just closes (an unresolvable Up intent would throw on a device).
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The detail screen is built from that same intent, so Up sees the data the list sent.
        ExerciseDetailActivity detail = Robolectric.buildActivity(ExerciseDetailActivity.class, next).setup().get();
        TestUtil.settle();
        // Home returns true and finishes the detail activity.
        assertTrue(detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(detail.isFinishing());
    }
}
