/*
 * Builds an abstract dialog for entering or editing an exercise: a name and notes field, five
 * category labels and a two-handed checkbox. Starting values come from the fragment arguments, and
 * any saved instance state then overrides them. An empty category falls back to the first entry of
 * its string array. Tapping a category row opens one of the nested picker dialogs, which calls
 * back into this fragment through its target-fragment link and one of the public setters. When the
 * exercise is flagged as a system exercise, the categories are shown greyed and cannot be changed.
 * On OK with a non-empty name, the current view contents go to the subclass's
 * onPositiveButtonClicked.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.util.UIUtils;

/**
 * Subclasses supply the title and decide what to do with the entered values, while this class owns
 * view binding, state saving and picker wiring.
 */
public abstract class ExerciseDialogFragment extends DialogFragment {

	/**
	 * String resource id used as the dialog title. Subclasses must assign it before onCreateDialog
	 * runs, since it is read only there.
	 */
	protected int dialogTitle;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(dialogTitle);
		// Set up the input
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View layout = inflater.inflate(R.layout.dialog_insert_exercise_fragment, null);
		
		// Arguments give the initial values. The system flag is read only here, so it comes from
		// the arguments each time the dialog is rebuilt.
		if(getArguments() != null){
			mUserExerciseName = getArguments().getString("user_exercise_name");
			mUserNotes = getArguments().getString("user_notes");
			mMainMuscleTargeted = getArguments().getString("main_muscle_type");
			mEquipmentType = getArguments().getString("equipment_type");
			mMechanicsType = getArguments().getString("mechanics_type");
			mForceType = getArguments().getString("force_type");
			mLevelType = getArguments().getString("difficulty");
			mTwoHanded = getArguments().getBoolean("two_handed");
			mSystemExercise = getArguments().getBoolean(SYSTEM_EXERCISE);
		}
		
		// Runs after the arguments so restored values win, keeping picker choices made before the
		// fragment was recreated. A key missing from the bundle yields null for the strings and
		// false for two-handed.
		if(savedInstanceState != null){
			mUserExerciseName = savedInstanceState.getString("user_exercise_name");
			mUserNotes = savedInstanceState.getString("user_notes");
			mMainMuscleTargeted = savedInstanceState.getString("main_muscle_type");
			mEquipmentType = savedInstanceState.getString("equipment_type");
			mMechanicsType = savedInstanceState.getString("mechanics_type");
			mForceType = savedInstanceState.getString("force_type");
			mLevelType = savedInstanceState.getString("difficulty");
			mTwoHanded = savedInstanceState.getBoolean("two_handed");
		}
	
		mUserExerciseTypeView = (EditText)layout.findViewById(R.id.txt_user_exercise_name);
		mUserNotesView = (EditText)layout.findViewById(R.id.txt_user_exercise_notes);
		
		mMainMuscleTargetedSelectionView = layout.findViewById(R.id.vw_main_muscle_type_selection);
		mEquipmentTypeSelectionView = layout.findViewById(R.id.vw_equipment_type_selection);
		mMechanicsTypeSelectionView = layout.findViewById(R.id.vw_mechanics_type_selection);
		mForceTypeSelectionView = layout.findViewById(R.id.vw_force_type_selection);
		mLevelTypeSelectionView = layout.findViewById(R.id.vw_level_type_selection);
		
		mMainMuscleTargetedView = (TextView)layout.findViewById(R.id.txt_main_muscle_type);
		mEquipmentTypeView = (TextView)layout.findViewById(R.id.txt_equipment_type);
		mMechanicsTypeView = (TextView)layout.findViewById(R.id.txt_mechanics_type);
		mForceTypeView = (TextView)layout.findViewById(R.id.txt_force_type);
		mLevelTypeView = (TextView)layout.findViewById(R.id.txt_level_type);
		mTwoHandedView =  (CheckBox)layout.findViewById(R.id.chk_two_handed);
		
		
		mUserExerciseTypeView.setText(mUserExerciseName);
		mUserNotesView.setText(mUserNotes);
		
		// An empty or null category shows index 0 of its array. For example, arguments with no
		// main_muscle_type give null, TextUtils.isEmpty(null) is true, and the first muscle type
		// is displayed. Only the view gets this default; the field stays empty until a picker sets
		// it.
		if(TextUtils.isEmpty(mMainMuscleTargeted)){
			mMainMuscleTargetedView.setText(getResources().getStringArray(R.array.muscle_types)[0]);
		}else{
			mMainMuscleTargetedView.setText(mMainMuscleTargeted);
		}
		
		if(TextUtils.isEmpty(mEquipmentType)){
			mEquipmentTypeView.setText(getResources().getStringArray(R.array.equipmemt_types)[0]);
		}
		else{
			mEquipmentTypeView.setText(mEquipmentType);
		}
		
		if(TextUtils.isEmpty(mMechanicsType)){
			mMechanicsTypeView.setText(getResources().getStringArray(R.array.mechanics_types)[0]);
		}
		else{
			mMechanicsTypeView.setText(mMechanicsType);
		}
		
		if(TextUtils.isEmpty(mForceType)){
			mForceTypeView.setText(getResources().getStringArray(R.array.force_types)[0]);
		}
		else{
			mForceTypeView.setText(mForceType);
		}
		
		if(TextUtils.isEmpty(mLevelType)){
			mLevelTypeView.setText(getResources().getStringArray(R.array.level_types)[0]);
		}
		else{
			mLevelTypeView.setText(mLevelType);
		}
		
		mTwoHandedView.setChecked(mTwoHanded);
	
		UIUtils.addHelpAlertDialog(getActivity(), 
				layout.findViewById(R.id.vw_ex_details_help), 
				R.string.help_ex_details_title,
				R.string.help_ex_details_text);
		
		// For a system exercise the categories are greyed and the checkbox is disabled. No click
		// listeners are attached, so tapping the selection rows does nothing. Name and notes stay
		// editable.
		if(mSystemExercise){
			mMainMuscleTargetedView.setTextColor(getResources().getColor(R.color.darkgray));
			mEquipmentTypeView.setTextColor(getResources().getColor(R.color.darkgray));
			mMechanicsTypeView.setTextColor(getResources().getColor(R.color.darkgray));
			mForceTypeView.setTextColor(getResources().getColor(R.color.darkgray));
			mLevelTypeView.setTextColor(getResources().getColor(R.color.darkgray));
			mTwoHandedView.setEnabled(false);
		}
		else{
			// Editable exercises get white text, a selectable background on each label and a
			// picker behind each row.
			mMainMuscleTargetedView.setTextColor(getResources().getColor(R.color.white));
			mEquipmentTypeView.setTextColor(getResources().getColor(R.color.white));
			mMechanicsTypeView.setTextColor(getResources().getColor(R.color.white));
			mForceTypeView.setTextColor(getResources().getColor(R.color.white));
			mLevelTypeView.setTextColor(getResources().getColor(R.color.white));

			mMainMuscleTargetedView.setBackgroundResource(R.drawable.listitem_selectable);
			mEquipmentTypeView.setBackgroundResource(R.drawable.listitem_selectable);
			mMechanicsTypeView.setBackgroundResource(R.drawable.listitem_selectable);
			mForceTypeView.setBackgroundResource(R.drawable.listitem_selectable);
			mLevelTypeView.setBackgroundResource(R.drawable.listitem_selectable);
			
			mTwoHandedView.setEnabled(true);
			
			// Each row opens its own picker with this fragment as target and request code 1. Every
			// picker uses the same code because each one calls its own setter instead of returning
			// a coded result.
			mMainMuscleTargetedSelectionView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {							
					DialogFragment newFragment = new MainMusclesPickerFragment();
					newFragment.setTargetFragment(ExerciseDialogFragment.this, 1);
					newFragment.show(getActivity().getSupportFragmentManager(), "mainMusclesPicker");					
				}
			});
			
			mEquipmentTypeSelectionView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new EquipmentTypePickerFragment();
					newFragment.setTargetFragment(ExerciseDialogFragment.this, 1);
					newFragment.show(getActivity().getSupportFragmentManager(), "EquipmentTypePicker");					
				}
			});
			
			mMechanicsTypeSelectionView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new MechanicsTypePickerFragment();
					newFragment.setTargetFragment(ExerciseDialogFragment.this, 1);
					newFragment.show(getActivity().getSupportFragmentManager(), "MechanicsTypePicker");					
				}
			});
			
			mForceTypeSelectionView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new ForceTypePickerFragment();
					newFragment.setTargetFragment(ExerciseDialogFragment.this, 1);
					newFragment.show(getActivity().getSupportFragmentManager(), "ForceTypePicker");					
				}
			});
			
			mLevelTypeSelectionView.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new LevelTypePickerFragment();
					newFragment.setTargetFragment(ExerciseDialogFragment.this, 1);
					newFragment.show(getActivity().getSupportFragmentManager(), "LevelTypePicker");					
				}
			});
		}
		
		// OK hands over the text currently shown in the views, not the backing fields, so typed
		// edits to name and notes are included.
		builder.setView(layout)
		
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// An empty name skips the callback entirely, so subclasses never receive a blank
				// exercise name.
				if (!TextUtils.isEmpty(mUserExerciseTypeView.getText().toString())) {								
					onPositiveButtonClicked(mUserExerciseTypeView.getText().toString(), 
							mUserNotesView.getText().toString(),
							mMainMuscleTargetedView.getText().toString(),
							mEquipmentTypeView.getText().toString(),
							mMechanicsTypeView.getText().toString(),
							mForceTypeView.getText().toString(),
							mLevelTypeView.getText().toString(),
							mTwoHandedView.isChecked());
			    }
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling goes through the dialog's cancel path, so DialogFragment's onCancel
				// is invoked, not just a dismiss.
				ExerciseDialogFragment.this.getDialog().cancel();
			}
		});
		
		// Create the AlertDialog object and return it
	    AlertDialog alertDialog = builder.create();
	    return alertDialog;
	}


	 @Override
	 public void onSaveInstanceState(Bundle outState) {
		 // Uses the same keys as the arguments, so onCreateDialog reads either bundle with one set
		 // of names. The category strings come from the fields, which the setters keep in step
		 // with the pickers. Two-handed is read from the checkbox, since nothing updates
		 // mTwoHanded after creation.
		 outState.putString("user_exercise_name", mUserExerciseName);
		 outState.putString("user_notes", mUserNotes);
		 outState.putString("main_muscle_type", mMainMuscleTargeted);
		 outState.putString("equipment_type", mEquipmentType);
		 outState.putString("mechanics_type", mMechanicsType);
		 outState.putString("force_type", mForceType);
		 outState.putString("difficulty", mLevelType);
		 outState.putBoolean("two_handed", mTwoHandedView.isChecked());
	     super.onSaveInstanceState(outState);    
	 }
	 
	 /**
	  * Called by a picker after a choice. It updates the field, so the choice survives
	  * onSaveInstanceState, and the visible label. It dereferences the view, so it must only run
	  * after onCreateDialog has bound it.
	  */
	 public void setMainMuscleTargeted(String muscle){
		 mMainMuscleTargeted = muscle;
		 mMainMuscleTargetedView.setText(muscle);
	 }
	 
	 /**
	  * Same pattern as setMainMuscleTargeted, driven by EquipmentTypePickerFragment.
	  */
	 public void setEquipmentType(String equipment){
		 mEquipmentType = equipment;
		 mEquipmentTypeView.setText(equipment);
	 }
	 
	 /**
	  * Same pattern, driven by MechanicsTypePickerFragment; needs the view bound first.
	  */
	 public void setMechanicsType(String mechanics){
		 mMechanicsType = mechanics;
		 mMechanicsTypeView.setText(mechanics);
	 }
	 
	 /**
	  * Same pattern, driven by ForceTypePickerFragment; needs the view bound first.
	  */
	 public void setForceType(String force){
		 mForceType = force;
		 mForceTypeView.setText(force);
	 }
	 
	 /**
	  * Same pattern, driven by LevelTypePickerFragment. The value is saved under the key
	  * "difficulty" rather than a level key.
	  */
	 public void setLevelType(String level){
		 mLevelType = level;
		 mLevelTypeView.setText(level);
	 }
	
	
	/**
	 * Receives the values shown when OK is pressed, and only when the name is non-empty. Category
	 * strings are display text, taken from the resource arrays or from the initial arguments, not
	 * indexes.
	 */
	protected abstract void onPositiveButtonClicked(String exerciseName, String userNotes, 
			String mainMuscleTargetedType,
			String equipmentModeType,
			String mechanicsType,
			String forceType,
			String levelType,
			boolean mTwoHanded);
	
	/**
	 * Argument key for the flag that locks the categories. It is public so that callers building
	 * the arguments use the same key.
	 */
	public static String SYSTEM_EXERCISE = "SYSTEM_EXERCISE";

	/**
	 * Plain String and boolean fields hold the initial, restored or picked values. The view fields
	 * are bound in onCreateDialog and are null before it runs.
	 */
	private String mUserExerciseName;
	private EditText mUserExerciseTypeView;
	private String mUserNotes;
	private EditText mUserNotesView;
	private View mMainMuscleTargetedSelectionView;
	private View mEquipmentTypeSelectionView;
	private View mMechanicsTypeSelectionView;
	private View mForceTypeSelectionView;
	private View mLevelTypeSelectionView;
	private TextView mMainMuscleTargetedView;
	private TextView mEquipmentTypeView;
	private TextView mMechanicsTypeView;
	private TextView mForceTypeView;
	private TextView mLevelTypeView;
	private CheckBox mTwoHandedView;
	private boolean mTwoHanded;
	private String mMainMuscleTargeted;
	private String mEquipmentType;
	private String mMechanicsType;
	private String mForceType;
	private String mLevelType;
	private boolean mSystemExercise;

	/**
	 * Lists the muscle types and sends the tapped entry back to the target fragment.
	 */
	public static class MainMusclesPickerFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Use the Builder class for convenient dialog construction
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(R.string.picker_title_main_muscles)
		           .setItems(R.array.muscle_types, new DialogInterface.OnClickListener() {
		               // The which argument indexes the same array given to setItems, so tapping
		               // the second row yields index 1 and that array's second string. The
		               // instanceof check also rejects a null target, in which case the choice is
		               // dropped.
		               public void onClick(DialogInterface dialog, int which) {
		            	   // The 'which' argument contains the index position
		            	   // of the selected item
		            	   if(getTargetFragment() instanceof ExerciseDialogFragment){
		            		   ((ExerciseDialogFragment)getTargetFragment()).setMainMuscleTargeted(
		            				   getResources().getStringArray(R.array.muscle_types)[which]);
		            	   }
		            	   
		            	   
		           }
		    });
		    
		    return builder.create();
		}
		
		
	}
	
	/**
	 * Lists the equipment types and returns the choice through setEquipmentType.
	 */
	public static class EquipmentTypePickerFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Use the Builder class for convenient dialog construction
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(R.string.picker_title_equipment_types)
		           .setItems(R.array.equipmemt_types, new DialogInterface.OnClickListener() {
		               // Reads equipmemt_types, the same array passed to setItems, so the row
		               // position and the array index agree.
		               public void onClick(DialogInterface dialog, int which) {
		            	   // The 'which' argument contains the index position
		            	   // of the selected item
		            	   if(getTargetFragment() instanceof ExerciseDialogFragment){
		            		   ((ExerciseDialogFragment)getTargetFragment()).setEquipmentType(
		            				   getResources().getStringArray(R.array.equipmemt_types)[which]);
		            	   }
		            	   
		            	   
		           }
		    });
		    
		    return builder.create();
		}
		
		
	}
	
	/**
	 * Lists the mechanics types and returns the choice through setMechanicsType.
	 */
	public static class MechanicsTypePickerFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Use the Builder class for convenient dialog construction
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(R.string.picker_title_mechanics_types)
		           .setItems(R.array.mechanics_types, new DialogInterface.OnClickListener() {
		               // The lookup array must stay the one given to setItems, or the index would
		               // pick a string from a different list.
		               public void onClick(DialogInterface dialog, int which) {
		            	   // The 'which' argument contains the index position
		            	   // of the selected item
		            	   if(getTargetFragment() instanceof ExerciseDialogFragment){
		            		   ((ExerciseDialogFragment)getTargetFragment()).setMechanicsType(
		            				   getResources().getStringArray(R.array.mechanics_types)[which]);
		            	   }
		            	   
		            	   
		           }
		    });
		    
		    return builder.create();
		}
		
		
	}
	
	/**
	 * Lists the force types and returns the choice through setForceType.
	 */
	public static class ForceTypePickerFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Use the Builder class for convenient dialog construction
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(R.string.picker_title_force_types)
		           .setItems(R.array.force_types, new DialogInterface.OnClickListener() {
		               // The index maps into force_types. A target of any other class is ignored.
		               public void onClick(DialogInterface dialog, int which) {
		            	   // The 'which' argument contains the index position
		            	   // of the selected item
		            	   if(getTargetFragment() instanceof ExerciseDialogFragment){
		            		   ((ExerciseDialogFragment)getTargetFragment()).setForceType(
		            				   getResources().getStringArray(R.array.force_types)[which]);
		            	   }
		            	   
		            	   
		           }
		    });
		    
		    return builder.create();
		}
		
		
	}
	
	/**
	 * Lists the level types and returns the choice through setLevelType, which the parent saves
	 * under "difficulty".
	 */
	public static class LevelTypePickerFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    // Use the Builder class for convenient dialog construction
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(R.string.picker_title_level_types)
		           .setItems(R.array.level_types, new DialogInterface.OnClickListener() {
		               // The index maps into level_types, the array this picker displays. The tap
		               // closes the list dialog after the callback.
		               public void onClick(DialogInterface dialog, int which) {
		            	   // The 'which' argument contains the index position
		            	   // of the selected item
		            	   if(getTargetFragment() instanceof ExerciseDialogFragment){
		            		   ((ExerciseDialogFragment)getTargetFragment()).setLevelType(
		            				   getResources().getStringArray(R.array.level_types)[which]);
		            	   }
		            	   
		            	   
		           }
		    });
		    
		    return builder.create();
		}
		
		
	}

	

}
