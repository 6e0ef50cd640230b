/*
 * Cancels the confirmation dialog on a click and starts nothing further.
 */
package com.aldevia.ui;

import android.content.DialogInterface;

class StartSetsListenerDialogCloseNoListener implements DialogInterface.OnClickListener{
		  
		  public void onClick(DialogInterface dialog, int whichButton) { 
		    	dialog.cancel();
		  }		  
	  }
