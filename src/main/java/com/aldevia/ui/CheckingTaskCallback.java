package com.aldevia.ui;

import com.aldevia.util.CheckUnplannedSetsInExerciseTask;

class CheckingTaskCallback implements CheckUnplannedSetsInExerciseTask.CheckUnplannedSetsInExerciseCallback {
		  final SetsListFragment.CopyExerciseDialogFragment f;
		  
		  CheckingTaskCallback(SetsListFragment.CopyExerciseDialogFragment f) {
			  this.f = f;
		  }
		  		  
		  /**
		   * A null result leaves the dialog unchanged. The two checks are independent, so both
		   * fixes can apply.
		   */
		  public void onCheckFinished(CheckUnplannedSetsInExerciseTask.CheckingResult result) {
			  // The check may finish after the dialog is gone; its views are touched only while
			  // it is added.
			  if (!f.isAdded()) {
				  return;
			  }
			  if (result != null) {
					if (result.hasOnlyUnplanned) {
					    // можно только скопировать
						f.fixCopyUnplanned();
						f.fixDataFromFact();
					} 
					if (! result.hasUnplanned) {
						f.fixSkipUnplanned();
					}
				}
		  }				  		  
	  }
