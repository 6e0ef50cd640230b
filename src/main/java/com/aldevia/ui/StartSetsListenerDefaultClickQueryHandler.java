/*
 * Finishes the direct start path. Any row in the training's sets result sets TIMER_TRAINING_MODE
 * to 1, and no rows sets it to 0. The database log then starts the same way as after a clear.
 */
package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.aldevia.util.StartTrainingDbLogTask;

class StartSetsListenerDefaultClickQueryHandler extends AsyncQueryHandler {
		  private final Context context;
		  private final String setId;
		  private final String trainingId;
		  public StartSetsListenerDefaultClickQueryHandler(ContentResolver cr, Context context, String setId, String trainingId) {
			  super(cr);
			  
			  this.context = context;
			  this.setId = setId;
			  this.trainingId = trainingId;
		  }
		  
		  @Override
		  protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			  super.onQueryComplete(token, cookie, cursor);
				 

			  // Only the presence of a row matters; no column values are read.
			  if(cursor.moveToFirst()){
				  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				  prefs.edit().putInt("TIMER_TRAINING_MODE", 1).commit();
			  } else {
				  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				  prefs.edit().putInt("TIMER_TRAINING_MODE", 0).commit();						
			  }

			      
			  cursor.close();
			  // TextUtils.isEmpty treats a null and an empty set id alike, so either one starts
			  // TRAINING_MODE for the training id. Any other set id starts REPETITION_MODE for
			  // that set.
			  if(TextUtils.isEmpty(setId)){
				  new StartTrainingDbLogTask(context, "TRAINING_MODE", null).execute(trainingId);
			  } else {
				  new StartTrainingDbLogTask(context, "REPETITION_MODE", null).execute(setId);
			  }
		  }	  
	  }
