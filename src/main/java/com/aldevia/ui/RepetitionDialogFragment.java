/*
 * Implements an abstract dialog for reviewing and saving one finished set: weight, positive,
 * forced and negative reps, rest, execution time, tempo, set info and execution technique.
 * onCreateDialog reads the arguments, preferences and saved state into the marker and "added"
 * flags, builds the AlertDialog, and starts an asynchronous query of the exercise row. When that
 * query returns, it fills avalibleOptions with one or more SetRepetition choices and renders them
 * through recreateOptionsList; the row whose id equals selectedItemKey drives the weight, reps and
 * rest summary rows. Save takes the selected option, zeroes whatever is excluded from stats, may
 * update the exercise statistics, and hands the values to the subclass through
 * onPositiveButtonClicked.
 */
package com.aldevia.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.baselib.Screen;
import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;
import com.aldevia.ui.SetsListFragment.SetRepetition;
import com.aldevia.util.UIUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses set dialogTitle and implement onPositiveButtonClicked to consume the result. The
 * callback interface lets an ExecutionTechnicsDialogFragment, started with this fragment as its
 * target, report a chosen technique through onTechnicSelected.
 */
public abstract class RepetitionDialogFragment  extends DialogFragment implements ExecutionTechnicsDialogFragment.ExecutionTechnicsDialogFragmentCallback {
	
	/**
	 * Bundle keys for the three "added to stats" flags, written in onSaveInstanceState and read
	 * back in onCreateDialog so the choices survive recreation.
	 */
	private static final String ADDITIONAL_WEIGHT_ADDED = "ADDITIONAL_WEIGHT_ADDED";
	private static final String REPS_ADDED = "REPS_ADDED";
	private static final String REST_ADDED = "REST_ADDED";
	
	/**
	 * String resource id passed to builder.setTitle in onCreateDialog, so a subclass must assign
	 * it before the dialog is created.
	 */
	protected int dialogTitle;
	
	protected boolean workingMarker = true;
    /**
     * The value comes first from the REPETITION_ON_TIME_OPTION_TAG preference, then from the
     * "on_time" argument, then from saved state. When it is true, the set is recorded by execution
     * time and the auto-calculate container is shown.
     */
    protected boolean byTimeMarker = false;
    /**
     * The three max markers are passed straight to onPositiveButtonClicked. Only the forced and
     * negative ones are toggled by the shared max views; the positive one seeds the single
     * option's maxPositiveReps.
     */
    protected boolean positiveRepsOnMaxMarker = false;
	protected boolean forcedRepsOnMaxMarker = false;
    protected boolean negativeRepsOnMaxMarker = false;
    
	private View forcedRepsMaxView;
	private View forcedRepsSetMaxView;
	private EditText mForcedRepsNumberView;
	private View negativeRepsMaxView;
	private View negativeRepsSetMaxView;
	private EditText mNegativeRepsNumberView;
	private View mExecutionAutoCalculateContainer;
	private EditText mTempoView;
	private CheckBox mByTimeAutomaticCheckBox;
	private CheckBox mByTimeCheckBox;
	private String mEquipmentType;
	private TextView mExecutionTechnicView;
	private TextView mEditExecutionTechnicView;
	/**
	 * Null or empty means no technique. initExecutionTechnicView then shows the "add" link, and
	 * the value is passed as technicId on save.
	 */
	private String mExecutionTechnic;
	/**
	 * Weight step read from the exercise row, using column 2 for imperial units and column 1
	 * otherwise. It stays zero until the query completes and is passed to initWeightContainer for
	 * every row.
	 */
	private float mStepScale;
	/**
	 * Root of the inflated dialog layout. The click handlers in the init*Added and init*Removed
	 * methods use it to rebuild the options list, because they have no view parameter of their
	 * own.
	 */
	private View mTopContainerView;
	
	private TextView mAdditionalWeightView;
	private TextView mRepsView;
	private TextView mRestView;
    private TextView mEditAdditionalWeightView;
    private TextView mEditRepsView;
    private TextView mEditRestView;
    
    private String mExerciseId;
    private String mUnits;
    
	/**
	 * Maps each row field to the watcher currently attached, so applyWatcher can detach the old
	 * one before adding a new one. It is cleared at each rebuild because the rows are re-inflated.
	 */
	private Map<TextView, TextWatcher> watchers = new HashMap<TextView, TextWatcher>();
	/**
	 * repetitionIds whose detail panel is expanded. Because it lives outside the rows, expansion
	 * persists across recreateOptionsList calls. The single-option path adds "1" so that option
	 * starts open.
	 */
	private Set<String> openedKeys = new HashSet<String>();
	
	/**
	 * repetitionId of the option the Save button acts on. It also decides which row feeds the
	 * weight, reps and rest summary rows and which indicator is drawn as selected.
	 */
	private String selectedItemKey;
	/**
	 * Empty until the exercise query completes; onQueryComplete then replaces it. The row watchers
	 * change these SetRepetition objects in place, so edits survive list rebuilds.
	 */
	private List<SetRepetition> avalibleOptions = new ArrayList<SetRepetition>();
	
	/**
	 * When one of these flags is false, the matching weight, reps or rest value is set to zero on
	 * Save, and its summary row shows "not added".
	 */
	private boolean mAdditionalWeightAdded = false;
	private boolean mRepsAdded = false;
	private boolean mRestAdded = false;
	
	/**
	 * Fixes the activity orientation for the lifetime of the fragment; onDestroy releases the
	 * lock.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Screen.lockOrientation(getActivity());
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		Screen.unlockOrientation(getActivity());
		
		super.onDestroy();
	}
	
	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// The preference gives the starting value of byTimeMarker; the arguments and the saved
    	// state below can override it in that order.
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    	byTimeMarker = settings.getBoolean("REPETITION_ON_TIME_OPTION_TAG", false);
		// Use the Builder class for convenient dialog construction
    	if (getArguments() != null) {
    		mEquipmentType = getArguments().getString("equipment_type");
    		// When this is false, the dialog is forced into by-time mode further down and the
    		// by-time checkbox is disabled.
    		final boolean repetitionsSupported = getArguments().getBoolean("repetitions_suported");
    		
    		if (getArguments().containsKey("on_time")) {
    			byTimeMarker = getArguments().getBoolean("on_time");
    		}
    		
    		if (getArguments().containsKey("max_positive_reps")) {
    			positiveRepsOnMaxMarker = getArguments().getBoolean("max_positive_reps");
    		}
    		
    		if (getArguments().containsKey("max_forced_reps")) {
    			forcedRepsOnMaxMarker = getArguments().getBoolean("max_forced_reps");
    		}
    		
    		if (getArguments().containsKey("max_negative_reps")) {
    			negativeRepsOnMaxMarker = getArguments().getBoolean("max_negative_reps");
    		}
    		
    		// Values of the set being edited. Bundle getters yield 0 for missing keys, so a fresh
    		// set arrives as all zeros, which onQueryComplete treats as "prefill from stored user
    		// stats".
    		final float weight = getArguments().getFloat("training_projectile_weight");
    		final int positiveRepsNumber = getArguments().getInt("repetitions_number");
    		final int forcedRepsNumber = getArguments().getInt("forced_repetitions_number");
    		final int negativeRepsNumber = getArguments().getInt("negative_repetitions_number");
    		
    		final long rest = getArguments().getLong("rest_before");
    		final long executionTime = getArguments().getLong("execution_time");
    		
    		mExerciseId = getArguments().getString("set_exercise_id");
    		mUnits = getArguments().getString("program_weight_unit");
    		
    		final String tempo = getArguments().getString("tempo");
    		
    		final String setInfo = getArguments().getString("repetition_function_text");
    		mExecutionTechnic = getArguments().getString("execution_technic");
    		
    		// An empty tempo argument falls back to the last tempo saved on Save
    		// (REPETITION_DEFAULT_TEMPO), or to the literal default.
    		String defaultTempo = tempo;
    		if (TextUtils.isEmpty(defaultTempo)) {
    			defaultTempo = settings.getString("REPETITION_DEFAULT_TEMPO", "2010");
    		}
    		
    		// Outside by-time mode reps are always included. In by-time mode
    		// checkSetRepsShouldBeAdded decides: for example, with reps supported,
    		// positiveRepsNumber 0 and USE_REPS_IF_POSSIBLE false, the result is false.
    		mRepsAdded = ! byTimeMarker ? true : checkSetRepsShouldBeAdded(positiveRepsNumber, repetitionsSupported);
    		final boolean hideRest = getArguments().getBoolean("HIDE_REST_TIME");
    		// Rest is included if it is positive or USE_SET_REST allows it, unless the caller
    		// passes HIDE_REST_TIME.
    		mRestAdded = checkSetRestShouldBeAdded(rest) && ! hideRest;
    		
    		// Saved state overrides both the arguments and the values derived from them, so
    		// toggles made before the fragment was recreated are kept.
    		if (savedInstanceState != null) {
    			if (savedInstanceState.containsKey("on_time")) {
	    			byTimeMarker = savedInstanceState.getBoolean("on_time");
	    		}
	    		
	    		if (savedInstanceState.containsKey("max_positive_reps")) {
	    			positiveRepsOnMaxMarker = savedInstanceState.getBoolean("max_positive_reps");
	    		}
	    		
	    		if (savedInstanceState.containsKey("max_forced_reps")) {
	    			forcedRepsOnMaxMarker = savedInstanceState.getBoolean("max_forced_reps");
	    		}
	    		
	    		if (savedInstanceState.containsKey("max_negative_reps")) {
	    			negativeRepsOnMaxMarker = savedInstanceState.getBoolean("max_negative_reps");
	    		}
	    		
	    		if (savedInstanceState.containsKey(ADDITIONAL_WEIGHT_ADDED)) {
	    			mAdditionalWeightAdded = savedInstanceState.getBoolean(ADDITIONAL_WEIGHT_ADDED);
	    		}
	    		
	    		if (savedInstanceState.containsKey(REPS_ADDED)) {
	    			mRepsAdded = savedInstanceState.getBoolean(REPS_ADDED);
	    		}
	    		
	    		if (savedInstanceState.containsKey(REST_ADDED)) {
	    			mRestAdded = savedInstanceState.getBoolean(REST_ADDED);
	    		}
    		}
    		
    	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Get the layout inflater
	        // Inflate and set the layout for the dialog
	        // Pass null as the parent view because its going in the dialog layout
    	    builder.setTitle(dialogTitle);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Inflated without a parent because AlertDialog.Builder.setView attaches it.
			final View view = inflater.inflate(R.layout.repetition_dialog,  null);
	        
	        // Kept for the handlers that rebuild the list later without a view in scope.
	        mTopContainerView = view;
	        
	        mForcedRepsNumberView = (EditText)view.findViewById(R.id.repetition_finished_dialog_forced_reps);
	        mNegativeRepsNumberView = (EditText)view.findViewById(R.id.repetition_finished_dialog_negative_reps);
	        mByTimeCheckBox = (CheckBox)view.findViewById(R.id.repetition_finished_dialog_on_time);
	        mTempoView = (EditText)view.findViewById(R.id.repetition_finished_dialog_tempo);
	        mByTimeAutomaticCheckBox = (CheckBox)view.findViewById(R.id.repetition_finished_dialog_calculate_exercise_time_cb);
	        
	        // The forced and negative reps fields are shared by all options. Tapping the "max"
	        // container returns to numeric entry, and tapping "set max" switches to MAX; each tap
	        // also updates the matching marker.
	        forcedRepsMaxView = view.findViewById(R.id.repetition_finished_dialog_forced_reps_max_container);
	        forcedRepsMaxView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideForcedRepsOnMaxElement();
				}
			});
	        
	        forcedRepsSetMaxView = view.findViewById(R.id.repetition_finished_dialog_forced_reps_set_max_container);
	        forcedRepsSetMaxView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showForcedRepsOnMaxElement();
				}
			});
	        
	        negativeRepsMaxView = view.findViewById(R.id.repetition_finished_dialog_negative_reps_max_container);
	        negativeRepsMaxView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideNegativeRepsOnMaxElement();
				}
			});
	        
	        negativeRepsSetMaxView = view.findViewById(R.id.repetition_finished_dialog_negative_reps_set_max_container);
	        negativeRepsSetMaxView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showNegativeRepsOnMaxElement();
				}
			});
	        
	        // Holds the auto-calculate checkbox. initExecutionContainer shows it only in by-time
	        // mode.
	        mExecutionAutoCalculateContainer = view.findViewById(R.id.repetition_finished_dialog_calculate_container);
	        
	        // The by-time choice is persisted as the default for later dialogs. It recomputes
	        // mRepsAdded with the same rule as in the startup code and rebuilds the rows, so their
	        // summaries switch between rep counts and time.
	        if (repetitionsSupported) {
		        mByTimeCheckBox.setChecked(byTimeMarker);
		        
		        mByTimeCheckBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						byTimeMarker = mByTimeCheckBox.isChecked();
						mRepsAdded = ! byTimeMarker ? true : checkSetRepsShouldBeAdded(positiveRepsNumber, repetitionsSupported);
						
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				    	SharedPreferences.Editor editor = settings.edit();
				    	editor.putBoolean("REPETITION_ON_TIME_OPTION_TAG", byTimeMarker);
				    	editor.commit();
				    	
				    	initExecutionContainer(byTimeMarker);
				    	recreateOptionsList(view, avalibleOptions, getActivity());
					}
				});
			} else {
				// Exercises without repetitions are locked to by-time mode.
				// checkSetRepsShouldBeAdded returns false when repsSuported is false, so reps
				// start excluded here, even if saved state said otherwise.
				mByTimeCheckBox.setChecked(true);
				mByTimeCheckBox.setEnabled(false);
				
				byTimeMarker = true;
				mRepsAdded = checkSetRepsShouldBeAdded(positiveRepsNumber, repetitionsSupported);
			}
	        
	        // The cursor is placed after the prefilled tempo so typing appends to it.
	        mTempoView.setText(defaultTempo);
	        
	        if (!TextUtils.isEmpty(defaultTempo)) {
	        	mTempoView.setSelection(defaultTempo.length());
	        }
	        
	        // Each tempo edit passes a reps count of 0 and a time of 1. Traced through
	        // checkSetExecutionTimeShouldBeCalculatedAutomatically, (0 != 0 || 1 == 0) is false,
	        // so the auto checkbox ends up unchecked, or disabled if the new tempo yields zero.
	        // The preference is left unchanged.
	        mTempoView.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String tempo = mTempoView.getText().toString();
					applySetExecutionTimeCanBeCalculated(0, 1, tempo);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
	        
	        // Initial state of the auto checkbox, using the total of all three rep kinds. If
	        // calculateExecutionTime returned 4 for the tempo and there were 10 reps, a stored
	        // time of 40 would leave it checked, while 35 would uncheck it.
	        applySetExecutionTimeCanBeCalculated(positiveRepsNumber + forcedRepsNumber + negativeRepsNumber, (int)executionTime, defaultTempo);
	        
	        // The user's choice becomes the CALCULATE_EXECUTION_TIME_IF_POSSIBLE default. The rows
	        // are rebuilt so that initExecutionTimeView recalculates or stops recalculating each
	        // option's time.
	        mByTimeAutomaticCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FitTrainer.getApplicationContextStatic());
	            	SharedPreferences.Editor editor = settings.edit();
	            	
	            	editor.putBoolean("CALCULATE_EXECUTION_TIME_IF_POSSIBLE", mByTimeAutomaticCheckBox.isChecked()).commit();
					recreateOptionsList(view, avalibleOptions, getActivity());
				}
			});
	        
	        // Whatever this view shows is returned as setInfo on Save.
	        final TextView setInfoView = (TextView)view.findViewById(R.id.repetition_finished_dialog_set_info_tv);
	        
	        if (!TextUtils.isEmpty(setInfo)) {
	        	setInfoView.setText(setInfo);
	        }
	    	
	        // Hides only the add/remove link; the technique label is still filled by
	        // initExecutionTechnicView.
	        final boolean hideExecutionTechnic = getArguments().getBoolean("HIDE_EDIT_EXECUTION_TECHNIC");
	    	
	    	mExecutionTechnicView = (TextView)view.findViewById(R.id.repetition_finished_dialog_execution_technic);
	    	mEditExecutionTechnicView = (TextView)view.findViewById(R.id.repetition_finished_dialog_execution_technic_edit_tv);
	    	
	    	if (hideExecutionTechnic) {
	    		mEditExecutionTechnicView.setVisibility(View.GONE);
	    	}
	    	
	    	initExecutionTechnicView();
	    	
	    	UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.repetition_finished_dialog_set_info_help_iv), R.string.repetition_dialog_set_info_help_title, R.string.repetition_dialog_set_info_help);
	    	UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.repetition_finished_dialog_on_time_help_iv), R.string.repetition_dialog_on_time_help_title, R.string.repetition_dialog_on_time_help);
	    	UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.repetition_finished_dialog_execution_technic_help_iv), R.string.repetition_dialog_execution_technic_help_title, R.string.repetition_dialog_execution_technic_help);
	        
	    	// Applies the restored or argument markers to the shared forced and negative views;
	    	// these calls also reassign the markers to the same values.
	    	if (forcedRepsOnMaxMarker) {
	    		showForcedRepsOnMaxElement();
	    	} else {
	    		hideForcedRepsOnMaxElement();
	    	}
	    	
	    	if (negativeRepsOnMaxMarker) {
				showNegativeRepsOnMaxElement();
			} else {
				hideNegativeRepsOnMaxElement();
			}
	    	
	    	/** DEFINING AUXILARY BUTTONS **/
	    	final View moreButtonView = view.findViewById(R.id.repetition_finished_dialog_more_btn);
	    	// The extra section starts collapsed on every creation, with only its "more" button
	    	// visible.
	    	final View moreContainerView = view.findViewById(R.id.repetition_finished_dialog_more_container);
	    	final View moreButtonContainer = view.findViewById(R.id.repetition_finished_dialog_more_button_container);
	    	final View lessButton = view.findViewById(R.id.repetition_finished_dialog_less_btn);
	    	
	    	moreContainerView.setVisibility(View.GONE);
	    	moreButtonContainer.setVisibility(View.VISIBLE);
	    	
	    	moreButtonView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					moreContainerView.setVisibility(View.VISIBLE);
					moreButtonContainer.setVisibility(View.GONE);
				}
			});
	    	
	    	lessButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					moreContainerView.setVisibility(View.GONE);
					moreButtonContainer.setVisibility(View.VISIBLE);
				}
			});
			
			// The added-weight summary row is relevant only for equipment types in the bodyweight
			// list.
			final View additionalWeightContainer = view.findViewById(R.id.repetition_finished_dialog_body_weight_container);
			
			mEditAdditionalWeightView = (TextView)view.findViewById(R.id.repetition_finished_dialog_weight_edit_tv);
	    	mAdditionalWeightView = (TextView)view.findViewById(R.id.repetition_finished_dialog_body_weight_added_tv);
			
			if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
				additionalWeightContainer.setVisibility(View.VISIBLE);
			} else {
				additionalWeightContainer.setVisibility(View.GONE);
			}
			
			mEditRepsView = (TextView)view.findViewById(R.id.repetition_finished_dialog_reps_edit_tv);
			mRepsView = (TextView)view.findViewById(R.id.repetition_finished_dialog_reps_added_tv);
			
			mEditRestView = (TextView)view.findViewById(R.id.repetition_finished_dialog_set_rest_edit_tv);
			mRestView = (TextView)view.findViewById(R.id.repetition_finished_dialog_set_rest_added_tv);
			
			final View headerContainerView = view.findViewById(R.id.repetition_finished_dialog_header);
			
	    	builder.setView(view)
	           // Add action buttons
	           .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	               @Override
				public void onClick(DialogInterface dialog, int id) {
	            	   // Acts on the option whose id equals selectedItemKey. If the query has not
	            	   // filled avalibleOptions yet, nothing matches and the dialog closes without
	            	   // calling onPositiveButtonClicked.
	            	   for (SetRepetition set : avalibleOptions) {
	            		   if (set.repetitionId.equals(selectedItemKey)) {
	            			   float weight = set.weight;
		            		   int positiveRepsNumber = set.positiveRepsNumber;
			            		
		       				   int forcedRepsNumber = 0, negativeRepsNumber = 0;
		       				   int restTime = (int)set.rest;
		       				   int executionTime = (int)set.executionTime;
		       				   
		       				   // Forced and negative counts come from the shared fields. Empty or
		       				   // non-numeric text leaves them at 0.
		       				   try {
		        					forcedRepsNumber = Integer.parseInt(mForcedRepsNumberView.getText().toString());
		            		   } catch (Exception e) {} 
		        			   
		        			   try {
		        				   negativeRepsNumber = Integer.parseInt(mNegativeRepsNumberView.getText().toString());
		        			   } catch (Exception e) {}
		        			   
		        			   // Execution time is kept only while the by-time checkbox is
		        			   // checked.
		        			   if (!mByTimeCheckBox.isChecked()) {
		        			   		executionTime = 0;
		        			   }
		        			   
		        			   if (!mRepsAdded) {
		        				   positiveRepsNumber = 0;
		        			   }
		        			   
		        			   if (!mRestAdded) {
		        				   restTime = 0;
		        			   }
		        			   
		        			   boolean showWeight = true;
		        			   // A bodyweight exercise stores weight 0 unless additional weight
		        			   // was explicitly added.
		        			   if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) && !mAdditionalWeightAdded) {
		        				   showWeight = false;
		        			   }
		        			   
		        			   if (!showWeight) {
		        				   weight = 0;
		        			   }
		        			   
		        			   // Clamps the rest only for exercise statistics: 0 becomes 30, 400
		        			   // becomes 300, and 90 stays 90. The restTime passed to the callback
		        			   // is not clamped.
		        			   int restTimeToStore = restTime > 0 ? restTime : 30;
		        			   if (restTimeToStore >= 300) {
		        				   restTimeToStore = 300;
		        			   }
		       				   
			       			// updating statistics for exercise
			        		if ((TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) || 
			        				! TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) && weight > 0f) && 
			        				repetitionsSupported && positiveRepsNumber > 0 && !set.maxPositiveReps) {
			        			// Statistics are written when the exercise is bodyweight or has a
			        			// positive weight, repetitions are supported, there are positive
			        			// reps, and the option is not marked MAX. The row's user_weight,
			        			// user_reps and user_rest seed the suggestions the next time this
			        			// dialog opens.
			        			Uri exerciseUri = TrainerContract.Exercises.buildExerciseUri(mExerciseId);
			        	        ContentValues values = new ContentValues();
			        	        values.put("user_weight", weight);
			        	        values.put("user_reps", positiveRepsNumber);
			        	        values.put("user_rest", restTimeToStore);
			        	        values.put("exercise_last_update_time", new Date().getTime());
			        	        
			        	        // A fire-and-forget update with no completion handling; the dialog
			        	        // does not wait for it.
			        	        AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {};
			        	        handler.startUpdate(-1, null, exerciseUri, values, null, null);
			        		}
			        		
			        		// A non-empty tempo becomes the default that a later dialog uses when
			        		// it receives no tempo argument.
			        		String tempo = mTempoView.getText().toString();
			        		
			        		if (!TextUtils.isEmpty(tempo)) {
			        			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			        	    	SharedPreferences.Editor editor = settings.edit();
			        	    	editor.putString("REPETITION_DEFAULT_TEMPO", tempo).commit();
			        		}
			        	    
			        		// break stops at the first matching option, so duplicate ids would
			        		// only ever save the first.
			        		onPositiveButtonClicked(weight, positiveRepsNumber, forcedRepsNumber, negativeRepsNumber, set.maxPositiveReps, forcedRepsOnMaxMarker, negativeRepsOnMaxMarker, restTime, executionTime, mByTimeCheckBox.isChecked(), tempo, setInfoView.getText().toString(), mExecutionTechnic);
		        			  break;
	            		   }   
	            	   }
	               }
	            })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Cancels the dialog; onPositiveButtonClicked is not called on this path.
	            	   RepetitionDialogFragment.this.getDialog().cancel();
	               }
	           });
	    	
    	    // Reads the exercise row asynchronously; the dialog is returned and shown before this
    	    // result arrives. Columns are read by index in Query.PROJECTION order.
    	    AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {

				@Override
				protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
					super.onQueryComplete(token, cookie, cursor);
					
					// If the fragment has already been detached, only the cursor is closed and no
					// views are touched.
					if (getActivity() == null) { 
						if (cursor != null) {
							cursor.close();
						}
						return;
					}
					
					if (cursor.moveToFirst()) {
						if (TrainerContract.TrainingPrograms.isUnitImperial(mUnits)) {
							mStepScale = cursor.getFloat(2);
						} else {
							mStepScale = cursor.getFloat(1);
						}
						
						// Column 0 equal to 1 marks repetition support. Only the forced and
						// negative containers use it; the repetitionsSupported argument still
						// governs by-time mode and the statistics update.
						boolean repsSupported = cursor.getInt(0) == 1 ? true : false; 
						float userWeight = cursor.getFloat(3);
						int userReps = cursor.getInt(4);
						int userRest = cursor.getInt(5);
						
						cursor.close();
						
						// Fills the shared forced and negative fields with the counts from the
						// arguments.
						RepetitionFinishedDialogFragment.initForcedRepsContainer(view, forcedRepsNumber, repsSupported, mForcedRepsNumberView, getActivity());
						RepetitionFinishedDialogFragment.initNegativeRepsContainer(view, negativeRepsNumber, repsSupported, mNegativeRepsNumberView, getActivity());
						
				        /** INITIALIZING AUXILARY FEATURES **/
				    	initExecutionContainer(byTimeMarker);
				    	
				    	// A new list replaces any earlier one, so a rebuild triggered before this
				    	// point showed no rows.
				    	avalibleOptions = new ArrayList<SetRepetition>();
				    	
				    	
				    	System.err.println("weight : " + weight + ", userWeight : " + userWeight + ", userReps : " + userReps + ", userRest : " + userRest);
				        
				    	// Suggestions are generated only for weighted exercises with repetitions,
				    	// no weight in the arguments, and positive stored weight, reps and rest.
				    	// Otherwise a single option is built.
				    	if (!TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) && repetitionsSupported && weight == 0 && userWeight > 0 
				    			&& userReps > 0 && userRest > 0) {
				    		int weightDropOnOneRepetition = 5;
							
							float[] weightPercentages = TrainerContract.Exercises.calculateWeightPercentages(userWeight, userReps, 
									mStepScale, TrainerContract.Exercises.pyramidWeightPercentageFor4sets, TrainerContract.Exercises.repsGroupsCorridorFor4sets);
							
							int[] repsPercentages = TrainerContract.Exercises.calculateRepsPercentages(userWeight, userReps, 
									TrainerContract.Exercises.pyramidWeightPercentageFor4sets, TrainerContract.Exercises.repsGroupsCorridorFor4sets, weightDropOnOneRepetition);
							
							int[] restPercentages = TrainerContract.Exercises.calculateRestPercentages(userWeight, userReps, userRest);
							
							boolean userItemFound = false;
				    		
				    		// Ids run "1", "2", … in array order. The reps and rest arrays are
				    		// indexed with the weight array's indices, so they must be at least as
				    		// long.
				    		for (int i = 0; i < weightPercentages.length; i++) {
					        	SetRepetition set = new SetRepetition();
					        	set.weight = weightPercentages[i];
					        	set.positiveRepsNumber = repsPercentages[i];
					        	set.rest = restPercentages[i];
					        	set.executionTime = 0;
					        	set.repetitionId = Integer.toString(i + 1);
					        	avalibleOptions.add(set);
					        	
					        	// Preselects the suggestion whose weight exactly equals the stored
					        	// user weight (float equality). If none matches, "1" is selected.
					        	// The header row is shown only in this multi-option branch.
					        	if (userWeight == set.weight) {
					        		selectedItemKey = set.repetitionId;
					        		userItemFound = true;
					        	}
					        }
				    		
				    		if (!userItemFound) {
				    			selectedItemKey = "1";
				    		}
				    		
				    		headerContainerView.setVisibility(View.VISIBLE);
				    	} else {
				    		SetRepetition set = new SetRepetition();
				    		
				    		// An all-zero set is prefilled from stored stats: for example, a
				    		// stored 60 / 8 / 90 yields an option of weight 60, 8 reps and 90 s
				    		// rest, with time 0. Otherwise the argument values, including
				    		// execution time, are used.
				    		if (weight == 0 && positiveRepsNumber == 0 && rest == 0) {
				    			set.weight = userWeight;
					        	set.positiveRepsNumber = userReps;
					        	set.rest = userRest;
					        	set.executionTime = 0;
				    		} else {
					        	set.weight = weight;
					        	set.positiveRepsNumber = positiveRepsNumber;
					        	set.rest = rest;
					        	set.executionTime = executionTime;
				    		}
				    		
				        	set.repetitionId = "1";
				        	set.maxPositiveReps = positiveRepsOnMaxMarker;
				        	avalibleOptions.add(set);
				        	selectedItemKey = "1";
				        	
				        	// The single option starts expanded, and the multi-option header is
				        	// hidden.
				        	openedKeys.add(selectedItemKey);
				        	headerContainerView.setVisibility(View.GONE);
				    	}
				    	
				    	// the list is only built when the selected option exists
				    	for (SetRepetition set : avalibleOptions) {
		            		if (set.repetitionId.equals(selectedItemKey)) {
		            			// A bodyweight option that already carries a weight starts with
		            			// additional weight counted in the stats.
		            			if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) && set.weight != 0) {
		            				mAdditionalWeightAdded = true;
		        				} 
		            			
		            			recreateOptionsList(view, avalibleOptions, getActivity());
		            			break;
		            		}
		            	}
					} else {
						// With no exercise row, no options are built, so Save has nothing to act
						// on.
						cursor.close();
					}
				}
		    	};
		    	
		    	// Starts the query whose handler, defined above, builds the options list.
		    	handler.startQuery(-1, null, TrainerContract.Exercises.buildExerciseUri(mExerciseId), Query.PROJECTION, null, null, null);
	    	
		    	// Create the AlertDialog object and return it
		    	return builder.create();
    	} else {
    		// Without arguments there is no dialog to build.
    		return null;
    	}
	}
	
	/**
	 * Formats the weight with up to two decimals (12.5 stays "12.5", 10.0 becomes "10") and a kg
	 * or lb suffix. Units other than "metric" or "imperial" get no suffix. The link turns the flag
	 * off and rebuilds the rows so the weight fields are hidden.
	 */
	private void initAdditionalWeightAdded(float weight) {
		Context context = FitTrainer.getApplicationContextStatic();
    	String units = "";
    	
    	if ("metric".equals(mUnits)) {
    		units = context.getString(R.string.unit_name_kg);
    	} else if ("imperial".equals(mUnits)) {
    		units = context.getString(R.string.unit_name_lb);
    	}
    	
    	mAdditionalWeightView.setText(String.format(context.getString(R.string.weight_rep_number_format), new DecimalFormat("0.##").format(weight), units));
    	mEditAdditionalWeightView.setText(R.string.remove_from_stats);
    	mEditAdditionalWeightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAdditionalWeightAdded = false;
				recreateOptionsList(mTopContainerView, avalibleOptions, getActivity());
			}
		});
	}
	
	/**
	 * The link turns the flag on and rebuilds the rows so the weight fields reappear.
	 */
	private void initAdditionalWeightRemoved() {
    	mAdditionalWeightView.setText(getString(R.string.not_added));
    	
    	mEditAdditionalWeightView.setText(R.string.add_to_stats);
    	mEditAdditionalWeightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mAdditionalWeightAdded = true;
				recreateOptionsList(mTopContainerView, avalibleOptions, getActivity());
			}
		});
	}
	
	/**
	 * reps may be "MAX". Toggling off writes USE_REPS_IF_POSSIBLE, which checkSetRepsShouldBeAdded
	 * reads as the default for later dialogs.
	 */
	private void initRepsAdded(String reps) {
		Context context = FitTrainer.getApplicationContextStatic();
		
    	mRepsView.setText(String.format(context.getString(R.string.weight_rep_number_format), reps, context.getString(R.string.rep_reps_count)));
    	mEditRepsView.setText(R.string.remove_from_stats);
    	mEditRepsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mRepsAdded = false;
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putBoolean("USE_REPS_IF_POSSIBLE", mRepsAdded);
		    	editor.commit();
		    	
				recreateOptionsList(mTopContainerView, avalibleOptions, getActivity());
			}
		});
	}
	
	/**
	 * Toggling back on writes the same preference as true before the rows are rebuilt.
	 */
	private void initRepsRemoved() {
    	mRepsView.setText(getString(R.string.not_added));
    	mEditRepsView.setText(R.string.add_to_stats);
    	mEditRepsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mRepsAdded = true;
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putBoolean("USE_REPS_IF_POSSIBLE", mRepsAdded);
		    	editor.commit();
		    	
				recreateOptionsList(mTopContainerView, avalibleOptions, getActivity());
			}
		});
	}
	
	/**
	 * rest is in seconds; getTimerTimeString receives milliseconds. Toggling off writes
	 * USE_SET_REST, the default checkSetRestShouldBeAdded uses when rest is 0.
	 */
	private void initRestAdded(long rest) {
		mRestView.setText(UIUtils.getTimerTimeString(rest * 1000));
    	mEditRestView.setText(R.string.remove_from_stats);
    	mEditRestView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mRestAdded = false;
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putBoolean("USE_SET_REST", mRestAdded);
		    	editor.commit();
		    	
				recreateOptionsList(mTopContainerView, avalibleOptions, getActivity());
			}
		});
	}
	
	/**
	 * Toggling on writes USE_SET_REST as true and rebuilds the rows so the rest fields come back.
	 */
	private void initRestRemoved() {
		mRestView.setText(getString(R.string.not_added));
		mEditRestView.setText(R.string.add_to_stats);
		mEditRestView.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				mRestAdded = true;
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		    	SharedPreferences.Editor editor = settings.edit();
		    	editor.putBoolean("USE_SET_REST", mRestAdded);
		    	editor.commit();
		    	
				recreateOptionsList(mTopContainerView, avalibleOptions, getActivity());
			}
		});
	}
	
	/**
	 * A tempo that gives no per-rep time (calculateExecutionTime returns 0) disables
	 * auto-calculation. Otherwise the checkbox is re-enabled and checked according to the rule
	 * below.
	 */
	private void applySetExecutionTimeCanBeCalculated(int repsCount, int executionTime, String tempo) {
		if (UIUtils.calculateExecutionTime(tempo) == 0) {
			mByTimeAutomaticCheckBox.setChecked(false);
			mByTimeAutomaticCheckBox.setEnabled(false);
		} else {
			mByTimeAutomaticCheckBox.setChecked(checkSetExecutionTimeShouldBeCalculatedAutomatically(repsCount, executionTime, tempo));
			mByTimeAutomaticCheckBox.setEnabled(true);
		}
	}
	
	/**
	 * All three must hold: the preference (default true); no reps, no time, or reps × per-rep time
	 * equal to the time; and a time of 0 whenever there are no reps. With a per-rep time of 4: 0
	 * reps and 0 s gives true, 0 reps and 40 s gives false, 10 reps and 0 s gives true, 10 reps
	 * and 40 s gives true, 10 reps and 35 s gives false.
	 */
	public static boolean checkSetExecutionTimeShouldBeCalculatedAutomatically(int repsCount, int executionTime, String tempo) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FitTrainer.getApplicationContextStatic());
		
		int repetiotionExecutonTime = UIUtils.calculateExecutionTime(tempo);
		
		boolean show = settings.getBoolean("CALCULATE_EXECUTION_TIME_IF_POSSIBLE", true) && 
				(repsCount == 0 || executionTime == 0 || repsCount * repetiotionExecutonTime == executionTime) && 
				(repsCount != 0 || executionTime == 0);
		
		return show;
	}
	
	/**
	 * A positive rest is always included; with rest 0 the USE_SET_REST preference decides,
	 * defaulting to true.
	 */
	public static boolean checkSetRestShouldBeAdded(long rest) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FitTrainer.getApplicationContextStatic());
		return rest > 0 || settings.getBoolean("USE_SET_REST", true);
	}
    
    /**
     * False whenever repetitions are unsupported. Otherwise positive reps, or the
     * USE_REPS_IF_POSSIBLE preference (default true), make it true.
     */
    public static boolean checkSetRepsShouldBeAdded(long reps, boolean repsSuported) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(FitTrainer.getApplicationContextStatic());
		return repsSuported && (reps > 0 || settings.getBoolean("USE_REPS_IF_POSSIBLE", true));
	}
	
	/**
	 * Outside by-time mode the reps toggle is disabled and greyed, since reps are then always
	 * included.
	 */
	private void initExecutionContainer(boolean byTimeMarker) {
		Context context = FitTrainer.getApplicationContextStatic();
		
		if (byTimeMarker) {
    		mExecutionAutoCalculateContainer.setVisibility(View.VISIBLE);
    		
    		mEditRepsView.setEnabled(true);
    		mEditRepsView.setTextColor(context.getResources().getColor(R.color.switcher_textcolor_enabled));
		} else {
			mExecutionAutoCalculateContainer.setVisibility(View.GONE);
			
			mEditRepsView.setEnabled(false);
			mEditRepsView.setTextColor(context.getResources().getColor(R.color.switcher_textcolor_disabled));
		}
	}
	
	/**
	 * With no technique, the link opens the technique picker, and the choice comes back through
	 * onTechnicSelected. With a technique set, the link clears it to null and redraws through this
	 * same method.
	 */
	private void initExecutionTechnicView() {
    	// execution technic view initialization
		if (TextUtils.isEmpty(mExecutionTechnic)) {
			mExecutionTechnicView.setText(getString(R.string.set_execution_technic));
			
			mEditExecutionTechnicView.setText(getString(R.string.add_execution_technic));
			mEditExecutionTechnicView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Any picker already registered under the tag is removed in the same
					// transaction, and the transaction goes on the back stack so Back returns
					// here.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
			    	Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("EXECUTION_TECHNICS_DIALOG_FRAGMENT_TAG");
			    	
			        if (prev != null) {
			            ft.remove(prev);
			        }
			        
			        ft.addToBackStack(null);
			        
			        // Create and show the dialog.
			        ExecutionTechnicsDialogFragment newFragment = ExecutionTechnicsDialogFragment.newInstance(mExerciseId);
			        newFragment.setTargetFragment(RepetitionDialogFragment.this, 1);
			        newFragment.show(ft, "EXECUTION_TECHNICS_DIALOG_FRAGMENT_TAG");
				}
			});
		} else {
			mExecutionTechnicView.setText(mExecutionTechnic);
			
			mEditExecutionTechnicView.setText(getString(R.string.remove_execution_technic));
			mEditExecutionTechnicView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mExecutionTechnic = null;
					initExecutionTechnicView();
				}
			});
		}
    }
	
	/**
	 * Keeps at most one watcher per field, so a row rebuilt with the same field does not stack
	 * watchers.
	 */
	private void applyWatcher(TextView editText, TextWatcher watcher) {
		if (watchers.containsKey(editText)) {
			editText.removeTextChangedListener(watchers.get(editText));
			watchers.remove(editText);
		}
		
		editText.addTextChangedListener(watcher);
		watchers.put(editText, watcher);
	}
	
	/**
	 * Clears all rows and the watcher map, then inflates one row per option. Every toggle,
	 * selection or flag change in this class funnels through here, and the edits persist because
	 * the watchers change the SetRepetition objects rather than copies.
	 */
	private void recreateOptionsList(final View view, final List<SetRepetition> dataList, final Context context) {
		final LinearLayout optionsList = (LinearLayout)view.findViewById(R.id.repetition_finished_dialog_options_container);
		optionsList.removeAllViews();
		watchers.clear();
		
		for (final SetRepetition setRepetition : dataList) {
			LayoutInflater li = LayoutInflater.from(context);
            final View element = li.inflate(R.layout.repetition_dialog_set_item, null);
			
            initControls(element, setRepetition, context);
			
			final EditText weightEditText = (EditText)element.findViewById(R.id.set_repetition_weight);
			final EditText positiveRepsNumberView = (EditText)element.findViewById(R.id.set_repetition_positive_reps);
			final TextView restTextView = (TextView)element.findViewById(R.id.set_repetition_rest);
			final TextView executionTextView = (TextView)element.findViewById(R.id.set_repetition_execution_view);
			
			// Watchers are attached before the init*Container calls below, so any text those set
			// reaches the watchers as if typed. Empty text sets the weight to 0; unparsable text
			// also leaves 0 but skips the summary refresh.
			applyWatcher(weightEditText, new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					setRepetition.weight = 0f;
					try {
						if (!TextUtils.isEmpty(s.toString())) {
							setRepetition.weight = Float.parseFloat(s.toString());
						}
						
						initTopView(element, setRepetition, context);
					} catch (Exception e) {}
					
					// Only the selected option feeds the added-weight summary row.
					if (!TextUtils.isEmpty(selectedItemKey) && selectedItemKey.equals(setRepetition.repetitionId)) {
						if (mAdditionalWeightAdded) {
		        			   initAdditionalWeightAdded(setRepetition.weight);
		        		   } else {
		        			   initAdditionalWeightRemoved();
		        		   }
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			// Besides storing the count, it recomputes the option's execution time when
			// auto-calculation is on, then redraws the row summary.
			applyWatcher(positiveRepsNumberView, new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					setRepetition.positiveRepsNumber = 0;
					try {
						if (!TextUtils.isEmpty(s.toString())) {
							setRepetition.positiveRepsNumber = Integer.parseInt(s.toString());
						}
					
						initExecutionTimeView(element, setRepetition, context);
						initTopView(element, setRepetition, context);
					} catch (Exception e) {}
					
					if (!TextUtils.isEmpty(selectedItemKey) && selectedItemKey.equals(setRepetition.repetitionId)) {
						// A row in MAX mode reports "MAX" rather than its stored number.
						String reps = setRepetition.maxPositiveReps ? "MAX" : Integer.toString(setRepetition.positiveRepsNumber);
		        		   
						if (mRepsAdded) {
							initRepsAdded(reps);
		        		} else {
		        			initRepsRemoved();
		        		}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			// The rest text is parsed with RepetitionFinishedDialogFragment.parseMinSec; on empty
			// or failed parsing it stays 0. Only the selected option updates the rest summary.
			applyWatcher(restTextView, new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					System.err.println("User input " + s);
					setRepetition.rest = 0;
					try {
						if (!TextUtils.isEmpty(s.toString())) {
							setRepetition.rest = RepetitionFinishedDialogFragment.parseMinSec(s.toString());
						}
					} catch (Exception e) {}
					
					if (!TextUtils.isEmpty(selectedItemKey) && selectedItemKey.equals(setRepetition.repetitionId)) {
						   if (mRestAdded) {
							   initRestAdded(setRepetition.rest);
		        		   }  else {
		        			   initRestRemoved();
		        		   }
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			// After storing the new time, it re-checks whether auto-calculation still agrees with
			// the time, using this option's positive reps plus the shared forced and negative
			// counts.
			applyWatcher(executionTextView, new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					setRepetition.executionTime = 0;
					try {
						if (!TextUtils.isEmpty(s.toString())) {
							setRepetition.executionTime = RepetitionFinishedDialogFragment.parseMinSec(s.toString());
						}
						
						initTopView(element, setRepetition, context);
					} catch (Exception e) {}
					
					int positiveRepsNumber = 0, forcedRepsNumber = 0, negativeRepsNumber = 0;
	        		
					positiveRepsNumber = setRepetition.positiveRepsNumber;
	        		   
	        		   String tempo = mTempoView.getText().toString();
	        			   
        			   try {
        				   forcedRepsNumber = Integer.parseInt(mForcedRepsNumberView.getText().toString());
        			   } catch (Exception e) {}
        			   
        			   try {
        				   negativeRepsNumber = Integer.parseInt(mNegativeRepsNumberView.getText().toString());
        			   } catch (Exception e) {}
	        		
	        		   applySetExecutionTimeCanBeCalculated(positiveRepsNumber + forcedRepsNumber + negativeRepsNumber, (int)setRepetition.executionTime, tempo);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			// Weight entry is hidden for bodyweight exercises unless additional weight is counted.
			boolean showWeight = true;
			if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) && !mAdditionalWeightAdded) {
				showWeight = false;
			}
			
			RepetitionFinishedDialogFragment.initWeightContainer(element, setRepetition.weight, showWeight, 
					weightEditText, mStepScale, getActivity());
			
			// Rest is passed in milliseconds, along with a flag that is true when rest is excluded
			// from stats.
			RepetitionFinishedDialogFragment.initRestContainer(element, setRepetition.rest * 1000, !mRestAdded, restTextView, getActivity());
			
			RepetitionFinishedDialogFragment.initPositiveRepsContainer(element, setRepetition.positiveRepsNumber, mRepsAdded, positiveRepsNumberView, getActivity());
			
			initExecutionTimeView(element, setRepetition, context);
			
			// Tapping a row selects it and rebuilds the list, which redraws the indicators and
			// points the summary rows at the new selection.
			final View primaryTouchView = element.findViewById(R.id.set_repetition_primary_area_touch);
			primaryTouchView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectedItemKey = setRepetition.repetitionId;
					recreateOptionsList(view, dataList, context);
				}
			});
			optionsList.addView(element);
		}
	}
	
	/**
	 * The selected row gets the blue background and the finished icon; every other row shows its
	 * id number on grey.
	 */
	private void initColorIndicator(final View colorIndicator, SetRepetition setRepetition) {
		View finishedIndicator = colorIndicator.findViewById(R.id.set_repetition_finished_indicator);
		TextView numberView = (TextView)colorIndicator.findViewById(R.id.set_repetition_number);
		// setting indicator color
    	if (!TextUtils.isEmpty(selectedItemKey) && selectedItemKey.equals(setRepetition.repetitionId)) {
    		colorIndicator.setBackgroundResource(R.color.general_blue_color);
    		
    		finishedIndicator.setVisibility(View.VISIBLE);
    		numberView.setVisibility(View.GONE);
    	} else {
    		colorIndicator.setBackgroundResource(R.color.general_grey_color);
    		
    		finishedIndicator.setVisibility(View.GONE);
    		
    		numberView.setVisibility(View.VISIBLE);
    		numberView.setText(setRepetition.repetitionId);
    	}
	}
	
	/**
	 * Compact one-line summary of a row. Weight is shown with units unless the exercise is
	 * bodyweight without added weight. Reps show "MAX", or the execution time when in by-time mode
	 * with reps excluded, or otherwise the positive rep count.
	 */
	private void initTopView(View container, SetRepetition setRepetition, Context context) {
		TextView projectileWeightShortView = (TextView)container.findViewById(R.id.set_repetition_weight_short);
		TextView repsNumberShortView = (TextView)container.findViewById(R.id.set_repetition_reps_short);
		
		boolean showWeight =  true;
		if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) && !mAdditionalWeightAdded) {
			showWeight = false;
		}
		
		// setting text values
    	if (showWeight) {
    		String units = "";
    		if ("metric".equals(mUnits)){
    			units = context.getString(R.string.unit_name_kg);
    		} else if ("imperial".equals(mUnits)){
    			units = context.getString(R.string.unit_name_lb);
    		}
    		
    		projectileWeightShortView.setText(String.format(context.getString(R.string.weight_rep_number_format), new DecimalFormat("0.##").format(setRepetition.weight), units));
    	} else {
    		projectileWeightShortView.setText(context.getString(R.string.bodyweight));
    	}
		
    	if (setRepetition.maxPositiveReps) {
    		repsNumberShortView.setText(String.format(context.getString(R.string.weight_rep_number_format), "MAX", context.getString(R.string.rep_reps_count)));
    	} else if (byTimeMarker && !mRepsAdded) {
    		repsNumberShortView.setText(UIUtils.getTimerTimeString(setRepetition.executionTime * 1000));
    	} else {
    		repsNumberShortView.setText(String.format(context.getString(R.string.weight_rep_number_format), new DecimalFormat("0.##").format(setRepetition.positiveRepsNumber), context.getString(R.string.rep_reps_count)));
    	}
	}
	
	/**
	 * With auto-calculation on, the option's time is overwritten with the per-rep time × (positive
	 * + forced + negative): a per-rep time of 4 and 8 + 2 + 0 reps gives 40. Manual edits to the
	 * time are replaced on the next rebuild.
	 */
	private void initExecutionTimeView(View container, SetRepetition setRepetition, Context context) {
		if (mByTimeAutomaticCheckBox.isChecked()) {
			int positiveRepsNumber = 0, forcedRepsNumber = 0, negativeRepsNumber = 0;
    		
			positiveRepsNumber = setRepetition.positiveRepsNumber;
    		   
			   String tempo = mTempoView.getText().toString();
				   
			   try {
				   forcedRepsNumber = Integer.parseInt(mForcedRepsNumberView.getText().toString());
			   } catch (Exception e) {}
			   
			   try {
				   negativeRepsNumber = Integer.parseInt(mNegativeRepsNumberView.getText().toString());
			   } catch (Exception e) {}
    		
			   setRepetition.executionTime = UIUtils.calculateExecutionTime(tempo) * (positiveRepsNumber + forcedRepsNumber + negativeRepsNumber);
		}
		
		TextView executionTextView = (TextView)container.findViewById(R.id.set_repetition_execution_view);
		RepetitionFinishedDialogFragment.initExecutionContainer(container, setRepetition.executionTime * 1000, byTimeMarker, executionTextView, getActivity(), 
				TrainerContract.Exercises.ULTRA_SLOW_TIME_SCHANGE_STEP, TrainerContract.Exercises.FAST_TIME_SCHANGE_STEP);
	}
	
	/**
	 * Wires one row. Its expanded state comes from openedKeys, its MAX toggle edits this option
	 * only, and the summary rows are refreshed when this is the selected option.
	 */
	private void initControls(final View container, final SetRepetition setRepetition, final Context context) {
		final View positiveRepsMaxView = container.findViewById(R.id.set_repetition_positive_reps_max_container);
		final View positiveRepsSetMaxView = container.findViewById(R.id.set_repetition_positive_reps_set_max_container);
		final EditText positiveRepsNumberView = (EditText)container.findViewById(R.id.set_repetition_positive_reps);
		
		final View editDataButton = container.findViewById(R.id.set_repetition_edit_data_container);
		final View collapseButton = container.findViewById(R.id.set_repetition_collapse_btn);
		final View colorIndicator = container.findViewById(R.id.set_repetition_color_indicator);
		final View detailContainer = container.findViewById(R.id.set_repetition_details_container);
		
		// Expansion is restored from openedKeys because the row has just been re-inflated.
		if (openedKeys.contains(setRepetition.repetitionId)) {
			editDataButton.setVisibility(View.GONE);
			collapseButton.setVisibility(View.VISIBLE);
			detailContainer.setVisibility(View.VISIBLE);
		} else {
			editDataButton.setVisibility(View.VISIBLE);
			collapseButton.setVisibility(View.GONE);
			detailContainer.setVisibility(View.GONE);
		}
    	
		initColorIndicator(colorIndicator, setRepetition);
        initTopView(container, setRepetition, context);
        
        // Leaving MAX shows the number field again and refreshes both this row's summary and the
        // reps summary row.
        positiveRepsMaxView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setRepetition.maxPositiveReps = false;
				positiveRepsMaxView.setVisibility(View.GONE);
				positiveRepsSetMaxView.setVisibility(View.VISIBLE);
				positiveRepsNumberView.setVisibility(View.VISIBLE);
				
				initTopView(container, setRepetition, context);
				
				String reps = setRepetition.maxPositiveReps ? "MAX" : Integer.toString(setRepetition.positiveRepsNumber);
				if (mRepsAdded) {
					initRepsAdded(reps);
    		   } else {
    			   initRepsRemoved();
    		   }
			}
		});
        
        positiveRepsSetMaxView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setRepetition.maxPositiveReps = true;
				positiveRepsMaxView.setVisibility(View.VISIBLE);
				positiveRepsSetMaxView.setVisibility(View.GONE);
				positiveRepsNumberView.setVisibility(View.GONE);
				
				initTopView(container, setRepetition, context);
				
				String reps = setRepetition.maxPositiveReps ? "MAX" : Integer.toString(setRepetition.positiveRepsNumber);
				if (mRepsAdded) {
					initRepsAdded(reps);
    		   } else {
    			   initRepsRemoved();
    		   }
			}
		});
        
        // Initial visibility mirrors maxPositiveReps, the same state the two handlers above switch
        // between.
        if (setRepetition.maxPositiveReps) {
        	positiveRepsMaxView.setVisibility(View.VISIBLE);
			positiveRepsSetMaxView.setVisibility(View.GONE);
			positiveRepsNumberView.setVisibility(View.GONE);
		} else {
			positiveRepsMaxView.setVisibility(View.GONE);
			positiveRepsSetMaxView.setVisibility(View.VISIBLE);
			positiveRepsNumberView.setVisibility(View.VISIBLE);
		}
		
		editDataButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Recording the id keeps the row expanded after later rebuilds; collapsing removes
				// it again.
				openedKeys.add(setRepetition.repetitionId);
				
				editDataButton.setVisibility(View.GONE);
				collapseButton.setVisibility(View.VISIBLE);
				detailContainer.setVisibility(View.VISIBLE);
			}
		});
		
		collapseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openedKeys.remove(setRepetition.repetitionId);
				
				editDataButton.setVisibility(View.VISIBLE);
				collapseButton.setVisibility(View.GONE);
				detailContainer.setVisibility(View.GONE);
			}
		});
		
		// The weight, reps and rest summary rows describe only the selected option, so they are
		// refreshed here just for that row.
		if (!TextUtils.isEmpty(selectedItemKey) && selectedItemKey.equals(setRepetition.repetitionId)) {
     		   if (mAdditionalWeightAdded) {
     			   initAdditionalWeightAdded(setRepetition.weight);
		   } else {
			   initAdditionalWeightRemoved();
		   }
     		   
     		String reps = setRepetition.maxPositiveReps ? "MAX" : Integer.toString(setRepetition.positiveRepsNumber);
     		
     		if (mRepsAdded) {
     			initRepsAdded(reps);
		   } else {
			   initRepsRemoved();
		   }
     		   
     		if (mRestAdded) {
	   			   initRestAdded(setRepetition.rest);
		   }  else {
		   			   initRestRemoved();
		   }
		}
	}
	
	/**
	 * Saves the markers and "added" flags. Options and selection are not saved; onCreateDialog
	 * rebuilds them from a new query.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
    	bundle.putBoolean("on_time", byTimeMarker);
    	bundle.putBoolean("max_positive_reps", positiveRepsOnMaxMarker);
    	bundle.putBoolean("max_forced_reps", forcedRepsOnMaxMarker);
    	bundle.putBoolean("max_negative_reps", negativeRepsOnMaxMarker);
    	bundle.putBoolean(ADDITIONAL_WEIGHT_ADDED, mAdditionalWeightAdded);
    	bundle.putBoolean(REPS_ADDED, mRepsAdded);
    	bundle.putBoolean(REST_ADDED, mRestAdded);
		super.onSaveInstanceState(bundle);
	}
	
	/**
	 * Setting MAX for forced reps hides the numeric field; the marker is what Save reports.
	 */
	private void showForcedRepsOnMaxElement() {
		forcedRepsOnMaxMarker = true;
		
		forcedRepsMaxView.setVisibility(View.VISIBLE);
		forcedRepsSetMaxView.setVisibility(View.GONE);
		mForcedRepsNumberView.setVisibility(View.GONE);
	}
	
	/**
	 * Returns forced reps to numeric entry; Save still parses the field's text.
	 */
	private void hideForcedRepsOnMaxElement() {
		forcedRepsOnMaxMarker = false;
		
		forcedRepsMaxView.setVisibility(View.GONE);
		forcedRepsSetMaxView.setVisibility(View.VISIBLE);
		mForcedRepsNumberView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same as the forced case, for negative reps.
	 */
	private void showNegativeRepsOnMaxElement() {
		negativeRepsOnMaxMarker = true;
		
		negativeRepsMaxView.setVisibility(View.VISIBLE);
		negativeRepsSetMaxView.setVisibility(View.GONE);
		mNegativeRepsNumberView.setVisibility(View.GONE);
	}
	
	private void hideNegativeRepsOnMaxElement() {
		negativeRepsOnMaxMarker = false;
		
		negativeRepsMaxView.setVisibility(View.GONE);
		negativeRepsSetMaxView.setVisibility(View.VISIBLE);
		mNegativeRepsNumberView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called once per Save with the selected option. Excluded values arrive as 0. restTime is in
	 * seconds and unclamped, and executionTime is 0 unless byTime is true.
	 */
	abstract protected void onPositiveButtonClicked(float weight, int positiveRepsNumber, int forcedRepsNumber, int negativeRepsNumber, 
			boolean positiveRepsOnMax, boolean forcedRepsOnMax, boolean negativeRepsOnMax, long restTime, long executionTime, boolean byTime, String tempo, String setInfo, String technicId);
	
	@Override
	public void onTechnicSelected(String executionTechnic) {
		// Result from the technique picker; redraws the label and turns the link into "remove".
		mExecutionTechnic = executionTechnic;
		initExecutionTechnicView();
	}
	
	/**
	 * onQueryComplete reads these columns by index, so their order here must match: 0 repetition
	 * support, 1 and 2 step scales, 3 to 5 stored user weight, reps and rest.
	 */
	private interface Query {
        String[] PROJECTION = {
                "repetitions_suported",
                "step_scale_metric",
                "step_scale_imperial",
                "user_weight",
                "user_reps",
                "user_rest"
        };
    }
}
