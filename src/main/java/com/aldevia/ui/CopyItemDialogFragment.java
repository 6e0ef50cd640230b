/*
 * Abstract copy dialog that collects a name, where to put the copy, whether data comes from the
 * plan or the fact, and whether unplanned sets are copied, then hands them to
 * onPositiveButtonClicked as a string and three ints. The title, copy-to title and no-name text
 * are set through setters before the dialog is created, because onCreateDialog reads them then.
 * The methods that disable, lock, hide or fill controls use the views found in onCreateDialog, so
 * they must run after it. When the name field is shown and left empty, OK shows a toast and the
 * subclass is not called.
 */
package com.aldevia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.personal.R;

public abstract class CopyItemDialogFragment extends DialogFragment {

    /**
     * String resource for the title, read once in onCreateDialog.
     */
    private int dialogTitle;
    /**
     * Optional string resource; 0 leaves the layout's own text on the copy-to title.
     */
    private int copyItemToTitle;
    /**
     * String resource for the toast shown when OK is pressed with an empty name.
     */
    private int noNameText;
    private EditText nameView;
    private RadioButton copyRadioToNextView;
    private RadioButton copyRadioToLastView;
    private RadioButton dataFromPlanView;
    private RadioButton dataFromFactView;
    private RadioButton skipUnplannedView;
    private RadioButton copyUnplannedView;
    private View nameContainer;
    private View copyToContainer;
    private View unplannedContainer;
    /**
     * When false the name is not required, so an empty name still reaches the subclass.
     */
    private boolean showName = true;
    private boolean showPutCopyTo = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle);
        View view = getActivity().getLayoutInflater().inflate(R.layout.copy_dialog, null);

        if (copyItemToTitle != 0) {
            final TextView copyToPublishedTitle = (TextView) view.findViewById(R.id.copy_item_to_published_title);
            copyToPublishedTitle.setText(copyItemToTitle);
        }

        nameContainer = view.findViewById(R.id.copy_name_container);
        copyToContainer = view.findViewById(R.id.copy_to_container);
        unplannedContainer = view.findViewById(R.id.copy_unplanned_container);
        nameView = (EditText) view.findViewById(R.id.name_view);

        copyRadioToNextView = (RadioButton) view.findViewById(R.id.copy_to_next_published_item_button);
        copyRadioToLastView = (RadioButton) view.findViewById(R.id.copy_to_last_published_item_button);
        dataFromPlanView = (RadioButton) view.findViewById(R.id.copy_data_from_plan_button);
        dataFromFactView = (RadioButton) view.findViewById(R.id.copy_data_from_fact_button);
        skipUnplannedView = (RadioButton) view.findViewById(R.id.skip_unplanned_button);
        copyUnplannedView = (RadioButton) view.findViewById(R.id.copy_unplanned_button);

        builder.setView(view).setPositiveButton(R.string.change_load_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                String userName = nameView.getText().toString();

                // Example: neither radio checked, as when its container is hidden, gives 2; last
                // gives 1 and next gives 0.
                int putCopyTo = 2;
                if (copyRadioToLastView.isChecked()) {
                    putCopyTo = 1;
                } else if (copyRadioToNextView.isChecked()) {
                    putCopyTo = 0;
                }

                int getDataFrom = 0;
                // Any state other than plan checked, including neither checked, counts as fact
                // (1).
                if (dataFromPlanView.isChecked()) {
                    getDataFrom = 0;
                } else {
                    getDataFrom = 1;
                }

                int copyUnplanned = 0;
                // Skip checked gives 0; any other state gives 1, copy.
                if (skipUnplannedView.isChecked()) {
                    copyUnplanned = 0;
                } else {
                    copyUnplanned = 1;
                }

                // The dialog closes after OK either way, so an empty name aborts the copy with
                // only a toast.
                if (showName && TextUtils.isEmpty(userName)) {
                    Toast.makeText(getActivity(), noNameText, Toast.LENGTH_LONG).show();
                } else {
                    onPositiveButtonClicked(userName, putCopyTo, getDataFrom, copyUnplanned);
                }

            }
        }).setNegativeButton(R.string.change_load_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Closes the dialog without calling the subclass.
                CopyItemDialogFragment.this.getDialog().cancel();
            }
        });
        AlertDialog alertDialog = builder.create();

        return alertDialog;
    }

    /**
     * Called only after the name check passes. putCopyTo is 0 next, 1 last, 2 neither; getDataFrom
     * is 0 plan, 1 fact; copyUnplanned is 0 skip, 1 copy.
     */
    public abstract void onPositiveButtonClicked(String name, int putCopyTo, int getDataFrom, int copyUnplanned);

    public void setDialogTitle(int dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setCopyItemToTitle(int copyItemToTitle) {
        this.copyItemToTitle = copyItemToTitle;
    }

    public void setNoNameText(int noNameText) {
        this.noNameText = noNameText;
    }

    /**
     * Disabling also moves the selection from next to last, so a greyed-out option never stays
     * chosen; enabling leaves the selection as it is.
     */
    public void setRadioToNextViewEnabled(boolean enabled) {
        final int ACTIVE_COLOR = getResources().getColor(R.color.copy_dialog_radio_button_text);
        final int INACTIVE_COLOR = getResources().getColor(R.color.copy_dialog_radio_button_disabled_text);

        if (enabled) {
            copyRadioToNextView.setEnabled(true);
            copyRadioToNextView.setTextColor(ACTIVE_COLOR);
        } else {
            copyRadioToNextView.setChecked(false);
            copyRadioToLastView.setChecked(true);
            copyRadioToNextView.setEnabled(false);
            copyRadioToNextView.setTextColor(INACTIVE_COLOR);
        }
    }

    /**
     * Forces fact as the data source and greys out both choices so the user cannot change it.
     */
    public void fixDataFromFact() {
        final int INACTIVE_COLOR = getResources().getColor(R.color.copy_dialog_radio_button_disabled_text);

        dataFromPlanView.setChecked(false);
        dataFromFactView.setChecked(true);
        dataFromPlanView.setEnabled(false);
        dataFromFactView.setEnabled(false);
        dataFromPlanView.setTextColor(INACTIVE_COLOR);
        dataFromFactView.setTextColor(INACTIVE_COLOR);
    }

    /**
     * Forces copying of unplanned sets and locks both choices.
     */
    public void fixCopyUnplanned() {
        final int INACTIVE_COLOR = getResources().getColor(R.color.copy_dialog_radio_button_disabled_text);

        skipUnplannedView.setChecked(false);
        copyUnplannedView.setChecked(true);
        skipUnplannedView.setEnabled(false);
        copyUnplannedView.setEnabled(false);
        skipUnplannedView.setTextColor(INACTIVE_COLOR);
        copyUnplannedView.setTextColor(INACTIVE_COLOR);
    }

    /**
     * Forces skipping of unplanned sets and locks both choices.
     */
    public void fixSkipUnplanned() {
        final int INACTIVE_COLOR = getResources().getColor(R.color.copy_dialog_radio_button_disabled_text);

        skipUnplannedView.setChecked(true);
        copyUnplannedView.setChecked(false);
        skipUnplannedView.setEnabled(false);
        copyUnplannedView.setEnabled(false);
        skipUnplannedView.setTextColor(INACTIVE_COLOR);
        copyUnplannedView.setTextColor(INACTIVE_COLOR);
    }

    public void hideNameView() {
        // Cleared before hiding so OK no longer requires a name.
        showName = false;
        nameContainer.setVisibility(View.GONE);
    }

    public void hidePutCopyToView() {
        // Only the container is hidden; the radio states still decide putCopyTo on OK.
        showPutCopyTo = false;
        copyToContainer.setVisibility(View.GONE);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    /**
     * This dialog offers no start-from-scratch choice, so there is nothing to show or hide; the
     * plan/fact choice stays.
     */
    public void setUseScratchVisible(boolean visible) {
    }

    /**
     * Shows or hides the unplanned sets choice; while hidden unplanned sets are skipped.
     */
    public void setTakeUnplannedVisible(boolean visible) {
        unplannedContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Showing again keeps whatever was checked; only hiding resets the choice to skip.
        if (!visible) {
            skipUnplannedView.setChecked(true);
            copyUnplannedView.setChecked(false);
        }
    }

}
