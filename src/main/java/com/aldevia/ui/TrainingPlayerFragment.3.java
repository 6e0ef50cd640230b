package com.aldevia.ui;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.FinishSetAndStartNextTask;
import com.aldevia.util.UIUtils;

import java.text.DecimalFormat;
import java.util.Date;

public class TrainingPlayerFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private View mTrainingPlayerContainer;
	
	private View mExpandedContainer;
	private View mCollapsedContainer;
	private View mMinimizedContainer;

    private ImageView mBlurredBackgroundImageView;

    /**
     * Fills one set's row. Finished sets show actual values, others show planned ones. The unit
     * label stays empty unless weightUnit is "metric" or "imperial".
     */
    private static void initSetValues(Context context, View view, SetRepetition set) {
		TextView weightTextView = (TextView) view.findViewById(R.id.tv_plan_weight);
		TextView weightLabelTextView = (TextView) view.findViewById(R.id.tv_plan_weight_label);
		TextView repsTextView = (TextView) view.findViewById(R.id.tv_plan_reps);
		TextView repsLabelTextView = (TextView) view.findViewById(R.id.tv_plan_reps_label);
		TextView tempoTextView = (TextView) view.findViewById(R.id.tv_tempo);
		
		String weightUnitLabelText = "";
		if ("metric".equals(set.weightUnit)) {
			weightUnitLabelText = context.getString(R.string.weight_unit_metric_short);
		} else if ("imperial".equals(set.weightUnit)) {
			weightUnitLabelText = context.getString(R.string.weight_unit_imperial_short);
		}
		
		weightLabelTextView.setText(weightUnitLabelText);
		
		// Finished sets read the actual weight, reps and executionTime; unfinished sets read the
		// planned fields.
		if (set.finished) {
			// A bodyweight exercise with zero weight shows the bodyweight label and hides the
			// number. Any nonzero weight is shown with the unit label.
			if (TrainerContract.Exercises.getBodyweightExercises().contains(set.equipmentType)
					&& set.weight == 0) {
				weightLabelTextView.setText(context.getString(R.string.bodyweight));
				weightTextView.setVisibility(View.GONE);
			} else {
				weightLabelTextView.setText(weightUnitLabelText);
				weightTextView.setVisibility(View.VISIBLE);
				// "0.##" drops trailing zeros, so 60.0 shows "60" and 62.5 shows "62.5".
				weightTextView.setText(new DecimalFormat("0.##").format(set.weight));
			}
			
			// Only a timed set with no reps of any kind shows a duration. Otherwise the summed
			// reps are shown, even when onTime is set.
			if (set.onTime && set.positiveRepsNumber == 0 && set.forcedRepsNumber == 0
					&& set.negativeRepsNumber == 0) {
				// executionTime is passed as is here, while plannedExecutionTime is multiplied by
				// 1000 below. The planned field is therefore in seconds, e.g. 45 becomes 45000.
				repsTextView.setText(UIUtils.getTimerTimeString(set.executionTime));
				repsLabelTextView.setVisibility(View.GONE);
			} else {
				String topText = new DecimalFormat("0.##").format(set.positiveRepsNumber
						+ set.forcedRepsNumber + set.negativeRepsNumber);
				if (set.twoHanded) {
					// Two-handed sets show the count per side, e.g. 10 reps shows as "10x2".
					topText += "x2";
				}
				repsTextView.setText(topText);
				repsLabelTextView.setVisibility(View.VISIBLE);
				repsLabelTextView.setText(context.getString(R.string.reps));
			}
		} else {
			if (TrainerContract.Exercises.getBodyweightExercises().contains(set.equipmentType)
					&& set.plannedWeight == 0) {
				weightLabelTextView.setText(context.getString(R.string.bodyweight));
				weightTextView.setVisibility(View.GONE);
			} else {
				weightLabelTextView.setText(weightUnitLabelText);
				weightTextView.setVisibility(View.VISIBLE);
				weightTextView.setText(new DecimalFormat("0.##").format(set.plannedWeight));
			}
			
			// A planned max set shows "max" and takes precedence over the timed and rep displays.
			if (set.onMax) {
				String topText = "max";
				repsTextView.setText(topText);
				repsLabelTextView.setVisibility(View.VISIBLE);
				repsLabelTextView.setText(context.getString(R.string.reps));
			} else if (set.onTime && set.plannedPositiveRepsNumber == 0
					&& set.plannedForcedRepsNumber == 0 && set.plannedNegativeRepsNumber == 0) {
				repsTextView.setText(UIUtils.getTimerTimeString(set.plannedExecutionTime * 1000L));
				repsLabelTextView.setVisibility(View.GONE);
			} else {
				String topText = new DecimalFormat("0.##").format(set.plannedPositiveRepsNumber
						+ set.plannedForcedRepsNumber + set.plannedNegativeRepsNumber);
				if (set.twoHanded) {
					topText += "x2";
				}
				repsTextView.setText(topText);
				repsLabelTextView.setVisibility(View.VISIBLE);
				repsLabelTextView.setText(context.getString(R.string.reps));
			}
		}
		
		// An empty or null tempo still fills the tempo string, with "-" in its place.
		if (TextUtils.isEmpty(set.tempo)) {
			tempoTextView.setText(String.format(context.getString(R.string.tempo), "-"));
		} else {
			tempoTextView.setText(String.format(context.getString(R.string.tempo), set.tempo));
		}
	}

	private void showPlayer() {
		mTrainingPlayerContainer.setVisibility(View.VISIBLE);
    }
	
	private void hidePlayer() {
		mTrainingPlayerContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Each of the three player states leaves exactly one of the expanded, collapsed and minimized
	 * containers visible.
	 */
	private void collapsePlayer() {
		mTrainingPlayerContainer.setVisibility(View.VISIBLE);
		mExpandedContainer.setVisibility(View.GONE);
		mCollapsedContainer.setVisibility(View.VISIBLE);
		mMinimizedContainer.setVisibility(View.GONE);
	}
	
	private void expandPlayer() {
		mTrainingPlayerContainer.setVisibility(View.VISIBLE);
		mCollapsedContainer.setVisibility(View.GONE);
		mExpandedContainer.setVisibility(View.VISIBLE);
		mMinimizedContainer.setVisibility(View.GONE);
	}
    
	private void minimizePlayer() {
    	mTrainingPlayerContainer.setVisibility(View.VISIBLE);
    	mCollapsedContainer.setVisibility(View.GONE);
    	mExpandedContainer.setVisibility(View.GONE);
    	mMinimizedContainer.setVisibility(View.VISIBLE);
    }

	@TargetApi(16)
    private void generateBackground(int delay, boolean clearBackgroundImmediately) {
    	// Clearing first keeps the previous blur from showing until the new one is ready.
    	if (clearBackgroundImmediately) {
    		mBlurredBackgroundImageView.setImageBitmap(null);
    		// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
    		if (UIUtils.hasJellyBean()) {
    			mBlurredBackgroundImageView.setBackground(null);
    		} else {
    			mBlurredBackgroundImageView.setBackgroundDrawable(null);
    		}
    	}
    	
    	Handler h = new Handler();
    	Runnable run = new Runnable() {
			
	        @Override
	        public void run() {
	        	try {
	        		View backView = mExpandedContainer.getRootView().findViewById(R.id.default_background);
		        	if (backView != null) {
		        		backView.setDrawingCacheEnabled(true);
		        		// The drawing cache is destroyed before it is rebuilt so the snapshot
		        		// shows the view's current state.
		        		backView.destroyDrawingCache();
		        		backView.buildDrawingCache();
			            Bitmap bitmapOriginal = backView.getDrawingCache();
			 
			            RenderScript rs = RenderScript.create(getActivity());
		
			            Allocation input = Allocation.createFromBitmap(rs, bitmapOriginal);
			            Allocation output = Allocation.createTyped(rs, input.getType());
			            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			            // ScriptIntrinsicBlur accepts a radius above 0 and up to 25.
			            script.setRadius(8f);
			            script.setInput(input);
			            script.forEach(output);
		
			            // The blur result is written back into the drawing-cache bitmap, and that
			            // bitmap is what the ImageView shows.
			            output.copyTo(bitmapOriginal);
		
			            mBlurredBackgroundImageView.setBackgroundColor(getResources().getColor(android.R.color.white));
			            mBlurredBackgroundImageView.setImageBitmap(bitmapOriginal);
		        	}
	        	} catch (Exception e) {
	        		// just can't create background.
	        	}
	        }
		};
		h.postDelayed(run, delay);
    }
	
	private String mEquipmentType;
	private String mRepetitionId;
	private String mCurrentPlannedExerciseId = null;
	private String mCurrentPlannedExecutionTechnic;
	private String mTempo;
	private int mPositiveRepsNumber;
	private int mNegativeRepsNumber;
	private int mForcedRepsNumber;
	private float mWeight;
	private long mTrainingRestStartedTime;
	private long mActualRest;
	private long mActualExecutionTime;
	private boolean mOnTime;
	private String mSetInfo;
	private String mProgramWeightUnit;
	
	/**
	 * It's called when set is finished
	 */
	private void enterResults() {
		// Rest is the time from mTrainingRestStartedTime until now, in milliseconds.
		mActualRest = System.currentTimeMillis() - mTrainingRestStartedTime;
		int repetitionExecutionTime = UIUtils.calculateExecutionTime(mTempo);
		// Execution time in ms is reps times per-rep seconds times 1000, e.g. 10 reps at 4 s gives
		// 40000.
		mActualExecutionTime = mPositiveRepsNumber * repetitionExecutionTime * 1000;

		FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager()
        		.findFragmentByTag("RepetitionFinishedDialogFragment");
        // Any earlier results dialog is removed so only one is shown.
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
		NewRepetitionFinishedDialogFragment newFragment = NewRepetitionFinishedDialogFragment.newInstance(
				mRepetitionId, mCurrentPlannedExerciseId, mWeight, mPositiveRepsNumber,
				mForcedRepsNumber, mNegativeRepsNumber, mActualRest, mActualExecutionTime,
				mOnTime, mEquipmentType, new Date().getTime(), mProgramWeightUnit, mSetInfo, 
				mCurrentPlannedExecutionTechnic);
		// The results dialog reports back to this fragment with request code 1.
		newFragment.setTargetFragment(this, 1);
        newFragment.show(ft, "RepetitionFinishedDialogFragment");

		new FinishSetAndStartNextTask(mRepetitionId, new
			FinishSetAndStartNextTask.FinishSetAndStartNextTaskCallback() {
			
			@Override
			public void onOperationFinished(String startedSetId) {
				// An empty id means no next set was started, so the player is rebuilt from
				// preferences.
				if (TextUtils.isEmpty(startedSetId)) {
					reInitPlayer(PreferenceManager.getDefaultSharedPreferences(getActivity()));
				}
			}
			
		}).execute();
	}
	
	/**
	 * Finishes the current set and starts the next one without showing the results dialog
	 */
	private void nextSet() {
		mActualRest = System.currentTimeMillis() - mTrainingRestStartedTime;
		int repetitionExecutionTime = UIUtils.calculateExecutionTime(mTempo);
		mActualExecutionTime = mPositiveRepsNumber * repetitionExecutionTime * 1000; 

		// Unlike enterResults, this passes rest and execution time straight to the task.
		new FinishSetAndStartNextTask(mRepetitionId, mActualRest, mActualExecutionTime, new 
				FinishSetAndStartNextTask.FinishSetAndStartNextTaskCallback() {
			
			@Override
			public void onOperationFinished(String startedSetId) {
				if (TextUtils.isEmpty(startedSetId)) {
					reInitPlayer(PreferenceManager.getDefaultSharedPreferences(getActivity()));
				}
			}
			
		}).execute();
	}

}
