/*
 * Asks which scope an edit-load cancel should apply to for one set, then asks for confirmation and
 * runs CancelEditLoadTask with the set id and a numeric mode. newInstance stores the id in the
 * arguments, and onCreateDialog reads it and builds a view with five scope radios, each with a
 * help button. RadioClickListener keeps only the tapped radio checked. The OK button opens a
 * second warning dialog, and only its confirm button maps the radios to a mode and starts the
 * task, so cancelling either dialog changes nothing.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.RadioButton;

import com.aldevia.personal.R;
import com.aldevia.util.CancelEditLoadTask;
import com.aldevia.util.UIUtils;

public class CancelEditLoadDialogFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreateDialog and handed to the task on confirm.
     */
    private String mSetId;
    /**
     * Held as fields so the confirm handler, which runs later, can read which scope is checked.
     */
    RadioButton mApplyToThisExerciseRadioButton;
    RadioButton mApplyToThisTrainingRadioButton;
    RadioButton mApplyToThisCycleRadioButton;
    RadioButton mApplyToWholeProgramRadioButton;
    RadioButton mApplyToThisSetRadioButton;

    public static CancelEditLoadDialogFragment newInstance(String setId) {
        CancelEditLoadDialogFragment f = new CancelEditLoadDialogFragment();

        Bundle args = new Bundle();
        // The same key onCreateDialog reads back.
        args.putString("set_repetition_id", setId);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog alertDialog = null;

        // Without arguments no view or buttons are built, and null is returned as the dialog.
        if (getArguments() != null) {
            mSetId = getArguments().getString("set_repetition_id");

            final View view = getActivity().getLayoutInflater().inflate(R.layout.cancel_edit_load_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.cancel_edit_dialog_title);

            mApplyToThisExerciseRadioButton = (RadioButton) view.findViewById(R.id.apply_to_this_exercise_radio_button);
            mApplyToThisTrainingRadioButton = (RadioButton) view.findViewById(R.id.apply_to_this_training_radio_button);
            mApplyToThisCycleRadioButton = (RadioButton) view.findViewById(R.id.apply_to_this_cycle_radio_button);
            mApplyToWholeProgramRadioButton = (RadioButton) view.findViewById(R.id.apply_to_whole_program_radio_button);
            mApplyToThisSetRadioButton = (RadioButton) view.findViewById(R.id.apply_to_this_set_radio_button);

            // Each radio gets its own listener, which clears all five and checks the tapped one,
            // so exactly one stays selected after a tap.
            mApplyToThisExerciseRadioButton.setOnClickListener(new RadioClickListener());
            mApplyToThisTrainingRadioButton.setOnClickListener(new RadioClickListener());
            mApplyToThisCycleRadioButton.setOnClickListener(new RadioClickListener());
            mApplyToWholeProgramRadioButton.setOnClickListener(new RadioClickListener());
            mApplyToThisSetRadioButton.setOnClickListener(new RadioClickListener());

            // Each help button opens an info dialog with the shared help title and a message for
            // its scope.
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.apply_to_this_exercise_help_button),
                    R.string.dialog_help_title, R.string.edit_load_change_exact_set_info);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.apply_to_this_training_help_button),
                    R.string.dialog_help_title, R.string.edit_load_change_this_training_info);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.apply_to_this_cycle_help_button),
                    R.string.dialog_help_title, R.string.edit_load_change_this_cycle_info);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.apply_to_whole_program_help_button),
                    R.string.dialog_help_title, R.string.edit_load_change_whole_program_info);
            UIUtils.addHelpAlertDialog(getActivity(), view.findViewById(R.id.apply_to_this_set_help_button),
                    R.string.dialog_help_title, R.string.edit_load_change_this_set_info);

            builder.setView(view)
                    .setPositiveButton(R.string.change_load_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // Captured before the confirm dialog is built, so the task later
                            // receives this activity as its context.
                            final Context context = getActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.warning_dialog_title));
                            builder.setMessage(getString(R.string.cancel_edit_confirm_dialog_title));
                            builder.setPositiveButton(getString(R.string.confirm_dialog_ok_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Mapping: exercise 1, training 2, cycle 3, whole
                                            // program 4, single set 0. If none is checked, the
                                            // default 1 applies, the same as exercise.
                                            int mode = 1;

                                            if (mApplyToThisExerciseRadioButton.isChecked()) {
                                                mode = 1;
                                            } else if (mApplyToThisTrainingRadioButton.isChecked()) {
                                                mode = 2;
                                            } else if (mApplyToThisCycleRadioButton.isChecked()) {
                                                mode = 3;
                                            } else if (mApplyToWholeProgramRadioButton.isChecked()) {
                                                mode = 4;
                                            } else if (mApplyToThisSetRadioButton.isChecked()) {
                                                mode = 0;
                                            }

                                            // Cancel edits
                                            CancelEditLoadTask cancelEditLoadTask = new CancelEditLoadTask(context, mSetId, mode);
                                            // The confirm dialog is dismissed right after the task
                                            // is started; nothing here waits on the task.
                                            cancelEditLoadTask.execute();

                                            dialog.dismiss();
                                        }
                                    });
                            builder.setNegativeButton(getString(R.string.confirm_dialog_cancel_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                            builder.show();
                        }
                    })
                    .setNegativeButton(R.string.change_load_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Closes the scope choice without starting anything.
                            getDialog().cancel();
                        }
                    });
            alertDialog = builder.create();
        }

        return alertDialog;
    }

    /**
     * Unchecks all five scope radios; RadioClickListener calls it before checking the tapped one.
     */
    private void clearCheckedState() {
        mApplyToThisExerciseRadioButton.setChecked(false);
        mApplyToThisTrainingRadioButton.setChecked(false);
        mApplyToThisCycleRadioButton.setChecked(false);
        mApplyToWholeProgramRadioButton.setChecked(false);
        mApplyToThisSetRadioButton.setChecked(false);
    }

    /**
     * Makes the five radios mutually exclusive by hand: tapping one clears the rest through
     * clearCheckedState, then checks itself.
     */
    private class RadioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            RadioButton radio = (RadioButton) v;
            clearCheckedState();
            radio.setChecked(true);
        }
    }

}
