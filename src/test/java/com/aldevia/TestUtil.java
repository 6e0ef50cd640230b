package com.aldevia;

import android.database.Cursor;
import android.net.Uri;
import android.support.v7.view.menu.MenuItemImpl;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Waits for the app's background work (AsyncTask, AsyncQueryHandler) and reads its database. */
public final class TestUtil {
    private TestUtil() {
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            Thread.sleep(20);
        }
    }

    /** Taps an item of the popup menu shown last. */
    public static void popupItem(int itemId) throws Exception {
        ListView items = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItemImpl) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    /** Lets pending background work finish and its results reach the main thread. */
    public static void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Whether a shown TextView under the view has exactly this text. */
    public static boolean showsText(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) return false;
        if (view instanceof android.widget.TextView
                && text.equals(((android.widget.TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Inserts a row given as column, value pairs (Integer, Long, Boolean or String values). */
    public static void insert(Uri uri, Object... kv) {
        android.content.ContentValues v = new android.content.ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            Object o = kv[i + 1];
            if (o instanceof Integer) v.put((String) kv[i], (Integer) o);
            else if (o instanceof Long) v.put((String) kv[i], (Long) o);
            else if (o instanceof Boolean) v.put((String) kv[i], (Boolean) o);
            else v.put((String) kv[i], (String) o);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
    }

    public static int count(Uri uri, String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, args.length == 0 ? null : args, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
