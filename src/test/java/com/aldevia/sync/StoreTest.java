/*
 * Robolectric tests for the premium store and the AccountUtils access gates. Everything is set up
 * through shared preferences. The helpers write trial start, extension start and last-check times
 * relative to the current clock. The tests then either open the store from settings and read its
 * labels, radios and buttons, or call a gate directly. Keys such as pttat, ptetat, tlct, ptb and
 * pp1b are read by AccountUtils and SubsOpenActivity. The gates compare these keys with
 * System.currentTimeMillis, so each test writes the values it depends on just before checking.
 * Short sleeps separate the stored times from the moment a gate reads the clock.
 */
package com.aldevia.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.PreferencesActivity;
import com.aldevia.ui.SubsOpenActivity;
import com.aldevia.util.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store (settings → premium features): trials, one extension, purchases that stay unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class StoreTest {

    /**
     * Milliseconds in one day; DAY / 24 is one hour.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Context mContext;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefs.edit().putString("program_mass_preference", "kg").commit();
    }

    /** The timer trial began eight days ago and was last checked an hour ago. */
    private void timerTrialOver() {
        long now = System.currentTimeMillis();
        // pttat goes 8 days back, past the seven-day trial the tests expect. tlct goes one hour
        // back, so it stays in the past.
        mPrefs.edit().putLong("pttat", now - 8 * DAY).putLong("tlct", now - DAY / 24).commit();
    }

    private SubsOpenActivity openStore() throws Exception {
        PreferencesActivity settings = SettingsScreen.open();
        // premium_access must start SubsOpenActivity. The captured intent is checked and then
        // replayed into a built activity.
        SettingsScreen.tap(settings, "premium_access");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(SubsOpenActivity.class.getName(), intent.getComponent().getClassName());
        SubsOpenActivity store = Robolectric.buildActivity(SubsOpenActivity.class, intent).setup().get();
        TestUtil.settle();
        return store;
    }

    private static String text(SubsOpenActivity store, int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    private static boolean shown(SubsOpenActivity store, int id) {
        return store.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String day(long time) {
        return DateFormat.format("dd MMMM", time).toString();
    }

    @Test
    public void storeShowsTheTrialsAndExtendsAnOverTrialOnce() throws Exception {
        timerTrialOver();
        SubsOpenActivity store = openStore();

        // load editing: opening the store starts its seven days
        assertEquals("The free trial ends on", text(store, R.id.edit_load_trial_expire_label));
        // Opening the store writes peltat, so the expected end date is taken from that stored
        // value plus seven days, not from the test's clock.
        assertEquals(day(mPrefs.getLong("peltat", 0) + 7 * DAY), text(store, R.id.edit_load_trial_expire_date));
        assertFalse(store.findViewById(R.id.extend_edit_load_radio).isEnabled());
        assertTrue(shown(store, R.id.buy_edit_load_button));
        // the timer's trial is over: extending is offered
        assertEquals("The free trial is over", text(store, R.id.timer_trial_expire_label));
        assertEquals("Extend the free trial by 14 days", text(store, R.id.extend_timer_radio));
        assertTrue(store.findViewById(R.id.extend_timer_radio).isEnabled());
        assertFalse(shown(store, R.id.buy_timer_button));

        // Extending writes ptetat, and the date shown must be 14 days after it.
        store.findViewById(R.id.extend_timer_button).performClick();
        Thread.sleep(5);

        long extended = mPrefs.getLong("ptetat", 0);
        assertEquals("The free trial ends on", text(store, R.id.timer_trial_expire_label));
        assertEquals(day(extended + 14 * DAY), text(store, R.id.timer_trial_expire_date));
        assertFalse(store.findViewById(R.id.extend_timer_radio).isEnabled());
        assertTrue(shown(store, R.id.buy_timer_button));
        assertTrue(AccountUtils.checkTimerAccessGranted(mContext));

        // when the extension is over too, only buying is left
        mPrefs.edit().putLong("ptetat", extended - 15 * DAY).commit();
        store = openStore();
        assertEquals("The free trial is over", text(store, R.id.timer_trial_expire_label));
        assertFalse(store.findViewById(R.id.extend_timer_radio).isEnabled());
        assertFalse(shown(store, R.id.extend_timer_button));
        assertTrue(shown(store, R.id.buy_timer_button));
        Thread.sleep(5);
        // With the trial and the extension both over and nothing bought, the gate closes.
        assertFalse(AccountUtils.checkTimerAccessGranted(mContext));
    }

    @Test
    public void purchasesAnswerUnpaidSoNothingUnlocks() throws Exception {
        timerTrialOver();
        SubsOpenActivity store = openStore();
        // no prices come from the store: the written ones stay
        assertEquals("Buy for 5$", text(store, R.id.buy_timer_radio));
        assertEquals("Buy for 16$", text(store, R.id.package1_radio));

        store.findViewById(R.id.buy_timer_radio).performClick();
        store.findViewById(R.id.buy_timer_button).performClick();
        store.findViewById(R.id.buy_package1_button).performClick();
        // Lets the purchase callbacks run; they answer unpaid.
        TestUtil.settle();

        // Neither bought flag gets set.
        assertFalse(mPrefs.getBoolean("ptb", false));
        assertFalse(mPrefs.getBoolean("pp1b", false));
        assertFalse(shown(store, R.id.timer_bought_label));
        assertTrue(shown(store, R.id.package1_bought_label));
        Thread.sleep(5);
        assertFalse(AccountUtils.checkTimerAccessGranted(mContext));
    }

    /** Sets a gate's trial start, extension start (0: none) and the last check time, then checks. */
    private boolean timerGate(long trialAgo, long extendedAgo, long lastCheckAgo) throws Exception {
        long now = System.currentTimeMillis();
        // An extendedAgo of 0 stores 0, meaning no extension, not the current time. A negative
        // lastCheckAgo puts tlct in the future.
        mPrefs.edit().putLong("pttat", now - trialAgo).putLong("ptetat", extendedAgo == 0 ? 0 : now - extendedAgo)
                .putLong("tlct", now - lastCheckAgo).commit();
        Thread.sleep(2);
        return AccountUtils.checkTimerAccessGranted(mContext);
    }

    private boolean measurementGate(long trialAgo, long extendedAgo) throws Exception {
        long now = System.currentTimeMillis();
        // The measurement gate has its own trial and extension keys but shares tlct, set here to
        // one hour ago.
        mPrefs.edit().putLong("pmtat", now - trialAgo).putLong("pmetat", extendedAgo == 0 ? 0 : now - extendedAgo)
                .putLong("tlct", now - DAY / 24).commit();
        Thread.sleep(2);
        return AccountUtils.checkMeasurementAccessGranted(mContext);
    }

    @Test
    public void trialsLastSevenDaysAndAnExtensionFourteenOrSeven() throws Exception {
        // a fresh install's first check starts the trial
        assertTrue(AccountUtils.checkTimerAccessGranted(mContext));
        // With no pttat stored, the first check writes it as about now, within one minute of the
        // test's clock.
        assertTrue(Math.abs(mPrefs.getLong("pttat", 0) - System.currentTimeMillis()) < 60000);

        // A trial started 6 days ago is open; one started 8 days ago is closed.
        assertTrue(timerGate(6 * DAY, 0, DAY / 24));
        assertFalse(timerGate(8 * DAY, 0, DAY / 24));
        // the extension counts from its own start: 14 days for the timer, 7 for measurements
        assertTrue(timerGate(30 * DAY, 13 * DAY, DAY / 24));
        assertFalse(timerGate(30 * DAY, 15 * DAY, DAY / 24));
        // Measurement extensions last 7 days: 6 days in gives open, 8 gives closed.
        assertTrue(measurementGate(30 * DAY, 6 * DAY));
        assertFalse(measurementGate(30 * DAY, 8 * DAY));
    }

    @Test
    public void aClockSetBackClosesATrialAndOnlyAPurchaseOpensForGood() throws Exception {
        // the last check lies in the future: the clock was set back
        assertFalse(timerGate(2 * DAY, 0, -DAY));
        // bought (only ever set by a verified purchase), directly or with the package
        mPrefs.edit().putBoolean("ptb", true).commit();
        // ptb opens the timer gate even with the trial 30 days over.
        assertTrue(timerGate(30 * DAY, 0, DAY / 24));
        mPrefs.edit().putBoolean("ptb", false).putBoolean("pp1b", true).commit();
        // pp1b alone also opens the timer gate, and the edit-load check reports bought as well.
        assertTrue(timerGate(30 * DAY, 0, DAY / 24));
        assertTrue(AccountUtils.isPremiumEditLoadBought(mContext));
    }
}
