/*
 * Persists the six player mode checkboxes of the modes dialog into the default shared preferences
 * when its button is clicked, then cancels the dialog. The dialog fragment must still be attached
 * to an activity, since the preferences are resolved through it.
 */
package com.aldevia.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Click listener that saves the player mode options of
 * TrainingPlayerModesDialogFragment and closes the dialog
 */
class SaveModesClickListener implements android.content.DialogInterface.OnClickListener {

    final TrainingPlayerFragment.TrainingPlayerModesDialogFragment fragment;

    SaveModesClickListener(TrainingPlayerFragment.TrainingPlayerModesDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int id) {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(fragment
                        .getActivity().getApplicationContext());

        // skip_confirmations is stored inverted, so a checked edit-exercise-result box saves
        // false. commit writes synchronously, so the values are saved before the dialog closes.
        settings.edit().putBoolean("automatic_execution_start",
                fragment.mAutomaticExecutionStartCheckbox.isChecked())
                .putBoolean("automatic_execution_finish",
                        fragment.mAutomaticExecutionFinishCheckbox.isChecked())
                .putBoolean("skip_confirmations",
                        !fragment.mEditExerciseResultCheckbox.isChecked())
                .putBoolean("play_countdown_sound",
                        fragment.mPlayCountdownSoundCheckbox.isChecked())
                .putBoolean("vibrate_on_coundown",
                        fragment.mVibrateTimerCheckbox.isChecked())
                .putBoolean("one_time_notifications",
                        fragment.mOneTimeNotificationsCheckbox.isChecked())
                .commit();
        fragment.getDialog().cancel();
    }

}
