/*
 * Checks whether the server holds newer reference data and, if so, downloads it and imports it.
 * The version read from the server's version file is compared with DATA_VERSION in the default
 * shared preferences. When the server is ahead, ten data files are downloaded into internal
 * storage one after another, DOWNLOADED_DATA_VERSION is recorded and
 * ReferenceDataImporter.importDownloaded is called. Any failure along the way (no network, a
 * failed download, an unreadable version) lands in one catch block, which deletes every update
 * file through removeUpdateFiles.
 */
package com.aldevia.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.aldevia.personal.FitTrainer;

import java.io.FileInputStream;

import static com.aldevia.util.LogUtils.LOGV;
import static com.aldevia.util.LogUtils.makeLogTag;

public class ContentUpdateDownloadService extends IntentService {
	private static final String TAG = makeLogTag(ContentUpdateDownloadService.class);
	
	  public ContentUpdateDownloadService() {
		super("ContentUpdateDownloadService");
	}

	  @Override
	  protected void onHandleIntent(Intent intent) {
		  // IntentService already hands intents to a single worker thread one at a time; the lock
		  // on the service instance additionally serializes this whole check-download-import
		  // sequence.
		  synchronized (this) {
		  	int dataVersionOnServer;

			int dataVersionOnTheDevice;
			Context mp = FitTrainer.getApplicationContextStatic(); 
			SharedPreferences sp3 = PreferenceManager.getDefaultSharedPreferences(mp.getApplicationContext());
			
			// Defaults to 0 when nothing has been stored yet, so on a first run any positive
			// server version triggers a full download.
			dataVersionOnTheDevice = sp3.getInt("DATA_VERSION", 0);

			LOGV(TAG,"Проверяем обновления на сервере");
			System.err.println("ПРОВЕРЯЕМ ОБНОВЛЕНИЯ");
		  	
	    	try {
	    	    /** Checking for at least connectivity 
	    	     * 
	    	     */
    			if (checkConnection(mp) == false) {
    				// Control jumps straight to the catch block, so nothing is downloaded and any
    				// leftover update files are removed.
    				throw new Exception("No network connection, will use offline mode");
	    	    }
			
	    		/** Download version file into internal storage and open it
	    		 * 
	    		 */
	    		UIUtils.downloadUrlToLocalFile("http://app.content-server.example/aldevia/9/version.txt", "version.txt", mp);
	    		
	    		// The version file is read back from the app's internal storage; if it is absent,
	    		// openFileInput throws FileNotFoundException, which the outer catch handles.
	    		FileInputStream vf = mp.openFileInput("version.txt");
	    		
	    	    /** Reading version number first line in file
	    	     * 
	    	     */
				try {
					// Only the first line is parsed; e.g. a file starting with 12 gives 12, while
					// a non-numeric line throws NumberFormatException into the outer catch, and
					// the finally closes the stream in both cases.
					dataVersionOnServer = Integer.parseInt(ImportUtils.readAsciiLine(vf));
				} finally {
					vf.close();
				}
				// The comparison below is strict: server 12 against device 12 downloads nothing,
				// while server 13 against device 12 downloads everything.
				LOGV(TAG, "Server data version: " + dataVersionOnServer);
			    /** In case server version newer then on device
			     * the data files are downloaded
			     */
				if (dataVersionOnServer > dataVersionOnTheDevice) {
	
					LOGV(TAG, "Downloading data files from server...");
				    /** Download data files from server
				     * 
				     */
		    		if (UIUtils.downloadUrlToLocalFile("http://app.content-server.example/aldevia/9/program_template_db_file.csv", "program_template_db_file.csv", mp) == false) {
		    			// A single failed download stops the remaining ones, and the catch then
		    			// deletes all update files so that no mixed set is left behind.
		    			throw new Exception();
	    	    	}
		    		if (UIUtils.downloadUrlToLocalFile("http://app.content-server.example/aldevia/9/program_template_exercises_db_file.csv", "program_template_exercises_db_file.csv", mp) == false) {
		    			throw new Exception();
	    	    	}
		    		if (UIUtils.downloadUrlToLocalFile("http://app.content-server.example/aldevia/9/exercise_db_file.csv", "exercise_db_file.csv", mp) == false) {
		    			throw new Exception();
	    	    	}
		    		if (UIUtils.downloadUrlToLocalFile("http://app.content-server.example/aldevia/9/survey_db_file.csv", "survey_db_file.csv", mp) == false) {
		    			throw new Exception();
	    	    	}
		    		if (UIUtils.downloadUrlToLocalFile("http://app.content-server.example/aldevia/9/question_db_file.csv", "question_db_file.csv", mp) == false) {
		    			throw new Exception();
	    	    	}
		    		if (UIUtils.downloadUrlToLocalFile("http://app.content-server.example/aldevia/9/answer_db_file.csv", "answer_db_file.csv", mp) == false) {
		    			throw new Exception();
	    	    	}
		    		if (UIUtils.downloadUrlToLocalFile("http://app.content-server.example/aldevia/9/unit_db_file.csv", "unit_db_file.csv", mp) == false) {
		    			throw new Exception();
	    	    	}
		    		if (UIUtils.downloadUrlToLocalFile("http://app.content-server.example/aldevia/9/measure_db_file.csv", "measure_db_file.csv", mp) == false) {
		    			throw new Exception();
	    	    	}
		    		if (UIUtils.downloadUrlToLocalFile("http://app.content-server.example/aldevia/9/text_en.xml", "text_en.xml", mp) == false) {
		    			throw new Exception();
	    	    	}	
		    		if (UIUtils.downloadUrlToLocalFile("http://app.content-server.example/aldevia/9/text_ru.xml", "text_ru.xml", mp) == false) {
		    			throw new Exception();
	    	    	}
		    		// The downloaded version is stored with a synchronous commit before the import
		    		// runs.
		    		Editor sp4 = sp3.edit();
		    		  sp4.putInt("DOWNLOADED_DATA_VERSION", dataVersionOnServer);                // value to store
		    		  sp4.commit();
		    		// imported the same way as the bundled data, DATA_VERSION advances
		    		ReferenceDataImporter.importDownloaded(mp);
		    		System.err.println("ЗАКОНЧИЛИ С ЗАГРУЗКОЙ, ВСЕ НОРМУЛЬ");
		    	}
				// Reached both when no update is needed and after a completed import.
				stopSelf();
	    	} catch (Exception e) {
	    		// Deletes every update file, including ones that downloaded successfully before
	    		// the failure.
	    		removeUpdateFiles();
	    		e.printStackTrace();
	    	}
	    	
	    	// Data update finished
		  }
	  }
	  
	  /** Checking for an active or connecting network
	  	 **/
		  public static boolean checkConnection(Context mContext) {
		          ConnectivityManager cm =
		              (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		          // getActiveNetworkInfo returns null when there is no default network, which the
		          // null check turns into false.
		          NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		          boolean isConnected = activeNetwork != null &&
		              activeNetwork.isConnectedOrConnecting();
		          return isConnected;
		      }
		  
		  /**
		   * Returns true only when all eleven deletions succeed; deleteFile returns false for a
		   * file that does not exist, so a partial download set yields false.
		   */
		  public static boolean removeUpdateFiles() {
			  Context mp = FitTrainer.getApplicationContextStatic();
			  // & (not &&) so that every file is deleted, even after a missing one
			  if (mp.deleteFile("version.txt") == true &
			  mp.deleteFile("program_template_db_file.csv") == true &
			  mp.deleteFile("program_template_exercises_db_file.csv") == true &
			  mp.deleteFile("exercise_db_file.csv") == true &
			  mp.deleteFile("survey_db_file.csv") == true &
			  mp.deleteFile("question_db_file.csv") == true &
			  mp.deleteFile("answer_db_file.csv") == true &
			  mp.deleteFile("unit_db_file.csv") == true &
			  mp.deleteFile("measure_db_file.csv") == true & 
			  mp.deleteFile("text_en.xml") == true & 
			  mp.deleteFile("text_ru.xml") == true) {
				  return true;
			  } else {
				  return false;
			  }
		  }
	}
