/*
 * Robolectric tests that reach the settings screen through the drawer with SettingsScreen and
 * check the results in shared preferences, ContentResolver sync state and started intents. They
 * cover switching the mass unit, turning sync on and off with an account returned by the chooser,
 * downloading images from a local ContentHostsServer reached as the JVM's HTTP proxy, and the rate
 * and share actions. setUp forces kilograms, so every test starts from the same unit. tearDown
 * clears the proxy and content system properties that downloadImagesFrom sets, because they are
 * JVM-wide and would carry over into later tests.
 */
package com.aldevia.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ShareActionProvider;

import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.ExerciseDetailActivity;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import replacement.ContentHostsServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer entry 6: units, turning sync on, image download, rate and share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class SettingsTest {

    /**
     * The account type must equal the single type the account picker is asked to allow, as
     * asserted in the sync test.
     */
    private static final Account ACCOUNT = new Account("runner@gmail.com", "com.google");

    private Context mContext;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit, not apply, so the value is on disk before any activity reads it.
        mPrefs.edit().putString("program_mass_preference", "kg").commit();
    }

    @After
    public void tearDown() {
        // Clearing is harmless when a test never set these properties.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("replacement.content");
    }

    /** Picks the entry with this text in the list dialog the preference opened. */
    private static void pickInDialog(String entry) {
        // Assumes the last tap left an AlertDialog with a list as the latest dialog. Entries are
        // matched by the exact text of their string form.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Position and id are both i. Idling the looper lets the preference's change
                // handling update the summary before the test asserts.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    @Test
    public void choosingPoundsSwitchesTheUnitTheScreensUse() throws Exception {
        PreferencesActivity settings = SettingsScreen.open();
        // setUp stored kg, so the summary starts in kilograms.
        assertEquals("Using kilograms (kg)", SettingsScreen.summary(settings, "program_mass_preference"));

        SettingsScreen.tap(settings, "program_mass_preference");
        pickInDialog("pounds (lb)");

        assertEquals("Using pounds (lb)", SettingsScreen.summary(settings, "program_mass_preference"));
        assertTrue(AccountUtils.isLbMassSet(mContext));
        // An exercise's screen now shows its imperial weight step.
        Activity exercise = Robolectric.buildActivity(ExerciseDetailActivity.class, new Intent(Intent.ACTION_VIEW,
                TrainerContract.Exercises.buildExerciseUri("barbell_bench_press"))).setup().get();
        // Polls, because the exercise screen shows its data only after loading it in the
        // background.
        TestUtil.waitFor(() -> TestUtil.showsText(exercise.getWindow().getDecorView(), "Weight step, lb"));
        assertTrue(TestUtil.showsText(exercise.getWindow().getDecorView(), "5"));
    }

    @Test
    public void turningSyncOnPicksTheAccountAndSyncsWithTheChosenFrequency() throws Exception {
        shadowOf(AccountManager.get(mContext)).addAccount(ACCOUNT);
        PreferencesActivity settings = SettingsScreen.open();
        // While sync is off, the chosen_account row is not on the screen at all.
        assertNull(SettingsScreen.preference(settings, "chosen_account"));

        SettingsScreen.tap(settings, "sync_switch");
        // The switch must start an activity for result, and that picker must be limited to the
        // com.google account type.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertArrayEquals(new String[] {"com.google"},
                picker.intent.getStringArrayExtra("allowableAccountTypes"));
        // The picker answers as Android's account chooser does.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT.type));
        // The sync settings are applied only after the result is handled, so the test waits until
        // automatic sync is on for the authority.
        TestUtil.waitFor(() -> ContentResolver.getSyncAutomatically(ACCOUNT, "com.aldevia"));

        assertEquals(ACCOUNT.name, mPrefs.getString("chosen_account", null));
        assertEquals(1, ContentResolver.getIsSyncable(ACCOUNT, "com.aldevia"));
        assertEquals(ACCOUNT.name, SettingsScreen.summary(settings, "chosen_account"));
        // Before any frequency is chosen, the period is 900 seconds, which is 15 minutes.
        assertEquals(900, ContentResolver.getPeriodicSyncs(ACCOUNT, "com.aldevia").get(0).period);

        SettingsScreen.tap(settings, "sync_frequency_preference");
        pickInDialog("hour");
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(ACCOUNT, "com.aldevia");
        // Choosing "hour" replaces the periodic sync instead of adding a second one: there is
        // still one entry, now 3600 seconds.
        assertEquals(1, syncs.size());
        assertEquals(3600, syncs.get(0).period);
        assertEquals("Every hour", SettingsScreen.summary(settings, "sync_frequency_preference"));

        // switched off: no more syncs, the account is forgotten
        SettingsScreen.tap(settings, "sync_switch");
        // Turning the switch off undoes every effect checked above.
        assertFalse(ContentResolver.getSyncAutomatically(ACCOUNT, "com.aldevia"));
        assertTrue(ContentResolver.getPeriodicSyncs(ACCOUNT, "com.aldevia").isEmpty());
        assertNull(mPrefs.getString("chosen_account", null));
        assertNull(SettingsScreen.preference(settings, "chosen_account"));
    }

    /**
     * Starts the image host (the replacement server, reached as the JVM's HTTP proxy) holding
     * these images, taps "download images" and waits for the download to end.
     */
    private PreferencesActivity downloadImagesFrom(java.util.Set<String> hosted) throws Exception {
        // Builds app-server.example/images in a temporary directory and hands it to the server
        // through replacement.content. Every hosted name is written as a copy of the same stub
        // PNG.
        File content = Files.createTempDirectory("hosts").toFile();
        File images = new File(content, "app-server.example/images");
        images.mkdirs();
        byte[] png = Files.readAllBytes(new File("stubs/content/app-server.example/images/barbell_bench_press_s1.png").toPath());
        for (String name : hosted) {
            Files.write(new File(images, name).toPath(), png);
        }
        System.setProperty("replacement.content", content.getPath());
        // Port 0 lets the server pick a free port, which port() reads back for the proxy settings.
        ContentHostsServer server = ContentHostsServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            PreferencesActivity settings = SettingsScreen.open();
            assertEquals("Not downloaded yet", SettingsScreen.summary(settings, "image_download_status"));
            SettingsScreen.tap(settings, "image_download");
            // over a hundred downloads: longer than TestUtil.waitFor allows on a busy host
            for (int i = 0; i < 1200 && mPrefs.getInt("DOWNLOAD_IMAGES_STATUS", 0) < 2; i++) {
                Thread.sleep(50);
            }
            // Lets the screen refresh its summary from the final status.
            TestUtil.settle();
            return settings;
        } finally {
            // The server is stopped even when opening or tapping throws. The proxy properties stay
            // set until tearDown.
            server.stop();
        }
    }

    private String downloadDate() {
        // Formats the stored finish time as day and month name in the default locale, so the
        // expected summary does not depend on the date the test runs.
        return android.text.format.DateFormat.format("dd MMMM",
                mPrefs.getLong("LAST_IMAGES_DOWNLOAD_FINISHED", 0)).toString();
    }

    @Test
    public void downloadImagesStoresThemFromTheImageHostAndShowsTheStatus() throws Exception {
        java.util.Set<String> names = imageNames();
        PreferencesActivity settings = downloadImagesFrom(names);

        // Status 2 and a count equal to the number of distinct names mean every image was fetched.
        // Each one must then exist under fitlog/images on external storage.
        assertEquals(2, mPrefs.getInt("DOWNLOAD_IMAGES_STATUS", 0));
        assertEquals(names.size(), mPrefs.getInt("IMAGES_DOWNLOADED_COUNT", 0));
        for (String name : names) {
            assertTrue(name, new File(Environment.getExternalStorageDirectory(), "fitlog/images/" + name).isFile());
        }
        assertEquals("Downloaded on " + downloadDate(), SettingsScreen.summary(settings, "image_download_status"));
    }

    @Test
    public void imagesMissingOnTheHostLeaveTheDownloadOutdated() throws Exception {
        java.util.Set<String> names = imageNames();
        java.util.Set<String> hosted = new java.util.TreeSet<String>(names);
        // The server cannot serve a name it does not hold, so one image fewer is counted and the
        // status becomes 3.
        hosted.remove("push_ups_f_s2.png");
        PreferencesActivity settings = downloadImagesFrom(hosted);

        assertEquals(3, mPrefs.getInt("DOWNLOAD_IMAGES_STATUS", 0));
        assertEquals(names.size() - 1, mPrefs.getInt("IMAGES_DOWNLOADED_COUNT", 0));
        assertEquals("Downloaded on " + downloadDate() + "; new images are available",
                SettingsScreen.summary(settings, "image_download_status"));
        // while a download runs the status counts the images
        mPrefs.edit().putInt("DOWNLOAD_IMAGES_STATUS", 1).putInt("IMAGES_DOWNLOADED_COUNT", 12)
                .putInt("IMAGES_TO_DOWNLOAD_COUNT", 40).commit();
        // The summary follows preferences written directly, without a tap: status 1 with counts 12
        // and 40 gives this progress text.
        assertEquals("Downloading: 12 of 40 images", SettingsScreen.summary(settings, "image_download_status"));
    }

    /** The distinct image names in the rows DownloadAppImagesTask reads. */
    private static java.util.Set<String> imageNames() {
        // A TreeSet drops names shared by several rows, so the expected count is of distinct
        // files.
        java.util.Set<String> names = new java.util.TreeSet<String>();
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TrainerContract.Exercises.CONTENT_URI, new String[] {"images_small", "images_small_2",
                        "images_localized", "images_2_localized"}, null, null, null);
        while (c.moveToNext()) {
            for (int i = 0; i < 4; i++) {
                // Each cell holds a comma-separated list. Null and empty cells are skipped, so
                // they never add an empty name.
                if (c.getString(i) != null && c.getString(i).length() > 0) {
                    names.addAll(java.util.Arrays.asList(c.getString(i).split(",")));
                }
            }
        }
        c.close();
        // Program templates add their promo pictures to the same set.
        c = RuntimeEnvironment.getApplication().getContentResolver().query(
                TrainerContract.TrainingProgramsTemplates.CONTENT_URI,
                new String[] {"program_promo_pic_localized"}, null, null, null);
        while (c.moveToNext()) {
            if (c.getString(0) != null && c.getString(0).length() > 0) {
                names.addAll(java.util.Arrays.asList(c.getString(0).split(",")));
            }
        }
        c.close();
        return names;
    }

    @Test
    public void rateOpensTheStorePageAndShareSendsTheAppLink() throws Exception {
        // One app on the device takes shared text; the share button lists it.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.messenger";
        target.activityInfo.name = "com.example.messenger.Send";
        target.activityInfo.exported = true;
        target.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "com.example.messenger";
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        PreferencesActivity settings = SettingsScreen.open();
        SettingsScreen.tap(settings, "rate_app");
        Intent rate = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens the store listing through a market: URI for the app's package.
        assertEquals(Uri.parse("market://details?id=com.aldevia.personal"), rate.getData());

        MenuItem share = shadowOf(settings).getOptionsMenu().findItem(com.aldevia.R.id.menu_share);
        ShareActionProvider provider = (ShareActionProvider) share.getActionProvider();
        SubMenu targets = new RoboMenu(settings).addSubMenu("share");
        // onPrepareSubMenu fills the submenu with the resolved share targets. Clicking item 0, the
        // only registered app, starts the send.
        provider.onPrepareSubMenu(targets);
        ((org.robolectric.fakes.RoboMenuItem) targets.getItem(0)).click();

        Intent sent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.messenger", sent.getComponent().getPackageName());
        // The shared text is the app name followed by the web store link for the same package.
        assertEquals("FitLog https://play.google.com/store/apps/details?id=com.aldevia.personal",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
