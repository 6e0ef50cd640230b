package com.aldevia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Picks a duration as minutes and seconds ("m:ss"), up to 99:59. The time is set and read in
 * seconds.
 */
public class TimePicker extends LinearLayout {

    private static final int MAX_MINUTES = 99;

    private final NumberPicker mMinutePicker;
    private final NumberPicker mSecondPicker;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        mMinutePicker = new NumberPicker(context);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(MAX_MINUTES);

        TextView divider = new TextView(context);
        divider.setText(":");
        divider.setPadding(8, 0, 8, 0);

        mSecondPicker = new NumberPicker(context);
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return (value < 10 ? "0" : "") + value;
            }
        });

        addView(mMinutePicker);
        addView(divider);
        addView(mSecondPicker);
    }

    /**
     * Shows the given number of seconds; negative values show 0:00, larger ones 99:59.
     */
    public void setTime(long seconds) {
        long time = Math.max(0, Math.min(seconds, MAX_MINUTES * 60L + 59));
        mMinutePicker.setValue((int) (time / 60));
        mSecondPicker.setValue((int) (time % 60));
    }

    /**
     * The picked duration in seconds.
     */
    public long getTime() {
        // Takes a value typed in but not yet committed.
        mMinutePicker.clearFocus();
        mSecondPicker.clearFocus();
        return mMinutePicker.getValue() * 60L + mSecondPicker.getValue();
    }
}
