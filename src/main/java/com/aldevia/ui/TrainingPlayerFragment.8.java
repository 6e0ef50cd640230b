package com.aldevia.ui;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckedTextView;
import com.aldevia.R;
import com.aldevia.util.UIUtils;

public class TrainingPlayerFragment extends ListFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Allows user to edit Training Player modes for fine tuning his/her workout.
     */
    public static class TrainingPlayerModesDialogFragment extends DialogFragment {

        CheckedTextView mAutomaticExecutionStartCheckbox;
        CheckedTextView mAutomaticExecutionFinishCheckbox;
        CheckedTextView mEditExerciseResultCheckbox;
        CheckedTextView mPlayCountdownSoundCheckbox;
        CheckedTextView mVibrateTimerCheckbox;
        CheckedTextView mOneTimeNotificationsCheckbox;

        /**
         * Used only as the instance-state key for the edit-result box. It holds the box's own
         * checked state, not the inverted preference value.
         */
        private final String EDIT_EXERCISE_RESULTS = "EDIT_EXERCISE_RESULTS";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_training_player_modes, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.training_player_modes);

            mAutomaticExecutionStartCheckbox = (CheckedTextView)view.findViewById(R.id.automatic_execution_start_checkbox);
            mAutomaticExecutionFinishCheckbox = (CheckedTextView)view.findViewById(R.id.automatic_execution_finish_checkbox);
            mEditExerciseResultCheckbox = (CheckedTextView)view.findViewById(R.id.edit_exercise_result_checkbox);
            mPlayCountdownSoundCheckbox = (CheckedTextView)view.findViewById(R.id.play_countdown_sound_checkbox);
            mVibrateTimerCheckbox = (CheckedTextView)view.findViewById(R.id.vibrate_timer_checkbox);
            mOneTimeNotificationsCheckbox = (CheckedTextView)view.findViewById(R.id.one_time_notifications_checkbox);

            // restore settings
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            mAutomaticExecutionStartCheckbox.setChecked(settings.getBoolean("automatic_execution_start", false));
            mAutomaticExecutionFinishCheckbox.setChecked(settings.getBoolean("automatic_execution_finish", false));
            // The checkbox shows the inverse of "skip_confirmations": checked means results are
            // edited, so confirmations are not skipped. The OK handler writes the inverse back.
            mEditExerciseResultCheckbox.setChecked(!settings.getBoolean("skip_confirmations", false));
            mPlayCountdownSoundCheckbox.setChecked(settings.getBoolean("play_countdown_sound", false));
            // This key string is shared by the read here, the write on OK and the instance state.
            // Renaming it in only one place would lose the stored value.
            mVibrateTimerCheckbox.setChecked(settings.getBoolean("vibrate_on_coundown", false));
            mOneTimeNotificationsCheckbox.setChecked(settings.getBoolean("one_time_notifications", false));

            // Values saved across a configuration change override the stored preferences, so
            // unconfirmed edits survive. A missing key keeps the preference value that was loaded
            // above.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey("automatic_execution_start")) {
                    mAutomaticExecutionStartCheckbox.setChecked(savedInstanceState.getBoolean("automatic_execution_start"));
                }
                if (savedInstanceState.containsKey("automatic_execution_finish")) {
                    mAutomaticExecutionFinishCheckbox.setChecked(savedInstanceState.getBoolean("automatic_execution_finish"));
                }
                if (savedInstanceState.containsKey(EDIT_EXERCISE_RESULTS)) {
                    mEditExerciseResultCheckbox.setChecked(savedInstanceState.getBoolean(EDIT_EXERCISE_RESULTS));
                }
                if (savedInstanceState.containsKey("play_countdown_sound")) {
                    mPlayCountdownSoundCheckbox.setChecked(savedInstanceState.getBoolean("play_countdown_sound"));
                }
                if (savedInstanceState.containsKey("vibrate_on_coundown")) {
                    mVibrateTimerCheckbox.setChecked(savedInstanceState.getBoolean("vibrate_on_coundown"));
                }
                if (savedInstanceState.containsKey("one_time_notifications")) {
                    mOneTimeNotificationsCheckbox.setChecked(savedInstanceState.getBoolean("one_time_notifications"));
                }
            }

            // OnClick listeners added after restoring the checked states
            mAutomaticExecutionStartCheckbox.setOnClickListener(new CheckboxOnClickListener());
            mAutomaticExecutionFinishCheckbox.setOnClickListener(new CheckboxOnClickListener());
            mEditExerciseResultCheckbox.setOnClickListener(new CheckboxOnClickListener());
            mPlayCountdownSoundCheckbox.setOnClickListener(new CheckboxOnClickListener());
            mVibrateTimerCheckbox.setOnClickListener(new CheckboxOnClickListener());
            mOneTimeNotificationsCheckbox.setOnClickListener(new CheckboxOnClickListener());

            // Help is attached to the row views, whose ids differ from the checkbox ids.
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.automatic_execution_start),
                    R.string.help_automatic_execution_start_caption, R.string.help_automatic_execution_start_description);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.automatic_execution_finish),
                    R.string.help_automatic_execution_finish_caption, R.string.help_automatic_execution_finish_description);
            // The edit-result row uses the "skip_confirmations" view id.
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.skip_confirmations),
                    R.string.help_edit_exercise_result_caption, R.string.help_edit_exercise_result_description);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.play_countdown_sound),
                    R.string.help_play_countdown_sound_caption, R.string.help_play_countdown_sound_description);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.vibrate_timer),
                    R.string.help_vibrate_countdown_caption, R.string.help_vibrate_countdown_description);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.one_time_notifications),
                    R.string.help_one_time_notifications_caption, R.string.help_one_time_notifications_description);

            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                            final SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("automatic_execution_start", mAutomaticExecutionStartCheckbox.isChecked());
                            editor.putBoolean("automatic_execution_finish", mAutomaticExecutionFinishCheckbox.isChecked());
                            // Store the inverse again, so that an untouched box leaves
                            // "skip_confirmations" unchanged.
                            editor.putBoolean("skip_confirmations", !mEditExerciseResultCheckbox.isChecked());
                            editor.putBoolean("play_countdown_sound", mPlayCountdownSoundCheckbox.isChecked());
                            editor.putBoolean("vibrate_on_coundown", mVibrateTimerCheckbox.isChecked());
                            editor.putBoolean("one_time_notifications", mOneTimeNotificationsCheckbox.isChecked());

                            // commit() writes synchronously, so the target fragment reads the new
                            // values when it is notified below.
                            editor.commit();

                            // notify listeners
                            TrainingPlayerFragment.TrainingPlayerModesDialogFragment.this.dismiss();
                            ((TrainingPlayerFragment)TrainingPlayerFragment.TrainingPlayerModesDialogFragment.this.getTargetFragment()).OnTrainingPlayerModesChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel writes nothing, so the stored preferences keep their previous
                            // values.
                            TrainingPlayerFragment.TrainingPlayerModesDialogFragment.this.dismiss();
                        }
                    });

            return builder.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // This relies on the fields assigned in onCreateDialog, so the dialog must have been
            // created before state is saved.
            outState.putBoolean("automatic_execution_start", mAutomaticExecutionStartCheckbox.isChecked());
            outState.putBoolean("automatic_execution_finish", mAutomaticExecutionFinishCheckbox.isChecked());
            outState.putBoolean(EDIT_EXERCISE_RESULTS, mEditExerciseResultCheckbox.isChecked());
            outState.putBoolean("play_countdown_sound", mPlayCountdownSoundCheckbox.isChecked());
            outState.putBoolean("vibrate_on_coundown", mVibrateTimerCheckbox.isChecked());
            outState.putBoolean("one_time_notifications", mOneTimeNotificationsCheckbox.isChecked());

            super.onSaveInstanceState(outState);
        }

        /**
         * CheckedTextView does not toggle itself on click, so each box needs this listener to flip
         * its state.
         */
        private class CheckboxOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                final CheckedTextView checkBox = (CheckedTextView)view;
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }
}
