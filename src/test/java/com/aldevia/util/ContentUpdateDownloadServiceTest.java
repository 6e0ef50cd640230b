/*
 * Tests the content update service that the app starts when it is created. The JVM's
 * http.proxyHost and http.proxyPort properties point at a local ContentHostsServer, so the
 * service's HTTP requests go to that server. setUp saves the previous proxy values and tearDown
 * restores or clears them, so no other test inherits the proxy. The cases cover a newer version
 * being imported, the same version downloading nothing, and an unreachable server leaving
 * everything as it was. A separate check covers the table parser.
 */
package com.aldevia.util;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import replacement.ContentHostsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The content update as the app starts it, against the replacement content host (reached as the
 * HTTP proxy). The bundled data is version 1, the server's version 2 adds dumbbell_lunge.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateDownloadServiceTest {

    /**
     * Index i here matches mSavedProxy[i].
     */
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort"};
    private final String[] mSavedProxy = new String[2];
    private ContentHostsServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The server is started with 0, and its actual port is read back through port() for the
        // proxy setting.
        mServer = ContentHostsServer.start(0);
        for (int i = 0; i < 2; i++) {
            // A property that was not set before is saved as null.
            mSavedProxy[i] = System.getProperty(PROXY[i]);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.port()));
    }

    @After
    public void tearDown() {
        mServer.stop();
        for (int i = 0; i < 2; i++) {
            // System.setProperty throws on a null value, so a property that was unset before is
            // cleared instead.
            if (mSavedProxy[i] == null) System.clearProperty(PROXY[i]);
            else System.setProperty(PROXY[i], mSavedProxy[i]);
        }
    }

    /** Runs the service the app started on its creation (Robolectric only records the start). */
    private void runStartedService() {
        // This also checks that creating the app started exactly this service.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(ContentUpdateDownloadService.class.getName(), started.getComponent().getClassName());
        assertTrue(ContentUpdateDownloadService.checkConnection(mApp));
        ServiceController<ContentUpdateDownloadService> controller =
                Robolectric.buildService(ContentUpdateDownloadService.class, started).create();
        controller.get().onHandleIntent(started);
        controller.destroy();
    }

    private int dataVersion() {
        return PreferenceManager.getDefaultSharedPreferences(mApp).getInt("DATA_VERSION", 0);
    }

    private boolean hasDataFiles() {
        // Finding either downloaded file counts as a download having happened.
        return new File(mApp.getFilesDir(), "exercise_db_file.csv").exists()
                || new File(mApp.getFilesDir(), "text_en.xml").exists();
    }

    private int lunges() {
        // A row counts only if both the id and the localized name match.
        return TestUtil.count(TrainerContract.Exercises.CONTENT_URI,
                "exercise_id=? AND exercise_name_localized=?", "dumbbell_lunge", "Dumbbell lunge");
    }

    @Test
    public void newerVersionIsDownloadedAndImported() {
        assertEquals(1, dataVersion());
        runStartedService();
        // Exactly one row is expected: the lunge was added once, not duplicated.
        assertEquals(1, lunges());
        assertEquals(2, dataVersion());
    }

    @Test
    public void aLastRowWithoutALineEndIsImported() throws Exception {
        // The header and dashed rule lines are not returned. The last row has no trailing newline
        // and must still be parsed into ["r2", "two"].
        String data = "id    name\n----- -----\nr1    one\nr2    two";
        assertEquals(Arrays.asList(Arrays.asList("r1", "one"), Arrays.asList("r2", "two")),
                ImportUtils.parseDB(new ByteArrayInputStream(data.getBytes("US-ASCII")), false));
    }

    @Test
    public void sameVersionDownloadsNothing() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
        // The stored version already equals the server's version 2, so there is nothing newer to
        // fetch.
        sp.edit().putInt("DATA_VERSION", 2).commit();
        runStartedService();
        assertFalse(hasDataFiles());
        assertEquals(0, lunges());
        assertEquals(2, dataVersion());
    }

    @Test
    public void unreachableServerLeavesDataAsItWas() {
        // The server is stopped before the service runs, so its requests cannot connect.
        mServer.stop();
        runStartedService();
        assertFalse(hasDataFiles());
        assertEquals(0, lunges());
        // The version stays 1 and no files are written after a failed connection.
        assertEquals(1, dataVersion());
    }
}
