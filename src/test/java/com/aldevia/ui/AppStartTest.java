/*
 * Robolectric tests of what happens when the app starts: whether ProgramActivity forwards to
 * InitialActivity, how InitialActivity saves the mass unit and creates a default program, where
 * each drawer entry leads, and whether the reference data is present. The shared state is the
 * "program_mass_preference" key in the default SharedPreferences. ProgramActivity opens
 * InitialActivity only while that key is unset, so the tests write it before they build
 * ProgramActivity. The ShadowPackageMonitor shadow is installed for every test through @Config.
 */
package com.aldevia.ui;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: launcher, first run, drawer, reference data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class AppStartTest {

    /**
     * Calls TestUtil.settle and then takes the next intent the activity's shadow recorded. Taking
     * it removes it, so later calls see only newer starts. It returns null when nothing was
     * started.
     */
    private static Intent nextStarted(Activity activity) throws Exception {
        TestUtil.settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartShowsInitialActivityOnlyWithoutUnitAndProgram() throws Exception {
        // No unit has been stored yet, so this launch is treated as the first start.
        ProgramActivity first = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        Intent next = nextStarted(first);
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());

        // commit() writes synchronously, so the ProgramActivity built next already reads "kg".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("program_mass_preference", "kg").commit();
        ProgramActivity again = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        // With a unit stored, ProgramActivity starts no other activity.
        assertNull(nextStarted(again));
    }

    @Test
    public void initialActivityStoresUnitAndCreatesDefaultProgram() throws Exception {
        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // The unit is saved as soon as the radio button is clicked, before the program is created.
        activity.findViewById(R.id.radio_lb).performClick();
        assertEquals("lb", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("program_mass_preference", null));

        activity.findViewById(R.id.create_training_program_button).performClick();
        // The program is created in the background, so the test waits for its row before counting
        // the other tables: one program, one cycle and one training.
        TestUtil.waitFor(() -> TestUtil.count(TrainerContract.TrainingPrograms.CONTENT_URI, null) == 1);
        assertEquals(1, TestUtil.count(TrainerContract.TrainingCycles.CONTENT_URI, null));
        assertEquals(1, TestUtil.count(TrainerContract.Trainings.CONTENT_URI, null));
        // The "lb" chosen above must be stored on the program as the weight unit "imperial".
        assertEquals(1, TestUtil.count(TrainerContract.TrainingPrograms.CONTENT_URI,
                "program_weight_unit=?", "imperial"));
        // It goes on to the new program's trainings.
        Intent next = nextStarted(activity);
        // After creating the program, the activity goes on to a VIEW intent whose data URI ends in
        // "/trainings".
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(next.getData().toString().endsWith("/trainings"));

        final ProgramActivity programs = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        final String name = programs.getString(R.string.default_program);
        // The default program's name must appear somewhere in a newly built ProgramActivity's
        // window.
        TestUtil.waitFor(() -> TestUtil.showsText(programs.getWindow().getDecorView(), name));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        // A unit is stored first so that ProgramActivity stays open and does not forward to
        // InitialActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("program_mass_preference", "kg").commit();
        ProgramActivity activity = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The array order must match the drawer rows: entry i must open screens[i].
        Class<?>[] screens = {ProgramActivity.class, ExerciseActivity.class, SurveyActivity.class,
                StatsActivity.class, TonnagesActivity.class, BodyStatsActivity.class,
                PreferencesActivity.class, InfoActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // getChildAt(i) needs all eight rows to be laid out as children. The position and the
            // id are both passed as i.
            drawer.performItemClick(drawer.getChildAt(i), i, i);
            Intent next = nextStarted(activity);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Each drawer entry must bring an existing instance forward rather than stack a new
            // one.
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            // The screen is built from the same intent the click produced. asSubclass turns the
            // Class<?> into the Activity type the call needs.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
            TestUtil.settle();
            // A screen that finishes itself during setup fails here, and the failure message names
            // that screen.
            assertTrue(screens[i].getSimpleName(), !screen.isFinishing());
        }
    }

    @Test
    public void firstStartImportsTheReferenceData() {
        // No activity is built, so the data must already be there once the application has been
        // created.
        assertTrue(TestUtil.count(TrainerContract.Exercises.CONTENT_URI, null) > 0);
        assertTrue(TestUtil.count(TrainerContract.TrainingProgramsTemplates.CONTENT_URI, null) >= 2);
        assertTrue(TestUtil.count(TrainerContract.Surveys.CONTENT_URI, null) > 0);
        assertTrue(TestUtil.count(TrainerContract.Questions.CONTENT_URI, null) > 0);
        assertTrue(TestUtil.count(TrainerContract.Answers.CONTENT_URI, null) > 0);
        assertTrue(TestUtil.count(TrainerContract.Units.CONTENT_URI, null) > 0);
        assertTrue(TestUtil.count(TrainerContract.Measures.CONTENT_URI, null) > 0);
        // DATA_VERSION reads 0 when unset, so a value of 1 shows the bundled import recorded its
        // version.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("DATA_VERSION", 0));
    }
}
