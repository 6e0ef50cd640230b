/*
 * Keeps sign-in, sync and premium-feature state in the default SharedPreferences, and reads it
 * back through static helpers that each open that store from the given Context. Sign-in state
 * moves through the "online", "chosen_account" and "auth_token" keys; setOffline stops syncing for
 * the chosen Google account, drops the cached token and clears the sync markers. Four access
 * checks grant a feature if it is bought or if a time-limited trial window is open, and each of
 * them writes the shared "tlct" last-check timestamp before returning. The bought flags cascade:
 * "pr" implies the package flag, and either one implies every single feature.
 */
package com.aldevia.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;

import java.util.Date;

public class AccountUtils {
    private static final String TAG = LogUtils.makeLogTag(AccountUtils.class);

    /**
     * Returns false until setOnline has stored true, because a missing key reads as false.
     */
    public static boolean isOnline(Context context) {
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getBoolean("online", false);
    }

    /**
     * TriggerRefresh and setOffline read the name stored here to look up the Google account;
     * commit writes synchronously before returning.
     */
    public static void setChosenAccountName(Context context, String chosenAccountName) {
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        sp.edit().putString("chosen_account", chosenAccountName).commit();
    }

    /**
     * Null when nothing is stored, and again after invalidateAuthToken has cleared the value.
     */
    public static String getAuthToken(Context context) {
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getString("auth_token", null);
    }

    public static void setAuthToken(Context context, String authToken) {
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        sp.edit().putString("auth_token", authToken).commit();
    }

    /**
     * Tells AccountManager that the cached token for the "com.google" account type is invalid,
     * then clears the local copy so getAuthToken returns null.
     */
    public static void invalidateAuthToken (Context context) {
        final AccountManager am = AccountManager.get(context);
        // The token is read before setAuthToken clears it, because the manager needs the old value
        // to invalidate it.
        final String authToken = AccountUtils.getAuthToken(context);
        am.invalidateAuthToken("com.google", authToken);
        setAuthToken(context, null);
    }

    /**
     * Removes both sync markers in one commit; setOffline calls this last, once the account and
     * token are gone.
     */
    public static void invalidateSyncStatus(Context context) {
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        sp.edit().remove("LAST_CHANGE").remove("LAST_UPDATE").commit();
    }

    /**
     * Only sessions longer than 10 minutes (600,000 ms) count, so 599,999 ms is ignored and
     * 600,001 ms adds one. The "trpc" counter feeds isItTimeToRateTheApp.
     */
    public static void incrementTrainingCount(Context context, long trainingTime) {
        if (trainingTime > 10 * 60 * 1000) {
            final SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(context);
            int trainingCount = sp.getInt("trpc", 0); // training program count
            // Pre-increment, so the stored value is the old count plus one.
            sp.edit().putInt("trpc", ++trainingCount).commit();
        }
    }

    /**
     * True when more than 10 long sessions have been counted, the user has not rated, and more
     * than 24 hours have passed since the stored set-aside time. With no set-aside time the stored
     * value is 0, the threshold becomes 86,400,000 ms after the epoch, which is long past, and
     * only the first two conditions matter. Example: set aside at 1,000,000 ms, prompting is
     * allowed once the clock passes 87,400,000 ms.
     */
    public static boolean isItTimeToRateTheApp(Context context) {
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        int trainingCount = sp.getInt("trpc", 0);
        boolean userHasRated = sp.getBoolean("USER_HAS_RATED_APP", false);
        long aside = sp.getLong("USER_PUT_RATING_ASIDE_TIME", 0);
        long asideTimeToCount = (long) 1000 * 60 * 60 * 24; // 24 hours
        asideTimeToCount += aside;

        return (trainingCount > 10 && !userHasRated && asideTimeToCount < new Date().getTime());
    }

    /**
     * Raises the "mc" measurement counter by one and commits it.
     */
    public static void incrementBodyStatsMeasurementCount(Context context) {
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        int measurementCount = sp.getInt("mc", 0);
        sp.edit().putInt("mc", ++measurementCount).commit();
    }

    /**
     * Grants timer access if it is bought; otherwise a stored extended trial is checked against a
     * 14-day window, and if none is stored, a basic trial against a 7-day window. The first call
     * with no trial start stored begins the basic trial and grants at once.
     */
    public static boolean checkTimerAccessGranted(Context context) {
        boolean returnValue = false;
        // 604,800,000 ms; the long cast keeps the product in 64-bit arithmetic.
        long wTrialActivated = Long.valueOf((long) 1000 * 60 * 60 * 24 * 7); // 7 days trial period
        // 1,209,600,000 ms.
        long wExtendedTrialActivated = Long.valueOf((long) 1000 * 60 * 60 * 24 * 7 * 2); // 14 days 2-week trial period

        long currentTime = new Date().getTime();
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (isPremiumTimerBought(context)) {
            returnValue = true;
        }
        else {
            long timerPremiumTrialActivatedTime = sp.getLong("pttat", 0);
            long timerPremiumExtendedTrialActivatedTime = sp.getLong("ptetat", 0);
            // Zero before any of the four checks has ever run.
            long lastTimeChecked = sp.getLong("tlct", 0);

            // An extended trial start takes precedence; once one is stored, the basic trial is
            // never consulted, even if that window has closed.
            if (timerPremiumExtendedTrialActivatedTime > 0) {
                // Besides the start being in the past and the window still open, the start must
                // not be later than the last check and now must be strictly later than the last
                // check. Setting the clock back before the previous check therefore denies access.
                if (timerPremiumExtendedTrialActivatedTime < currentTime && timerPremiumExtendedTrialActivatedTime <= lastTimeChecked && currentTime > lastTimeChecked &&
                        currentTime < (timerPremiumExtendedTrialActivatedTime + wExtendedTrialActivated)) {
                    returnValue = true;
                }
            } else {
                // First use: the current time becomes the trial start, and access is granted
                // without any window check.
                if (timerPremiumTrialActivatedTime == 0) {
                    sp.edit().
                            putLong("pttat", currentTime).
                            commit();
                    returnValue = true;
                }
                else {
                    // Example: start at T, last check at T+1 day, now at T+3 days gives true; the
                    // same call at T+8 days gives false, since 8 days exceeds the 7-day window.
                    if (timerPremiumTrialActivatedTime < currentTime && timerPremiumTrialActivatedTime <= lastTimeChecked && currentTime > lastTimeChecked &&
                            currentTime < (timerPremiumTrialActivatedTime + wTrialActivated)) {
                        returnValue = true;
                    }
                }
            }
        }
        // Written on every path, including bought and denied, and shared with the other three
        // checks, so any check moves the reference time they compare against.
        sp.edit().putLong("tlct", currentTime).commit();
        return returnValue;
    }

    /**
     * Same scheme as checkTimerAccessGranted for editing and loading, with trial starts under
     * "peltat" and "peletat" and the same shared "tlct" key.
     */
    public static boolean checkEditLoadAccessGranted(Context context) {
        boolean returnValue = false;
        long wTrialActivated = Long.valueOf((long) 1000 * 60 * 60 * 24 * 7); // 7 days trial period
        long wExtendedTrialActivated = Long.valueOf((long) 1000 * 60 * 60 * 24 * 7 * 2); // 14 days 2-week trial period

        long currentTime = new Date().getTime();
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (isPremiumEditLoadBought(context)) {
            returnValue = true;
        }
        else {
            long editLoadPremiumTrialActivatedTime = sp.getLong("peltat", 0);
            long editLoadPremiumExtendedTrialActivatedTime = sp.getLong("peletat", 0);
            long lastTimeChecked = sp.getLong("tlct", 0);

            if (editLoadPremiumExtendedTrialActivatedTime > 0) {
                if (editLoadPremiumExtendedTrialActivatedTime < currentTime && editLoadPremiumExtendedTrialActivatedTime <= lastTimeChecked && currentTime > lastTimeChecked &&
                        currentTime < (editLoadPremiumExtendedTrialActivatedTime + wExtendedTrialActivated)) {
                    returnValue = true;
                }
            } else {
                if (editLoadPremiumTrialActivatedTime == 0) {
                    sp.edit().
                            putLong("peltat", currentTime).
                            commit();
                    returnValue = true;
                }
                else {
                    if (editLoadPremiumTrialActivatedTime < currentTime && editLoadPremiumTrialActivatedTime <= lastTimeChecked && currentTime > lastTimeChecked &&
                            currentTime < (editLoadPremiumTrialActivatedTime + wTrialActivated)) {
                        returnValue = true;
                    }
                }
            }
        }
        sp.edit().putLong("tlct", currentTime).commit();
        return returnValue;
    }

    /**
     * Same trial scheme for measurements, with starts under "pmtat" and "pmetat", ending with the
     * shared "tlct" write.
     */
    public static boolean checkMeasurementAccessGranted(Context context) {
        boolean returnValue = false;
        long wTrialActivated = Long.valueOf((long)1000 * 60 * 60 * 24 * 7); // 7 days trial period
        long currentTime = new Date().getTime();
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (isPremiumMeasurementBought(context)) {
            returnValue = true;
        }
        else {
            long measurementsPremiumTrialActivatedTime = sp.getLong("pmtat", 0);
            long measurementsPremiumExtendedTrialActivatedTime = sp.getLong("pmetat", 0);
            long lastTimeChecked = sp.getLong("tlct", 0);

            if (measurementsPremiumExtendedTrialActivatedTime > 0) {
                if (measurementsPremiumExtendedTrialActivatedTime < currentTime && measurementsPremiumExtendedTrialActivatedTime <= lastTimeChecked && currentTime > lastTimeChecked &&
                        currentTime < (measurementsPremiumExtendedTrialActivatedTime + wTrialActivated)) {
                    returnValue = true;
                }
            } else {
                if (measurementsPremiumTrialActivatedTime == 0) {
                    sp.edit().
                            putLong("pmtat", currentTime).
                            commit();
                    returnValue = true;
                }
                else {
                    if (measurementsPremiumTrialActivatedTime < currentTime && measurementsPremiumTrialActivatedTime <= lastTimeChecked && currentTime > lastTimeChecked &&
                            currentTime < (measurementsPremiumTrialActivatedTime + wTrialActivated)) {
                        returnValue = true;
                    }
                }
            }
        }
        sp.edit().putLong("tlct", currentTime).commit();
        return returnValue;
    }

    /**
     * Same trial scheme for creating exercises, with starts under "pectat" and "pecetat", ending
     * with the shared "tlct" write.
     */
    public static boolean checkExerciseCreationAccessGranted(Context context) {
        boolean returnValue = false;
        long wTrialActivated = Long.valueOf((long)1000 * 60 * 60 * 24 * 7); // 7 days trial period
        long currentTime = new Date().getTime();
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (isPremiumExerciseCreationBought(context)) {
            returnValue = true;
        }
        else {
            long exerciseCreationPremiumTrialActivatedTime = sp.getLong("pectat", 0);
            long exerciseCreationPremiumExtendedTrialActivatedTime = sp.getLong("pecetat", 0);
            long lastTimeChecked = sp.getLong("tlct", 0);

            if (exerciseCreationPremiumExtendedTrialActivatedTime > 0) {
                if (exerciseCreationPremiumExtendedTrialActivatedTime < currentTime && exerciseCreationPremiumExtendedTrialActivatedTime <= lastTimeChecked && currentTime > lastTimeChecked &&
                        currentTime < (exerciseCreationPremiumExtendedTrialActivatedTime + wTrialActivated)) {
                    returnValue = true;
                }
            } else {
                if (exerciseCreationPremiumTrialActivatedTime == 0) {
                    sp.edit().
                            putLong("pectat", currentTime).
                            commit();
                    returnValue = true;
                }
                else {
                    if (exerciseCreationPremiumTrialActivatedTime < currentTime && exerciseCreationPremiumTrialActivatedTime <= lastTimeChecked && currentTime > lastTimeChecked &&
                            currentTime < (exerciseCreationPremiumTrialActivatedTime + wTrialActivated)) {
                        returnValue = true;
                    }
                }
            }
        }
        sp.edit().putLong("tlct", currentTime).commit();
        return returnValue;
    }

    /**
     * True if the feature flag "ptb" is set, or full premium or the package flag is set.
     */
    public static boolean isPremiumTimerBought(Context context) {
        boolean value = false;
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        value = sp.getBoolean("ptb", false);
        if (isPremium(context)) {
            value = true;
        }
        if (isPremiumPackage1Bought(context)) {
            value = true;
        }
        return value;
    }

    /**
     * True if "pelb" is set, or full premium or the package flag is set.
     */
    public static boolean isPremiumEditLoadBought(Context context) {
        boolean value = false;
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        value = sp.getBoolean("pelb", false);
        if (isPremium(context)) {
            value = true;
        }
        if (isPremiumPackage1Bought(context)) {
            value = true;
        }
        return value;
    }

    /**
     * True if "pmb" is set, or full premium or the package flag is set.
     */
    public static boolean isPremiumMeasurementBought(Context context) {
        boolean value = false;
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        value = sp.getBoolean("pmb", false);
        if (isPremium(context)) {
            value = true;
        }
        if (isPremiumPackage1Bought(context)) {
            value = true;
        }
        return value;
    }

    /**
     * True if "pecb" is set, or full premium or the package flag is set.
     */
    public static boolean isPremiumExerciseCreationBought(Context context) {
        boolean value = false;
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        value = sp.getBoolean("pecb", false);
        if (isPremium(context)) {
            value = true;
        }
        if (isPremiumPackage1Bought(context)) {
            value = true;
        }
        return value;
    }

    /**
     * The package flag "pp1b" is also implied by full premium, so the single-feature checks need
     * not test "pr" separately for this path.
     */
    public static boolean isPremiumPackage1Bought(Context context) {
        boolean value = false;
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        value = sp.getBoolean("pp1b", false);
        if (isPremium(context)) {
            value = true;
        }
        return value;
    }

    /**
     * Reads the "pr" flag, false by default, which every bought check above also honours.
     */
    @SuppressLint("SimpleDateFormat")
	public static boolean isPremium(Context context) {
        boolean value = false;
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        value = sp.getBoolean("pr", false);
        return value;
    }

    /**
     * Setting "pr" to true turns on every bought check and therefore every access check.
     */
    public static void setPremium(Context context, boolean pr) {
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pr", pr).commit();
    }

    /**
     * A missing key defaults to "kg", so only an explicit "lb" yields true.
     */
    public static boolean isLbMassSet(Context context) {
        boolean value = false;
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        String programMassPreference = sp.getString("program_mass_preference", "kg");

        if ("lb".equals(programMassPreference)) {
            value = true;
        }

        return value;
    }

    public static void setLbMass(Context context, boolean overwriteIfExist) {
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        // With overwriteIfExist false the unit is written only when none is stored, which seeds a
        // default without replacing an earlier choice.
        if (overwriteIfExist || (!overwriteIfExist && !sp.contains("program_mass_preference"))) {
            sp.edit().putString("program_mass_preference", "lb").commit();
        }
    }

    /**
     * Mirror of setLbMass that writes "kg" under the same rule.
     */
    public static void setKgMass(Context context, boolean overwriteIfExist) {
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (overwriteIfExist || (!overwriteIfExist && !sp.contains("program_mass_preference"))) {
            sp.edit().putString("program_mass_preference", "kg").commit();
        }
    }

    /**
     * Requests an immediate sync for the "com.aldevia" authority on the account named in
     * "chosen_account".
     */
    public static void TriggerRefresh(Context context) {
        Bundle b = new Bundle();
        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);

        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        // When no name is saved the lookup uses an empty string.
        GoogleAccountManager accountManager = new GoogleAccountManager(context);
        ContentResolver.requestSync(
                accountManager.getAccountByName(sp.getString("chosen_account", "")),
                "com.aldevia", b);
    }

    /**
     * Turns off automatic and periodic sync for the chosen account, invalidates the token, forgets
     * the account, clears "online" and finally clears the sync markers.
     */
    public static void setOffline(Context context) {
        System.out.println("SET OFFLINE !!!!");
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        GoogleAccountManager accountManager = new GoogleAccountManager(context);
        Account account = accountManager.getAccountByName(sp.getString("chosen_account", ""));
        // Sync settings are touched only when the stored name still matches an account on the
        // device.
        if (account != null) {
            ContentResolver.setSyncAutomatically(account, "com.aldevia", false);
            // Periodic syncs are matched by extras as well, so this removes the one registered
            // with an empty Bundle.
            ContentResolver.removePeriodicSync(account, "com.aldevia", new Bundle());
        }

        // The token is invalidated before "chosen_account" is removed, while the rest of the
        // offline state still stands.
        AccountUtils.invalidateAuthToken(context);
        sp.edit()
                .remove("chosen_account")
                .putBoolean("online", false)
                .commit();

        AccountUtils.invalidateSyncStatus(context);
    }

    /**
     * Only sets the flag; it neither chooses an account nor starts a sync.
     */
    public static void setOnline(Context context) {
        System.out.println("SET ONLINE");
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        sp.edit().putBoolean("online", true).commit();
    }

    /**
     * Overwrites the previous "SYNC_PROGRESS" value with the given total.
     */
    public static void setSyncProgress(Context context, int total) {
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);

        sp.edit().putInt("SYNC_PROGRESS", total).commit();
    }
}
