package com.aldevia.ui;

import android.app.Dialog;
import android.os.Bundle;

import com.aldevia.R;

public class EditCycleDialogFragment extends CycleDialogFragment {

	private String mCycleId;
	
	/**
	 * Only the id goes into the arguments. Name, info and difficulty are plain fields of the base
	 * class.
	 */
	public static EditCycleDialogFragment newInstance(String cycleName, String cycleInfo, String cycleDifficulty, String cycleId) {
        EditCycleDialogFragment f = new EditCycleDialogFragment();

        // Keep the cycle values; the id is passed as an argument.
        f.nameText = cycleName;
        f.infoText = cycleInfo;
        f.difficultyText = cycleDifficulty;
        Bundle args = new Bundle();
        args.putString("cycle_id", cycleId);
        f.setArguments(args);

        return f;
    }
	
	/**
	 * Set in the constructor so the title is ready when the base class builds the dialog.
	 */
	public EditCycleDialogFragment() {
		dialogTitle = R.string.edit_cycles_alert_title;
	}
	
	/*
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The id is read before super builds the dialog. Without arguments it stays null.
		if(getArguments() != null) {
			mCycleId = getArguments().getString("cycle_id");
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	protected void onPositiveButtonClicked(String nameText,
			String infoText, String difficultyText) {
		// Nothing happens unless the target implements the callback and an id is known.
		if (getTargetFragment() instanceof EditCycleCallback && mCycleId != null) {
            ((EditCycleCallback) getTargetFragment()).editCycle(mCycleId, nameText, infoText, difficultyText);
        }

	}
	
	/**
     * Callback interface implemented by the target fragment to receive
     * the edited cycle values.
     */
    public interface EditCycleCallback {
        /**
         * Callback to update the specified cycle
         * @param id 
         * @param name 
         * @param info 
         * @param difficulty 
         */
        public void editCycle(String id, String name, String info, String difficulty);
    }

}
