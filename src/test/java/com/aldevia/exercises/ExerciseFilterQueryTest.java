/*
 * Tests of the static helpers of ExerciseFiltersFragment. Those helpers store each filter group as
 * a string in the default SharedPreferences and turn the stored groups into an SQL where clause.
 * listed() appends that clause to a deleted=? condition and counts matching provider rows, as the
 * list's own loader selection would. The tests cover the null clause when nothing is selected, how
 * values and groups are combined, select-all, and parsing stored filter strings back into sets.
 * Each test writes the preferences it needs through the helpers or the shared preferences object.
 */
package com.aldevia.exercises;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract.Exercises;
import com.aldevia.ui.ExerciseFiltersFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How the saved filters become the exercises list's selection. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseFilterQueryTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The same preferences the helpers write, so tests can set or read stored filter strings
        // directly.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A HashSet, so comparisons with parsed filters ignore order and duplicates.
     */
    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /** The list's own selection for a filter (ExercisesListFragment.onCreateLoader). */
    private int listed() {
        // The clause is appended after "AND", so callers apply a filter first. The bound "0" keeps
        // deleted exercises out.
        return TestUtil.count(Exercises.CONTENT_URI,
                "deleted=? AND " + ExerciseFiltersFragment.generateSearchQuery(context), "0");
    }

    @Test
    public void noFilterGivesNoClauseAndTranslatedOnlyStillCountsAsApplied() {
        // With nothing stored there is no clause and no filter counts as applied.
        assertNull(ExerciseFiltersFragment.generateSearchQuery(context));
        assertFalse(ExerciseFiltersFragment.isExerciseFilterApplied(context));
        // Deselected groups are stored as "" and add nothing.
        ExerciseFiltersFragment.applyDeSelectAllFilter(context);
        assertNull(ExerciseFiltersFragment.generateSearchQuery(context));
        assertFalse(ExerciseFiltersFragment.isExerciseFilterApplied(context));

        // Translated-only adds no clause, yet counts as an applied filter.
        prefs.edit().putBoolean("SHOW_TRANSLATED_ONLY", true).commit();
        assertNull(ExerciseFiltersFragment.generateSearchQuery(context));
        assertTrue(ExerciseFiltersFragment.isExerciseFilterApplied(context));
    }

    @Test
    public void valuesOfAGroupAreOredAndGroupsAnded() {
        ExerciseFiltersFragment.applyForceTypeFilter(set("#push"), context);
        // A single value still gets its own brackets.
        assertEquals("(force_type='#push')", ExerciseFiltersFragment.generateSearchQuery(context));

        ExerciseFiltersFragment.applyMarkedFilter(set("0", "2"), context);
        // The marked values come from a HashSet in no fixed order, so both OR orders are accepted.
        // The marked group comes before the force group, and the groups are joined by AND.
        String query = ExerciseFiltersFragment.generateSearchQuery(context);
        assertTrue(query, query.equals("(exercise_rating='0' OR exercise_rating='2') AND (force_type='#push')")
                || query.equals("(exercise_rating='2' OR exercise_rating='0') AND (force_type='#push')"));
        assertTrue(ExerciseFiltersFragment.isExerciseFilterApplied(context));
    }

    @Test
    public void theClauseKeepsDeletedExercisesOut() {
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", true);
        // Marks dumbbell_flyes as deleted through its item URI, so the count below must leave it
        // out.
        context.getContentResolver().update(Exercises.buildExerciseUri("dumbbell_flyes"), deleted, null, null);
        // Rated 0 or 2, pushing: without the brackets the OR would let the deleted flyes in.
        ExerciseFiltersFragment.applyMarkedFilter(set("0", "2"), context);
        ExerciseFiltersFragment.applyForceTypeFilter(set("#push"), context);
        // Seven live exercises match both groups. The brackets keep the rating ORs from bypassing
        // the deleted=? condition.
        assertEquals(7, listed());
    }

    @Test
    public void selectAllOfEveryGroupListsEveryExercise() {
        ExerciseFiltersFragment.applySelectAllMarkedFilter(context);
        ExerciseFiltersFragment.applySelectAllMainMuscleFilter(context);
        ExerciseFiltersFragment.applySelectAllEquipmentTypeFilter(context);
        ExerciseFiltersFragment.applySelectAllMechanicsTypeFilter(context);
        ExerciseFiltersFragment.applySelectAllForceTypeFilter(context);
        ExerciseFiltersFragment.applySelectAllLevelTypeFilter(context);
        // With every value of every group selected, the clause matches every live exercise.
        assertEquals(TestUtil.count(Exercises.CONTENT_URI, "deleted=0"), listed());
        // Select-all stores the full list of force types, which parses back to ALL_FORCE_TYPES.
        assertEquals(set(Exercises.ALL_FORCE_TYPES),
                ExerciseFiltersFragment.parseStringFilter(prefs.getString("FORCE_TYPE_FILTER", null)));
    }

    @Test
    public void filterStringsRoundTrip() {
        // Null and "" both parse to an empty set, and an empty set is written as "".
        assertEquals(set(), ExerciseFiltersFragment.parseStringFilter(null));
        assertEquals(set(), ExerciseFiltersFragment.parseStringFilter(""));
        assertEquals("", ExerciseFiltersFragment.createFilterString(set()));
        // Values containing '_' and '/' survive the write and parse.
        Set<String> muscles = set("#chest", "#lower_back", "#n/a");
        assertEquals(muscles, ExerciseFiltersFragment.parseStringFilter(
                ExerciseFiltersFragment.createFilterString(muscles)));
        // A repeated value collapses to one entry in the parsed set.
        assertEquals(set("#push"), ExerciseFiltersFragment.parseStringFilter("#push,#push"));
    }
}
