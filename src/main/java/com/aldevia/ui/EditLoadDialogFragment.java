/*
 * Shows a dialog for adjusting a set's load as percentage changes from the values passed in, and
 * for choosing how widely to apply them. The four values are weight, positive reps, rest before
 * and execution time. newInstance packs the values into a Bundle, and onCreateDialog unpacks them
 * into fields, builds the layout, hides sections that do not apply, and starts an asynchronous
 * query for the exercise's step scale; its callback fills the value editors through
 * RepetitionFinishedDialogFragment helpers. Text watchers and the +/- buttons keep each diff label
 * current, and OK parses the four labels back into numbers and passes them, with the scope and
 * checkbox choices, to EditLoadTask. Screen orientation stays locked from onCreate until
 * onDestroy.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.baselib.Screen;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.EditLoadTask;
import com.aldevia.util.UIUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EditLoadDialogFragment extends DialogFragment {
	
	/**
	 * Starting values read from the arguments; each text watcher uses its value as the 100% base,
	 * and a base of zero or less makes that diff label show "-".
	 */
	private float mInitialWeight;
	private int mInitialPositiveRepsNumber;
	private long mInitialRest;
	private long mInitialExecutionTime;
	/**
	 * When true, the reps section is hidden even if reps are supported.
	 */
	protected boolean positiveRepsOnMaxMarker = false;

	/**
	 * Diff labels hold text of the form "+x.y%", "-x.y%" or "-", which is exactly what
	 * parseDiffString reads back when OK is pressed.
	 */
	private TextView mWeightDiffTextView;
	private TextView mPositiveRepsNumberDiffTextView;
	private TextView mRestDiffTextView;
	private TextView mExecutionDiffTextView;
	
	private TextView mWeightTextView;
	private TextView mPositiveRepsNumberTextView;
	private TextView mRestTextView;
	private TextView mExecutionTextView;
	
	/**
	 * Comes from the metric or imperial column of the exercise row, chosen by the program's weight
	 * unit; it stays 0 until the query callback has run.
	 */
	private float mStepScale;
	
	private String mExerciseId;
	private String mRepetitionId;
	private String mEquipmentType;
	private boolean mRepsSupported = true;
	
	/**
	 * Each key written here is read back verbatim in onCreateDialog, so renaming a key on only one
	 * side makes the lookup return the type's default (null, false or 0).
	 */
	public static EditLoadDialogFragment newInstance(String exerciseId, String repetitionId, float weight,
			int repsNumber, boolean positiveRepsMarker, long restBefore, long executionTime, boolean onTime, 
			String equipmentType, boolean repsSupported, String programWeightUnit) {
		EditLoadDialogFragment dialog = new EditLoadDialogFragment();
		Bundle args = new Bundle();
		args.putString("set_exercise_id", exerciseId);
		args.putString("set_repetition_id", repetitionId);
		args.putString("equipment_type", equipmentType);
    	args.putBoolean("on_time", onTime);
    	args.putBoolean("repetitions_suported", repsSupported);
    	args.putBoolean("max_positive_reps", positiveRepsMarker);
    	args.putFloat("training_projectile_weight", weight);
    	args.putInt("repetitions_number", repsNumber);
    	args.putLong("rest_before", restBefore);
    	args.putLong("execution_time", executionTime);
    	args.putString("program_weight_unit", programWeightUnit);
    	
    	dialog.setArguments(args);
    	return dialog;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Locks orientation before the fragment is created, so a rotation does not rebuild the
    	// dialog while it is being edited.
    	Screen.lockOrientation(getActivity());
    	super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onDestroy() {
		// Releases the lock taken in onCreate.
		Screen.unlockOrientation(getActivity());
		super.onDestroy();
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays null, and is returned as null, when the fragment was created without arguments.
        AlertDialog.Builder builder = null;
        Dialog alertDialog = null; 
        
        if (getArguments() != null) {
        	mRepetitionId = getArguments().getString("set_repetition_id");
        	mEquipmentType = getArguments().getString("equipment_type");
        	mRepsSupported = getArguments().getBoolean("repetitions_suported");
        	final boolean onTime = getArguments().getBoolean("on_time");
        	positiveRepsOnMaxMarker = getArguments().getBoolean("max_positive_reps");
        	mInitialWeight = getArguments().getFloat("training_projectile_weight");
        	mInitialPositiveRepsNumber = getArguments().getInt("repetitions_number");
        	mInitialRest = getArguments().getLong("rest_before");
        	mInitialExecutionTime = getArguments().getLong("execution_time");
        	mExerciseId = getArguments().getString("set_exercise_id");
        	final String units = getArguments().getString("program_weight_unit");
        	
        	LayoutInflater inflater = getActivity().getLayoutInflater();
        	// Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            final View view = inflater.inflate(R.layout.dialog_input_load, null);

            // Use the Builder class for convenient dialog construction
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle( R.string.dialog_input_load_title);
            
            final View moreButtonView = view.findViewById(R.id.train_record_dialog_more);
            final View moreContainerView = view.findViewById(R.id.edit_load_dialog_more_settings_container);
            final View moreButtonContainer = view.findViewById(R.id.edit_load_dialog_more_container);
            final View lessButton = view.findViewById(R.id.edit_load_dialog_less_button);
            // The extra settings start collapsed; the more and less buttons swap which of the two
            // containers is visible.
            moreContainerView.setVisibility(View.GONE);
            moreButtonContainer.setVisibility(View.VISIBLE);
            moreButtonView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					moreContainerView.setVisibility(View.VISIBLE);
					moreButtonContainer.setVisibility(View.GONE);
				}
            });
            
            lessButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					moreContainerView.setVisibility(View.GONE);
					moreButtonContainer.setVisibility(View.VISIBLE);
				}
            });
            
        	// The weight section is hidden only for a bodyweight equipment type whose starting
        	// weight is exactly zero; a bodyweight exercise with added weight still shows it.
        	if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)
        			&& mInitialWeight == 0) {
        		view.findViewById(R.id.input_load_dialog_projectile_container).setVisibility(View.GONE);
        	} else {
        		view.findViewById(R.id.input_load_dialog_projectile_container).setVisibility(View.VISIBLE);
        	}
        	
            // Reps are editable only when the exercise supports them and the set was not recorded
            // on the max marker.
            if (mRepsSupported && !positiveRepsOnMaxMarker) {
            	view.findViewById(R.id.input_load_dialog_reps_container).setVisibility(View.VISIBLE);
            } else {
            	view.findViewById(R.id.input_load_dialog_reps_container).setVisibility(View.GONE);
            }
            
            if (onTime) {
            	view.findViewById(R.id.input_load_dialog_execution_time_container).setVisibility(View.VISIBLE);
            } else {
            	view.findViewById(R.id.input_load_dialog_execution_time_container).setVisibility(View.GONE);
            }
            
        	mWeightTextView = (TextView) view.findViewById(R.id.input_load_dialog_projectile);
        	mPositiveRepsNumberTextView = (TextView) view.findViewById(R.id.input_load_dialog_reps);
        	mRestTextView = (TextView) view.findViewById(R.id.input_load_dialog_rest);
        	mExecutionTextView = (TextView) view.findViewById(R.id.input_load_dialog_execution_time);
        	
        	// onQueryComplete runs after the query finishes; the getActivity() check skips setup
        	// when the fragment is no longer attached. Column indexes 1 and 2 follow the order of
        	// Query.PROJECTION.
        	AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
    			@Override
    			protected void onQueryComplete(int token, Object cookie, 
    										   Cursor cursor) {
    			    super.onQueryComplete(token, cookie, cursor);
    			    if(getActivity() != null && cursor.moveToFirst()) {
	    			    if(TrainerContract.TrainingPrograms.isUnitImperial(units)) {
	    			    	mStepScale = cursor.getFloat(2);
	    			    } else {
	    			    	mStepScale = cursor.getFloat(1);
	    			    }
	    			    
		            	// Repeats the bodyweight rule used above for the weight section's
		            	// visibility, so the weight editor and its container agree.
		            	boolean displayWeightContainer = true;
		            	if(TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)){
		            		if(mInitialWeight > 0){
		            			displayWeightContainer = true;
		            		} else {
		            			displayWeightContainer = false;
		            		}
		            	}
		            
		            	// The editors are set up only here, after the step scale is known, so the
		            	// weight field gets its value and step only once the query returns.
		            	RepetitionFinishedDialogFragment.initWeightContainer(view, mInitialWeight,
		            														 displayWeightContainer, 
		            														 mWeightTextView, 
		            														 mStepScale, 
		            														 getActivity());
		            	
		            	RepetitionFinishedDialogFragment.initPositiveRepsContainer(view, mInitialPositiveRepsNumber, 
		            															   mRepsSupported, 
		            															   mPositiveRepsNumberTextView, 
		            															   getActivity());
		            	
		            	RepetitionFinishedDialogFragment.initRestContainer(view, mInitialRest, false, 
		            													   mRestTextView, getActivity());
		            	
		            	RepetitionFinishedDialogFragment.initExecutionContainer(view, mInitialExecutionTime, 
		            			onTime, 
		            			mExecutionTextView, 
		            			getActivity(),
		            			TrainerContract.Exercises.ULTRA_SLOW_TIME_SCHANGE_STEP,
		            			TrainerContract.Exercises.FAST_TIME_SCHANGE_STEP);
	    			}
	    			if (cursor != null) cursor.close();
    			}    
    		};
    		
    		// The token and cookie are not read by the callback, so any values would do.
    		handler.startQuery(-1, null, TrainerContract.Exercises.buildExerciseUri(mExerciseId), 
    	                       Query.PROJECTION, null, null, null); 
    		
			mApplyToThisExerciseRadioButton = (RadioButton) view.findViewById(R.id.edit_dialog_radio_exercise);
			mApplyToThisTrainingRadioButton = (RadioButton) view.findViewById(R.id.edit_dialog_radio_training);
			mApplyToThisCycleRadioButton = (RadioButton) view.findViewById(R.id.edit_dialog_radio_cycle);
			mApplyToWholeProgramRadioButton = (RadioButton) view.findViewById(R.id.edit_dialog_radio_program);
			
			// Each listener unchecks all four buttons and then checks the clicked one, so at most
			// one scope is selected.
			mApplyToThisExerciseRadioButton.setOnClickListener(new RadioClickListener());
			mApplyToThisTrainingRadioButton.setOnClickListener(new RadioClickListener());
			mApplyToThisCycleRadioButton.setOnClickListener(new RadioClickListener());
			mApplyToWholeProgramRadioButton.setOnClickListener(new RadioClickListener());

			mWeightDiffTextView = (TextView) view.findViewById(R.id.input_load_dialog_projectile_diff);
			mPositiveRepsNumberDiffTextView = (TextView) view.findViewById(R.id.input_load_dialog_reps_diff);
			mRestDiffTextView = (TextView) view.findViewById(R.id.input_load_dialog_rest_diff);
			mExecutionDiffTextView = (TextView) view.findViewById(R.id.input_load_dialog_execution_time_diff);
			
			// Recomputes the weight percentage on every edit; for example, a start of 50 and a
			// typed 55 give (55 - 50) * 100 / 50 = 10, shown as "+10.0%". Text that does not parse
			// leaves the label as it was.
			mWeightTextView.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}
	
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if(mInitialWeight > 0){
						try {
							float changed = Float.parseFloat(s.toString());
							float mWeightDiff = (float) (changed - mInitialWeight) * 100 
												/ mInitialWeight;
							
							initDiffView(mWeightDiff,
										 mWeightDiffTextView);
						} catch (NumberFormatException nfe){}
					} else {
						mWeightDiffTextView.setTextColor(getResources().getColorStateList(
								android.R.color.secondary_text_light));
						mWeightDiffTextView.setText("-");
					}
				}
			});
			
			mPositiveRepsNumberTextView.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}
	
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Example: a start of 8 reps and a typed 6 give (6 - 8) * 100 / 8 = -25, shown
					// as "-25.0%".
					if(mInitialPositiveRepsNumber > 0){
						try {
							int changed = Integer.parseInt(s.toString());
							float mPositiveRepsNumberDiff = (changed - mInitialPositiveRepsNumber) 
																	* 100f / mInitialPositiveRepsNumber;
							
							initDiffView(mPositiveRepsNumberDiff, 
										mPositiveRepsNumberDiffTextView);
						} catch (NumberFormatException nfe){}
					} else {
						mPositiveRepsNumberDiffTextView.setTextColor(getResources() .getColorStateList(
							android.R.color.secondary_text_light));
						mPositiveRepsNumberDiffTextView.setText("-");
					}
				}
			});
			
			mRestTextView.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}
	
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if(mInitialRest > 0){
						try {
							// parseMinSec's result is scaled by 1000 so it is in the same unit as
							// mInitialRest before the two are compared; for example, a start of
							// 60000 and a parsed 90 give 90000, which is +50.0%.
							int changed = RepetitionFinishedDialogFragment.parseMinSec(s.toString()) * 1000;
							float mRestDiff = (changed - mInitialRest) * 100f / mInitialRest;
							initDiffView(mRestDiff, 
									 	mRestDiffTextView);
						} catch (NumberFormatException nfe){}
					} else {
						mRestDiffTextView.setTextColor(getResources().getColorStateList(
								android.R.color.secondary_text_light));
						mRestDiffTextView.setText("-");
					}
				}
			});
			
			mExecutionTextView.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}
	
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if(mInitialExecutionTime > 0){
						try {
							// Uses the same scaling and percentage formula as the rest field, with
							// mInitialExecutionTime as the base.
							int changed = RepetitionFinishedDialogFragment.parseMinSec(s.toString()) * 1000;
							float excutionTimeDiff = (changed - mInitialExecutionTime) 
																	* 100f / mInitialExecutionTime;
							initDiffView(excutionTimeDiff, 
									 	mExecutionDiffTextView);
						} catch (NumberFormatException nfe){}
					} else {
						mExecutionDiffTextView.setTextColor(getResources().getColorStateList(
								android.R.color.secondary_text_light));
						mExecutionDiffTextView.setText("-");
					}
				}
			});
			
            // Each pair of buttons shifts its own diff label by one percentage point without
            // changing the value field.
            initDiffControls(mWeightDiffTextView, view.findViewById(R.id.input_load_dialog_projectile_diff_increase), 
            								 view.findViewById(R.id.input_load_dialog_projectile_diff_decrease));
            initDiffControls(mPositiveRepsNumberDiffTextView, view.findViewById(R.id.input_load_dialog_reps_diff_increase), 
                 view.findViewById(R.id.input_load_dialog_reps_diff_decrease));
            initDiffControls(mRestDiffTextView, view.findViewById(R.id.input_load_dialog_rest_diff_increase), 
            								 view.findViewById(R.id.input_load_dialog_rest_diff_decrease));
            initDiffControls(mExecutionDiffTextView, view.findViewById(R.id.input_load_dialog_execution_time_diff_increase), 
            								 view.findViewById(R.id.input_load_dialog_execution_time_diff_decrease));
            
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.edit_load_dialog_projectile_help_icon),
            								R.string.edit_load_dialog_projectile_help_title, R.string.edit_load_dialog_projectile_help);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.edit_load_dialog_reps_help_icon),
            								R.string.edit_load_dialog_reps_help_title, R.string.edit_load_dialog_reps_help);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.edit_dialog_help_icon_this_exercise),
            								R.string.edit_load_dialog_help_title, R.string.edit_load_dialog_this_exercise_help);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.edit_dialog_help_icon_this_training),
            								R.string.edit_load_dialog_help_title, R.string.edit_load_dialog_this_training_help);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.edit_dialog_help_icon_this_cycle),
            								R.string.edit_load_dialog_help_title, R.string.edit_load_dialog_this_cycle_help);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.edit_dialog_help_icon_whole_program),
            								R.string.edit_load_dialog_help_title, R.string.edit_load_dialog_whole_program_help);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.edit_load_dialog_help_icon_exercise),
								R.string.edit_load_dialog_help_title, R.string.dialog_input_load_apply_exercises_help);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.edit_load_dialog_help_icon_training),
								R.string.edit_load_dialog_help_title, R.string.dialog_input_load_apply_exercises_help);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.edit_load_dialog_help_icon_skip_not_successful),
								R.string.edit_load_dialog_skip_not_successful_help_title, R.string.edit_load_dialog_skip_not_successufl_help);
        	final CheckBox applyToPowerSetsCheckBox = (CheckBox) view.findViewById(R.id.edit_load_dialog_checkbox_apply_to_power_sets);
        	final CheckBox applyToVolumeSetsCheckBox = (CheckBox) view.findViewById(R.id.edit_load_dialog_checkbox_apply_to_volume_sets);
        	final CheckBox skipFinishedSetsCheckBox = (CheckBox) view.findViewById(R.id.edit_load_dialog_checkbox_skip_finished_sets);
        	
        	final CheckBox calculateExecutionTimeCheckBox = (CheckBox) view.findViewById(R.id.edit_load_dialog_calculate_execution_time);
        	UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.edit_load_dialog_help_calculate_execution_time),
							R.string.edit_load_dialog_calculate_execution_time_help_title, R.string.edit_load_dialog_calculate_execution_time_help);
        	
        	final CheckBox setTempoToThisCheckBox = (CheckBox) view.findViewById(R.id.edit_load_dialog_set_tempo_to_this);
        	final TextView tempoView = (TextView) view.findViewById(R.id.edit_load_dialog_tempo);
        	UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.edit_load_dialog_help_set_tempo_to_this),
							R.string.edit_load_dialog_set_tempo_to_this_help_title, R.string.edit_load_dialog_set_tempo_to_this_help);
        	
        	builder
        	.setView(view)
        	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
	                       // A "-" label fails to parse and becomes 0, so an unchanged value is
	                       // sent as a zero change.
	                       final float weightDiff = parseDiffString(mWeightDiffTextView.getText().toString());
	                       final float positiveRepsNumberDiff = parseDiffString(mPositiveRepsNumberDiffTextView.getText().toString());
	                       final float restDiff = parseDiffString(mRestDiffTextView.getText().toString());
	                       final float executionDiff = parseDiffString(mExecutionDiffTextView.getText().toString());
	                       
	                       // 0 - this exercise, 1 - this training, 2 - this cycle, 3 - whole program
	                       int applyToMarker = 0;
	                       if(mApplyToThisExerciseRadioButton.isChecked()){
	                    	   applyToMarker = 0;
	                       } else if(mApplyToThisTrainingRadioButton.isChecked()){
	                    	   applyToMarker = 1;
	                       } else if(mApplyToThisCycleRadioButton.isChecked()){
	                    	   applyToMarker = 2;
	                       } else if(mApplyToWholeProgramRadioButton.isChecked()){
	                    	   applyToMarker = 3;
	                       }
	                       
	                       final boolean applyToPowerSets = applyToPowerSetsCheckBox.isChecked();
	                       final boolean applyToVolumeSets = applyToVolumeSetsCheckBox.isChecked();
	                       final boolean skipFinishedSets = skipFinishedSetsCheckBox.isChecked();
	                       final boolean calculateExecutionTime = calculateExecutionTimeCheckBox.isChecked();
	                       
	                       final boolean setTempoToThis = setTempoToThisCheckBox.isChecked();
	                       final String tempo = tempoView.getText().toString();
	                    	   
                    	   // The task receives percentage changes, not new absolute values,
                    	   // together with mStepScale, which is still 0 if the query has not yet
                    	   // returned.
                    	   new EditLoadTask(getActivity(), mRepetitionId, mExerciseId,
                    			   weightDiff, positiveRepsNumberDiff, restDiff, executionDiff,
                    			   applyToMarker, applyToPowerSets, applyToVolumeSets,
                    			   skipFinishedSets, calculateExecutionTime,
                    			   setTempoToThis,
                    			   tempo, mStepScale)
                    	   .execute();
                   }
        	})
        	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                        // Cancel discards the edits without starting any task.
                        EditLoadDialogFragment.this.getDialog().cancel();
                    }
        	});
        	
        	alertDialog = builder.create();
        }
        return alertDialog;
    }
	
	/**
	 * Positive values round away from zero and negative values round toward zero, to one decimal
	 * place; 12.34 shows as "+12.4%" and -12.34 as "-12.3%". Zero shows "-" in the neutral colour,
	 * which parseDiffString turns back into 0.
	 */
	private final void  initDiffView(float diff, final TextView diffView) {
		if (diff == 0){
			diffView.setTextColor(getResources().getColorStateList(
					android.R.color.secondary_text_light));
			diffView.setText("-");
		} else if (diff > 0) {
			diffView.setTextColor(getResources().getColorStateList(
					R.color.diff_increased_text));
			diffView.setText("+" + Float.toString(
					new BigDecimal(diff).setScale(
							1, RoundingMode.UP).floatValue()) + "%");
		} else {
			diffView.setTextColor(getResources().getColorStateList(
					R.color.diff_decreased_text));
			diffView.setText(Float.toString(
					new BigDecimal(diff).setScale(
							1, RoundingMode.DOWN).floatValue()) + "%");
		}
	}
	
	/**
	 * Removes one trailing "%" and one leading "+" before parsing, so "+10.0%" gives 10.0 and
	 * "-25.0%" gives -25.0; any text that fails to parse, such as "-", gives 0.
	 */
	private final float parseDiffString(String diffStr){
		float diff = 0;
		diffStr = diffStr.trim();
		try{
			if(diffStr.endsWith("%")){
				diffStr = diffStr.substring(0, diffStr.length() -1);
     	   }
     	   
			diff = Float.parseFloat(diffStr.startsWith("+") ? diffStr.substring(1, diffStr.length()) : diffStr);
		} catch(Exception e) {}
		
		return diff;
	}
	
	/**
	 * The step starts from whatever the label shows, not from the value field; for example,
	 * "+10.0%" becomes "+11.0%", and "-" becomes 0 + 1, shown as "+1.0%". Editing the value field
	 * afterwards replaces the label again.
	 */
	private final void initDiffControls(final TextView diffView, final View increaseButton, final View decreaseButton) {
		increaseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					float diff = parseDiffString(diffView.getText().toString()); 
					diff ++;
					
					initDiffView(diff, diffView);
				} catch (Exception nfe){}
			}
		});
		
		decreaseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					float diff = parseDiffString(diffView.getText().toString()); 
					diff --;
					
					initDiffView(diff, diffView);
				} catch (Exception nfe){}
			}
		});
	}
	
	/**
	 * Applies the single-selection rule to the four scope buttons by hand; clearCheckedState needs
	 * all four fields to be assigned first.
	 */
	private class RadioClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			RadioButton radio = (RadioButton) v;
			clearCheckedState();
			radio.setChecked(true);
		}
	}
	
	private void clearCheckedState() {
		mApplyToThisExerciseRadioButton.setChecked(false);
		mApplyToThisTrainingRadioButton.setChecked(false);
		mApplyToThisCycleRadioButton.setChecked(false);
		mApplyToWholeProgramRadioButton.setChecked(false);
	}
	
	/**
	 * Column order matters: the callback reads the metric step scale at index 1 and the imperial
	 * step scale at index 2, and never reads index 0.
	 */
	private interface Query {
    	
		String[] PROJECTION = {             
            "repetitions_suported", 
            
            "step_scale_metric", 
            "step_scale_imperial"
        };
	    
	
    }
	
	/**
	 * Assigned in onCreateDialog and read by RadioClickListener and by the OK handler.
	 */
	RadioButton mApplyToThisExerciseRadioButton;
	RadioButton mApplyToThisTrainingRadioButton;
	RadioButton mApplyToThisCycleRadioButton;
	RadioButton mApplyToWholeProgramRadioButton;
    
}
