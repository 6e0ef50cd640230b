/*
 * Robolectric tests open a template's details from the programs list and check which of the buy,
 * download, downloading and create blocks show in each state. A local content server is started
 * before each test and stopped after it, and a preference points the app's download address at a
 * path on it. A paid template shows only the buy block, and buying records nothing. A free
 * template downloads its cycles, trainings and sets into the template tables and then offers
 * create, which starts the generation screen. A failed download shows the download block again.
 */
package com.aldevia.programs;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.aldevia.R;
import com.aldevia.StartApp;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract.TrainingCyclesTemplates;
import com.aldevia.provider.TrainerContract.TrainingProgramsTemplates;
import com.aldevia.provider.TrainerContract.TrainingSetsTemplates;
import com.aldevia.provider.TrainerContract.TrainingsTemplates;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.ProgramActivity;
import com.aldevia.ui.ProgramGenerationActivity;
import com.aldevia.ui.ProgramTemplateDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import replacement.ContentHostsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Template details from the programs list: buy block, download from the programs host, create. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPackageMonitor.class, qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramTemplateTest {

    private ContentHostsServer server;
    private ProgramTemplateDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        ProgramData.userWithUnit("kg");
        // Port 0 is passed, and each test reads the server's real port back with port().
        server = ContentHostsServer.start(0);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so no server is left listening for the next test.
        server.stop();
    }

    /**
     * The download base is the local server's address plus the given path. commit() stores it
     * before the detail screen reads it.
     */
    private void programsHost(String path) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("programs_download_url", "http://127.0.0.1:" + server.port() + path).commit();
    }

    /** Taps the template's row in the programs list and opens the screen its intent resolves to. */
    private void openFromList(String templateName) throws Exception {
        ProgramActivity programs = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        TestUtil.settle();
        // The tap goes to the row's info block, found with the generation test's row helper.
        ProgramGenerationTest.row((ListView) programs.findViewById(android.R.id.list), templateName)
                .findViewById(R.id.info_block).performClick();
        Intent intent = shadowOf(programs).getNextStartedActivity();
        // Resolving by action, data and type checks that the list's intent reaches the detail
        // screen; the detail screen is then built from that same intent.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent(intent.getAction()).setDataAndType(intent.getData(), intent.resolveType(programs)), 0);
        assertEquals(ProgramTemplateDetailActivity.class.getName(), info.activityInfo.name);
        detail = Robolectric.buildActivity(ProgramTemplateDetailActivity.class, intent).setup().get();
        TestUtil.settle();
    }

    private int visibility(int id) {
        return detail.findViewById(id).getVisibility();
    }

    @Test
    public void aPaidTemplateShowsTheBuyBlockAndBuyingAnswersUnpaid() throws Exception {
        openFromList("Three-day split");
        StartApp.show(detail, "template-paid");
        // A paid template shows only the buy block, and its description is loaded from a bundled
        // asset.
        assertEquals(View.VISIBLE, visibility(R.id.buy_program_block));
        assertEquals(View.GONE, visibility(R.id.download_program_block));
        assertEquals(View.GONE, visibility(R.id.create_program_block));
        assertEquals("file:///android_asset/routines/split_3day_intermediate_en.html",
                shadowOf((WebView) detail.findViewById(R.id.program_template_info)).getLastLoadedUrl());

        // Tapping buy shows an AlertDialog, yet the template stays unbought (program_sku_bought=0)
        // and the buy block stays visible.
        detail.findViewById(R.id.buy_program_block).performClick();
        TestUtil.settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(1, ProgramData.count(TrainingProgramsTemplates.CONTENT_URI,
                "program_id=? AND program_sku_bought=0", TemplateData.SPLIT));
        assertEquals(View.VISIBLE, visibility(R.id.buy_program_block));
    }

    @Test
    public void aFreeTemplateDownloadsItsContentsAndThenOffersCreate() throws Exception {
        programsHost("/downloads.example/programs/9/");
        openFromList("Full body for beginners");
        assertEquals(View.VISIBLE, visibility(R.id.download_program_block));
        assertEquals(View.GONE, visibility(R.id.buy_program_block));

        detail.findViewById(R.id.download_program_block).performClick();
        // The downloading block shows at once, before the download has finished.
        assertEquals(View.VISIBLE, visibility(R.id.program_downloading_block));
        TestUtil.waitFor(() -> visibility(R.id.create_program_block) == View.VISIBLE);
        StartApp.show(detail, "template-downloaded");
        assertEquals(View.GONE, visibility(R.id.program_downloading_block));
        assertEquals(1, ProgramData.count(TrainingProgramsTemplates.CONTENT_URI,
                "program_id=? AND program_downloaded=1", TemplateData.FULLBODY));
        assertEquals(1, ProgramData.count(TrainingCyclesTemplates.CONTENT_URI,
                "program_id=? AND cycle_name_localized=?", TemplateData.FULLBODY, "Weeks 1-4"));
        // LIKE 'Workout _' matches names with exactly one character after "Workout ".
        assertEquals(2, ProgramData.count(TrainingsTemplates.CONTENT_URI, "training_name_localized LIKE 'Workout _'"));
        // With no selection, the count covers every stored set template, 16 in all.
        assertEquals(16, ProgramData.count(TrainingSetsTemplates.CONTENT_URI, null));
        // The timed exercise keeps its time (percent of the user's time).
        assertEquals(2, ProgramData.count(TrainingSetsTemplates.CONTENT_URI,
                "exercise_id=? AND execution_time=80", "plank"));
        // Once downloaded, the description comes from the downloaded file and no longer from an
        // asset.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.program_template_info)).getLastLoadedUrl()
                .endsWith("/fullbody_beginner_full_en.html"));

        // Create starts the generation screen and passes it this template's id.
        detail.findViewById(R.id.create_program_block).performClick();
        Intent create = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProgramGenerationActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(TemplateData.FULLBODY, create.getStringExtra("com.aldevia.extra.PROGRAM_TEMPLATE_ID"));
    }

    @Test
    public void aFailedDownloadOffersTheDownloadAgain() throws Exception {
        // Asking for this path is expected to fail, so the download never completes.
        programsHost("/downloads.example/programs/missing/");
        openFromList("Full body for beginners");
        detail.findViewById(R.id.download_program_block).performClick();
        // After the failure, only the download block shows again and the template remains marked
        // as not downloaded.
        TestUtil.waitFor(() -> visibility(R.id.download_program_block) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.program_downloading_block));
        assertEquals(View.GONE, visibility(R.id.create_program_block));
        assertEquals(1, ProgramData.count(TrainingProgramsTemplates.CONTENT_URI,
                "program_id=? AND program_downloaded=0", TemplateData.FULLBODY));
    }
}
