/*
 * Test helper that drives the settings screen the way a user does. open() starts the programs
 * activity, clicks the seventh drawer row and builds the preferences activity from the intent that
 * click fires. preference, summary and tap then find the first PreferenceFragment attached to that
 * activity and act on its rows. Callers must pass the activity returned by open(). tap idles the
 * main looper, so effects of the click can be asserted as soon as it returns.
 */
package com.aldevia.sync;

import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.ui.PreferencesActivity;
import com.aldevia.ui.ProgramActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The settings screen as the user reaches it (drawer entry 6) and taps its entries. */
final class SettingsScreen {
    private SettingsScreen() {
    }

    /** Opens the programs screen, then drawer entry 6. */
    static PreferencesActivity open() throws Exception {
        ProgramActivity programs = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        TestUtil.settle();
        // Drops whatever activity start the programs screen queued during setup, so the next read
        // below returns the one the drawer click starts.
        shadowOf(programs).getNextStartedActivity();
        ListView drawer = (ListView) programs.findViewById(R.id.left_drawer);
        // Position and id are both 6, zero-based, so this clicks the seventh row of the drawer.
        drawer.performItemClick(drawer.getChildAt(6), 6, 6);
        Intent settings = shadowOf(programs).getNextStartedActivity();
        // Robolectric records activity starts instead of launching them, so the captured intent is
        // replayed into a freshly built activity.
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, settings)
                .setup().get();
        TestUtil.settle();
        return activity;
    }

    /** The shown preference with this key, or null when it is not on the screen. */
    static Preference preference(PreferencesActivity activity, String key) {
        return fragment(activity).findPreference(key);
    }

    private static PreferenceFragment fragment(PreferencesActivity activity) {
        // Returns the first PreferenceFragment found. When none is attached it throws, so a screen
        // that is missing fails at once instead of yielding null.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError("no settings shown");
    }

    static String summary(PreferencesActivity activity, String key) {
        // Throws NullPointerException when the key is not shown, because preference returns null
        // in that case.
        CharSequence summary = preference(activity, key).getSummary();
        return summary == null ? null : summary.toString();
    }

    /** Taps the preference's row in the settings list. */
    static void tap(PreferencesActivity activity, String key) {
        Preference preference = preference(activity, key);
        // Rows are matched by identity against the adapter's items, so the caller never needs to
        // know the row index.
        ListView list = (ListView) fragment(activity).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Runs the work the click posted to the main looper, such as dialogs and activity
                // starts, before returning.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(key + " is not shown");
    }
}
