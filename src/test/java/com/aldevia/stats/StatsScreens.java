/*
 * Renders pictures of the stats, results and tonnages screens into target/screens/ with
 * Robolectric's native graphics. Both tests go the same way: mark the help as shown, record the
 * test sets, tick two exercises on the stats screen and open the results screen from the intent
 * that carries both, then finish the trainings through a programs screen before opening tonnages.
 * Portrait pictures are taken by StartApp.show; landscape ones are drawn here by picture() at a
 * fixed window size.
 */
package com.aldevia.stats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.aldevia.StartApp;
import com.aldevia.TestUtil;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.ProgramActivity;
import com.aldevia.ui.StatsActivity;
import com.aldevia.ui.TonnagesActivity;
import com.aldevia.ui.phone.StatsDataListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static com.aldevia.stats.StatsTestData.clickRow;
import static com.aldevia.stats.StatsTestData.list;
import static com.aldevia.stats.StatsTestData.row;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pictures of the stats and tonnage screens with the test data, in target/screens/ (as StartApp).
 * Native graphics, so not part of the test run: mvn -B test -Dtest=StatsScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPackageMonitor.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StatsScreens {

    /**
     * Ticks bench press, then push-ups; picture, when not null, is taken after both ticks, and
     * null skips it.
     */
    private static Intent tickBenchPressAndPushUps(String picture) throws Exception {
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        TestUtil.settle();
        clickRow(list(stats), "Barbell bench press");
        clickRow(list(stats), "Push-ups");
        TestUtil.settle();
        if (picture != null) {
            StartApp.show(stats, picture);
        }
        // The latest started screen comes first; it has both exercises.
        Intent both = shadowOf(stats).getNextStartedActivity();
        // Takes the older intent off the queue and drops it, leaving nothing queued behind the
        // returned one.
        shadowOf(stats).getNextStartedActivity();
        return both;
    }

    @Test
    public void portrait() throws Exception {
        StatsTestData.started("STATS_HELP_SHOWN");
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        TestUtil.settle();
        // Taken before recordSets, so this picture shows the screen with no results.
        StartApp.show(stats, "stats-empty");
        StatsTestData.recordSets();
        Intent ticked = tickBenchPressAndPushUps("stats-exercises");
        Activity results = Robolectric.buildActivity(StatsDataListActivity.class, ticked).setup().get();
        TestUtil.settle();
        StartApp.show(results, "stats-results");
        // The long press on the "110" row comes before the "stats-results-delete" picture, which
        // is taken with that row pressed.
        row(list(results), "110").performLongClick();
        StartApp.show(results, "stats-results-delete");

        StatsTestData.started("TONNAGES_HELP_SHOWN");
        // finishTrainings is given a freshly set-up programs screen; the tonnages screen is built
        // only afterwards.
        StatsTestData.finishTrainings(Robolectric.buildActivity(ProgramActivity.class).setup().get());
        TonnagesActivity tonnages = Robolectric.buildActivity(TonnagesActivity.class).setup().get();
        TestUtil.settle();
        StartApp.show(tonnages, "tonnages");
        row(list(tonnages), "Strength > Week 2 > Day C").performLongClick();
        StartApp.show(tonnages, "tonnages-delete");
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void landscape() throws Exception {
        StatsTestData.started("STATS_HELP_SHOWN");
        StatsTestData.recordSets();
        // Passing null ticks the exercises without taking a portrait picture.
        Activity chart = Robolectric.buildActivity(StatsDataListActivity.class, tickBenchPressAndPushUps(null)).setup().get();
        TestUtil.settle();
        picture(chart, "stats-chart");

        StatsTestData.finishTrainings(Robolectric.buildActivity(ProgramActivity.class).setup().get());
        TonnagesActivity tonnages = Robolectric.buildActivity(TonnagesActivity.class).setup().get();
        TestUtil.settle();
        picture(tonnages, "tonnages-chart");
    }

    /** A landscape picture of the window (1280 x 720). */
    private static void picture(Activity activity, String name) throws Exception {
        // Measures the window root with EXACTLY specs, lays it out and draws it into an ARGB_8888
        // bitmap; at xhdpi, a density of 2, the w640dp-h360dp qualifiers also come to 1280 x 720
        // pixels.
        TestUtil.settle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates target/screens when it is missing; the quality argument does not matter
        // for PNG, which is lossless.
        new File("target/screens").mkdirs();
        FileOutputStream out = new FileOutputStream(new File("target/screens", name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
