package com.aldevia.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with a minutes/seconds {@link TimePicker}. OK reports the picked time in seconds to the
 * listener; Cancel reports nothing.
 */
public class MinSecTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Receives the picked time, in seconds.
     */
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, long time);
    }

    private final TimePicker mTimePicker;
    private final OnTimeSetListener mCallback;

    /**
     * @param time the time shown first, in seconds
     */
    public MinSecTimePickerDialog(Context context, OnTimeSetListener callback, long time) {
        super(context);
        mCallback = callback;

        mTimePicker = new TimePicker(context);
        mTimePicker.setTime(time);
        setView(mTimePicker);

        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && mCallback != null) {
            mCallback.onTimeSet(mTimePicker, mTimePicker.getTime());
        }
    }
}
