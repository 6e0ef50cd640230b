package com.aldevia.ui;

import android.support.v4.app.Fragment;

/**
 * Hosts the {@link ProgramDetailFragment} on one pane. It is opened by ACTION_VIEW on a program,
 * {@code training_programs/{id}}; the launching intent's data and extras become the fragment's
 * arguments.
 */
public class ProgramDetailActivity extends SinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new ProgramDetailFragment();
    }
}
