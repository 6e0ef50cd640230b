/*
 * Shows a dialog where the user picks one of five scopes for applying an edited load to the set
 * whose id was passed to newInstance. Each scope has a radio button and a help button next to it.
 * Pressing OK opens a second confirmation dialog. Pressing Save there turns the checked button
 * into an integer marker and starts an ApplyEditLoadTask with the set id and that marker.
 * RadioClickListener and clearCheckedState keep only one button checked.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RadioButton;

import com.aldevia.R;
import com.aldevia.util.ApplyEditLoadTask;
import com.aldevia.util.UIUtils;

/**
 * Dialog is used to allow user to choose the scope of how new load will be
 * applied.
 * 
 */
public class ApplyEditLoadDialogFragment extends DialogFragment {
	
	/**
	 * Read from the arguments in onCreateDialog and later passed unchanged to ApplyEditLoadTask.
	 */
	private String mSetId;
	/**
	 * The five radio button fields stay null until onCreateDialog assigns them, so
	 * clearCheckedState and the Save handler only work after the dialog is built.
	 */
	RadioButton mApplyToThisExerciseRadioButton;
	RadioButton mApplyToThisTrainingRadioButton;
	RadioButton mApplyToThisCycleRadioButton;
	RadioButton mApplyToWholeProgramRadioButton;
	RadioButton mApplyToThisSetRadioButton;
	
    /**
     * The id is stored under the key "set_repetition_id", which onCreateDialog reads back, so the
     * two keys must stay identical.
     */
    public static ApplyEditLoadDialogFragment newInstance(String setId) {
    	ApplyEditLoadDialogFragment f = new ApplyEditLoadDialogFragment();

        // Supply args input as an argument.
        Bundle args = new Bundle();
        args.putString("set_repetition_id", setId);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction.
    	if (getArguments() != null) {
    		mSetId = getArguments().getString("set_repetition_id");
    		
    		// The inflated view has no parent here because setView below gives it its container
    		// inside the dialog.
    		View selectRadioButtonView = getActivity().getLayoutInflater().inflate(R.layout.
					select_radio_buttons, null);
    		
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.apply_edit_load_scope_prompt);
            
            mApplyToThisExerciseRadioButton = (RadioButton) selectRadioButtonView.findViewById(R.id.
					apply_to_this_exercise_radio_button);
			mApplyToThisTrainingRadioButton = (RadioButton) selectRadioButtonView.findViewById(R.id.
					apply_to_this_training_radio_button);
			mApplyToThisCycleRadioButton = (RadioButton) selectRadioButtonView.findViewById(R.id.
					apply_to_this_cycle_radio_button);
			mApplyToWholeProgramRadioButton = (RadioButton) selectRadioButtonView.findViewById(R.id.
					apply_to_whole_program_radio_button);
			mApplyToThisSetRadioButton = (RadioButton) selectRadioButtonView.findViewById(R.id.
					apply_to_this_set_radio_button);
			
			// Each button gets its own listener instance. A click on any of them clears all five
			// and then checks the clicked one.
			mApplyToThisExerciseRadioButton.setOnClickListener(new RadioClickListener());
			mApplyToThisTrainingRadioButton.setOnClickListener(new RadioClickListener());
			mApplyToThisCycleRadioButton.setOnClickListener(new RadioClickListener());
			mApplyToWholeProgramRadioButton.setOnClickListener(new RadioClickListener());
			mApplyToThisSetRadioButton.setOnClickListener(new RadioClickListener());
			
			// Help views placed next to each radio button.
			UIUtils.addHelpAlertDialog(getActivity(), selectRadioButtonView.findViewById(
					R.id.apply_to_this_exercise_help_button), R.string.dialog_help_title, R.string.
									apply_to_this_exercise_radio_dialog);
			UIUtils.addHelpAlertDialog(getActivity(), selectRadioButtonView.findViewById(
					R.id.apply_to_this_training_help_button), R.string.dialog_help_title, R.string.
									apply_to_this_training_radio_dialog);
			UIUtils.addHelpAlertDialog(getActivity(), selectRadioButtonView.findViewById(
					R.id.apply_to_this_cycle_help_button), R.string.dialog_help_title, R.string.
									apply_to_this_cycle_radio_dialog);
			UIUtils.addHelpAlertDialog(getActivity(), selectRadioButtonView.findViewById(
					R.id.apply_to_whole_program_help_button), R.string.dialog_help_title, R.string.
									apply_to_whole_program_radio_dialog);
			UIUtils.addHelpAlertDialog(getActivity(), selectRadioButtonView.findViewById(
					R.id.apply_to_this_set_help_button), R.string.dialog_help_title, R.string.
									apply_to_this_set_radio_dialog);
            
            // Inflate and set the layout for the dialog.
            // Pass null as the parent view because its going in the dialog layout.
            builder.setView(selectRadioButtonView)
            // Add action buttons
                   .setPositiveButton(R.string.ok1, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   // The activity context is captured here so the task started from the
                    	   // nested Save handler runs with it.
                    	   final Context context = getActivity();
                    	   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    	   builder.setTitle(getString(R.string.confirm_title));
                    	   builder.setMessage(getString(R.string.apply_edit_load_confirmation_prompt));
                    	   builder.setPositiveButton(getString(R.string.save), new DialogInterface
                    			   													.OnClickListener() {
                    		    public void onClick(DialogInterface dialogMarker, int id) {
                    		    	// The marker starts at 1, so if no button is checked the task
                    		    	// gets the same value as the exercise scope. The checks run in
                    		    	// a fixed order: exercise gives 1, training 2, cycle 3, whole
                    		    	// program 4 and set 0. The first checked button wins, so for
                    		    	// example a checked cycle button yields 3.
                    		    	int applyToMarker = 1;
                    		    	if (mApplyToThisExerciseRadioButton.isChecked()) {
                    		    		applyToMarker = 1;
                    		    	}
                    		    	else if (mApplyToThisTrainingRadioButton.isChecked()) {
                    		    		applyToMarker = 2;
                    		    	}
                    		    	else if (mApplyToThisCycleRadioButton.isChecked()) {
                    		    		applyToMarker = 3;
                    		    	}
                    		    	else if (mApplyToWholeProgramRadioButton.isChecked()) {
                    		    		applyToMarker = 4;
                    		    	}
                    		    	else if (mApplyToThisSetRadioButton.isChecked()) {
                    		    		applyToMarker = 0;
                    		    	}
                    		    	// The task receives the set id from the arguments together
                    		    	// with the chosen marker, and the confirmation dialog is
                    		    	// dismissed after the task is started.
                    		    	ApplyEditLoadTask applyEditLoadTask = new ApplyEditLoadTask(
        									context, mSetId, applyToMarker);
                    		    	applyEditLoadTask.execute();
                    		    	dialogMarker.dismiss();
                    		    }
                    		});
                    	   builder.setNegativeButton(getString(R.string.cancel), new DialogInterface
                    			   													.OnClickListener() {
                    		    public void onClick(DialogInterface dialogMarker, int id) {
                    		    	// Cancelling here closes only the confirmation dialog, and no
                    		    	// task is started.
                    		    	dialogMarker.cancel();
                    		    }
                    		}); 
                    	   builder.show();
                       }
                   })
                   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // Cancels the scope dialog held by this fragment.
                           ApplyEditLoadDialogFragment.this.getDialog().cancel();
                       }
                   });      
            return builder.create();
    	}

    	return null;
    }
    
	/**
	 * Unchecks every scope button so the caller can then check exactly one.
	 */
	private void clearCheckedState() {
		mApplyToThisExerciseRadioButton.setChecked(false);
		mApplyToThisTrainingRadioButton.setChecked(false);
		mApplyToThisCycleRadioButton.setChecked(false);
		mApplyToWholeProgramRadioButton.setChecked(false);
		mApplyToThisSetRadioButton.setChecked(false);
	}
	
	/**
	 * Makes the buttons behave as a single choice by resetting all of them before checking the
	 * clicked view. It assumes it is attached only to RadioButton views, since it casts the
	 * clicked view to that type.
	 */
	private class RadioClickListener implements View.OnClickListener {

		public void onClick(View view) {
			// Keep only the clicked radio button checked.
		    RadioButton radioButton = (RadioButton)view;
		    clearCheckedState();
		    radioButton.setChecked(true);	    
		}

		
	}
}
