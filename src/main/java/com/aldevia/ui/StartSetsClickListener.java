/*
 * Completes the first step of starting a training log. A flag of 1 leads to a confirmation dialog:
 * its yes button clears finished training data through ClearFinishedTrainingTask before the log
 * starts, and its no button just cancels. Any other result goes straight to a second query on the
 * training's sets. That query's handler picks the timer mode and starts the log.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;

/**
	  * When the first column of the result is 1, asks the user before going on;
	  * otherwise starts the log in the timer mode that fits the training's sets.
	  */
	 class StartSetsClickListener extends AsyncQueryHandler {
                
                /**
                 * Used on both paths: the dialog and its listeners need the context, and the ids
                 * are passed on to whichever handler starts the log.
                 */
                private final Context context;
                private final String trainingId;
                private final String setId;
                
                public StartSetsClickListener(ContentResolver cr, Context context, String trainingId, String setId) {
                        super(cr);
                        
                        this.context = context;
                        this.trainingId = trainingId;
                        this.setId = setId;
                }
                
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                	         		   
                	super.onQueryComplete(token, cookie, cursor);                        
                        
                	    
                  	    // An empty result is handled like a flag other than 1 and takes the direct
                  	    // path.
                  	    if(cursor.moveToFirst() && cursor.getInt(0) == 1){
                  	    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                  	    	dialogBuilder.setTitle(context.getString(R.string.dont_access_title));
                  	    	dialogBuilder.setMessage(context.getString(R.string.dont_access_message));
                  	    	dialogBuilder.setPositiveButton(context.getString(R.string.dont_access_positive_button),
                  	    			new StartSetsListenerDialogCloseYesListener(context, trainingId, setId));
                  	    	dialogBuilder.setNegativeButton(context.getString(R.string.dont_access_negative_button),
                  	    			new StartSetsListenerDialogCloseNoListener());
                  	    	
                  	    	dialogBuilder.show();
                  	    } else {                          
                                
                               // This constructor takes the set id before the training id, the
                               // reverse of this class's own constructor order.
                               AsyncQueryHandler finishedTrainingsQueryHandler =
                                       new StartSetsListenerDefaultClickQueryHandler(context.getContentResolver(), context, setId, trainingId);
                                
                                final Uri trainingSetRepetitionQuery = TrainerContract.Trainings.buildTrainingSetsUri(trainingId);
                                       
                               // Only set_repetition_id is requested, and the next handler checks
                               // just whether any row came back.
                               finishedTrainingsQueryHandler.startQuery(-1, null, trainingSetRepetitionQuery, 
                                               new String[]{"set_repetition_id"}, null, null, null);                                       
                        }
                  	    
                  	    // The cursor is closed on both paths once its flag has been read; the
                  	    // follow-up query gets a cursor of its own.
                  	    cursor.close();
                }        
        }
