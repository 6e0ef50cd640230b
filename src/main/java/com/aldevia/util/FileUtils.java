package com.aldevia.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import static com.aldevia.util.LogUtils.LOGW;
import static com.aldevia.util.LogUtils.makeLogTag;

/**
 * Helpers for the images the user picks or shoots (body stats photos): the file behind a Uri and
 * small decoded bitmaps.
 */
public class FileUtils {
    private static final String TAG = makeLogTag(FileUtils.class);

    /** The longest side of a thumbnail, as the media store's MINI_KIND thumbnails. */
    private static final int THUMBNAIL_SIZE = 512;

    /**
     * The file system path of a file Uri, of a media store row (its _data column) or of a KitKat
     * document Uri of the external storage or media providers. Null when the Uri has no local
     * file (or is null).
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        final String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(scheme)) {
            if (UIUtils.hasKitKat() && isDocumentUri(context, uri)) {
                return getDocumentPath(context, uri);
            }
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * The local file behind the Uri, or null when there is none or it does not exist.
     */
    public static File getFile(Context context, Uri uri) {
        final String path = getPath(context, uri);
        if (path != null) {
            final File file = new File(path);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * A small version of the image (longest side about 512 px), or null when the Uri cannot be
     * read as an image.
     */
    public static Bitmap getImageThumbnail(Context context, Uri uri) {
        return decodeSampledBitmap(context, uri, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /**
     * Decodes the image at the Uri (file, content or android.resource), sub-sampled by a power of
     * two so that it is not much larger than reqWidth x reqHeight. A zero size decodes at full
     * size. Null when the Uri cannot be opened or decoded.
     */
    static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        if (context == null || uri == null) {
            return null;
        }
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight,
                    reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            LOGW(TAG, "Can't decode image " + uri, e);
        } catch (SecurityException e) {
            LOGW(TAG, "No permission to read image " + uri, e);
        } catch (OutOfMemoryError e) {
            LOGW(TAG, "Out of memory decoding image " + uri);
        }
        return null;
    }

    /**
     * The largest power of two that keeps both sides at or above the requested ones. A requested
     * side of 0 does not limit.
     */
    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 && reqHeight <= 0) {
            return inSampleSize;
        }
        while ((reqWidth <= 0 || width / (inSampleSize * 2) >= reqWidth)
                && (reqHeight <= 0 || height / (inSampleSize * 2) >= reqHeight)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean isDocumentUri(Context context, Uri uri) {
        return DocumentsContract.isDocumentUri(context, uri);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        final String docId = DocumentsContract.getDocumentId(uri);
        final String[] split = docId.split(":");
        final String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            if (split.length > 1 && "image".equals(split[0])) {
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
            }
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LOGW(TAG, "No file path for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
