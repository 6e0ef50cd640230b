/*
 * Finds the activity the manifest marks as launcher, starts it under Robolectric and reports it
 * through show, then does the same for a screen that first activity started. show settles
 * background work, prints visible texts through the recursive printTexts and renders the window
 * into a PNG under target/screens.
 */
package com.aldevia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android does: resolves the LAUNCHER activity from the manifest, starts it,
 * prints its title and visible texts and writes a picture of its window to target/screens/.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Limited to the app's own package; get(0) takes the first match and throws if none is
        // found.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        String name = found.get(0).activityInfo.name;
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        // setClassName makes the launcher intent explicit, so the activity receives it as it was
        // resolved; setup() runs create, start and resume.
        Activity activity = Robolectric.buildActivity(cls, launcher.setClassName(
                RuntimeEnvironment.getApplication(), name)).setup().get();
        show(activity, "start");
        // A first start hands on to another screen (e.g. the first-run screen): show it too.
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        // Robolectric only records started activities, so the next screen is built here by hand.
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> nextCls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            show(Robolectric.buildActivity(nextCls, next).setup().get(), "start-next");
        }
    }

    /** Prints the screen's title and texts and saves target/screens/NAME.png. */
    public static void show(Activity activity, String name) throws Exception {
        // Settling first lets background loads fill the views before they are read.
        TestUtil.settle();
        Activity shown = activity;
        System.out.println("== " + name + ": " + shown.getClass().getName() + " \"" + shown.getTitle() + "\"");
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi's factor of two.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Depth-first; an invisible or gone view is skipped together with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
