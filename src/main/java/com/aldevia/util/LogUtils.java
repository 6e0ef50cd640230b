/*
 * Every class builds its tag once with makeLogTag, and the LOG helpers pass that tag and the
 * message straight to android.util.Log at the matching level, optionally with a Throwable.
 */
package com.aldevia.util;

import android.util.Log;

/**
 * Log helpers: a tag per class, and the four levels the app writes at.
 */
public class LogUtils {
    private static final String LOG_PREFIX = "fitlog_";
    /**
     * Android's Log.isLoggable rejects longer tags on older releases, so every tag is cut to this
     * length.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(String str) {
        String tag = LOG_PREFIX + str;
        // The seven-character prefix leaves sixteen for the name, e.g. ReferenceDataImporter
        // becomes fitlog_ReferenceDataImp.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static String makeLogTag(Class<?> cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGV(final String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGW(final String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGW(final String tag, String message, Throwable cause) {
        Log.w(tag, message, cause);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
