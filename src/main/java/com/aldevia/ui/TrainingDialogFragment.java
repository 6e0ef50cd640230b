/*
 * Builds a create-or-edit training dialog with a name field, an info field and a difficulty
 * spinner, and leaves the action to subclasses. A subclass sets nameText, infoText, difficultyText
 * and dialogTitle before the dialog is created, since onCreateDialog reads them once to fill the
 * form. The subclass then receives the entered values through onPositiveButtonClicked.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.aldevia.R;

public abstract class TrainingDialogFragment extends DialogFragment {
    private EditText name;
    private EditText info;
    private Spinner difficulty;
    
    protected String nameText;
    protected String infoText;
    protected String difficultyText;
    /**
     * String resource id used as the dialog title.
     */
    protected int dialogTitle;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(dialogTitle);
        
        // Pass null as the parent view because its going in the dialog layout
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_training, null);
        name = (EditText) view.findViewById(R.id.new_training_name);
        info = (EditText) view.findViewById(R.id.new_training_info);
        difficulty = (Spinner)view.findViewById(R.id.training_difficulty);
        
        name.setText(nameText);
        info.setText(infoText);
        
        // Select the spinner item matching the current difficulty
        final SpinnerAdapter adapter = difficulty.getAdapter();
        // Selects the spinner item whose value equals difficultyText. With several matches the
        // last one wins, and with none the spinner keeps its default selection.
        for(int index = 0; index < adapter.getCount(); index++) {
        	if(adapter.getItem(index).equals(difficultyText)) {
                difficulty.setSelection(index);
        	}
        }
        
        // Set the layout for the dialog
        builder.setView(view)
        // Add action buttons
               .setPositiveButton(R.string.create_traning, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       // An empty name skips the callback, but the dialog still closes, because
                       // AlertDialog buttons dismiss it by default.
                       if (!TextUtils.isEmpty(name.getText().toString())) {
                           onPositiveButtonClicked(name.getText().toString(), info.getText().toString(), difficulty.getSelectedItem().toString());
                       }
                   }
               })
               .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       TrainingDialogFragment.this.getDialog().cancel();
                   }
               });
        final AlertDialog root = builder.create();
        return root;
    }
    /**
     * Receives the entered name and description and the selected difficulty's toString; it is only
     * called when the name is non-empty.
     */
    protected abstract void onPositiveButtonClicked(String trainingName, String trainingDescription, String difficulty);
}
