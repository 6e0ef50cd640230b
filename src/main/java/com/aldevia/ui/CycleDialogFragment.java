/*
 * Base dialog for entering a cycle's name, description and difficulty. Subclasses set the title
 * and the starting texts before the dialog is built, and they receive the entered values through
 * onPositiveButtonClicked.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.aldevia.R;

public abstract class CycleDialogFragment extends DialogFragment {

	/**
	 * These starting texts are read only when onCreateDialog builds the views.
	 */
	protected String nameText;
	private EditText name;
	
	protected String infoText;
	private EditText info;
	
	protected String difficultyText;

	private Spinner difficulty;
	
	/**
	 * String resource id for the title, set by subclasses, for example in their constructor.
	 */
	protected int dialogTitle;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(dialogTitle);
		
		View editCycleViewContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_cycle_add, null);
		name = (EditText)editCycleViewContent.findViewById(R.id.cycle_name_edit);
		info = (EditText)editCycleViewContent.findViewById(R.id.cycle_info_edit);
		difficulty = (Spinner)editCycleViewContent.findViewById(R.id.difficulty_spinner);
		
		name.setText(nameText);
		info.setText(infoText);
		
		SpinnerAdapter difficultyAdapter = difficulty.getAdapter();
		// Selects the adapter item equal to difficultyText. With no match the spinner keeps its
		// default, and if several items match, the last one wins.
		for(int i = 0; i < difficultyAdapter.getCount(); i++) {
			if(difficultyAdapter.getItem(i).equals(difficultyText)) {
				difficulty.setSelection(i);
			}
		}
		
		builder.setView(editCycleViewContent)
			// Add action buttons
			.setPositiveButton(R.string.dialog_yes,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// An empty name skips the callback, although the button still closes the
					// dialog.
					if(name.getText().toString() != null && !name.getText().toString().equals("")) {
						onPositiveButtonClicked(
								name.getText().toString(),
								info.getText().toString(),
								difficulty.getSelectedItem().toString());
					}
				}
			})
			.setNegativeButton(R.string.dialog_no,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Cancelling closes the dialog without any callback.
					CycleDialogFragment.this.getDialog().cancel();
				}
			});
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	protected abstract void onPositiveButtonClicked(String cycleName, String cycleDescription, String cycleDifficulty);
	
	

}
