/*
 * Downloads every image named in the exercise and training program template tables to a folder on
 * external storage, on a background thread, while holding a partial wake lock so the CPU stays on.
 * doInBackground first totals the image names with countImagesInString. It then stores that total
 * and a zeroed progress counter in default shared preferences. Next it walks the same rows again
 * and hands each comma separated column to downloadImageFromString, which fetches or verifies each
 * file and writes the running count back after every image. Progress and the final status exist
 * only in those preferences, and the task itself returns null.
 */
package com.aldevia.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.aldevia.provider.TrainerContract;

import java.io.FileNotFoundException;
import java.util.Date;

public class DownloadAppImagesTask extends AsyncTask<String, Integer, String> {

    /**
     * Used from the background thread to reach the power service, the preferences and the content
     * resolver, and held for the whole run.
     */
    private Context mContext;
    
    public DownloadAppImagesTask(Context context) {
        mContext = context;
    }
    
    /**
     * The lint check on wake locks is silenced; the lock is released in the finally block, which
     * runs on normal return and on exceptions alike.
     */
    @SuppressLint("Wakelock")
    @Override
    protected String doInBackground(String... params) {
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadServiceWK");
        wakeLock.acquire();
        Cursor imagesCur = null;
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Status 1 is committed synchronously before any query, so a reader sees it set while
            // counting and downloading run.
            sharedPrefs.edit().putInt("DOWNLOAD_IMAGES_STATUS", 1).commit();
            ContentResolver cr = mContext.getContentResolver();
            
            // The first pass only counts: four image columns per exercise row plus one promo
            // column per template row, each holding a comma separated list of file names.
            int toDownload = 0;
            imagesCur = cr.query(TrainerContract.Exercises.CONTENT_URI, new String[] { 
                    "images_small", "images_small_2", 
                    "images_localized", "images_2_localized" }, null, null, null);
            // On an empty cursor isAfterLast is already true after moveToFirst, so the loop body
            // is skipped and nothing is added.
            imagesCur.moveToFirst();
            while (!imagesCur.isAfterLast()) {
                toDownload += countImagesInString(imagesCur.getString(0));
                toDownload += countImagesInString(imagesCur.getString(1));
                toDownload += countImagesInString(imagesCur.getString(2));
                toDownload += countImagesInString(imagesCur.getString(3));
                imagesCur.moveToNext();
            }
            imagesCur.close();
            
            imagesCur = cr.query(TrainerContract.TrainingProgramsTemplates.CONTENT_URI, new String[] {
                    "program_promo_pic_localized" }, null, null, null);
            imagesCur.moveToFirst();
            while (!imagesCur.isAfterLast()) {
                toDownload += countImagesInString(imagesCur.getString(0));
                imagesCur.moveToNext();
            }
            imagesCur.close();
            
            // The count left by the previous run is compared with the new total; when they are
            // equal, redownload is true and every image is fetched again even if its file is
            // present, otherwise only missing files are fetched.
            int downloaded = sharedPrefs.getInt("IMAGES_DOWNLOADED_COUNT", 0);
            boolean redownload = toDownload == downloaded ? true : false;

            // The total is published and the progress counter is reset to 0 before the second
            // pass, because downloadImageFromString overwrites IMAGES_DOWNLOADED_COUNT after each
            // image.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("IMAGES_TO_DOWNLOAD_COUNT", toDownload).
                putInt("IMAGES_DOWNLOADED_COUNT", 0).commit();
            
            // The second pass re-queries the same columns in the same order and threads the
            // running count through each call.
            downloaded = 0;
            imagesCur = cr.query(TrainerContract.Exercises.CONTENT_URI, new String[] { 
                    "images_small", "images_small_2", 
                    "images_localized", "images_2_localized" }, null, null, null);
            imagesCur.moveToFirst();
            while (!imagesCur.isAfterLast()) {
                downloaded = downloadImageFromString(imagesCur.getString(0), downloaded, redownload);
                downloaded = downloadImageFromString(imagesCur.getString(1), downloaded, redownload);
                downloaded = downloadImageFromString(imagesCur.getString(2), downloaded, redownload);
                downloaded = downloadImageFromString(imagesCur.getString(3), downloaded, redownload);
                imagesCur.moveToNext();
            }
            imagesCur.close();
            
            imagesCur = cr.query(TrainerContract.TrainingProgramsTemplates.CONTENT_URI, new String[] {
                    "program_promo_pic_localized" }, null, null, null);
            imagesCur.moveToFirst();
            while (!imagesCur.isAfterLast()) {
                downloaded = downloadImageFromString(imagesCur.getString(0), downloaded, redownload);
                imagesCur.moveToNext();
            }
            imagesCur.close();
           
            // Status 2 is written only when every counted image was fetched or found; for example,
            // 40 counted and 38 done gives status 3. Both paths store the final count and a finish
            // time in milliseconds.
            if (downloaded == toDownload) {
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("DOWNLOAD_IMAGES_STATUS", 2).
                        putInt("IMAGES_DOWNLOADED_COUNT", downloaded).
                        putLong("LAST_IMAGES_DOWNLOAD_FINISHED", new Date().getTime()).commit();
                return null;
            }
            
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("DOWNLOAD_IMAGES_STATUS", 3).
                        putInt("IMAGES_DOWNLOADED_COUNT", downloaded).
                        putLong("LAST_IMAGES_DOWNLOAD_FINISHED", new Date().getTime()).commit();
            return null;
        }
        catch (Exception e) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            sharedPrefs.edit().putInt("DOWNLOAD_IMAGES_STATUS", 3).
                        putLong("LAST_IMAGES_DOWNLOAD_FINISHED", new Date().getTime()).commit();
            e.printStackTrace();
            return null;
        }
        finally {
            if (imagesCur != null && !imagesCur.isClosed())
                imagesCur.close();
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        }
    }

    /**
     * Counts entries by splitting on commas: null or empty gives 0, "a.png,b.png" gives 2;
     * String.split drops trailing empty strings, so "a.png," gives 1.
     */
    private int countImagesInString(String images) {
        int res = 0;
        if (!TextUtils.isEmpty(images)) {
            res = images.split(",").length;
        }
        return res;
    }

    /**
     * Returns downloadedBefore plus the number of entries that were downloaded successfully or
     * were already on storage; null or empty input returns the count unchanged. With redownload
     * false, an existing file is counted without fetching; with it true, every entry is fetched
     * and counted only if the helper reports success.
     */
    private int downloadImageFromString(String images, int downloadedBefore, boolean redownload) throws FileNotFoundException {
        int res = downloadedBefore;
        if (!TextUtils.isEmpty(images)) {
            String[] imagesArray = images.split(",");
            if (imagesArray.length > 0) {
                for (int i = 0; i < imagesArray.length; i++) {
                    String imageName = imagesArray[i];
                    boolean result;
                    if (redownload || !UIUtils.checkFileOnSdCardExist(imageName, "/fitlog/images")) {
                        result = UIUtils.downloadUrlToFileOnSdCard("http://app-server.example/images/" + imageName, imageName, "/fitlog/images");
                        if (result)
                            downloadedBefore++;
                    }
                    else {
                        boolean exist = UIUtils.checkFileOnSdCardExist(imageName, "/fitlog/images");
                        if (exist) {
                            downloadedBefore++;
                        }
                    }
                    // The running count is committed after every entry rather than once per call,
                    // so readers of the preferences see progress advance image by image.
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    sharedPrefs.edit().putInt("IMAGES_DOWNLOADED_COUNT", downloadedBefore).commit();
                }
            }
            res = downloadedBefore;
        }
        return res;
    }
}
