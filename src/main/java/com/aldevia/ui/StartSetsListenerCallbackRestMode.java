/*
 * Runs after finished training data has been cleared. It stores the timer mode according to
 * whether the training still has sets, then starts the database log. With an empty set id the log
 * starts in training mode for the training id; otherwise it starts in repetition mode for the set
 * id.
 */
package com.aldevia.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.aldevia.util.ClearFinishedTrainingTask;
import com.aldevia.util.StartTrainingDbLogTask;

 class StartSetsListenerCallbackRestMode implements ClearFinishedTrainingTask.ClearFinishdTrainingTaskCallback{
		  
		  private final Context context;
		  private final String trainingId;
		  private final String setId;
		  public StartSetsListenerCallbackRestMode(Context context, String setId, String trainingId) {
			  this.context = context;
			  this.setId = setId;
			  this.trainingId = trainingId;
		  }
		  			  
		  public void onTrainingCleared(boolean trainingHasSetsAfterClear){
			  // The value is 1 when sets remain after the clear and 0 when none do; commit writes
			  // it synchronously before the log task is created.
			  if(trainingHasSetsAfterClear){
				  final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				  sp.edit().putInt("TIMER_TRAINING_MODE", 1).commit();
			  } else {			  
				  final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				  sp.edit().putInt("TIMER_TRAINING_MODE", 0).commit();
			  }
			      
			  if(TextUtils.isEmpty(setId)){
				  new StartTrainingDbLogTask(context, "TRAINING_MODE", null).execute(trainingId);
			  } else {
				  new StartTrainingDbLogTask(context, "REPETITION_MODE", null).execute(setId);
			  }
		  }
	  
	  }
