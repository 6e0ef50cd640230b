/*
 * Robolectric tests of the exercise detail screen, opened through ACTION_VIEW on an exercise URI
 * the way the list opens it. setUp stores kg as the mass unit and sets both help-shown flags
 * before any screen is built. open() first asserts that the URI's MIME type resolves to
 * ExerciseDetailActivity, then builds that activity and waits for the name to load. The tests read
 * views with text(), read provider columns with column(), reach tagged dialog fragments with
 * dialog() and trigger options items with menu(). They cover the displayed attributes, images and
 * video, editing system and user exercises, deletion, the weight step in kg and lb, rating, stats
 * and attribute-based listing.
 */
package com.aldevia.exercises;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract.Exercises;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.ExerciseActivity;
import com.aldevia.ui.ExerciseDetailActivity;
import com.aldevia.ui.ImageDetailActivity;
import com.aldevia.ui.StatsActivity;
import com.aldevia.ui.phone.StatsDataListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One exercise, exercises/{id}: what it shows and what its screen changes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class ExerciseDetailTest {

    /**
     * Replaced by each call to open(). The delete test opens two exercises one after the other.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // commit() writes synchronously, so the values are in place before open() builds the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("program_mass_preference", "kg")
                .putBoolean("EXERCISE_DETAILS_HELP_SHOWN", true)
                .putBoolean("EXERCISES_LIST_HELP_SHOWN", true).commit();
    }

    /** Opens exercises/{id} as the list does: ACTION_VIEW resolved on its MIME type. */
    private void open(String exerciseId) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Exercises.buildExerciseUri(exerciseId));
        // Supplies the up intent as a bare ACTION_VIEW intent with no data.
        view.putExtra("com.aldevia.UP_INTENT", new Intent(Intent.ACTION_VIEW, (Uri) null));
        // setDataAndType keeps both values, and resolveType asks the provider for the URI's MIME
        // type. Resolving on that type checks the manifest routing, not just the class the test
        // builds next.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent(view.getAction()).setDataAndType(view.getData(),
                        view.resolveType(RuntimeEnvironment.getApplication())), 0);
        assertEquals(ExerciseDetailActivity.class.getName(), info.activityInfo.name);
        activity = Robolectric.buildActivity(ExerciseDetailActivity.class, view).setup().get();
        // The exercise loads asynchronously. Every later read assumes the screen is filled, so
        // each test waits here for a non-empty name.
        TestUtil.waitFor(() -> text(R.id.exercise_name).length() > 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads one column of one exercise through the provider and returns it as a string, so flags
     * come back as "0" or "1", numbers as "2.5", and an SQL NULL as null. The exercise must exist,
     * because the result of moveToFirst is not checked.
     */
    private String column(String exerciseId, String column) {
        Cursor c = activity.getContentResolver().query(Exercises.buildExerciseUri(exerciseId),
                new String[] {column}, null, null, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /**
     * Settles first so a pending fragment transaction commits. The tag doubles as the assertion
     * message when no fragment is found.
     */
    private AlertDialog dialog(String tag) throws Exception {
        TestUtil.settle();
        DialogFragment fragment = (DialogFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Settles after the click so the work the menu item starts, such as a dialog or a toast, has
     * happened before the test checks it.
     */
    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        TestUtil.settle();
    }

    /** A user exercise as the list's "new exercise" dialog stores it. */
    private static void insertUserExercise(String id, String name) {
        // Stored with trainer_id "user" and categories as '#'-prefixed keys. The edit test expects
        // "#glutes" to display as "Glutes" and the delete test expects this exercise to be
        // deletable.
        ContentValues values = new ContentValues();
        values.put("exercise_id", id);
        values.put("exercise_name_localized", name);
        values.put("user_exercise_name", name);
        values.put("trainer_id", "user");
        values.put("main_muscle_type", "#glutes");
        values.put("equipment_type", "#barbell");
        values.put("mechanics_type", "#compound");
        values.put("force_type", "#push");
        values.put("difficulty", "#beginner");
        values.put("exercise_rating", 2);
        values.put("translated", true);
        values.put("repetitions_suported", true);
        values.put("deleted", false);
        values.put("step_scale_metric", 1);
        values.put("step_scale_imperial", 1);
        values.put("two_handed", false);
        values.put("created_time", 1L);
        values.put("exercise_last_update_time", 1L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Exercises.CONTENT_URI, values);
    }

    @Test
    public void showsNameDescriptionAttributesAndImagesThatOpenThePager() throws Exception {
        // barbell_bench_press is not inserted by the test, so it comes with the provider's
        // existing data. The same holds for plank, pull_ups and the other ids used below.
        open("barbell_bench_press");
        assertEquals("Barbell bench press", text(R.id.exercise_name));
        assertEquals(View.GONE, activity.findViewById(R.id.user_changed_name_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.user_notes_container).getVisibility());
        WebView description = (WebView) activity.findViewById(R.id.exercise_description);
        assertEquals(View.VISIBLE, description.getVisibility());
        // The description is an asset page named after the exercise id with an "_en" suffix.
        assertEquals("file:///android_asset/exercises/barbell_bench_press_en.html",
                shadowOf(description).getLastLoadedUrl());
        assertEquals("Chest", text(R.id.muscle_targeted));
        assertEquals("Barbell", text(R.id.equipment_type));
        assertEquals("Compound", text(R.id.mechanics_type));
        assertEquals("Push", text(R.id.force_type));
        assertEquals("Beginner", text(R.id.difficulty));
        assertEquals("Weight step, kg", text(R.id.step_scale_caption));
        // The metric step is 2.5 for this exercise. The pound test expects 5 for the same
        // exercise.
        assertEquals("2.5", text(R.id.step_scale));

        LinearLayout images = (LinearLayout) activity.findViewById(R.id.images_container);
        // The video thumbnail's container first, then the two images.
        assertEquals(3, images.getChildCount());
        // Child 2 is the second image, because the video container takes child 0. The pager
        // therefore gets image index 1, zero-based, together with both file names.
        images.getChildAt(2).performClick();
        Intent pager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals("barbell_bench_press_1.png,barbell_bench_press_2.png",
                pager.getStringExtra("com.aldevia.extra.EXERCISE_IMAGES"));
        assertEquals(1, pager.getIntExtra("com.aldevia.extra.EXTRA_IMAGE", -1));

        // Building the image screen from the captured intent checks that it shows two pages and
        // opens on page 1.
        ImageDetailActivity images2 = Robolectric.buildActivity(ImageDetailActivity.class, pager).setup().get();
        ViewPager viewPager = (ViewPager) images2.findViewById(R.id.pager);
        assertEquals(2, viewPager.getAdapter().getCount());
        assertEquals(1, viewPager.getCurrentItem());
    }

    @Test
    public void videoThumbnailStartsThePlayer() throws Exception {
        open("barbell_bench_press");
        // The thumbnail is asked for 200 ms after the screen is built.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Runs the work the delayed request posted, so the thumbnail drawable is set before it is
        // checked.
        TestUtil.settle();
        View thumbnail = activity.findViewById(R.id.youtube_thumbnail);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thumbnail_container).getVisibility());
        assertNotNull(((ImageView) thumbnail).getDrawable());

        // Without a player installed the stand-in's "get the YouTube app" dialog shows.
        thumbnail.performClick();
        // When nothing resolves the video intent, no activity starts and a dialog shows instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=fitlogDemo1"));
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "Player";
        // Registers a handler for the video URL, so the next click resolves to it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(video, player);
        thumbnail.performClick();
        // The player is started for a result, so it shows up in getNextStartedActivityForResult
        // rather than getNextStartedActivity.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(video.getData(), started.getData());
    }

    @Test
    public void editSystemExerciseKeepsCategoriesAndResetRestoresTheName() throws Exception {
        open("barbell_bench_press");
        menu(R.id.menu_exersize_edit);
        AlertDialog edit = dialog("EDIT_EXERCISE_DIALOG_FRAGMENT_TAG");
        assertEquals("Barbell bench press", ((EditText) edit.findViewById(R.id.txt_user_exercise_name)).getText().toString());
        // A system exercise's categories are fixed.
        assertFalse(edit.findViewById(R.id.vw_main_muscle_type_selection).hasOnClickListeners());
        // The two-handed checkbox is disabled as well, so a system exercise's categories cannot
        // change.
        assertFalse(edit.findViewById(R.id.chk_two_handed).isEnabled());
        ((EditText) edit.findViewById(R.id.txt_user_exercise_name)).setText("Bench");
        ((EditText) edit.findViewById(R.id.txt_user_exercise_notes)).setText("Wide grip");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestUtil.waitFor(() -> "Bench".equals(text(R.id.exercise_name)));
        // The new name goes into user_exercise_name while main_muscle_type keeps "#chest", so the
        // system category survives the save.
        assertEquals("Bench", column("barbell_bench_press", "user_exercise_name"));
        assertEquals("Wide grip", column("barbell_bench_press", "user_notes"));
        assertEquals("#chest", column("barbell_bench_press", "main_muscle_type"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_changed_name_container).getVisibility());
        // The changed-name container shows the original name under the user's name.
        assertEquals("Barbell bench press", text(R.id.user_changed_exercise_name));
        assertEquals("Wide grip", text(R.id.user_notes_text));

        // The button in that container resets the name: user_exercise_name becomes NULL and the
        // original name shows again.
        activity.findViewById(R.id.edit_button).performClick();
        TestUtil.waitFor(() -> "Barbell bench press".equals(text(R.id.exercise_name)));
        assertNull(column("barbell_bench_press", "user_exercise_name"));
        assertEquals(View.GONE, activity.findViewById(R.id.user_changed_name_container).getVisibility());
    }

    @Test
    public void editUserExerciseChangesItsCategories() throws Exception {
        insertUserExercise("hip_thrust1", "Hip thrust");
        open("hip_thrust1");
        menu(R.id.menu_exersize_edit);
        AlertDialog edit = dialog("EDIT_EXERCISE_DIALOG_FRAGMENT_TAG");
        // A user exercise opens its dialog with the stored key "#glutes" shown as "Glutes".
        assertEquals("Glutes", ((TextView) edit.findViewById(R.id.txt_main_muscle_type)).getText().toString());
        ((EditText) edit.findViewById(R.id.txt_user_exercise_name)).setText("Barbell hip thrust");
        edit.findViewById(R.id.vw_equipment_type_selection).performClick();
        AlertDialog picker = dialog("EquipmentTypePicker");
        // Looks up the item's position by its label, so the click does not depend on the array's
        // order.
        int machine = java.util.Arrays.asList(activity.getResources().getStringArray(R.array.equipmemt_types)).indexOf("Machine");
        // The click on the picker's list item selects Machine. settle() then lets that choice
        // reach the edit dialog before saving.
        shadowOf(picker.getListView()).performItemClick(machine);
        TestUtil.settle();
        ((CheckBox) edit.findViewById(R.id.chk_two_handed)).setChecked(true);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestUtil.waitFor(() -> "Machine".equals(text(R.id.equipment_type)));
        assertEquals("Barbell hip thrust", text(R.id.exercise_name));
        // The label is saved as the key "#machine", the untouched muscle stays "#glutes", and the
        // checked box is stored as 1.
        assertEquals("#machine", column("hip_thrust1", "equipment_type"));
        assertEquals("#glutes", column("hip_thrust1", "main_muscle_type"));
        assertEquals("1", column("hip_thrust1", "two_handed"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.two_handed_container).getVisibility());
    }

    @Test
    public void deleteRemovesAUserExerciseAndRefusesASystemOne() throws Exception {
        // plank is a system exercise. The delete item only shows a toast and leaves its deleted
        // flag at 0.
        open("plank");
        menu(R.id.menu_delete_exercise);
        assertEquals("Only exercises you created can be deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("0", column("plank", "deleted"));

        insertUserExercise("hip_thrust1", "Hip thrust");
        open("hip_thrust1");
        menu(R.id.menu_delete_exercise);
        // The confirmation is a plain AlertDialog rather than a tagged fragment, so it is taken as
        // the latest dialog.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
        // Confirming finishes the screen at once. The row's deleted flag turns to 1 afterwards,
        // which is why the test waits for it.
        assertTrue(activity.isFinishing());
        TestUtil.waitFor(() -> "1".equals(column("hip_thrust1", "deleted")));
        assertEquals(0, TestUtil.count(Exercises.CONTENT_URI, "deleted=0 AND exercise_id=?", "hip_thrust1"));
    }

    /**
     * Clicking the step value opens the step scale dialog. Each call opens a fresh dialog.
     */
    private AlertDialog openStepScale() throws Exception {
        activity.findViewById(R.id.step_scale).performClick();
        return dialog("EDIT_STEP_SCALE_FRAGMENT_TAG");
    }

    @Test
    public void stepScaleForTheExerciseOrAllOfItsEquipment() throws Exception {
        open("barbell_bench_press");
        AlertDialog step = openStepScale();
        assertEquals("Use it for every exercise with equipment: Barbell",
                ((TextView) step.findViewById(R.id.step_scale_equipment_type)).getText().toString());
        ((EditText) step.findViewById(R.id.step_scale)).setText("0");
        step.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.settle();
        assertEquals("Enter a weight step greater than 0", ShadowToast.getTextOfLatestToast());

        step = openStepScale();
        ((EditText) step.findViewById(R.id.step_scale)).setText("1.25");
        step.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> "1.25".equals(text(R.id.step_scale)));
        // Saving 1.25 for this exercise alone leaves barbell_squat, another barbell exercise, at
        // 2.5.
        assertEquals("2.5", column("barbell_squat", "step_scale_metric"));

        step = openStepScale();
        ((EditText) step.findViewById(R.id.step_scale)).setText("5");
        ((CheckBox) step.findViewById(R.id.set_step_scale_to_all)).setChecked(true);
        step.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the checkbox set, 5 is written to every barbell exercise and each one is flagged
        // step_scale_edited=1. The count of 5 matches the five barbell exercises listed in the
        // attribute test.
        TestUtil.waitFor(() -> TestUtil.count(Exercises.CONTENT_URI,
                "equipment_type='#barbell' AND step_scale_metric=5 AND step_scale_edited=1") == 5);
        // A dumbbell exercise is outside the equipment group and keeps its step of 1.
        assertEquals("1", column("dumbbell_flyes", "step_scale_metric"));
    }

    @Test
    public void stepScaleInPoundsEditsTheImperialColumn() throws Exception {
        // Switches to pounds before the screen is built, so the caption and value read from the
        // imperial column.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("program_mass_preference", "lb").commit();
        open("barbell_bench_press");
        assertEquals("Weight step, lb", text(R.id.step_scale_caption));
        assertEquals("5", text(R.id.step_scale));
        AlertDialog step = openStepScale();
        ((EditText) step.findViewById(R.id.step_scale)).setText("2.5");
        step.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving in pounds writes step_scale_imperial only. The metric column stays at 2.5.
        TestUtil.waitFor(() -> "2.5".equals(column("barbell_bench_press", "step_scale_imperial")));
        assertEquals("2.5", column("barbell_bench_press", "step_scale_metric"));
    }

    @Test
    public void rateButtonCyclesTheRating() throws Exception {
        open("plank");
        activity.findViewById(R.id.rate_exercise).performClick();
        // Each tap raises the stored rating by one, here to 1 and then to 2. settle() between the
        // taps lets the screen take up the first value before the second tap.
        TestUtil.waitFor(() -> "1".equals(column("plank", "exercise_rating")));
        TestUtil.settle();
        activity.findViewById(R.id.rate_exercise).performClick();
        TestUtil.waitFor(() -> "2".equals(column("plank", "exercise_rating")));
    }

    @Test
    public void statsMenuOpensTheStatsOfTheExercise() throws Exception {
        open("pull_ups");
        menu(R.id.menu_stats);
        Intent stats = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
        // The stats intent carries the exercise id as an extra.
        assertEquals("pull_ups", stats.getStringExtra("com.aldevia.extra.EXTRA_EXERCISE_ID"));
        // On one pane it hands the exercise on to its data list.
        Activity screen = Robolectric.buildActivity(StatsActivity.class, stats).setup().get();
        Intent data = shadowOf(screen).getNextStartedActivity();
        assertEquals(StatsDataListActivity.class.getName(), data.getComponent().getClassName());
        // The single exercise id is passed on as a one-element list.
        assertEquals(java.util.Arrays.asList("pull_ups"), data.getStringArrayListExtra("SELECTED_EXERCISES"));
    }

    @Test
    public void tappingAnAttributeListsTheExercisesSharingIt() throws Exception {
        // A stored force filter of "#pull" would exclude the bench press, a push exercise. Since
        // the bench press appears in the list below, the attribute tap must replace the saved
        // filters.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("FORCE_TYPE_FILTER", "#pull").commit();
        open("barbell_bench_press");
        activity.findViewById(R.id.equipment_type).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Resolving on data and MIME type checks that the tap targets the exercise list through
        // the manifest.
        ResolveInfo info = activity.getPackageManager().resolveActivity(
                new Intent(next.getAction()).setDataAndType(next.getData(), next.resolveType(activity)), 0);
        assertEquals(ExerciseActivity.class.getName(), info.activityInfo.name);

        ExerciseActivity list = Robolectric.buildActivity(ExerciseActivity.class, next).setup().get();
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        // Only this attribute filters: the earlier force filter is dropped.
        TestUtil.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() > 0);
        // A TreeSet makes the comparison ignore order and duplicates. Rows without a list_title
        // view are skipped.
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View title = listView.getAdapter().getView(i, null, listView).findViewById(R.id.list_title);
            if (title != null) names.add(((TextView) title).getText().toString());
        }
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList("Barbell bench press", "Barbell squat",
                "Romanian deadlift", "Bent-over barbell row", "Standing military press")), names);
        // The filters header is visible, so the list shows that a filter is active.
        assertEquals(View.VISIBLE, list.findViewById(R.id.exercise_filters_header_container).getVisibility());
    }
}
