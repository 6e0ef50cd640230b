/*
 * Shows an abstract dialog for checking and correcting one finished set before it is recorded:
 * weight, positive, forced and negative reps, rest, execution time, completion date and execution
 * technique. onCreateDialog reads the set from fragment arguments and inflates the form. It then
 * starts an asynchronous query for the exercise row, and the editable rows are built, shown or
 * hidden and wired up only when that query returns. Save parses every field, hands the values to
 * the subclass through onPositiveButtonClicked and may write new exercise defaults through the
 * content resolver. The public static init*Container helpers hold the stepper logic, and two child
 * dialogs report back through the target fragment.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevia.baselib.Screen;
import com.aldevia.personal.FitTrainer;
import com.aldevia.personal.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.provider.TrainerContract.Exercises;
import com.aldevia.ui.widget.MinSecTimePickerDialog;
import com.aldevia.ui.widget.MinSecTimePickerDialog.OnTimeSetListener;
import com.aldevia.ui.widget.TimePicker;
import com.aldevia.util.UIUtils;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses decide what Save and Cancel do. They may set editDate before the dialog is created so
 * the completion day can be changed. The chosen execution technique arrives through
 * onTechnicSelected, which the technique picker calls on its target fragment.
 */
@SuppressWarnings("deprecation")
public abstract class RepetitionFinishedDialogFragment extends DialogFragment
        implements ExecutionTechnicsDialogFragment.ExecutionTechnicsDialogFragmentCallback {

    /**
     * Id of the exercise row, read from the set_exercise_id argument. It is used to query the
     * exercise settings, to build the URI updated on Save, and to open the technique picker for
     * the same exercise.
     */
    private String mExerciseId;
    private EditText mWeightEditText;
    private EditText mPositiveRepsNumberView;
    private EditText mForcedRepsNumberView;
    private EditText mNegativeRepsNumberView;
    private TextView mRestTextView;
    private TextView mExecutionTexViewt;
    private TextView mFinishedTimeTextView;
    /**
     * Completion time in epoch milliseconds. It comes from the arguments, is overridden by saved
     * state, becomes the current time when zero, and later changes through setFinishedTime from
     * the date picker. onSaveInstanceState stores it.
     */
    private long mFinishedTime;
    /**
     * Stays true until the exercise query says otherwise. When false, the forced and negative reps
     * rows are hidden, the on-time checkbox is locked checked, and Save never updates the exercise
     * defaults.
     */
    private boolean mRepetitionsSupported = true;
    private View mTopContainerView;
    private TextView mRepsView;
    private TextView mEditRepsView;
    /**
     * Multiplier passed to the weight steppers. It is 1 until the query replaces it with the
     * metric or the imperial step-scale column, depending on mUnits.
     */
    private float mStepScale = 1;
    /**
     * Weight unit name from the arguments. It is compared with "metric" and "imperial" to pick the
     * unit label and is passed to isUnitImperial to choose the step scale.
     */
    private String mUnits;
    private TextView mEditAdditionalWeightView;
    private TextView mAdditionalWeightView;
    /**
     * Whether the extra weight on a bodyweight exercise counts toward stats. It starts false and
     * can be restored from saved state. The query sets it true when the known weight is nonzero,
     * and the add/remove label toggles it.
     */
    private boolean mAdditionalWeightAdded = false;
    /**
     * Whether positive reps are recorded. It is always true for untimed sets; otherwise
     * checkSetRepsShouldBeAdded decides and the reps label can toggle it. When it is false, Save
     * sends 0 reps.
     */
    private boolean mRepsAdded = false;
    /**
     * Equipment type string from the exercise row, null until the query returns. Membership in
     * Exercises.getBodyweightExercises() decides whether weight is optional extra weight or always
     * shown.
     */
    private String mEquipmentType;
    private TextView mExecutionTechnicView;
    /**
     * Chosen execution technique text. Null or empty means none, which puts the technique row in
     * its add state.
     */
    private String mExecutionTechnic;
    private TextView mEditExecutionTechnicView;

    /**
     * When true, the completion date can be tapped to open DatePickerFragment. It is read only
     * inside onCreateDialog, so it must be set before the dialog is created.
     */
    protected boolean editDate = false;

    /**
     * Columns requested from the exercise URI. onQueryComplete reads them by position: 0 is the
     * support flag, 1 the metric step scale, 2 the imperial step scale, 3 the stored weight, 4 the
     * stored reps and 5 the equipment type. The order here must match those indices.
     */
    private interface Query {
        String[] PROJECTION = {
                "repetitions_suported",
                "step_scale_metric",
                "step_scale_imperial",
                "user_weight",
                "user_reps",
                "equipment_type",
        };
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The lock is paired with the unlock in onDestroy, so each lock taken when the fragment is
    	// created is released when it is destroyed.
    	Screen.lockOrientation(getActivity());
    	super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
    	Screen.unlockOrientation(getActivity());
    	super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Stays null when the fragment has no arguments; no form is built and null is returned.
    	Dialog dialog = null;
    	if (getArguments() != null) {
            mExerciseId = getArguments().getString("set_exercise_id");
            final float weight = getArguments().getFloat("training_projectile_weight");
            final int repsNumber = getArguments().getInt("repetitions_number");
            final int forcedRepsNumber = getArguments().getInt("forced_repetitions_number");
            final int negativeRepsNumber = getArguments().getInt("negative_repetitions_number");
            final long restBefore = getArguments().getLong("rest_before");
            final long executionTime = getArguments().getLong("execution_time");
            // onTime marks a timed set. It decides whether the execution-time row is shown and
            // whether the reps row can be toggled off.
            final boolean onTime = getArguments().getBoolean("on_time");
            mFinishedTime = getArguments().getLong("repetition_compleated_time");
            // The boolean stored under the group_id key is used only to hide the rest row.
            final boolean hideRest = getArguments().getBoolean("group_id");
            mUnits = getArguments().getString("program_weight_unit");
            final String setInfo = getArguments().getString("repetition_function_text");
            mExecutionTechnic = getArguments().getString("execution_technic");

            // Saved state wins over the arguments only for the completion time and the
            // extra-weight flag, the two values onSaveInstanceState writes. Every other field is
            // set up again from the arguments.
            if (savedInstanceState != null ) {
                if (savedInstanceState.containsKey("repetition_compleated_time")) {
                    mFinishedTime = savedInstanceState.getLong("repetition_compleated_time");
                }
                if (savedInstanceState.containsKey("ADDITIONAL_WEIGHT_ADDED")) {
                    mAdditionalWeightAdded = savedInstanceState.getBoolean("ADDITIONAL_WEIGHT_ADDED");
                }
            }

            // The view is inflated with no parent because AlertDialog.Builder.setView attaches it.
            // It is kept in mTopContainerView so that handlers bound outside this method can
            // rebuild rows inside it.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View view = inflater.inflate(R.layout.repetition_finished_dialog, null);
            mTopContainerView = view;

    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle(R.string.set_finished);

    		// Checkbox holding the on-time flag. Save reads its checked state directly instead of
    		// a field.
    		final CheckBox onTimeCheckBox = (CheckBox) view.findViewById(R.id.repetition_compleated_on_time_checkbox);

            // Zero means no completion time was supplied, so the current time is used. This runs
            // after the saved-state override, so a restored nonzero time is kept.
            if (mFinishedTime == 0) {
                mFinishedTime = new Date().getTime();
            }

            mFinishedTimeTextView = (TextView) view.findViewById(R.id.repetition_compleated_time);
            // Shown as a two-digit day, a two-digit month and a four-digit year separated by dots;
            // the time of day is not shown.
            mFinishedTimeTextView.setText(DateFormat.format("dd.MM.yyyy", mFinishedTime));

            // With editDate, the date text opens DatePickerFragment with this fragment as target
            // and request code 1. The picker's onDateSet then calls setFinishedTime here.
            if (editDate) {
                view.findViewById(R.id.edit_date).setVisibility(View.VISIBLE);
                mFinishedTimeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragment newFragment = new DatePickerFragment();
                        newFragment.setTargetFragment(RepetitionFinishedDialogFragment.this, 1);
                        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                    }
                });
            } else {
                view.findViewById(R.id.edit_date).setVisibility(View.GONE);
            }

            final TextView setInfoView = (TextView) view.findViewById(R.id.set_info);
            // An empty description leaves the layout's default text in place, and Save still
            // passes that text on as setInfo.
            if (!TextUtils.isEmpty(setInfo)) {
                setInfoView.setText(setInfo);
            }

            mExecutionTechnicView = (TextView) view.findViewById(R.id.execution_technic);
            mEditExecutionTechnicView = (TextView) view.findViewById(R.id.edit_execution_technic);
            // Must run after both technique views are found, because it writes their texts and
            // binds the add or remove handler.
            initExecutionTechnicView();

            final View moreButtonView = view.findViewById(R.id.more_button);
            final View moreContainerView = view.findViewById(R.id.more_container);
            final View moreButtonContainer = view.findViewById(R.id.more_button_container);
            final View lessButtonContainer = view.findViewById(R.id.less_button_container);
            final View lessButton = view.findViewById(R.id.less_button);

            // The extra section starts collapsed. The more and less buttons only swap the
            // visibility of the section and of the more button's container.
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

    		// These fields are filled in later by the query callback. Until it returns they hold
    		// the layout defaults, and Save reads whatever text they contain at that moment.
    		mWeightEditText = (EditText) view.findViewById(R.id.user_weight);
    		mPositiveRepsNumberView = (EditText) view.findViewById(R.id.user_reps);
            mForcedRepsNumberView = (EditText) view.findViewById(R.id.forced_reps_number);
            mNegativeRepsNumberView = (EditText) view.findViewById(R.id.negative_reps_number);
    		mRestTextView = (TextView) view.findViewById(R.id.repetition_track_rest);
    		mExecutionTexViewt = (TextView) view.findViewById(R.id.repetition_track_execution_time);

    		View additionWeightContainer = view.findViewById(R.id.additional_weight_container);
    		mEditAdditionalWeightView = (TextView) view.findViewById(R.id.additional_weight_edit);
    		mAdditionalWeightView = (TextView) view.findViewById(R.id.additional_weight);

    		mEditRepsView = (TextView) view.findViewById(R.id.reptitions_edit);
    		mRepsView = (TextView) view.findViewById(R.id.reptitions);

    		UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.additional_weight_help),
    		        R.string.additional_weight_help_title, R.string.additional_weight_help);

    		// Everything that depends on the exercise row happens in this callback, which runs on
    		// the main thread after the query finishes. If the activity is gone or the cursor has
    		// no row, nothing is set up and the rows keep their layout state. The cursor is closed
    		// in both cases.
    		final AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
				@Override
				protected void onQueryComplete(int token, Object cookie,
						Cursor cursor) {
					super.onQueryComplete(token, cookie, cursor);

					if (getActivity() != null && cursor.moveToFirst()) {
                        // When isUnitImperial(mUnits) holds, the step scale comes from column 2;
                        // otherwise it comes from column 1.
                        mStepScale = TrainerContract.TrainingPrograms.isUnitImperial(mUnits) ? cursor
                                .getFloat(2)
                                : cursor.getFloat(1);


                        // Stored as an integer flag, and only the value 1 counts as supported.
                        mRepetitionsSupported = cursor.getInt(0) == 1;
                        mEquipmentType = cursor.getString(5);

                        // A zero weight in the arguments falls back to the weight stored on the
                        // exercise. For example, argument 0 with stored 20 gives 20, while
                        // argument 25 gives 25 whatever is stored.
                        final float userProjectileWeight = weight == 0 ? cursor.getFloat(3) : weight;
                        // For a bodyweight exercise, a nonzero weight means extra weight was used,
                        // so it is counted. This only ever sets the flag to true, so a restored
                        // false is overridden whenever the weight is nonzero.
                        if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)  && userProjectileWeight != 0) {
                            mAdditionalWeightAdded = true;
                        }

                        // Same fallback for reps: an argument of 0 uses the stored user_reps
                        // value.
                        final int userRepsNumber = repsNumber == 0 ? cursor.getInt(4) : repsNumber;
                        // The weight row is always shown for non-bodyweight exercises, and for
                        // bodyweight exercises only while extra weight is counted.
                        boolean showWeight = (!TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) || mAdditionalWeightAdded);
                        initWeightContainer(view, userProjectileWeight,
                                showWeight, mWeightEditText,
                                mStepScale, getActivity());

                        // Untimed sets always record reps. For timed sets the choice goes to
                        // checkSetRepsShouldBeAdded with the original argument count, not the
                        // fallback count, and the support flag.
                        mRepsAdded = !onTime ? true : RepetitionDialogFragment.checkSetRepsShouldBeAdded(repsNumber, mRepetitionsSupported);
                        initPositiveRepsContainer(view, userRepsNumber,
                                mRepsAdded, mPositiveRepsNumberView,
                                getActivity());
                        // Forced and negative reps start from their argument values, which are 0
                        // when absent, and both rows depend on the support flag.
                        initForcedRepsContainer(view, forcedRepsNumber,
                                mRepetitionsSupported, mForcedRepsNumberView,
                                getActivity());
                        initNegativeRepsContainer(view, negativeRepsNumber,
                                mRepetitionsSupported, mNegativeRepsNumberView,
                                getActivity());
                        // Rest and execution rows use the ultra-slow and fast steps here, not the
                        // overload's slow default. The execution row appears only for timed sets,
                        // and hideRest hides the rest row.
                        initRestContainer(view, restBefore,
                                hideRest, mRestTextView,
                                getActivity(), TrainerContract.Exercises.ULTRA_SLOW_TIME_SCHANGE_STEP,
                                TrainerContract.Exercises.FAST_TIME_SCHANGE_STEP);
                        initExecutionContainer(view, executionTime, onTime, mExecutionTexViewt, getActivity(),
                                TrainerContract.Exercises.ULTRA_SLOW_TIME_SCHANGE_STEP, TrainerContract.Exercises.FAST_TIME_SCHANGE_STEP);

                        // The additional-weight toggle row exists only for bodyweight exercises;
                        // other equipment has no toggle.
                        if (TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)) {
                        	additionWeightContainer.setVisibility(View.VISIBLE);
                        } else {
                        	additionWeightContainer.setVisibility(View.GONE);
                        }

                        // The labels are drawn before the text watchers are attached below, so the
                        // setText calls inside the init*Container helpers above do not reach those
                        // watchers.
                        if (mAdditionalWeightAdded) {
                            initAdditionalWeightAdded(userProjectileWeight);
                        } else {
                            initAdditionalWeightRemoved(userProjectileWeight);
                        }

                        if (mRepsAdded) {
                            initRepsAdded(userRepsNumber);
                        } else {
                            initRepsRemoved(userRepsNumber);
                        }

                        // Keeps the additional-weight label in step with the weight field; empty
                        // or unparsable text counts as 0. Calling the init method again also
                        // rebinds the toggle, so its captured weight follows the latest edit.
                        mWeightEditText.addTextChangedListener(new TextWatcher() {
                            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                float weight = 0f;
                                try {
                                    weight = Float.parseFloat(mWeightEditText.getText().toString());
                                } catch (Exception ex) {
                                    // No-op
                                }

                                if (mAdditionalWeightAdded) {
                                    initAdditionalWeightAdded(weight);
                                } else {
                                    initAdditionalWeightRemoved(weight);
                                }
                            }
                        });

                        // Same idea for reps: each edit redraws the reps label and rebinds its
                        // toggle with the new count, using 0 for text that is not an integer.
                        mPositiveRepsNumberView.addTextChangedListener(new TextWatcher() {
                            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                int repsNumber = 0;
                                try {
                                    repsNumber = Integer.parseInt(mPositiveRepsNumberView.getText().toString());
                                } catch (Exception ex) {
                                    // No-op
                                }

                                if (mRepsAdded) {
                                    initRepsAdded(repsNumber);
                                } else {
                                    initRepsRemoved(repsNumber);
                                }
                            }
                        });

                        // Only exercises that support repetitions let the user switch between
                        // timed and untimed. Otherwise the set is shown as timed and the checkbox
                        // is disabled.
                        if (mRepetitionsSupported) {
                            onTimeCheckBox.setChecked(onTime);
                            onTimeCheckBox
                                    .setOnClickListener(new android.view.View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // The new choice is saved as the default
                                            // REPETITION_ON_TIME_OPTION_TAG preference with a
                                            // synchronous commit. The execution row, the reps
                                            // toggle and the reps row are then rebuilt for it.
                                            boolean newOnTime = onTimeCheckBox.isChecked();

                                            SharedPreferences settings = PreferenceManager
                                                    .getDefaultSharedPreferences(getActivity()
                                                            .getApplicationContext());
                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putBoolean("REPETITION_ON_TIME_OPTION_TAG", newOnTime);
                                            editor.commit();

                                            // parseMinSec gives seconds, which are multiplied by
                                            // 1000 because the time text is formatted from
                                            // milliseconds, as the steppers also do. For example,
                                            // "1:30" becomes 90 seconds and then 90000.
                                            int repetitionExecutionTime = 0;
                                            try {
                                                repetitionExecutionTime = parseMinSec(mExecutionTexViewt
                                                        .getText().toString()) * 1000;
                                            } catch (Exception ex) {
                                                // No-op
                                            }

                                            System.out.println("Time " + repetitionExecutionTime);
                                            initExecutionContainer(view, repetitionExecutionTime, newOnTime,
                                                    mExecutionTexViewt, getActivity(),
                                                    TrainerContract.Exercises.ULTRA_SLOW_TIME_SCHANGE_STEP,
                                                    TrainerContract.Exercises.FAST_TIME_SCHANGE_STEP);
                                            // Untimed sets cannot drop their reps, so the toggle
                                            // is disabled for them.
                                            initEditRepsContainer(newOnTime);

                                            // The current field text decides the new reps state,
                                            // not the original count. Empty or invalid text counts
                                            // as 0.
                                            int repsNumber = 0;
                                            try {
                                                repsNumber = Integer.parseInt(mPositiveRepsNumberView.getText().toString());
                                            } catch (Exception ex) {
                                                // No-op
                                            }

                                            // Switching to untimed forces reps on. Switching back
                                            // to timed asks checkSetRepsShouldBeAdded again with
                                            // the current count.
                                            mRepsAdded = !newOnTime ? true
                                                    : RepetitionDialogFragment.checkSetRepsShouldBeAdded(repsNumber, mRepetitionsSupported);
                                            if (mRepsAdded) {
                                                initRepsAdded(repsNumber);
                                            } else {
                                                initRepsRemoved(repsNumber);
                                            }
                                            initPositiveRepsContainer(mTopContainerView, repsNumber,
                                                    mRepsAdded, mPositiveRepsNumberView,
                                                    getActivity());
                                        }
                                    });

                            // The initial enabled state of the reps toggle follows the on-time
                            // argument.
                            initEditRepsContainer(onTime);
                        } else {
                            onTimeCheckBox.setChecked(true);
                            onTimeCheckBox.setEnabled(false);
                        }
					}
					cursor.close();
				}
    		};

    		// Token -1 and no cookie, since there is one callback and it does not tell queries
    		// apart. The dialog is returned before this query finishes, so the exercise-dependent
    		// rows are filled in only after it is already visible.
    		handler
					.startQuery(-1, null,
							TrainerContract.Exercises.buildExerciseUri(mExerciseId),
							Query.PROJECTION, null, null, null);

    		builder.setView(view).setPositiveButton(R.string.save,
    				new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int id) {

                            // Each field is parsed on its own, and an empty or invalid field
                            // contributes 0 instead of stopping the save. Execution and rest come
                            // from parseMinSec, so they are in seconds.
                            float newWeight = 0f;
                            int newRepsNumber = 0;
                            int newForcedRepsNumber = 0;
                            int newNegativeRepsNumber = 0;
                            int newExecutionTime = 0;
                            int newRestTime = 0;

                            try {
                                newWeight = Float.parseFloat(mWeightEditText
                                        .getText().toString());
                            } catch (Exception ex) {
                                // No-op
                            }

                            try {
                                newRepsNumber = Integer
                                        .parseInt(mPositiveRepsNumberView.getText()
                                                .toString());
                            } catch (Exception ex) {
                                // No-op
                            }

                            try {
                                newForcedRepsNumber = Integer
                                        .parseInt(mForcedRepsNumberView.getText()
                                                .toString());
                            } catch (Exception ex) {
                                // No-op
                            }

                            try {
                                newNegativeRepsNumber = Integer
                                        .parseInt(mNegativeRepsNumberView.getText()
                                                .toString());
                            } catch (Exception ex) {
                                // No-op
                            }

                            try {
                                newExecutionTime = parseMinSec(mExecutionTexViewt
                                        .getText().toString());
                            } catch (Exception ex) {
                                // No-op
                            }

                            try {
                            	newRestTime = parseMinSec(mRestTextView.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }

                            // An exception thrown by onPositiveButtonClicked or while building the
                            // update is swallowed here, and every step after the failing one,
                            // including the exercise update, is skipped.
                            try {
                                // Hidden weight (a bodyweight exercise whose extra weight is not
                                // counted) is sent as 0, and uncounted reps are sent as 0, even if
                                // the fields still hold numbers.
                                boolean showWeight = (!TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) || mAdditionalWeightAdded);

                                if (!showWeight) {
                                	newWeight = 0;
                                }


                                if (!mRepsAdded) {
                                    newRepsNumber = 0;
                                }

                                // The subclass gets the rest time before the clamp below, so only
                                // the exercise defaults receive the clamped value. setInfo is
                                // whatever the info view shows, which may be the layout default.
                                onPositiveButtonClicked(newWeight, newRepsNumber, newForcedRepsNumber, newNegativeRepsNumber,
                                        newRestTime, newExecutionTime, mFinishedTime, setInfoView.getText().toString(),
                                        onTimeCheckBox.isChecked(), mExecutionTechnic);

                                // Rest stored on the exercise is kept between 30 and 300 seconds,
                                // with zero or negative values replaced by 30. For example, 0
                                // gives 30, 120 stays 120 and 450 gives 300.
                                newRestTime = newRestTime > 0 ? newRestTime : 30;
                                newRestTime = newRestTime < 300 ? newRestTime : 300;

                                // Exercise defaults are written only for exercises that support
                                // repetitions, with at least one counted rep, and, for
                                // non-bodyweight equipment, a positive weight. For example, a
                                // non-bodyweight set with weight 0 and 10 reps writes nothing,
                                // while a bodyweight set with weight 0 and 10 reps stores weight 0
                                // and 10 reps.
                                if ((TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType)
                                		|| !TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) && newWeight > 0)
                                        && mRepetitionsSupported && newRepsNumber > 0) {
                                    Uri uri = TrainerContract.Exercises
                                            .buildExerciseUri(mExerciseId);

                                    ContentValues values = new ContentValues();
                                    // These are the stored values that onQueryComplete reads back
                                    // as user_weight and user_reps when a later dialog opens with
                                    // zero arguments. The update time is the current time in
                                    // milliseconds.
                                    values.put("user_weight", newWeight);
                                    values.put("user_reps", newRepsNumber);
                                    values.put("user_rest", newRestTime);
                                    values.put("exercise_last_update_time", new Date().getTime());
                                    // AsyncQueryHandler runs the update on its worker thread. No
                                    // completion callback is overridden, so the result is not
                                    // checked.
                                    final AsyncQueryHandler updateHandler = new AsyncQueryHandler(
                                            getActivity().getContentResolver()) {

                                    };

                                    updateHandler.startUpdate(-1, null, uri,
                                            values, null, null);
                                }
                            } catch (Exception ex) {
                                // No-op
                            }
                        }
                    });

    		builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int id) {
                            // The dialog is cancelled before the subclass is told.
                            RepetitionFinishedDialogFragment.this
                                    .getDialog().cancel();
                            onNegativeButtonClicked();
                        }
                    });

    		dialog = builder.create();
    	}
    	return dialog;
    }

	/**
	 * Enables the reps add/remove label only for timed sets and colors it with the title or the
	 * alert color to match. Its click handler stays bound, but a disabled view gets no clicks.
	 */
	private void initEditRepsContainer(boolean onTime) {
		if (onTime) {
			mEditRepsView.setEnabled(true);
			mEditRepsView.setTextColor(getResources().getColor(R.color.title_text_color));
		} else {
			mEditRepsView.setEnabled(false);
			mEditRepsView.setTextColor(getResources().getColor(R.color.alert_text_color));
		}
	}

    /**
     * Shows the counted extra weight with a unit and turns the edit label into a remove action.
     * "metric" gives the kg string, "imperial" the lb string, and any other unit gives no unit
     * text. DecimalFormat "0.##" drops trailing zeros and keeps at most two decimals, so 7.0 shows
     * as 7 and 12.25 as 12.25.
     */
    private void initAdditionalWeightAdded(final float weight) {
        final Context context = FitTrainer.getApplicationContextStatic();
        String units = "";
        if ("metric".equals(mUnits)) {
            units = context.getString(R.string.unit_name_kg);
        } else if ("imperial".equals(mUnits)) {
            units = context.getString(R.string.unit_name_lb);
        }
        mAdditionalWeightView.setText(String.format(context.getString(R.string.weight_rep_number_format),
                new DecimalFormat("0.##").format(weight), units));
        mEditAdditionalWeightView.setText(R.string.remove_from_stats);
        // Removing clears the flag, redraws this row as not added, and passes the new showWeight
        // to initWeightContainer. For a bodyweight exercise that hides the weight row. The weight
        // used is the one captured when this handler was bound.
        mEditAdditionalWeightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdditionalWeightAdded = false;
                initAdditionalWeightRemoved(weight);

                boolean showWeight = (!TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) || mAdditionalWeightAdded);
                initWeightContainer(mTopContainerView, weight,
                        showWeight, mWeightEditText,
                        mStepScale, getActivity());
            }
        });
    }

    /**
     * Counterpart of initAdditionalWeightAdded. It shows the not-added text and binds an add
     * action that sets the flag, redraws the row with the counted weight, and shows the weight row
     * again filled with the captured weight.
     */
    private void initAdditionalWeightRemoved(final float weight) {
        mAdditionalWeightView.setText(getString(R.string.not_added));
        mEditAdditionalWeightView.setText(R.string.add_to_stats);
        mEditAdditionalWeightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdditionalWeightAdded = true;
                initAdditionalWeightAdded(weight);

                boolean showWeight = (!TrainerContract.Exercises.getBodyweightExercises().contains(mEquipmentType) || mAdditionalWeightAdded);
                initWeightContainer(mTopContainerView, weight,
                        showWeight, mWeightEditText,
                        mStepScale, getActivity());
            }
        });
    }

    /**
     * Shows the reps count with its label and binds a remove action. Removing clears mRepsAdded,
     * commits it as the USE_REPS_IF_POSSIBLE preference and hides the reps row through
     * initPositiveRepsContainer.
     */
    private void initRepsAdded(final int reps) {
        final Context context = FitTrainer.getApplicationContextStatic();
        mRepsView.setText(String.format(context.getString(R.string.weight_rep_number_format), reps, context.getString(R.string.rep_reps_count)));
        mEditRepsView.setText(R.string.remove_from_stats);
        mEditRepsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRepsAdded = false;
                initRepsRemoved(reps);

                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("USE_REPS_IF_POSSIBLE", mRepsAdded);
                editor.commit();

                initPositiveRepsContainer(mTopContainerView, reps,
                        mRepsAdded, mPositiveRepsNumberView,
                        getActivity());
            }
        });
    }

    /**
     * Counterpart of initRepsAdded. It shows the not-added text, and its add action sets
     * mRepsAdded, commits the preference, and shows the reps row again with the captured count.
     */
    private void initRepsRemoved(final int reps) {
        mRepsView.setText(getString(R.string.not_added));
        mEditRepsView.setText(R.string.add_to_stats);
        mEditRepsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRepsAdded = true;
                initRepsAdded(reps);

                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("USE_REPS_IF_POSSIBLE", mRepsAdded);
                editor.commit();

                initPositiveRepsContainer(mTopContainerView, reps,
                        mRepsAdded, mPositiveRepsNumberView,
                        getActivity());
            }
        });
    }

    /**
     * Called from Save after hidden weight and uncounted reps have been set to 0. Rest and
     * execution are in seconds, finishedTime is in epoch milliseconds, and executionTechnic may be
     * null.
     */
    protected abstract void onPositiveButtonClicked(float newWeight, int newRepsNumber, int newForcedRepsNumber, int newNegativeRepsNumber,
                                                 long newRestTime, long newExecutionTime, long finishedTime,
                                                 String setInfo, boolean onTime, String executionTechnic);

    /**
     * Called from Cancel after the dialog has been cancelled.
     */
    protected abstract void onNegativeButtonClicked();

    /**
     * Stores only the completion time and the extra-weight flag, which are exactly the two values
     * onCreateDialog reads back from saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("repetition_compleated_time", mFinishedTime);
        outState.putBoolean("ADDITIONAL_WEIGHT_ADDED", mAdditionalWeightAdded);
        super.onSaveInstanceState(outState);
    }

    /**
     * Called by DatePickerFragment. The dialog must already have been created, because this writes
     * to the date text view found in onCreateDialog.
     */
    public void setFinishedTime(long finishedTime) {
        mFinishedTime = finishedTime;
        mFinishedTimeTextView.setText(DateFormat.format("dd.MM.yyyy", mFinishedTime));
    }

    public long getFinishedTime() {
        return mFinishedTime;
    }

    /**
     * Shows or hides the weight row. When shown, it fills the field and wires the four steppers
     * and the help button. Each stepper reparses the field, using 0 when it is not a number,
     * applies calculateDecreasedWeight or calculateIncreasedWeight with stepScale and the fast or
     * slow step, and writes the result back. Calling it again replaces the earlier listeners,
     * since each view holds one click listener.
     */
    public static void initWeightContainer(final View view,
	                                       final float weight, boolean showWeight, final TextView editText,
	                                       final float stepScale, final Context context) {
    	
		View weightContainer = view.findViewById(R.id.weight_container);
		if (showWeight) {
			weightContainer.setVisibility(View.VISIBLE);
	
			// Float.toString always shows a decimal point, so a weight of 20 appears as "20.0".
			// Setting the text also fires any TextWatcher already attached to the field.
			editText.setText(Float.toString(weight));
	
			view.findViewById(R.id.weight_decrease_10)
					.setOnClickListener(new OnClickListener() {
	
						@Override
						public void onClick(View v) {
							float weight = 0;
							try {
								weight = Float.parseFloat(editText.getText()
										.toString());
							} catch (Exception ex) {
								// No-op
							}
							// The ten-step buttons pass the fast step and the one-step buttons
							// pass the slow step, both scaled by stepScale.
							weight = Exercises.calculateDecreasedWeight(
									weight, stepScale, Exercises.FAST_PARAMETER_SCHANGE_STEP);
							
							editText.setText(Float.toString(weight));
						}
					});
	
			view.findViewById(R.id.weight_decrease_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            float weight = 0;
                            try {
                                weight = Float.parseFloat(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            weight = Exercises.calculateDecreasedWeight(
                                    weight, stepScale, Exercises.SLOW_PARAMETER_SCHANGE_STEP);
                            editText.setText(Float.toString(weight));
                        }
                    });
	
			view.findViewById(R.id.weight_increase_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            float weight = 0;
                            try {
                                weight = Float.parseFloat(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            weight = Exercises.calculateIncreasedWeight(
                                    weight, stepScale, Exercises.SLOW_PARAMETER_SCHANGE_STEP);
                            editText.setText(Float.toString(weight));
                        }
                    });
	
			view.findViewById(R.id.weight_increase_10)
					.setOnClickListener(new OnClickListener() {
	
						@Override
						public void onClick(View v) {
							float weight = 0;
							try {
								weight = Float.parseFloat(editText.getText()
										.toString());
							} catch (Exception ex) {
								// No-op
							}
							weight = Exercises.calculateIncreasedWeight(
									weight, stepScale, Exercises.FAST_PARAMETER_SCHANGE_STEP);
							
							editText.setText(Float.toString(weight));
						}
					});
			
            // The help button opens a plain alert built with the passed context to explain the
            // weight field.
            view.findViewById(R.id.weight_help).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                builder.setTitle(R.string.setting_existing_weight);
	                builder.setMessage(R.string.setting_existing_weight_help);
	                builder.setCancelable(true);
	                builder.setPositiveButton(android.R.string.ok,
	                        new DialogInterface.OnClickListener() {
	
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                                dialog.dismiss();
	                            }
	                        });
	                AlertDialog alertDialog = builder.create();
	                alertDialog.show();
	
	                // The message view is looked up after show(), because the alert's content view
	                // is in place by then. The message then gets a white background and the small
	                // platform text style.
	                TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
	    			messageView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
	                messageView.setTextAppearance(context, android.R.style.TextAppearance_Small);
				}
			});
		} else {
			weightContainer.setVisibility(View.GONE);
		}
    }

    /**
     * Reps version of initWeightContainer: showReps controls visibility. When shown, the field
     * gets the count, and four steppers reparse the text (invalid text counts as 0), step with a
     * base of 1 and the slow or fast step through calculateDecreasedNumber or
     * calculateIncreasedNumber, and write the result back.
     */
    public static void initPositiveRepsContainer(final View view,
                                         final int repsNumber, final boolean showReps, final TextView editText,
                                         final Context context) {

        View reptitionsContainer = view.findViewById(R.id.reptitions_container);
        if (showReps) {
            reptitionsContainer.setVisibility(View.VISIBLE);

        	editText.setText(Integer.toString(repsNumber));
	
	        view.findViewById(R.id.reps_decrease_10)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Parsed as an int and widened to long, and the long result from the
                            // Exercises helper is written back with Long.toString.
                            long reps = 0;
                            try {
                                reps = Integer.parseInt(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            reps = Exercises.calculateDecreasedNumber(
                                    reps, 1, Exercises.FAST_PARAMETER_SCHANGE_STEP);
                            
                            editText.setText(Long.toString(reps));
                        }
                    });
	
	        view.findViewById(R.id.reps_decrease_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long reps = 0;
                            try {
                                reps = Integer.parseInt(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            reps = Exercises.calculateDecreasedNumber(
                                    reps, 1, Exercises.SLOW_PARAMETER_SCHANGE_STEP);
                            editText.setText(Long.toString(reps));
                        }
                    });
	
	        view.findViewById(R.id.reps_increase_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
	                        long reps = 0;
	                        try {
	                            reps = Integer.parseInt(editText.getText()
	                                    .toString());
	                        } catch (Exception ex) {
	                            // No-op
	                        }
	                        reps = Exercises.calculateIncreasedNumber(
	                                reps, 1, Exercises.SLOW_PARAMETER_SCHANGE_STEP);
	                        editText.setText(Long.toString(reps));
	                    }
	                });
	
	        view.findViewById(R.id.reps_increase_10)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
	                        long reps = 0;
	                        try {
	                            reps = Integer.parseInt(editText.getText()
	                                    .toString());
	                        } catch (Exception ex) {
	                            // No-op
	                        }
	                        reps = Exercises.calculateIncreasedNumber(
	                                reps, 1, Exercises.FAST_PARAMETER_SCHANGE_STEP);
	                        
	                        editText.setText(Long.toString(reps));
	                    }
	                });
	
	        // Help opens an alert explaining how to set the existing reps number, styled the same
	        // way as the weight help.
	        view.findViewById(R.id.reps_help)
                    .setOnClickListener(new OnClickListener() {
	
	                    @Override
                        public void onClick(View v) {
	                    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                        builder.setTitle(R.string.setting_existing_reps_number);
	                        builder.setMessage(R.string.set_existing_reps_number_help);
	                        builder.setCancelable(true);
	                        builder.setPositiveButton(android.R.string.ok,
	                                new DialogInterface.OnClickListener() {
	
	                                    @Override
	                                    public void onClick(DialogInterface dialog, int which) {
	                                        dialog.dismiss();
	                                    }
	                                });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                            TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
                            messageView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                            messageView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                        }
                    });
		} else {
			reptitionsContainer.setVisibility(View.GONE);
		}
    }

    /**
     * Forced reps row, built like the positive reps row with its own stepper and help ids.
     * onCreateDialog passes the support flag as showReps.
     */
    public static void initForcedRepsContainer(final View view,
                                                final int repsNumber, final boolean showReps, final TextView editText,
                                                final Context context) {
        View reptitionsContainer = view.findViewById(R.id.forced_reps_container);
        if (showReps) {
            reptitionsContainer.setVisibility(View.VISIBLE);

            editText.setText(Integer.toString(repsNumber));

            view.findViewById(R.id.forced_reps_decrease_10)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long reps = 0;
                            try {
                                reps = Integer.parseInt(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            reps = Exercises.calculateDecreasedNumber(
                                    reps, 1, Exercises.FAST_PARAMETER_SCHANGE_STEP);

                            editText.setText(Long.toString(reps));
                        }
                    });

            view.findViewById(R.id.forced_reps_decrease_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long reps = 0;
                            try {
                                reps = Integer.parseInt(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            reps = Exercises.calculateDecreasedNumber(
                                    reps, 1, Exercises.SLOW_PARAMETER_SCHANGE_STEP);
                            editText.setText(Long.toString(reps));
                        }
                    });

            view.findViewById(R.id.forced_reps_increase_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long reps = 0;
                            try {
                                reps = Integer.parseInt(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            reps = Exercises.calculateIncreasedNumber(
                                    reps, 1, Exercises.SLOW_PARAMETER_SCHANGE_STEP);
                            editText.setText(Long.toString(reps));
                        }
                    });

            view.findViewById(R.id.forced_reps_increase_10)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long reps = 0;
                            try {
                                reps = Integer.parseInt(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            reps = Exercises.calculateIncreasedNumber(
                                    reps, 1, Exercises.FAST_PARAMETER_SCHANGE_STEP);

                            editText.setText(Long.toString(reps));
                        }
                    });

            view.findViewById(R.id.forced_reps_help_view)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.setting_existing_reps_number);
                            builder.setMessage(R.string.set_forced_reps_number_help);
                            builder.setCancelable(true);
                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                            TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
                            messageView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                            messageView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                        }
                    });
        } else {
            reptitionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Steppers and help for negative reps, with the same parse, step and write cycle as the other
     * reps rows. onCreateDialog passes the support flag as showReps.
     */
    public static void initNegativeRepsContainer(final View view,
                                                final int repsNumber, final boolean showReps, final TextView editText,
                                                final Context context) {
        View reptitionsContainer = view.findViewById(R.id.forced_reps_container);
        if (showReps) {
            reptitionsContainer.setVisibility(View.VISIBLE);

            editText.setText(Integer.toString(repsNumber));

            view.findViewById(R.id.negative_reps_decrease_10)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long reps = 0;
                            try {
                                reps = Integer.parseInt(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            reps = Exercises.calculateDecreasedNumber(
                                    reps, 1, Exercises.FAST_PARAMETER_SCHANGE_STEP);

                            editText.setText(Long.toString(reps));
                        }
                    });

            view.findViewById(R.id.negative_reps_decrease_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long reps = 0;
                            try {
                                reps = Integer.parseInt(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            reps = Exercises.calculateDecreasedNumber(
                                    reps, 1, Exercises.SLOW_PARAMETER_SCHANGE_STEP);
                            editText.setText(Long.toString(reps));
                        }
                    });

            view.findViewById(R.id.negative_reps_increase_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long reps = 0;
                            try {
                                reps = Integer.parseInt(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            reps = Exercises.calculateIncreasedNumber(
                                    reps, 1, Exercises.SLOW_PARAMETER_SCHANGE_STEP);
                            editText.setText(Long.toString(reps));
                        }
                    });

            view.findViewById(R.id.negative_reps_increase_10)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long reps = 0;
                            try {
                                reps = Integer.parseInt(editText.getText()
                                        .toString());
                            } catch (Exception ex) {
                                // No-op
                            }
                            reps = Exercises.calculateIncreasedNumber(
                                    reps, 1, Exercises.FAST_PARAMETER_SCHANGE_STEP);

                            editText.setText(Long.toString(reps));
                        }
                    });

            view.findViewById(R.id.negative_reps_help_view)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.setting_existing_reps_number);
                            builder.setMessage(R.string.set_negative_reps_number_help);
                            builder.setCancelable(true);
                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                            TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
                            messageView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                            messageView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                        }
                    });
        } else {
            reptitionsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Converts minutes:seconds text to total seconds. For example, "2:05" gives 125, and "1:02:03"
     * gives 62 because parts after the second are ignored. Null, text without a colon, or
     * non-numeric parts make it return 0 instead of throwing.
     */
    public static int parseMinSec(String timeString) {
        int time=0;
        try {
            String[] timeParts = timeString.split(":");
            int minParsed = Integer.parseInt(timeParts[0]);
            int secParsed = Integer.parseInt(timeParts[1]);
            time = minParsed*60+secParsed;
        } catch (Exception ex) { }
        return time;
    }

    /**
     * Shows the rest row unless hideRest. The field shows timeValue through
     * UIUtils.getTimerTimeString. The steppers and the picker work in seconds from parseMinSec and
     * pass seconds times 1000 back for formatting, so a value survives each round trip unchanged
     * apart from the step.
     */
    public static void initRestContainer(final View view, 
			                             long timeValue, final boolean hideRest, final TextView editText, 
			                             final Context context, final int slowTimeChangeStep, final int fastTimeChangeStep) {
    	
    	View restContainer = view.findViewById(R.id.rest_container);
        if (!hideRest) {
        	restContainer.setVisibility(View.VISIBLE);

        	editText.setText(UIUtils.getTimerTimeString(timeValue));
            
            // Tap-to-pick is bound only when UIUtils.hasHoneycomb() holds. Otherwise only the
            // stepper buttons change the value.
            if (UIUtils.hasHoneycomb()) {
                editText
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The picker opens at the field's current seconds and writes the
                                // chosen seconds back, times 1000, through the same formatter.
                                final MinSecTimePickerDialog mTimePicker = new MinSecTimePickerDialog(
                                		context, new OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, long time) {
                                    	editText.setText(UIUtils.getTimerTimeString(time*1000));
                                    }
                                }, parseMinSec(editText.getText().toString()));

                                mTimePicker.show();
                            }
                        });
            }
    		
            // The ten buttons use fastTimeChangeStep as the base and the one buttons use
            // slowTimeChangeStep, and all four pass the slow parameter step.
            view.findViewById(R.id.rest_decrease_10)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long time = parseMinSec(editText.getText()
                                    .toString());
                            time = Exercises.calculateDecreasedNumber(
                                    time, fastTimeChangeStep, Exercises.SLOW_PARAMETER_SCHANGE_STEP);

                            editText.setText(UIUtils
                                    .getTimerTimeString(time * 1000));
                        }
                    });
    	
            view.findViewById(R.id.rest_decrease_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long time = parseMinSec(editText.getText()
                                    .toString());
                            time = Exercises.calculateDecreasedNumber(
                                    time, slowTimeChangeStep, Exercises.SLOW_PARAMETER_SCHANGE_STEP);

                            editText.setText(UIUtils
                                    .getTimerTimeString(time * 1000));
                        }
                    });
    	
            view.findViewById(R.id.rest_increase_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long time = parseMinSec(editText.getText()
                                    .toString());
                            time = Exercises.calculateIncreasedNumber(
                                    time, slowTimeChangeStep, Exercises.SLOW_PARAMETER_SCHANGE_STEP);
                            editText.setText(UIUtils
                                    .getTimerTimeString(time * 1000));
                        }
                    });

            view.findViewById(R.id.rest_increase_10)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long time = parseMinSec(editText.getText()
                                    .toString());
                            time = Exercises.calculateIncreasedNumber(
                                    time, fastTimeChangeStep, Exercises.SLOW_PARAMETER_SCHANGE_STEP);

                            editText.setText(UIUtils
                                    .getTimerTimeString(time * 1000));
                        }
                    });

            view.findViewById(R.id.repetition_rest_help_view)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.setting_existing_rest_time);
                            builder.setMessage(R.string.set_existing_rest_time_help);
                            builder.setCancelable(true);
                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                            TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
			    			messageView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                            messageView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                        }
                    });
    	} else {
    		restContainer.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Convenience form that uses the regular slow time step instead of the ultra-slow step that
     * onCreateDialog passes.
     */
    public static void initRestContainer(final View view, 
            long time, final boolean hideRest, final TextView editText, 
            final Context context) {
    	initRestContainer(view, time, hideRest, editText, context, 
    			Exercises.SLOW_TIME_SCHANGE_STEP, Exercises.FAST_TIME_SCHANGE_STEP);
    }

    /**
     * Mirror of initRestContainer with the flag the other way round: the row is shown when
     * showExecutionTime is true. It is called at setup and again each time the on-time checkbox
     * changes, and each call rebinds the picker and steppers.
     */
    public static void initExecutionContainer(final View view,
                                              long timeValue, final boolean showExecutionTime, final TextView editText,
                                              final Context context, final int slowTimeChangeStep, final int fastTimeChangeStep) {

        View executionContainer = view.findViewById(R.id.execution_container);
        if (showExecutionTime) {
            executionContainer.setVisibility(View.VISIBLE);

            editText.setText(UIUtils.getTimerTimeString(timeValue));

            if (UIUtils.hasHoneycomb()) {
                editText
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                final MinSecTimePickerDialog mTimePicker = new MinSecTimePickerDialog(
                                        context, new OnTimeSetListener() {

                                    @Override
                                    public void onTimeSet(TimePicker view, long time) {
                                        editText.setText(UIUtils.getTimerTimeString(time*1000));
                                    }
                                }, parseMinSec(editText.getText().toString()));

                                mTimePicker.show();
                            }
                        });
            }

            view.findViewById(R.id.execution_decrease_10)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long time = parseMinSec(editText.getText()
                                    .toString());
                            time = Exercises.calculateDecreasedNumber(
                                    time, fastTimeChangeStep, Exercises.SLOW_PARAMETER_SCHANGE_STEP);

                            editText.setText(UIUtils
                                    .getTimerTimeString(time * 1000));
                        }
                    });

            view.findViewById(R.id.execution_decrease_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long time = parseMinSec(editText.getText()
                                    .toString());
                            time = Exercises.calculateDecreasedNumber(
                                    time, slowTimeChangeStep, Exercises.SLOW_PARAMETER_SCHANGE_STEP);

                            editText.setText(UIUtils
                                    .getTimerTimeString(time * 1000));
                        }
                    });

            view.findViewById(R.id.execution_increase_1)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long time = parseMinSec(editText.getText()
                                    .toString());
                            time = Exercises.calculateIncreasedNumber(
                                    time, slowTimeChangeStep, Exercises.SLOW_PARAMETER_SCHANGE_STEP);
                            editText.setText(UIUtils
                                    .getTimerTimeString(time * 1000));
                        }
                    });

            view.findViewById(R.id.execution_increase_10)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            long time = parseMinSec(editText.getText()
                                    .toString());
                            time = Exercises.calculateIncreasedNumber(
                                    time, fastTimeChangeStep, Exercises.SLOW_PARAMETER_SCHANGE_STEP);

                            editText.setText(UIUtils
                                    .getTimerTimeString(time * 1000));
                        }
                    });

            view.findViewById(R.id.repetition_execution_help_view)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.setting_existing_rest_time);
                            builder.setMessage(R.string.set_existing_rest_time_help);
                            builder.setCancelable(true);
                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                            TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
                            messageView.setBackgroundColor(context.getResources().getColor(android.R.color.white));
                            messageView.setTextAppearance(context, android.R.style.TextAppearance_Small);
                        }
                    });
        } else {
            executionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the technique row in one of two states and rebinds the edit label each time. With no
     * technique, the label opens ExecutionTechnicsDialogFragment for this exercise with this
     * fragment as target, so the pick arrives in onTechnicSelected. With a technique, the row
     * shows it and offers removal, which clears it and redraws the row.
     */
    private void initExecutionTechnicView() {
        if (TextUtils.isEmpty(mExecutionTechnic)) {
            mExecutionTechnicView.setText(getString(R.string.set_execution_technic));
            mEditExecutionTechnicView.setText(getString(R.string.add_execution_technic));
            mEditExecutionTechnicView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any earlier technique dialog with the same tag is removed in the same
                    // transaction, and the transaction is added to the back stack before the new
                    // dialog is shown.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("EXECUTION_TECHNICS_DIALOG_FRAGMENT_TAG");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    ExecutionTechnicsDialogFragment newFragment = ExecutionTechnicsDialogFragment.newInstance(mExerciseId);
                    newFragment.setTargetFragment(RepetitionFinishedDialogFragment.this, 1);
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
     * Callback from the technique picker. It stores the choice, which Save passes on, and redraws
     * the row; an empty string puts the row back in its add state.
     */
    @Override
    public void onTechnicSelected(String executionTechnic) {
        mExecutionTechnic = executionTechnic;
        initExecutionTechnicView();
    }

    /**
     * Date picker opened when editDate is on. It starts at the target's completion day, or today
     * when the target is not a RepetitionFinishedDialogFragment, and sends the chosen day back
     * through setFinishedTime.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();

            if (getTargetFragment() instanceof  RepetitionFinishedDialogFragment) {
                c.setTimeInMillis(((RepetitionFinishedDialogFragment)getTargetFragment()).getFinishedTime());
            }

            int year = c.get(Calendar.YEAR);
            // Calendar months are zero-based, and DatePickerDialog takes them the same way, so the
            // value passes through unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            final Calendar c = Calendar.getInstance();
            // Only year, month and day are set, so hour, minute, second and millisecond keep the
            // current time's values. The stored completion time therefore gets the current clock
            // time on the chosen day.
            c.set(year, month, day);
            if (getTargetFragment() instanceof  RepetitionFinishedDialogFragment) {
                ((RepetitionFinishedDialogFragment)getTargetFragment()).setFinishedTime(c.getTimeInMillis());
            }
        }
    }
}
