/*
 * Reuses TrainingDialogFragment to edit an existing training. The constructor sets the title, and
 * newInstance sets the name, info and difficulty as fields while storing only the training id in
 * the arguments. onCreateDialog reads the id before handing off to the parent. A positive click
 * forwards the edited text to the target fragment through EditTrainingCallback.
 */
package com.aldevia.ui;

import android.app.Dialog;
import android.os.Bundle;

import com.aldevia.R;

public class EditTrainingDialogFragment extends TrainingDialogFragment {

	public static interface EditTrainingCallback {

		void editTraining(String trainingId, String nameText, String infoText,
						String difficultyText);
	}

	private String mTrainingId;
	
	public EditTrainingDialogFragment() {
		dialogTitle = R.string.edit_training;
	}
	
	public static EditTrainingDialogFragment newInstance(String nameText, String infoText, 
    		final String difficultyText, String trainingId) {
    	EditTrainingDialogFragment dialog = new EditTrainingDialogFragment();
    	dialog.nameText = nameText;
    	dialog.infoText = infoText;
    	dialog.difficultyText = difficultyText;
    	
    	Bundle args = new Bundle();
    	args.putString("training_id", trainingId);
    	dialog.setArguments(args);
    	return dialog;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (getArguments() != null) {
			mTrainingId = getArguments().getString(
					"training_id");
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	protected void onPositiveButtonClicked(String nameText, String infoText,
			String difficultyText) {
		// Does nothing if no target fragment is set, if the target does not implement the
		// callback, or if no id was passed.
		if (getTargetFragment() instanceof EditTrainingCallback && mTrainingId != null) {
			((EditTrainingCallback) getTargetFragment()).editTraining(mTrainingId,
					nameText, infoText, difficultyText);
		}
	}
	
	
}
