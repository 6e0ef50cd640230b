/*
 * Robolectric tests drive the intro screens through their views and check where each tap leads:
 * the three-page intro pager and the buttons on its last page, the first-run screen's two buttons,
 * and the four pages of the features tour. Started activities are not launched. Each one is read
 * back as an intent from the shadow of the activity that started it. The tour test sends the app's
 * HTTP traffic to a local content server by setting JVM-wide proxy properties, and a finally block
 * clears them again.
 */
package com.aldevia.programs;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.StartApp;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.FeaturesTourActivity;
import com.aldevia.ui.InfoActivity;
import com.aldevia.ui.InitialActivity;
import com.aldevia.ui.SurveyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import replacement.ContentHostsServer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro pager with its final page, the first-run screen's ways on, the features tour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPackageMonitor.class, qualifiers = "w360dp-h640dp-xhdpi")
public class IntroTest {

    /**
     * Each test starts with kg as the chosen unit and with the one-time help dialogs marked as
     * seen, so neither gets in the way of the taps.
     */
    @Before
    public void setUp() {
        ProgramData.userWithUnit("kg");
    }

    /**
     * Lets pending work finish first, then takes the next started intent and returns its
     * component's class name. getNextStartedActivity removes the intent from the queue, so each
     * call reads a newer one. If nothing was started, this ends in a NullPointerException.
     */
    private static String started(android.app.Activity activity) throws Exception {
        TestUtil.settle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void introPagesLeadToTheFinalPageAndItsThreeWaysOn() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        InfoActivity intro = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(TestUtil.showsText(pager, intro.getString(R.string.intro1_label)));
        StartApp.show(intro, "intro");

        // The third indicator should move the pager to index 2. Idling the main looper for one
        // second lets the page change run before the current item is read.
        intro.findViewById(R.id.info_color_indicator3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, pager.getCurrentItem());
        StartApp.show(intro, "intro-final");
        // The last page's buttons sit in its fragment's view, which is fetched through the
        // adapter.
        View finalPage = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();

        // Choosing pounds overwrites the "kg" that setUp stored in the same preference.
        finalPage.findViewById(R.id.radio_lb).performClick();
        assertEquals("lb", PreferenceManager.getDefaultSharedPreferences(intro)
                .getString("program_mass_preference", null));
        finalPage.findViewById(R.id.create_training_program_by_surwey_button).performClick();
        // The survey intent must carry the skip-program-creation flag. It is taken off the queue
        // here, so the started() call below reads the demo's intent and not this one.
        Intent survey = shadowOf(intro).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertTrue(survey.getBooleanExtra("com.aldevia.extra.SKIP_PROGRAM_CREATION", false));
        finalPage.findViewById(R.id.show_demo_program_button).performClick();
        assertEquals(InfoActivity.class.getName(), started(intro));

        // Program creation finishes later, so the test waits until some activity has been started;
        // peek leaves that intent queued for the read below. Exactly one program must then be
        // stored with the imperial unit, which follows from the lb choice above.
        finalPage.findViewById(R.id.create_training_program_button).performClick();
        TestUtil.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        assertEquals(1, ProgramData.count(TrainingPrograms.CONTENT_URI, "program_weight_unit=?", "imperial"));
        Intent trainings = shadowOf(intro).getNextStartedActivity();
        // The next screen is the new program's trainings, titled with the default program name.
        assertTrue(trainings.getData().toString().endsWith("/trainings"));
        assertEquals(intro.getString(R.string.default_program),
                trainings.getStringExtra("com.aldevia.extra.ACTION_BAR_TITLE"));
    }

    @Test
    public void firstRunScreenOpensTheSurveyAndTheIntro() throws Exception {
        // The first-run screen offers the same survey and demo buttons as the intro's last page.
        InitialActivity first = Robolectric.buildActivity(InitialActivity.class).setup().get();
        first.findViewById(R.id.create_training_program_by_surwey_button).performClick();
        assertEquals(SurveyActivity.class.getName(), started(first));
        first.findViewById(R.id.show_demo_program_button).performClick();
        assertEquals(InfoActivity.class.getName(), started(first));
    }

    @Test
    public void featuresTourPagesShowTheirImageAndText() throws Exception {
        // The server is asked for port 0 and its real port is read back with port(), so the proxy
        // points at wherever it is listening.
        ContentHostsServer server = ContentHostsServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            FeaturesTourActivity tour = Robolectric.buildActivity(FeaturesTourActivity.class).setup().get();
            ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
            assertEquals(4, pager.getAdapter().getCount());
            for (int page = 0; page < 4; page++) {
                pager.setCurrentItem(page, false);
                TestUtil.settle();
                final View view = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
                String html = "intro" + page + "en.html";
                assertEquals("file:///android_asset/tour/" + html,
                        shadowOf((WebView) view.findViewById(R.id.tour_description)).getLastLoadedUrl());
                // Opening the asset throws if no such file exists, so the loaded URL is shown to
                // name a real asset.
                tour.getAssets().open("tour/" + html).close();
                // The tour host's picture (480 px wide), not the placeholder shown on failure. The
                // image loader hands its answers over after a short delay.
                final ImageView image = (ImageView) view.findViewById(R.id.tour_image);
                // Each check moves the main looper on by 100 ms so that the delayed image answer
                // can be delivered. The check passes once the drawable's bitmap is 480 px wide.
                TestUtil.waitFor(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 480;
                });
                if (page == 0) StartApp.show(tour, "features-tour");
            }
        } finally {
            // System properties outlive the test, so they are cleared even when an assertion
            // fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }
}
