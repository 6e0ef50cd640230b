// Replacement for the RenderScript support library (android.support.v8.renderscript), in plain
// Java: the context object the other classes take. No native RenderScript runtime is used.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private final Context mContext;

    private RenderScript(Context context) {
        mContext = context;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context);
    }

    public final Context getApplicationContext() {
        return mContext == null ? null : mContext.getApplicationContext();
    }

    /** Nothing native to free. */
    public void destroy() {
    }
}
