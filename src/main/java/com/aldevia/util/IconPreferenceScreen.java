package com.aldevia.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A clickable preference row with an icon, declared in the preferences XML. The screen sets the
 * icon in code (Preference.setIcon, shown at the start of the row) and handles the click itself.
 */
public class IconPreferenceScreen extends Preference {

    public IconPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
