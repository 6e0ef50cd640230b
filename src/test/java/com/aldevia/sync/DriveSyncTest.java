/*
 * Tests the sync with a local ContentHostsServer that the drive_root_url preference points the
 * app's Drive requests at. Each test starts a fresh server, registers a Google account with the
 * account manager and stores the sync preferences. It then runs the app's sync adapter through
 * SyncFramework.sync. Results are read from three places: the provider's rows, the files the
 * server holds, and the SYNC_STATUS preference. These tests expect SYNC_STATUS to be 2 after a
 * sync that ends and 3 after one that fails. secondInstall wipes the database and the preferences,
 * so that a later sync has to restore everything from the server.
 */
package com.aldevia.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.aldevia.R;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.provider.TrainerProvider;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.InitialActivity;
import com.aldevia.ui.PreferencesActivity;
import com.aldevia.util.AccountUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;

import replacement.ContentHostsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync now from the settings: the sync request runs the app's sync adapter against Drive. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class DriveSyncTest {

    /**
     * The account is of type com.google, and its name is the value that chosen_account must hold.
     */
    private static final Account ACCOUNT = new Account("runner@gmail.com", "com.google");
    /**
     * Milliseconds in a day, 24 x 60 x 60 x 1000 = 86,400,000, used to date the trial start eight
     * days back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private ContentHostsServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Each test gets a server on port 0, and URLs are built from the port read back through
        // port().
        mServer = ContentHostsServer.start(0);
        mContext = RuntimeEnvironment.getApplication();
        // The shadow account manager must know the account, because the sync request and the
        // adapter are both tied to it.
        shadowOf(AccountManager.get(mContext)).addAccount(ACCOUNT);
        useDriveAndAccount();
    }

    @After
    public void tearDown() {
        // The server is stopped after each test, so the next test's server starts from an empty
        // state.
        mServer.stop();
    }

    /** Drive at the replacement server; sync switched on for the account (as the settings leave it). */
    private void useDriveAndAccount() {
        // commit() writes synchronously, so a sync started right after already reads the server
        // URL, the online switch and the chosen account.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("drive_root_url", "http://127.0.0.1:" + mServer.port() + "/")
                .putBoolean("online", true)
                .putString("chosen_account", ACCOUNT.name).commit();
    }

    /** The first run's default program, made on the first-run screen. */
    private void createDefaultProgram() throws Exception {
        // Choosing kg and pressing create builds the default program. Creation finishes
        // asynchronously, so the test waits for exactly one program row.
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        initial.findViewById(R.id.radio_kg).performClick();
        initial.findViewById(R.id.create_training_program_button).performClick();
        TestUtil.waitFor(() -> TestUtil.count(TrainerContract.TrainingPrograms.CONTENT_URI, null) == 1);
    }

    /**
     * The column names come comma-separated, and the values are returned as strings in that order
     * from the program table's first row. Comparing two arrays from this method therefore compares
     * the same columns.
     */
    private static String[] programRow(String columns) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TrainerContract.TrainingPrograms.CONTENT_URI, columns.split(","), null, null, null);
        c.moveToFirst();
        String[] row = new String[c.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = c.getString(i);
        }
        c.close();
        return row;
    }

    @Test
    public void syncNowUploadsTheProgramAndTheDataFilesAndShowsTheStatus() throws Exception {
        createDefaultProgram();
        PreferencesActivity settings = SettingsScreen.open();

        // The refresh item only requests a sync. The shadow content resolver records the request
        // for the account and the com.aldevia authority, with its extras, without running it.
        shadowOf(settings).clickMenuItem(R.id.menu_refresh);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(ACCOUNT, "com.aldevia");
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        // The adapter is run by hand with the recorded extras, so the manual flag the menu set
        // reaches it.
        SyncFramework.sync(ACCOUNT, status.syncExtras);
        TestUtil.settle();

        String[] program = programRow("program_name,drive_file_id");
        // The app info file and a file titled with the program's name must both be on the server.
        // The program row must also hold the id of its uploaded file.
        assertTrue(SyncFramework.driveTitles(mServer.port()).containsAll(
                Arrays.asList("FitTrainerAppInfo", program[0])));
        assertNotNull(program[1]);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        assertEquals(2, sp.getInt("SYNC_STATUS", 0));
        String summary = SettingsScreen.summary(settings, "last_sync");
        assertTrue(summary, summary.startsWith("Synced on "));
    }

    /** As the star on the exercises list rates an exercise. */
    private static void rateExercise(String exerciseId, int rating) {
        // These are the same three columns the star writes: the new rating, the changed flag and a
        // fresh update time.
        ContentValues values = new ContentValues();
        values.put("exercise_rating", rating);
        values.put("rating_changed", true);
        values.put("exercise_last_update_time", System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().update(
                TrainerContract.Exercises.buildExerciseUri(exerciseId), values, null, null);
    }

    private static int rating(String exerciseId) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TrainerContract.Exercises.buildExerciseUri(exerciseId), new String[] {"exercise_rating"},
                null, null, null);
        c.moveToFirst();
        int rating = c.getInt(0);
        c.close();
        return rating;
    }

    /** Another install of the app on this device: empty database, fresh settings, app started. */
    private void secondInstall() {
        // Deleting program.db and registering the provider again makes the next query open an
        // empty database. onCreate then runs the app's start-up against it.
        mContext.deleteDatabase("program.db");
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
        Robolectric.setupContentProvider(TrainerProvider.class, "com.aldevia");
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(0, TestUtil.count(TrainerContract.TrainingPrograms.CONTENT_URI, null));
        // Clearing the preferences also removed the server URL and the account, so they are stored
        // again.
        useDriveAndAccount();
    }

    @Test
    public void aSecondInstallOnTheSameDriveEndsWithTheSameProgramRatingsAndTrial() throws Exception {
        createDefaultProgram();
        // push_ups gets rating 0 here. On the fresh install that follows it reads 2 again, so
        // seeing 0 after the sync proves the rating came from the server.
        rateExercise("push_ups", 0);
        // the timer trial of this install began eight days ago
        long trialStart = System.currentTimeMillis() - 8 * DAY;
        // The pttat value, which the comment above calls the trial start, is dated 86,400,000 x 8
        // ms back. tlct is one minute back.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("pttat", trialStart)
                .putLong("tlct", System.currentTimeMillis() - 60000).commit();
        SyncFramework.sync(ACCOUNT, new Bundle());
        String[] first = programRow("program_id,program_name,program_last_update_time");

        secondInstall();
        assertEquals(2, rating("push_ups"));
        SyncFramework.sync(ACCOUNT, new Bundle());

        // The program comes back with the same id, name and update time. Exactly one cycle and one
        // training come back with it.
        assertEquals(Arrays.asList(first), Arrays.asList(
                programRow("program_id,program_name,program_last_update_time")));
        assertEquals(1, TestUtil.count(TrainerContract.TrainingCycles.CONTENT_URI, null));
        assertEquals(1, TestUtil.count(TrainerContract.Trainings.CONTENT_URI, null));
        assertEquals(0, rating("push_ups"));
        // a new install does not start the trial again
        assertEquals(trialStart, PreferenceManager.getDefaultSharedPreferences(mContext).getLong("pttat", 0));
        assertFalse(AccountUtils.checkTimerAccessGranted(mContext));
    }

    @Test
    public void aNewerProgramOnDriveReplacesTheLocalOneAndAnOlderOneDoesNot() throws Exception {
        createDefaultProgram();
        SyncFramework.sync(ACCOUNT, new Bundle());
        // The uploaded JSON is kept so it can be edited and later put back as an older version.
        String uploaded = SyncFramework.driveContent(mServer.port(), "My program");
        long uploadedTime = Long.parseLong(programRow("program_last_update_time")[0]);

        // another install renamed the program later
        SyncFramework.putDriveContent(mServer.port(), "My program", uploaded
                .replace("\"name\":\"My program\"", "\"name\":\"Renamed elsewhere\"")
                .replace("\"lastUpdateTime\":" + uploadedTime, "\"lastUpdateTime\":" + (uploadedTime + 1000)));
        SyncFramework.sync(ACCOUNT, new Bundle());
        assertEquals("Renamed elsewhere", programRow("program_name")[0]);

        // renamed here after that; Drive still holds an older version
        ContentValues values = new ContentValues();
        values.put("program_name", "Renamed here");
        // The local update time is now + 5000 ms, later than the uploaded copy's time put back
        // below. The sync must keep the local name and upload it.
        values.put("program_last_update_time", System.currentTimeMillis() + 5000);
        mContext.getContentResolver().update(TrainerContract.TrainingPrograms.CONTENT_URI, values, null, null);
        SyncFramework.putDriveContent(mServer.port(), "My program", uploaded);
        SyncFramework.sync(ACCOUNT, new Bundle());

        assertEquals("Renamed here", programRow("program_name")[0]);
        assertTrue(SyncFramework.driveContent(mServer.port(), "My program").contains("\"name\":\"Renamed here\""));
    }

    @Test
    public void driveListingsOfSeveralPagesStillEndTheSyncAndApplyEveryChange() throws Exception {
        createDefaultProgram();
        SyncFramework.sync(ACCOUNT, new Bundle());
        String[] first = programRow("program_id,program_name");
        secondInstall();
        // more app info and units files than one listing page holds
        SyncFramework.insertDriveFiles(mServer.port(), "FitTrainerAppInfo", 100);
        SyncFramework.insertDriveFiles(mServer.port(), "AppDataUnits", 100);

        SyncFramework.sync(ACCOUNT, new Bundle());

        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("SYNC_STATUS", 0));
        assertEquals(Arrays.asList(first), Arrays.asList(programRow("program_id,program_name")));
    }

    /** A sync while Drive cannot be reached. */
    private void syncWithDriveDown() throws Exception {
        // A server that is started and then stopped leaves a port with nothing listening. Every
        // request of the sync fails there, and the status becomes 3.
        ContentHostsServer down = ContentHostsServer.start(0);
        down.stop();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("drive_root_url", "http://127.0.0.1:" + down.port() + "/").commit();
        SyncFramework.sync(ACCOUNT, new Bundle());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("SYNC_STATUS", 0));
        // The working server's URL is stored again for the following syncs.
        useDriveAndAccount();
    }

    @Test
    public void aFailedUploadFailsTheSyncAndTheNextSyncUploadsIt() throws Exception {
        createDefaultProgram();
        rateExercise("push_ups", 0);
        syncWithDriveDown();
        // A sync after a failed one must still upload what the failed sync could not.
        SyncFramework.sync(ACCOUNT, new Bundle());
        assertTrue(SyncFramework.driveTitles(mServer.port()).contains(programRow("program_name")[0]));

        // a rating changed after that, and the upload of the exercises fails
        String exercises = SyncFramework.driveContent(mServer.port(), "AppDataExercises");
        // The 5 ms sleep makes the new rating's update time later than the one the last sync
        // already uploaded.
        Thread.sleep(5);
        rateExercise("push_ups", 1);
        syncWithDriveDown();
        SyncFramework.sync(ACCOUNT, new Bundle());
        // The exercises file on the server must have changed, even though the upload right after
        // the rating change failed.
        assertFalse(exercises.equals(SyncFramework.driveContent(mServer.port(), "AppDataExercises")));
    }

    @Test
    public void aDriveFileThatDoesNotParseIsSkippedAndOneThatCannotBeStoredFailsTheSync() throws Exception {
        createDefaultProgram();
        SyncFramework.sync(ACCOUNT, new Bundle());
        String[] synced = programRow("program_id,program_name");
        // The file is cut off mid-object and does not parse. It is skipped, the sync still ends
        // with status 2, and the local program stays as it was.
        SyncFramework.putDriveContent(mServer.port(), "My program", "{\"program\":");

        SyncFramework.sync(ACCOUNT, new Bundle());

        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("SYNC_STATUS", 0));
        assertEquals(Arrays.asList(synced), Arrays.asList(programRow("program_id,program_name")));

        // This file parses but holds a null cycle, so storing it fails. That failure fails the
        // whole sync, and the settings summary reports it.
        SyncFramework.putDriveContent(mServer.port(), "My program", "{\"dataVersion\":9,\"program\":{\"cycles\":[null]}}");
        SyncFramework.sync(ACCOUNT, new Bundle());

        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(mContext).getInt("SYNC_STATUS", 0));
        assertEquals("The last sync failed", SettingsScreen.summary(SettingsScreen.open(), "last_sync"));
    }
}
