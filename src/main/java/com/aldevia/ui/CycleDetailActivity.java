package com.aldevia.ui;

import android.support.v4.app.Fragment;

/**
 * Hosts the {@link CycleDetailFragment} on one pane. It is opened by ACTION_VIEW on a cycle,
 * {@code training_cycles/{id}}; the launching intent's data and extras become the fragment's
 * arguments.
 */
public class CycleDetailActivity extends SinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new CycleDetailFragment();
    }
}
