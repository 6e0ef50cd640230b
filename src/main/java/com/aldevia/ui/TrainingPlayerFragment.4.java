package com.aldevia.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.GestureDetectorCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.StartTrainingDbLogTask;
import com.aldevia.util.UIUtils;
import java.util.Date;

/**
 * Player screen for a running training, shown in three forms from one layout: expanded, collapsed
 * and minimized. Most expanded controls have a collapsed twin wired to the same action, so a
 * change to one handler usually needs the same change in its twin. Play, pause and timer-mode
 * buttons only write default SharedPreferences; none of these handlers changes a view itself.
 */
public class TrainingPlayerFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private TextView mSetLabelTextView;
	private TextView mTimePassedTextView;
	private TextView mPlanedTimeTextView;
	private TextView mExerciseNameTextView;
	private TextView mExecutionTimeTextView;
	private TextView mPlanedExecutionTimeTextView;
	private CheckedTextView mEditResultsCheckedTextView;
	private CheckedTextView mCollapsedEditResultsCheckedTextView;
	private ImageView mBlurredBackgroundImageView;
	private View mPlannedValuesContainer;
	private View mUnplannedContainer;
	private View mPlannedWithTimerContainer;
	private View mPlannedWithoutTimerContainer;
	private View mNotificationContainer;
	private View mUnplannedExercisesLabelContainer;
	private View mPlannedExercisesButton;
	private View mUnplannedExercisesButton;
	private View mToTimerButton;
	private View mToWithoutTimerButton;
	private View mExerciseNameContainer;
	private View mExerciseInfo;
	private View mAddNextSetButton;
	private View mEnterResultsButton;
	private View mFinishRestView;
	private View mFinishRepetitionView;
	private View mRestTimeContainer;
	private View mExecutiontTimeContainer;
	private View mExpandedContainer;
	private View mPlayerExtraView;
	private View mHeaderContainer;
	private View mPlannedTimeDivider;
	private View mExecutiontTimeDivider;
	private View mAutomaticStartContainer;
	private View mAutomaticFinishContainer;
	private View mManualFinishContainer;
	private View mWithoutTimerFinishContainer;
	private View mTimerContainer;
	private View mPausedContainer;
	private View mPlayButton;
	private View mPauseButton;

	private View mMinimizedContainer;
	private View mCollapsedContainer;
	private View mExpandButton;
	private View mMinimizeButton;
	private View mCollapsedExpandButton;
	private View mMinimizedInfoContainer;
	private TextView mMinimizedInfoLabel;

	private View mMinimizedRestTimeContainer;
	private View mMinimizedExecutionTimeContainer;
	private TextView mMinimizedTimePassedTextView;
	private TextView mMinimizedPlanedTimeTextView;
	private TextView mMinimizedExecutionTimeTextView;
	private TextView mMinimizedPlanedExecutionTimeTextView;
	private View mMinimizedPlannedTimeDivider;
	private View mMinimizedExecutiontTimeDivider;

	private View mCollapsedUnplannedContainer;
	private View mCollapsedPlannedWithTimerContainer;
	private View mCollapsedPlannedWithoutTimerContainer;
	private View mCollapsedNotificationContainer;
	private View mCollapsedPlannedExercisesLabelContainer;
	private View mCollapsedUnplannedExercisesLabelContainer;
	private View mCollapsedPlannedExercisesButton;
	private View mCollapsedUnplannedExercisesButton;
	private View mCollapsedToTimerButton;
	private View mCollapsedToWithoutTimerButton;
	private View mCollapsedExerciseNameContainer;
	private View mCollapsedExerciseInfo;
	private View mCollapsedAddNextSetButton;
	private View mCollapsedRestTimeContainer;
	private View mCollapsedFinishRestView;
	private View mCollapsedExecutionTimeContainer;
	private View mCollapsedFinishRepetitionView;
	private View mCollapsedEnterResultsButton;
	private View mCollapsedPlannedTimeDivider;
	private View mCollapsedExecutiontTimeDivider;
	private TextView mCollapsedTotalTimeTextView;
	private TextView mCollapsedExerciseNameTextView;
	private TextView mCollapsedTimePassedTextView;
	private TextView mCollapsedPlanedTimeTextView;
	private TextView mCollapsedExecutionTimeTextView;
	private TextView mCollapsedPlanedExecutionTimeTextView;
	private View mTrainingPlayerContainer;
	private View mCollapsedAutomaticStartContainer;
	private View mCollapsedAutomaticFinishContainer;
	private View mCollapsedManualFinishContainer;
	private View mCollapsedWithoutTimerFinishContainer;
	private View mCollapsedTimerContainer;
	private View mCollapsedPausedContainer;
	private View mCollapsedPlayButton;
	private View mCollapsedPauseButton;
	private View mCollapsedPlayerExtraView;
	private View mCollapsedSupersetContainer;
	private TextView mCollapsedSupersetNameTextView;
	private View mCollapsedExecutionTechnicContainer;
	private TextView mCollapsedExecutionTechnicTextView;

	/**
	 * These fields are kept as builders, not dialogs. Each show() call creates and displays a
	 * fresh dialog, and both must be assigned before their buttons can be pressed.
	 */
	private AlertDialog.Builder mCheckTrainingFinishDialog;
	private AlertDialog.Builder mAccessDeniedDialog;
	private GestureDetectorCompat mCollapsedSwipeDownDetector;
	private GestureDetectorCompat mCollapsedSwipeUpDetector;
	private GestureDetectorCompat mMinimizedSwipeUpDetector;
	private GestureDetectorCompat mExpandedSwipeDownDetector;
	
	/**
	 * Passed to StartTrainingDbLogTask when play is pressed; this method never assigns it.
	 */
	private String mRepetitionId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every view in all three forms comes from this one layout, so every id looked up below
		// must exist in it. An id that is missing yields null here and a NullPointerException at
		// the first setOnClickListener on that field.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_training, null);
		mTrainingPlayerContainer = rootView.findViewById(R.id.training_player_container);
		mExpandedContainer = rootView.findViewById(R.id.expanded_container);
		mHeaderContainer = rootView.findViewById(R.id.header_container);
		mSetLabelTextView = (TextView) rootView.findViewById(R.id.set_label_text_view);
		mTimePassedTextView = (TextView) rootView.findViewById(R.id.time_passed_text_view);
		mPlanedTimeTextView = (TextView) rootView.findViewById(R.id.planned_time_text_view);
		mExerciseNameTextView = (TextView) rootView.findViewById(R.id.exercise_name_text_view);
		mRestTimeContainer = rootView.findViewById(R.id.rest_time_container);
		mFinishRestView = rootView.findViewById(R.id.finish_rest_text_view);
		mExecutiontTimeContainer = rootView.findViewById(R.id.execution_time_container);
		mExecutionTimeTextView = (TextView) rootView.findViewById(R.id.execution_time_text_view);
		mPlanedExecutionTimeTextView = (TextView) rootView.findViewById(R.id.planned_execution_time_text_view);
		mFinishRepetitionView = rootView.findViewById(R.id.finish_repetition_text_view);
		mEditResultsCheckedTextView = (CheckedTextView) rootView.findViewById(R.id.edit_results_check_text_view);
		mPlannedTimeDivider = rootView.findViewById(R.id.planned_time_devider_text_view);
		mExecutiontTimeDivider = rootView.findViewById(R.id.execution_time_devider_text_view);
		mBlurredBackgroundImageView = (ImageView) rootView.findViewById(R.id.blurred_background);
		mUnplannedContainer = rootView.findViewById(R.id.unplanned_container);
		mPlannedWithTimerContainer = rootView.findViewById(R.id.planned_with_timer_container);
		mPlannedWithoutTimerContainer = rootView.findViewById(R.id.planned_without_timer_container);
		mNotificationContainer = rootView.findViewById(R.id.notification_container);
		mUnplannedExercisesLabelContainer = rootView.findViewById(R.id.unplanned_exercises_label_container);
		mPlannedExercisesButton = rootView.findViewById(R.id.planned_results_button);
		mUnplannedExercisesButton = rootView.findViewById(R.id.unplanned_results_button);
		mToTimerButton = rootView.findViewById(R.id.planned_to_timer);
		mToWithoutTimerButton = rootView.findViewById(R.id.planned_without_timer);
		mExerciseNameContainer = rootView.findViewById(R.id.exercise_name_container);
		mExerciseInfo = rootView.findViewById(R.id.exercise_info);
		mAddNextSetButton = rootView.findViewById(R.id.add_next_set_button);
		mEnterResultsButton = rootView.findViewById(R.id.enter_results_button);
		mPlayerExtraView = rootView.findViewById(R.id.player_extra);
		mAutomaticStartContainer = rootView.findViewById(R.id.automatic_start_container);
		mAutomaticFinishContainer = rootView.findViewById(R.id.automatic_finish_container);
		mManualFinishContainer = rootView.findViewById(R.id.manual_finish_container);
		mWithoutTimerFinishContainer = rootView.findViewById(R.id.without_timer_finish_container);
		mTimerContainer = rootView.findViewById(R.id.timer_container);
		mPausedContainer = rootView.findViewById(R.id.paused_container);
		mPlayButton = rootView.findViewById(R.id.play_button);
		mPauseButton = rootView.findViewById(R.id.pause_button);
		
		mEnterResultsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterResults();
			}
		});
		
		// Despite its id, this button calls nextSet(). Ending the training goes through the
		// confirmation dialog instead.
		rootView.findViewById(R.id.finish_training_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextSet();
			}
		});
		
		rootView.findViewById(R.id.add_next_set_button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The player is minimized before the exercise picker opens. The picked exercise
				// comes back to this fragment's onActivityResult with request code 0.
				minimizePlayer(getActivity());
				
				Uri uri = TrainerContract.Exercises.CONTENT_URI;
				Intent workoutIntent = new Intent(Intent.ACTION_PICK, uri);
				startActivityForResult(workoutIntent, 0);
			}
		});
		
		mAddNextSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddUnplannedSetDialog();
			}
		});

		// Setting any click listener makes the view clickable. The expanded container then
		// consumes taps that would otherwise reach views beneath it.
		mExpandedContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {}
		});
		
		// None of the gesture detectors are created in this method. Each one must be assigned
		// before the first touch reaches its view, or onTouch dereferences null.
		mHeaderContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// The detector's result for ACTION_DOWN is what its listener returns from onDown.
				// Unless the header itself is clickable, that must be true, or the header stops
				// receiving the rest of the gesture and no swipe is detected.
				return mExpandedSwipeDownDetector.onTouchEvent(event);
			}
		});
		
		// Keeping the training in the background means collapsing the expanded player, not closing
		// it.
		rootView.findViewById(R.id.keep_in_background_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				collapsePlayer(getActivity());
			}
		});
		
		rootView.findViewById(R.id.finish_training_in_background__button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing from the expanded player always asks for confirmation through this
				// dialog, never directly.
				mCheckTrainingFinishDialog.show();
			}
		});
		
		mPlannedExercisesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				switchToTrainingModePlanned();
			}
		});
		
		mUnplannedExercisesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				switchToTrainingModeUnplanned();
			}
		});
		
		mToTimerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Timer mode is gated by account access. When access is denied, only the dialog is
				// shown and the stored mode is left unchanged.
				if (AccountUtils.checkTimerAccessGranted(getActivity())) {
					SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// The value 1 selects timer mode and 0 the mode without timer, matching the
					// two buttons. commit() writes synchronously, so the new value is stored
					// before showTimerMode() runs.
					sProps.edit().putInt("TIMER_PLANNED_TRAINING_MODE", 1).commit();
					
					showTimerMode();
				} else {
					mAccessDeniedDialog.show();
				}
			}
		});
		
		// Leaving timer mode needs no access check, so the user can always switch back.
		mToWithoutTimerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
				sProps.edit().putInt("TIMER_PLANNED_TRAINING_MODE", 0).commit();
				
				showTimerMode();
			}
		});
		
		mPlayerExtraView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTrainingPlayerModesDialog();
			}
		});
		
		mPauseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Pausing only records the state in preferences; nothing on screen is toggled
				// here.
				sProps.edit().putString("REPETITION_STATE", "PLAYER_STOPPED").commit();
			}
		});
		
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Stores the rest start as milliseconds since the epoch, then logs the start
				// through StartTrainingDbLogTask in "REPETITION_MODE". The current mRepetitionId
				// is passed as is, and it is null while never assigned.
				sProps.edit().putLong("PLAYER_REST_STARTED", new Date().getTime()).commit();
				
				new StartTrainingDbLogTask(getActivity(), "REPETITION_MODE", null).execute(mRepetitionId);
			}
		});
		
		// From here on come the collapsed-player views, plus the expand and minimize buttons that
		// move between forms.
		mMinimizeButton = rootView.findViewById(R.id.minimize_button);
		mExpandButton =rootView.findViewById(R.id.expand_button);
		mCollapsedContainer = rootView.findViewById(R.id.collapsed_container);
		mCollapsedTotalTimeTextView = (TextView) rootView.findViewById(R.id.total_training_time_text);
		mCollapsedExerciseNameTextView = (TextView) rootView.findViewById(R.id.exercise_name_text_view_collapsed);
		mCollapsedTimePassedTextView = (TextView) rootView.findViewById(R.id.time_passed_text_view_collapsed);
		mCollapsedPlanedTimeTextView = (TextView) rootView.findViewById(R.id.planned_time_text_view_collapsed);
		mCollapsedExecutionTimeTextView = (TextView) rootView.findViewById(R.id.execution_time_text_view_collapsed);
		mCollapsedPlanedExecutionTimeTextView = (TextView) rootView.findViewById(R.id.planned_exec_time_text_view_collapsed);
		mCollapsedPlannedTimeDivider = rootView.findViewById(R.id.planned_time_devider_text_view_collapsed);
		mCollapsedExecutiontTimeDivider = rootView.findViewById(R.id.execution_time_devider_text_view_collapsed);
		mCollapsedUnplannedContainer = rootView.findViewById(R.id.unplanned_container_collapsed);
		mCollapsedPlannedWithTimerContainer = rootView.findViewById(R.id.planned_with_timer_container_collapsed);
		mCollapsedPlannedWithoutTimerContainer = rootView.findViewById(R.id.planned_without_timer_container_collapsed);
		mCollapsedNotificationContainer = rootView.findViewById(R.id.notification_container_collapsed);
		mCollapsedPlannedExercisesLabelContainer = rootView.findViewById(R.id.planned_exercises_label_container_collapsed);
		mCollapsedUnplannedExercisesLabelContainer = rootView.findViewById(R.id.unplanned_exercises_label_container_collapsed);
		mCollapsedPlannedExercisesButton = rootView.findViewById(R.id.planned_results_button_collapsed);
		mCollapsedUnplannedExercisesButton = rootView.findViewById(R.id.unplanned_results_button_collapsed);
		mCollapsedToTimerButton = rootView.findViewById(R.id.planned_to_timer_collapsed);
		mCollapsedToWithoutTimerButton = rootView.findViewById(R.id.planned_without_timer_collapsed);
		mPlannedValuesContainer = rootView.findViewById(R.id.planned_values_container2);
		mCollapsedExerciseNameContainer = rootView.findViewById(R.id.exercise_name_container_collapsed);
		mCollapsedExerciseInfo = rootView.findViewById(R.id.exercise_info_collapsed);
		mCollapsedAddNextSetButton = rootView.findViewById(R.id.add_next_set_button_collapsed);
		mCollapsedRestTimeContainer = rootView.findViewById(R.id.rest_time_container_collapsed);
		mCollapsedFinishRestView = rootView.findViewById(R.id.finish_rest_text_view_collapsed);
		mCollapsedExecutionTimeContainer = rootView.findViewById(R.id.execution_time_container_collapsed);
		mCollapsedFinishRepetitionView = rootView.findViewById(R.id.finish_repetition_text_view_collapsed);
		mCollapsedEditResultsCheckedTextView = (CheckedTextView) rootView.findViewById(R.id.edit_results_check_text_view_collapsed);
		mCollapsedEnterResultsButton = rootView.findViewById(R.id.enter_results_button_collapsed);
		mCollapsedPlayerExtraView = rootView.findViewById(R.id.player_extra_collapsed);
		mCollapsedAutomaticStartContainer = rootView.findViewById(R.id.automatic_start_container_collapsed);
		mCollapsedAutomaticFinishContainer = rootView.findViewById(R.id.automatic_finish_container_collapsed);
		mCollapsedManualFinishContainer = rootView.findViewById(R.id.manual_finish_container_collapsed);
		mCollapsedWithoutTimerFinishContainer = rootView.findViewById(R.id.without_timer_finish_container_collapsed);
		mCollapsedTimerContainer = rootView.findViewById(R.id.timer_container_collapsed);
		mCollapsedPausedContainer = rootView.findViewById(R.id.paused_container_collapsed);
		mCollapsedPlayButton = rootView.findViewById(R.id.play_button_collapsed);
		mCollapsedPauseButton = rootView.findViewById(R.id.pause_button_collapsed);
		mCollapsedSupersetContainer = rootView.findViewById(R.id.superset_container_collapsed);
		mCollapsedSupersetNameTextView = (TextView) rootView.findViewById(R.id.superset_name_text_view_collapsed);
		mCollapsedExecutionTechnicContainer = rootView.findViewById(R.id.execution_technic_container_collapsed);
		mCollapsedExecutionTechnicTextView = (TextView) rootView.findViewById(R.id.execution_technic_text_view_collapsed);
		rootView.findViewById(R.id.add_next_set_button2_collapsed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				minimizePlayer(getActivity());
				
				// Same flow as add_next_set_button2 in the expanded player: minimize first, then
				// pick from the exercises content URI with request code 0.
				Uri uri = TrainerContract.Exercises.CONTENT_URI;
				Intent workoutIntent = new Intent(Intent.ACTION_PICK, uri);
				startActivityForResult(workoutIntent, 0);
			}
		});
		
		mCollapsedAddNextSetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddUnplannedSetDialog();
			}
		});
		
		mCollapsedEnterResultsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterResults();
			}
		});
		
		rootView.findViewById(R.id.finish_training_button_collapsed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextSet();
			}
		});
		
		mExpandButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				expandPlayer(getActivity());
			}
		});
		
		// Moves from the collapsed form down to the minimized one; the expand button above goes up
		// to the expanded one.
		mMinimizeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				minimizePlayer(getActivity());
			}
		});
		
		mCollapsedPlannedExercisesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchToTrainingModePlanned();
			}
		});
		
		mCollapsedUnplannedExercisesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				switchToTrainingModeUnplanned();
			}
		});
		
		// Same access gate and stored mode value as mToTimerButton; keep the two in sync.
		mCollapsedToTimerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (AccountUtils.checkTimerAccessGranted(getActivity())) {
					SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
					sProps.edit().putInt("TIMER_PLANNED_TRAINING_MODE", 1).commit();
					
					showTimerMode();
				} else {
					mAccessDeniedDialog.show();
				}
			}
		});
		
		mCollapsedToWithoutTimerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
				sProps.edit().putInt("TIMER_PLANNED_TRAINING_MODE", 0).commit();
				
				showTimerMode();
			}
		});
		
		rootView.findViewById(R.id.finish_training_in_background_button_collapsed).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCheckTrainingFinishDialog.show();
			}
		});
		
		mCollapsedContainer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Both detectors must see every event, so the swipe-up result is stored before the
				// swipe-down call. Combining them with || would skip the second detector whenever
				// the first returns true, and it would then miss parts of the gesture.
				boolean result = mCollapsedSwipeUpDetector.onTouchEvent(event); 
				if (mCollapsedSwipeDownDetector.onTouchEvent(event)) {
					result = true;
				}
				return result;
			}
		});
		
		// This empty listener makes the collapsed container clickable. A clickable view consumes
		// ACTION_DOWN even when both detectors return false, so the touch listener above still
		// gets the MOVE and UP events it needs to recognise a swipe. It also keeps taps from
		// reaching views underneath.
		mCollapsedContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {}
		});
		
		mCollapsedPlayerExtraView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTrainingPlayerModesDialog();
			}
		});
		
		mCollapsedPauseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
				sProps.edit().putString("REPETITION_STATE", "PLAYER_STOPPED").commit();
			}
		});
		
		// Same as mPlayButton: records the rest start in epoch milliseconds and logs with the
		// current mRepetitionId.
		mCollapsedPlayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sProps = PreferenceManager.getDefaultSharedPreferences(getActivity());
				sProps.edit().putLong("PLAYER_REST_STARTED", new Date().getTime()).commit();
				
				new StartTrainingDbLogTask(getActivity(), "REPETITION_MODE", null).execute(mRepetitionId);
			}
		});
		
		// Only the collapsed form gets a help button in this method.
		View helpButton = rootView.findViewById(R.id.collapsed_help_button);
		UIUtils.addHelpAlertDialog(getActivity(), helpButton, R.string.help_title, R.string.help_text);
		
		mMinimizedContainer = rootView.findViewById(R.id.minimized_container);
		mCollapsedExpandButton = rootView.findViewById(R.id.expand_button_collapsed);
		mMinimizedInfoContainer = rootView.findViewById(R.id.minimized_info_container);
		mMinimizedRestTimeContainer = rootView.findViewById(R.id.minimized_rest_time_container);
		mMinimizedExecutionTimeContainer = rootView.findViewById(R.id.minimized_execution_time_container);
		mMinimizedExecutionTimeTextView = (TextView) rootView.findViewById(R.id.minimized_execution_time_text_view);
		mMinimizedPlanedTimeTextView = (TextView) rootView.findViewById(R.id.minimized_planned_time_text_view);
		mMinimizedTimePassedTextView = (TextView) rootView.findViewById(R.id.minimized_time_passed_text_view);
		mMinimizedPlanedExecutionTimeTextView = (TextView) rootView.findViewById(R.id.minimized_planned_execution_time_text_view);
		mMinimizedPlannedTimeDivider = rootView.findViewById(R.id.minimized_planned_time_devider_text_view);
		mMinimizedExecutiontTimeDivider = rootView.findViewById(R.id.minimized_execution_time_devider_text_view);
		mMinimizedInfoLabel = (TextView) rootView.findViewById(R.id.minimized_info_label);
		
		// Unlike mExpandButton, which calls expandPlayer, this button calls collapsePlayer.
		mCollapsedExpandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collapsePlayer(getActivity());
			}
		});
		
		// This empty listener makes the minimized container clickable for the same reason as the
		// collapsed one: the swipe-up detector keeps getting the whole gesture, and taps do not
		// fall through.
		mMinimizedContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			}
		});
		
		// The minimized form reacts only to a swipe up. There is no swipe-down detector here,
		// unlike the collapsed form.
		mMinimizedContainer.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				return mMinimizedSwipeUpDetector.onTouchEvent(event); 
			}
		});
		
		return rootView;
	}
}
