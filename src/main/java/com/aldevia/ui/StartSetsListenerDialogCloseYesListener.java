/*
 * On the confirming click, starts clearing finished training data for the training. It passes the
 * set and training ids to the callback that then picks the timer mode and starts the log, and
 * closes the dialog.
 */
package com.aldevia.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.aldevia.util.ClearFinishedTrainingTask;

class StartSetsListenerDialogCloseYesListener implements DialogInterface.OnClickListener{
		  private final Context context;
		  private final String trainingId;
		  private final String setId;
		  public StartSetsListenerDialogCloseYesListener(Context context, String trainingId, String setId) {
			  this.context = context;
			  this.trainingId = trainingId;
			  this.setId = setId;
		  }
		  
		  public void onClick(DialogInterface dialog, int whichButton) {
			  new ClearFinishedTrainingTask(context,
					  new StartSetsListenerCallbackRestMode(context, setId, trainingId)).execute(trainingId);
			  dialog.cancel();
		  }
	  }
