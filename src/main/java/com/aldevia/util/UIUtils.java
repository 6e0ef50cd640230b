package com.aldevia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.aldevia.personal.FitTrainer;
import com.aldevia.ui.SubsOpenActivity;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import static com.aldevia.util.LogUtils.LOGD;
import static com.aldevia.util.LogUtils.LOGW;
import static com.aldevia.util.LogUtils.makeLogTag;

/**
 * Helpers shared by the screens: platform checks, time and date strings, images, files.
 */
public class UIUtils {
    private static final String TAG = makeLogTag(UIUtils.class);

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    // ---------------------------------------------------------------------------------------
    // Help dialogs

    /**
     * Shows a dialog with the title, the message and an OK button that only closes it.
     */
    public static void showHelpAlertDialog(Context context, int titleResId, int messageResId) {
        if (context == null) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Makes a tap on the view (a help icon) show the help dialog. A missing view is ignored.
     */
    public static void addHelpAlertDialog(final Context context, View view, final int titleResId,
            final int messageResId) {
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpAlertDialog(context, titleResId, messageResId);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Time and date strings

    /**
     * Milliseconds as "m:ss" for the rest and execution timers; minutes are not capped
     * ("75:00"), a negative time gets a leading minus. 125000 gives "2:05".
     */
    public static String getTimerTimeString(long millis) {
        final long totalSeconds = Math.abs(millis) / 1000;
        final String time = String.format(Locale.US, "%d:%02d", totalSeconds / 60,
                totalSeconds % 60);
        return (millis < 0 && totalSeconds > 0) ? "-" + time : time;
    }

    /**
     * Milliseconds as "h:mm:ss" for the duration of a whole training; 3723000 gives "1:02:03".
     * A negative duration shows as "0:00:00".
     */
    public static String getTimeString(long millis) {
        final long totalSeconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", totalSeconds / 3600,
                (totalSeconds / 60) % 60, totalSeconds % 60);
    }

    /**
     * A day in the default locale with the month's name, for example "12 March 2014".
     */
    public static CharSequence formatDate1(long time) {
        return DateFormat.format("d MMMM yyyy", time);
    }

    /**
     * A month in the default locale (the stand-alone month name), for example "March 2014".
     */
    public static CharSequence formatDate2(long time) {
        return DateFormat.format("LLLL yyyy", time);
    }

    /**
     * Seconds one repetition takes at the tempo. A tempo is written as its phases' seconds,
     * one digit each ("2010": 2 s down, 0 pause, 1 s up, 0 pause = 3 s) or separated ("2-0-1-0",
     * "10/0/10/0"); "X" (explosive) and other marks count 0. Null or empty gives 0.
     */
    public static int calculateExecutionTime(String tempo) {
        if (TextUtils.isEmpty(tempo)) {
            return 0;
        }
        int seconds = 0;
        if (tempo.matches(".*\\d[^\\dXx]+\\d.*")) {
            // Separated phases: each number is one phase and may have several digits.
            for (String phase : tempo.split("[^\\d]+")) {
                if (phase.length() > 0) {
                    seconds += Integer.parseInt(phase);
                }
            }
        } else {
            for (int i = 0; i < tempo.length(); i++) {
                final char c = tempo.charAt(i);
                if (c >= '0' && c <= '9') {
                    seconds += c - '0';
                }
            }
        }
        return seconds;
    }

    // ---------------------------------------------------------------------------------------
    // Comma separated lists (image URIs of body stats)

    /**
     * The items of "a,b,c" as a new mutable list; null or empty gives an empty list and empty
     * items are left out.
     */
    public static List<String> parseComaSeparatedString(String string) {
        final List<String> result = new ArrayList<String>();
        if (!TextUtils.isEmpty(string)) {
            for (String item : string.split(",")) {
                if (item.length() > 0) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * The items joined with commas; null or an empty list gives "" and empty items are left out.
     */
    public static String createComaSeparatedString(List<String> items) {
        final StringBuilder result = new StringBuilder();
        if (items != null) {
            for (String item : items) {
                if (!TextUtils.isEmpty(item)) {
                    if (result.length() > 0) {
                        result.append(',');
                    }
                    result.append(item);
                }
            }
        }
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Preferences

    private static final String PREF_GENDER_FEMALE = "GENDER_FEMALE";

    private static SharedPreferences getPreferences(Context context) {
        final Context ctx = context != null ? context : FitTrainer.getApplicationContextStatic();
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    /**
     * Whether exercise images and body measurements are shown for a woman; a man by default.
     */
    public static boolean isGenderFemale(Context context) {
        return getPreferences(context).getBoolean(PREF_GENDER_FEMALE, false);
    }

    public static void setGenderMale(Context context) {
        getPreferences(context).edit().putBoolean(PREF_GENDER_FEMALE, false).commit();
    }

    public static void setGenderFemale(Context context) {
        getPreferences(context).edit().putBoolean(PREF_GENDER_FEMALE, true).commit();
    }

    /**
     * A training runs from StartTrainingDbLogTask, which stores its id under PLAYER_TRAINING,
     * until FinishTrainingTask clears that key; the player is shown meanwhile.
     */
    public static boolean isTrainingRunning(Context context) {
        return !TextUtils.isEmpty(getPreferences(context).getString("PLAYER_TRAINING", null));
    }

    // ---------------------------------------------------------------------------------------
    // Views

    /**
     * View.setActivated where the platform has it (Honeycomb on); ignored before and for null.
     */
    public static void setActivatedCompat(View view, boolean activated) {
        if (view != null && hasHoneycomb()) {
            view.setActivated(activated);
        }
    }

    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(View view,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view == null) {
            return;
        }
        final ViewTreeObserver observer = view.getViewTreeObserver();
        if (hasJellyBean()) {
            observer.removeOnGlobalLayoutListener(listener);
        } else {
            observer.removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Opens the store screen. showFrom (for example "SHOW_FROM_TIMER") tells it which offer to
     * scroll to; upIntent is kept as the screen to go back to. Both may be null.
     */
    public static void startSubsOpenActivity(Context context, Intent upIntent, String showFrom) {
        final Intent intent = new Intent(context, SubsOpenActivity.class);
        if (upIntent != null) {
            intent.putExtra("com.aldevia.UP_INTENT", upIntent);
        }
        if (showFrom != null) {
            intent.putExtra("SHOW_FROM", showFrom);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------
    // Images of exercises and programs

    /** Where DownloadAppImagesTask keeps the app's images on the SD card. */
    private static final String APP_IMAGES_DIR = "/fitlog/images";
    /** Where the app's images are served from. */
    private static final String APP_IMAGES_URL = "http://app-server.example/images/";

    /**
     * The load running for each image view (a Volley ImageContainer or a LocalImageTask), so a
     * recycled row drops the load of its previous image. Used on the main thread only.
     */
    private static final Map<ImageView, Object> sImageLoads = new WeakHashMap<ImageView, Object>();

    public static void startLoadingImage(Context context, ImageView imageView, String image) {
        startLoadingImage(context, imageView, image, 0, 0, 0, 0);
    }

    /**
     * Shows an image in the view. image is either a full http(s) URL or the name of one of the
     * app's images: the copy on the SD card (see DownloadAppImagesTask) is used when present,
     * otherwise it is fetched from the image host. The view shows defaultImageResId (or nothing
     * for 0) while loading and errorImageResId (if not 0) when loading fails. maxWidth and
     * maxHeight limit the decoded size, 0 for no limit. Must be called on the main thread.
     */
    public static void startLoadingImage(Context context, final ImageView imageView, String image,
            int defaultImageResId, final int errorImageResId, int maxWidth, int maxHeight) {
        if (imageView == null) {
            return;
        }
        cancelImageLoad(imageView);
        if (defaultImageResId != 0) {
            imageView.setImageResource(defaultImageResId);
        } else {
            imageView.setImageDrawable(null);
        }
        if (TextUtils.isEmpty(image) || TextUtils.isEmpty(image.trim())) {
            return;
        }
        image = image.trim();

        String url = null;
        if (image.startsWith("http://") || image.startsWith("https://")) {
            url = image;
        } else {
            final File local = getFileOnSdCard(image, APP_IMAGES_DIR);
            if (local.isFile()) {
                final Context appContext = (context != null ? context
                        : imageView.getContext()).getApplicationContext();
                final LocalImageTask task = new LocalImageTask(appContext, imageView,
                        errorImageResId, maxWidth, maxHeight);
                sImageLoads.put(imageView, task);
                task.execute(Uri.fromFile(local));
                return;
            }
            url = APP_IMAGES_URL + Uri.encode(image, "/");
        }

        final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(imageView);
        final ImageLoader.ImageContainer container = MyVolley.getImageLoader().get(url,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response,
                            boolean isImmediate) {
                        final ImageView view = viewRef.get();
                        // An immediate answer without bitmap only says the request has started.
                        if (view != null && response.getBitmap() != null) {
                            view.setImageBitmap(response.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LOGD(TAG, "Image not loaded: " + error);
                        final ImageView view = viewRef.get();
                        if (view != null && errorImageResId != 0) {
                            view.setImageResource(errorImageResId);
                        }
                    }
                }, maxWidth, maxHeight);
        sImageLoads.put(imageView, container);
    }

    private static void cancelImageLoad(ImageView imageView) {
        final Object load = sImageLoads.remove(imageView);
        if (load instanceof ImageLoader.ImageContainer) {
            ((ImageLoader.ImageContainer) load).cancelRequest();
        } else if (load instanceof LocalImageTask) {
            ((LocalImageTask) load).cancel(false);
        }
    }

    /**
     * Decodes one of the app's images from the SD card for startLoadingImage.
     */
    private static class LocalImageTask extends AsyncTask<Uri, Void, Bitmap> {
        private final Context mContext;
        private final ImageView mImageView;
        private final int mErrorImageResId;
        private final int mMaxWidth;
        private final int mMaxHeight;

        LocalImageTask(Context context, ImageView imageView, int errorImageResId, int maxWidth,
                int maxHeight) {
            mContext = context;
            mImageView = imageView;
            mErrorImageResId = errorImageResId;
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            return FileUtils.decodeSampledBitmap(mContext, params[0], mMaxWidth, mMaxHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Only if the view has not been given another image in the meantime.
            if (sImageLoads.get(mImageView) != this) {
                return;
            }
            sImageLoads.remove(mImageView);
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            } else if (mErrorImageResId != 0) {
                mImageView.setImageResource(mErrorImageResId);
            }
        }
    }

    /**
     * Decodes a picture (a body stats photo: content or file Uri, given to execute) in the
     * background and shows it in the view. With thumbnail it is decoded small (for list rows),
     * otherwise to about the view's size, or the screen's while the view has no size yet.
     */
    public static class ApplyBitmapTask extends AsyncTask<Uri, Void, Bitmap> {
        private final Context mContext;
        private final WeakReference<ImageView> mImageViewReference;
        private final boolean mThumbnail;
        private final int mWidth;
        private final int mHeight;

        public ApplyBitmapTask(Context context, ImageView imageView) {
            this(context, imageView, false);
        }

        public ApplyBitmapTask(Context context, ImageView imageView, boolean thumbnail) {
            mContext = context.getApplicationContext();
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mThumbnail = thumbnail;
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            if (width <= 0 || height <= 0) {
                final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            final Uri uri = params[0];
            if (mThumbnail) {
                return FileUtils.getImageThumbnail(mContext, uri);
            }
            return FileUtils.decodeSampledBitmap(mContext, uri, mWidth, mHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = mImageViewReference.get();
            if (imageView != null && bitmap != null && !isCancelled()) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Decodes a drawable resource sub-sampled to about a size and shows it in the view. execute
     * takes the resource id, the width and the height.
     */
    public static class BitmapWorkerResourceTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> mImageViewReference;
        private final Resources mResources;

        public BitmapWorkerResourceTask(ImageView imageView, Resources resources) {
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mResources = resources;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            final int resId = params[0];
            final int reqWidth = params.length > 1 ? params[1] : 0;
            final int reqHeight = params.length > 2 ? params[2] : 0;
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(mResources, resId, options);
                options.inSampleSize = FileUtils.calculateInSampleSize(options.outWidth,
                        options.outHeight, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeResource(mResources, resId, options);
            } catch (OutOfMemoryError e) {
                LOGW(TAG, "Out of memory decoding resource " + resId);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = mImageViewReference.get();
            if (imageView != null && bitmap != null && !isCancelled()) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Files

    /**
     * Whether the app's private files (Context.getFilesDir, read with openFileInput) hold the
     * file.
     */
    public static boolean checkLocalFileExist(String fileName, Context context) {
        if (TextUtils.isEmpty(fileName) || context == null) {
            return false;
        }
        return new File(context.getFilesDir(), fileName).isFile();
    }

    /**
     * Downloads the URL into the app's private files under fileName. A failed download leaves an
     * earlier file of that name as it was. True when the file was stored.
     */
    public static boolean downloadUrlToLocalFile(String url, String fileName, Context context) {
        try {
            return downloadUrlToFile(url, new File(context.getFilesDir(), fileName));
        } catch (FileNotFoundException e) {
            LOGW(TAG, "Can't write " + fileName, e);
            return false;
        }
    }

    /**
     * Whether the file is in the folder (for example "/fitlog/images") of the SD card.
     */
    public static boolean checkFileOnSdCardExist(String fileName, String dir) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        return getFileOnSdCard(fileName, dir).isFile();
    }

    /**
     * Downloads the URL into the folder of the SD card (created if needed) under fileName. False
     * when the server does not answer with the file; throws when the file cannot be written
     * (no SD card), as then none of the following downloads could be stored either.
     */
    public static boolean downloadUrlToFileOnSdCard(String url, String fileName, String dir)
            throws FileNotFoundException {
        final File file = getFileOnSdCard(fileName, dir);
        final File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new FileNotFoundException("Can't create " + folder);
        }
        return downloadUrlToFile(url, file);
    }

    private static File getFileOnSdCard(String fileName, String dir) {
        return new File(new File(Environment.getExternalStorageDirectory(), dir), fileName);
    }

    /**
     * Fetches the URL with HttpURLConnection into a ".part" file next to the target, which then
     * replaces the target. Only an unwritable target folder throws; any other failure (no
     * network, an answer other than 200) returns false.
     */
    private static boolean downloadUrlToFile(String urlString, File target)
            throws FileNotFoundException {
        final File part = new File(target.getParentFile(), target.getName() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean stored = false;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            final int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                LOGW(TAG, "Download of " + urlString + " answered " + responseCode);
                return false;
            }
            in = new BufferedInputStream(connection.getInputStream());
            // A FileNotFoundException here means the folder is not writable: passed on.
            out = new FileOutputStream(part);
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            out = null;
            stored = part.renameTo(target) || (target.delete() && part.renameTo(target));
            LOGD(TAG, "Downloaded " + urlString + (stored ? "" : " but could not store it"));
            return stored;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            LOGW(TAG, "Download of " + urlString + " failed", e);
            return false;
        } catch (ClassCastException e) {
            LOGW(TAG, "Not an http URL: " + urlString);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (!stored) {
                part.delete();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The languages the app's content (texts, tour) is translated to. */
    private static final String[] AVAILABLE_LOCALES = { "en", "ru" };

    /**
     * Whether the app's content exists in the language ("en", "ru"); otherwise English is used.
     */
    public static boolean checkLocaleAvailable(String language) {
        if (language == null) {
            return false;
        }
        for (String locale : AVAILABLE_LOCALES) {
            if (locale.equalsIgnoreCase(language.trim())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Copy buffer

    /**
     * The copy buffer of the lists: the id of one copied item and its type, kept in the default
     * SharedPreferences (COPY_ID and COPY_MODE), so it lasts between screens and the lists can
     * follow COPY_MODE to show or hide their paste item. Types: 2 cycle, 3 training, 4 exercise
     * (a set of the exercise's block), 5 set.
     */
    public static class CopyFunctions {
        public static final int COPY_MODE_NONE = 0;
        public static final int COPY_MODE_CYCLE = 2;
        public static final int COPY_MODE_TRAINING = 3;
        public static final int COPY_MODE_EXERCISE = 4;
        public static final int COPY_MODE_SET = 5;

        private static final String PREF_COPY_MODE = "COPY_MODE";
        private static final String PREF_COPY_ID = "COPY_ID";

        private static SharedPreferences getBufferPreferences() {
            return PreferenceManager.getDefaultSharedPreferences(
                    FitTrainer.getApplicationContextStatic());
        }

        /**
         * Puts the item into the buffer, replacing what was there. Id and type are written in
         * one commit, so a listener on COPY_MODE already finds the new id.
         */
        public static void putIdToBuffer(int copyMode, String id) {
            getBufferPreferences().edit()
                    .putString(PREF_COPY_ID, id)
                    .putInt(PREF_COPY_MODE, copyMode)
                    .commit();
        }

        /** The buffered item's id, null when the buffer is empty. */
        public static String getIdFromBuffer() {
            return getBufferPreferences().getString(PREF_COPY_ID, null);
        }

        public static void clearBuffer() {
            getBufferPreferences().edit()
                    .remove(PREF_COPY_ID)
                    .putInt(PREF_COPY_MODE, COPY_MODE_NONE)
                    .commit();
        }

        private static int getCopyMode() {
            return getBufferPreferences().getInt(PREF_COPY_MODE, COPY_MODE_NONE);
        }

        public static boolean isCycleInBuffer() {
            return getCopyMode() == COPY_MODE_CYCLE;
        }

        public static boolean isTrainingInBuffer() {
            return getCopyMode() == COPY_MODE_TRAINING;
        }

        public static boolean isExerciseInBuffer() {
            return getCopyMode() == COPY_MODE_EXERCISE;
        }

        public static boolean isSetInBuffer() {
            return getCopyMode() == COPY_MODE_SET;
        }
    }
}
