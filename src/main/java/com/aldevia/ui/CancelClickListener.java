package com.aldevia.ui;

import android.content.DialogInterface;

/**
 * Click listener that doesn't apply player mode options of
 * TrainingPlayerModesDialogFragment and just closes the dialog
 */
class CancelClickListener implements android.content.DialogInterface.OnClickListener {
    final TrainingPlayerFragment.TrainingPlayerModesDialogFragment fragment;

    CancelClickListener(TrainingPlayerFragment.TrainingPlayerModesDialogFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int id) {
        // Nothing is written, so the stored options stay as they were before the dialog opened.
        fragment.getDialog().cancel();
    }

}
