/*
 * Base dialog for entering a program's name, info and category, where subclasses supply the title
 * and initial texts and handle the result. Subclasses must set dialogTitle and the three text
 * fields before onCreateDialog runs, because they are copied into the builder and the edit fields
 * there. Continue forwards the three current texts to onPositiveButtonClicked only when the name
 * is not empty. Cancel cancels the dialog.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.aldevia.R;

public abstract class ProgramDialogFragment extends DialogFragment {
	
	private EditText name;
	private EditText info;
	private EditText category;
	
	/**
	 * String resource id passed to setTitle, not literal text.
	 */
	protected int dialogTitle;
	
	protected String nameText;
	protected String infoText;
	protected String categoryText;
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(dialogTitle);  
        
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View root = inflater.inflate(R.layout.create_program_dialog, null);

        name = (EditText) root.findViewById(R.id.program_name);
        info = (EditText) root.findViewById(R.id.program_info);
        category = (EditText) root.findViewById(R.id.program_category);
        
        // prefill the fields with the given values
        name.setText(nameText);
        info.setText(infoText);
        category.setText(categoryText);
        
        builder.setView(root)
                .setPositiveButton(R.string.program_dialog_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    	
                    	// An empty name drops the input without a report, and the dialog still
                    	// closes, since AlertDialog buttons dismiss it after their listener runs.
                    	if (name.getText().toString() != null &&
                    			!name.getText().toString().equals("")) 
                    	{
                    		onPositiveButtonClicked(
                    				name.getText().toString(),
                    				info.getText().toString(),
                    				category.getText().toString());
                    	}
                    }
                })
                .setNegativeButton(R.string.program_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                       getDialog().cancel();
                    }
                });      
        
        AlertDialog d = builder.create();
      
        return d;
    }
    
    /**
     * Receives the texts exactly as typed; info and category may be empty strings.
     */
    protected abstract void onPositiveButtonClicked(
    			String programName,
    			String programInfo,
    			String programCategory);
    
}
